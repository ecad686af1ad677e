/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. Holds what the app sets and reads. */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private int sipStunUse;
    private boolean iceEnabled;
    private boolean iceAggressiveNomination;
    private int viaRewriteUse;
    private int contactRewriteUse;
    private int contactRewriteMethod;
    private int sdpNatRewriteUse;

    public int getSipStunUse() { return sipStunUse; }
    public void setSipStunUse(int value) { sipStunUse = value; }

    public boolean getIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean value) { iceEnabled = value; }

    public boolean getIceAggressiveNomination() { return iceAggressiveNomination; }
    public void setIceAggressiveNomination(boolean value) { iceAggressiveNomination = value; }

    public int getViaRewriteUse() { return viaRewriteUse; }
    public void setViaRewriteUse(int value) { viaRewriteUse = value; }

    public int getContactRewriteUse() { return contactRewriteUse; }
    public void setContactRewriteUse(int value) { contactRewriteUse = value; }

    public int getContactRewriteMethod() { return contactRewriteMethod; }
    public void setContactRewriteMethod(int value) { contactRewriteMethod = value; }

    public int getSdpNatRewriteUse() { return sdpNatRewriteUse; }
    public void setSdpNatRewriteUse(int value) { sdpNatRewriteUse = value; }
}
