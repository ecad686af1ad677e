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
}
