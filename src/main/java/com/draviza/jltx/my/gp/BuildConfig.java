package com.draviza.jltx.my.gp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
