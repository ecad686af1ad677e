/*
 * Title and subtitle strings with no behaviour.
 */
package app.contacts.events;

public class TitledText {
    public String title;
    public String subtitle;
}
