/*
 * Copies a call record's phone number into a label and its voicemail flag into an enabled flag;
 * both stay editable through setters.
 */
package app.contact;

public class SyncState {

    private String label;
    private boolean enabled;

    /**
     * The record must be non-null; it is read once, so later changes to it are not reflected.
     */
    public SyncState(CallRecord record) {
        setLabel(record.getPhoneNumber());
        setEnabled(record.isVoicemail());
    }

    public String getLabel() {
        return label;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
