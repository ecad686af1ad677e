/*
 * Wraps one text string given at construction; the field stays public.
 */
package app.contacts.events;

public class TextHolder2 {
    public String text;

    public TextHolder2(String text) {
        this.text = text;
    }
}
