/*
 * Builds a labelled text-entry setting by passing the setting_label_edittext layout, the caller's
 * hint and input type, and fixed remaining arguments to EditTextSetting.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class EditTextControl extends EditTextSetting {
    public EditTextControl(Context context, SettingItem item, int hintId, int inputType) {
        super(context, R.layout.setting_label_edittext, item, -1, -1, hintId, inputType, false);
    }
}
