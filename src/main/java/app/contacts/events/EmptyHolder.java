/*
 * Empty class with no fields or methods; instances differ only by type.
 */
package app.contacts.events;

public class EmptyHolder { }
