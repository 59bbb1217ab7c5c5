package com.example.perjoda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.example.perjoda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.0.18";
  public static final String SERVER_BASE_URL = "https://api.server.example/";
  public static final String FALLBACK_BASE_URL = "https://fallback.server.example/";
  public static final boolean SERVER_URL_PINNED = false;
}
