package app.valritor;

/**
 * Fixed constants for the release build of the valritor flavor, with DEBUG false.
 */
public final class ValritorBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.multilineforintune";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valritor";
  public static final int VERSION_CODE = 2310116;
  public static final String VERSION_NAME = "2.31.01";
}
