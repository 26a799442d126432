package com.mivarex.forum;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivarex.forum";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storemiProd";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.4.4.1";
  public static final String FLAVOR_channel = "storemi";
  public static final String FLAVOR_endpoint = "prod";
  public static final String app_channel = "store_mi";
  public static final String base_endpoint = "https://bbsapi.example:1443";
}
