/*
 * Translates a FeatureKey to the matching Feature constant and reports that constant's fixed flag.
 */
package app.branding;

public class FeatureChecker {

    public enum FeatureKey {
        WIFI_ONLY, SECOND_CALL_FEATURE, PRIMARY_LINE
    }

    /**
     * SECOND_CALL_FEATURE maps to SECONDCALL_FEATURE; the default branch returns false for any
     * unmapped key, and a null key throws at the switch.
     */
    public static boolean isFeatureEnabled(FeatureKey featureKey) {
        Feature feature = null;
        switch (featureKey) {
            case WIFI_ONLY:
                feature = Feature.WIFI_ONLY;
                break;

            case SECOND_CALL_FEATURE:
                feature = Feature.SECONDCALL_FEATURE;
                break;

            case PRIMARY_LINE:
                feature = Feature.PRIMARY_LINE;
                break;

            default:
                return false;
        }
        return feature.isEnabled();
    }
}
