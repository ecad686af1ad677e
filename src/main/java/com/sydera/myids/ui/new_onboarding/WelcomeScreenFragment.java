package com.sydera.myids.ui.new_onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.sydera.multilineforintune.R;

import app.log.SecureLog;

/**
 * The welcome screen of the easy onboarding, reached from ContactAccessPermissionFragment once
 * contact access is granted. The user picks how the server and account come in: by scanning the
 * QR code (QRScannerFragment) or by typing them (ManuelOnboardingFragment).
 */
public class WelcomeScreenFragment extends Fragment {
    private static final String TAG = "WelcomeScreenFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_screen, container, false);

        view.findViewById(R.id.scan_qr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG, "scan QR code");
                Navigation.findNavController(v).navigate(R.id.qrScannerFragment);
            }
        });
        view.findViewById(R.id.manual_entry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG, "manual entry");
                Navigation.findNavController(v).navigate(R.id.manuelOnboardingFragment);
            }
        });
        return view;
    }
}
