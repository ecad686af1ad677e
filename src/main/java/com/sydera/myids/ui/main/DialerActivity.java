/*
 * Hosts the dialer screen. On create it shows either a product logo or an identity title, runs the
 * location check, picks a number to dial from a callbacknumber extra or the launch URI, and places
 * a new DialerFragment with that number in the fragment container. The attached DialerFragment is
 * kept in a field so that activity results, permission results and EventBus events can drive its
 * switch and E911 toggle. checkForLBS runs again on window focus changes while no location dialog
 * is held, and onMAMResume drops a dismissed dialog so a later check can show one. EventBus
 * registration is paired between onStart and onStop.
 */
package com.sydera.myids.ui.main;

import com.sydera.myids.service.receivers.ConnectivityReceiver;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.AppLifecycleObserver;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.ui.main.fragments.DialerFragment;
import com.sydera.myids.ui.main.fragments.HomeFragment;
import com.sydera.myids.ui.setting.blocklist.SearchContactActivity;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;

import app.contact.AppEvent;
import app.contact.Identity;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.PhoneStatePermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.permission.dialog.StartupPermissions;
import app.permission.event.PermissionResultEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses the inherited fields identity, toolbar, theme, context and appBarLayout, which are not
 * declared in this class.
 */
public class DialerActivity extends MoviusAppCompactActivity {
    public static final String TAG = "DialerActivity";
    /**
     * Static, so its value is shared by every instance. It is set by a tel: URI, by a URI with an
     * app_name query parameter, or by a callbacknumber extra, and it is cleared in onMAMDestroy.
     * While it is true, onMAMCreate runs the zombie wifi check when the app is not in the
     * foreground.
     */
    public static boolean c2dIntent = false;
    /**
     * Assigned only in onAttachFragment; it stays null until a DialerFragment attaches. The
     * fragment that onMAMCreate builds reaches this field that way, not by direct assignment.
     */
    private DialerFragment dialerFragment;
    private TextView titleView;
    /**
     * Found in onCreateOptionsMenu and null before the menu exists. showDNDorCFMenu needs all
     * three.
     */
    private MenuItem dndMenuItem, callForwardMenuItem, e911MenuItem;

    /**
     * Holds at most one location dialog. Null means none is held, which is the condition
     * onWindowFocusChanged checks before it calls checkForLBS again.
     */
    private AlertDialog locationDialog = null;

    public DialerActivity() {
        super();
        // Layout id and theme are set before any lifecycle call, and onMAMCreate later applies
        // this theme with setTheme.
        this.setContentLayoutId(R.layout.activity_dialer);
        theme = ThemeUtils.getNoActionBarTheme();
    }
    /**
     * Check if LBS is enabled
     */
    private void checkForLBS() {
        // Only the GPS provider is tested. The whole check runs only when the initial config
        // allows GDPR. With GPS off, a connected device with a primary phone only gets an
        // informational dialog. Without a connection or a primary phone, the identity is switched
        // to minutes and saved.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Starts as null so the finally block closes only an identity fetched during this call.
        Identity identity = null;

        // Any exception is logged and swallowed, so a failure partway through keeps whatever
        // changes were already made.
        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (MyIDsApplication.getMainConfig().getInitialConfig().getAllowGdpr()) {
                identity = MyIDsApplication.getCurrentIdentity();
                // check only if accessing the fine location is off and GDPR is accepted
                if (!gpsEnabled
                        && (ConnectivityReceiver.isConnected()
                        && (MyIDsApplication.getMainConfig().getInitialConfig().getAllowGdpr())
                        && (!TextUtils.isEmpty(MyIDsApplication.getSettingsStore().resolvePrimaryPhone())))) {
                    if (!gpsEnabled) {
                        // If GDPR is accepted and LBS is disabled then check for E911 status. If E911 is disabled then don't do anything
                        if (MyIDsApplication.getCurrentIdentity().getE911Status() == 1
                                && (!(identity.getCallMechanismIn() == 0 && identity.getDialerMinutesOn()) || identity.getWifiOnly())) {
                            // Reached when E911 status is 1 and the identity is not inbound
                            // mechanism 0 with dialer minutes on, or when it is wifi only.
                            // Example: inbound 0, minutes on and wifi only false skips the dialog,
                            // while the same values with wifi only true show it.
                            SecureLog.debug(TAG, "You don't have location access enabled, don't do anything here");
                            // Make sure to close old alert before showing new one
                            if (locationDialog != null && locationDialog.isShowing()) {
                                // An old dialog still on screen is dismissed and dropped first, so
                                // only one location dialog is ever held.
                                locationDialog.dismiss();
                                locationDialog = null;
                            }
                            if (locationDialog == null) {
                                // Not cancelable, so only OK closes it. OK does not clear
                                // locationDialog, so the dismissed dialog stays in the field and
                                // blocks focus-driven checks until onMAMResume drops it.
                                locationDialog = new MAMAlertDialogBuilder(context).create();
                                locationDialog.setMessage(getResources().getString(R.string.location_permission_check_orbic));
                                locationDialog.setCancelable(false);

                                locationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SecureLog.debug(TAG, "pressed ok in dialer activity");
                                        dialog.dismiss();
                                    }
                                });
                                locationDialog.show();
                            }
                        }
                    }
                // If GDPR is accepted and LBS is disabled then check for E911 status. If E911 is disabled then don't do anything
                } else if (!gpsEnabled && MyIDsApplication.getCurrentIdentity().getE911Status() == 1
                        && (!(identity.getCallMechanismIn() == 0 && identity.getDialerMinutesOn()) || identity.getWifiOnly())) {
                    // This branch runs when GPS is off but the device is offline or has no primary
                    // phone. It writes the identity instead of only warning the user.
                    SecureLog.debug(TAG, "You don't have location access enabled, therefore the outbound and inbound is set to minutes");
                    if (identity.getWifiOnly()) {
                        // Leaving wifi only also resets outbound to mechanism 0, and the
                        // fragment's switch labels are refreshed to match.
                        identity.setWifiOnly(false);
                        identity.setCallMechanismOut(0L);
                        if (dialerFragment != null) {
                            dialerFragment.resetSwitchLabels();
                        }
                    }
                    // The test reads the inherited identity field, while the writes go to the
                    // local identity. Example: outbound 2 keeps outbound at 2 and turns dialer
                    // minutes on, and outbound 1 is set to 0.
                    if (this.identity.getCallMechanismOut() == 2L) {
                        identity.setDialerMinutesOn(true);
                    } else {
                        identity.setCallMechanismOut(0L);
                    }
                    // Inbound is forced to 0. The row is then saved by its row id before
                    // SetDataChannelTask starts for the active identity.
                    identity.setCallMechanismIn(0L);
                    identity.updateById(identity.getRowId());
                    SetDataChannelTask.start(MyIDsApplication.getActiveIdentityId(), true);
                    // No earlier dialog is dismissed here. OK resets the fragment switch to off
                    // and clears locationDialog, so the next focus change can run the check again.
                    locationDialog = new MAMAlertDialogBuilder(context).create();
                    locationDialog.setMessage(getResources().getString(R.string.e911_lbs_off_set_minutes));
                    locationDialog.setCancelable(false);
                    locationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SecureLog.debug(TAG, "pressed ok in dialer activity");
                            dialerFragment.applySwitchState(false);
                            dialog.dismiss();
                            locationDialog = null;
                        }
                    });
                    locationDialog.show();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "checkForLBS exception : " + e.getMessage());
        } finally {
            if (null != identity) {
                identity.close();
            }
        }
    }

    /**
     * The number travels as the callbacknumber extra, which onMAMCreate prefers over any URI
     * number. NEW_TASK allows a non-activity context to start the screen, and CLEAR_TOP removes
     * activities above an existing DialerActivity in the task. The from value is only logged.
     */
    public static void placeCall(String telNum, Context parent, String from) {
        SecureLog.info(TAG, "placeCall() - getDialerActivity: tagFrom : " + from);
        Intent myIntent = new Intent(MyIDsApplication.getContext(), DialerActivity.class);
        myIntent.putExtra("callbacknumber", telNum);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        parent.startActivity(myIntent);
    }

    /**
     * Visibility follows a priority order. E911 24-hour mode shows only its own item,
     * do-not-disturb shows only its item, and otherwise the forward item appears when a forwarded
     * number is not null. Example: DND on with a forwarded number set still hides the forward
     * item.
     */
    void showDNDorCFMenu() {
        SecureLog.info(TAG, "showDNDorCFMenu()");
        Identity identity = null;

        try {
            identity = MyIDsApplication.getCurrentIdentity();
            if(identity.getE911TwentyFourHrsEnable()) {
                e911MenuItem.setVisible(true);
                callForwardMenuItem.setVisible(false);
                dndMenuItem.setVisible(false);
                // The early return still runs the finally block, so the identity is closed.
                return;
            }
            else if (identity.getDoNotDisturb()) {
                callForwardMenuItem.setVisible(false);
                dndMenuItem.setVisible(true);
            } else {
                // Only null hides the item; an empty forwarded number still shows it.
                if(identity.getForwardedNumber() == null) {
                    callForwardMenuItem.setVisible(false);
                }
                else {
                    callForwardMenuItem.setVisible(true);
                }
                dndMenuItem.setVisible(false);
            }
            e911MenuItem.setVisible(false);
        } catch (Exception e) {
            SecureLog.error(TAG, "showDNDorCFMenu() exception : " + e.getMessage());
        } finally {
            if (null != identity) {
                identity.close();
            }
        }
    }

    /**
     * Uses the fragment's simple class name as both the tag and the back stack name. A null
     * fragment is ignored. commit schedules the replacement rather than applying it at once.
     */
    public void replaceFragment(Fragment f, boolean addToBack) {
        if (f != null) {
            final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            String name = f.getClass().getSimpleName();
            fragmentTransaction.replace(R.id.fragment_place, f, name);
            if (addToBack) {
                fragmentTransaction.addToBackStack(name);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof DialerFragment) {
            // The single place where dialerFragment gets its value.
            dialerFragment = (DialerFragment) fragment;
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // While CallUtil reports enabled, back presses are ignored entirely.
        if (CallUtil.isEnabled()) {
            return;
        }

        // The transfer notification is cancelled before any back stack pop, so popping a fragment
        // also cancels it.
        MyIDsApplication.getNotificationHelper().cancelTransfer();

        FragmentManager mFragmentManager = getFragmentManager();
        int count = mFragmentManager.getBackStackEntryCount();
        if(count > 0) {
            // The top back stack entry is popped and the activity stays. Only an empty back stack
            // goes on to leave the screen.
            FragmentManager.BackStackEntry current = mFragmentManager.getBackStackEntryAt(count - 1);
            if (current != null) {
                mFragmentManager.popBackStack();
                return;
            }
        }
        // -1 means no identity. The call screen opens only when both CM_IDENTITY and CM_NUMBER
        // came with the launch intent, and then super still handles the back press.
        long callIdentity = getIntent().getLongExtra("CM_IDENTITY", -1L);
        String callNumber = getIntent().getStringExtra("CM_NUMBER");
        if (callIdentity != -1 && callNumber != null) {
            CallUtil.openCallScreen(this,callIdentity,callNumber);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dialer_menu, menu);
        // All three indicator items must be found before showDNDorCFMenu runs.
        dndMenuItem = menu.findItem(R.id.dnd_enabled);
        callForwardMenuItem = menu.findItem(R.id.call_forward);
        MenuItem selectContact = menu.findItem(R.id.select_contact);
        // Dark theme gets the black add-contact icon; any other theme gets the white one.
        selectContact.setIcon(ThemeUtils.isDarkTheme() ? R.drawable.add_contact_black : R.drawable.add_contact_white);
        e911MenuItem = menu.findItem(R.id.e911_24hours_enabled);
        // In this class, this call is where the indicator items' visibility is set.
        showDNDorCFMenu();
        return true;
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while registered. The
     * event's file is shared through a FileProvider as a text/plain send with subject LOGS,
     * offered in an app chooser.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogEvent(AppEvent event) {
        Context context = MyIDsApplication.getContext();
        if (null != context) {
            String authority = context.getApplicationContext().getPackageName() + ".my.package.name.provider";
            // The authority is the package name plus a fixed suffix. It must match a FileProvider
            // set up for that file's path, or getUriForFile throws, and nothing here catches the
            // exception.
            final Uri contentUri = FileProvider.getUriForFile(context, authority, new File(event.getFile()));
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("text/plain");
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "LOGS");
            mailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(mailIntent, getString(R.string.logging_tap_select_app)));
        }
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        // 1111 is the request code that the select_contact menu item uses. A non-empty number
        // fills the dialer and returns. An empty or missing number falls through to the checks
        // below, which hand 1111 to super.
        if(requestCode == 1111 && data != null) {

            String selectedNumber = data.getStringExtra("selectedContactNumber");
            SecureLog.info(TAG, "Selected Contact Number::: " + selectedNumber);
            if(!TextUtils.isEmpty(selectedNumber) ) {
                if(dialerFragment != null) {
                    dialerFragment.setTrimmedPhoneNumber(selectedNumber);
                }
                return;
            }
        }
        // Code 1 is handled here without calling super; every other code goes to super.
        if (requestCode == 1) {
            //Get the identity from extra and set it as the current identity
            if (resultCode == RESULT_OK && (data != null && data.getExtras() != null && data.getExtras().containsKey("IdentitySelected"))) {
                long mRowId = data.getLongExtra("IdentitySelected", -1L);
                if(mRowId != -1L) {
                    MyIDsApplication.setCurrentIdentityId(mRowId);
                    // Repoints the inherited identity field at the newly current identity, then
                    // loads it by the id the initial config now holds.
                    identity = MyIDsApplication.getCurrentIdentity();
                    identity.loadById(MyIDsApplication.getMainConfig().getInitialConfig().getCurrentIdentity());
                }
            }
        }else {
            super.onMAMActivityResult(requestCode, resultCode, data);
        }

        // Code 4 is checked after super has run. Result codes other than OK and CANCELED are
        // ignored.
        if (requestCode == 4) {

            switch (resultCode) {

                case RESULT_OK:

                    SecureLog.info(TAG, "onActivityResult() - User agreed to make required location settings changes.");
                    // The switch state is applied only when HomeFragment.filterEnabled was set,
                    // and the flag is reset in both cases so a later result doesn't reapply it.
                    DialerFragment.switchTouched = false;
                    if(HomeFragment.filterEnabled) {
                        dialerFragment.applySwitchState(true);
                    }
                    HomeFragment.filterEnabled = false;
                    if(null != locationDialog && locationDialog.isShowing()){
                        locationDialog.dismiss();
                    }
                    break;

                case RESULT_CANCELED:
                    SecureLog.info(TAG, "onActivityResult() - User chose not to make required location settings changes.");
                    if(HomeFragment.filterEnabled) {
                        dialerFragment.applySwitchState(false);
                    }
                    HomeFragment.filterEnabled = false;
                    if(null != locationDialog && locationDialog.isShowing()){
                        locationDialog.dismiss();
                    }
                    break;
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Applied after super.onMAMCreate, using the theme chosen in the constructor.
        setTheme(theme);

        titleView = (TextView) findViewById(R.id.titleAndSubTitle);
        String path = MyIDsApplication.getMainConfig().getInitialConfig().getProductLogoFile();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the logo file can't be decoded. That null sends the screen
        // to the title and subtitle branch instead of the logo.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (bitmap != null) {
            setTitleEnabled(false);
            setSubtitleEnabled(false);
            toolbar.setLogo(drawable);
            titleView.setVisibility(View.GONE);
        } else {
            setTitleEnabled(true);
            setSubtitleEnabled(true);
            titleView.setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }
        if (getSupportActionBar() != null && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The title shows as "name: formatted number". Names equal to Work, Trabaj or Trabalho,
        // ignoring case, are replaced by the localized work string. Example: "WORK" with a stored
        // number becomes the work string, a colon and the formatted number.
        String number = identity.getNumber();
        int color = ThemeUtils.getTextColor(this, getTheme());
        Drawable d = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
        if (number != null && !TextUtils.isEmpty(number)) {
            number = E164NumberUtils.formatNumber(number);
            SecureLog.verbose(TAG, "onCreate() - Number: " + number);
            if (identity.getName().equalsIgnoreCase("Work") ||
                    identity.getName().equalsIgnoreCase("Trabaj") ||
                    identity.getName().equalsIgnoreCase("Trabalho")) {
                String workName = getResources()
                        .getString(R.string.onboarding_fragment_work);
                titleView.setText("" + workName + ": " + number);
            } else {
                titleView.setText(identity.getName() + ": " + number);
            }
            titleView.setTextColor(color);
            titleView.setBackground(d);
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        if (appBarLayout != null) {
            // The ACTION_BAR brand drawable must be a ColorDrawable here, or the cast throws.
            ColorDrawable colorDrawable = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            if (colorDrawable != null) {
                appBarLayout.setBackground(colorDrawable);
            }
        }
        // The location check runs before the intent is parsed and the dialer fragment is built.
        checkForLBS();
        String actionNumber = null;
        boolean actionFromOtherApp = false;
        String appName = null;
        Intent intent = getIntent();
        // Incoming numbers are read only when the app is configured. An unconfigured app opens the
        // start activity and finishes this one.
        if(MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()) {
            if (intent != null && intent.getData() != null) {
                String phoneNumber = intent.getData().toString();
                if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("tel:")) {
                    // Keeps everything after the tel: marker. Example:
                    // "tel:+15551234567" gives "+15551234567".
                    actionNumber = phoneNumber.substring(phoneNumber.indexOf("tel:") + 4);
                    c2dIntent = true;
                }else {

                    // A non-tel URI counts only if it has an app_name query parameter. The number
                    // comes from the number parameter and may be null.
                    Uri data = intent.getData();
                    if (null != data) {
                        Set<String> params = data.getQueryParameterNames();
                        if (null != params && params.contains("app_name")) {
                            actionNumber = data.getQueryParameter("number");
                            appName = data.getQueryParameter("app_name");
                            actionFromOtherApp = true;
                            SecureLog.verbose(TAG, "intent received Received phone number with URI : " + actionNumber + "  app_name : " + appName);
                            c2dIntent = true;
                        }
                    }
                }
                SecureLog.debug(TAG, "intent received Received phone number : " + actionNumber);
                if (MyIDsApplication.getMainConfig().getInitialConfig().isPasswordScreenLock()) {
                    SecureLog.debug(TAG, "Lock screen is applied. ");
                }
            } else {
                SecureLog.debug(TAG, "onCreate() - null intent received");
            }
        }else {
            CallUtil.openStartActivity(this);
            finish();
        }

        String number2Dial = getIntent().getStringExtra("callbacknumber");
        Fragment dialerFragment = new DialerFragment();
        Bundle bundle = new Bundle();
        // A callbacknumber extra from placeCall takes precedence. A URI number is used only when
        // no callback number is present.
        if (!TextUtils.isEmpty(number2Dial)) {
            bundle.putString("callbacknumber", number2Dial);
            c2dIntent = true;
        }else if(!TextUtils.isEmpty(actionNumber)){
            bundle.putString("phoneNum", actionNumber);
            bundle.putBoolean("actionFromOtherApp", actionFromOtherApp);
            bundle.putString("app_name", appName);

        }
        // perform zombie wifi check - when doing click to dial
        if(c2dIntent ) {
            // The zombie wifi check runs only for click-to-dial launches while the app is not in
            // the foreground.
            if(!AppLifecycleObserver.isAppInForeground()) {
                SecureLog.info(TAG, "performing zombie wifi check - when doing click to dial");
                NetworkBindHelper.getInstance().performZombieWifiCheck(DialerActivity.TAG);
            }
        }

        // The local fragment shadows the field and is not added to the back stack, so back leaves
        // the screen rather than removing the dialer.
        dialerFragment.setArguments(bundle);
        replaceFragment(dialerFragment, false);
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        SecureLog.info(TAG,"isC2DIntent " + c2dIntent);
        // Clears the shared static flag so the next launch starts without it. The inherited
        // identity is then closed.
        c2dIntent = false;
        if (null != identity) {
            identity.close();
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // A dialog that is no longer showing is dropped. This lets the next focus change run
        // checkForLBS again.
        if (locationDialog != null && !locationDialog.isShowing()) {
            locationDialog = null;
        }

        // Rebuilds the title the same way onMAMCreate does, so an identity chosen through request
        // code 1 shows up once the screen resumes.
        String phoneNumber = identity.getNumber();
        SecureLog.verbose(TAG, "onResume() - PhoneNumber: " + phoneNumber);
        int color = ThemeUtils.getTextColor(this, getTheme());
        Drawable d = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = E164NumberUtils.formatNumber(phoneNumber);
            if (identity.getName().equalsIgnoreCase("Work") ||
                    identity.getName().equalsIgnoreCase("Trabaj") ||
                    identity.getName().equalsIgnoreCase("Trabalho")) {
                String workName = getResources()
                        .getString(R.string.onboarding_fragment_work);
                titleView.setText("" + workName + ": " + phoneNumber);
            } else {
                titleView.setText(identity.getName() + ": " + phoneNumber);
            }
            titleView.setTextColor(color);
            titleView.setBackground(d);
        }
        if (dialerFragment != null) {
            // Reached only after a DialerFragment has attached.
            dialerFragment.updateSwitchState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        // 1112 toggles E911 only when GDPR is allowed, and 1114 toggles it unconditionally. 1116,
        // which onStart passes when nothing needs requesting, matches no case and does nothing.
        switch (event.getRequestCode()) {
            case 1112:
                if (MyIDsApplication.getMainConfig().getInitialConfig().getAllowGdpr()) {
                    dialerFragment.handleE911Toggle(true);
                }
                break;
            case 1114:
                dialerFragment.handleE911Toggle(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.verbose(TAG, "onOptionsItemSelected() - itemID: " + item.getItemId());
        String value;
        View menu;
        CharSequence text;
        switch (item.getItemId()) {
            case R.id.select_contact: {
                // The same 1111 code is sent both as an extra and as the request code, and
                // onMAMActivityResult reads the chosen number back under it.
                Intent intent = new Intent(DialerActivity.this ,SearchContactActivity.class);
                intent.putExtra("requestCode",1111);
                intent.putExtra("identityId",MyIDsApplication.getActiveIdentityId());
                intent.putExtra("activityTag",TAG);
                startActivityForResult(intent, 1111);
                break;
            }

            case R.id.call_forward: {
                menu = DialerActivity.this.findViewById(R.id.call_forward);
                // The forwarded number is normalized and placed into the tooltip format string.
                // The result is parsed as HTML before it is shown.
                String forwardedNumber = PhoneUtil.normalizeNumber(getIdentity().getForwardedNumber());
                value = String.format(getResources().getString(R.string.tooltip_call_fwd_msg), forwardedNumber);
                text = DeviceUtil.fromHtml(value);
                DeviceUtil.showTooltip(menu, Gravity.BOTTOM, text, this);
                break;
            }
            case R.id.dnd_enabled: {
                menu = DialerActivity.this.findViewById(R.id.dnd_enabled);
                value = String.format(getResources().getString(R.string.tooltip_dnd_msg));
                text = DeviceUtil.fromHtml(value);
                DeviceUtil.showTooltip(menu, Gravity.BOTTOM, text, this);
                break;
            }
            case R.id.e911_24hours_enabled: {
                menu = DialerActivity.this.findViewById(R.id.e911_24hours_enabled);
                // Shown as plain text, without the HTML parsing used for the other tooltips.
                value = getResources().getString(R.string.e911_24hrs_msg);
                text = value;
                DeviceUtil.showTooltip(menu, Gravity.BOTTOM, text, this);
                break;
            }
        }
        // Every item also reaches super, and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // super runs first. Request codes 1112 and 1114 return early when the permission check
        // succeeds, so PermissionsUtil never sees them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1112:
                // Passes if permissions were skipped or RECORD_AUDIO is not denied. The E911
                // toggle then runs only with GDPR allowed. A denial falls through to
                // PermissionsUtil.
                if (MyIDsApplication.getMainConfig().getInitialConfig().isPermissionSkipped() ||
                        ContextCompat.checkSelfPermission(MyIDsApplication.getContext(),
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_DENIED) {
                    if (!MyIDsApplication.getMainConfig().getInitialConfig().getAllowGdpr()) {
                        return;
                    }
                    dialerFragment.handleE911Toggle(true);
                    return;
                }
                break;
            case 1114:
                // 1114 needs only ACCESS_COARSE_LOCATION to be not denied before toggling E911.
                if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext()
                        , Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                    dialerFragment.handleE911Toggle(true);
                    return;
                }
                break;
        }
        // Reached by every other request code and by denials of 1112 and 1114.
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // register event
        EventBus.getDefault().register(this);
        // Location is requested only with GDPR allowed and permissions not skipped. Audio needs a
        // nonzero inbound mechanism. Contacts ignore the skip flag. Phone state needs permissions
        // not skipped. Example: GDPR allowed, not skipped, location denied, inbound 0, contacts
        // granted and phone state denied requests the location and phone state groups.
        ArrayList<String> permissions = new ArrayList<>();
        Context context = MyIDsApplication.getContext();

        final boolean needAccessLocation = MyIDsApplication.getMainConfig().getInitialConfig().getAllowGdpr() &&
                !MyIDsApplication.getMainConfig().getInitialConfig().isPermissionSkipped() && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED;
        final boolean needRecordAudio = (MyIDsApplication.getCurrentIdentity().getCallMechanismIn() != 0L) &&
                !MyIDsApplication.getMainConfig().getInitialConfig().isPermissionSkipped() && ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
        final boolean needAccessContact = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED;
        final boolean needReadPhoneState = !MyIDsApplication.getMainConfig().getInitialConfig().isPermissionSkipped() && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED;

        if (needAccessLocation) {
            permissions.addAll(Arrays.asList(LocationPermissions.permissions));
        }

        if (needRecordAudio) {
            permissions.addAll(Arrays.asList(RecordAudioPermissions.permissions));
        }

        if (needAccessContact) {
            permissions.addAll(Arrays.asList(ContactsPermissions.permissions));
        }

        if (needReadPhoneState) {
            permissions.addAll(Arrays.asList(PhoneStatePermissions.permissions));
        }

        // Everything goes out as one combined request. When nothing is needed, a 1116 event is
        // handled directly instead.
        if (!permissions.isEmpty()) {
            StartupPermissions.requestPermissionsWithCode(this, permissions.toArray(new String[0]));
        }
        else {
            onMessageEvent(new PermissionResultEvent(1116));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the register call in onStart; EventBus throws if a subscriber registers twice
        // without unregistering in between.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        SecureLog.info(TAG, "onWindowFocusChanged() - switch touch status: " + DialerFragment.switchTouched);
        // A pending switch touch consumes one focus change without running the check. The flag is
        // cleared so the next change checks again.
        if (DialerFragment.switchTouched) {
            DialerFragment.switchTouched = false;
        } else {
            if(null != locationDialog && locationDialog.isShowing()){
                SecureLog.info(TAG, "onWindowFocusChanged() - Alert dialog is already showing so don't show duplicate dialog");
                // If alert dialog is already opened then don't open another dialog
            }else  {
                // Runs whether focus is gained or lost, but only when no dialog is held, which
                // stops duplicate location dialogs from stacking.
                if(locationDialog == null) {
                    checkForLBS();
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
