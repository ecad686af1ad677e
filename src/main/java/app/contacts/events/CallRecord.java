/*
 * Mutable call log row with an integer type plus name, number and date strings.
 */
package app.contacts.events;

public class CallRecord {
    public int type;
    public String name;
    public String number;
    public String date;
}
