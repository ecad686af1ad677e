/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A list, as the SWIG vectors are. */
package org.pjsip.pjsua2;

public class StringVector {
    private final java.util.ArrayList<String> items = new java.util.ArrayList<>();

    public void add(String item) { items.add(item); }
    public String get(int i) { return items.get(i); }
    public long size() { return items.size(); }
    public void clear() { items.clear(); }
    /** Native memory in the real library; nothing to free here. */
    public void delete() {}
}
