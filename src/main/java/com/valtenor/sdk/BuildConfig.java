package com.valtenor.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtenor.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21045;
  public static final String VERSION_NAME = "2.1.4-r5";
  public static final String BC_SDK_GITHASH = "4fc5eeb";
  public static final boolean BC_DEBUG_MODE = false;
  public static final String BC_SDK_VERSION = "2.1.4-r5";
}
