/*
 * Builds a settings row around a text field whose contents are saved on each edit and reported to
 * the owning activity, optionally with a second, read-only field that shows the current identity's
 * phone number. Each constructor sets the icon, hint and input-type fields and then calls
 * inflateLayout, which binds the views and fills the number field. onSettingLoad later fills the
 * main field and only then attaches the watcher that saves changes. The number field is held in a
 * static, like the main field's copy, so both refer to the last row inflated.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import app.contact.Identity;
import app.log.SecureLog;

public class EditTextSetting extends SettingBase {

    private static final String TAG = "SettingEditText";
    /**
     * Belongs to this row. The static copy tracks the most recently inflated row, which is the
     * only one setText reaches.
     */
    private EditText editText;
    private static EditText lastEditText;

    /**
     * Does nothing until some row has been inflated. Otherwise it sets that row's text, and once
     * onSettingLoad has run this fires the row's watcher, so the value is saved and sent to the
     * activity.
     */
    public static void setText(String msg) {
        if (null != lastEditText) {
            lastEditText.setText(msg);
        }
    }

    private final int hintRes;
    private final int inputType;

    /**
     * Static, so all instances share one reference and each inflateLayout overwrites it;
     * fillIdentityNumber writes to whichever row set it last.
     */
    private static EditText numberEditText;

    /**
     * Uses the default layout. Because hideIcon is false here, a left icon of -1 is removed with
     * GONE. inflateLayout is called last so that it sees every field already set.
     */
    public EditTextSetting(Context context, SettingItem controlId, int left, int right, int hintRes, int inputType) {
        super(context, controlId, R.layout.setting_edittext);
        this.leftIconRes = left;
        this.rightIconRes = right;
        this.hintRes = hintRes;
        this.inputType = inputType;
        this.hideIcon = false;
        inflateLayout(context);
    }

    private final int leftIconRes;
    private final int rightIconRes;
    private final boolean hideIcon;


    public EditTextSetting(Context context, SettingItem controlId, int left, int right, int hintRes, int inputType, boolean hideIcon) {
        super(context, controlId, R.layout.setting_edittext);
        this.leftIconRes = left;
        this.rightIconRes = right;
        this.hintRes = hintRes;
        this.inputType = inputType;
        this.hideIcon = hideIcon;
        inflateLayout(context);
    }

    public EditTextSetting(Context context, int layout, SettingItem controlId, int left, int right, int hintRes, int inputType, boolean hideIcon) {
        super(context, controlId, layout);
        this.leftIconRes = left;
        this.rightIconRes = right;
        this.hintRes = hintRes;
        this.inputType = inputType;
        this.hideIcon = hideIcon;
        inflateLayout(context);
    }

    /**
     * Only the value constructor sets this. The others keep the empty default, which contains no
     * "1", so their number field is shown and filled.
     */
    private String value2 = "";

    /**
     * Uses the layout that has the number field. The left icon is 0, so the layout's own left
     * image is left unchanged.
     */
    public EditTextSetting(Context context, SettingItem controlId, int right, int hintRes, int inputType, String value) {
        super(context, controlId, R.layout.setting_tv_edittext);
        this.leftIconRes = 0;
        this.rightIconRes = right;
        this.hintRes = hintRes;
        this.inputType = inputType;
        this.hideIcon = false;
        this.value2 = value;
        inflateLayout(context);
    }


    @Override
    protected boolean useMessageHandler() {
        return true;
    }


    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        editText = (EditText) findViewById(R.id.setting_item_edittext);
        lastEditText = editText;
        // Hint, enabling and input type are applied together and only when a hint resource is
        // given; with hintRes 0 the layout's defaults stay.
        if (null != editText && 0 != hintRes) {
            String hint = getResources().getString(hintRes);
            editText.setHint(hint);
            editText.setEnabled(true);
            editText.setInputType(inputType);
        }
        numberEditText = (EditText) findViewById(R.id.setting_item_edittext_number);
        // A value containing "1" hides the identity number field
        if (value2.contains("1")) {
            numberEditText.setVisibility(GONE);
        } else {
            if (null != numberEditText && 0 != hintRes) {
                String hint = getResources().getString(hintRes);
                numberEditText.setHint(hint);
                numberEditText.setEnabled(true);
                numberEditText.setInputType(inputType);
            }
            // Runs only when the number field is kept, so a hidden field is never filled.
            fillIdentityNumber();
        }
        ImageView iconView = (ImageView) findViewById(R.id.settings_item_image);
        if (null != iconView) {
            // Left icon codes: -1 hides it (INVISIBLE keeps its space when hideIcon is set, GONE
            // drops it), 0 leaves the layout's image, and any other id is drawn and shown.
            if (leftIconRes == -1) {
                if (hideIcon)
                    iconView.setVisibility(View.INVISIBLE);
                else
                    iconView.setVisibility(GONE);
            } else if (leftIconRes != 0) {
                iconView.setImageResource(leftIconRes);
                iconView.setVisibility(View.VISIBLE);
            }
        }
        iconView = (ImageView) findViewById(R.id.setting_image_right);
        if (null != iconView) {
            // Right icon: -1 removes it. Otherwise it is shown, gets a new image only when
            // non-zero, and acts as a clear button for the field.
            if (rightIconRes == -1) {
                iconView.setVisibility(GONE);
            } else {
                if (rightIconRes != 0) {
                    iconView.setImageResource(rightIconRes);
                }
                iconView.setVisibility(View.VISIBLE);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears this row's field and stores an empty value.
                        editText.setText("");
                        saveValue("");
                    }

                });
            }
        }

    }

    @Override
    protected void onSettingLoad(final String value) {
        SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + value);
        super.onSettingLoad(value);
        // The text is set before the watcher is added, so loading a stored value does not save it
        // again or call handleAction.
        editText.setText(value);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including each keystroke and the clear button, saves the full text
                // and then passes the same value to the activity.
                saveValue(s.toString());
                activity.handleAction(getControlId(), s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


    }

    /**
     * The identity comes from activity.getIdentity4 only while the application context is
     * non-null. With no identity or no number field, nothing changes.
     */
    public void fillIdentityNumber() {
        Identity identity = null;
        if (activity.getApplicationContext() != null) {
            identity = activity.getIdentity4();
            if (identity!=null)
            SecureLog.info("SettingIdentityCa"," identity :"+identity.getRowId()+" identity Number : "+identity.getNumber());
        }
        if (identity != null && numberEditText != null) {
            String callNumber = identity.getNumber();

            // A number that already starts with "+" or is an emergency number skips addPlus, so an
            // emergency code is not given a plus. The result is then normalized and shown in a
            // disabled field.
            if (!callNumber.startsWith("+") &&
                    !PhoneUtil.isEmergencyNumber(callNumber))
            {
                callNumber = E164NumberUtils.addPlus(callNumber);
            }

            numberEditText.setText(E164NumberUtils.normalizeNumber(callNumber));
            numberEditText.setEnabled(false);
        }
    }

    /**
     * Enabled and focusable change together so that a disabled field cannot take focus either; the
     * number field is not affected.
     */
    public void setEnableEditText(boolean value) {
        if (editText != null) {
            editText.setEnabled(value);
            editText.setFocusable(value);
        }
    }

    /**
     * Replaces the input filters on the main field only. It does nothing if the layout had no such
     * field.
     */
    public void setFilters(InputFilter[] filterArray) {
        if (editText != null) {
            editText.setFilters(filterArray);
        }
    }

}
