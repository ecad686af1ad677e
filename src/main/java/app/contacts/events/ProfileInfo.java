/*
 * Name and email strings plus verified and active flags, false by default.
 */
package app.contacts.events;

public class ProfileInfo {
    public String name;
    public String email;
    public boolean verified;
    public boolean active;
}
