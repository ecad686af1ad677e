/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A media port; there is no audio device, so nothing flows. */
package org.pjsip.pjsua2;

public class Media {
    public int getType() { return pjmedia_type.PJMEDIA_TYPE_AUDIO; }

    /** Native memory in the real library; nothing to free here. */
    public void delete() {}
}
