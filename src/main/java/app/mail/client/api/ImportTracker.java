package app.mail.client.api;

/**
 * A failure of the mail client: the server could not be reached, refused a command, or a message
 * could not be read or written. The cause carries the mail library's own exception.
 */
public class ImportTracker extends Exception {

    public ImportTracker(String message, Throwable cause) {
        super(message, cause);
    }
}
