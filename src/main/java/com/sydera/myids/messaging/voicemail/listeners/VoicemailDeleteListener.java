/*
 * Declares callbacks for a voicemail's callback, call, details and delete actions.
 */
package com.sydera.myids.messaging.voicemail.listeners;

public interface VoicemailDeleteListener {
    void onCallbackClick();
    void onCallClick();
    void onDetailsClick();
    void onDelete();
}
