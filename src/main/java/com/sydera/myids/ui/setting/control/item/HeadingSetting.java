/*
 * Shows a section heading from a title resource in the plain heading layout, and the label base
 * class does the rendering.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class HeadingSetting extends LabelControl {

    public HeadingSetting(Context context, SettingItem controlId, int title) {
        super(context, controlId, R.layout.setting_heading, title);
    }
}
