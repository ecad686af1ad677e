/*
 * Mutable pair of two strings; the empty constructor leaves both null, the other assigns first and
 * second.
 */
package app.contacts.events;

/**
 * Holds a string key/value pair.
 */
public class StringPair {
    public StringPair() {
    }
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
    public String first;
    public String second;
}
