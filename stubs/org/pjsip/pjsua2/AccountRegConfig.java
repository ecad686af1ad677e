/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300;
    private long delayBeforeRefreshSec = 5;
    private int proxyUse;
    private SipHeaderVector headers = new SipHeaderVector();

    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String value) { registrarUri = value; }

    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long value) { timeoutSec = value; }

    public long getDelayBeforeRefreshSec() { return delayBeforeRefreshSec; }
    public void setDelayBeforeRefreshSec(long value) { delayBeforeRefreshSec = value; }

    public int getProxyUse() { return proxyUse; }
    public void setProxyUse(int value) { proxyUse = value; }

    public SipHeaderVector getHeaders() { return headers; }
    public void setHeaders(SipHeaderVector value) { headers = value; }
}
