package app.branding.error;

/**
 * Thrown when no installed receiver resolves an intent that was to be broadcast.
 */
public class IntentResolveException extends Exception {
    public IntentResolveException(String message) {
        super(message);
    }
}
