/*
 * Holds a primary flag, a CallStatData status and a name.
 */
package app.contacts.events;

import sip.media.CallStatData;

public class ImportedContact {
    public boolean isPrimary;
    public CallStatData status;
    public String name;
}
