/*
 * Enumerates setup and dashboard screens for each profile, each tagged with a numeric type. Setup
 * constants carry 1 and dashboard constants carry 2, matching TYPE_SETUP and TYPE_DASHBOARD; no
 * constant uses TYPE_NONE.
 */
package app.contact;

public enum ScreenKind {
    SETUP_FREE(1),
    SETUP_WORK(1),
    SETUP_HOME(1),
    SETUP_GYM(1),
    SETUP_TRAVEL(1),
    SETUP_LAB(1),
    SETUP_TEMP(1),
    SETUP_SECRET(1),
    SETUP_UNDERCOVER(1),
    SETUP_PHOTO(1),
    SETUP_PEOPLE(1),
    DASHBOARD_FREE(2),
    DASHBOARD_WORK(2),
    DASHBOARD_HOME(2),
    DASHBOARD_GYM(2),
    DASHBOARD_TRAVEL(2),
    DASHBOARD_LAB(2),
    DASHBOARD_TEMP(2),
    DASHBOARD_SECRET(2),
    DASHBOARD_UNDERCOVER(2),
    DASHBOARD_PHOTO(2),
    DASHBOARD_PEOPLE(2);

    public static final int TYPE_NONE = 0;
    public static final int TYPE_SETUP = 1;
    public static final int TYPE_DASHBOARD = 2;

    /**
     * Type code set in the constructor; compare getValue() with the TYPE_ constants.
     */
    private int value;

    ScreenKind(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
