/*
 * Contact options in which favorite starts false, and photo and nickname start null.
 */
package app.contacts.events;

public class ContactOptions {
    public boolean favorite = false;
    public String photo = null;
    public String first;
    public String last;
    public String nickname = null;
}
