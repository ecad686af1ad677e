/*
 * A base fragment that turns on its options menu when its view is created and turns the toolbar's
 * home (up) item into a back press on the host activity; it reports back handling as disabled.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.app.MAMFragment;

public class AncillaryFragment extends MAMFragment {

    /**
     * Always false here; a subclass can override it to report that it handles back itself.
     */
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onMAMCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only android.R.id.home is handled here; every other item goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    @Nullable
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onMAMCreateView(inflater, container, savedInstanceState);
        // Without this call the fragment would not take part in the options menu, and the home
        // item would never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

}
