/*
 * Mutable left and right strings with no constructor logic.
 */
package app.contacts.events;

public class Pair2 {
    public String left;
    public String right;
}
