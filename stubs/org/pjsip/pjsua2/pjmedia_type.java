/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Protocol and library constants. */
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public static final int PJMEDIA_TYPE_NONE = 0;
    public static final int PJMEDIA_TYPE_AUDIO = 1;

    private pjmedia_type() {}
}
