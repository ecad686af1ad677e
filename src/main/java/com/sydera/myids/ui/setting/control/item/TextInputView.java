/*
 * Wraps a Material text field as a setting, with an optional hint and a show/hide toggle for
 * password input. inflateLayout configures the field from the input type given to the constructor.
 * onSettingLoad fills in the stored text, then saves every edit and reports it to the activity
 * under this control's id. setError and setVisibility act on the surrounding TextInputLayout and
 * its parts, so both need that layout to have been found during inflation.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

import app.log.SecureLog;

public class TextInputView extends SettingBase {
	private static final String TAG = "SettingTextInput";

	private EditText editText;
	/**
	 * A value of 0 means no hint is set.
	 */
	private final int hintResId;
	private final int inputType;
	/**
	 * True only when inputType equals one of the two password combinations checked in
	 * inflateLayout. It decides whether the text starts masked and whether the toggle is shown.
	 */
	private boolean passwordHidden = false;
	private TextInputLayout inputLayout;
	private CheckBox passwordToggle;

	public TextInputView(Context context, SettingItem item, int hintResId, int inputType) {
		super(context, item, R.layout.setting_text_input);

		this.hintResId = hintResId;
		this.inputType = inputType;
		inflateLayout(context);
	}

	@Override
	protected boolean useMessageHandler() {return true;}

	@Override
	protected void inflateLayout(Context context)
	{
		super.inflateLayout(context);
		editText = (EditText)findViewById(R.id.setting_item_edittext);
		inputLayout = (TextInputLayout) findViewById(R.id.setting_item_input_layout);
		if (inputLayout != null && hintResId != 0) {
			String hint = getResources().getString(hintResId);
			inputLayout.setHint(hint);
		}

		if (editText != null) {
			editText.setEnabled(true);
			editText.setInputType(inputType);
			if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
					inputType == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
				passwordHidden = true;
			}
			// Passing null removes any masking, so non-password input is shown as typed.
			editText.setTransformationMethod(passwordHidden ? new PasswordTransformationMethod() : null);
		}
		passwordToggle = (CheckBox) findViewById(R.id.setting_item_password_image);
		if (passwordToggle != null) {
			passwordToggle.setVisibility(passwordHidden ? View.VISIBLE : View.GONE);
			passwordToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editText != null) {
						// Checked means the user wants to see the text, so the masking is removed
						// and the icon switches to the visible drawable.
						boolean checked = ((CheckBox) v).isChecked();
						if (checked) {
							v.setBackgroundResource(R.drawable.ic_password_visible);
							editText.setTransformationMethod(null);
						} else {
							v.setBackgroundResource(R.drawable.ic_password_hidden);
							editText.setTransformationMethod(new PasswordTransformationMethod());
						}

						// Puts the cursor back at the end of the text after the masking is
						// swapped.
						editText.setSelection(editText.length());
					}
				}
			});
		}
	}

	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}

	@Override
	protected void onSettingLoad(final String val)
	{
		SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + val);

		super.onSettingLoad(val);
		// The text is set before the watcher is added, so loading the stored value is not saved
		// again or sent to the activity.
		editText.setText(val);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit saves the whole text, clears any error shown by setError, and passes
				// the text to the activity with this control's id.
				saveValue(s.toString());
				inputLayout.setErrorEnabled(false);
				activity.handleAction(getControlId(), s.toString());
			}
		});
	}

	public void setError(String error){
		inputLayout.setError(error);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Hiding this view also hides the field's parent and the input layout. The toggle follows
		// only for masked input and stays gone otherwise.
		super.setVisibility(visibility);
		ViewParent parent = editText.getParent();
		if (parent!=null) {
			((View)parent).setVisibility(visibility);
		}
		if (passwordToggle != null) {
			passwordToggle.setVisibility(passwordHidden ? visibility : View.GONE);
		}
		inputLayout.setVisibility(visibility);
	}

}
