package app.contacts.events;

/**
 * Posted when the app ends, so that receivers that track calls can save their state.
 */
public class AppEndingEvent {
}
