package com.sydera.intunemamsdk.auth;

import android.content.Context;

import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;

import app.log.SecureLog;

/**
 * Answers the MAM service's token requests for the signed-in account with a silent MSAL token
 * for the requested resource. The MSAL configuration is the raw resource authSheetId.
 */
public class MamAuthCallback implements MAMServiceAuthenticationCallback {
    private static final String TAG = "MamAuthCallback";
    private final Context context;

    public MamAuthCallback(Context context, int authSheetId) {
        this.context = context.getApplicationContext();
        ValritorAuthManager.setConfig(this.context, authSheetId);
    }

    /**
     * Null when no token can be had without the user; MAM then asks again later.
     */
    @Override
    public String acquireToken(String upn, String aadId, String resourceId) {
        try {
            return ValritorAuthManager.acquireTokenSilent(context, aadId, new String[]{resourceId + "/.default"});
        } catch (Exception e) {
            SecureLog.error(TAG, "acquireToken failed: " + e.getMessage());
            return null;
        }
    }
}
