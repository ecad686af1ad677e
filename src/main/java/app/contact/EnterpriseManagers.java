package app.contact;

import com.google.gson.annotations.SerializedName;

/**
 * The "enterpriseManagers" part of the app's configuration: whether enterprise (EMM) managed
 * onboarding is turned on and whether a manager is available on this device. Both are false
 * when the configuration leaves them out.
 */
public class EnterpriseManagers {
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("available")
    private boolean available;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }
}
