package com.htc.vr.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.sdk";
  public static final String LIBRARY_NAME = "common.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3099046;
  public static final String VERSION_NAME = "3.99.46";
  public static final String VR_VERSION = "3.99.46 [Thu Mar 04 19:36:38 CST 2021]";

  @Deprecated
  public static final String APPLICATION_ID = "com.htc.vr.sdk";
}
