package br.com.telnonix.faceum;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.telnonix.faceum.release";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rel";
  public static final int VERSION_CODE = 41947029;
  public static final String VERSION_NAME = "4.23.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String ENVIRONMENT = "release";
  public static final String DEV_DEBUG = "false";
  public static final String USERNAME = "app-release";
  public static final String SERVER_URL = "https://api.example:37000";
  public static final boolean IS_HERMES_ENABLED = true;
}
