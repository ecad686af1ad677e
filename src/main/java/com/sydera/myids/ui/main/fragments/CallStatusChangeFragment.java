/*
 * A "Change Status" screen that shows the action bar with a themed up indicator, a white
 * background and a spinner whose entries come from the set_voice_mail_greeting string array. Its
 * options menu is replaced with menu_customize_id, and item handling is left to HomeFragment. It
 * also declares a listener interface for receiving a chosen Uri.
 */
package com.sydera.myids.ui.main.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.ThemeUtils;

public class CallStatusChangeFragment extends HomeFragment
{
    public interface UriSelectionListener {
        void onUriSelected(Uri uri);
    }

    @Override
    public View onMAMCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so that onMAMCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.call_status_change_fragment, container, false);
        view.setBackgroundColor(getContext().getColor(android.R.color.white));

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Change Status");
        Drawable homeAsUpIndicator = ThemeUtils.getThemedDrawable(getActivity(), getActivity().getTheme(), R.attr.themedNavigationBarBack);
        // The themed back drawable is applied only when the theme attribute resolves; otherwise
        // the default up indicator stays.
        if (homeAsUpIndicator != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        view.setBackgroundColor(Color.WHITE);
        Spinner spinner = (Spinner)view.findViewById(R.id.list_spinner);
        // The same dropdown layout is used for both the closed spinner and its open list.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.set_voice_mail_greeting, android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);




        return view;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first removes items already added by the activity or other fragments, so only
        // this screen's menu is shown.
        menu.clear();
        menuInflater.inflate(R.menu.menu_customize_id, menu);
    }

    @Override
    public void onMAMDetach() {
        super.onMAMDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item, the home item included, is handled by the superclass.
        return super.onOptionsItemSelected(item);
    }
}
