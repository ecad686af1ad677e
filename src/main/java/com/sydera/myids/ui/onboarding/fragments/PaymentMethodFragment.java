/*
 * Payment choice screen of the onboarding flow, which inflates its layout, sets the pay-using
 * title with an up arrow and wires two option rows. Tapping the PayPal row replaces the
 * fragment_place container with the screen the flow lists after this one, tagged with that
 * screen's class name.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.sydera.multilineforintune.R;

public class PaymentMethodFragment extends OnboardingFragment {

    RelativeLayout paypalLayout;
    RelativeLayout creditCardsLayout;

    /**
     * Any menu_next item in this menu is handled by OnboardingFragment.onOptionsItemSelected.
     */
    @Override
    public void onMAMCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_splash_screen, menu);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed so onMAMCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_payment_method, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(com.sydera.emmsdk.R.string.pay_using);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        paypalLayout = (RelativeLayout)rootView.findViewById(R.id.paypal);
        creditCardsLayout = (RelativeLayout)rootView.findViewById(R.id.creditcards);

        paypalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String newFragmentTag = "PaymentMethodFragment";
                Fragment paymentMethodFragment;
                //go to the screen that follows the payment method screen
                paymentMethodFragment = PaymentMethodFragment.this
                        .createFragment(newFragmentTag);

                // Replaces the container through the fragment manager rather than
                // OnboardingActivity.swapFragment; createFragment must return a fragment, since
                // its class name becomes the tag.
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.fragment_place,
                        paymentMethodFragment, paymentMethodFragment.getClass()
                                .getSimpleName());
                transaction.commit();
            }
        });

        creditCardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rootView;
    }



}
