/*
 * Mutable call status record with status text, an integer duration and a connected flag.
 */
package app.contacts.events;

public class CallInfo2 {
    public String status;
    public int duration;
    public boolean connected;
}
