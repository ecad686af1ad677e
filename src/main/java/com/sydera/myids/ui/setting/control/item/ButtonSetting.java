/*
 * Shows a settings row with a label, an optional sub-label and a button, all with text from string
 * resources. The constructors store the resource ids before calling inflateLayout, because
 * inflateLayout reads them to fill the views it looks up. A button press passes this row's control
 * id to SettingUtil.handleAction, which does the work against the hosting activity.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingUtil;

public class ButtonSetting extends SettingBase {

	private int labelResId;
	private final int subLabelResId;
	private final int buttonResId;
	private TextView label;
	private TextView subLabel;
	private Button button;

	public ButtonSetting(Context context, SettingItem controlId, int labelResId, int subLabelResId,
	                     int buttonResId) {
		super(context, controlId, R.layout.setting_button);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		this.buttonResId = buttonResId;

		// This has to come after the field assignments above, because the override reads all three
		// resource ids.
		inflateLayout(context);
	}

	public ButtonSetting(Context context, SettingItem controlId, int labelResId, int subLabelResId,
	                     int buttonResId, int iden) {
		// Same as the constructor above, except that the extra iden value is also passed to the
		// base class.
		super(context, controlId, R.layout.setting_button, iden);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		this.buttonResId = buttonResId;

		inflateLayout(context);
	}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);

		this.label = (TextView) findViewById(R.id.setting_item_label);
		if (this.label != null) {
			String labelName = getResources().getString(labelResId);
			if (this.label != null) {
				this.label.setText(labelName);
			}
		}

		// Set text for the sub label
		this.subLabel = (TextView) findViewById(R.id.setting_item_sublabel);
		if (this.subLabel != null) {
			String subLabelName = getResources().getString(subLabelResId);
			if (this.subLabel != null) {
				this.subLabel.setText(subLabelName);

				// The sub-label text is always set, but the view is only made visible when a real
				// string is given; R.string.empty marks "no sub-label".
				if (this.subLabelResId != R.string.empty) {
					this.subLabel.setVisibility(View.VISIBLE);
				}
			}
		}

		// Set text for the button and bind the click handler
		this.button = (Button) findViewById(R.id.setting_item_button);
		if (this.button != null) {
			String buttonName = getResources().getString(buttonResId);
			this.button.setText(buttonName);
			this.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No extra values are passed here, so the action depends only on which control
					// was pressed.
					SettingUtil.handleAction(activity, getControlId(), null, null);
				}
			});
		}
	}
}
