/*
 * The call-waiting screen. newInstance packs its arguments under the keys that
 * CallScreenFragment.onMAMCreate reads. onMAMCreateView sets layoutId before calling the base, so
 * the base inflates the call-waiting layout and wires its controls. Afterwards the identity's
 * call-transfer setting decides whether both transfer buttons are enabled.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.main.view.CallControlView;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;

import app.contact.Identity;

public class CallWaitingFragment extends CallScreenFragment
{
	private static final String TAG = "CallWaitingFragment";

    private CallControlView transferButton;
    private CallControlView transferCallButton;

	public static CallWaitingFragment newInstance(
            Identity identity, String contactName, String photoUri, String phoneNumber,
            long contactId) {
		CallWaitingFragment fragment = new CallWaitingFragment();
		Bundle args = new Bundle();

		args.putString("PhoneNumber", phoneNumber);
		args.putString("ContactName", contactName);
        args.putString("PhotoURI", photoUri);
        // A null identity is stored as -1, which the base still passes to Identity.loadById.
        args.putLong("Identity", (identity == null ? -1 : identity.getRowId()));
        args.putLong("ContactID", contactId);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void handleRecord(CallControlView button) {
        // Only delegates to the base hook, which does nothing.
        super.handleRecord(button);
	}


	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
	}

	@Override
	public void onMAMCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is cleared after inflating, so this screen ends up with no options items.
        menuInflater.inflate(R.menu.calls_menu_list, menu);
        menu.clear();
	}

	@Override
	public View onMAMCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before super.onMAMCreateView, which inflates layoutId.
        layoutId = R.layout.fragment_call_waiting;
		View view = super.onMAMCreateView(inflater, container, savedInstanceState);
        transferButton = (CallControlView) view.findViewById(R.id.ics_call_button_transfer);
        transferCallButton = (CallControlView) view.findViewById(R.id.ics_call_button_transfer_call);


        String value = SettingPersist.getIdentitySetting(SettingItem.IdentityCallTransfer, identity);
        // An empty setting leaves both buttons as the layout defines them; otherwise
        // Boolean.valueOf enables them only for "true" in any letter case, so "yes" or "1"
        // disables them.
        if (!TextUtils.isEmpty(value)) {
            boolean allow = Boolean.valueOf(value);
            transferButton.setEnabled(allow);
            transferCallButton.setEnabled(allow);
        }


        return view;
	}
}
