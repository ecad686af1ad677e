/*
 * Maps Long ids to SyncRecord entries; the map field stays null until assigned.
 */
package app.contacts.events;

import java.util.Map;

public class ContactIndex {
    public Map<Long, SyncRecord> entriesById;
}
