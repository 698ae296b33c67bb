package com.selrerel.androidclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrerel.lunar.gp.daydream";
  public static final String BUILD_TYPE = "publish";
  public static final String FLAVOR = "vrdaydream";
  public static final int VERSION_CODE = 42500;
  public static final String VERSION_NAME = "V4.0.25 11-11-2018 00:02-SelreRel-Daydream-publish";
  public static final String[] SHARED_UUID_PACKAGES = {"com.selrerel.lunar.lookaround"};
  public static final boolean FABRIC_ENABLED = true;
  public static final float[] CURSOR_SIZE = {0.04f, 0.18f, (float) 0.09};
  public static final boolean ENABLE_LOGGING = true;
  public static final String TARGET_ENVIRONMENT = "prod";
  public static final int ANALYTICS_INTERVAL = 60;
  public static final String KOCHAVA_ID = "KOCHAVA_APP_ID_PLACEHOLDER";
  public static final boolean DISABLE_USER_PROFILES = true;
}
