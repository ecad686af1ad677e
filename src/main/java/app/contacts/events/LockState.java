/*
 * Holds one flag, false unless set through the boolean constructor or field.
 */
package app.contacts.events;

/**
 * Holds the lock state.
 */
public class LockState {
    public boolean locked = false;
    public LockState() {}
    public LockState(boolean locked) {
        this.locked = locked;
    }
}
