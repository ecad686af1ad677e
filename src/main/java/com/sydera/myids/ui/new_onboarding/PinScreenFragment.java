package com.sydera.myids.ui.new_onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.ui.new_onboarding.proclets.SubstituteDeviceLauncher;
import com.sydera.myids.ui.new_onboarding.proclets.SubstituteDeviceResult;
import com.sydera.myids.util.OnboardingManager;
import com.sydera.myids.util.OnboardingScreen;
import com.sydera.myids.util.OnboardingUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.contact.GlobalSettings;
import app.contacts.events.ContactDetails2;
import app.log.SecureLog;

/**
 * The PIN step of the easy onboarding: the user types the one-time PIN that the server sent (its
 * masked form is shown), and the device is bound to the account through SubstituteDevice. When
 * the server accepts the PIN, the onboarding goes on as the classic PIN screen's does: the
 * identities are asked for with the PIN, and their answer leads to the flow's next screen (its
 * success target) or, refused, to its failure target.
 */
public class PinScreenFragment extends Fragment {
    private static final String TAG = "PinScreenFragment";

    private EditText pinInput;
    /** Set once the identities are asked for, so that only their answer leads on. */
    private boolean identitiesAsked;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_screen, container, false);
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        TextView maskedOtp = view.findViewById(R.id.masked_otp_text);
        if (maskedOtp != null && !TextUtils.isEmpty(settings.getMaskedOtp())) {
            maskedOtp.setText(settings.getMaskedOtp());
        }
        pinInput = view.findViewById(R.id.pin_edt);
        view.findViewById(R.id.verify_pin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin(pinInput.getText().toString().trim());
            }
        });
        return view;
    }

    private void submitPin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            pinInput.setError(getString(R.string.enter_pin));
            return;
        }
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        SecureLog.info(TAG, "submitting PIN");
        // The PIN is typed: no SMS is awaited for it any longer.
        MyIDsApplication.getSettingsStore().setPinRequestOutstanding(false);
        MyIDsApplication.getSettingsStore().setSavedPin(pin);
        SubstituteDeviceLauncher.start(settings.getSipUsername(), settings.getSipPassword(),
                settings.getDeviceNumber(), pin);
    }

    /**
     * Return code "0" is success; any other is the server's refusal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubstituteDeviceResult(SubstituteDeviceResult result) {
        if (getActivity() == null) {
            return;
        }
        if (!TextUtils.equals(result.returnCode, "0")) {
            SecureLog.info(TAG, "SubstituteDevice refused: " + result.returnCode);
            Toast.makeText(getActivity(), result.exceptionMessage != null ? result.exceptionMessage
                    : result.description, Toast.LENGTH_LONG).show();
            return;
        }
        identitiesAsked = true;
        AdkServices.startGetIdentities(getActivity(), MyIDsApplication.getSettingsStore().resolvePrimaryPhone(), null,
                MyIDsApplication.getSettingsStore().getSavedPin(), null);
    }

    /**
     * The identities' answer: "0" leads to the flow's next screen after this one, anything else
     * (the purchase check's refusal among them) to its failure target, on the screen the flow
     * names for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIdentities(ContactDetails2 message) {
        if (getActivity() == null || !identitiesAsked) {
            return;
        }
        identitiesAsked = false;
        String name = getClass().getSimpleName();
        OnboardingManager flow = MyIDsApplication.getOnboarding();
        if (TextUtils.equals(message.name, "0")) {
            MyIDsApplication.getSettingsStore().getPrefsMap().put(name, "success");
        }
        String next = TextUtils.equals(message.name, "0") ? flow.getNextTarget(name) : flow.getFailureTarget(name);
        OnboardingScreen screen = flow.findScreen(next);
        MyIDsApplication.getSettingsStore().setCurrentFragmentName(screen != null ? next : "");
        Intent intent = new Intent(getActivity(), new OnboardingUtil().getScreenClass(screen != null ? screen.getActivityName() : next));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (!getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
