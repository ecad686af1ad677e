/*
 * Debug screen that lists the logging module names from ModuleLogSettings with check marks and
 * writes each change back to the settings store. onMAMCreate creates the store and loads the
 * names, onMAMCreateView builds the list and the select-all toggle, and onMAMViewCreated then sets
 * the choice mode and restores each stored check state. Tapping a group name applies the same
 * state to every class in that group, while the "Classes" header row is kept unchecked.
 */
package com.sydera.myids.ui.debug.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;

import app.log.ModuleLogSettings;

public class DebugLogOptionsFragment extends MAMFragment {

    private static final String TAG = "DebugLogOptionsFragment";

    private ListView listView;

    private String[] itemNames = null;

    private ArrayAdapter<String> adapter;

    private ToggleButton selectAllToggle;

    private ModuleLogSettings optionsStore;

    /**
     * Returns the first index whose item name, read as a regular expression, matches the whole
     * value, or -1 when none does.
     */
    private int indexOfItem(String value) {
        for (int i = 0; i < this.itemNames.length; i++) {
            if (value.matches(this.itemNames[i]))
                return i;
        }
        return -1;
    }

    public static DebugLogOptionsFragment newInstance() {
        return new DebugLogOptionsFragment();
    }

    private void setAllChecked(boolean value) {
        for (int i = 0; i < listView.getAdapter().getCount(); i += 1) {
            applyItemChecked(i, value);
        }
    }

    /**
     * Sets the row check and the stored module setting together, so the list and the store stay in
     * step.
     */
    private void applyItemChecked(int index, boolean value) {
        listView.setItemChecked(index, value);
        optionsStore.setModuleEnabled(itemNames[index], value);
    }

    /**
     * Looks up the group's classes in the store and checks or unchecks the row of each.
     */
    private void setGroupChecked(String group, boolean value) {
        String[] items = optionsStore.getClassesForGroup(group);
        for (int j = 0, len2 = items.length; j < len2; j += 1) {
            applyItemChecked(indexOfItem(items[j]), value);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        this.optionsStore = new ModuleLogSettings();
        itemNames = ModuleLogSettings.getAllModules();
    }

    @Override
    public android.view.View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_debug_log_options, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        listView = (ListView) rootView.findViewById(R.id.listView);

        if (listView != null) {
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked);
            adapter.addAll(this.itemNames);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    // ListView has already toggled the row before calling this listener, so
                    // isItemChecked gives the new state.
                    boolean checked = listView.isItemChecked(position);
                    String name = checkedTextView.getText().toString();
                    if (optionsStore.isClassesHeader(name)) {
                        /* The header entry is not selectable - keep it unchecked */
                        listView.setItemChecked(position, false);
                    } else {
                        // A group applies the state to its member classes first and then stores it
                        // for the group's own entry; any other name only updates itself.
                        if (optionsStore.isGroupName(name)) {
                            setGroupChecked(name, checked);
                            optionsStore.setModuleEnabled(itemNames[position], checked);
                        } else {
                            optionsStore.setModuleEnabled(itemNames[position], checked);
                        }
                    }
                }
            });
        }

        selectAllToggle = (ToggleButton) rootView.findViewById(R.id.btnSelectAll);
        selectAllToggle.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The toggle's new state is applied to each row and written to the store.
                setAllChecked(selectAllToggle.isChecked());
            }
        });

        return rootView;
    }

    @Override
    public void onMAMViewCreated(android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);
        // Set before the loop, since ListView ignores setItemChecked while no choice mode is set.
        listView.setChoiceMode(2);

        for (int i = 0, len = this.itemNames.length; i < len; i += 1) {
            boolean checked = optionsStore.isModuleEnabled(this.itemNames[i]);
            listView.setItemChecked(i, checked);
            // The header is matched by its exact text; its row view from the adapter is disabled
            // and restyled, and its check is cleared whatever the store holds.
            if (this.itemNames[i].equals("---- Classes -----")) {
                /* Mark the "Classes" header in the list as uncheckable */
                CheckedTextView checkedTextView = (CheckedTextView) listView.getAdapter().getView(i, null, listView);
                if (checkedTextView != null) {
                    checkedTextView.setEnabled(false);
                    checkedTextView.setCheckMarkDrawable(R.drawable.icon_status_blank);
                    checkedTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    checkedTextView.setBackgroundColor(Color.LTGRAY);
                }
                listView.setItemChecked(i, false);
            }
        }
    }
}
