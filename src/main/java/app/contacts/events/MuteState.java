/*
 * Single muted flag, explicitly initialised to false.
 */
package app.contacts.events;

public class MuteState {
    public boolean muted = false;
}
