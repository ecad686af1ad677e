package app.contacts.provider;

/**
 * Specifies phone number type.
 */
public enum PhoneType {
    /**
     * Work phone number.
     */
    BusinessPhone(0),
    /**
     * Secondary work phone number.
     */
    BusinessPhone2(1),
    /**
     * Home phone number.
     */
    HomePhone(2),
    /**
     * Secondary home phone number.
     */
    HomePhone2(3),
    /**
     * Other phone number.
     */
    OtherPhone(4),
    /**
     * Work fax number.
     */
    BusinessFax(5),
    /**
     * Home fax number.
     */
    HomeFax(6),
    /**
     * Other fax number.
     */
    OtherFax(7),
    /**
     * Pager number.
     */
    Pager(8),
    /**
     * Assistant number.
     */
    Assistant(9),
    /**
     * Radio phone number.
     */
    RadioPhone(10),
    /**
     * Mobile phone number.
     */
    Mobile(11),
    /**
     * Primary phone number.
     */
    Primary(12);

    /**
     * Values match declaration order, 0 to 12. A new constant also needs a case in fromValue, or
     * its value maps back to BusinessPhone.
     */
    private final int value;

    PhoneType(final int value) {
        this.value = value;
    }

    /**
     * Specifies the numeric value associated with an {@link PhoneType} enumeration item.
     *
     * @return The value associated with an {@link PhoneType} enumeration item.
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Gets the {@link PhoneType} corresponding to the value.
     * <p/>
     * Returns Business Phone if a valid {@link PhoneType} could not be created.
     *
     * @param value The value.
     * @return The corresponding {@link PhoneType}.
     */
    public static PhoneType fromValue(final int value) {
        // Out-of-range input such as -1 or 13 returns BusinessPhone, the same as 0, so the result
        // alone does not tell a valid 0 from invalid input.
        switch (value) {
            case 0:
                return BusinessPhone;
            case 1:
                return BusinessPhone2;
            case 2:
                return HomePhone;
            case 3:
                return HomePhone2;
            case 4:
                return OtherPhone;
            case 5:
                return BusinessFax;
            case 6:
                return HomeFax;
            case 7:
                return OtherFax;
            case 8:
                return Pager;
            case 9:
                return Assistant;
            case 10:
                return RadioPhone;
            case 11:
                return Mobile;
            case 12:
                return Primary;
        }
        return BusinessPhone;
    }
}
