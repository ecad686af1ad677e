package app.contacts.events;

/**
 * Posted when rows of the call log changed, so that call lists reload.
 */
public class CallsChangedEvent {
}
