/*
 * Heading row that passes a fixed empty-heading layout and the given label resource to
 * LabelControl.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class EmptyHeadingSettingItem extends LabelControl 
{
	public EmptyHeadingSettingItem(Context context, SettingItem settingItem, int labelResId) 
	{
		super(context, settingItem, R.layout.setting_empty_heading_layout, labelResId);
	}
}
