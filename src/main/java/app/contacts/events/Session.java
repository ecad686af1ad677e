/*
 * Session data made of token, user, host and region strings and a long expiry value.
 */
package app.contacts.events;

public class Session {
    public String token;
    public String user;
    public String host;
    public String region;
    public long expires;
}
