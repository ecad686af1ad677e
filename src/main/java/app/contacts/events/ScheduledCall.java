/*
 * Call entry with a long time value, a number and a label.
 */
package app.contacts.events;

public class ScheduledCall {
    public long time;
    public String number;
    public String label;
}
