/*
 * Shows a settings row built from the block-callers layout and adds no behaviour beyond the base
 * class.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class BlockCallerSetting extends SettingBase {

	private static final String TAG = "SettingBlockCallerListview";

	public BlockCallerSetting(Context context, SettingItem controlId) {
		// The layout id goes to the base class first, so inflateLayout can use it when it runs
		// next.
		super(context, controlId, R.layout.identity_block_callers_settings_layout);
		inflateLayout(context);
	}

	private void initEmpty() {
	}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);
	}

}
