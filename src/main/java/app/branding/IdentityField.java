package app.branding;

/**
 * Data required from user identity
 */
public enum IdentityField {
    /**
     * Each constant is resolved in AppConfig.getIdentityValue, so a new constant needs a case
     * there.
     */
    IDENTITY_NAME,
    IDENTITY_SUBSCRIPTION_TYPE,
    IDENTITY_PLAN_ICON_TYPE
}
