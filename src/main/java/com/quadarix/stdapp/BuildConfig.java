package com.quadarix.stdapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mapspeople.quadarix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "poc_appProdMavenLc";
  public static final int VERSION_CODE = 428;
  public static final String VERSION_NAME = "4.3.3";
  public static final boolean ENABLE_OFFLINE_TILES_AUTO_FETCH = false;
  public static final String FLAVOR_apiURL = "prod";
  public static final String FLAVOR_lifecycle = "lc";
  public static final String FLAVOR_SDKSource = "maven";
  public static final String FLAVOR_default = "poc_app";
  public static final String DEVELOPER_USERNAME = "sampledeveloper";
  public static final boolean DEBUG_ENABLE_UI_SETTINGS = false;
}
