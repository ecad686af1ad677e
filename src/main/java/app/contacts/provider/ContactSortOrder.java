package app.contacts.provider;

/**
 * Specifies sort orders that can be applied when sorting contacts list.
 */
public enum ContactSortOrder {
    /**
     * Sort by first name.
     */
    SORT_BY_FIRST_NAME(1),
    /**
     * Sort by last name.
     */
    SORT_BY_LAST_NAME(2),
    /**
     * Default sort mode.
     */
    SORT_DEFAULT(SORT_BY_FIRST_NAME.getValue());

    /**
     * SORT_DEFAULT reads SORT_BY_FIRST_NAME's value in its initializer, so SORT_BY_FIRST_NAME must
     * stay declared before it.
     */
    private final int value;

    ContactSortOrder(final int value) {
        this.value = value;
    }

    /**
     * Specifies the numeric value associated with an {@link ContactSortOrder} enumeration item.
     *
     * @return The value associated with an {@link ContactSortOrder} enumeration item.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Gets the {@link ContactSortOrder} corresponding to the value.
     * <p/>
     * Returns {@link #SORT_DEFAULT} if a valid {@link ContactSortOrder} could not be created.
     *
     * @param value The value.
     * @return The corresponding {@link ContactSortOrder}.
     */
    public static ContactSortOrder fromValue(final int value) {
        // fromValue(1) returns SORT_BY_FIRST_NAME, not SORT_DEFAULT, although both carry 1. Any
        // other value, such as 0 or 3, returns SORT_DEFAULT.
        switch (value) {
            case 1:
                return SORT_BY_FIRST_NAME;
            case 2:
                return SORT_BY_LAST_NAME;
        }
        return SORT_DEFAULT;
    }
}
