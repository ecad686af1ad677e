package app.contact;

/**
 * Mutable flags for a lookup, starting with id -1 and no query.
 */
public class LookupState {
    public long id = -1;
    public String query = null;
    public boolean isActive = false;
    public boolean isDirty = false;
    public boolean isLocked = false;
    public boolean isVisible = false;
}
