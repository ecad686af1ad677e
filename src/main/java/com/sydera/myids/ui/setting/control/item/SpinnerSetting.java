/*
 * Shows a settings row with a drop-down whose entries come from a string-array resource, a list or
 * an array. The row stores the selected position as a decimal string. onSettingLoad turns the
 * stored string into a position, selects it, and then adds listeners. The first selection callback
 * is ignored, so loading a value does not save it again, and later picks are saved through
 * saveValue. Controls that report themselves read-only block the drop-down from opening while
 * there is no network.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids_vvm.sms.Utils;

import java.util.List;

public class SpinnerSetting extends SettingBase {

	private static final String TAG = "SettingSpinner";

	protected TextView label;
	protected TextView subLabel;
	private final int labelResId;
	private final int subLabelResId;
	/**
	 * A value of -1 means the entries come from items rather than from a resource.
	 */
	protected final int arrayResId;
	protected Spinner spinner;
	protected String[] items;
	/**
	 * Stays false until the first onItemSelected callback, which the spinner fires for the initial
	 * selection rather than for a user pick.
	 */
	private boolean selectionChanged = false;
	private LinearLayout leftLayout;
	private LinearLayout viewLayout;
	private LinearLayout viewLayout2;

	public SpinnerSetting(Context context, SettingItem controlId, int labelResId, int subLabelResId,
	                      int arrayResId) {
		super(context, controlId, R.layout.setting_spinner);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		this.arrayResId = arrayResId;

		// This constructor uses arrayResId, so the adapter does not read items here; items is only
		// given an empty default afterwards.
		inflateLayout(context);

		// Initialize other member variables
		items = new String[0];
	}

	public SpinnerSetting(Context context, SettingItem controlId, int labelResId, int subLabelResId,
	                      List<String> itemList) {
		super(context, controlId, R.layout.setting_spinner);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		this.arrayResId = -1;
		// The array is sized to the list, so toArray fills it in place; for a list of three names
		// the spinner gets exactly three entries.
		items = itemList.toArray(items = new String[itemList.size()]);

		inflateLayout(context);
	}

	public SpinnerSetting(Context context, SettingItem controlId, int labelResId, int subLabelResId,
	                      String[] itemArray) {
		super(context, controlId, R.layout.setting_spinner);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		this.arrayResId = -1;
		items = itemArray;
		inflateLayout(context);
	}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);

		// Set up the spinner
		spinner = (Spinner) findViewById(R.id.settings_item_spinner);

		if (spinner != null) {
			ArrayAdapter<?> adapter = null;
			// Entries come from the resource when one was given, otherwise from items, which the
			// list and array constructors set before inflating.
			if (arrayResId != -1) {
				adapter = ArrayAdapter.createFromResource(getContext(), arrayResId,
						android.R.layout.simple_spinner_dropdown_item);
			} else {
				adapter = new ArrayAdapter<String>(getContext(),
						android.R.layout.simple_spinner_dropdown_item, items);
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		leftLayout = (LinearLayout) findViewById(R.id.setting_item_left_layout);
		viewLayout = (LinearLayout) findViewById(R.id.viewLayout);
		viewLayout2 = (LinearLayout) findViewById(R.id.viewLayout2);
		// Get the labels
		label = (TextView) findViewById(R.id.settings_item_label);
		String labelName = null;
		if (label != null) {
			// An id of 0 means no label, so the view is hidden and labelName stays null.
			if (labelResId != 0) {
				labelName = getResources().getString(labelResId);
				if (label != null) {
					label.setText(labelName);
				}
			} else {
				label.setVisibility(View.GONE);
			}
		}

		subLabel = (TextView) findViewById(R.id.setting_item_sublabel);
		String subLabelName = null;
		if (subLabel != null) {
			if (subLabelResId != 0) {
				subLabelName = getResources().getString(subLabelResId);
				if (subLabel != null) {
					subLabel.setText(subLabelName);
					subLabel.setVisibility(View.VISIBLE);
				}
			} else {
				subLabel.setVisibility(View.GONE);
			}
		}
		// When neither label has text, for example because both ids are 0 or both views are
		// missing, the left text column and viewLayout are hidden and viewLayout2 is shown.
		if (TextUtils.isEmpty(subLabelName) && TextUtils.isEmpty(labelName)) {
			leftLayout.setVisibility(View.GONE);
			viewLayout.setVisibility(View.GONE);
			viewLayout2.setVisibility(View.VISIBLE);

		}

	}

	@Override
	protected void onSettingLoad(String val) {
		SecureLog.debug(TAG, "onSettingLoad() - " + this.toString() + "  val: " + val);
		super.onSettingLoad(val);

		// Get the spinner selection
		int selection = 0;
		// An empty or null value falls back to the first entry; any other value must be a decimal
		// integer, or Integer.valueOf throws.
		if (!TextUtils.isEmpty(val)) {
			selection = Integer.valueOf(val);
		}
		spinner.setSelection(selection);

		// Controls that need a data connection check the network on touch
		if (isReadOnly()) {
			spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes the press, so the drop-down does not open while
					// offline; returning false leaves normal touch handling in place.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (!Utils.isNetworkAvailable()) {
							Toast.makeText(activity, R.string.setting_network_not_available,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return false;
				}
			});
		}

		// Set up the list listener
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SecureLog.debug(TAG, "onItemClick() - " + position);
				// For example, after loading "2", the first callback only sets the flag; if the
				// user then picks entry 0, "0" is saved.
				if (selectionChanged) {
					saveValue(String.valueOf(position));
				} else {
					selectionChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected boolean useMessageHandler() {
		return true;
	}
}
