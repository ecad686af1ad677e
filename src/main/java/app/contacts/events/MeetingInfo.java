/*
 * Holds subject and location strings plus an allDay flag.
 */
package app.contacts.events;

/**
 * Holds meeting details.
 */
public class MeetingInfo {
    public String subject;
    public String location;
    public boolean allDay;
}
