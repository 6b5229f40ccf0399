package com.zensalor.letsfish2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zensalor.letsfish2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100455;
  public static final String VERSION_NAME = "1.0.455";
}
