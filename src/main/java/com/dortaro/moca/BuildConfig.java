package com.dortaro.moca;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortaro.moca";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moca_default";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "v1.9.4";
}
