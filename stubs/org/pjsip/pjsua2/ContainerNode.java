/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A node of the JSON document that configurations are read from and written to. */
package org.pjsip.pjsua2;

public class ContainerNode {
    private final org.json.JSONObject object;
    private final org.json.JSONArray array;
    private int next;

    public ContainerNode() { this(new org.json.JSONObject(), null); }

    private ContainerNode(org.json.JSONObject object, org.json.JSONArray array) {
        this.object = object;
        this.array = array;
    }

    public ContainerNode readContainer(String name) throws Exception {
        return new ContainerNode(object.getJSONObject(name), null);
    }

    public ContainerNode readArray(String name) throws Exception {
        return new ContainerNode(null, object.getJSONArray(name));
    }

    public boolean hasUnread() { return array != null && next < array.length(); }

    public ContainerNode writeNewContainer(String name) throws Exception {
        org.json.JSONObject child = new org.json.JSONObject();
        put(name, child);
        return new ContainerNode(child, null);
    }

    public ContainerNode writeNewArray(String name) throws Exception {
        org.json.JSONArray child = new org.json.JSONArray();
        put(name, child);
        return new ContainerNode(null, child);
    }

    /** The next element of an array node, or this object node. */
    org.json.JSONObject readObjectNode() throws Exception {
        return array != null ? array.getJSONObject(next++) : object;
    }

    /** A new element of an array node, or this object node. */
    org.json.JSONObject writeObjectNode() throws Exception {
        if (array == null) return object;
        org.json.JSONObject child = new org.json.JSONObject();
        array.put(child);
        return child;
    }

    private void put(String name, Object value) throws Exception {
        if (array != null) array.put(value); else object.put(name, value);
    }
}
