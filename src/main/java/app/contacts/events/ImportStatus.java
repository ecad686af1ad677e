/*
 * Immutable status for one step of a contact import, carrying either a count or a message
 * alongside the step. Each constructor gives the value it does not take a default, count 0 or
 * message null. getProgress returns the stored count.
 */
package app.contacts.events;

public class ImportStatus {
    public enum ImportStep {
        Starting,
        LoadContacts,
        ContactsLoaded,
        CreateCsv,
        CsvCreated,
        SendCsv,
        Progress,
        LoadContactError,
        ShowMessage,
        Finished
    }

    private final ImportStep step;
    private final int count;
    private final String message;

    public ImportStatus(ImportStep step) {
        this.step = step;
        this.count = 0;
        this.message = null;
    }

    public ImportStatus(ImportStep step, int count) {
        this.step = step;
        this.count = count;
        this.message = null;
    }

    public ImportStatus(ImportStep step, String message) {
        this.step = step;
        this.count = 0;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public ImportStep getStep() {
        return step;
    }

    public int getProgress() {
        return count;
    }
}
