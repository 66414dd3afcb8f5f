package com.tornefen.mobile.win17;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tornefen.mobile.win17";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 17100264;
  public static final String VERSION_NAME = "17.10.026";
}
