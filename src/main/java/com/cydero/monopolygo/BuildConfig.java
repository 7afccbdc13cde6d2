package com.cydero.monopolygo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydero.monopolygo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 86438;
  public static final String VERSION_NAME = "1.74.2";
}
