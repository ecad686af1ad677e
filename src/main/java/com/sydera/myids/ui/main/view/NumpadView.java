/*
 * Provides the in-call keypad. It inflates the numpad layout, and once inflation finishes it
 * registers itself as the click listener of each of the twelve dialer keys it can find. A click
 * appends the key's number label to the dialed-number field and plays its tone unless the ringer
 * is silent. The label is then sent as DTMF toward the number set through setFarNumber.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.AuralFeedback;
import app.log.SecureLog;
import app.sip.account.SipManager;

public class NumpadView extends LinearLayout implements View.OnClickListener{
    private static final String TAG = "NumpadView";
    private final int[] dialerButtonIds = { R.id.dialer_button_0, R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_3, R.id.dialer_button_4, R.id.dialer_button_5,
            R.id.dialer_button_6, R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9, R.id.dialer_button_star, R.id.dialer_button_pound};

    private String farNumber;

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(attrs);
    }

    public NumpadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout(attrs);
    }

    private void inflateLayout(AttributeSet attrs) {
        inflate(getContext(), R.layout.numpad_view, this);
    }

    /**
     * Handles clicks on the dialer buttons.
     * The pressed digit is appended to the dialed number field, its tone is played
     * unless the ringer is in silent mode, and the digit is sent as DTMF to the far number.
     * @param v View
     * */
    public void onClick(View v) {
        final AudioManager audioManager = (AudioManager)v.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Looked up inside the clicked key, so a view without a dial_number child gives null and
        // the click is ignored.
        final TextView numberTextView = (TextView) v.findViewById(R.id.dial_number);
        EditText textViewDialed = (EditText)findViewById(R.id.dialer_text_number_dialed);

        if (numberTextView != null) {
            String textDialed = textViewDialed.getText().toString();
            String dail = numberTextView.getText().toString();
            String textUpdated = textDialed.concat(dail);
            textViewDialed.setText(textUpdated);
            // The cursor goes one past the old text, which is the end when the label is one
            // character: after "12" plus "3" it lands at 3.
            textViewDialed.setSelection(textDialed.length() + 1);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)  {
                SecureLog.infoRedacted(TAG, "onCLick() - Keypad sound is in Silent mode");
            } else {
                SecureLog.infoRedacted(TAG, "onClick() - Keypad sound is in Ring mode");
                AuralFeedback.getInstance().playDtmfTone(dail);
            }
            // The digit is sent even in silent mode; only the local tone depends on the ringer.
            // farNumber is whatever setFarNumber last stored, or null if it was never called.
            SipManager.sendDtmf(dail, farNumber);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LinearLayout digitItem;
        int digitItemId;
        for (int i = 0; i < dialerButtonIds.length; i++) {
            digitItemId = dialerButtonIds[i];
            // Runs after the constructor has inflated numpad_view, so the key views exist; ids
            // that are not found are skipped rather than failing.
            digitItem = (LinearLayout) findViewById(digitItemId);

            if (digitItem != null) {
                digitItem.setOnClickListener(this);
            }
        }
    }

    public void setFarNumber(String farNumber) {
        this.farNumber = farNumber;
    }

}
