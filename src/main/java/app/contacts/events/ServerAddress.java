/*
 * Holds scheme, host and path as separate mutable strings.
 */
package app.contacts.events;

/**
 * Synchronization server address.
 */
public class ServerAddress {
    public String scheme;
    public String host;
    public String path;
}
