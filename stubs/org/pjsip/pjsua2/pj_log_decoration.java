/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Protocol and library constants. */
package org.pjsip.pjsua2;

public final class pj_log_decoration {
    public static final int PJ_LOG_HAS_NEWLINE = 8;
    public static final int PJ_LOG_HAS_CR = 16;

    private pj_log_decoration() {}
}
