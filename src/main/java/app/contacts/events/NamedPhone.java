/*
 * Name and phone string pair, settable through the constructor or directly.
 */
package app.contacts.events;

public class NamedPhone {
    public String name;
    public String phone;

    public NamedPhone() {
    }

    public NamedPhone(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
