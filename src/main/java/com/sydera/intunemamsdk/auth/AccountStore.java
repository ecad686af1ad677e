package com.sydera.intunemamsdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one signed-in UserAccount in the app's private preferences.
 */
public class AccountStore {
    private static final String PREFS = "valritor_account";
    private static final String UPN = "upn";
    private static final String AAD_ID = "aad_id";
    private static final String TENANT_ID = "tenant_id";
    private static final String AUTHORITY = "authority";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context context, UserAccount account) {
        prefs(context).edit()
                .putString(UPN, account.getUpn())
                .putString(AAD_ID, account.getAadId())
                .putString(TENANT_ID, account.getTenantId())
                .putString(AUTHORITY, account.getAuthority())
                .apply();
    }

    /**
     * The stored account, or null when none was saved.
     */
    public static UserAccount load(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.contains(AAD_ID)) {
            return null;
        }
        return new UserAccount(p.getString(UPN, null), p.getString(AAD_ID, null),
                p.getString(TENANT_ID, null), p.getString(AUTHORITY, null));
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
