package com.sydera.myids.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.sydera.intunemamsdk.ContactsFeature;
import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.SignInActivity;
import com.sydera.myids.service.actions.ExchangeContactSync;
import com.sydera.myids.util.AppCallbacks;
import com.sydera.myids.util.CallEventHandler;
import com.sydera.myids.util.ContactUtils;

import app.auth.AuthenticationManager;
import app.log.SecureLog;
import app.contact.CreateContactRequest;
import app.contact.GalContactsCallback;
import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.PersonalContactsSync;
import app.contact.RecordWrapper;
import app.contact.UpdateContactCallback;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.SyncMode;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static hooks for contact sync, sign-in and MAM. Many are no-ops or return false or null, so
 * callers must handle null from queryContacts, getAllAccounts and getContactById.
 */
public class FlavorUtils extends CallEventHandler {
    private static final String TAG = "FlavorUtils";
    public static int REQUEST_SIGN_IN = 1111;

    public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static FlavorUtils instance = null;

    public static void showSyncPrompt(Activity activity, GenericContact contact) {
        // Do nothing
    }

    public static void storeContact(GenericContact contact) {
        new UpdateContactCallback<>().execute(contact);
    }

    /**
     * Only writes the status when the current identity's contact source is Exchange. For any other
     * source the call does nothing.
     */
    public static void syncExchangeItem(GenericContact contact, long identityId) {
        Identity identity = MyIDsApplication.getCurrentIdentity();
        if (identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
            ContactUtils.updateExchangeStatus(contact.getStatus(), contact.getRowId());
        }
    }

    public static void initValritorAuth(Context context) {
        ContactsFeature.init(context, new AppCallbacks(), R.raw.valritor_auth_config);
    }

    public static void onAccountSynced(Context context, Identity identity) {

    }

    public static boolean isMamEnrolled(Context context) {
        return ValritorAuthManager.isEnrolled(context);
    }

    public static boolean isMamProtected(Context context) {
        return ValritorAuthManager.isProtected(context);
    }

    public static void onItemDeleted(GenericContact contact) {

    }

    public static void encryptFile(File file) {
        ValritorAuthManager.encryptFile(file);
    }

    public static void onSyncProgress(Context context, Identity currentIdentity, long requestCount) {
        // Do nothing
    }

    public static Cursor queryContacts(Activity context) {
        return null;
    }

    /**
     * The modern-auth flag is saved before the try block, so it stays set even if the identity
     * update or the sync start throws. Exceptions are logged and swallowed, so the caller gets no
     * failure signal.
     */
    public static void startExchangeSync(Boolean joinAccount) {
        Identity identity = null;
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        PersonalContactsSync.setRunning(false);
        settings.saveModernAuthEnabled(true);
        try {
            identity = MyIDsApplication.getCurrentIdentity();
            // Logs only whether a token is present ("<redacted>" or "null"). The token value
            // itself never reaches the log.
            SecureLog.infoStrict(TAG, "token  : " + (settings.getPrefAuthToken() != null ? "<redacted>" : null));
            identity.setContactsUseNative(ContactsSource.Exchange.getCode());
            identity.setExchangeUser(settings.getPrefUserTenant());
            identity.setExchangeModernAuth(true);
            // Saved before startSync runs, so the Exchange source and user stay stored even if
            // starting the sync throws.
            identity.updateById(identity.getRowId());

            SecureLog.infoStrict(TAG, "Username  : " + identity.getExchangeUser());
           startSync();
            // A null joinAccount throws on unboxing here, after the sync has already started. The
            // catch below then logs it.
            if (joinAccount){
                Toast.makeText(MyIDsApplication.getContext(),
                        R.string.successful_exchange_contacts_initiated,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception : " + e.getMessage());
        }finally {
            // Null only when getting the current identity failed. Otherwise the identity is closed
            // on both the success and the exception path.
            if (identity!=null){
                identity.close();
            }
        }

    }

    public static void cancelPendingWork() {
        // Signs out only when an AuthenticationManager instance exists. Otherwise nothing is
        // cancelled.
        if (AuthenticationManager.getInstance() != null) {
            AuthenticationManager.getInstance().signOut();
        }
    }

    public static void launchValritorStart(Context context,boolean notificationClicked) {
        Intent in = new Intent(context, ValritorStartActivty.class);
        SecureLog.info(TAG,"notificationClicked is " + notificationClicked);
        // The extra is set only when the notification was clicked. The receiving activity must
        // treat a missing extra as "not clicked".
        if (notificationClicked) {
            in.putExtra("NotificationClicked", "NotificationTrayClicked");
        }
        context.startActivity(in);
    }

    public static void startSignIn(Activity activity, Context ctx) {
        // 1111 equals the initial value of REQUEST_SIGN_IN, so result handling can match on
        // either.
        activity.startActivityForResult(new Intent(ctx, SignInActivity.class), 1111);
    }

    public static void startResignIn(Activity activity, Context ctx) {
        // Same request code as startSignIn. The "resignin" extra is the only way the sign-in
        // screen can tell the two flows apart.
        activity.startActivityForResult(new Intent(ctx, SignInActivity.class).putExtra("resignin", true), 1111);

    }

    public static boolean checkSyncState(Context context, long serviceRequestCount, String exchangeServerUrl, String exchangeUserName, String exchangePassword, int mSyncMode, long mIdentityId, boolean contactsOnly) {
        return false;
    }

    public static void onContactUpdated(GenericContact contact) {

    }

    public static void onProgress(Context context, int actionId, int requestCount) {

    }

    public static void onProgressDetail(Context context, int actionId, int progress, boolean isExchange) {

    }

    public static boolean canSync(Identity currentIdentity) {
        return false;
    }

    public static void promptForContact(Activity activity, GenericContact contact) {

    }

    public static void addContact(GenericContact contact) {
        new CreateContactRequest<>().createContact(contact);
    }

    public static void startSync() {
        new PersonalContactsSync<>().requestContacts();
    }

    public static void clearCache(String searchName) {
        new GalContactsCallback<>(searchName).runSearch();
    }

    public static List<RecordWrapper> getAllAccounts() {
        return null;
    }

    public static boolean isValritorReady() {
        return ValritorAuthManager.isReady();
    }

    public static GenericContact getContactById(long contactId) {
        return null;
    }

    public static void startSyncService(Context context, Identity identity) {
        // A null identity starts nothing.
        if (identity != null) {
            ExchangeContactSync.startSync(context, identity.getRowId(), SyncMode.Sync.getValue());
        }
    }

    public static void restartSyncService(Context context, Identity identity) {
        if (identity != null) {
        // Unlike startSyncService, this passes the identity's stored server URL, user and password
        // explicitly.
        ExchangeContactSync.startSyncWithCredentials(context, identity.getRowId(), SyncMode.Sync.getValue(),
                identity.getExchangeServerUrl(),
                identity.getExchangeUser(),
                identity.getExchangePassword());}
    }

    public static void onSyncError(Identity identity, String response) {

    }

    public static void setupValritor(Activity activity) {
        ValritorAuthManager.setup(activity);
    }

    public static boolean hasPendingSync(Identity identity, int timeoutMs) {
        return false;
    }

    public boolean isValidName(String mText) {
        return false;
    }

    public static void onStatusChanged(Long currentIdentity, int status) {

    }

    public static void onIdsRemoved(long[] justIdentityIds, long currentIdentity) {

    }

    /**
     * Created on the first call and reused after that.
     */
    public static FlavorUtils getInstance() {
        if(instance == null) {
            instance = new FlavorUtils();
        }
        return instance;
    }

    @Override
    public void onInit (Context context){

    }

    @Override
    public void onAttach (Activity activity){
    }

    @Override
    public void onEvent (String event, Activity activity){
    }

    public void onPermissionResult(String[] permissions, String requestString, String errorString, File file) {

    }

    public static String getEnrollmentId(Context context) {
        return ValritorAuthManager.getEnrollmentId(context);
    }

    public static String getFilesPath() {
        // Uses the application context, so it works without an Activity.
        return MyIDsApplication.getContext().getFilesDir().getAbsolutePath();
    }

    public static void onDatabaseUpgrade(SQLiteDatabase db) {

    }
}
