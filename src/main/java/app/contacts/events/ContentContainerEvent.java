package app.contacts.events;

import app.contact.Identity;

/**
 * Posted when the current identity was changed and loaded; identity is the loaded row.
 */
public class ContentContainerEvent {
    public boolean changed;
    public Identity identity;
}
