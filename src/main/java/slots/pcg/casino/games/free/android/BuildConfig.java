package slots.pcg.casino.games.free.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "slots.pcg.casino.games.free.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 364;
  public static final String VERSION_NAME = "3.64";
}
