/*
 * Username and password pair; the no-argument constructor leaves both null, and the other sets
 * both.
 */
package app.contacts.events;

public class Credentials2 {
    public String username;
    public String password;

    public Credentials2() {
    }

    public Credentials2(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
