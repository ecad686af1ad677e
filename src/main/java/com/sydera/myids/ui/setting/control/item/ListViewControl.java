/*
 * Shows a single-choice list of option names. On a tap, it passes the name and its mapped value to
 * the hosting activity through openSettingWithValue. Names are copied in map insertion order, so
 * list positions follow the order the options were added. The list is filled only when a setting
 * value is loaded: onSettingLoad picks the checked name, and populateList builds a new adapter and
 * click listener each time.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

import app.log.SecureLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListViewControl extends SettingBase {
    private static final String TAG = "SettingListView";
    /**
     * Maps each displayed name to the value passed on when that name is tapped.
     */
    private final LinkedHashMap<String, String> options;
    /**
     * Names in insertion order; the adapter shows them and searches them for the selected name.
     */
    private ArrayList<String> keys;
    private ListView listView;
    private String selectedValue;


    public ListViewControl(Context context, SettingItem item, LinkedHashMap<String, String> options) {
        super(context, item, R.layout.setting_listview);
        this.options = options;
        keys = new ArrayList<>();

        for (Map.Entry<String, String> optionEntry : options.entrySet()) {
            keys.add(optionEntry.getKey());
        }
        inflateLayout(context);
    }

    private void populateList() {
        // A new adapter is built on each load, so the list always reflects the current keys.
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, keys);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (!TextUtils.isEmpty(selectedValue)) {
            // selectedValue is matched against names, not mapped values. Example: with options
            // {"Low"→"1", "High"→"2"}, a loaded "High" checks position 1.
            int pos = adapter.getPosition(selectedValue);
            listView.setSelection(pos);
            listView.setItemChecked(pos, true);
        } else {
            // With no selection, the first name is checked.
            listView.setSelection(0);
            listView.setItemChecked(0, true);
        }

        // Replaces any listener set by an earlier load, so a tap is handled only once.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) listView.getItemAtPosition(position);
                SecureLog.debug(TAG, "Item selected: " + item);

                if (!TextUtils.isEmpty(item)) {
                    // Example: tapping "Low" in the map above calls openSettingWithValue with
                    // "Low" and "1".
                    String val = options.get(item);
                    activity.openSettingWithValue(getControlId(), item, val);
                }
            }
        });


    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        listView = (ListView) findViewById(R.id.setting_item_listview);
    }

    @Override
    protected void onSettingLoad(String val) {

        super.onSettingLoad(val);

        // An empty loaded value falls back to the first name, so options must not be empty or
        // keys.get(0) throws.
        selectedValue = TextUtils.isEmpty(val) ? keys.get(0) : val;

        populateList();
    }

}
