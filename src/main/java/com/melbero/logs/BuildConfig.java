package com.melbero.logs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melbero.logs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arch_all";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String EMAIL = "";
  public static final String DISPLAY = "false";
  public static final String UPLOAD_URL = "";
}
