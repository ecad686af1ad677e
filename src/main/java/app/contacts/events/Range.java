/*
 * Two int bounds, start and end, both zero until set.
 */
package app.contacts.events;

public class Range {
    public int start;
    public int end;
}
