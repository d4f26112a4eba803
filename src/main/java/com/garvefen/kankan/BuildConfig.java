package com.garvefen.kankan;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvefen.kankan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.0.2";
  public static final boolean IS_TV = false;
  public static final String DEFAULT_API_BASE = "https://203.0.113.10:8090";
  public static final String UPDATE_JSON_URL = "https://gitee.com/example-user/app_update/raw/master/update.json";
}
