/*
 * Shows the E911 terms and conditions and records whether the user accepts or declines them for
 * one identity. onMAMCreate registers with EventBus before starting the terms fetch, then reacts
 * to three event types: ResultData fills the WebView with the terms HTML, Session carries the
 * server's status response, and SyncPolicy carries the result of a wifi-only call-mechanism
 * update. Accept first makes sure location permission is held and then opens the new-address
 * setting. Decline stores status 2 locally and sends DECLINE_CODE with a UTC timestamp through
 * E911StatusUpdater. Most exit paths call setFromOutboundMobileData(true) and reset
 * SettingUtil.pendingIdentityId to 0. onMAMDestroy unregisters, may switch wifi-only off, and
 * closes the identity.
 */
package com.sydera.myids.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.E911StatusAction;
import com.sydera.myids.service.actions.E911StatusUpdater;
import com.sydera.myids.service.actions.E911TermsTask;
import com.sydera.myids.service.actions.ResultData;
import com.sydera.myids.service.actions.SetDataChannelTask;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.Session;
import app.contacts.events.SyncPolicy;
import app.permission.PermissionsUtil;
import app.permission.dialog.LocationPermissions;
import app.permission.event.PermissionResultEvent;
import app.log.SecureLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class E911TCActivity extends SettingActivity {
    private static final String TAG = "E911TCActivity";
    /**
     * Comes from the "ObDataE911Status" extra and defaults to false. When true, exit paths restore
     * outbound mobile data and persist or reset the call mechanisms; it is also the last argument
     * passed to applyControlChange in openNewAddress.
     */
    private boolean obDataStatus;
    /**
     * When true, onMAMCreate loads the connection-error text into the WebView instead of starting
     * the terms fetch.
     */
    private boolean connectionError = false;
    WebView webView;
    TextView acceptTermsAgree;
    TextView declineTermsAgree;
    Identity identity;

    /**
     * Set in the accept branch of e911StatusResponse for a wifi-only identity.
     * getCallMechanismSetIn reads it to decide whether to open the new-address setting after a
     * successful wifi-only update.
     */
    private boolean wifiOnlyUpdating = false;
    private SettingItem settingItem = SettingItem.Static;

    /**
     * Codes for the user's answer as sent to E911StatusUpdater; the decline listener sends
     * DECLINE_CODE.
     */
    public static String ACCEPT_CODE = "1";
    public static String DECLINE_CODE = "2";

    /**
     * Reference to this activity, used as the context for SettingUtil.applyControlChange from
     * listeners and event handlers.
     */
    SettingActivity settingActivity;

    @Override
    public boolean hasNoScrollLayout() {
        return true;
    }

    /**
     * Back does the same cleanup as the toolbar home item: restore outbound mobile data and reset
     * the pending identity id.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setFromOutboundMobileData(true);
        SettingUtil.pendingIdentityId = 0;
        SecureLog.info(TAG, "onBack pressed called");
    }


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.e911_terms_condition));
        }
        // The check avoids registering twice. onMAMDestroy unregisters, and registration happens
        // only here.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        acceptTermsAgree = findViewById(R.id.accept_terms_agree);
        declineTermsAgree = findViewById(R.id.decline_terms_agree);
        webView = (WebView)findViewById(R.id.webview);

        if(connectionError) {
            String str = getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            webView.loadDataWithBaseURL(null, str, "text/html; charset=utf-8", "utf-8", null);
        }else {
            // Registration above happens before this call, so the ResultData that
            // onTermsAndConditionsE911 handles can be delivered.
            E911TermsTask.startFetchTerms();
        }
        // If the extra is missing, identityId is -1 and loadById is still called with it.
        identityId = getIntent().getLongExtra("IdentityId", -1);
        SecureLog.info(TAG, "Identity id is : " + identityId);
        identity = new Identity();
        identity.loadById(identityId);

        SecureLog.info(TAG, "Current identity mobile number is  : " + identity.getNumber());
        obDataStatus = getIntent().getBooleanExtra("ObDataE911Status",false);
        SecureLog.info(TAG, "obDatastatus is::: "+obDataStatus);

        settingActivity = this;
        if (acceptTermsAgree == null) {
            acceptTermsAgree = findViewById(R.id.accept_terms_agree);
        }
        if (acceptTermsAgree != null) {

            acceptTermsAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled and dimmed to block repeated taps. It is re-enabled
                    // only in the failure branch of e911StatusResponse.
                    acceptTermsAgree.setEnabled(false);
                    acceptTermsAgree.setAlpha(0.3f);
                    // A permission prompt is shown only when both fine and coarse location are
                    // denied; if either is granted, the new-address setting opens at once.
                    if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                            ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        // 1114 is the request code for the location permission prompt
                        ActivityCompat.requestPermissions(E911TCActivity.this, LocationPermissions.permissions, PermissionsUtil.REQUEST_LOCATION);
                    } else {
                        openNewAddress();
                    }
                }
            });
        }
        if (declineTermsAgree == null) {
            declineTermsAgree = findViewById(R.id.decline_terms_agree);

        }
        if (declineTermsAgree != null) {
            declineTermsAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Not accepted
                    GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
                    String tokenId = MyIDsApplication.getMainConfig().getGlobalSettings().getMyidToken();
                    String settingsData = globalSettings.getSipPassword();

                    // Mark E911 status as declined
                    identity.setE911Status(2);
                    identity.updateById(identity.getRowId());
                    SettingUtil.pendingIdentityId = 0;

                    // Send the decline code with a UTC timestamp
                    String timeStampUTC = currentUtcTimestamp();
                    String response_code=E911TCActivity.DECLINE_CODE;
                    E911StatusUpdater.startSetE911Status(identity.getNumber(), settingsData,tokenId,response_code,timeStampUTC);


                    // A wifi-only identity stays on this screen after declining; the status-2 case
                    // in e911StatusResponse later switches wifi-only off and finishes.
                    if(!identity.getWifiOnly()) {
                        if (identity != null && obDataStatus) {
                            setFromOutboundMobileData(true);
                        }
                        if (!isFinishing()) {
                            finish();
                        }
                    }else{
                        SecureLog.info(TAG,"WifiOnly is true, dont set data channel");
                    }


                }
            });

        }
        // Each time the screen is created, the stored E911 personal info is cleared and saved, so
        // an earlier address does not carry over into a new pass through the terms.
        identity.setE911PersonalInfo(null);
        identity.updateById(identity.getRowId());
    }

    /**
     * Returns the current time as "yyyy-MM-dd HH:mm:ss" in UTC. The formatter's own time zone
     * decides the output, so the device's local zone has no effect. A new SimpleDateFormat is
     * built on each call because that class keeps mutable state.
     */
    public static String currentUtcTimestamp() {
        final long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        TimeZone z = TimeZone.getTimeZone("UTC");
        cal.setTimeZone(z);
        sdf.setTimeZone(z);
        SecureLog.debug(TAG, "Calendar =" + sdf.format(cal.getTime()));
        return sdf.format(cal.getTime());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PermissionResultEvent event) {
        event.getRequestCode();
    }
    /**
     * Called from the accept click when location is already granted, and from
     * onRequestPermissionsResult when coarse location is granted. It opens the new-address setting
     * with obDataStatus and closes this screen.
     */
    private void openNewAddress() {
        SettingUtil.applyControlChange(settingActivity, SettingItem.E911NewAddress, null, obDataStatus);
        if (!isFinishing()) {
            finish();
        }
    }

    private void startStatusAction(long id, String first, String second) {
        E911StatusAction.startE911Status(id, first, second);
    }

    /**
     * A token of "0" marks success, and the status code travels as text in session.host. An
     * exception, such as a non-numeric host, is caught and only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void e911StatusResponse(Session session) {

        try {
            if(session.token.equals("0")){
                SecureLog.info(TAG, " Updated Successfully");
                int statusCode = Integer.parseInt(session.host);
                SecureLog.info(TAG, "E911 responce status is: "+statusCode); //Status 1 means accept, 2 means decline

                // Status codes other than 1 and 2 leave the identity and the screen unchanged.
                switch (statusCode) {
                    case 1:
                        SecureLog.info(TAG, "E911 responce is 1 accept");
                        identity.setE911Status(Integer.parseInt(session.host));
                        identity.updateById(identity.getRowId());

                        // A wifi-only identity does not finish here. It waits for the SyncPolicy
                        // event, and wifiOnlyUpdating = true makes that handler also open the
                        // new-address setting.
                        if(identity.getWifiOnly()){
                            SecureLog.info(TAG, "WifiOnly is true");
                            wifiOnlyUpdating = true;
                            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_wifi_only_updating, Toast.LENGTH_SHORT).show();
                            SetDataChannelTask.start(identity.getRowId(), true);
                        } else {
                            // A call mechanism of 0 together with obDataStatus persists
                            // OutboundMobileData as "true" for the identity. The flag is then set
                            // for any identity whose outbound mechanism is 0.
                            if(identity != null && obDataStatus && identity.getCallMechanismOut()==0){
                                SettingPersist.putIdentitySetting(SettingItem.OutboundMobileData, identity, String.valueOf (true));
                            }

                            if(identity.getCallMechanismOut()==0){
                                setOutboundMobileDataFlag(true);
                            }
                            SettingUtil.applyControlChange(settingActivity, SettingItem.E911NewAddress, null, false);
                            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_inbound_calls_updating, Toast.LENGTH_SHORT).show();
                            SetDataChannelTask.start(identity.getRowId(), true);
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                        break;
                    case 2:

                        // The server-confirmed decline is stored as status 2 again, matching what
                        // the decline button wrote.
                        identity.setE911Status(2);
                        identity.updateById(identity.getRowId());

                        if(!identity.getWifiOnly()){
                            if(identity!=null && obDataStatus){
                                setFromOutboundMobileData(true);
                            }

                            GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
                            MyIDsApplication.getMainConfig().getGlobalSettings().getMyidToken();
                            globalSettings.getSipPassword();

                            SettingUtil.pendingIdentityId = 0;

                            if (!isFinishing()) {
                                finish();
                            }
                        }else{
                            SecureLog.info(TAG, "WifiOnly is true");
                            if(!identity.getWifiOnly()){
                                return;
                            }
                            identity.setWifiOnly(false);
                            identity.updateById(identity.getRowId());

                            setFromOutboundMobileData(true);
                            SettingUtil.pendingIdentityId = 0;
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                        break;
                }
            }else{
                // On failure the accept button comes back and the status is reset to 0. An
                // identity that is not wifi-only stays on screen so the user can try again; a
                // wifi-only identity restores data and finishes.
                SecureLog.info(TAG, "E911 responce is failed");
                if(acceptTermsAgree!=null) {
                    acceptTermsAgree.setEnabled(true);
                    acceptTermsAgree.setAlpha(1);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(E911TCActivity.this, getResources().getString(R.string.enine_status_not_updated), Toast.LENGTH_SHORT).show();
                    }
                });
                // Reset E911 status to 0
                identity.setE911Status(0);
                identity.updateById(identity.getRowId());

                if(!identity.getWifiOnly()){
                    return;
                }
                setFromOutboundMobileData(true);
                SettingUtil.pendingIdentityId = 0;
                if (!isFinishing()) {
                    finish();
                }
            }


        } catch (Exception e) {
            SecureLog.error(TAG,"exception in e911StatusResponse : "+e.getMessage());
        }
    }

    // Result of the wifi-only call mechanism update
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCallMechanismSetIn(SyncPolicy policy) {
        if (identity.getWifiOnly() && policy != null && policy.enabled && policy.wifiOnly) {
            if (TextUtils.equals(policy.account, "0")) {
                SecureLog.info(TAG, "Wifi only responce is 0" + wifiOnlyUpdating);
                if (!wifiOnlyUpdating) {
                    if (identity != null && obDataStatus) {
                        identity.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));
                        identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                        identity.updateById(identity.getRowId());
                    }
                    setOutboundMobileDataFlag(true);
                    showToast(R.string.setting_wifi_only_success, 0);
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    setOutboundMobileDataFlag(true);
                    if (identity != null && obDataStatus) {
                        identity.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));
                        identity.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                        identity.updateById(identity.getRowId());
                    }
                    showToast(R.string.setting_wifi_only_success, 0);
                    SettingUtil.applyControlChange(settingActivity, SettingItem.E911NewAddress, null, false);
                    if (!isFinishing()) {
                        finish();
                    }
                }
            } else {
                // On failure a toast is shown with the second argument 1, where the success toast
                // uses 0. A wifi-only identity then restores outbound data and finishes.
                showToast(R.string.setting_wifi_only_failed, 1);
                if (!identity.getWifiOnly()) {
                    return;
                }
                setFromOutboundMobileData(true);
                SettingUtil.pendingIdentityId = 0;
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * The connection-error text is shown only when the code is non-zero and the message is null. A
     * non-zero code that comes with a message still shows that message as HTML.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTermsAndConditionsE911(ResultData ResponseData) {

        String str;

        if(ResponseData.code != 0 && ResponseData.message == null){ //Check body has any value or not along with response code
            SecureLog.info(TAG, "response is not 0 or body is null");
            str = getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            SecureLog.infoRedacted(TAG,str);
            // Guards against a ResultData arriving while no WebView is bound.
            if(webView == null)
                return;
            webView.loadDataWithBaseURL(null, str , "text/html; charset=utf-8", "utf-8", null);

        }else {
            SecureLog.info(TAG, "response is 0");
            if(webView == null)
                return;
            webView.loadDataWithBaseURL(null, ResponseData.message , "text/html; charset=utf-8", "utf-8", null);
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters first, so no further events reach a screen that is being destroyed.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        String inboundStr = String.valueOf(SettingPersist.getInboundRouting().fromMechanism(identity.getCallMechanismIn()));
        // Wifi-only is kept only when the outbound mechanism is 1, the inbound routing value is
        // "0" and wifi-only is already on. Otherwise a wifi-only flag left on is cleared and
        // saved.
        if(identity.getCallMechanismOut()==1 && inboundStr.equals("0") && identity.getWifiOnly()){
            SecureLog.info(TAG,"All the conditions are true so no need to change the wifi only value");
        }else{
            SecureLog.info(TAG,"Without doing any action,If application killed then we need to set the wifi value as false");
            if(identity.getWifiOnly()) {
                identity.setWifiOnly(false);
                identity.updateById(identity.getRowId());
            }
        }
        if (identity != null) {
            identity.close();
        }
        SecureLog.info(TAG,"ONDestroy() Called");
    }

    /**
     * Home repeats the back-button cleanup. The method returns true for every item without passing
     * it to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            SecureLog.info(TAG, "onOptionsItemSelected :" );
            setFromOutboundMobileData(true);
            SettingUtil.pendingIdentityId = 0;
            if (!isFinishing()) {
                finish();
            }

        }

        return true;
    }


    /**
     * Only coarse location is checked here. If it is still denied, a non-cancelable dialog's OK
     * button passes the result on to PermissionsUtil; otherwise the new-address setting opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if (requestCode == PermissionsUtil.REQUEST_LOCATION) {
            if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
                builder.setMessage(String.format(getResources().getString(R.string.calls_location), getResources().getString(R.string.alert)));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.settings_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                PermissionsUtil.onRequestPermissionsResult(E911TCActivity.this, requestCode, permissions, grantResults);
                            }
                        });
                builder.create().show();
            } else {
                openNewAddress();
            }
        }
    }

}
