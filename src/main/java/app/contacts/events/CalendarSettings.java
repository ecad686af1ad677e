/*
 * Mutable holder whose fields all start at Java defaults: false, null or zero.
 */
package app.contacts.events;

/**
 * Calendar synchronization settings.
 */
public class CalendarSettings {
    public boolean syncEnabled;
    public String accountName;
    public String calendarId;
    public String timeZone;
    public boolean notify;
    public long intervalMillis;
}
