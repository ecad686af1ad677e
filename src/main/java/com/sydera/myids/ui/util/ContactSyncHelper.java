/*
 * Static helpers for contact syncing: they build SQL fragments for contact queries, decide per
 * account type whether an account may be synced, and launch the swap screen for an identity. The
 * MIME list and the account flag map are filled once in the static initializer and only read
 * afterwards.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import com.sydera.myids.ui.main.AncillaryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactSyncHelper {

    /**
     * Fixed order of contact data kinds; the placeholder string and the caller's selection
     * arguments are both produced in this order.
     */
    private static List<String> contactMimeTypes = new ArrayList<>();
    private static int syncCount = 0;
    private static HashMap<String, Boolean> accountSyncFlags;

    static {
        contactMimeTypes.add(StructuredName.CONTENT_ITEM_TYPE);
        contactMimeTypes.add(Phone.CONTENT_ITEM_TYPE);
        contactMimeTypes.add(Email.CONTENT_ITEM_TYPE);
        contactMimeTypes.add(StructuredPostal.CONTENT_ITEM_TYPE);

        // True means syncing is allowed only when the caller asks for it
        // False means syncing of the account is always allowed
        accountSyncFlags = new HashMap<>();
        accountSyncFlags.put("com.google", false);
        accountSyncFlags.put("com.android.localphone", true);
        accountSyncFlags.put("vnd.sec.contact.phone", true);
        accountSyncFlags.put("vnd.sec.contact.sim", true);

        accountSyncFlags.put("com.google.android.gm.exchange", false);
        accountSyncFlags.put("com.android.sim", false);
        accountSyncFlags.put("com.android.exchange", false);
        accountSyncFlags.put("com.android.contacts.sim", false);
        accountSyncFlags.put("com.skype.contacts.sync", false);
        accountSyncFlags.put("com.lge.sync", false);
    }

    /**
     * Launches AncillaryActivity carrying the identity id and a fixed SwapFragment extra.
     */
    public static void openSwapFragment(Context context, long identityId) {
        Intent intent = new Intent(context, AncillaryActivity.class);
        intent.putExtra("SwapFragment", 14);
        intent.putExtra("Identity", identityId);
        context.startActivity(intent);
    }

    /**
     * The passed list is not read; the four MIME types are appended to it and "?,?,?,?" is
     * returned, one placeholder per appended type.
     */
    public static String buildMimePlaceholders(List<String> mMimeTypes) {
        String placeholders = "";

        for (String mimeType : contactMimeTypes) {
            if (placeholders.length() > 0) {
                placeholders += ",";
            }
            placeholders += "?";

            mMimeTypes.add(mimeType);
        }
        return placeholders;
    }

    public static String buildInClause(long[] deletedRawContactIds) {

        // An empty array yields null rather than an empty IN clause, so callers must check for
        // null.
        if (deletedRawContactIds.length == 0) {
            return null;
        }
        String inString = " IN (";
        boolean firstDone = false;
        for (int i = 0; i < deletedRawContactIds.length; i++) {
            if (firstDone) {
                inString += ",";
            }
            // For {3, 7} this builds " IN (3,7)", with a leading space so it can follow a column
            // name.
            inString += deletedRawContactIds[i];
            firstDone = true;
        }
        inString += ")";
        return inString;
    }


    public static boolean shouldSyncAccount(String accountType, boolean onlySyncWithDeviceContacts) {

        // Null or empty types are never synced, and types absent from the map are not synced
        // either.
        if (TextUtils.isEmpty(accountType)) return false;

        if (accountSyncFlags.containsKey(accountType)) {
            // Example: "com.android.localphone" maps to true, so it syncs only when the flag
            // argument is true.
            if (accountSyncFlags.get(accountType)) {
                return onlySyncWithDeviceContacts;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
