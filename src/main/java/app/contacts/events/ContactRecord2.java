package app.contacts.events;

/**
 * Result of the ADK cycle-usage call for one identity (GetCycleUsageProclet). resultCode and
 * description are the server's "return[1]" and "desc[1]"; the counters and their limits are read
 * only for result code 0 and are 0 otherwise.
 */
public class ContactRecord2 {
    public int resultCode;
    public String description;
    public String identity;
    public long voiceMinutes;
    public long voiceLimit;
    public long messages;
    public long messageLimit;
    public long data;
    public long dataLimit;
}
