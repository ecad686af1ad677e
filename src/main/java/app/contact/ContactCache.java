/*
 * Keeps an in-memory two-level map from a key to a source to a pair of names, a primary and an
 * alternate. Writes go through findEntry with creation on, so the first setName or setAltName for
 * a key and source adds both levels. Reads pass creation off, so a lookup never adds anything and
 * yields null when either level is missing. size and getKeys see only the outer keys.
 */
package app.contact;

import java.util.HashMap;
import java.util.Set;

public class ContactCache {
    /**
     * Outer map keyed by the first argument, inner map keyed by the second; one outer key can hold
     * entries for several sources.
     */
    private HashMap<String, HashMap<String, Entry>> entries;

    public ContactCache() {
        this.entries = new HashMap<String, HashMap<String, Entry>>();
    }

    /**
     * Looks up the key and then the source, creating each missing level only when isAdd is true.
     * For example, after setName("a", "b", "N"), getName("a", "c") finds "a" but not "c" and
     * returns null without adding "c".
     */
    private Entry findEntry(String sKey, String sSrc, boolean isAdd) {
        Entry entry;
        HashMap<String, Entry> list;
        boolean bFound = entries.containsKey(sKey);

        if (bFound) {
            list = entries.get(sKey);
        } else if (isAdd) {
            list = new HashMap<>();

            entries.put(sKey, list);
        } else
            return null;

        bFound = list.containsKey(sSrc);

        if (bFound) {
            entry = list.get(sSrc);
        } else if (isAdd) {
            entry = new Entry();

            list.put(sSrc, entry);
        } else
            return null;


        return entry;
    }

    public void setName(String sMe, String sOther, String sName) {
        Entry entry = findEntry(sMe, sOther, true);

        if (null != entry)
            entry.setName(sName);
    }

    public void setAltName(String sMe, String sOther, String sAltName) {
        Entry entry = findEntry(sMe, sOther, true);

        if (null != entry)
            entry.setAltName(sAltName);
    }

    /**
     * Counts outer keys only, so two sources stored under one key give 1.
     */
    public int size() {
        return entries.size();
    }

    /**
     * HashMap.keySet is a live view, so keys added later appear in it and removing a key through
     * it drops that key's whole inner map.
     */
    public Set<String> getKeys() {
        return entries.keySet();
    }

    public String getName(String sKey, String sSrc) {
        Entry entry = findEntry(sKey, sSrc, false);

        return (entry != null) ? entry.getName() : null;
    }

    public String getAltName(String sKey, String sSrc) {
        Entry entry = findEntry(sKey, sSrc, false);

        return (entry != null) ? entry.getAltName() : null;
    }

    private class Entry {
        private String name;
        private String altName;

        public Entry() {
        }

        public Entry(Entry other) {
            this.altName = other.altName;
            this.name = other.name;
        }

        /**
         * Takes the alternate name first, then the primary name.
         */
        public Entry(String altName, String name) {
            this.altName = altName;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public String getAltName() {
            return this.altName;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAltName(String altName) {
            this.altName = altName;
        }
    }
}
