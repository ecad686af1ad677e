/*
 * Wraps one token string, null until assigned.
 */
package app.contacts.events;

public class TokenHolder {
    public String token;
}
