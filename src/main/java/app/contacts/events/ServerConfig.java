package app.contacts.events;

/**
 * Synchronization server configuration.
 */
public class ServerConfig {
    /**
     * All three fields default to null, and nothing here checks their format.
     */
    public String host;
    public String token;
    public String user;
    /**
     * The number and the message of a notice about that number, e.g. a private number that can't
     * be called back.
     */
    public String number;
    public String message;
}
