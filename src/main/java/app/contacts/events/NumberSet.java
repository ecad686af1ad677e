/*
 * Three phone strings, home, work and mobile, each null until set.
 */
package app.contacts.events;

public class NumberSet {
    public String home;
    public String work;
    public String mobile;
}
