/*
 * Sync options: three flags, a long period, and account and folder names.
 */
package app.contacts.events;

public class SyncPolicy {
    public boolean enabled;
    public boolean wifiOnly;
    public boolean deleteRemote;
    public long periodMillis;
    public String account;
    public String folder;
}
