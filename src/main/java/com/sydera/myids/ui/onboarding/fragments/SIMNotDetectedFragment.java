/*
 * Onboarding screen for a missing SIM: it inflates its layout and menu and titles the action bar
 * with the market-code title formatted with the app name.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;

public class SIMNotDetectedFragment extends OnboardingFragment {

    @Override
    public void onMAMCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_simnot_detected, menu);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_simnot_detected, container, false);
        // Set title bar
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(String.format(getResources().getString(R.string.market_code_title_bar),
                        getResources().getString(R.string.app_name)));
        // Set during view creation so onMAMResume, which runs afterwards, records this name in the
        // settings store.
        currentFragmentName = "SIMNotDetectedFragment";
        return rootView;
    }


}
