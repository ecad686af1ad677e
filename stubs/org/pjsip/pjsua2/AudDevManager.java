/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. The sound device ports (microphone, speaker); there is no device behind them. */
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() { return capture; }

    public AudioMedia getPlaybackDevMedia() { return playback; }
}
