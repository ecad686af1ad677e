/*
 * Shows one full-screen fragment, chosen by an integer swap mode: the message composer, call
 * screens, contact view, edit, delete and select screens, an exception screen or a debug screen.
 * onMAMCreate reads the launching intent. An image share copies the image to a temp file and
 * forces the new-message mode; otherwise the "SwapFragment" extra picks the mode. It then copies
 * that mode's extras into fields and goes through showFragmentById, createFragment and
 * swapFragment to display the fragment. currentFragment records the last fragment built, and back
 * handling, call-state forwarding, activity results and permission results all act on it. A crash
 * handler is installed for the activity's lifetime and the previous one is restored on destroy.
 */
package com.sydera.myids.ui.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.attachment.PictureHandler;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.picturemessage.main.ImageProcessingActivity;
import com.sydera.myids.messaging.ui.fragments.MessageDetailFragment;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.debug.fragments.DebugDatabaseFragment;
import com.sydera.myids.ui.debug.fragments.DebugGeoRedundancyFragment;
import com.sydera.myids.ui.debug.fragments.DebugLogOptionsFragment;
import com.sydera.myids.ui.debug.fragments.DebugSendCsvFragment;
import com.sydera.myids.ui.main.fragments.AncillaryFragment;
import com.sydera.myids.ui.main.fragments.CallWaitingFragment;
import com.sydera.myids.ui.main.fragments.ContactEditFragment;
import com.sydera.myids.ui.main.fragments.ContactViewFragment;
import com.sydera.myids.ui.main.fragments.DeleteContactsFragment;
import com.sydera.myids.ui.main.fragments.ExceptionHandlerFragment;
import com.sydera.myids.ui.main.fragments.IncomingCallNotificationFragment;
import com.sydera.myids.ui.main.fragments.SelectContactFragment;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.ThemeUtils;

import app.log.SecureLog;
import app.ui.callbacks.CallListener;
import app.contact.Identity;
import app.permission.PermissionsUtil;
import app.sip.account.SipManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AncillaryActivity extends MoviusAppCompactActivity implements CallListener {
    /**
     * Swap modes are read from the "SwapFragment" extra and switched on in both onMAMCreate and
     * createFragment. Modes 3, 4, 7, 13 and 15 read extras but get no fragment from
     * createFragment, so showFragmentById finishes the activity for them.
     */
    public static final int SWAP_NEW_MESSAGE = 1;
    public static final int SWAP_CALL_WAITING = 3;
    public static final int SWAP_CALL_WAITING_ALT = 4;
    public static final int SWAP_CALL_WAITING_EXTRA = 5;
    public static final int SWAP_INCOMING_CALL = 6;
    public static final int SWAP_INCOMING_CALL_ALT = 7;
    public static final int SWAP_CONTACT_VIEW = 8;
    public static final int SWAP_CONTACT_EDIT = 9;
    public static final int SWAP_EXCEPTION_HANDLER = 12;
    public static final int SWAP_DELETE_CONTACTS_START = 13;
    public static final int SWAP_DELETE_CONTACTS= 14;
    public static final int SWAP_CONTACT_MOVE = 15;
    public static final int SWAP_SELECT_CONTACT = 16;
    public static final int SWAP_CONTACT_EDIT_MOVE= 17;
    /**
     * Debug modes read no extras; each maps straight to a debug fragment built with no arguments.
     */
    public static final int DEBUG_DATABASE = 100;
    public static final int DEBUG_GEO_REDUNDANCY = 101;
    public static final int DEBUG_SEND_CSV = 102;
    public static final int DEBUG_LOG_OPTIONS = 103;
    private static final String TAG = "AncillaryActivity";
    /**
     * Static, so it belongs to the class, not to one activity instance. saveSharedImage's result
     * is stored here in onMAMCreate, and createFragment hands it to the new-message fragment and
     * then sets it back to null.
     */
    private static String sharedImagePath;
    /**
     * Set by saveSharedImage before any copying, so it can point at a file even when the copy
     * failed. It goes to SelectContactFragment along with the path and is cleared in the same
     * step.
     */
    private static File tempImageFile;
    /**
     * When false, onBackPressed ignores back entirely, including the toolbar home button, which
     * routes through onBackPressed.
     */
    private boolean backHandlingEnabled = true;
    /**
     * Starts as the active identity's id. Call modes overwrite it from the "Identity" extra with
     * default 0, and delete or move modes overwrite it with default -1.
     */
    private long identityId;
    private String phoneNumber;
    private String newPhoneNumber;
    private String contactName;
    private String photoUri;
    private long contactId;
    /**
     * Zero means no mode was chosen. createFragment's default branch then returns null, and the
     * activity finishes.
     */
    private int swapMode;
    /**
     * Holds whatever createFragment last returned, even null. Fragments swapped in directly
     * through swapFragment are not recorded here.
     */
    private Fragment currentFragment;
    private ArrayList<RecipientContact> phoneNumbers;
    private boolean contactMoveInvisible;
    private boolean isItemExchangeContact = false;
    private String exceptionMessage;
    private Uri sharedImageUri = null;
    /**
     * Saved in onMAMCreate before CrashHandler may replace it, and restored in onMAMDestroy.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

    /**
     * The layout and theme are chosen here, before onMAMCreate runs. The theme is applied later by
     * setTheme(theme) in onMAMCreate.
     */
    public AncillaryActivity() {
        super.setContentLayoutId(R.layout.activity_contact_handler);
        this.theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * On a null fragment the activity finishes, because nothing could be shown in it. Otherwise
     * the fragment goes on the back stack, which onBackPressed counts. Any exception is logged and
     * swallowed, so the activity can stay open with an empty container.
     */
    private void showFragmentById(int id) {
        try {
            Fragment fragment = this.createFragment(id);
            if (fragment == null) {
                SecureLog.error(TAG, "fragmentMethod() - Invalid swap fragment sent to activity.");
                if (!isFinishing()) {
                    AncillaryActivity.this.finish();
                }
                return;
            }
            if (fragment != null) {
                AncillaryActivity.this.swapFragment(fragment, true);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "fragmentMethod Exception : " + e.getMessage());
        }
    }

    /**
     * Copies the shared content into a new temp file and returns its path, or null when the content
     * is too large or opening or copying fails. The temp file is created before any stream is
     * opened, so it exists even when the copy fails.
     */
    private String saveSharedImage(Uri imageUri, final String type) {
        String filePath = null;
        SecureLog.infoStrict(TAG, "imageUri : " + imageUri + "....type : " + type);
        // When getDataType returns 3, createFile gets true as its second argument; any other
        // result passes false.
        int imgType = PictureHandler.getDataType(imageUri);
        if (imgType == 3) {
            tempImageFile = PictureHandler.getInstance().createFile(null, true);
        } else {
            tempImageFile = PictureHandler.getInstance().createFile(null, false);
        }
        InputStream inputStream = null;
        InputStream inputStream1 = null;

        try {
            // The first stream is only used to measure the size, the second one is copied
            inputStream = MAMContentResolverManagement.openInputStream(getContentResolver(), imageUri);
            inputStream1 = MAMContentResolverManagement.openInputStream(getContentResolver(), imageUri);
            // If getGifSizeMb reports more than the configured maximum MMS size, the user is
            // warned and onBackPressed runs. During onCreate the back stack is still empty, so
            // that reaches the default back handling. Null is returned and the finally block still
            // closes both streams.
            if (PictureHandler.getInstance().getGifSizeMb(inputStream) > MyIDsApplication.getMainConfig().getInitialConfig().getMaxMmsSize()) {
                if (inputStream != null) {
                    inputStream.close();
                }
                Toast.makeText(this, "File size exceeded the limit", Toast.LENGTH_LONG).show();
                onBackPressed();
                return null;
            }
            // The output stream is closed in the inner finally even when copyStream throws. That
            // exception then reaches the outer catch, and filePath stays null.
            FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile);
            try {
                ImageProcessingActivity.copyStream(inputStream1, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
            // The path is only returned after a complete copy. Every failure path returns null
            // while tempImageFile still refers to the created file.
            filePath = tempImageFile.getPath();
        } catch (Exception e) {
            SecureLog.error(TAG, "InputStream : " +e.getMessage());
        } finally {
            // Close failures are logged and never rethrown, so they cannot hide the path already
            // computed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inputStream1 != null) {
                    inputStream1.close();
                }

            } catch (Exception e) {
                SecureLog.error(TAG, "InputStream2 : " + e.getMessage());
            }
            try {
                if (inputStream1 != null) {
                    inputStream1.close();
                }
            }
            catch (IOException e) {
                SecureLog.error(TAG, "IOException2 : " + e.getMessage());
            }

        }
        return filePath;
    }

    /**
     * Maps a swap mode to a new fragment built from the fields onMAMCreate filled. It sets the
     * toolbar title for the message, delete and select modes, and records the result in
     * currentFragment.
     */
    private Fragment createFragment(int swapMode) {
        final Fragment fragment;

        // The title colour is taken from the current theme each time a fragment is created, but
        // only when context is set.
        if (this.context != null) {
            int textColor = ThemeUtils.getTextColor(
                    this.context, this.context.getTheme());
            toolbar.setTitleTextColor(textColor);
        }
        switch (swapMode) {
            case SWAP_CALL_WAITING_EXTRA:
                // This case passes the inherited identity object, while SWAP_INCOMING_CALL passes
                // the raw identityId id.
                fragment = CallWaitingFragment.newInstance(
                        identity, contactName, photoUri, phoneNumber, contactId);
                break;
            case SWAP_INCOMING_CALL:
                fragment = IncomingCallNotificationFragment.newInstance(
                        identityId, contactName, photoUri, phoneNumber, contactId);
                break;
            case SWAP_CONTACT_VIEW:
                fragment = ContactViewFragment.newInstance(this, contactId,
                        isItemExchangeContact);
                break;
            case SWAP_CONTACT_EDIT:
                fragment = ContactEditFragment.newInstance(this, contactId,
                        contactMoveInvisible, phoneNumber, newPhoneNumber);
                break;
            // Uses the same factory and arguments as SWAP_CONTACT_EDIT. The two modes differ only
            // in which extras onMAMCreate reads; the move variant also fills newPhoneNumber and
            // contactName.
            case SWAP_CONTACT_EDIT_MOVE:
                fragment = ContactEditFragment.newInstance(this, contactId,
                        contactMoveInvisible, phoneNumber, newPhoneNumber);
                break;
            case SWAP_NEW_MESSAGE:
                SelectContactFragment selectContactFragment = SelectContactFragment.newMessageInstance(phoneNumbers, sharedImagePath, tempImageFile);
                // The static image fields are cleared once handed over, so a later new-message
                // screen in this process starts without the earlier image.
                sharedImagePath = null;
                tempImageFile = null;
                fragment = selectContactFragment;
                toolbar.setTitle(getResources().getString(R.string.create_new_message));
                break;
            case SWAP_EXCEPTION_HANDLER:
                fragment = ExceptionHandlerFragment.newInstance(this, exceptionMessage);
                break;
            case SWAP_DELETE_CONTACTS_START:
                // Yields no fragment, so showFragmentById finishes the activity even though
                // onMAMCreate read the identity for this mode.
                fragment = null;
                break;
            case SWAP_DELETE_CONTACTS:
                fragment = DeleteContactsFragment.newInstance(this, identityId);
                toolbar.setTitle(getResources().getString(R.string.delete_contacts));
                break;
            case SWAP_SELECT_CONTACT: //new contact select
                fragment = SelectContactFragment.newContactInstance(contactId, false, true, newPhoneNumber);
                toolbar.setTitle(getResources().getString(R.string.select_a_contact));
                break;
            case DEBUG_DATABASE:
                fragment = DebugDatabaseFragment.newInstance();
                break;
            case DEBUG_GEO_REDUNDANCY:
                fragment = DebugGeoRedundancyFragment.newInstance();
                break;
            case DEBUG_SEND_CSV:
                fragment = DebugSendCsvFragment.newInstance();
                break;
            case DEBUG_LOG_OPTIONS:
                fragment = DebugLogOptionsFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
        }
        // Assigned even when null, which drops the reference to the previous fragment.
        currentFragment = fragment;
        return fragment;
    }

    /**
     * Sets the title through the support action bar rather than through toolbar directly.
     */
    public void setActionBarTitle2(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setBackHandlingEnabled(boolean backHandlingEnabled) {
        this.backHandlingEnabled = backHandlingEnabled;
    }

    /**
     * Replaces the content of fragment_place, using the fragment's simple class name as both its
     * tag and its back-stack name. onRequestPermissionsResult pops by that same name. The name is
     * also stored as the current fragment in the settings store. The commit runs asynchronously.
     * Exceptions, such as committing after state has been saved, are logged rather than thrown.
     */
    public void swapFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                String backStackName = fragment.getClass().getSimpleName();
                ft.replace(R.id.fragment_place, fragment, backStackName);
                if (addToBackStack) {
                    ft.addToBackStack(backStackName);
                }
                ft.commit();
                MyIDsApplication.getSettingsStore().setCurrentFragmentName(backStackName);
            } catch (Exception e) {
                SecureLog.error(TAG, "swapFragment exception :  " + e.getMessage());
            }

        }
    }

    @Override
    public void onCallStarted(final Bundle callInfo, CallType callType) {
        // NOTE: No implementation required.
    }

    @Override
    public void onCallStateChanged(boolean disconnected) {

        // Only a disconnect is forwarded, and only when the current fragment is a
        // MessageDetailFragment.
        if (currentFragment instanceof MessageDetailFragment && disconnected) {
            ((MessageDetailFragment) currentFragment).updateCallState(disconnected);
        }
    }

    /**
     * Steps in order: do nothing when back handling is disabled. Let an AncillaryFragment whose
     * isBackEnabled returns true consume the press. Then act on the back stack. With exactly one
     * entry, the single fragment from onMAMCreate, the activity finishes instead of popping to an
     * empty container. With two or more it pops one entry, and with none it uses the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (this.backHandlingEnabled) {
            if (currentFragment instanceof AncillaryFragment) {
                if (((AncillaryFragment) currentFragment).isBackEnabled()) {
                    return;
                }
            }
            FragmentManager fragmentManager = getFragmentManager();
            int i = fragmentManager.getBackStackEntryCount();
            if (i > 0 && fragmentManager.getBackStackEntryAt(i - 1) != null) {
                if (i == 1) {
                    if (!isFinishing()) {
                        AncillaryActivity.this.finish();
                    }
                } else {
                    fragmentManager.popBackStack();
                }
                return;
            }
            super.onBackPressed();
        } else {
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a ringtone plays, either volume key silences it. The event is consumed, so the
        // volume itself does not change. All other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && AuralFeedback.getInstance().isRingtonePlaying()) {
            AuralFeedback.getInstance().stopRingTone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1124 and 1125 are also the request codes used to open the app settings screen from
        // the permission dialog. Returning from settings therefore retries the camera or gallery
        // action, whatever resultCode is. Both branches require currentFragment to be a
        // ContactEditFragment.
        if (requestCode == 1124) {
            try {
                ((ContactEditFragment) currentFragment).startCameraCapture();
            }catch (IOException e){
                SecureLog.error(TAG,"onActivityResult() - Exception: " + e.getLocalizedMessage());
            }
        }
        if (requestCode == 1125) {
            ((ContactEditFragment) currentFragment).openGalleryPicker();
        }
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    /**
     * The whole setup runs inside one try block. An exception at any step is logged, and the steps
     * after it are skipped, including showing a fragment.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        try {
            super.onMAMCreate(savedInstanceState);
            // check if there's a picture on the intent
            Intent shareIntent = getIntent();
            String type = shareIntent.getType();
            String action = shareIntent.getAction();
            // A shared image with picture messaging enabled is copied and forces the new-message
            // mode. With picture messaging disabled, any share opens the composer without an image
            // and shows a toast. An enabled share whose type is not an image leaves swapMode at 0.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (MyIDsApplication.getMainConfig().getInitialConfig().isPictureMessageEnabled()) {
                    if (type.startsWith("image/")) {
                        sharedImageUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        sharedImagePath = saveSharedImage(sharedImageUri, type);
                        swapMode = SWAP_NEW_MESSAGE;
                    }
                } else {
                    swapMode = SWAP_NEW_MESSAGE;
                    MessageHelper.getInstance().showPictureDisabledToast(this);
                }
            }
            this.setThemeLocked(true);
            // Read before the handler is replaced, so onMAMDestroy can put it back.
            previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (MyIDsApplication.initialized) {
                // Any previous default handler is dropped before CrashHandler is installed;
                // onMAMDestroy restores the previous one.
                Thread.setDefaultUncaughtExceptionHandler(null);
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(AncillaryActivity.this));
            }
            // identity is built from the active identity before any "Identity" extra is read. In
            // call modes identityId can therefore differ from identity's row id, and
            // createFragment passes identity for SWAP_CALL_WAITING_EXTRA but identityId for
            // SWAP_INCOMING_CALL.
            identityId = MyIDsApplication.getActiveIdentityId();
            this.identity = new Identity();
            identity.setRowId(identityId);
            this.setTheme(theme);

            Bundle extras = null;
            Intent intent = this.getIntent();
            if (intent != null) {
                // A share has already set swapMode to SWAP_NEW_MESSAGE even when the copy failed.
                // So the "SwapFragment" extra is only consulted for non-share launches, or when a
                // non-image share left swapMode at 0.
                if (TextUtils.isEmpty(sharedImagePath) && swapMode == 0) {
                    swapMode = intent.getIntExtra("SwapFragment", 0);
                }
                this.setSubtitleEnabled(false);
                switch (swapMode) {
                    case SWAP_NEW_MESSAGE: {
                        // Under this mode "PhoneNumber" holds a list of RecipientContact
                        // parcelables; in the call and contact modes the same key holds a single
                        // String.
                        extras = intent.getExtras();
                        if (extras.<RecipientContact>getParcelableArrayList("PhoneNumber") != null) {
                            phoneNumbers = intent.getExtras().getParcelableArrayList("PhoneNumber");
                        }
                        break;
                    }
                    // Every call mode reads the same five extras. A missing contact id becomes -1
                    // and a missing identity becomes 0.
                    case SWAP_CALL_WAITING:
                    case SWAP_CALL_WAITING_EXTRA: {
                        identityId = intent.getLongExtra("Identity", 0);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        contactName = intent.getStringExtra("ContactName");
                        photoUri = intent.getStringExtra("PhotoURI");
                        contactId = intent.getLongExtra("ContactID", -1);
                        break;
                    }
                    case SWAP_CALL_WAITING_ALT: {
                        identityId = intent.getLongExtra("Identity", 0);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        contactName = intent.getStringExtra("ContactName");
                        photoUri = intent.getStringExtra("PhotoURI");
                        contactId = intent.getLongExtra("ContactID", -1);
                        break;
                    }
                    case SWAP_INCOMING_CALL: {
                        identityId = intent.getLongExtra("Identity", 0);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        contactName = intent.getStringExtra("ContactName");
                        photoUri = intent.getStringExtra("PhotoURI");
                        contactId = intent.getLongExtra("ContactID", -1);
                        break;
                    }
                    case SWAP_INCOMING_CALL_ALT: {
                        identityId = intent.getLongExtra("Identity", 0);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        contactName = intent.getStringExtra("ContactName");
                        photoUri = intent.getStringExtra("PhotoURI");
                        contactId = intent.getLongExtra("ContactID", -1);
                        break;
                    }
                    case SWAP_CONTACT_VIEW: {
                        contactId = intent.getLongExtra("ContactID", -1);
                        isItemExchangeContact = intent.getBooleanExtra("IsItemExchangeContact", false);
                        break;
                    }
                    case SWAP_CONTACT_EDIT: {
                        contactId = intent.getLongExtra("ContactID", -1);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        contactMoveInvisible = intent.getBooleanExtra("ContactMoveInvisible", false);
                        break;
                    }
                    case SWAP_CONTACT_EDIT_MOVE: {
                        contactId = intent.getLongExtra("ContactID", -1);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        newPhoneNumber = intent.getStringExtra("NewPhoneNumber");
                        contactMoveInvisible = intent.getBooleanExtra("ContactMoveInvisible", false);
                        contactName = intent.getStringExtra("ContactName");
                        break;
                    }
                    case SWAP_EXCEPTION_HANDLER: {
                        exceptionMessage = intent.getStringExtra("ExceptionMsg");
                        break;
                    }
                    case SWAP_DELETE_CONTACTS_START:
                    case SWAP_DELETE_CONTACTS:
                    // Unlike the call modes, a missing "Identity" extra here becomes -1.
                    case SWAP_CONTACT_MOVE:{
                        identityId = intent.getLongExtra("Identity", -1);
                        break;
                    }
                    case SWAP_SELECT_CONTACT: {
                        contactId = intent.getLongExtra("ContactID", -1);
                        phoneNumber = intent.getStringExtra("PhoneNumber");
                        newPhoneNumber = intent.getStringExtra("NewPhoneNumber");
                        contactMoveInvisible = intent.getBooleanExtra("ContactMoveInvisible", false);
                        break;
                    }
                    default:break;
                }

                // Also called when swapMode is still 0 or unknown. createFragment then returns
                // null, and the activity finishes.
                showFragmentById(swapMode);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onCreate Exception : " + e.getMessage());
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Restores whatever handler was current in onMAMCreate. When no CrashHandler was
        // installed, this sets back the same handler that was already there.
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Home goes through onBackPressed, so it follows the same rules for disabled handling,
            // fragment vetoes and the back stack.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For 1130 the current fragment is popped by its simple class name, the same name
        // swapFragment used. A new fragment for the unchanged swapMode is then built, so the
        // screen is rebuilt after the permission decision.
        if (requestCode == 1130) {
            if (SelectContactFragment.class.getClass().equals(currentFragment.getClass().getSimpleName())) {
                currentFragment.getLoaderManager().restartLoader(10001, null, (SelectContactFragment) currentFragment);
            }
            getFragmentManager().popBackStackImmediate(currentFragment.getClass().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragmentById(swapMode);

        }
        // 1124 and 1125 retry the action when granted and otherwise show the settings dialog below.
        if (requestCode == 1124 && PermissionsUtil.allGranted(grantResults)) {
            try {
                ((ContactEditFragment) currentFragment).startCameraCapture();
            }catch (IOException e){
                SecureLog.error(TAG,"onRequestPermissionsResult() - Exception: " + e.getLocalizedMessage());
            }
        }
        if (requestCode == 1125 && PermissionsUtil.allGranted(grantResults)) {
            ((ContactEditFragment) currentFragment).openGalleryPicker();
        }
        // On a denied camera or gallery permission, a dialog that cannot be cancelled offers the
        // app's settings screen. The settings screen is started with the same request code, so
        // onMAMActivityResult retries the action when the user returns.
        if ((requestCode == 1124 || requestCode == 1125) && !PermissionsUtil.allGranted(grantResults)) {
            AlertDialog.Builder dialog = new MAMAlertDialogBuilder(this);
            String message = String.format(getString(R.string.storage_permission_needed), getString(R.string.alert));
            dialog.setMessage(message)
                    .setTitle(R.string.storage_needed_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // launch settings for the app
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            settingsIntent.setData(uri);
                            AncillaryActivity.this.startActivityForResult(settingsIntent, requestCode);
                        }
                    })

                    .setNegativeButton(R.string.permissions_Disagree, new DialogInterface.OnClickListener() {
                        // An empty listener, so the dialog just closes and the action is not
                        // retried.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

            AlertDialog alert = dialog.create();
            alert.show();

        }
        // For 1113, a grant is only logged; a denial is passed to PermissionsUtil to handle.
        if(requestCode == 1113) {
            if(PermissionsUtil.allGranted(grantResults)) {
                SecureLog.info(TAG,"onRequestPermissionsResult() - Success");

            }else{
                PermissionsUtil.onRequestPermissionsResult(AncillaryActivity.this, requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Sets the themed back icon and a logo that reflects the current identity's state. A wifi-only
     * identity with a connection type other than 1 gets state 0 instead of the live SIP state.
     */
    @Override
    protected void updateNavigationIcon() {

        if (toolbar != null) {
            Drawable navIcon = ThemeUtils.getThemedDrawable(
                    this, getTheme(), R.attr.themedNavigationBarBack);
            if (navIcon != null) {
                toolbar.setNavigationIcon(navIcon);
                int networkStatus = ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext());

                Drawable logoIcon;
                if (MyIDsApplication.getCurrentIdentity().getWifiOnly() && networkStatus != 1) {
                    logoIcon = navIconFactory.getIconWithState(getTheme(), MyIDsApplication.getCurrentIdentity(), 0);
                } else {
                    logoIcon = navIconFactory.getIconWithState(getTheme(), MyIDsApplication.getCurrentIdentity(), SipManager.getSipState());
                }

                if (logoIcon != null) {
                    toolbar.setLogo(logoIcon);
                }

            }

            // Re-assigning each ImageView child its own layout params makes it request a new
            // layout after the icon and logo changes.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View child = toolbar.getChildAt(i);
                final Toolbar.LayoutParams lp = (Toolbar.LayoutParams) child.getLayoutParams();
                if ((child instanceof ImageView)) {
                    child.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {

        // A tel intent is replaced by one for DialerActivity, and this activity finishes. Any
        // other intent, including one with no scheme, starts unchanged.
        if (TextUtils.equals(intent.getScheme(), "tel")) {
            SecureLog.info(TAG, "Ancillary Activity getScheme : tel  ");
            String data = intent.getDataString();
            String[] values = TextUtils.split(data, ":");
            intent = new Intent(context, DialerActivity.class);
            // For "tel:5551234", splitting gives ["tel", "5551234"] and "5551234" goes into
            // "callbacknumber". Data with any other number of parts still opens the dialer, but
            // without a number.
            if (values.length == 2) {
                final String key = values[0];
                final String phone = values[1];
                if (TextUtils.equals(key, "tel")) {
                    intent.putExtra("callbacknumber" , phone);
                }
            }

            if (!isFinishing()) {
                AncillaryActivity.this.finish();
            }
        }
        super.startActivity(intent);
    }
}
