/*
 * Shows a privacy switch whose checked state is the inverse of the stored GDPR suspended flag,
 * plus a disclaimer with a tappable terms link that opens AbtUsTermsAndConditionActivity. The
 * switch is held in a static field so setGdprSwitchChecked can turn it on from outside while an
 * instance holds it. Turning it off with a network connection opens a privacy alert; without a
 * connection the switch is forced back on and a toast is shown.
 */
package com.sydera.myids.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.AbtUsTermsAndConditionActivity;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids_vvm.sms.Utils;

public class PrivacySettingsActivity extends SettingActivity {

	String logTag = this.getClass().getSimpleName();

	private static SwitchCompat gdprSwitch;

	public PrivacySettingsActivity() {
		profileIconEnabled = false;
		setContentLayoutId(R.layout.settings_help_layout);
		theme = ThemeUtils.getNoActionBarTheme();
	}

	/**
	 * Does nothing when no instance holds the switch, for example after onMAMDestroy cleared it.
	 */
	public static void setGdprSwitchChecked() {
		if(gdprSwitch!=null) {
			gdprSwitch.setChecked(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!this.isFinishing()) {
			this.finish();
		}
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		setTheme(theme);
		String title = this.getResources().getString(R.string.privacy_settings);
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }

		gdprSwitch = findViewById(R.id.setting_item_switch);
		SecureLog.info(logTag, "GDPR Suspended state status: "+
				MyIDsApplication.getMainConfig().getSettings().getGdprSuspended());
		String gdprSuspendState = MyIDsApplication.getMainConfig().getSettings().getGdprSuspended();

		// A null or empty stored flag counts as not suspended, so the switch starts on; this runs
		// before the listener is attached, so the initial state opens no alert.
		if( gdprSuspendState == null || gdprSuspendState.isEmpty()){
			gdprSwitch.setChecked(true);
		}else {
			gdprSwitch.setChecked(!TypeUtils.parseBoolean(gdprSuspendState));
		}

		String terms_and_condition = getString(R.string.gdpr_terms_and_conditions);
		String allGDPR_Disclaimer = String.format(getString(R.string.gdpr_message_personel_settings), terms_and_condition);
		SpannableString spannableString = new SpannableString(allGDPR_Disclaimer);
		// The span covers the first occurrence of the terms text inside the formatted disclaimer;
		// LinkMovementMethod below is what makes the span respond to taps.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(PrivacySettingsActivity.this,
						AbtUsTermsAndConditionActivity.class);
				startActivity(intent);
			}
		}, allGDPR_Disclaimer.indexOf(terms_and_condition), allGDPR_Disclaimer.indexOf(terms_and_condition) + terms_and_condition
				.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView mTvGDPRContent = findViewById(R.id.gdpr_disclaimer);
		mTvGDPRContent.setText(spannableString);
		mTvGDPRContent.setMovementMethod(LinkMovementMethod.getInstance());

		gdprSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (Utils.isNetworkAvailable()) {
					if (!isChecked) {
						AlertUtil.showPrivacyAlert(PrivacySettingsActivity.this, 4);
					}
				} else {
					// Only an attempt to switch off is undone; switching on while offline keeps
					// the new state and just shows the toast.
					if (!isChecked)
						gdprSwitch.setChecked(!isChecked);
					Toast.makeText(PrivacySettingsActivity.this, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();
		// Clears the static reference only when it still points at this activity's view, so
		// destroying an older instance does not drop the switch of a newer one.
		if (gdprSwitch != null && gdprSwitch == findViewById(R.id.setting_item_switch)) {
			gdprSwitch = null;
		}
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		// Each resume shows the stored suspended flag, as onMAMCreate does.
		SwitchCompat currentSwitch = findViewById(R.id.setting_item_switch);
		String gdprSuspendState = MyIDsApplication.getMainConfig().getSettings().getGdprSuspended();
		// The listener is attached by now, so if this call changes the state it runs the listener
		// just as a user toggle would.
		currentSwitch.setChecked(gdprSuspendState == null || gdprSuspendState.isEmpty()
				|| !TypeUtils.parseBoolean(gdprSuspendState));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				SecureLog.info(logTag, "HomeButton Clicked in T&C page");
				onBackPressed();
				break;
		}

		// Every menu item is reported as handled, including ids other than home.
		return true;
	}
}
