package com.telbevex.par3golf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.telbevex.par3golf";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "lite";
  public final static int VERSION_CODE = 2100600;
  public final static String VERSION_NAME = "2.1.6";
  public final static boolean ADS = false;
  public final static boolean LITE = true;
}
