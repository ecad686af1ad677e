/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Protocol and library constants. */
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    public static final int PJSIP_SC_RINGING = 180;
    public static final int PJSIP_SC_OK = 200;
    public static final int PJSIP_SC_REQUEST_TERMINATED = 487;
    public static final int PJSIP_SC_DECLINE = 603;

    private pjsip_status_code() {}
}
