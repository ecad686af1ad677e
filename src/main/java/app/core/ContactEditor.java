/*
 * Constructors, show and dismiss have empty bodies, and getInstance always returns null, so its
 * result must be null-checked before use.
 */
package app.core;

import android.app.Activity;

import app.contact.Identity;

public class ContactEditor {
    public ContactEditor(Activity activity, Identity identity, int i) {}
    public ContactEditor(Identity identity, int i) {}
    public static ContactEditor getInstance() { return null; }
    public void show() {}
    public void dismiss() {}
}
