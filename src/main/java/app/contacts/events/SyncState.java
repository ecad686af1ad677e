/*
 * Mutable sync-state holder with two flags, three long times and a token string.
 */
package app.contacts.events;

/**
 * Holds contact synchronization state.
 */
public class SyncState {
    public boolean enabled;
    public long lastSync;
    public long nextSync;
    public long retryAt;
    public boolean failed;
    public String token;
}
