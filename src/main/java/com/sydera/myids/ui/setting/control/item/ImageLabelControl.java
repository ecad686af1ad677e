/*
 * Shows a label row with an optional sub-label and optional icon, built on SettingSelectLabel with
 * one of two layouts. Each constructor stores the sub-label source and icon, then calls
 * inflateLayout. inflateLayout chooses the sub-label text, greys it when disabled and shows the
 * icon if one was given. A loaded setting value or setSubLabel can later replace the sub-label
 * text, and setEnabled keeps its colour in step with the enabled state.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class ImageLabelControl extends SettingSelectLabel {
    /**
     * 0 means there is no resource; a positive id takes precedence over subLabelText.
     */
    private final int subLabelResId;
    private final String subLabelText;
    private TextView subLabelView;
    /**
     * At 0 the icon view keeps the visibility set by its layout.
     */
    private int iconResId = 0;
    private ImageView iconView;


    /**
     * For an icon with no sub-label, so the sub-label view ends up hidden.
     */
    public ImageLabelControl(int iconResId, Context context, SettingItem item, int labelResId) {
        super(context, item, R.layout.setting_image_label, labelResId);
        this.subLabelResId = 0;
        this.iconResId = iconResId;
        subLabelText = null;
        inflateLayout(context);
    }

    public ImageLabelControl(long subItemId, int iconResId, Context context, SettingItem item, int labelResId) {
        super(subItemId, context, item, R.layout.setting_image_label, labelResId);
        this.subLabelResId = 0;
        this.iconResId = iconResId;
        subLabelText = null;
        inflateLayout(context);
    }

    public ImageLabelControl(Context context, SettingItem item, int labelResId, int subLabelResId) {
        super(context, item, R.layout.setting_image_label, labelResId);
        this.subLabelResId = subLabelResId;
        subLabelText = null;
        inflateLayout(context);
    }

    /**
     * Uses the sub-label layout, with the sub-label taken from a string resource.
     */
    public ImageLabelControl(Context context, SettingItem item, int labelResId, int subLabelResId, int viewId) {
        super(context, item, R.layout.setting_select_sub_label, labelResId);
        setVisibility(viewId);
        this.subLabelResId = subLabelResId;
        subLabelText = null;
        inflateLayout(context);
    }

    public ImageLabelControl(Context context, SettingItem item, int labelResId, int subLabelResId, int viewId, boolean enabled) {
        super(context, item, R.layout.setting_select_sub_label, labelResId, enabled);
        setVisibility(viewId);
        this.subLabelResId = subLabelResId;
        subLabelText = null;
        inflateLayout(context);
    }

    /**
     * Here iconResId comes after labelResId, unlike the first two constructors where it comes
     * first.
     */
    public ImageLabelControl(Context context, SettingItem item, int labelResId, int iconResId, boolean enabled) {
        super(context, item, R.layout.setting_image_label, labelResId, enabled);
        subLabelResId = 0;
        subLabelText = null;
        this.iconResId = iconResId;
        inflateLayout(context);
    }

    /**
     * Shows plain text as the sub-label; a null or empty string hides the sub-label instead.
     */
    public ImageLabelControl(Context context, SettingItem item, int labelResId, String subLabelText) {
        super(context, item, R.layout.setting_select_sub_label, labelResId);

        this.subLabelText = subLabelText;
        subLabelResId = 0;
        inflateLayout(context);
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        subLabelView = (TextView) findViewById(R.id.setting_item_sub_label);
        String text;
        // Example: subLabelResId 0 with text "abc" shows "abc". Both absent sets the view to GONE.
        // A positive resource id shows that string and ignores any text.
        if (subLabelResId > 0) {
            text = getResources().getString(subLabelResId);
            subLabelView.setText(text);
        } else {
            if (TextUtils.isEmpty(subLabelText)) {
                this.subLabelView.setVisibility(View.GONE);
            } else {
                this.subLabelView.setText(subLabelText);
            }
        }
        subLabelView.setEnabled(getEnabled());

        // Only greys the sub-label here; the black enabled colour is set only by setEnabled.
        if (!getEnabled()) {
            subLabelView.setTextColor(Color.GRAY);
        }

        iconView = (ImageView) findViewById(R.id.setting_icon);
        // The icon is shown only when an id was given, so 0 leaves the layout's default in place.
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSettingLoad(String val) {

        super.onSettingLoad(val);

        // An empty loaded value keeps whatever sub-label inflateLayout set.
        if (!TextUtils.isEmpty(val)) {
            subLabelView.setText(val);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Looks the view up again and checks for null, so the call works even before inflateLayout
        // has assigned the field.
        subLabelView = (TextView) findViewById(R.id.setting_item_sub_label);

        if (subLabelView != null) {
            subLabelView.setEnabled(enabled);
            if (!getEnabled()) {
                subLabelView.setTextColor(Color.GRAY);
            } else {
                // Sets black explicitly, so a grey set while disabled does not remain after
                // re-enabling.
                subLabelView.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Needs inflateLayout to have run, since subLabelView is assigned there.
     */
    public void setSubLabel(String text) {
        subLabelView.setText(text);
    }
}
