/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private int srtpUse;
    private int srtpSecureSignaling;

    public int getSrtpUse() { return srtpUse; }
    public void setSrtpUse(int value) { srtpUse = value; }

    public int getSrtpSecureSignaling() { return srtpSecureSignaling; }
    public void setSrtpSecureSignaling(int value) { srtpSecureSignaling = value; }
}
