package lt.zalvanor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lt.zalvanor.lovecallscreenchangerromancehdtheme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "loveCallScreenChangerRomanceHDTheme";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.19";
}
