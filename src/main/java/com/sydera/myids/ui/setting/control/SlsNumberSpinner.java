/*
 * Spinner row whose entries come from a GetSlsNumbersAction lookup instead of a fixed list.
 * inflateLayout creates the event handler, which registers with EventBus. For the IdentityNumber
 * control, when an identity exists, it also starts the lookup. Every instance receives each
 * ContactLists reply and fills itself by control id: numbers for IdentityNumber, names for
 * IdentitySubscriptionType. Selecting an entry saves its text as the setting value.
 */
package com.sydera.myids.ui.setting.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.GetSlsNumbersAction;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.control.item.SpinnerSetting;

import app.contacts.events.ContactLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Spinner filled with the numbers or subscription types returned by the SLS lookup.
 */
public class SlsNumberSpinner extends SpinnerSetting {


    public SlsNumberSpinner(Context context, SettingItem id, int titleStringId, int titleWidth, List<String> values) {
        super(context, id, titleStringId, titleWidth, values);
    }

    public SlsNumberSpinner(Context context, SettingItem id, int titleStringId, int titleWidth, String[] items) {
        super(context, id, titleStringId, titleWidth, items);
    }

    /**
     * Null until inflateLayout runs; the attach and detach hooks skip it while it is null.
     */
    SlsNumbersEvents eventHandler;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again only when detach had unregistered it, since the constructor already
        // registers.
        if (eventHandler != null && !EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().register(eventHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (eventHandler != null && EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().unregister(eventHandler);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        eventHandler = new SlsNumbersEvents();

        // Only the IdentityNumber control starts the lookup. Other spinners of this class are
        // filled from the reply to that request.
        if (activity.getIdentity4() != null) {
            if (getControlId() == SettingItem.IdentityNumber) {
                String orgid = MyIDsApplication.getMainConfig().getInitialConfig().getDefaultOrgId();
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                String virtualPhoneNumber = MyIDsApplication.getMainConfig().getInitialConfig().getSipPassword();
                String password = MyIDsApplication.getMainConfig().getInitialConfig().getEapUsername();
                GetSlsNumbersAction.startWithSipPassword(activity, orgid, deviceNumber, virtualPhoneNumber, password);
            }
        }
    }

    public class SlsNumbersEvents {

        /**
         * Registering here makes the handler receive replies as soon as inflateLayout creates it.
         */
        private SlsNumbersEvents() {
            EventBus.getDefault().register(this);
        }

        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGetSlsNumbersResponse(ContactLists response) {

            // Builds the items from the reply's title code. "0" picks a list by control id,
            // "25014" gives the organisation-not-found text with the company title, and "24002"
            // gives a generic error. Any other code leaves both the list and the message empty.
            SettingItem itemId = getControlId();
            String errorMessage = null;
            ArrayList<String> list = null;
            int emptyField = 0;
            boolean listContainsElements = false;
            // Placeholder text shown when there is no list; the subscription type control switches
            // to its own text.
            int missingLookupStringId = R.string.onboarding_no_numbers_available;
            if (TextUtils.equals(response.title, "0")) {
                // Success case :-)
                switch (itemId) {
                    case IdentityNumber:
                        list = response.numbers;
                        break;
                    case IdentitySubscriptionType:
                        list = response.names;
                        missingLookupStringId = R.string.no_sub_types_available;
                        break;
                    default:
                        list = null;
                        break;
                }
            } else if (TextUtils.equals(response.title, "25014")) {
                String org_notfound = String.format(
                        getResources().getString(R.string.getsls_org_notfound), MyIDsApplication.getMainConfig().getInitialConfig().getCompanyTitle());
                errorMessage = org_notfound;
            } else if (TextUtils.equals(response.title, "24002")) {
                errorMessage = getResources().getString(R.string.getsls_error_othererrors);
            }
            // do we have a valid list
            if (list == null || list.size() == 0) {
                // no entries - show a placeholder entry instead
                items = new String[1];
                // With no entries the spinner holds one placeholder item, so the adapter is never
                // empty.
                items[0] = getResources().getString(missingLookupStringId);    // not found
            } else {
                // Copies the reply into the items array in order; the counter serves as the loop
                // index.
                items = new String[list.size()];
                for (;emptyField < list.size(); emptyField++) {
                    items[emptyField] = list.get(emptyField);
                }
                listContainsElements = true;
            }
            // Sort allowed formats
            Arrays.sort(items);

            // Create an ArrayAdapter using a simple spinner layout and the list	defined above
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SlsNumberSpinner.this.getContext(), android.R.layout.simple_spinner_dropdown_item, items);
            // set the spinners adapter to the previously created one.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The items, placeholder included, are sorted as strings before this adapter is set,
            // e.g. "5552", "5551" is shown as "5551", "5552". A long toast follows when there is
            // an error message or no real entries, using the error text if any, else the
            // placeholder text.
            spinner.setAdapter(adapter);
            // Show error message
            if (errorMessage != null || !listContainsElements)
                Toast.makeText(activity, errorMessage != null ? errorMessage : getResources().getString(missingLookupStringId), Toast.LENGTH_LONG).show();

        }

    }


    @Override
    protected void onSettingLoad(String val) {
        // After the superclass applies the stored value, each selection saves the selected item's
        // text through saveValue.
        super.onSettingLoad(val);
        //set the listener to update the settings when the value is changed
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String item = (String) spinner.getSelectedItem();
                saveValue(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
