package com.lannotor.Seapeople;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannotor.Seapeople";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23011;
  public static final String VERSION_NAME = "2.30.11";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "41393137373036";
}
