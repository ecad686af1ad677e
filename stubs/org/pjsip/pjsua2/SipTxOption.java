/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class SipTxOption {
    private SipHeaderVector headers = new SipHeaderVector();

    public SipHeaderVector getHeaders() { return headers; }
    public void setHeaders(SipHeaderVector value) { headers = value; }
}
