/*
 * Mutable account holder; useSsl starts false and every string starts null.
 */
package app.contacts.events;

public class AccountInfo {
    public String displayName;
    public String domain;
    public String server;
    public String username;
    public String password;
    public boolean useSsl = false;
}
