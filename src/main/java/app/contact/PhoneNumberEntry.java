package app.contact;

/**
 * One phone number of a contact as shown in the number pickers: its label (custom label, or the
 * type name when there is none), the number and whether it is the contact's default number.
 */
public class PhoneNumberEntry {

    private final String label;
    private final String number;
    private final boolean isPrimary;

    public PhoneNumberEntry(String label, String number, boolean isPrimary) {
        this.label = label;
        this.number = number;
        this.isPrimary = isPrimary;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The type text that the pickers show beside the number: the label.
     */
    public String getType() {
        return label;
    }

    @Override
    public String toString() {
        return label + ": " + number + (isPrimary ? " (primary)" : "");
    }
}
