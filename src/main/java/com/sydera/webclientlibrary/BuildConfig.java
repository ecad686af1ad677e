package com.sydera.webclientlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydera.webclientlibrary";
  public static final String BUILD_TYPE = "release";
}
