/*
 * Settings row with a second line of text that comes from a resource id, a literal string, or the
 * value loaded from storage or a picker event. Every constructor inflates immediately. Because
 * useMessageHandler returns true, the base class loads the saved value on attach and keeps the sub
 * label updated.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class SettingSelectSubLabel extends SettingSelectLabel {

    private final int labelResId2;
    private final String subLabelText;

    private TextView subLabelView;

    public SettingSelectSubLabel(Context context, SettingItem controlId, int labelResId, int labelResId2) {
        super(context, controlId, R.layout.setting_select_sub_label, labelResId);
        this.labelResId2 = labelResId2;
        subLabelText = null;
        inflateLayout(context);
    }

    public SettingSelectSubLabel(Context context, SettingItem controlId, int labelResId, int labelResId2, int visibility) {
        super(context, controlId, R.layout.setting_select_sub_label, labelResId);
        // Visibility is stored by SettingBase and reapplied on attach.
        this.setVisibility(visibility);
        this.labelResId2 = labelResId2;
        subLabelText = null;
        inflateLayout(context);
    }

    public SettingSelectSubLabel(Context context, SettingItem controlId, int labelResId, int labelResId2, int visibility, boolean eable) {
        super(context, controlId, R.layout.setting_select_sub_label, labelResId, eable);
        this.setVisibility(visibility);
        this.labelResId2 = labelResId2;
        subLabelText = null;
        inflateLayout(context);
    }

    public SettingSelectSubLabel(Context context, SettingItem controlId, int labelResId, String subLabel) {

        super(context, controlId, R.layout.setting_select_sub_label, labelResId);

        this.subLabelText = subLabel;
        // A zero resource id makes inflateLayout fall back to the given string.
        this.labelResId2 = 0;
        inflateLayout(context);
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        this.subLabelView = (TextView) this.findViewById(R.id.setting_item_sub_label);
        // A resource id wins over the literal text; with neither, the layout's own text stays.
        if (labelResId2 > 0) {
            subLabelView.setText(getResources().getString(labelResId2));
        } else if (!TextUtils.isEmpty(this.subLabelText)) {
            subLabelView.setText(this.subLabelText);
        }
        this.subLabelView.setEnabled(getEnabled());
        if (!getEnabled())
            this.subLabelView.setTextColor(Color.GRAY);
    }

    @Override
    protected void onSettingLoad(String val) {
        super.onSettingLoad(val);

        // Null or empty values leave the current text, so an unsaved setting keeps its resource or
        // literal sub label.
        if (!TextUtils.isEmpty(val)) {
            subLabelView.setText(val);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Looked up again with a null check because setEnabled can run before inflation.
        subLabelView = (TextView) this.findViewById(R.id.setting_item_sub_label);
        if (subLabelView != null) {
            subLabelView.setEnabled(enabled);
            subLabelView.setTextColor(getEnabled() ? Color.BLACK : Color.GRAY);
        }
    }

    /**
     * Relies on subLabelView being set during inflation, which every constructor performs.
     */
    public void setSubLabel(String value){
        subLabelView.setText(value);
    }
}
