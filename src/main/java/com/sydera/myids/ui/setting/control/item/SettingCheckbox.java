/*
 * Shows a labelled checkbox row whose value is loaded as a "true"/"false" string and, once
 * checked, is saved with saveValue and passed to activity.handleAction. The change listener and
 * the row's click listener share two flags. touched is set by the touch listeners on the box and
 * the row and cleared at the end of each handler. otherCheckBox decides whether an uncheck may
 * stand. Checking is refused with a toast while the network is unreachable, and
 * syncInboundCheckboxes sets three sibling checkboxes, found through the activity, to match
 * SettingUtil.inboundSetting.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingUtil;

public class SettingCheckbox extends SettingBase
{

    private static final String TAG = "SettingCheckboxInbound";
    protected CheckBox checkBox;
    protected LinearLayout mainLayout;
    private TextView labelView;
    /**
     * While true, every uncheck in a non-compact row is turned back into a check; when false, the
     * next uncheck that no touch preceded stands and flips this back to true.
     */
    public boolean otherCheckBox = true;
    /**
     * Set by the touch listeners before the tap's click or toggle is handled, so the handlers can
     * tell a user tap from a setChecked call made in code; both handlers clear it.
     */
    public boolean touched = false;
    private final int labelRes;
    private final int valueRes;

    @Override
    protected boolean isCompact()
    {
        return false;
    }

    public SettingCheckbox(Context context, SettingItem control, int labelRes, int valueRes)
    {
        super(context, control, R.layout.setting_checkbox_label_new);

        this.labelRes = labelRes;
        this.valueRes = valueRes;

        // Runs after the fields are assigned because inflateLayout reads labelRes to set the label
        // text.
        inflateLayout(context);
    }

    // Brings the three inbound checkboxes in line with SettingUtil.inboundSetting.
    private void syncInboundCheckboxes()
    {
        // Each lookup is cast to SettingCheckbox, so every id must resolve to one; a null result
        // throws at its first isChecked call.
        SettingCheckbox mobileDataBox = (SettingCheckbox) activity.findControlById(SettingItem.InboundMobileData);
        SettingCheckbox minutesBox = (SettingCheckbox) activity.findControlById(SettingItem.InboundMinutes);
        SettingCheckbox tryDataBox = (SettingCheckbox) activity.findControlById(SettingItem.TryDataOtherwiseMinutes);
        SecureLog.info(TAG, "SettingUtil.inboundSetting: " + SettingUtil.inboundSetting);
        int inboundSetting = SettingUtil.inboundSetting;
        // Value 1 leaves only the minutes box checked, 2 only the try-data box, and any other
        // value, 0 included, only the mobile-data box.
        if (inboundSetting == 1)
        {
            // Each setChecked is guarded by the current state, so only boxes that actually change
            // fire their change listeners; an uncheck made here stands only if that box's
            // otherCheckBox is false.
            if (mobileDataBox.isChecked())
                mobileDataBox.setChecked(false);
            if (!minutesBox.isChecked())
                minutesBox.setChecked(true);
            if (tryDataBox.isChecked())
                tryDataBox.setChecked(false);
        }
        else if (inboundSetting == 2)
        {
            if (mobileDataBox.isChecked())
                mobileDataBox.setChecked(false);
            if (minutesBox.isChecked())
                minutesBox.setChecked(false);
            if (!tryDataBox.isChecked())
                tryDataBox.setChecked(true);
        }
        else
        {
            if (!mobileDataBox.isChecked())
                mobileDataBox.setChecked(true);
            if (minutesBox.isChecked())
                minutesBox.setChecked(false);
            if (tryDataBox.isChecked())
                tryDataBox.setChecked(false);
        }
    }

    @Override
    protected boolean useMessageHandler()
    {
        return true;
    }

    //res/layout/setting_checkbox_label_new.xml
    @Override
    protected void inflateLayout(Context context)
    {
        super.inflateLayout(context);

        checkBox = (CheckBox) findViewById(R.id.setting_item_checkbox);

        mainLayout = (LinearLayout) findViewById(R.id.settings_item_main_layout);


        labelView = (TextView) findViewById(R.id.setting_item_label);
        if (labelView != null)
        {
            String labelString = getResources().getString(labelRes);
            if (labelView != null)
                labelView.setText(labelString);
        }
    }


    public boolean getOtherCheckBox()
    {
        SecureLog.info(TAG, "previousCheckboxStatus" + (otherCheckBox));

        return otherCheckBox;
    }

    public void setOtherCheckBox(boolean otherCheckBox1)
    {
        otherCheckBox = otherCheckBox1;
    }

    @Override
    protected void onSettingLoad(final String val)
    {
        SecureLog.info(TAG, "onSettingLoad()- " + toString() + "  val: " + val);

        super.onSettingLoad(val);

        // Null or empty input counts as unchecked; otherwise Boolean.parseBoolean gives true only
        // for "true" in any letter case, so "1" or "yes" load as unchecked.
        boolean checked = TextUtils.isEmpty(val) ? false : Boolean.parseBoolean(val);

        // Set before the listeners below are attached, so on the first load the stored value is
        // shown without being saved or sent back to the activity.
        checkBox.setChecked(checked);

        // Returning false leaves the event unconsumed, so the box still toggles normally after
        // touched is set.
        checkBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touched = true;
                return false;
            }
        });

        //layout on touch listener
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touched = true;
                return false;
            }
        });


        //check box on check changed listener

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {

                SecureLog.info(TAG, "onCheckedChanged() - " + checkBox.getText() + "  isChecked: "
                        + String.valueOf(isChecked));
                SecureLog.info(TAG, "ControllID is ::" + getControlId());


                String valueChecked;

                if (isChecked)
                {
                    SecureLog.info(TAG, "Changing switch mode");
                    if (!isCompact())
                    {
                        // isReadOnly always returns true in this class, so the check is refused
                        // exactly when the network is unavailable; returning before saveValue
                        // means nothing is stored or dispatched.
                        if (isReadOnly() && !com.sydera.myids_vvm.sms.Utils.isNetworkAvailable())
                        {
                            Toast.makeText(activity, R.string.setting_network_unreachable, Toast.LENGTH_LONG).show();
                            checkBox.setChecked(!isChecked);
                            otherCheckBox = true;

                            return;
                        }
                    } else
                    {
                        if (isReadOnly() && !com.sydera.myids_vvm.sms.Utils.isNetworkAvailable())
                        {
                            Toast.makeText(activity, R.string.setting_network_unreachable, Toast.LENGTH_LONG).show();
                            compoundButton.setChecked(!isChecked);
                            return;

                        }
                    }

                    // Only the checked state is saved and dispatched here, so the value written is
                    // always "true".
                    valueChecked = String.valueOf(isChecked);
                    saveValue(valueChecked);
                    activity.handleAction(getControlId(), String.valueOf(isChecked));
                }
                else
                {
                    if (!isCompact())
                    {
                        SecureLog.info(TAG, "Switch already checked, unched is not possible");

                        // An uncheck stands only when otherCheckBox is false and no touch preceded
                        // it, as with a call from syncInboundCheckboxes, and that also resets
                        // otherCheckBox to true. A touched uncheck, or any uncheck while
                        // otherCheckBox is true, is reversed.
                        if (getOtherCheckBox() == false)
                        {

                            SecureLog.info(TAG, "If condition");

                            if (touched == false)
                            {
                                // The box is already unchecked here, so this call changes nothing
                                // and fires no listener.
                                checkBox.setChecked(false);
                                otherCheckBox = true;
                            }
                            else
                            {
                                checkBox.setChecked(true);
                            }
                        }
                        else
                        {
                            SecureLog.info(TAG, "else condition");
                            // Re-checking fires this listener again with isChecked true, which
                            // runs the network test and saves and dispatches "true" once more.
                            checkBox.setChecked(true);
                        }
                    }

                }
                // Cleared after every change so a later change made in code is not mistaken for a
                // tap.
                touched = false;

            }



        });

        mainLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                SecureLog.info(TAG, "Layout clicked");


                // A touch click on an already checked row leaves it checked: touched is set by the
                // row's touch listener, so the inner branches reach setChecked(true), which does
                // nothing on a checked box.
                if (checkBox.isChecked())
                {
                    SecureLog.info(TAG, "Check box is already checked true");
                    if (!isCompact())
                    {
                        SecureLog.info(TAG, "Switch already checked, unched is not possible");

                        if (getOtherCheckBox() == false)
                        {
                            if (touched == false)
                            {
                                checkBox.setChecked(false);
                                otherCheckBox = true;
                            }
                            else
                            {
                                checkBox.setChecked(true);
                            }
                        }
                        else
                        {
                            checkBox.setChecked(true);
                        }

                    }
                }
                else
                {

                    SecureLog.info(TAG, "Check box is already checked false");
                    SecureLog.info(TAG, "Changing switch mode");
                    if (!isCompact())
                    {
                        if (isReadOnly() && !com.sydera.myids_vvm.sms.Utils.isNetworkAvailable())
                        {
                            Toast.makeText(activity, R.string.setting_network_unreachable, Toast.LENGTH_LONG).show();
                            // The box is already unchecked, so this call fires no listener and the
                            // stored value is left as it was.
                            checkBox.setChecked(false);
                            otherCheckBox = true;
                            return;
                        }
                    }
                    else
                    {
                        if (isReadOnly() && !com.sydera.myids_vvm.sms.Utils.isNetworkAvailable())
                        {
                            Toast.makeText(activity, R.string.setting_network_unreachable, Toast.LENGTH_LONG).show();
                            checkBox.setChecked(false);
                            return;

                        }
                    }

                    // Always true, because this branch runs only when the box is unchecked.
                    boolean isChecked = !checkBox.isChecked();
                    // This fires the change listener, which saves and sends the value.
                    checkBox.setChecked(isChecked);

                }
                touched = false;
            }
        });
    }

    /**
     * Returning true makes every check attempt, from the box or the row, depend on network
     * availability.
     */
    @Override
    protected boolean isReadOnly()
    {
        return true;
    }

    public boolean isChecked()
    {
        return checkBox.isChecked();
    }

    public void setChecked(boolean isChecked)
    {
        checkBox.setChecked(isChecked);
    }

    @Override
    public void setEnabled(boolean enabled)
    {

        // Disabling the row layout as well stops touches on the row from reaching its listeners
        // while the control is disabled.
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);

        mainLayout.setEnabled(enabled);
    }


}
