/*
 * Keeps a set of contact id strings in private SharedPreferences, under a file and a key both
 * named by PREFS_NAME, and turns that set into text. The add and clear methods read a copy of the
 * stored set, change it and write it back with a synchronous commit. The read methods go through
 * getContacts, which returns the stored set itself. joinContacts and buildExcludeClause both build
 * their text in one shared static buffer.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import java.util.HashSet;

public class RawContactIds {
    private static final String PREFS_NAME = "RAW_IDS_CONTACTS";
    /**
     * Shared by joinContacts and buildExcludeClause, which each reset its length before use.
     */
    private static final StringBuffer buffer = new StringBuffer();

    public static void addContact(Context context, String id) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // a copy, as changes to the returned set itself are not written out
        HashSet<String> rawContactsIds = new HashSet<String>(sharedpreferences.getStringSet(PREFS_NAME, new HashSet<String>()));
        rawContactsIds.add(id);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putStringSet(PREFS_NAME, rawContactsIds);
        editor.commit();
    }

    /**
     * Merges newIds into the stored set; an id that is already present is kept once, since the
     * store is a set.
     */
    public static void addContacts(Context context, HashSet<String> newIds) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        HashSet<String> rawContactsIds = new HashSet<String>(sharedpreferences.getStringSet(PREFS_NAME, new HashSet<String>()));
        rawContactsIds.addAll(newIds);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putStringSet(PREFS_NAME, rawContactsIds);
        editor.commit();
    }



    public static boolean containsContact(Context context, String id) {
        HashSet<String> rawContactsIds = getContacts(context);
        return rawContactsIds.contains(id);
    }

    /**
     * Returns the set as SharedPreferences hands it back, not a copy, so callers only read it;
     * with nothing stored it returns an empty set.
     */
    private static HashSet<String> getContacts(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (HashSet<String>) sharedpreferences.getStringSet(PREFS_NAME, new HashSet<String>());
    }

    /**
     * Writes each id followed by "|", so {"7","9"} gives "7|9|" in the set's iteration order, and
     * an empty set gives "".
     */
    public static String joinContacts(Context context) {
        HashSet<String> rawContactsIds =  getContacts(context);

        buffer.setLength(0);
        for (String id : rawContactsIds) {
            buffer.append(id+"|");
        }
        return buffer.toString();
    }

    /**
     * Builds a selection on ContactsContract.Contacts._ID, with each id escaped by
     * DatabaseUtils.sqlEscapeString as a quoted SQL literal.
     */
    public static String  buildExcludeClause(Context context) {
        buffer.setLength(0);
        buffer.append(ContactsContract.Contacts._ID +" NOT IN (");
        HashSet<String> rawContactsIds =  getContacts(context);
        boolean first = true;
        for (String id : rawContactsIds) {
            // encapsulate in quotes
            if (first) {
                buffer.append(DatabaseUtils.sqlEscapeString(id));
                first = false;
            }
            buffer.append(","+DatabaseUtils.sqlEscapeString(id));
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Stores an empty set under the key rather than removing the key.
     */
    public static void clearContacts(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        HashSet<String> rawContactsIds = new HashSet<String>(sharedpreferences.getStringSet(PREFS_NAME, new HashSet<String>()));
        rawContactsIds.clear();
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putStringSet(PREFS_NAME, rawContactsIds);
        editor.commit();
    }
}
