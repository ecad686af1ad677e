/*
 * Mutable pair of an enabled flag and a tag string.
 */
package app.contacts.events;

public class Flags {
    public boolean enabled;
    public String tag;
}
