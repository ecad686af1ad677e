package app.contacts.events;

/**
 * Posted while contacts are imported; source names the screen or step that posted it.
 */
public class ImportProgress {
    public String source;

    public ImportProgress(String source) {
        this.source = source;
    }
}
