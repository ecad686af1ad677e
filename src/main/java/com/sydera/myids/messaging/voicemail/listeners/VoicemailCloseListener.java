/*
 * Declares a single no-argument onClose callback for closing a voicemail view.
 */
package com.sydera.myids.messaging.voicemail.listeners;

public interface VoicemailCloseListener {
    void onClose();
}
