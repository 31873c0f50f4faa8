/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package com.draviza.jltx.my.gp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.draviza.jltx.my.gp.permission.C2D_MESSAGE";
  }
}
