/*
 * Mutable credential holder; the three-argument constructor takes username, server and password in
 * that order and leaves domain null, while the empty one leaves all four null.
 */
package app.contacts.events;

public class ExchangeCredentials {
    public ExchangeCredentials() {}
    public ExchangeCredentials(String username, String server, String password) {
        this.username = username;
        this.server = server;
        this.password = password;
    }
    public String username;
    public String password;
    public String server;
    public String domain;
}
