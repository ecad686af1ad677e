/*
 * Wraps one enabled flag, false until assigned.
 */
package app.contacts.events;

public class SyncToggle {
    public boolean enabled;
}
