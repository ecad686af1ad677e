/*
 * Lists features with an on/off flag fixed in code; only WIFI_ONLY is off.
 */
package app.branding;

public enum Feature {
    WIFI_ONLY(false),
    SECONDCALL_FEATURE(true),
    PRIMARY_LINE(true);

    private final boolean enabled;

    Feature(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() { return enabled; }
}
