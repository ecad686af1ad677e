/*
 * Shows the customer-care email addresses and phone numbers taken from the global settings, each
 * stored as one comma-separated string. Up to five non-blank entries fill the matching ccEmail and
 * ccPhone text views. Tapping the email layout or an email view opens a log email addressed to the
 * whole address list. Tapping the call layout dials the first number, and tapping a phone view
 * dials that number. When the settings mark the client as SMS-only, the call controls are greyed
 * out and their click handlers do nothing. With no phone numbers configured, the call layout is
 * made invisible.
 */
package com.sydera.myids.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;

public class CustomerCareSettingActivity extends SettingActivity {
    private static final String LOG_TAG = "CustomerCare";
    /**
     * Used to split both the email string and the phone string.
     */
    private static final String NUMBER_SEPARATOR = ",";

    /**
     * These limits match the five view ids in phoneTextViews and emailTextViews and keep the index
     * inside those arrays.
     */
    private static final int MAX_PHONE_NUMBERS = 5;
    private static final int MAX_EMAIL_ADDRESSES = 5;

    /**
     * Passed to every placeCall call. Nothing in this class assigns it another value.
     */
    private long simSubscriptionId = 0L ;
    /**
     * The full split list, including entries past the fifth and blank ones, and it is what
     * sendLogEmailFor receives.
     */
    String [] supportEmails = null ;


    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        String allCareSupportEmails = MyIDsApplication.getMainConfig().getGlobalSettings().getCustomerCareEmail();
        String allCareCenterPhoneNumbers = MyIDsApplication.getMainConfig().getGlobalSettings().getCustomerCarePhone();

        int[] phoneTextViews = new int[] {R.id.ccPhone1, R.id.ccPhone2, R.id.ccPhone3, R.id.ccPhone4, R.id.ccPhone5};
        int[] emailTextViews = new int[] {R.id.ccEmail1, R.id.ccEmail2, R.id.ccEmail3, R.id.ccEmail4, R.id.ccEmail5};

        if (!TextUtils.isEmpty(allCareSupportEmails)) {
            supportEmails = allCareSupportEmails.split(NUMBER_SEPARATOR);

            final RelativeLayout techSupportEmailLayout = (RelativeLayout) this.findViewById(R.id.techSupportEmailLayout);
            techSupportEmailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingUtil.sendLogEmailFor(CustomerCareSettingActivity.this, supportEmails,  "", "", MyIDsApplication.getContext().getResources().getString(R.string.cc_technical_support));
                }
            });

            // Stops at whichever is smaller, the number of entries or five.
            for (int idx = 0; ((idx < supportEmails.length) && (idx < MAX_EMAIL_ADDRESSES)); idx++) {
                String supportEmail = "";
                if (!TextUtils.isEmpty(supportEmails[idx])) {
                    supportEmail = supportEmails[idx].trim();
                }

                TextView textView = (TextView) this.findViewById(emailTextViews[idx]);
                // Views missing from the layout and blank entries are skipped, so those views keep
                // their default visibility.
                if ((textView != null) && (!TextUtils.isEmpty(supportEmail))) {
                    textView.setText(supportEmail);
                    textView.setVisibility(View.VISIBLE);

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingUtil.sendLogEmailFor(CustomerCareSettingActivity.this, supportEmails,  "", "", MyIDsApplication.getContext().getResources().getString(R.string.cc_technical_support));
                        }
                    });
                }
            }
        }

        /**
         * Set up listeners for all call care layouts
         */
        if (!TextUtils.isEmpty(allCareCenterPhoneNumbers)) {
            String [] allCareCenters = allCareCenterPhoneNumbers.split(NUMBER_SEPARATOR);

            // The first entry is used untrimmed for the call layout. It is normalized only when
            // non-empty.
            final String firstPhone = allCareCenters[0];
            // Read once here to style the layout. The click handler checks the setting again at
            // tap time.
            boolean placeCallDisabled = MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient();
            final RelativeLayout customerCareCallLayout = (RelativeLayout) this.findViewById(R.id.customerCareCallLayout);
            ImageView callImageBackground = (ImageView) this.findViewById(R.id.callImageBackground);

            if (placeCallDisabled) {
                // set call button to be greyed out
                customerCareCallLayout.setAlpha(0.5f);
                customerCareCallLayout.setEnabled(false);
                callImageBackground.setBackgroundResource(R.drawable.icon_cc_call_greyout);
            } else {
                // set call button enabled
                callImageBackground.setBackgroundResource(R.drawable.icon_cc_call);
            }

            customerCareCallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the SMS-only setting again when the layout is tapped, so no call is
                    // placed if it has since been turned on.
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                        String normalizeNumber = firstPhone;
                        if (!TextUtils.isEmpty(firstPhone)) {
                            normalizeNumber = E164NumberUtils.normalizeNumber(firstPhone);
                        }

                        DeviceUtil.placeCall (CustomerCareSettingActivity.this, normalizeNumber, simSubscriptionId, null, "call", false);
                    }
                }
            });

            /**
             * Set up listeners for each of call care phone numbers
             */
            for (int idx = 0; ((idx < allCareCenters.length) && (idx < MAX_PHONE_NUMBERS)); idx++) {
                String phoneNumber = "";
                if (!TextUtils.isEmpty(allCareCenters[idx])) {
                    phoneNumber = allCareCenters[idx].trim();
                }

                // A final copy is needed so the click listener can capture this loop's number.
                final String phoneNumberCopy = phoneNumber;
                TextView textView = (TextView) this.findViewById(phoneTextViews[idx]);
                if ((textView != null) && (!TextUtils.isEmpty(phoneNumber))) {
                    textView.setText(phoneNumber);
                    textView.setVisibility(View.VISIBLE);

                    // Greys out and disables only the number views. Their click handler still
                    // checks the setting before dialing.
                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                        // set call button to be greyed out
                        textView.setAlpha(0.5f);
                        // set this inactive
                        textView.setEnabled(false);
                    }

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                                MyIDsApplication.getActiveIdentityId();

                                String normalizeNumber = phoneNumberCopy;
                                if (!TextUtils.isEmpty(phoneNumberCopy)) {
                                    normalizeNumber = E164NumberUtils.normalizeNumber(phoneNumberCopy);
                                }

                                DeviceUtil.placeCall(CustomerCareSettingActivity.this, normalizeNumber, simSubscriptionId, null, "call", false);
                            }
                        }
                    });
                }
            }
        } else {
            // INVISIBLE hides the call layout while keeping its space in the layout.
            RelativeLayout mLayout = (RelativeLayout) this.findViewById(R.id.customerCareCallLayout);
            mLayout.setVisibility(View.INVISIBLE);
        }

        // Replace the VM policy with one that has no checks enabled
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
