package ru.obsator.taxiv2clientmain;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.obsator.taxi_client_33333";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "f_T33333";
  public static final int VERSION_CODE = 206;
  public static final String VERSION_NAME = "2.06";
}
