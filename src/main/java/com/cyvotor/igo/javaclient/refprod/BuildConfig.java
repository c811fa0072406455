package com.cyvotor.igo.javaclient.refprod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nng.igo.primong.igoworld";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mainActivity";
  public static final int VERSION_CODE = 100252374;
  public static final String VERSION_NAME = "9.35.2.252374";
}
