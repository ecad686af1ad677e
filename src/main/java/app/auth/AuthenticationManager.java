/*
 * Wraps an MSAL single-account client to sign the user in, get Graph access tokens interactively
 * or silently, and attach them as bearer headers to Graph SDK requests. initialize builds one
 * shared instance, whose constructor starts creating the MSAL client; on that first creation the
 * listener's onCreated fires only after msalClient is set, and signIn, acquireToken,
 * acquireTokenSilent and signOut all dereference it. A successful acquire stores its result in a
 * static field that getAccessToken reads first, falling back to the token given at creation. The
 * caller's callback lives in one field, so each acquire call replaces the previous one.
 */
package app.auth;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.sydera.multilineforintune.R;

import java.io.IOException;

public class AuthenticationManager implements IAuthenticationProvider {

    private static final String TAG = "AuthenticationManager";
    /**
     * Cast from the constructor's Context, so that context must be an Activity or construction
     * throws ClassCastException; acquireToken shows its interactive prompt on it.
     */
    private final Activity activity;

    /**
     * Caller callback for the latest acquireToken or acquireTokenSilent call; the internal
     * callbacks forward to it only when it is non-null.
     */
    private AuthenticationCallback callback;

    /* Auth client */
    public ISingleAccountPublicClientApplication msalClient;

    /* Auth result */
    private static IAuthenticationResult authResult;

    /**
     * Writes savedToken into the static field, so a new instance changes the fallback token for
     * every caller. Client creation reads the raw MSAL configuration resource, and onCreated hands
     * the listener the static instance rather than this.
     */
    public AuthenticationManager(Context context, final String savedToken, final AuthManagerListener listener) {
        activity = (Activity) context;
        this.savedToken = savedToken;

        PublicClientApplication.createSingleAccountPublicClientApplication(
                context,
                R.raw.graph_auth_config,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        msalClient = application;
                        listener.onCreated(instance);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Log.e(TAG, "onError() - createSingleAccountPublicClientApplication: "+exception);
                        listener.onError(exception);
                    }
                });

        // The final scopes field must be assigned in the constructor; every MSAL call below
        // requests these same scopes.
        scopes = AuthConstants.SCOPES;
    }

    /**
     * Saves a successful result in the static authResult before forwarding, so getAccessToken sees
     * the new token; success, error and cancel all reach the caller.
     */
    private AuthenticationCallback createInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");

                /* Store the authResult */
                authResult = authenticationResult;

                if(callback != null)
                    callback.onSuccess(authResult);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d(TAG, "Authentication failed: " + exception.toString());

                if(callback != null)
                    callback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");

                if(callback != null)
                    callback.onCancel();
            }
        };
    }

    /**
     * Same as the interactive callback except that a cancel is only logged and never forwarded, so
     * the caller gets no notice of it on the silent path.
     */
    private AuthenticationCallback createSilentCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");

                /* Store the authResult */
                authResult = authenticationResult;

                if(callback != null)
                    callback.onSuccess(authResult);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d(TAG, "Authentication failed: " + exception.toString());

                if(callback != null)
                    callback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
            }
        };
    }

    /** Required scopes  **/
    private final String[] scopes;

    private static AuthenticationManager instance = null;
    /**
     * Returns null until initialize has run; both branches amount to returning instance.
     */
    public static synchronized AuthenticationManager getInstance() {
        if (instance != null) {
            return instance;
        }
        return null;
    }

    /**
     * Synchronized so concurrent callers create at most one manager. Later calls ignore context
     * and savedToken and call the listener at once with the existing instance, whether or not its
     * MSAL client has been created yet.
     */
    public static synchronized void initialize(Context context, final String savedToken, final AuthManagerListener listener) {

        if (instance == null) {
            instance = new AuthenticationManager(context, savedToken, listener);
        } else {
            listener.onCreated(instance);
        }

    }

    /**
     * Static, shared by every instance; getAccessToken uses it only when no authResult exists.
     */
    private static String savedToken;

    @Override
    public void authenticateRequest(IHttpRequest request) {
        try {
            request.addHeader("Authorization", "Bearer " + getAccessToken());
            Log.i(TAG, "authenticateRequest included access token to header");
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in the user
     * @param activity the current activity
     * @param authCallback the auth callback
     */
    public void signIn(final Activity activity, final AuthenticationCallback authCallback) {
        // Passes authCallback straight to MSAL: unlike the acquire methods it neither sets the
        // callback field nor stores authResult, so getAccessToken sees no token from this call.
        msalClient.signIn(activity, null, scopes, authCallback);
    }

    /**
     * Acquires an access token for the logged in user
     * @param authCallback the auth callback
     */
    public void acquireToken(final AuthenticationCallback authCallback) {
        // Set before starting the request so the internal callback forwards to this caller.
        this.callback = authCallback;

        msalClient.acquireToken(activity, scopes, createInteractiveCallback());
    }

    /**
     * Silently acquires an access token for the logged in user
     * @param authCallback the auth callback
     */
    public void acquireTokenSilent(final AuthenticationCallback authCallback) {
        this.callback = authCallback;
        // Silent acquisition needs an authority; it is taken from the default authority in the
        // loaded MSAL configuration.
        String authority = msalClient.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();

        msalClient.acquireTokenSilentAsync(scopes, authority, createSilentCallback());
    }

    /**
     * Disconnect the account
     */
    public void signOut() {

        Log.i(TAG, "disconnect");
        // Sign-out is requested only after a token was acquired in this process; authResult is not
        // cleared here.
        if (authResult != null) {
            msalClient.signOut(
                    new ISingleAccountPublicClientApplication.SignOutCallback() {
                        @Override
                        public void onSignOut() {
                            Log.d("AUTHHELPER", "Signed out");
                        }

                        @Override
                        public void onError(@NonNull MsalException exception) {
                            Log.d("AUTHHELPER", "MSAL error signing out", exception);
                        }
                    });
        }
    }

    /**
     * Gets an access token
     */
    public String getAccessToken()
            throws AuthenticatorException, IOException,
            OperationCanceledException {
        String token = null;

        // Prefers the token from the last successful acquire, then the saved token if non-empty,
        // otherwise returns null.
        if (authResult != null) {
            Log.i(TAG, "authResult not null getting accestoken from that");
            token = authResult.getAccessToken();
        } else if (!TextUtils.isEmpty(savedToken)) {
            Log.i(TAG, "authResult null getting accestoken from savedToken");
            token = savedToken;
        }
        return token;

    }

    /**
     * Gets the client.
     * @return MSAL single account public client
     */
    public ISingleAccountPublicClientApplication getClient() {
        // Null until the MSAL creation callback has run.
        return msalClient;
    }
}
