/*
 * dirty starts false; the name and email strings start null explicitly.
 */
package app.contacts.events;

public class ContactDraft {
    public boolean dirty = false;
    public String firstName = null;
    public String lastName = null;
    public String email = null;
}
