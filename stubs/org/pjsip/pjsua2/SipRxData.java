/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A received SIP message: its whole text. */
package org.pjsip.pjsua2;

public class SipRxData {
    private final String wholeMsg;
    private final String srcAddress;

    SipRxData(String wholeMsg, String srcAddress) {
        this.wholeMsg = wholeMsg;
        this.srcAddress = srcAddress;
    }

    public String getWholeMsg() { return wholeMsg; }
    public String getSrcAddress() { return srcAddress; }
}
