package app.contacts.provider;

/**
 * Specifies email address type.
 */
public enum EmailAddressType {
    /**
     * Work address.
     */
    WORK(0),
    /**
     * Home address.
     */
    HOME(1),
    /**
     * Other address.
     */
    OTHER(2);

    /**
     * Values match declaration order, 0 to 2. This enum has no reverse lookup.
     */
    private final int value;

    EmailAddressType(final int value) {
        this.value = value;
    }

    /**
     * Specifies the numeric value associated with an {@link EmailAddressType} enumeration item.
     *
     * @return The value associated with an {@link EmailAddressType} enumeration item.
     */
    public int getValue() {
        return this.value;
    }
}
