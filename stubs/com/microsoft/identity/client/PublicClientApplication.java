/* Stand-in for MSAL, the Microsoft Authentication Library for Android (not served), written from this app's
 * callers. No sign-in page: an interactive request signs in the account that it names (its login hint), else
 * the one that the system property msal.account names, with a new random access token that the client keeps;
 * with neither it ends as a user cancelling it. A silent request answers with the kept token of a signed-in
 * account, else MsalUiRequiredException; sign-out forgets the account. An account's id is made at its first
 * sign-in, its tenant id once per domain, its authority is the configuration's default authority.
 * The configuration resource (JSON) is read for its default authority ("authorities": the entry
 * marked "default", else the first, its "authority_url"); a resource that can't be read fails the
 * creation with MsalClientException, as a bad configuration does. Callbacks come on the main thread. */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PublicClientApplication implements ISingleAccountPublicClientApplication, IMultipleAccountPublicClientApplication {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final PublicClientApplicationConfiguration configuration;
    /** Signed-in accounts by user name, each with its token; the tenant id of each domain. */
    private final Map<String, Result> signedIn = new HashMap<>();
    private final Map<String, String> tenants = new HashMap<>();
    /** The single-account mode's current account. */
    private String current;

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

    /** Signs in the named account (else the msal.account one) with a new token; without either, a cancel. */
    private void signIn(String loginHint, AuthenticationCallback callback) {
        String username = TextUtils.isEmpty(loginHint) ? System.getProperty("msal.account") : loginHint;
        if (TextUtils.isEmpty(username)) {
            MAIN.post(callback::onCancel);
            return;
        }
        Result result;
        synchronized (this) {
            Result before = signedIn.get(username);
            String tenant = tenants.computeIfAbsent(username.substring(username.indexOf('@') + 1), d -> UUID.randomUUID().toString());
            Account account = before != null ? before.account : new Account(UUID.randomUUID().toString(), username, tenant,
                    configuration.getDefaultAuthority().getAuthorityURL().toString());
            result = new Result(UUID.randomUUID().toString(), account);
            signedIn.put(username, result);
            current = username;
        }
        MAIN.post(() -> callback.onSuccess(result));
    }

    private synchronized Result silent(String username) throws MsalUiRequiredException {
        Result result = username == null ? null : signedIn.get(username);
        if (result == null) throw new MsalUiRequiredException("no_account", "No account is signed in.");
        return result;
    }

    @Override public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        signIn(loginHint, callback);
    }

    /** The current account signs in again; without one, as signIn with no hint. */
    @Override public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        signIn(current, callback);
    }

    @Override public void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback) {
        signIn(loginHint, callback);
    }

    @Override public void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback) {
        try {
            Result result = silent(current);
            MAIN.post(() -> callback.onSuccess(result));
        } catch (MsalUiRequiredException e) {
            MAIN.post(() -> callback.onError(e));
        }
    }

    @Override public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException {
        return silent(account.getUsername());
    }

    /** The signed-in account whose id or user name this is; null for none. */
    @Override public synchronized IAccount getAccount(String identifier) {
        for (Result r : signedIn.values()) {
            if (r.account.id.equals(identifier) || r.account.username.equals(identifier)) return r.account;
        }
        return null;
    }

    @Override public synchronized boolean removeAccount(IAccount account) {
        if (account.getUsername().equals(current)) current = null;
        return signedIn.remove(account.getUsername()) != null;
    }

    @Override public void signOut(SignOutCallback callback) {
        synchronized (this) {
            if (current != null) signedIn.remove(current);
            current = null;
        }
        MAIN.post(callback::onSignOut);
    }

    private static final class Account implements IAccount {
        final String id, username, tenantId, authority;

        Account(String id, String username, String tenantId, String authority) {
            this.id = id;
            this.username = username;
            this.tenantId = tenantId;
            this.authority = authority;
        }

        @Override public String getId() { return id; }
        @Override public String getUsername() { return username; }
        @Override public String getTenantId() { return tenantId; }
        @Override public String getAuthority() { return authority; }
    }

    private static final class Result implements IAuthenticationResult {
        final String accessToken;
        final Account account;

        Result(String accessToken, Account account) {
            this.accessToken = accessToken;
            this.account = account;
        }

        @Override public String getAccessToken() { return accessToken; }
        @Override public IAccount getAccount() { return account; }
    }
}
