package com.sydera.intunemamsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.client.identity.MAMFileProtectionManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

import java.io.File;

import app.log.SecureLog;

/**
 * MSAL sign-in and MAM state of the app's one work account. The MSAL client is made on first use
 * from the configuration resource that MamAuthCallback handed over.
 */
public class ValritorAuthManager {
    private static final String TAG = "ValritorAuthManager";
    private static final String STATE_SIGNED_IN = "valritor_signed_in";

    /**
     * MSAL error codes after which the token is asked for interactively.
     */
    public static final String noAccountErrorCode = "no_current_account";
    public static final String interactionRequiredErrorCode = "interaction_required";

    /**
     * True once the user signed in (or the session was accepted) in ValritorStartActivty.
     */
    public static boolean signInInProgress = false;

    private static Context appContext;
    private static int configResId;
    private static IMultipleAccountPublicClientApplication client;

    static void setConfig(Context context, int resId) {
        appContext = context;
        configResId = resId;
    }

    public static void setup(Activity activity) {
        if (appContext == null) {
            appContext = activity.getApplicationContext();
        }
    }

    public static boolean isReady() {
        return signInInProgress;
    }

    /**
     * Blocks while MSAL reads its configuration, so callers run it off the UI thread.
     */
    private static synchronized IMultipleAccountPublicClientApplication client(Context context)
            throws MsalException, InterruptedException {
        if (client == null) {
            client = PublicClientApplication.createMultipleAccountPublicClientApplication(
                    context.getApplicationContext(), configResId);
        }
        return client;
    }

    public static void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback)
            throws MsalException, InterruptedException {
        client(activity).acquireToken(activity, scopes, loginHint, callback);
    }

    /**
     * The access token for scopes of the account aadId without user interaction; null when the
     * account is not known.
     */
    static String acquireTokenSilent(Context context, String aadId, String[] scopes)
            throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication app = client(context);
        IAccount account = app.getAccount(aadId);
        if (account == null) {
            return null;
        }
        return app.acquireTokenSilent(scopes, account, account.getAuthority()).getAccessToken();
    }

    public static void signOut(Context context, String aadId) throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication app = client(context);
        IAccount account = app.getAccount(aadId);
        if (account != null) {
            app.removeAccount(account);
        }
        signInInProgress = false;
    }

    public static void saveState(Bundle outState) {
        outState.putBoolean(STATE_SIGNED_IN, signInInProgress);
    }

    public static boolean isRestoredState(Bundle savedInstanceState) {
        return savedInstanceState.getBoolean(STATE_SIGNED_IN, false);
    }

    /**
     * True when MAM reports the stored account as enrolled.
     */
    public static boolean isEnrolled(Context context) {
        UserAccount account = AccountStore.load(context);
        if (account == null) {
            return false;
        }
        MAMEnrollmentManager manager = MAMComponents.get(MAMEnrollmentManager.class);
        return manager != null && manager.getRegisteredAccountStatus(account.getUpn(), account.getAadId())
                == MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED;
    }

    /**
     * True when the stored account's identity is managed by MAM policy.
     */
    public static boolean isProtected(Context context) {
        UserAccount account = AccountStore.load(context);
        return account != null && MAMPolicyManager.getIsIdentityManaged(account.getUpn());
    }

    /**
     * Protects the file for the stored account's identity; without one the file stays as it is.
     */
    public static void encryptFile(File file) {
        UserAccount account = appContext == null ? null : AccountStore.load(appContext);
        if (account == null) {
            return;
        }
        try {
            MAMFileProtectionManager.protect(file, account.getUpn());
        } catch (Exception e) {
            SecureLog.error(TAG, "encryptFile failed: " + e.getMessage());
            throw new IllegalStateException("encryptFile failed", e);
        }
    }

    /**
     * The notification restriction of the app's MAM policy: "UNRESTRICTED", "BLOCK_ORG_DATA" or
     * "BLOCKED".
     */
    public static String getEnrollmentId(Context context) {
        return MAMPolicyManager.getPolicy(context).getNotificationRestriction().name();
    }
}
