package com.renraria.android3;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renraria.android3";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "4.10.3";
  public static final Date buildTime = new Date(1668809854195L);
}
