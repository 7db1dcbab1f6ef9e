package com.galvalia.kaidan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = java.lang.Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galvalia.kaidan";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "1.26.4";
  public static final String API_BASE_URL = "https://api-gateway.example/";
  public static final String UPDATE_URL = "https://updates.example/";
  public static final boolean DEMO_MODE = true;
  public static final String GATEWAY_TOKEN = "";
  public static final String GATEWAY_BOOK_ID = "YOUR_GATEWAY_BOOK_ID";
  public static final String GATEWAY_CLIENT_ID = "YOUR_GATEWAY_CLIENT_ID";
  public static final String GATEWAY_CLIENT_SECRET = "";
}
