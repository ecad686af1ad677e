/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Protocol and library constants. */
package org.pjsip.pjsua2;

public final class pjsua_call_flag {
    public static final int PJSUA_CALL_UNHOLD = 1;
    public static final int PJSUA_CALL_UPDATE_CONTACT = 2;

    private pjsua_call_flag() {}
}
