/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
    private String contentType = "text/plain";
    private String content = "";
    private SipTxOption txOption = new SipTxOption();

    public String getContentType() { return contentType; }
    public void setContentType(String value) { contentType = value; }

    public String getContent() { return content; }
    public void setContent(String value) { content = value; }

    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption value) { txOption = value; }
}
