/*
 * Declares callbacks for voicemail play, pause, stop and progress, the latter taking a position
 * and a duration string, plus callback, expand, speaker and message actions.
 */
package com.sydera.myids.messaging.voicemail.listeners;

public interface VoicemailPlaybackListener {

    void onPlay();
    void onPause();
    void onStop();
    void onProgress(long currentPosition, String duration);
    void onCallback();
    void onExpand();
    void onSpeakerToggle();
    void onMessageOpen();

}
