package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.view.View;

import com.sydera.myids.ui.setting.SettingItem;

import app.log.SecureLog;

/**
 * The customer care row of the help screen. A tap hands its control id to the settings activity,
 * which opens the customer care screen.
 */
public class CustomerCareItem extends SettingBase {

    private static final String TAG = "CustomerCareItem";

    public CustomerCareItem(Context context, SettingItem controlId, int layoutResId) {
        super(context, controlId, layoutResId);
        inflateLayout(context);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.debug(TAG, "Clicked.");
                activity.handleAction(getControlId(), "");
            }
        });
    }
}
