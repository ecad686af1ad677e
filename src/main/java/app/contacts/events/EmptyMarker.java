/*
 * Empty class; an instance carries no data beyond its type.
 */
package app.contacts.events;

public class EmptyMarker { }
