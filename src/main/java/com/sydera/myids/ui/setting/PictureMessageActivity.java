/*
 * Lets the user pick one of three picture auto-download modes, stored in GlobalSettings as the
 * ints 0, 1 and 2, using three check boxes that behave like a radio group. onMAMCreate binds the
 * boxes, calls updateSelection to mirror the stored value, and only then attaches the listeners,
 * so the initial marking saves nothing. When a box is checked, its listener clears the other two
 * and saves that box's value. When unchecking would leave no box checked, the listener checks the
 * box again.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.ThemeUtils;

import app.contact.GlobalSettings;

public class PictureMessageActivity extends SettingActivity {
	private final String logTag = "PictureMessageActivity";
	/**
	 * Stored values of the auto-download setting; the same ints are read in updateSelection and
	 * written by the listeners.
	 */
	private final int pictureSettingNever = 0;
	private final int pictureSettingWifiOnly = 1;
	private final int pictureSettingWifiPlusCellular = 2;
	private CheckBox neverCheckBox, wifiOnlyCheckBox, wifiPlusCellularCheckBox;
	/**
	 * Assigned by updateSelection and used by all three listeners to save, so updateSelection must
	 * run before any listener can fire.
	 */
	private GlobalSettings settings;


	/**
	 * set default view for Picture Message activity
	 */
	public PictureMessageActivity() {
		profileIconEnabled = false;
		setContentLayoutId(R.layout.activity_picture_messaging);
		theme = ThemeUtils.getNoActionBarTheme();
	}
	
	/**
	 * Reads the stored mode and checks only the matching box; a stored value other than 0, 1 or 2
	 * matches no branch and leaves the boxes as the layout set them.
	 */
	private void updateSelection() {
		settings = MyIDsApplication.getMainConfig().getSettings();
		int pictureSetting = settings.getAutoDownloadSettings();
		if (pictureSetting == pictureSettingNever) {
			neverCheckBox.setChecked(true);
			wifiOnlyCheckBox.setChecked(false);
			wifiPlusCellularCheckBox.setChecked(false);
			SecureLog.info(logTag, "Current picture message setting : Never");
		} else if (pictureSetting == pictureSettingWifiOnly) {
			neverCheckBox.setChecked(false);
			wifiPlusCellularCheckBox.setChecked(false);
			wifiOnlyCheckBox.setChecked(true);
			SecureLog.info(logTag, "Current picture message setting : wifionly");
		} else if (pictureSetting == pictureSettingWifiPlusCellular) {
			neverCheckBox.setChecked(false);
			wifiOnlyCheckBox.setChecked(false);
			wifiPlusCellularCheckBox.setChecked(true);
			SecureLog.info(logTag, "Current picture message setting : wifipluscellular");
		}
	}
	
	@SuppressWarnings("Deprecated")
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		setTheme(theme);
		String title = getResources().getString(R.string.settings_title_picturemessag);

		Toolbar toolbar = this.toolbar;
		if (toolbar != null) {
			toolbar.setTitle(title);
		}

		neverCheckBox = (CheckBox) this.findViewById(R.id.never);
		wifiOnlyCheckBox = (CheckBox) this.findViewById(R.id.wifionly);
		wifiPlusCellularCheckBox = (CheckBox) this.findViewById(R.id.wifipluscellular);
		updateSelection();
		neverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					SecureLog.info(logTag, "OnChecked Event is for ::" + neverCheckBox.getText() + "Checked Status is:" + isChecked);
					wifiOnlyCheckBox.setChecked(false);
					wifiPlusCellularCheckBox.setChecked(false);
					settings.saveAutoDownloadSettings(pictureSettingNever);
				} else {
					// An uncheck comes either from the user tapping the checked box or from
					// another listener clearing it; in the second case another box is already
					// checked and nothing happens. Example: tapping the checked Never box gives
					// isChecked false with both others false, so Never is checked again, this
					// listener reruns with true and saves 0 once more.
					if (!(wifiOnlyCheckBox.isChecked() || wifiPlusCellularCheckBox.isChecked())) {
						neverCheckBox.setChecked(true);
					}
				}
			}
		});

		wifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					SecureLog.info(logTag, "OnChecked Event is for ::" + wifiOnlyCheckBox.getText() + "Checked Status is:" + isChecked);
					neverCheckBox.setChecked(false);
					wifiPlusCellularCheckBox.setChecked(false);
					settings.saveAutoDownloadSettings(pictureSettingWifiOnly);
				} else {
					// Same guard as for Never, so at least one box stays checked.
					if (!(neverCheckBox.isChecked() || wifiPlusCellularCheckBox.isChecked())) {
						wifiOnlyCheckBox.setChecked(true);
					}
				}
			}
		});

		wifiPlusCellularCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					SecureLog.info(logTag, "OnChecked Event is for ::" +wifiPlusCellularCheckBox.getText() + "Checked Status is:" + isChecked);
					neverCheckBox.setChecked(false);
					wifiOnlyCheckBox.setChecked(false);
					wifiPlusCellularCheckBox.setChecked(true);
					settings.saveAutoDownloadSettings(pictureSettingWifiPlusCellular);
				} else {
					if (!(neverCheckBox.isChecked() || wifiOnlyCheckBox.isChecked())) {
						wifiPlusCellularCheckBox.setChecked(true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onMAMResume() {
		super.onMAMResume();
	}

}
