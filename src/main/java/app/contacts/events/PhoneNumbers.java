/*
 * Home, mobile and work number strings, each null until set.
 */
package app.contacts.events;

public class PhoneNumbers {
    public String home;
    public String mobile;
    public String work;
}
