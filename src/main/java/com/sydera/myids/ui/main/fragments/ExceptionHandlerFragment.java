/*
 * Shows an error message with an exit button that restarts the app. newInstance supplies the
 * context and message, and onMAMCreate restores them from the arguments and the host activity
 * after recreation. Pressing exit schedules StartActivity through an alarm about 100 ms ahead,
 * closes the app through CrashHandler and finishes the host activity.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.CrashHandler;
import com.sydera.myids.ui.main.StartActivity;
import com.sydera.myids.util.DeviceUtil;

public class ExceptionHandlerFragment extends AncillaryFragment {

    private Context context;
    public String message;
    private TextView messageView;
    private TextView exitButton;

    /**
     * The PendingIntent uses a fixed request code with FLAG_CANCEL_CURRENT, so an earlier restart
     * intent with the same code is cancelled and replaced; the alarm is scheduled before closeApp
     * runs.
     */
    private void restartApp() {
        Intent homeActivity = new Intent(context, StartActivity.class);
        PendingIntent restartIntent =
                MAMPendingIntent.getActivity(context, 4386, homeActivity,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        DeviceUtil.scheduleAlarm(am, 1,
                System.currentTimeMillis() + 100, restartIntent);
        CrashHandler.closeApp(context);
        if (!getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * Message is also kept in the arguments so it survives recreation; build the fragment through this method.
     */
    public static ExceptionHandlerFragment newInstance(Context context, String message) {
        ExceptionHandlerFragment fragment = new ExceptionHandlerFragment();
        fragment.context = context;
        fragment.message = message;
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // After system recreation only the arguments survive, so both fields are rebuilt here
        // before onMAMCreateView reads them.
        if (context == null) {
            context = getActivity();
        }
        if (message == null && getArguments() != null) {
            message = getArguments().getString("message");
        }
    }

    @Nullable
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // The layout is inflated without attaching it; the fragment manager adds it to the
        // container. The lookups below search from the layout root.
        View root = inflater.inflate(R.layout.fragment_exception, container, false);

        messageView = (TextView) root.findViewById(R.id.exception_message);
        messageView.setText(message);

        exitButton = (TextView) root.findViewById(R.id.exception_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp();
            }
        });

        return root;
    }
}
