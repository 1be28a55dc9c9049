package com.fennotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennotro.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.63";
  public static final int VERSION_CODE = 63;
}
