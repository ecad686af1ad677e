/*
 * Class without members, so any instance holds no state at all.
 */
package app.contacts.events;

public class EmptyState {
}
