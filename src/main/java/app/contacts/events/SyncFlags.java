/*
 * Two independent booleans, push and pull, both false by default.
 */
package app.contacts.events;

/**
 * Synchronization flags.
 */
public class SyncFlags {
    public boolean push;
    public boolean pull;
}
