/*
 * Two name strings; the empty constructor leaves both null, and the other sets both.
 */
package app.contacts.events;

public class NameBundle {
    public String first;
    public String second;

    public NameBundle() {
    }

    public NameBundle(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
