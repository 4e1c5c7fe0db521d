package com.telbedex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.telbedex.app";
  public static final String VERSION_NAME = "0.5.0";
  public static final int VERSION_CODE = 5000;
}
