/*
 * Hosts a ringtone setting for calls, texts or voicemail, chosen by the template id, and sets the
 * title from that id. On back it stops any playing ringtone and, when a ringtone URI is stored for
 * the current identity, sends it through PutSettingsProclet.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.RingtoneUtil;

public class RingtoneSettingActivity extends SettingActivity {
	@Override
	public void onBackPressed() {
		SettingTemplate settingId = getTemplateId();
		// While CallUtil reports enabled, back is ignored entirely: nothing is sent and
		// super.onBackPressed is not called, so the activity stays open.
		if (CallUtil.isEnabled())
			return;

		if (settingId == SettingTemplate.IdentityCallRingtone) {
			RingtoneUtil.stopRingTone();
			SettingItem settingItem = SettingItem.IdentityCallRingtone;
			String uri = SettingPersist.getIdentitySetting(settingItem,
					getIdentity4());
			if (!TextUtils.isEmpty(uri)) {
				PutSettingsProclet.startSettingChanged(
						MyIDsApplication.getContext(), settingItem, uri);
			}
		} else if (settingId == SettingTemplate.IdentityTextRingtone) {
			RingtoneUtil.stopRingTone();
			// The text template maps to the SMS ringtone setting item.
			SettingItem settingItem = SettingItem.IdentitySmsRingtone;
			String uri = SettingPersist.getIdentitySetting(settingItem,
					getIdentity4());
			if (!TextUtils.isEmpty(uri)) {
				PutSettingsProclet.startSettingChanged(
						MyIDsApplication.getContext(), settingItem, uri);
			}
		} else if (settingId == SettingTemplate.IdentityVMRingtone) {
			RingtoneUtil.stopRingTone();
			SettingItem settingItem = SettingItem.IdentityVmRingtone;
			String uri = SettingPersist.getIdentitySetting(settingItem,
					getIdentity4());
			if (!TextUtils.isEmpty(uri)) {
				PutSettingsProclet.startSettingChanged(
						MyIDsApplication.getContext(), settingItem, uri);
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		// Zero is only a starting value; each case that reaches setTitle replaces it.
		int stringId = 0;
		SettingTemplate settingId = getTemplateId();
		switch (settingId) {
		case IdentityTextRingtone:
			stringId = R.string.settings_message_notification;
			break;

		case IdentityCallRingtone:
			stringId = R.string.setting_voip_ringtone;
			break;
		case IdentityVMRingtone:
			stringId = R.string.settings_voicemail_notification;
			break;
		// Any other template leaves the title unset.
		default:
			return;
		}
		setTitle(stringId);
	}
}
