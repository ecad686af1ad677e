/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. There is no account on this device and no sign-in page: an interactive request ends as a
 * user cancelling it, a silent one with MsalUiRequiredException. It never hands out a token.
 * The configuration resource (JSON) is read for its default authority ("authorities": the entry
 * marked "default", else the first, its "authority_url"); a resource that can't be read fails the
 * creation with MsalClientException, as a bad configuration does. Callbacks come on the main thread. */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PublicClientApplication implements ISingleAccountPublicClientApplication, IMultipleAccountPublicClientApplication {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PublicClientApplicationConfiguration configuration;

    private PublicClientApplication(PublicClientApplicationConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void createSingleAccountPublicClientApplication(final Context context, final int configFileResourceId,
                                                                  final ISingleAccountApplicationCreatedListener listener) {
        MAIN.post(() -> {
            try {
                listener.onCreated(new PublicClientApplication(readConfiguration(context, configFileResourceId)));
            } catch (MsalException e) {
                listener.onError(e);
            }
        });
    }

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId)
            throws MsalException, InterruptedException {
        return new PublicClientApplication(readConfiguration(context, configFileResourceId));
    }

    private static PublicClientApplicationConfiguration readConfiguration(Context context, int resId) throws MsalClientException {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONArray authorities = json.optJSONArray("authorities");
            JSONObject chosen = null;
            for (int i = 0; authorities != null && i < authorities.length(); i++) {
                JSONObject a = authorities.getJSONObject(i);
                if (chosen == null || a.optBoolean("default")) chosen = a;
                if (a.optBoolean("default")) break;
            }
            if (chosen == null || !chosen.has("authority_url")) {
                throw new MsalClientException("invalid_configuration", "no authority_url in the configuration");
            }
            return new PublicClientApplicationConfiguration(
                    new PublicClientApplicationConfiguration.Authority(new URL(chosen.getString("authority_url"))));
        } catch (MsalClientException e) {
            throw e;
        } catch (Exception e) {
            throw new MsalClientException("invalid_configuration", "configuration can't be read: " + e);
        }
    }

    @Override public PublicClientApplicationConfiguration getConfiguration() { return configuration; }

    /** No sign-in page here: the request ends as a user cancelling it. */
    @Override public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        MAIN.post(callback::onCancel);
    }

    /** No sign-in page here: the request ends as a user cancelling it. */
    @Override public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        MAIN.post(callback::onCancel);
    }

    /** No sign-in page here: the request ends as a user cancelling it. */
    @Override public void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback) {
        MAIN.post(callback::onCancel);
    }

    /** There is no signed-in account: the user must sign in interactively. */
    @Override public void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback) {
        MAIN.post(() -> callback.onError(new MsalUiRequiredException("no_account", "No account is signed in.")));
    }

    @Override public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException {
        throw new MsalUiRequiredException("no_account", "No account is signed in.");
    }

    /** No account has signed in on this device. */
    @Override public IAccount getAccount(String identifier) { return null; }

    @Override public boolean removeAccount(IAccount account) { return false; }

    @Override public void signOut(SignOutCallback callback) {
        MAIN.post(callback::onSignOut);
    }
}
