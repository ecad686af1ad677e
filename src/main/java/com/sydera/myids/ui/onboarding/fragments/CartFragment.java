/*
 * Shows the order review screen, with a pay item and an up arrow in the action bar. Pay hands over
 * to goToNextScreen. Up replaces the fragment in R.id.fragment_place with an AcceptTermsFragment.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;

public class CartFragment extends OnboardingFragment {

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cart, menu);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the host never calls onMAMCreateOptionsMenu, so the pay item would not
        // appear.
        setHasOptionsMenu(true);

        View contactView = inflater.inflate(R.layout.fragment_cart, container, false);
        // Records this screen's name in the inherited field before the view is returned.
        currentFragmentName = "CartFragment";
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Review Order");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return contactView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.pay) {
            goToNextScreen();
        } else if (itemId == android.R.id.home) {
            FragmentTransaction ft;
            AcceptTermsFragment cartFragment = new AcceptTermsFragment();
            ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_place, cartFragment, AcceptTermsFragment.class.getSimpleName());
            ft.commit();

        }
        // Returning true for every item, including unknown ones, stops the host from handling it
        // further.
        return true;

    }
}
