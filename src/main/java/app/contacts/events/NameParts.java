package app.contacts.events;

/**
 * Holds a first and last name pair.
 */
public class NameParts {
    public String first;
    public String last;
    public NameParts() {}
    /**
     * Stores both arguments as given. The no-argument constructor leaves both null.
     */
    public NameParts(String first, String last) {
        this.first = first;
        this.last = last;
    }
}
