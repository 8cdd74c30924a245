package pro.sheetmusic.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pro.sheetmusic.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final String PLAY_KEY = "";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.0.68";
}
