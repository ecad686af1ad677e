/*
 * Signs the user in to Microsoft identity through an authentication manager, then runs one Graph
 * contacts action and closes itself. onMAMCreate reads the intent extras that pick the sign-in
 * mode and the follow-up action. onCreateView creates the manager and starts authentication once,
 * and connect asks for a silent token unless a re-sign-in was requested. The MSAL callbacks
 * onSuccess, onError and onCancel end the flow. On success the account and access token are stored
 * on the current identity and in settings, then callGraphContactsAPI starts a sync, a directory
 * search, or a pending create or update, and finishes the activity.
 */
package com.sydera.myids.microsoft.office365.graph;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingExchangeActivity;
import com.sydera.myids.ui.util.FlavorUtils;

import app.auth.AuthManagerListener;
import app.auth.AuthenticationManager;
import app.log.SecureLog;
import app.contact.CreateContactRequest;
import app.contact.GalContactsCallback;
import app.contact.Identity;
import app.contact.UpdateContactCallback;

import java.util.Objects;
import java.util.UUID;

public class SignInActivity extends MAMAppCompatActivity
        implements AuthenticationCallback {

    private static final String TAG = "SignInActivity";

    public AuthenticationManager mAuthenticationManager;
    public IAccount mUser;
    public static final int REQUEST_EXCHANGE_LOGIN = 1111;
    private boolean AUTO_LOGIN = true;
    /**
     * Set after the first authenticate() call made from the manager callback, so a repeated
     * onCreated does not start a second token request.
     */
    private boolean mAuthenticating = false;
    /**
     * Taken from the "resignin" extra. When true, connect goes straight to interactive
     * acquireToken and callGraphContactsAPI starts a full sync instead of a search, create or
     * update.
     */
    private boolean reSignIn = false;
    /**
     * Taken from the "searchKey" extra, so it becomes null when the extra is absent;
     * callGraphContactsAPI treats null the same as empty.
     */
    private String searchKey = "";

    /**
     * Taken from the "createContact" and "updateContact" extras. They are consulted only when
     * reSignIn is false and no search key is set, and create wins over update.
     */
    boolean createPayload;
    boolean updatePayload;
    /**
     * An MsalClientException error code that onError treats like "no_current_account": both fall
     * back to interactive sign-in.
     */
    public static String NO_ACCOUNT_FOUND = "no_account_found";

    /**
     * Validation runs before connect, so an IllegalArgumentException stops any token request and
     * propagates out to the manager's onCreated callback.
     */
    private void authenticate() throws IllegalArgumentException {
        SecureLog.debug(TAG, "authenticate() - starting.");
        validateOrganizationArgs();
        connect();
    }


    private void validateOrganizationArgs() throws IllegalArgumentException {
        // If the passed in client-id is not a valid guid, throw an IllegalArgumentException.
        UUID.fromString("00000000-0000-0000-0000-000000000000");
    }

    private void warnBadClient() {
    }



    private void connect() {
        SecureLog.debug(TAG, "connect() - starting.");
        // MSAL's personal-data logging follows SecureLog, so the library logs personal data only
        // when the app's own logging is enabled.
        if (SecureLog.isLoggingEnabled()) {
            Logger.getInstance().setEnablePII(true);
        } else {
            Logger.getInstance().setEnablePII(false);
        }
        // Failures while starting a token request are logged and not rethrown.
        try {
            SecureLog.debug(TAG, "connect() - reSignIn: " + reSignIn);
            // The silent attempt reports back through onSuccess or onError on this activity.
            // onError may then escalate to interactive sign-in.
            if (!reSignIn) {
                SecureLog.debug(TAG, "connect() - callAcquireTokenSilent()");
                mAuthenticationManager.acquireTokenSilent(this);
            } else {
                SecureLog.debug(TAG, "connect() - callAquireToken()");
                mAuthenticationManager.acquireToken(SignInActivity.this);
            }

        } catch (IndexOutOfBoundsException e) {
            SecureLog.error(TAG, "User at this position does not exist: " + e.toString());
        } catch (IllegalStateException e) {
            SecureLog.error(TAG, "MSAL Exception Generated: " + e.toString());
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception Generated: " + e.toString());
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // FLAG_SECURE keeps the sign-in window out of screenshots and non-secure displays whenever
        // secure logging is disabled.
        if(SecureLog.isDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // If reading an extra throws, the fields read before the failure keep their new values and
        // the rest keep their defaults.
        try {

            reSignIn = getIntent().getBooleanExtra("resignin", false);
            searchKey = getIntent().getStringExtra("searchKey");
            createPayload = getIntent().getBooleanExtra("createContact", false);
            updatePayload = getIntent().getBooleanExtra("updateContact", false);
            SecureLog.debug(TAG, "onCreate() - reSignIn: " + reSignIn);
            SecureLog.debug(TAG, "onCreate() - searchKey: " + searchKey);
            SecureLog.debug(TAG, "onCreate() - createPayload: " + createPayload);
            SecureLog.debug(TAG, "onCreate() - updatePayload: " + updatePayload);
        }catch (Exception e){
            SecureLog.error(TAG, "onCreate: exception " + e);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);

        if (AUTO_LOGIN) {
            SecureLog.debug(TAG, "onCreateView() - AUTO_LOGIN");
            if(view!=null) {
                AuthenticationManager.initialize(SignInActivity.this,
                        MyIDsApplication.getMainConfig().getGlobalSettings().getPrefAuthToken(),
                        new AuthManagerListener() {
                            @Override
                            public void onCreated(AuthenticationManager authenticationManager) {
                                mAuthenticationManager = authenticationManager;
                                if (!mAuthenticating) {
                                    SecureLog.debug(TAG, "onCreateView() - authenticating.");
                                    authenticate();
                                    mAuthenticating = true;
                                }
                            }

                            @Override
                            public void onError(MsalException exception) {
                                Log.e(TAG, "IAuthenticationHelperCreatedListener Error creating auth helper: ", exception);
                            }
                        }
                );
            }
        }

        return view;
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        Identity identity = null;
        try {
            SecureLog.infoStrict(TAG, "onSuccess() - result token received");
            identity = MyIDsApplication.getCurrentIdentity();
            // An identity not yet on modern auth has its earlier Exchange contacts and data
            // removed first, so the newly signed-in account starts from empty.
            if(!identity.getExchangeModernAuth()) {
                SettingExchangeActivity.removeExchangeContacts(String.valueOf(identity.getId()));
                identity.clearExchangeData();
            }

            MyIDsApplication.getMainConfig().getGlobalSettings().saveModernAuthEnabled(true);
            // The token and tenant are saved before callGraphContactsAPI, so the Graph requests it
            // starts see the new session key.
            this.persistAuthToken(authenticationResult );
            SecureLog.infoStrict(TAG, "Access token received");
            identity.setExchangeUser(authenticationResult.getAccount().getUsername());
            identity.setExchangeModernAuth(true);
            // Writes the changed username and modern-auth flag back to storage under the same id.
            identity.updateById(identity.getId());
            if(identity.getExchangeModernAuth()) {
                SecureLog.debug(TAG, "onSuccess() - calling callGraphContactsAPI() ");
                callGraphContactsAPI();
            }
        } catch (Exception e) {
            SecureLog.debug(TAG, "onSuccess() - error: " + e.getMessage());
        } finally {
            // identity stays null only when getCurrentIdentity() throws. Otherwise it is closed even if a
            // later step fails.
            if(identity!=null) {
                identity.close();
            }
        }
    }

    @Override
    public void onError(MsalException exception) {
        SecureLog.debug(TAG, "onError() - exception: " + exception.getMessage());
        SecureLog.error(TAG, (exception.getLocalizedMessage() == null? "onError exception null : ": "onError exception not null : ") + exception.toString() );
        if (exception instanceof MsalClientException) {
            SecureLog.error(TAG, "exception.getErrorCode() : " + exception.getErrorCode());
            if (Objects.equals(exception.getErrorCode(), "no_current_account") || Objects.equals(exception.getErrorCode(), NO_ACCOUNT_FOUND)) {
                SecureLog.debug(TAG, "No current account, interactive login required");
                // Silent sign-in found no cached account, so the interactive flow is started and
                // its result returns to these same callbacks.
                mAuthenticationManager.acquireToken(this);
            } else {
                // Other client errors are only logged: no result is set and the activity is not
                // finished.
                SecureLog.error(TAG, "Client error authenticating", exception);
            }
            SecureLog.error(TAG, "onError MsalClientException: " + exception.toString());
        } else if (exception instanceof MsalServiceException && !(exception instanceof MsalUiRequiredException)) {
            SecureLog.error(TAG, "onError() - MsalServiceException : " + exception.getMessage());
            // A service error reports RESULT_OK with an empty intent and closes, the same result
            // that onCancel gives.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if (exception instanceof MsalUiRequiredException) {
            SecureLog.error(TAG, "onError() - MsalUiRequiredException: " + exception.getMessage());
            mAuthenticationManager.acquireToken(this);
        }
    }

    @Override
    public void onCancel() {
        SecureLog.debug(TAG, "onCancel() called");
        // Cancellation is reported as RESULT_OK with an empty intent, so a caller cannot tell it
        // apart from a service error by the result code alone.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
        try {
            if (mAuthenticationManager != null) {
                SecureLog.debug(TAG, "onActivityResult() - calLAquireTokenSilent()");
            }
        }catch (Exception e){
            SecureLog.error(TAG, "exception : " + e.getMessage());
        }
    }

    private void callGraphContactsAPI() {
        // Branch order sets the priority: re-sign-in comes first, then a non-empty search key,
        // then create, then update. At most one action runs.
        try {
            if (reSignIn) {
                SecureLog.debug(TAG, "callGraphContactsAPI() - calling getPersonalContacts()");
                FlavorUtils.startSync();
                setResult(Activity.RESULT_OK, new Intent());
            } else {
                if(searchKey != null && !searchKey.isEmpty()) {
                    SecureLog.debug(TAG, "callGraphContactsAPI() - calling GraphGALContacts() - searchKey: " + searchKey);
                    new GalContactsCallback<>(searchKey).runSearch();
                }else if(createPayload){
                    // Create and update both need the shared static pendingRequest. Without it the
                    // flag does nothing.
                    if(UpdateContactCallback.pendingRequest != null) {
                        SecureLog.debug(TAG, "callGraphContactsAPI() - calling createContacts() ");
                        new CreateContactRequest<>().createContact(UpdateContactCallback.pendingRequest);
                    }
                }else if(updatePayload){
                    SecureLog.debug(TAG, "callGraphContactsAPI() - calling updateContacts() ");
                    if(UpdateContactCallback.pendingRequest != null) {
                        SecureLog.debug(TAG, "callGraphContactsAPI() - calling createContacts() ");
                        new UpdateContactCallback<>().execute(UpdateContactCallback.pendingRequest);
                    }
                }
            }
            // The shared request is cleared after any branch that completes, so a later sign-in
            // does not repeat it. An exception thrown before this point leaves it set.
            UpdateContactCallback.pendingRequest = null;
        }
        catch (Exception e) {
            SecureLog.error(TAG, "exception : " + e.getMessage());
        }
        // Runs after success or a caught exception, so every path that reaches this method closes
        // the activity.
        finish();
    }

    /**
     * Stores the account username as the user-tenant preference and the raw access token as the
     * session key. A null account raises a NullPointerException, which onSuccess catches.
     */
    public void persistAuthToken(IAuthenticationResult authenticationResult) {
        IAccount realAccount = authenticationResult.getAccount();
        String upn = realAccount.getUsername();
        SecureLog.infoStrict(TAG, "upn: " + upn + "aaid :" + realAccount.getId() + "tenentID : " + realAccount.getTenantId() + "authority : " + realAccount.getAuthority());
        MyIDsApplication.getMainConfig().getGlobalSettings().savePrefUserTenant(upn);
        // Kept where AppModule reads the Graph bearer token (the MAM sign-in stores it there too).
        MyIDsApplication.getMainConfig().getSettings().setSessionKey(authenticationResult.getAccessToken());

    }

}
