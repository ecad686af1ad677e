/*
 * Shows contact settings for the current identity and keeps the Exchange sync controls in step
 * with contact imports. The activity registers itself with EventBus on resume and unregisters on
 * pause. While registered, a retry event disables the Exchange controls, an update event enables
 * them again and may refresh the identity's display name, and a cancel event refreshes the last
 * sync time. The sync time row only changes when the contact source is Exchange and the identity
 * allows Exchange.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.control.item.GrayHeadingSetting;
import com.sydera.myids.ui.setting.control.item.SettingBase;
import com.sydera.myids.ui.setting.control.item.SettingSelectLabel;
import com.sydera.myids.ui.setting.control.item.SettingSelectSubLabel;
import com.sydera.myids.util.DeviceUtil;

import app.log.SecureLog;
import app.contacts.events.EventPoster;
import app.contact.GlobalSettings;
import app.contacts.provider.ContactsSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingContactActivity extends SettingActivity {

    private static final String TAG = "SettingContactActivity";

    private GlobalSettings globalSettings;
    private TextView syncTimeText;
    private RelativeLayout exchangeLayout;

    /**
     * Missing controls are skipped, so callers can name settings that this screen does not show.
     */
    private void setControlEnabled(SettingItem id, boolean enable){
        SettingBase ctrl = (SettingBase) findControlById(id);
        if( ctrl != null )
            ctrl.setEnabled(enable);

    }

    /**
     * Sets the enabled state of four Exchange controls. Enabling first makes all three sync
     * controls visible, after which heading and interval visibility follow the flag. Credentials
     * are only shown or hidden when the identity does not allow Exchange contacts and modern auth
     * is off both globally and for the identity; otherwise they keep the visibility set earlier.
     */
    private void setExchangeControlsEnabled(boolean enable) {
        setControlEnabled(SettingItem.IdentityContactsUseGroup, enable);
        setControlEnabled(SettingItem.IdentityExchangeHeading, enable);
        setControlEnabled(SettingItem.IdentitySyncInterval, enable);
        setControlEnabled(SettingItem.IdentityExchangeCredentials, enable);

        if( enable ){
            setSyncControlsVisibility(View.VISIBLE);
        }

        SettingBase ctrl = (GrayHeadingSetting) findControlById(SettingItem.IdentityExchangeHeading);
        if (ctrl != null)
            ctrl.setVisibility(enable ? View.VISIBLE : View.GONE);
        ctrl = (SettingSelectSubLabel)findControlById(SettingItem.IdentitySyncInterval);
        if(ctrl!=null) {
            ctrl.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

        if (!MyIDsApplication.getCurrentIdentity().getContactsAllowExchange()
                && !MyIDsApplication.getMainConfig().getGlobalSettings().isModernAuthEnabled()
                && !MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()) {
                ctrl = (SettingSelectLabel) findControlById(SettingItem.IdentityExchangeCredentials);
                if (ctrl != null)
                    ctrl.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies one visibility to the Exchange heading, sync interval and credentials controls,
     * skipping any that are not present.
     */
    private void setSyncControlsVisibility(final int visibility)
    {
        SettingBase ctrl;
        SettingItem gish[] = {
            SettingItem.IdentityExchangeHeading,
            SettingItem.IdentitySyncInterval,
            SettingItem.IdentityExchangeCredentials};
        for(SettingItem dish : gish) {
            ctrl = (SettingBase)findControlById(dish);
            if (ctrl != null)
                ctrl.setVisibility(visibility);
        }
    }
    @Override
    public void onMAMCreate(Bundle savedInstanceState){
        super.onMAMCreate(savedInstanceState);
        // Read once here; updateSyncTime uses this reference for each later refresh.
        globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        bindViews();

    }

    private void bindViews(){
        // Get exchange layout
        exchangeLayout = (RelativeLayout) findViewById(R.id.settings_contact_exchange);
        syncTimeText = (TextView) findViewById(R.id.text_sync_time);
        updateSyncTime();
    }

    /**
     * Shows the current identity's display name in the third sub-label.
     */
    private void updateSubLabel(){
        TextView tv = (TextView)findViewById(R.id.setting_item_sublabel_3);
        tv.setText(MyIDsApplication.getCurrentIdentity().getDisplayName());
    }
    /**
     * Leaves the layout untouched when Exchange is not the current source or not allowed. Example:
     * with Exchange current and allowed, an empty sync time hides the row, and a non-empty one
     * shows it formatted by DeviceUtil.
     */
    private void updateSyncTime() {
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode() &&
                MyIDsApplication.getCurrentIdentity().getContactsAllowExchange()) {
            if (exchangeLayout != null) {
                if (!TextUtils.isEmpty(globalSettings.getSyncTime())) {
                    exchangeLayout.setVisibility(View.VISIBLE);
                    if (syncTimeText != null) {
                        syncTimeText.setText(DeviceUtil.formatDateTime(globalSettings.getSyncTime()));
                    }
                } else {
                    exchangeLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Guarded so a resume while still registered does not register twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartImport(final EventPoster.RetryEvent event){
        SecureLog.debug(TAG, "onStartImport");
        // The subscriber already runs on the main thread, so runOnUiThread runs the task straight
        // away.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setExchangeControlsEnabled(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopImport(final EventPoster.UpdateEvent event){
        SecureLog.debug(TAG, "onStopImport");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setExchangeControlsEnabled(true);
                // The name is refreshed only when Exchange is allowed or modern auth is on
                // globally or for the identity.
                if (MyIDsApplication.getCurrentIdentity().getContactsAllowExchange()
                        || MyIDsApplication.getMainConfig().getGlobalSettings().isModernAuthEnabled()
                        || MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()) {
                    updateSubLabel();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeSyncTime(EventPoster.CancelEvent event){
        updateSyncTime();
    }
}
