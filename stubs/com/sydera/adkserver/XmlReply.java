package com.sydera.adkserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the provisioning (ADK) server: one XML reply. Values are put under the same
 * dotted, 1-based indexed paths that the app's WebRequest reads back into its Bundles
 * ("return[1]", "sls_num_data[2].sls_number[1]" ...); the reply renders them as nested elements
 * under a root element, in the order they were put.
 */
public class XmlReply {

    private static class Node {
        final String name;
        final int index;
        String text;
        final List<Node> children = new ArrayList<>();

        Node(String name, int index) {
            this.name = name;
            this.index = index;
        }

        Node child(String childName, int childIndex) {
            for (Node node : children) {
                if (node.name.equals(childName) && node.index == childIndex) {
                    return node;
                }
            }
            Node node = new Node(childName, childIndex);
            children.add(node);
            return node;
        }
    }

    private final Node root = new Node("root", 1);

    public XmlReply(int returnCode, String desc) {
        put("return[1]", String.valueOf(returnCode));
        put("desc[1]", desc);
    }

    public static XmlReply ok() {
        return new XmlReply(0, "Success");
    }

    public static XmlReply error(int returnCode, String desc) {
        return new XmlReply(returnCode, desc);
    }

    /**
     * Puts a value under a path such as "sls_num_data[2].orgid[1]"; a segment without an index
     * counts as [1].
     */
    public XmlReply put(String path, String value) {
        Node node = root;
        for (String segment : path.split("\\.")) {
            int bracket = segment.indexOf('[');
            String name = bracket < 0 ? segment : segment.substring(0, bracket);
            int index = bracket < 0 ? 1 : Integer.parseInt(segment.substring(bracket + 1, segment.indexOf(']')));
            node = node.child(name, index);
        }
        node.text = value == null ? "" : value;
        return this;
    }

    public XmlReply put(String path, long value) {
        return put(path, String.valueOf(value));
    }

    public XmlReply put(String path, boolean value) {
        return put(path, String.valueOf(value));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void render(Node node, StringBuilder out) {
        out.append('<').append(node.name).append('>');
        if (node.text != null) {
            out.append(escape(node.text));
        }
        for (Node child : node.children) {
            render(child, out);
        }
        out.append("</").append(node.name).append('>');
    }

    public String toXml() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        render(root, out);
        return out.toString();
    }
}
