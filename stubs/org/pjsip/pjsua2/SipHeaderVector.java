/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A list, as the SWIG vectors are. */
package org.pjsip.pjsua2;

public class SipHeaderVector {
    private final java.util.ArrayList<SipHeader> items = new java.util.ArrayList<>();

    public void add(SipHeader item) { items.add(item); }
    public SipHeader get(int i) { return items.get(i); }
    public long size() { return items.size(); }
    public void clear() { items.clear(); }
    /** Native memory in the real library; nothing to free here. */
    public void delete() {}
}
