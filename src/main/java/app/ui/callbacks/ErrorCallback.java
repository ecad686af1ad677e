/*
 * Single hook that receives a ContactDraft when an error is reported.
 */
package app.ui.callbacks;

import app.contacts.events.ContactDraft;

public interface ErrorCallback {

    public void onErrorReported(ContactDraft server);

}
