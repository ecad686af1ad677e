/*
 * Clickable settings row that, when tapped, hands its control id and identity id to the activity's
 * handleAction; when disabled, its label turns gray.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

import app.log.SecureLog;

public class SettingSelectLabel extends LabelControl {

    private static final String TAG = "SettingSelectLabel";

    /**
     * Stores identityId here as well so the click handler sees it.
     */
    public SettingSelectLabel(long identityId, Context context, SettingItem controlId, int layoutId, int labelRsrcId) {
        super(identityId, context, controlId, layoutId, labelRsrcId);
        this.identityId = identityId;
    }

    public SettingSelectLabel(Context context, SettingItem controlId, int labelRsrcId) {
        super(context, controlId, R.layout.setting_select_label, labelRsrcId);
    }

    public SettingSelectLabel(Context context, SettingItem controlId, int layoutResId, int labelRsrcId) {
        super(context, controlId, layoutResId, labelRsrcId);
    }

    public SettingSelectLabel(Context context, SettingItem controlId, int layoutResId, int labelResId, boolean enabled) {
        super(context, controlId, layoutResId, labelResId, enabled);
    }

    public SettingSelectLabel(Context context, SettingItem controlId, int labelResId, boolean enable) {
        super(context, controlId, R.layout.setting_select_label, labelResId, enable);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        // The listener covers the whole row, not only the label.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.debug(TAG,"Clicked.");
                // The identity is selected first only when one is set, but the id is always sent
                // as text: 42 becomes "42", and no identity becomes "0".
                if(identityId > 0){
                    activity.setIdentityId(identityId);
                }
                activity.handleAction(getControlId(), ""+identityId);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        TextView titleTxt = (TextView) findViewById(R.id.setting_item_label);
        // The label view is absent until the layout is inflated, so setting enabled before that
        // only stores the flag.
        if (titleTxt != null) {
            titleTxt.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        }
    }

}
