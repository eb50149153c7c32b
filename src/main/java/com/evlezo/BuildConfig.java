package com.evlezo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.seekhoindia.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "seekhoindia";
  public static final int VERSION_CODE = 3001006;
  public static final String VERSION_NAME = "3.1.6";

  public static final boolean DEBUG_ON = false;
}
