/*
 * Fixed constants for the country-info release build, with debugging switched off.
 */
package app.country;

public final class CountryInfoBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.countryinfo";
  public static final String BUILD_TYPE = "release";
}
