/*
 * Shows a heading row in the grayed-out heading layout; the label base class renders the title
 * and, in the second constructor, a sublabel from resources.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class GrayHeadingSetting extends LabelControl {

    public GrayHeadingSetting(Context context, SettingItem controlId, int title) {
        super(context, controlId, R.layout.setting_heading_grayout, title);
    }

    public GrayHeadingSetting(Context context, SettingItem controlId, int title, int sublabel) {
        super(context, controlId, R.layout.setting_heading_grayout, title, sublabel);
    }

}
