/*
 * Runs the library's sign-in. On create it reloads the saved account, records intent extras as
 * flags and sets a layout, unless it is restoring saved state. It then checks that the Company
 * Portal app is installed, and either opens the main view at once or starts an interactive MSAL
 * token request on a background thread. SignInCallback handles the result: success stores the
 * token and UPN in the SessionController, saves the account and registers it for MAM, a
 * policy-required error starts compliance remediation, and some client errors retry. openMainView
 * then launches the SessionController's login intent, or, in the refresh-token flow, makes one
 * SessionController call chosen by the extras, and finishes.
 */
package com.sydera.intunemamsdk;

import com.sydera.multilineforintune.R;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ILoggerCallback;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalIntuneAppProtectionPolicyRequiredException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.intune.mam.client.app.MAMActivity;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.sydera.intunemamsdk.auth.AccountStore;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.intunemamsdk.auth.UserAccount;

import app.log.SecureLog;

/**
 * This activity signs the user in with MSAL and registers the account for Intune MAM.
 */
public class ValritorStartActivty extends MAMActivity
{
    private static final String TAG = "ValritorStartActivty";
    /**
     * Microsoft Graph User.Read scope passed to every interactive token request.
     */
    public static final String[] SCOPES = new String[]{"https://graph.microsoft.com/User.Read"};
    /**
     * Loaded from AccountStore in onMAMCreate, replaced on sign-in success or a policy-required
     * error, and nulled by signOutUser; its UPN is the preferred login hint.
     */
    private UserAccount mUserAccount;
    /**
     * Static, so this flag and refreshTokenFlow carry over to later instances of this activity.
     * openMainView resets both once they have been acted on.
     */
    private static String notificationAction;
    private static boolean refreshTokenFlow = false;

    /**
     * Used both for the installed check and to build the Play Store links in the install dialog.
     */
    private static final String COMPANY_PORTAL_PACKAGE = "com.microsoft.windowsintune.companyportal";
    /**
     * Kept so onMAMResume can tell whether the install dialog is already showing and avoid opening
     * a second one.
     */
    AlertDialog alertDialog = null;
    private MAMEnrollmentManager mEnrollmentManager;
    /**
     * Starts empty so openMainView's non-empty check fails unless the "searchKey" extra supplied
     * text; getStringExtra can still store null, which that check also allows for.
     */
    private String searchKey = "";
    /**
     * Read from extras in onMAMCreate and checked only in openMainView's refresh-token branch,
     * after searchKey and before shouldUpdateContact.
     */
    boolean shouldCreateContact;
    boolean shouldUpdateContact;

    /**
     * Schedules a runnable to be run on the UI thread.
     */
    private void showOnUiThread(final String message)
    {
        // SignInCallback and the background threads call this, so the toast is posted to the UI
        // thread rather than shown from the calling thread.
        runOnUiThread(() -> showToast(message));
    }

    /**
     * Signs out the current user on a background thread.
     */
    private void signOutInBackground()
    {
        // The account is captured before the thread starts, so the thread signs out the account
        // that was current at call time even if mUserAccount changes.
        final UserAccount account = mUserAccount;
        ValritorAuthManager.signInInProgress=false;
        new Thread(()->signOutUser(account)).start();
    }

    private boolean isCompanyPortalInstalled(Context context)
    {
        PackageManager pm = context.getPackageManager();

        try
        {
            // Only whether the lookup succeeds matters; the returned package info is ignored, and
            // an absent package throws NameNotFoundException.
            MAMPackageManagement.getPackageInfo(pm, COMPANY_PORTAL_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Callback used for the interactive token request.
     */
    private class SignInCallback implements AuthenticationCallback
    {
        @Override
        public void onSuccess(IAuthenticationResult authenticationResult)
        {
            final IAccount account = authenticationResult.getAccount();
            final String upn = account.getUsername();
            final String aadId = account.getId();
            final String tenantId = account.getTenantId();
            final String authority = account.getAuthority();
            // The access token goes to setSessionKey and the UPN to setAuthToken.
            ContactsFeature.getAuthProvider().setSessionKey(authenticationResult.getAccessToken());
            ContactsFeature.getAuthProvider().setAuthToken(upn);
            SecureLog.debug(TAG, "Authentication succeeded ");
            SecureLog.infoStrict(TAG, "Authentication succeeded for user " + upn);
            mUserAccount = new UserAccount(upn,aadId,tenantId,authority);
            // Saved before MAM registration so a later onMAMCreate can reload this account through
            // AccountStore.load.
            AccountStore.save(getApplicationContext(),mUserAccount);
            mEnrollmentManager.registerAccountForMAM(upn,aadId,tenantId,authority);
            // Set before openMainView, matching the direct path in onMAMCreate and onSignedIn.
            ValritorAuthManager.signInInProgress=true;
            openMainView();
        }

        @Override
        public void onError(final MsalException exception)
        {
            SecureLog.error(TAG, "authentication failed", exception);
            if (exception instanceof MsalIntuneAppProtectionPolicyRequiredException)
            {
                // An app protection policy is required: store the account and start remediation.

                MsalIntuneAppProtectionPolicyRequiredException intuneAppProtectionPolicyRequiredExc =
                        (MsalIntuneAppProtectionPolicyRequiredException) exception;

                String upn = intuneAppProtectionPolicyRequiredExc.getAccountUpn();
                String aadId = intuneAppProtectionPolicyRequiredExc.getAccountUserId();
                String tenantId = intuneAppProtectionPolicyRequiredExc.getTenantId();
                String authorityUrl = intuneAppProtectionPolicyRequiredExc.getAuthorityUrl();

                // The auth token is replaced only when the broker gave a UPN, but the account
                // below is saved even if its fields are empty or null.
                if(!TextUtils.isEmpty(upn))
                    ContactsFeature.getAuthProvider().setAuthToken(upn);

                mUserAccount = new UserAccount(upn,aadId,tenantId,authorityUrl);
                AccountStore.save(getApplicationContext(),mUserAccount);

                showOnUiThread("Valritor App Protection Policy required.");
                SecureLog.info(TAG, "MsalIntuneAppProtectionPolicyRequiredException received.");
                SecureLog.infoStrict(TAG, String.format("Data from broker: UPN: %s; AAD ID: %s; Tenant ID: %s; Authority: %s", upn, aadId, tenantId, authorityUrl));
                MAMComplianceManager complianceManager = MAMComponents.get(MAMComplianceManager.class);
                // The final true lets the MAM SDK show its own remediation UI; the outcome arrives
                // as a COMPLIANCE_STATUS notification, which ContactsFeature turns into
                // complianceChanged for onMAMResume.
                complianceManager.remediateCompliance(upn, aadId, tenantId, authorityUrl, true);
            }
            else if (exception instanceof MsalUserCancelException)
            {
                // The user cancelled the sign-in request.
                showOnUiThread("User cancelled sign-in request");
                // Two toasts are queued here: the cancel message, then the formatted auth_error
                // text.
                ValritorAuthManager.signInInProgress=false;
                showOnUiThread(getString(R.string.auth_error, exception.getLocalizedMessage()));
                return;
            }
            else if (exception instanceof MsalClientException)
            {
                // Any of these three error codes triggers a new interactive attempt; any other
                // MsalClientException only clears the flag, toasts and logs.
                if (TextUtils.equals(exception.getErrorCode(), ValritorAuthManager.noAccountErrorCode) || TextUtils.equals(exception.getErrorCode(), ValritorAuthManager.interactionRequiredErrorCode) || "current_account_mismatch".equals(exception.getErrorCode()))
                {
                    SecureLog.debug(TAG, "No current account, interactive login required with errorcode : " + exception.getErrorCode());
                    try
                    {
                        ValritorAuthManager.signInInProgress=false;
                        // This only starts a thread, so the catch sees just a failure to start it;
                        // errors in the token request are handled inside
                        // acquireTokenInteractively.
                        acquireTokenInBackground();
                    }
                    catch (Exception e)
                    {
                        SecureLog.error(TAG, "Authcallback on error MsalClientException : " + e.getMessage());
                    }


                }
                else
                {
                    ValritorAuthManager.signInInProgress=false;
                    showOnUiThread(getString(R.string.auth_error, exception.getLocalizedMessage()));
                    SecureLog.error(TAG, "MsalClientException Client error authenticating", exception);
                }
            }
            else
            {
                // Exception inside MSAL.
                showOnUiThread("Exception occurred - check logcat " + exception);
                ValritorAuthManager.signInInProgress=false;
                showOnUiThread(getString(R.string.auth_error, exception.getLocalizedMessage()));

            }
        }

        @Override
        public void onCancel()
        {
            // Unlike the MsalUserCancelException branch of onError, this leaves
            // ValritorAuthManager.signInInProgress unchanged.
            showOnUiThread("User cancelled auth attempt");
        }
    }

    /**
     * Called from onMAMCreate and from the onError retry; each call starts its own thread.
     */
    void acquireTokenInBackground()
    {
        // Runs off the UI thread because ValritorAuthManager.acquireToken can throw
        // InterruptedException, which suggests it blocks.
        new Thread(()->acquireTokenInteractively()).start();
    }

    private void acquireTokenInteractively()
    {
        SecureLog.info(TAG, "Starting interactive auth");
        try
        {
            String username = null;

            if (mUserAccount != null)
            {
                SecureLog.infoStrict(TAG, "mUserAccount AADID Logs: " + mUserAccount.getAadId());

                username = mUserAccount.getUpn();
            }

            // The login hint falls back to the SessionController's session device id when there is
            // no stored account or its UPN is empty, and may still be null or empty.
            if (TextUtils.isEmpty(username))
            {
                username = ContactsFeature.getAuthProvider().getSessionDeviceId();
            }

            SecureLog.infoStrict(TAG, "mUserAccount getUPN Logs: " +username);

            // The result is delivered to a new SignInCallback, which updates the account and opens
            // the main view.
            ValritorAuthManager.acquireToken(this, SCOPES, username, new SignInCallback());
        }
        catch (MsalException | InterruptedException exc)
        {
            // Both checked exceptions are logged and toasted; no retry is made from here.
            SecureLog.error(TAG, "oncreate exception : " + getString(R.string.auth_error, exc));

            showOnUiThread("oncreate Authentication exception occurred - check logcat for more details.");
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Signs out the user, unregisters the account from MAM and shows the sign-in view.
     */
    private void signOutUser(UserAccount userAccount)
    {
        try
        {
            ValritorAuthManager.signInInProgress=false;
            // signOut is called only when there is an account to sign out.
            if(userAccount!=null)
                ValritorAuthManager.signOut(this, userAccount.getAadId());
        }
        catch (MsalException | InterruptedException e)
        {
            SecureLog.error(TAG,"Failed to sign out user " + userAccount.getAadId(), e);
        }

        // Unregistering from MAM, clearing the store and resetting mUserAccount follow the
        // try/catch, so they also run when signOut threw.
        mEnrollmentManager.unregisterAccountForMAM(userAccount.getUpn());
        AccountStore.clear(getApplicationContext());
        mUserAccount = null;
        // This method runs on a background thread, so setContentView in openSignInView is posted
        // to the UI thread.
        runOnUiThread(this::openSignInView);
    }

    private void openMainView()
    {
        // With no notification click and no refresh-token flow, the SessionController's login
        // intent is started; otherwise the notification or refresh path below runs.
        if (notificationAction == null && !refreshTokenFlow)
        {
            SecureLog.info(TAG,"opening main view without notification clicked");
            startActivity(ContactsFeature.getAuthProvider().createLoginIntent(this));

            // finish() is skipped when the activity is already finishing; otherwise it runs at the
            // end.
            if(isFinishing()) return;
        }
        else
        {
            SecureLog.info(TAG,"opening main view when notification tray clicked");
            // Cleared so a later launch without the "NotificationClicked" extra takes the first
            // branch.
            notificationAction = null;

            //if  the Intunecompliance in tray is clicked it should not login the user
            if (refreshTokenFlow)
            {
                // Cleared before the checks, so the refresh-token handling runs at most once per
                // time the extra sets it.
                refreshTokenFlow = false;
                if(ContactsFeature.getAuthProvider().isLoggedIn())
                {
                    // The first match wins, and only while the SessionController reports logged
                    // in: a non-empty searchKey calls setDeviceId, else createContact calls
                    // logout, else updateContact calls clearSession. For example, an empty
                    // searchKey with createContact true calls logout and then finishes.
                    if(searchKey!=null && !searchKey.isEmpty())
                    {
                        SecureLog.debug(TAG, "openMainView() - calling callGraphGALContacts() ");
                        ContactsFeature.getAuthProvider().setDeviceId(searchKey);
                    }else if(shouldCreateContact){
                        SecureLog.debug(TAG, "openMainView() - calling callGraphCreateContacts() ");
                        ContactsFeature.getAuthProvider().logout();
                    }else if(shouldUpdateContact){
                        SecureLog.debug(TAG, "openMainView() - calling callGraphUpdateContacts() ");
                        ContactsFeature.getAuthProvider().clearSession();
                    }
                }
            }

            // Same guard as in the first branch before finish().
            if(isFinishing()) return;
        }

        finish();
    }

    private void openSignInView()
    {
        SecureLog.info(TAG, "openSignInView()");

        int layoutId;
        // The flag is read at call time, so calling this from signOutUser after openMainView has
        // cleared the flag shows intuneactivitylayout.
        if (!refreshTokenFlow)
        {
            SecureLog.info(TAG, "intuneactivitylayout");
            layoutId = R.layout.intuneactivitylayout;
        }
        else
        {
            SecureLog.info(TAG, "refresh_token_layout");
            layoutId = R.layout.refresh_token_layout;
        }

        setContentView(layoutId);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);

        SecureLog.info(TAG, "onCreate()");

        Intent i = getIntent();

        mEnrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);

        // Returns the account saved by an earlier sign-in or policy-required error, or null if
        // none was saved or the store was cleared.
        mUserAccount = AccountStore.load(getApplicationContext());

        if(mUserAccount!=null) {
            SecureLog.infoStrict(TAG, "upn: "+mUserAccount.getUpn() +"aaid :"+mUserAccount.getAadId() +"tenentID : "+mUserAccount.getTenantId() +"authority : "+mUserAccount.getAuthority());
        }

        SecureLog.infoStrict(TAG,"globalUser:"+ContactsFeature.getAuthProvider().getSessionDeviceId());
        SecureLog.infoStrict(TAG,"tocken saved : "+!TextUtils.isEmpty(ContactsFeature.getAuthProvider().getAuthToken()));

        // Portrait is locked only below API 26; on newer versions the orientation is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // These extras only set flags; a missing extra leaves the previous value in place. The two
        // static flags survive across launches until openMainView clears them.
        if (i != null && i.hasExtra("valritorExchange"))
        {
            refreshTokenFlow = true;
        }

        if (i != null &&  i.hasExtra("NotificationClicked"))
        {
            notificationAction = "clicked";
        }

        if(i!=null && i.hasExtra("searchKey")) searchKey = getIntent().getStringExtra("searchKey");

        if(i!=null && i.hasExtra("createContact")) shouldCreateContact = getIntent().getBooleanExtra("createContact", false);

        if(i!=null && i.hasExtra("updateContact")) shouldUpdateContact = getIntent().getBooleanExtra("updateContact",false);

        // A restored instance skips sign-in and goes straight to the main view; the return also
        // skips the logging setup and the Company Portal check.
        if (savedInstanceState != null && ValritorAuthManager.isRestoredState(savedInstanceState))
        {
            SecureLog.info(TAG, "savedInstanceState()");
            onSignedIn();
            return;
        }
        else
        {
            SecureLog.info(TAG, "starting sign in view");
            openSignInView();
            SecureLog.info(TAG, "sign in view done");
        }

        // MSAL output is routed into SecureLog, with PII and verbose level, only when SecureLog
        // logging is on; the callback drops MSAL's tag and level.
        if(SecureLog.isLoggingEnabled())
        {
            Logger.getInstance().setExternalLogger(new ILoggerCallback()
            {
                @Override
                public void log(String tag, Logger.LogLevel logLevel, String message, boolean containsPII)
                {
                    SecureLog.info(TAG, "MSAL Logs: " + message);
                }
            });

            Logger.getInstance().setEnablePII(true);
            Logger.getInstance().setLogLevel(Logger.LogLevel.VERBOSE);

        }

        // Without Company Portal only the install dialog is shown and no token is requested.
        if (!isCompanyPortalInstalled(this))
        {
            // Company Portal is missing: ask the user to install it
            showCompanyPortalDialog();
        }
        else
        {
            // An account that is registered but not authorized opens the main view without a token
            // request; every other case starts interactive sign-in.
            if(ContactsFeature.getAuthProvider().isRegistered() && !ContactsFeature.getAuthProvider().isAuthorized(this))
            {
                ValritorAuthManager.signInInProgress=true;
                openMainView();
            }
            else
            {
                acquireTokenInBackground();
            }
        }


    }

    @Override
    public void onMAMDestroy()
    {
        super.onMAMDestroy();
    }

    @Override
    public void onMAMPause()
    {
        super.onMAMPause();
    }

    @Override
    public void onMAMResume()
    {
        super.onMAMResume();
        SecureLog.info(TAG, "onResume()");
        // Cleared before openMainView so each compliance notification is acted on once.
        if(ContactsFeature.complianceChanged)
        {
            SecureLog.info(TAG, "onResume() : complianceNotificationFlag ");
            ContactsFeature.complianceChanged = false;
            openMainView();
        }

        // Checked on every resume, for example after returning from the Play Store; the dialog is
        // recreated only if none is showing.
        if (!isCompanyPortalInstalled(this))
        {
            if(alertDialog!=null && alertDialog.isShowing())
            {
                SecureLog.info(TAG, "alertDialog showing");
            }
            else {
                showCompanyPortalDialog();
            }
        }
    }

    @Override
    public void onMAMSaveInstanceState(Bundle outState)
    {
        super.onMAMSaveInstanceState(outState);

        SecureLog.info(TAG, "onSaveInstanceState()");
        // Pairs with ValritorAuthManager.isRestoredState in onMAMCreate.
        ValritorAuthManager.saveState(outState);
    }

    /**
     * openMainView runs directly when already on the UI thread, otherwise it is posted there.
     */
    public void onSignedIn()
    {
        ValritorAuthManager.signInInProgress = true;
        SecureLog.info(TAG, "onSignedIn()");
        runOnUiThread(this::openMainView);
    }

    private void showCompanyPortalDialog()
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this,R.style.AlertDialogTheme);

        builder.setTitle("");
        // Not cancelable, so the user must choose install or cancel, and cancel closes this
        // activity.
        builder.setMessage(R.string.company_portal_required)
                .setCancelable(false)
                .setPositiveButton(R.string.install,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                // If Google Play app is not available, open Play Store site.
                                try
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + COMPANY_PORTAL_PACKAGE)));
                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + COMPANY_PORTAL_PACKAGE)));
                                }

                            }
                        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Finishes only if the activity is not already finishing.
                        if(!isFinishing()) ValritorStartActivty.this.finish();
                    }
                });

        alertDialog = builder.create();
        // Stored in alertDialog so onMAMResume can check isShowing before creating another.
        alertDialog.show();

    }

}
