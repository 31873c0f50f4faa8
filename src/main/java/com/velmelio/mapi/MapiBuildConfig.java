/*
 * Fixed build constants for the library's release build: debugging off, its application id, an
 * empty flavor, and its version code and name.
 */
package com.velmelio.mapi;

public final class MapiBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velmelio.mapi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.8";
}
