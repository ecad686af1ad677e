/*
 * Mutable username and password pair; both fields start null.
 */
package app.contacts.events;

public class Credentials {
    public String username;
    public String password;
}
