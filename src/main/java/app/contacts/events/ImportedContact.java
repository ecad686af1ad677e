package app.contacts.events;

import lib.sip.call.stats.CallStatData;

/**
 * isPrimary defaults to false, and status and name default to null.
 */
public class ImportedContact {
    public boolean isPrimary;
    public CallStatData status;
    public String name;
}
