/*
 * Computes a selection clause for contacts queries. It starts as the visible-group condition;
 * refresh() joins contacts with raw contacts, sorts each contact id into an included or excluded
 * set by ContactSyncHelper.shouldSyncAccount, and replaces the clause with an IN or NOT IN list
 * built from the smaller set.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.ui.util.ContactSyncHelper;

import app.log.SecureLog;

import java.util.HashSet;

/**
 * Builds a contact id filter from the accounts and visible groups of the native contacts.
 */
public class NativeContactHelper {

    private static final String TAG = "NativeContactHelper";

    private final Context context;

    private boolean initialized = false;

    /**
     * Refilled on each load: a contact id goes to includedIds when its raw contact's account
     * passes shouldSyncAccount, otherwise to excludedIds.
     */
    private HashSet<Long> includedIds = new HashSet<Long>();
    private HashSet<Long> excludedIds = new HashSet<Long>();

    /**
     * Holds the constructor's visible-group clause until refresh runs; after that, an id list, or
     * the empty string when both sets are empty.
     */
    private String filter = new String();

    public NativeContactHelper(Context context) {
        this.context = context;
        filter = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
        initialized = true;
    }

    /**
     * Example: ids {3, 7} with include true give "_id IN(3,7)", with include false "_id NOT
     * IN(3,7)". An empty set gives "_id IN()", which SQLite accepts and which matches no row.
     */
    private String buildIdFilter(HashSet<Long> ids, boolean include) {
        String filter = include ? ContactsContract.Contacts._ID + " IN(" : ContactsContract.Contacts._ID + " NOT IN(";

        int count = 0;
        for (Long id : ids) {
            if (count != 0) {
                filter += ",";
            }

            filter += id;
            count++;
        }

        filter += ")";

        return filter;
    }

    private String buildFilter() {
        String filter = "";

        // Use whichever id set is smaller to keep the clause short
        if (includedIds.size() > 0 || excludedIds.size() > 0) {
            // Ties pick the excluded set. Example: included {1, 2} and excluded {3} give NOT
            // IN(3). Both forms agree on the contacts seen at load, but a contact added later
            // passes NOT IN and fails IN until the next refresh.
            filter = buildIdFilter(includedIds.size() < excludedIds.size() ? includedIds : excludedIds, includedIds.size() < excludedIds.size());
        }

        SecureLog.debug(TAG, "Filter: " + filter);

        return filter;
    }

    private void loadVisibleContacts() {
        Cursor contactsCursor = null;
        Cursor rawCursor = null;
        try {
            String[] contactsCursorProjection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.IN_VISIBLE_GROUP};
            // CursorJoiner compares the keys as strings, so both cursors are sorted on the ids' text.
            contactsCursor = MAMContentResolverManagement.query(context.getContentResolver(),
                    ContactsContract.Contacts.CONTENT_URI,
                    contactsCursorProjection,
                    null, null, "CAST(" + ContactsContract.Contacts._ID + " AS TEXT) ASC");

            String[] rawCursorProjection = new String[]{ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE};

            rawCursor = MAMContentResolverManagement.query(context.getContentResolver(),
                    ContactsContract.RawContacts.CONTENT_URI,
                    rawCursorProjection,
                    null, null, "CAST(" + ContactsContract.RawContacts.CONTACT_ID + " AS TEXT) ASC");

            // The sets are cleared on every load, so empty cursors leave them empty.
            includedIds.clear();
            excludedIds.clear();

            // Both cursors must exist and hold rows; otherwise the sets stay empty and refresh
            // yields the empty string.
            if (contactsCursor != null && contactsCursor.getCount() > 0

                    && rawCursor != null && rawCursor.getCount() > 0
                    && contactsCursor.moveToNext() && rawCursor.moveToNext() ) {
                CursorJoiner joiner = new CursorJoiner(contactsCursor, new String[] { ContactsContract.Contacts._ID },
                        rawCursor, new String[] {ContactsContract.RawContacts.CONTACT_ID});

                for (CursorJoiner.Result join : joiner) {
                    // RIGHT results, raw contact rows with no matching contact, fall through the
                    // switch and are skipped. A LEFT contact has no raw row, so it is always
                    // excluded.
                    switch (join) {
                        case LEFT:
                        case BOTH:
                            boolean hasRaw = join == CursorJoiner.Result.BOTH;
                            String accountType = hasRaw ? rawCursor.getString(rawCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)) : null;
                            Integer inVisibleGroup = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP));
                            boolean inVGroup = inVisibleGroup != null && inVisibleGroup == 1;
                            String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));

                            // An empty id string is recorded as 0.
                            long lContactId = 0;
                            if (!TextUtils.isEmpty(contactId)){
                                lContactId = Long.valueOf(contactId);
                            }



                            if (hasRaw && ContactSyncHelper.shouldSyncAccount(accountType, inVGroup)) {
                                includedIds.add(lContactId);
                            } else {
                                excludedIds.add(lContactId);
                            }
                            break;
                    }
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Reloads the contact ids and rebuilds the filter.
     */
    public void refresh() {
        // Order matters: buildFilter reads the sets that loadVisibleContacts fills.
        loadVisibleContacts();
        filter = buildFilter();
    }
}
