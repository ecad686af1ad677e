/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class CallOpParam {
    private int statusCode;
    private CallSetting opt = new CallSetting();
    private SipTxOption txOption = new SipTxOption();

    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int value) { statusCode = value; }

    public CallSetting getOpt() { return opt; }
    public void setOpt(CallSetting value) { opt = value; }

    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption value) { txOption = value; }

    public CallOpParam() {}

    public CallOpParam(boolean useDefaultCallSetting) {}
}
