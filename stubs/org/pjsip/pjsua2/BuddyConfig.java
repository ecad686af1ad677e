/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A peer to send messages to. */
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";

    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }

    public void readObject(ContainerNode node) throws Exception {
        uri = node.readObjectNode().optString("uri", "");
    }

    public void writeObject(ContainerNode node) throws Exception {
        node.writeObjectNode().put("uri", uri);
    }
}
