/*
 * Dial settings made of a speaker flag, prefix and suffix strings, and a retry count.
 */
package app.contacts.events;

public class DialOptions {
    public boolean speaker;
    public String prefix;
    public String suffix;
    public int retries;
}
