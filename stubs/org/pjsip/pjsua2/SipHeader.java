/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public String getHName() { return hName; }
    public void setHName(String value) { hName = value; }

    public String getHValue() { return hValue; }
    public void setHValue(String value) { hValue = value; }
}
