package cn.ixlaren.lib.tts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.ixlaren.lib.tts";
  @Deprecated
  public static final String APPLICATION_ID = "cn.ixlaren.lib.tts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.3.0";
}
