package uni.UNI52D67F1;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI52D67F1";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2021121301;
  public static final String VERSION_NAME = "1.0.0";
}
