/*
 * Binds a stored true/false setting to a labelled CheckBox, loading its state in onSettingLoad and
 * saving each toggle back as "true" or "false".
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

import app.log.SecureLog;

public class CheckboxView extends SettingBase {
	private static final String TAG = "SettingCheckbox";
	private CheckBox checkBox;
	/**
	 * String resource used as the checkbox label. It must name a valid string, because
	 * inflateLayout looks it up whenever the checkbox is found.
	 */
	protected int labelResId = 0;

	public CheckboxView(Context context, SettingItem item, int labelResId)
	{
		super(context, item, R.layout.setting_checkbox);

		this.labelResId = labelResId;
		inflateLayout(context);
	}

	@Override
	protected boolean useMessageHandler() {
		return true;
	}

	@Override
	protected void inflateLayout(Context context)
	{
		super.inflateLayout(context);
		checkBox = (CheckBox)findViewById(R.id.setting_item_checkbox);
		if (checkBox != null) {
			String label = getResources().getString(labelResId);
			if (checkBox != null)
				checkBox.setText(label);
		}
	}

	@Override
	protected void onSettingLoad(String val)
	{
		SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + val);

		super.onSettingLoad(val);
		// Empty input means unchecked, and any text other than "true" (case ignored) also gives
		// false.
		boolean checked = TextUtils.isEmpty(val)?false:Boolean.parseBoolean(val);
		checkBox.setChecked(checked);
		// The listener is attached after setChecked so that restoring the stored state does not
		// save it back. Setting a new listener replaces any earlier one.
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SecureLog.debug(TAG, "onCheckedChanged() - " + checkBox.getText() + "  isChecked: " + String.valueOf(isChecked));
				saveValue(String.valueOf(isChecked));
			}
		});
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
}
