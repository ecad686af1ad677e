/*
 * Runs the E911 terms-and-conditions screen. It fetches the terms text, shows it in a WebView, and
 * records the user's choice on the current Identity. On create it clears any saved E911 personal
 * info and subscribes to EventBus, which delivers the terms text (ResultData), the permission
 * result (PermissionResultEvent) and the server's E911 status reply (Session). Accept asks for
 * location permission if needed and then opens E911AddActivity. Decline stores status 2, reports
 * it to the server and finishes. One condition is repeated throughout: the app is configured with
 * a non-empty user email, or it is data-only. When it holds, back navigation and the decline
 * button are withheld.
 */
package com.sydera.myids.ui.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.E911StatusUpdater;
import com.sydera.myids.service.actions.E911TermsTask;
import com.sydera.myids.service.actions.ResultData;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.events.Session;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.permission.PermissionsUtil;
import app.permission.event.PermissionResultEvent;
import app.permission.dialog.LocationPermissions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class E911Activity extends MoviusAppCompactActivity {

    private static final String TAG = "E911Activity";
    TextView declineButton;
    TextView acceptButton;
    WebView termsWebView;
    /**
     * Read only in onMAMCreate; when true the WebView shows the connection-error text and the
     * terms are not fetched.
     */
    private boolean connectionError = false;
    GlobalSettings userSettings;
    /**
     * Intent extra key for E911AddActivity; openAddAddress always sends it with the value "Add".
     */
    public static String NEW_ADDRESS_KEY = "newaddress";
   private static boolean termsAccepted = false;
    /**
     * Static, so it is shared by every instance and outlives the activity. onMAMCreate loads it
     * from the "ischecked" extra, openAddAddress forwards it, and updateOutboundSwitch stores its
     * inverse.
     */
    private static boolean isChecked = false;
    private TextView titleDetail;
    /**
     * Status string sent to the server on decline; it matches the status 2 that the decline
     * handler writes locally.
     */
    private static String onboardStatus = "2";
    private static String successStatus = "1";
    private static String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Formats the current instant as "yyyy-MM-dd HH:mm:ss" with the formatter set to UTC, so the
     * text does not depend on the device zone. For example, epoch millis 0 gives "1970-01-01
     * 00:00:00". Used as the timestamp of the decline status update.
     */
    public static String currentUtcTimestamp() {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        SecureLog.debug(TAG, "Calendar =" + sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    /**
     * Navigation, layout and theme id are fixed at construction. onMAMCreate later applies theme
     * through setTheme.
     */
    public E911Activity() {
        setSubtitleEnabled(false);
        setContentLayoutId(R.layout.e911_terms_and_conditions);
        theme = ThemeUtils.getNoActionBarTheme();

    }

    /**
     * Starts E911AddActivity, passing isChecked through. This activity then either stays open for
     * a return or closes.
     */
    private void openAddAddress() {
        Intent i = new Intent(E911Activity.this, E911AddActivity.class);
        i.putExtra(NEW_ADDRESS_KEY, "Add");
        i.putExtra("ischecked", isChecked);
        startActivity(i);

        // If the app is onboarded (configured with email, or data-only), this screen stays and
        // accept is re-enabled, undoing the dim set on click. Otherwise the terms screen finishes
        // behind the add-address screen.
        if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
            acceptButton.setEnabled(true);
            acceptButton.setAlpha(1.0f);

        } else {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Writes the inverse of b as the identity's dialer-minutes flag: b = true stores false.
     * Failures are only logged, and the identity is closed in finally.
     */
    private void updateOutboundSwitch(boolean b) {
        Identity dialableDestination = null;
        try {
        dialableDestination = MyIDsApplication.getCurrentIdentity();
            dialableDestination.setDialerMinutesOn(!b);
            dialableDestination.updateById(dialableDestination.getRowId());
        } catch (Exception e) {
            SecureLog.error(TAG, "updateOutBoundSwitch exception : " + e.getMessage());
        } finally {
            if (dialableDestination != null) {
                dialableDestination.close();
            }
        }

    }

    /**
     * Handles the server's reply to a status update. A token of "0" means success, and host then
     * carries the numeric status. Any other token means failure: it re-enables accept, shows a
     * toast and resets the stored status to 0. Exceptions, including a non-numeric host, are
     * logged and the identity is closed.
     */
    @Subscribe
    public void e911StatusResponse(Session respone) {

        Identity dialableDestination = null;
        try {
        dialableDestination = MyIDsApplication.getCurrentIdentity();
            GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
            // equals is called on token, so a null token ends up in the catch block.
            if (respone.token.equals("0")) {
                SecureLog.info(TAG, " Updated Successfully");
                int statusCode = Integer.parseInt(respone.host);
                SecureLog.info(TAG, "E911 responce status is: " + statusCode);
                switch (statusCode) {
                    // On status 1, a data-only app records nothing here. Otherwise the status is
                    // saved and the address screen opens.
                    case 1:
                        if (globalSettings.isDataOnly()) {
                            SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
                        } else {
                            dialableDestination.setE911Status(Integer.parseInt(respone.host));
                            dialableDestination.updateById(dialableDestination.getRowId());
                            openAddAddress();
                        }
                        break;
                    // On status 2 (declined), the status is stored and the screen closes.
                    case 2:
                        dialableDestination.setE911Status(2);
                        dialableDestination.updateById(dialableDestination.getRowId());
                        if (!isFinishing()) {
                            finish();
                        }
                        break;
                    default:
                        break;
                }

            } else {
                SecureLog.info(TAG, "E911 responce is failed");
                acceptButton.setEnabled(true);
                acceptButton.setAlpha(1.0f);
                // A plain @Subscribe delivers on the posting thread, so the toast is sent to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(E911Activity.this, getResources().getString(R.string.enine_status_not_updated), Toast.LENGTH_SHORT).show();
                    }
                });

                // Status 0 marks the E911 state as not set after a failed update.
                dialableDestination.setE911Status(0);
                dialableDestination.updateById(dialableDestination.getRowId());
            }
        }catch (Exception e){
            SecureLog.error(TAG, "e911StatusResponse exception : " + e.getMessage());
        } finally {
            if (dialableDestination != null) {
                dialableDestination.close();
            }
        }
    }


    /**
     * When onboarded, back is swallowed so the user cannot leave without accepting. Otherwise the
     * outbound switch is updated from isChecked before finishing.
     */
    @Override
    public void onBackPressed() {
        SecureLog.info(TAG, "onOptionsItemSelected :");
        if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
            SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
        } else {
            super.onBackPressed();
            updateOutboundSwitch(isChecked);
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Applies theme and branding, then reads the "ischecked" extra and wires accept and decline.
     * It starts the terms fetch, clears stored E911 personal info and registers for events. Button
     * and WebView lookups assume the layout contains them.
     */
    @Override
    public void onMAMCreate(Bundle bundle) {
        super.onMAMCreate(bundle);
        userSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        // The theme is locked before setTheme so the id fixed in the constructor is the one
        // applied.
        setThemeLocked(true);
        setTheme(theme);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        if (appBarLayout != null) {
            ColorDrawable barBackground = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            if (barBackground != null) {
                appBarLayout.setBackground(barBackground);
            }
        }
        toolbar = findViewById(R.id.toolbar);
        titleDetail = findViewById(R.id.title_detail);
        if (toolbar != null) {
            toolbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            setSupportActionBar(toolbar);
            // Onboarded users get no up arrow. Everyone else gets the themed back icon through
            // updateNavigationIcon.
            if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
                SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
                if (getSupportActionBar() != null) {
                    SecureLog.info(TAG, "Actionbar is not null");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            } else {
                updateNavigationIcon();
            }
            int textColor = ThemeUtils.getTextColor(this, getTheme());
            toolbar.setTitleTextColor(textColor);
            if (titleDetail != null) {
                // The leading two spaces in the title are part of the shown text.
                toolbar.setTitle("  " + getResources().getString(R.string.e911_terms_condition));
                titleDetail.setTextColor(textColor);
            }
        }

        try {
            isChecked = getIntent().getBooleanExtra("ischecked", false);
        } catch (Exception e){
            SecureLog.debug(TAG, "Exception : " + e.getMessage());
        }

        acceptButton = findViewById(R.id.accept_terms_agree);
        declineButton = findViewById(R.id.decline_terms_agree);
        termsWebView = findViewById(R.id.webview);

        if (connectionError) {
            String errorMsg = getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            termsWebView.loadDataWithBaseURL(null, errorMsg, "text/html; charset=utf-8", "utf-8", null);
        } else {
            // The fetched terms come back asynchronously as a ResultData event, handled by
            // onTermsAndConditionsE911.
            E911TermsTask.startFetchTerms();
        }

        final boolean registered = MyIDsApplication.getMainConfig().getInitialConfig().isConfigured();
        // An onboarded user cannot decline, so decline is hidden and accept gets the shorter
        // label.
        if ((registered & !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || userSettings.isDataOnly() ) {
            declineButton.setVisibility(View.GONE);
            acceptButton.setText(R.string.e911_accept_small);
        }


        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Accept is disabled and dimmed to 0.3 until a later path re-enables it or the
                // screen closes, which blocks double submission.
                acceptButton.setEnabled(false);
                acceptButton.setAlpha(0.3f);



                Context ctx = MyIDsApplication.getContext();
                // Permission is requested only when both fine and coarse location are denied (-1
                // is PERMISSION_DENIED). Either grant alone skips straight to the address screen.
                if ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == -1)
                        && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == -1)) {
                    // 1114 is the request code answered through PermissionResultEvent
                    ActivityCompat.requestPermissions(E911Activity.this, LocationPermissions.permissions, 1114);
                } else {
                    openAddAddress();
                }
            }
        });

        // Decline marks E911 as declined locally and on the server, applies the outbound switch,
        // and finishes. Any exception is logged and the screen stays open.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Identity dialableDestination = null;
                try {
                    GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
                    String myNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                    String sipPassword = globalSettings.getSipPassword();
                    dialableDestination = MyIDsApplication.getCurrentIdentity();

                    dialableDestination.setE911Status(2);
                    dialableDestination.updateById(dialableDestination.getRowId());

                    String utc = currentUtcTimestamp();
                    String status = onboardStatus;
                    // The server update runs asynchronously; its reply arrives later as a Session
                    // event.
                    E911StatusUpdater.startSetE911Status(dialableDestination.getNumber(), sipPassword, myNumber, status, utc);

                    updateOutboundSwitch(isChecked);

                    if (!isFinishing()) {
                        finish();
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "Exception onclick : " + e.getMessage());
                } finally {
                    if (dialableDestination != null) {
                        dialableDestination.close();
                    }
                }

            }
        });

        // Each visit starts with empty E911 personal info, so E911DetailsActivity has no saved
        // address until a new one is stored.
        Identity dialableDestination = null;
        try
        {
            dialableDestination = MyIDsApplication.getCurrentIdentity();
            dialableDestination.setE911PersonalInfo(null);
            dialableDestination.updateById(dialableDestination.getRowId());
            // Registration happens here and again in onMAMResume; the isRegistered checks stop a
            // double registration, which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        catch (Exception e)
        {
            SecureLog.error(TAG, "Exception mDeclineTextView : " + e.getMessage());
        }
        finally {
            if (dialableDestination != null) {
                dialableDestination.close();
            }
        }

    }

    /**
     * Re-registers after onStop unregistered. For onboarded users, it closes the screen once the
     * stored status is 1, which is set when the server confirms acceptance.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if ((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
            SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
            if (getSupportActionBar() != null) {
                SecureLog.info(TAG, "Actionbar is not null");
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            // The identity is closed in finally even when getE911Status throws.
            Identity identity = MyIDsApplication.getCurrentIdentity();
            try {
                if(identity.getE911Status() == 1){
                    SecureLog.info(TAG, "Finishing the screen");
                    finish();
                }
            } finally {
                identity.close();
            }
        }
    }

    /**
     * Handles the answer to request 1114 from the accept button. If either location permission is
     * still denied, dialer minutes are switched on. The address screen then opens in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        Identity dialableDestination = null;
        try {

            if (event.getRequestCode()== 1114){
                dialableDestination = MyIDsApplication.getCurrentIdentity();
                Context ctx = MyIDsApplication.getContext();
                if ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == -1)
                        || (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == -1)) {
                    dialableDestination.setDialerMinutesOn(true);
                    dialableDestination.updateById(dialableDestination.getRowId());
                }

                openAddAddress();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onMessageEvent exception : " + e.getMessage());
        } finally {
            if (dialableDestination != null) {
                dialableDestination.close();
            }
        }
    }

    /**
     * Up closes the screen after applying the outbound switch. Returning true marks every item as
     * handled, including ones that are not home.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            SecureLog.info(TAG, "HomeButton Cliecked in T&C page");
            updateOutboundSwitch(isChecked);
            if (!isFinishing()) {
                finish();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionsUtil, which is expected to post the
        // PermissionResultEvent handled in onMessageEvent.
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Paired with the registration in onMAMCreate and onMAMResume.
     */
    @Override
    protected void onStop() {
        // After this, Session and ResultData events are not received until onMAMResume registers
        // again.
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Loads the fetched terms into the WebView on the main thread. It then re-applies the
     * onboarded rule to the up button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTermsAndConditionsE911(ResultData response) {
        // The error text is shown only when the code is non-zero and the message is null. A
        // non-zero code with a message still loads that message.
        if (response.code != 0 && response.message == null) {
            SecureLog.info(TAG,"response is not 0 or body is null");
            String errorMsg = getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            SecureLog.infoRedacted(TAG,errorMsg);
            termsWebView.loadDataWithBaseURL(null, errorMsg, "text/html; charset=utf-8", "utf-8", null);
        } else {
            SecureLog.info(TAG,"response is 0");
            termsWebView.loadDataWithBaseURL(null, response.message, "text/html; charset=utf-8", "utf-8", null);
        }


        if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
            SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
            if (getSupportActionBar() != null) {
                SecureLog.info(TAG, "Actionbar is not null");
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }


    }

    /**
     * Onboarded users get the up arrow disabled instead of an icon; otherwise the themed back
     * drawable is set when one resolves.
     */
    @Override
    protected void updateNavigationIcon() {
        if (toolbar != null) {
            Drawable navigationIcon = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);

            if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
                SecureLog.info(TAG, "Application is onboarded with Email address so don't apply the back functionality");
                if (getSupportActionBar() != null) {
                    SecureLog.info(TAG, "Actionbar is not null");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            } else if (navigationIcon != null) {
                toolbar.setNavigationIcon(navigationIcon);
            }
        }
    }
}
