package com.ellevo.wyfx.jt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ellevo.wyfx.jt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xmstandalone";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "1.0.8";
}
