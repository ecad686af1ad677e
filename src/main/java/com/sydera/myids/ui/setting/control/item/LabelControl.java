/*
 * Shows a single label text as a setting row. Most constructors take the text from a string
 * resource, one takes it as a plain string. Each resource-based constructor resolves the text
 * first and then calls inflateLayout. inflateLayout writes the text into the label view and greys
 * it when the control is disabled. Subclasses can read labelView and labelResId directly.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class LabelControl extends SettingBase {
    protected TextView labelView;
    /**
     * Set to -1 when the text was given directly rather than as a resource.
     */
    protected int labelResId = 0;
    private String labelText;

    public LabelControl(long subItemId, Context context, SettingItem item, int layoutId, int labelResId) {
        super(subItemId, context, item, layoutId);
        this.labelResId = labelResId;
        // getString throws Resources.NotFoundException for an unknown id, so labelResId must name
        // an existing string resource.
        this.labelText = getResources().getString(this.labelResId);
        inflateLayout(context);
    }

    public LabelControl(Context context, SettingItem item, int layoutId, int labelResId, int viewId) {
        super(context, item, layoutId, viewId);
        this.labelResId = labelResId;
        this.labelText = getResources().getString(this.labelResId);
        inflateLayout(context);
    }

    public LabelControl(Context context, SettingItem item, int layoutId, int labelResId) {
        super(context, item, layoutId);
        this.labelResId = labelResId;
        this.labelText = getResources().getString(this.labelResId);
        inflateLayout(context);
    }

    public LabelControl(Context context, SettingItem item, int labelResId) {
        super(context, item, R.layout.setting_label);
        this.labelResId = labelResId;
        this.labelText = getResources().getString(this.labelResId);
        inflateLayout(context);
    }

    public LabelControl(Context context, SettingItem item, int layoutId, int labelResId, boolean enabled) {
        super(context, item, layoutId, enabled);
        this.labelResId = labelResId;
        this.labelText = getResources().getString(this.labelResId);
        // Applied before inflateLayout so that its getEnabled check sees the requested state.
        setEnabled(enabled);
        inflateLayout(context);
    }

    public LabelControl(Context context, SettingItem item, int layoutId, String labelText) {
        super(context, item, layoutId);
        // No resource backs this text, and this constructor does not call inflateLayout.
        this.labelResId = -1;
        this.labelText = labelText;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        labelView = (TextView) findViewById(R.id.setting_item_label);
        // Layouts without a setting_item_label view are left without label text.
        if (labelView != null) {
            labelView.setText(labelText);

            // Only greys the text; an enabled control keeps the colour from its layout.
            if (!getEnabled()) {
                labelView.setTextColor(Color.GRAY);
            }

        }

    }
}
