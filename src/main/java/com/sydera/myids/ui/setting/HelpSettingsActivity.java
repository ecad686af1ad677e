/*
 * Builds the help and support settings screen as a vertical list of setting rows. onMAMCreate gets
 * the identity and template from the base class and stretches the control layout to full width
 * with wrapped height. It then makes the surrounding relative layout visible and fills it through
 * addSettingItems, where global-settings flags decide which optional rows appear. The static
 * identity and settingActivity fields are refreshed on each resume; settingActivity is cleared on
 * destroy only while it still points at this instance.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.control.item.CustomerCareItem;
import com.sydera.myids.ui.setting.control.item.EmptyHeadingSettingItem;
import com.sydera.myids.ui.setting.control.item.GrayHeadingSetting;
import com.sydera.myids.ui.setting.control.item.HelpCenter;
import com.sydera.myids.ui.setting.control.item.SettingSelectLabel;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.log.SecureLog;

public class HelpSettingsActivity extends SettingActivity {

    private static final String TAG = "HelpSettingsActivity";
    private RelativeLayout relativeControlLayout;
    private LinearLayout controlLayout;

    /**
     * Static, so it is shared by all instances and holds whatever the most recently created or
     * resumed instance loaded.
     */
    private static Identity identity;
    /**
     * Set after the rows are added. onMAMDestroy clears it only when it still refers to the
     * instance being destroyed, so destroying an older instance does not clear a newer one's
     * reference.
     */
    static SettingActivity settingActivity;
    private SettingTemplate template = SettingTemplate.Undefined;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        SecureLog.info(TAG, "OnCreate() called");
        identity = getIdentity4();
        template = getTemplateId();
        SecureLog.infoRedacted(TAG, "identity: " + identity.getName());

        controlLayout = (LinearLayout) findViewById(R.id.control_layout);
        relativeControlLayout = (RelativeLayout) findViewById(R.id.relative_control_layout);

        // Full width with wrapped height, so the control layout grows with the number of rows
        // added below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlLayout.setLayoutParams(params);
        relativeControlLayout.setVisibility(View.VISIBLE);


        addSettingItems(controlLayout);

        settingActivity = this;
    }

    /**
     * Rows are added in a fixed order: support heading, customer care, spacer, help center,
     * spacer, FAQ, then diagnostics if enabled, about us, the terms and privacy row unless hidden,
     * and privacy settings if GDPR is allowed. A gray filler closes the list.
     */
    private void addSettingItems(LinearLayout layout) {
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

        SettingItem item0 = SettingItem.Static;
        layout.addView(new GrayHeadingSetting(this, item0, R.string.contact_support));
        layout.addView(new CustomerCareItem(this, SettingItem.CustomerCare,
                R.layout.setting_customer_support));
        layout.addView(new EmptyHeadingSettingItem(this, item0, R.string.setting_empty_title));
        layout.addView(new HelpCenter(this, SettingItem.HelpCenter, R.layout.settings_help_center));
        layout.addView(new EmptyHeadingSettingItem(this, item0, R.string.setting_empty_title));
        layout.addView(new SettingSelectLabel(this, SettingItem.HelpFAQ, R.string.faq));

        // The diagnostics row appears only when client diagnostics are enabled in global settings.
        if(MyIDsApplication.getMainConfig().getGlobalSettings().isClientDiagnosticsEnabled()){
            layout.addView(new SettingSelectLabel(this, SettingItem.RunDiagnostics, R.string.settings_run_diagnostics_label_title));
        }
        layout.addView(new SettingSelectLabel(this, SettingItem.AboutUs, R.string.about_us));
        if (!gs.isHideTermsPrivacyPolicy()) {
            layout.addView(new SettingSelectLabel(this, SettingItem.TermsAndPrivacyPolicy, R.string.privacy_policy_str_spannable));
        }
        if (gs.getAllowGdpr()) {
            SecureLog.debug(TAG , " isGdprAllowed= "+ gs.getAllowGdpr());
            layout.addView(new SettingSelectLabel(this, SettingItem.PrivacySetting, R.string.privacy_settings));
        }
        // The filler is inflated with a null parent, so its root's layout_ attributes are not
        // applied; addView gives it the LinearLayout's default parameters instead.
        layout.addView(LayoutInflater.from(this)
                .inflate(R.layout.setting_full_grayout, null));
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(TAG, "onResume() called");
        identity = getIdentity4();
        template = getTemplateId();
        settingActivity = this;
        SecureLog.infoRedacted(TAG, "identity: " + identity.getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureLog.info(TAG, "onStop() called");
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        SecureLog.info(TAG, "onDestroy() called");
        if (settingActivity == this) {
            settingActivity = null;
        }
    }

}
