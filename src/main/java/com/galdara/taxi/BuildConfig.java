package com.galdara.taxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.taxi.tvoetaxikz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "black";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "";
}
