package com.evbetia.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evbetia.android.player";
  public static final String BUILD_TYPE = "releaseDebug";
  public static final String FLAVOR = "evbetiaDev";
  public static final int VERSION_CODE = 600901900;
  public static final String VERSION_NAME = "6.9.19-0-3";
  public static final String FLAVOR_brand = "evbetia";
  public static final String FLAVOR_distType = "dev";
}
