/*
 * Presents an onboarding step whose Next menu item advances the flow, together with a dialog that
 * offers to restore earlier data. The imported R supplies the dialog strings, while the layout,
 * menu and title come from the other package's fully qualified R.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.emmsdk.R;

public class OTPFragment extends OnboardingFragment {

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.sydera.multilineforintune.R.menu.menu_ot, menu);
    }
    /**
     * Builds a dialog that cannot be cancelled. The later button closes it and advances the flow.
     * The sync button's listener is empty, so tapping it only dismisses the dialog.
     */
    public void showSyncDialog() {
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.restore_data);
                builder.setMessage(R.string.synch_previous_data)
               .setCancelable(false)
               .setPositiveButton(R.string.later_caps, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       goToNextScreen();
                   }
               })
               .setNegativeButton(R.string.synch_data_caps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // This call is needed for onMAMCreateOptionsMenu to run and add the Next item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(com.sydera.multilineforintune.R.layout.fragment_otp, container, false);
        currentFragmentName ="OTPFragment";
        ((AppCompatActivity)getActivity()).getSupportActionBar()
                .setTitle(String.format(getResources().getString(com.sydera.multilineforintune.R.string.market_code_title_bar),
                        getResources().getString(com.sydera.multilineforintune.R.string.app_name)));
        return view;
    }

    /**
     * Every item returns true, consuming the event, but only Next advances the flow. No
     * connectivity or input check runs first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == com.sydera.multilineforintune.R.id.menu_next) {
            goToNextScreen();
        }
        return true;
    }
}
