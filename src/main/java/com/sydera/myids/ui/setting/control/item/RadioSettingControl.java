/*
 * Shows one setting as a list of up to eight radio rows, each tied to a SettingItem and a numeric
 * value. The constructors fill index-keyed and value-keyed maps from parallel arrays, then call
 * inflateLayout, which binds the eight fixed rows, hides rows without a label and attaches click
 * handlers. A click leaves only that row checked, reports it through
 * SettingUtil.applyControlChange and saves the row's value as a decimal string, except for three
 * contacts-source items. onSettingLoad parses that string back to check a row.
 * ContactsSourceSetting events rewrite a row's sub-label.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingUtil;
import com.sydera.myids.ui.setting.SettingItem;

import app.contacts.events.ContactsSourceSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RadioSettingControl extends SettingBase {
    private static final String TAG = "SettingRadio";
    /**
     * Row index to label string resource; rows without an entry are hidden.
     */
    private final HashMap<Integer, Integer> radioButtonIds = new HashMap();
    /**
     * Row index to sub-label string resource; for the same index it wins over subLabelTexts.
     */
    private final HashMap<Integer, Integer> subLabelIds = new HashMap();
    private final HashMap<Integer, String> subLabelTexts = new HashMap();
    private final HashMap<Integer, SettingItem> controlIdsByIndex = new HashMap();
    /**
     * Value number to SettingItem. The stored setting is one of these keys as a string: with
     * valueIds {0, 5} for items {A, B}, selecting B saves "5". When two items share a value, the
     * later item replaces the earlier one.
     */
    private final HashMap<Integer, SettingItem> controlIdsByValue = new HashMap();
    private final List<LinearLayout> rowLayouts = new ArrayList();
    /**
     * Filled in inflateLayout; lookups by SettingItem drive checking and unchecking.
     */
    private final HashMap<SettingItem, RadioButton> buttonsByControl = new HashMap();
    private final HashMap<SettingItem, TextView> subLabelsByControl = new HashMap();
    private final List<TextView> subLabels = new ArrayList();
    private RadioGroup radioGroup;
    /**
     * Assigned only in onSettingLoad, so it stays Unknown until a non-empty value is loaded.
     */
    private SettingItem selectedControl = SettingItem.Unknown;
    /**
     * Per-row enabled flags. They are null with the first constructor, and rows past the array's
     * end keep their default enabled state and alpha.
     */
    private boolean[] enabledFlags;

    /**
     * Each constructor requires the control, value and label arrays to have equal length and
     * throws AssertionError otherwise. It calls inflateLayout only after the maps are filled,
     * because inflateLayout reads them. Longer arrays are accepted, but only eight rows exist.
     * This constructor takes sub-labels as resource ids and is the only one that registers with
     * EventBus at once; onAttachedToWindow checks isRegistered so it does not register twice.
     */
    public RadioSettingControl(Context context, SettingItem controlId, SettingItem[] settingControlIds, int[] valueIds, int[] iRsrcIds, int[] iSubLabelRsrcIds) {
        super(context, controlId, R.layout.setting_radio);
        EventBus.getDefault().register(this);
        if (settingControlIds.length != valueIds.length) {
            throw new AssertionError("The settingControlIds length must match the valueIds");
        } else if (settingControlIds.length == iRsrcIds.length) {
            int i;
            for (i = 0; i < settingControlIds.length; i++) {
                this.controlIdsByIndex.put(i, settingControlIds[i]);
                this.controlIdsByValue.put(valueIds[i], settingControlIds[i]);
            }
            for (i = 0; i < iRsrcIds.length; i++) {
                this.radioButtonIds.put(i, iRsrcIds[i]);
            }
            // The sub-label array is not length-checked; indexes it does not cover just get no
            // sub-label.
            for (i = 0; i < iSubLabelRsrcIds.length; i++) {
                this.subLabelIds.put(i, iSubLabelRsrcIds[i]);
            }
            inflateLayout(context);
        } else {
            throw new AssertionError("The settingControlIds length must match the rsrcIds");
        }
    }

    /**
     * Like the first constructor, but with literal sub-label texts and per-row enabled flags.
     */
    public RadioSettingControl(Context context, SettingItem controlId, SettingItem[] settingControlIds, int[] valueIds, int[] iRsrcIds, String[] sSubLabelTexts, boolean[] bMultValues) {
        super(context, controlId, R.layout.setting_radio);
        if (settingControlIds.length != valueIds.length) {
            throw new AssertionError("The settingControlIds length must match the valueIds");
        } else if (settingControlIds.length == iRsrcIds.length) {
            int i;
            for (i = 0; i < settingControlIds.length; i++) {
                this.controlIdsByIndex.put(i, settingControlIds[i]);
                this.controlIdsByValue.put(valueIds[i], settingControlIds[i]);
            }
            for (i = 0; i < iRsrcIds.length; i++) {
                this.radioButtonIds.put(i, iRsrcIds[i]);
            }
            for (i = 0; i < sSubLabelTexts.length; i++) {
                this.subLabelTexts.put(i, sSubLabelTexts[i]);
            }
            this.enabledFlags = bMultValues;
            inflateLayout(context);
        } else {
            throw new AssertionError("The settingControlIds length must match the rsrcIds");
        }
    }

    /**
     * Same again, with an extra int passed to SettingBase.
     */
    public RadioSettingControl(Context context, SettingItem controlId, SettingItem[] settingControlIds, int[] valueIds, int[] iRsrcIds, String[] sSubLabelTexts, boolean[] bMultValues, int flags) {
        super(context, controlId, R.layout.setting_radio, flags);
        if (settingControlIds.length != valueIds.length) {
            throw new AssertionError("The settingControlIds length must match the valueIds");
        } else if (settingControlIds.length == iRsrcIds.length) {
            int i;
            for (i = 0; i < settingControlIds.length; i++) {
                this.controlIdsByIndex.put(i, settingControlIds[i]);
                this.controlIdsByValue.put(valueIds[i], settingControlIds[i]);
            }
            for (i = 0; i < iRsrcIds.length; i++) {
                this.radioButtonIds.put(i, iRsrcIds[i]);
            }
            for (i = 0; i < sSubLabelTexts.length; i++) {
                this.subLabelTexts.put(i, sSubLabelTexts[i]);
            }
            this.enabledFlags = bMultValues;
            inflateLayout(context);
        } else {
            throw new AssertionError("The settingControlIds length must match the rsrcIds");
        }
    }

    /**
     * Same again, with an extra boolean passed to SettingBase.
     */
    public RadioSettingControl(Context context, SettingItem controlId, SettingItem[] settingControlIds, int[] valueIds, int[] iRsrcIds, String[] sSubLabelTexts, boolean[] bMultValues, boolean bFlag) {
        super(context, controlId, R.layout.setting_radio, bFlag);
        if (settingControlIds.length != valueIds.length) {
            throw new AssertionError("The settingControlIds length must match the valueIds");
        } else if (settingControlIds.length == iRsrcIds.length) {
            int i;
            for (i = 0; i < settingControlIds.length; i++) {
                this.controlIdsByIndex.put(i, settingControlIds[i]);
                this.controlIdsByValue.put(valueIds[i], settingControlIds[i]);
            }
            for (i = 0; i < iRsrcIds.length; i++) {
                this.radioButtonIds.put(i, iRsrcIds[i]);
            }
            for (i = 0; i < sSubLabelTexts.length; i++) {
                this.subLabelTexts.put(i, sSubLabelTexts[i]);
            }
            this.enabledFlags = bMultValues;
            inflateLayout(context);
        } else {
            throw new AssertionError("The settingControlIds length must match the rsrcIds");
        }
    }

    /**
     * Returns the key of the first entry whose value equals targetValue, in HashMap iteration
     * order, or Unknown if none matches.
     */
    private SettingItem findControlByValue(HashMap<SettingItem, Integer> controlIds, int targetValue) {
        for (Map.Entry<SettingItem, Integer> entry : controlIds.entrySet()) {
            if (entry.getValue().equals(Integer.valueOf(targetValue))) {
                return entry.getKey();
            }
        }
        return SettingItem.Unknown;
    }

    /**
     * Reverse lookup: returns the key whose value is targetControl, as a string, or null when the
     * item is absent. If one item sits under several values, HashMap iteration order decides which
     * key is returned.
     */
    private String findKeyForControl(HashMap<Integer, SettingItem> controlIds, SettingItem targetControl) {
        for (Map.Entry<Integer, SettingItem> entry : controlIds.entrySet()) {
            if (entry.getValue().equals(targetControl)) {
                return String.valueOf(entry.getKey());
            }
        }
        return null;
    }

    private void uncheckAll() {
        for (Map.Entry<SettingItem, RadioButton> entry : this.buttonsByControl.entrySet()) {
            entry.getValue().setChecked(false);
        }
    }

    /**
     * Unchecks every button whose tag is not controlId and leaves the chosen one as it is. The
     * comparison is by reference, which works because SettingItem is an enum.
     */
    private void selectOnly(SettingItem controlId) {
        for (Map.Entry<SettingItem, RadioButton> entry : this.buttonsByControl.entrySet()) {
            RadioButton buttonView = entry.getValue();
            if (controlId != ((SettingItem) buttonView.getTag())) {
                buttonView.setChecked(false);
            }
        }
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    /**
     * Binds row i to the i-th layout, button and sub-label id. Rows past the supplied items get a
     * null tag, so their click handlers do nothing, and they are hidden because they have no label
     * resource.
     */
    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        this.radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        int[] layoutIDs = new int[]{R.id.rb_layout_1, R.id.rb_layout_2, R.id.rb_layout_3, R.id.rb_layout_4, R.id.rb_layout_5, R.id.rb_layout_6, R.id.rb_layout_7, R.id.rb_layout_8};
        int[] radioButtonIDs = new int[]{R.id.radio_button_1, R.id.radio_button_2, R.id.radio_button_3, R.id.radio_button_4, R.id.radio_button_5, R.id.radio_button_6, R.id.radio_button_7, R.id.radio_button_8};
        int[] subLabelIDs = new int[]{R.id.setting_item_sublabel_1, R.id.setting_item_sublabel_2, R.id.setting_item_sublabel_3, R.id.setting_item_sublabel_4, R.id.setting_item_sublabel_5, R.id.setting_item_sublabel_6, R.id.setting_item_sublabel_7, R.id.setting_item_sublabel_8};
        int i;
        for (i = 0; i < 8; i++) {
            LinearLayout layout = (LinearLayout) findViewById(layoutIDs[i]);
            RadioButton radioButton = (RadioButton) findViewById(radioButtonIDs[i]);
            SettingItem controlId = this.controlIdsByIndex.get(i);
            // When a row has a flag, a disabled control disables it. A row whose own flag is false
            // is also dimmed to half alpha; setEnabled never changes alpha.
            if (!(this.enabledFlags == null || i >= this.enabledFlags.length)) {
                boolean bIsEnabled = this.enabledFlags[i];
                if (getEnabled()) {
                    radioButton.setEnabled(bIsEnabled);
                    layout.setEnabled(bIsEnabled);
                } else {
                    radioButton.setEnabled(false);
                    layout.setEnabled(false);
                }
                if (!bIsEnabled) {
                    radioButton.setAlpha(0.5f);
                    layout.setAlpha(0.5f);
                }
            }
            // The tag carries the row's SettingItem to the click handlers.
            radioButton.setTag(controlId);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A clicked RadioButton checks itself, and selectOnly then clears the others.
                    SettingItem controlId = (SettingItem) v.getTag();
                    if (controlId != null) {
                        RadioSettingControl.this.selectOnly(controlId);
                        // The change notification and the save both use the row's value key from
                        // controlIdsByValue, such as "5" for B above.
                        SettingUtil.applyControlChange(RadioSettingControl.this.activity, RadioSettingControl.this.getControlId(), RadioSettingControl.this.findKeyForControl(RadioSettingControl.this.controlIdsByValue, controlId), false);
                        // For the three contacts-source items the change is reported but this
                        // control does not store their value.
                        switch (controlId) {
                            case IdentityContactsUseMovius:
                            case IdentityContactsUseExchange:
                            case IdentityContactsUseNative:
                                return;
                            default:
                                RadioSettingControl.this.saveValue(RadioSettingControl.this.findKeyForControl(RadioSettingControl.this.controlIdsByValue, controlId));
                                return;
                        }
                    }
                }
            });
            // Keyed by SettingItem, so an item listed at two indexes keeps only the later button.
            this.buttonsByControl.put(this.controlIdsByIndex.get(i), radioButton);
            if (this.radioButtonIds.get(i) != null) {
                radioButton.setText(this.radioButtonIds.get(Integer.valueOf(i)).intValue());
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
            layout.setTag(controlId);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingItem controlId = (SettingItem) v.getTag();
                    if (controlId != null) {
                        // A row click has to check its button itself, because the click lands on
                        // the layout rather than on the button.
                        RadioButton radioButton = RadioSettingControl.this.buttonsByControl.get(controlId);
                        if (radioButton != null) {
                            radioButton.setChecked(true);
                        }
                        RadioSettingControl.this.selectOnly(controlId);
                        SettingUtil.applyControlChange(RadioSettingControl.this.activity, RadioSettingControl.this.getControlId(), RadioSettingControl.this.findKeyForControl(RadioSettingControl.this.controlIdsByValue, controlId), false);
                        switch (controlId) {
                            case IdentityContactsUseMovius:
                            case IdentityContactsUseExchange:
                            case IdentityContactsUseNative:
                                return;
                            default:
                                RadioSettingControl.this.saveValue(RadioSettingControl.this.findKeyForControl(RadioSettingControl.this.controlIdsByValue, controlId));
                                return;
                        }
                    }
                }
            });
            this.rowLayouts.add(layout);
        }
        // Second pass for sub-labels: a resource id wins, otherwise non-empty text is set,
        // otherwise the layout's own text stays.
        for (i = 0; i < 8; i++) {
            TextView label = (TextView) findViewById(subLabelIDs[i]);
            this.subLabels.add(label);
            Integer rsrcId = this.subLabelIds.get(i);
            SettingItem controlId = this.controlIdsByIndex.get(i);
            // Keyed by SettingItem, so setSubTitle and getSubLabelMap can find a row's sub-label
            // by item.
            this.subLabelsByControl.put(controlId, label);
            if (rsrcId != null) {
                label.setText(rsrcId.intValue());
            } else {
                String subLabelText = this.subLabelTexts.get(i);
                if (!TextUtils.isEmpty(subLabelText)) {
                    label.setText(subLabelText);
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by callers affect this control.
     */
    public HashMap<SettingItem, TextView> getSubLabelMap() {
        return this.subLabelsByControl;
    }

    /**
     * Expects val to be a decimal value key; Integer.parseInt throws NumberFormatException on
     * anything else. All buttons are unchecked first, then the matching one is checked, so "5"
     * checks B. An empty val leaves the current checks alone.
     */
    @Override
    protected void onSettingLoad(String val) {
        super.onSettingLoad(val);
        if (!TextUtils.isEmpty(val)) {
            uncheckAll();
            this.selectedControl = this.controlIdsByValue.get(Integer.parseInt(val));
            RadioButton button = this.buttonsByControl.get(this.selectedControl);
            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Checks the button for controlId and unchecks the rest, without calling applyControlChange or
     * saving. An item with no row unchecks every button.
     */
    public void selectControl(SettingItem controlId, boolean saveValue) {
        RadioButton button = this.buttonsByControl.get(controlId);
        if (button != null) {
            button.setChecked(true);
        }
        selectOnly(controlId);
    }

    /**
     * Linear search by reference; returns null when the item has no row.
     */
    public RadioButton getButtonFor(SettingItem controlId) {
        for (Map.Entry<SettingItem, RadioButton> entry : this.buttonsByControl.entrySet()) {
            if (controlId == entry.getKey()) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Unlike inflateLayout, this also toggles sub-labels, but it never touches alpha. Rows without
     * an enabled flag, which is every row when the flags are null, are left as they are.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        int[] layoutIDs = new int[]{R.id.rb_layout_1, R.id.rb_layout_2, R.id.rb_layout_3, R.id.rb_layout_4, R.id.rb_layout_5, R.id.rb_layout_6, R.id.rb_layout_7, R.id.rb_layout_8};
        int[] radioButtonIDs = new int[]{R.id.radio_button_1, R.id.radio_button_2, R.id.radio_button_3, R.id.radio_button_4, R.id.radio_button_5, R.id.radio_button_6, R.id.radio_button_7, R.id.radio_button_8};
        int[] subLabelIDs = new int[]{R.id.setting_item_sublabel_1, R.id.setting_item_sublabel_2, R.id.setting_item_sublabel_3, R.id.setting_item_sublabel_4, R.id.setting_item_sublabel_5, R.id.setting_item_sublabel_6, R.id.setting_item_sublabel_7, R.id.setting_item_sublabel_8};
        for (int i = 0; i < 8; i++) {
            LinearLayout layout = (LinearLayout) findViewById(layoutIDs[i]);
            RadioButton radioButton = (RadioButton) findViewById(radioButtonIDs[i]);
            TextView subLabel = (TextView) findViewById(subLabelIDs[i]);
            if (!(this.enabledFlags == null || i >= this.enabledFlags.length)) {
                boolean bIsEnabled = this.enabledFlags[i];
                if (isEnabled) {
                    radioButton.setEnabled(bIsEnabled);
                    layout.setEnabled(bIsEnabled);
                    subLabel.setEnabled(bIsEnabled);
                } else {
                    radioButton.setEnabled(isEnabled);
                    layout.setEnabled(isEnabled);
                    subLabel.setEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so view text can be set directly. The event's value replaces
     * the sub-label of the row whose item is event.source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setSubTitle(ContactsSourceSetting event) {
        for (Map.Entry<SettingItem, TextView> entry : this.subLabelsByControl.entrySet()) {
            if (entry.getKey() == event.source) {
                TextView label = entry.getValue();
                if (label != null) {
                    label.setText(event.value);
                }
            }
        }
    }

    /**
     * Registers again after a detach; the isRegistered check is needed because EventBus throws
     * when an object registers twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters on detach, so events are not delivered while the view is off the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }
}
