package app.contacts.provider;

/**
 * Specifies postal address type.
 */
public enum PostalAddressType {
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

    private final int value;

    PostalAddressType(final int value) {
        this.value = value;
    }

    /**
     * Specifies the numeric value associated with an {@link PostalAddressType} enumeration item.
     *
     * @return The value associated with an {@link PostalAddressType} enumeration item.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Gets the {@link PostalAddressType} corresponding to the value.
     * <p/>
     * Returns {@link #OTHER} if a valid {@link PostalAddressType} could not be created.
     *
     * @param value The value.
     * @return The corresponding {@link PostalAddressType}.
     */
    public static PostalAddressType fromValue(final int value) {
        // Only 0 and 1 have cases. The value 2 reaches OTHER through the fallback, as do
        // out-of-range values such as -1 or 7.
        switch (value) {
            case 0:
                return WORK;
            case 1:
                return HOME;
        }
        return OTHER;
    }
}
