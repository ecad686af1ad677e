/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. An audio port: keeps which ports it transmits to (the conference bridge links) and its level; no sound. */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    private final java.util.Set<AudioMedia> sinks = new java.util.HashSet<>();
    private float rxLevel = 1.0f;

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public synchronized void startTransmit(AudioMedia sink) { sinks.add(sink); }

    public synchronized void stopTransmit(AudioMedia sink) { sinks.remove(sink); }

    public void adjustRxLevel(float level) { rxLevel = level; }
}
