package com.ixdedex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ad60.ixdedex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Ixdedex_Google_Play";
  public static final int VERSION_CODE = 53004;
  public static final String VERSION_NAME = "5.3.0.4";
  public static final String BUILD_TIME = "2015-12-04T00:12Z";
}
