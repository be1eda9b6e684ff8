package jp.co.rensarix.yggdra.union;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.rensarix.yggdra.union";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.1";
  public static final int VERSION_CODE = 29;
  // Fields from build type: release
  public static final boolean DEBUG_FLAG = false;
}
