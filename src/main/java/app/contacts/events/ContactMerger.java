/*
 * Declares no fields or methods, so instances carry no state.
 */
package app.contacts.events;

public class ContactMerger {
}
