package com.galbevio.pub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.galbevio.pub.happy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "happy";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "";
}
