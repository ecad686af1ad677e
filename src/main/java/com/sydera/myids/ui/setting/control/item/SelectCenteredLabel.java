package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.view.View;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

/**
 * Centered label control that, when clicked, passes its identity ID on together with its control ID.
 */
public class SelectCenteredLabel extends LabelControl {

    //region Constants
    private static final String TAG = "SettingSelectCenteredLabel";
    //endregion

    //region Private Properties
    private int visibility2 = View.VISIBLE;
    //endregion


    /**
     * Initializes a new instance of the {@link SelectCenteredLabel} class.
     *
     * @param context   The application context.
     * @param item      The setting to bind to this control.
     * @param controlId The control ID to use for this control.
     */
    public SelectCenteredLabel(Context context, SettingItem item, int controlId) {
        // Uses the default centered-label layout; the overloads that take a layoutId let callers
        // supply their own.
        super(context, item, R.layout.setting_select_centered_label, controlId);
    }

    /**
     * Initializes a new instance of the {@link SelectCenteredLabel} class.
     *
     * @param context  The application context.
     * @param item     The setting to bind to this control.
     * @param layoutId The layout ID to use for this control.
     */
    public SelectCenteredLabel(Context context, SettingItem item, int layoutId, int controlId) {
        super(context, item, layoutId, controlId);
    }

    /**
     * Initializes a new instance of the {@link SelectCenteredLabel} class.
     *
     * @param context   The application context.
     * @param item      The setting to bind to this control.
     * @param controlId The control ID to use for this control.
     */
    public SelectCenteredLabel(Context context, SettingItem item, int controlId, boolean underline) {
        super(context, item, R.layout.setting_select_centered_label, controlId, underline);
    }

    /**
     * Initializes a new instance of the {@link SelectCenteredLabel} class.
     *
     * @param context  The application context.
     * @param item     The setting to bind to this control.
     * @param layoutId The layout ID to use for this control.
     */
    public SelectCenteredLabel(Context context, SettingItem item, int layoutId, int viewModelId, boolean underline) {
        super(context, item, layoutId, viewModelId, underline);
    }

    /**
     * Initializes a new instance of the {@link SelectCenteredLabel} class.
     *
     * @param identityId        Identity ID reported when this control is clicked.
     * @param context           The application context.
     * @param item              The setting to bind to this control.
     * @param layoutId          The layout ID to use for this control.
     */
    public SelectCenteredLabel(long identityId, Context context, SettingItem item, int layoutId, int controlIdentityId) {
        super(identityId, context, item, layoutId, controlIdentityId);
        // Kept here so the click handler reports this ID.
        this.identityId = identityId;
    }


    //region Events
    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        // Registered after the parent inflates the layout, so the whole control responds to
        // clicks.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.debug(TAG, "Clicked.");

                // Only positive IDs select an identity. Zero or negative IDs are still reported
                // below.
                if(identityId > 0){
                    activity.setIdentityId(identityId);
                }

                // Reports the ID as a decimal string, e.g. 42 becomes "42" and 0 becomes "0".
                activity.handleAction(getControlId(), "" + identityId);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // The base applies its own visibility through setVisibility, so the recorded one is kept.
        int recorded = visibility2;
        super.onAttachedToWindow();
        // Reapplies the visibility recorded before the label view existed.
        setVisibility(recorded);
    }

    @Override
    public void setVisibility(int visibility) {
        SecureLog.debug(TAG, "setVisibility :" + visibility);
        visibility2 = visibility;
        if (labelView != null) {
            labelView.setVisibility(visibility);
        }
    }



    //endregion

}
