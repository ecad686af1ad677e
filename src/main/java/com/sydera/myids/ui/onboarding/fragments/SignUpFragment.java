package com.sydera.myids.ui.onboarding.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.PasswordFetcher;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.PhoneUtil;

import app.contacts.events.ExchangeCredentials;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign-up step of the onboarding: the user enters the mobile number of the account, the number
 * is kept as the primary phone and the server is asked to send the security PIN to it. When the
 * server has sent it ("0"), the flow moves on to the next screen (the PIN entry).
 */
public class SignUpFragment extends OnboardingFragment {
    private static final String TAG = "SignUpFragment";

    private EditText numberInput;

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        currentFragmentName = "SignUpFragment";
        numberInput = (EditText) view.findViewById(R.id.sign_up_number);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ot, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next) {
            requestPin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestPin() {
        String number = PhoneUtil.digitsOnly(numberInput.getText().toString());
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getActivity(), R.string.messages_number_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ConnectivityReceiver.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        SecureLog.info(TAG, "requesting the PIN");
        MyIDsApplication.getSettingsStore().setPrimaryPhone(number);
        PasswordFetcher.startGetPwd(MyIDsApplication.getContext(), number, null);
    }

    /**
     * Result of the PIN request: `username` holds the status code and `domain` the failure text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinStatus(ExchangeCredentials result) {
        if (TextUtils.equals(result.username, "0")) {
            goToNextScreen();
        } else if (TextUtils.equals(result.username, "-1")) {
            Toast.makeText(getActivity(), R.string.network_unreachable, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.invalid_login_credentials, Toast.LENGTH_LONG).show();
        }
    }
}
