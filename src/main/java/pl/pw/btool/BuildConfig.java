package pl.pw.btool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.pw.btool.lite.ngp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "litengp";
  public static final int VERSION_CODE = 39010;
  public static final String VERSION_NAME = "3.9.1-L";
}
