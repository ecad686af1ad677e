/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. An account configuration. */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private AccountIpChangeConfig ipChangeConfig = new AccountIpChangeConfig();

    public String getIdUri() { return idUri; }
    public void setIdUri(String idUri) { this.idUri = idUri; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountIpChangeConfig getIpChangeConfig() { return ipChangeConfig; }
    public void setIpChangeConfig(AccountIpChangeConfig ipChangeConfig) { this.ipChangeConfig = ipChangeConfig; }

    /** Reads the id and registration settings (what writeObject writes). */
    public void readObject(ContainerNode node) throws Exception {
        org.json.JSONObject o = node.readObjectNode();
        idUri = o.optString("idUri", "");
        regConfig.setRegistrarUri(o.optString("registrarUri", ""));
        regConfig.setTimeoutSec(o.optLong("timeoutSec", 300));
    }

    public void writeObject(ContainerNode node) throws Exception {
        org.json.JSONObject o = node.writeObjectNode();
        o.put("idUri", idUri);
        o.put("registrarUri", regConfig.getRegistrarUri());
        o.put("timeoutSec", regConfig.getTimeoutSec());
    }
}
