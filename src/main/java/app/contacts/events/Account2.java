/*
 * Mutable holder for an account's id, host and realm strings, all starting null.
 */
package app.contacts.events;

public class Account2 {
    public String id;
    public String host;
    public String realm;
}
