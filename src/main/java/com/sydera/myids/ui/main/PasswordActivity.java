/*
 * Lock-screen password prompt. A password entered with the OK button or the keyboard's send action
 * goes to LockScreenController. A correct one lets alerts show and finishes the activity; wrong
 * ones count up, and the fifth wrong one records the lockout in settings and closes the task's
 * activities. Back is swallowed. A checkbox toggles whether the password is shown, and a link
 * opens PasswordHintActivity. If a new intent reached this activity, finish also moves its task to
 * the front, provided it is not the task root.
 */
package com.sydera.myids.ui.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.LockScreenController;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;

public class PasswordActivity extends MAMAppCompatActivity {

    private static final String TAG = "PasswordActivity";
    private ActionBar actionBar;

    /**
     * Number of the current attempt: starts at 1 and goes up after each wrong password, never on
     * success.
     */
    int attemptCount = 1;
    /**
     * Set by onMAMNewIntent and read by finish to decide whether to move the task to the front.
     */
    private boolean fromNewIntent = false;
    private EditText passcodeField;

    /**
     * A correct password sets AlertUtil.canShowAlert and finishes, unless the activity is already
     * finishing. The counter is not reset on success.
     */
    private void onPasswordChecked(boolean isChecked) {
        if (isChecked) {
            if (!isFinishing()) {
                AlertUtil.canShowAlert = true;
                finish();
            }
        } else {
            // Example: the first wrong password shows 5 − 1 = 4 remaining and the fourth shows 1;
            // the fifth sets the lockout and calls finishAffinity. From the sixth on no case
            // matches, so only the counter and the field change.
            switch (attemptCount){
                case 1:
                case 2:
                case 3:
                case 4:
                    // The text is the invalid-password message, a newline, the remaining count, a
                    // tab and the attempts message.
                    Toast.makeText(MyIDsApplication.getContext(), getString(R.string.security_setting_invalid_password_toast)
                            + "\n" + (5 - attemptCount) + "\t" + getString(R.string.security_setting_two_attempts_toast), Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_invalid_password_toast, Toast.LENGTH_SHORT).show();
                    // Persisted in settings, so the lockout outlives this activity.
                    MyIDsApplication.getMainConfig().getSettings().setPasswordFiveAttemptsOver(true);
                    // Finishes this activity and those below it in the task that share its
                    // affinity.
                    finishAffinity();
                    break;
            }
            attemptCount++;
            // The field is cleared after each wrong attempt so the next one starts empty.
            passcodeField.setText("");
        }
    }

    /**
     * Empty on purpose: back does nothing, so the prompt ends only by a correct password, a fifth
     * failure or leaving for another activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * After the normal finish, a prompt that got a new intent and is not its task's root brings
     * its task forward, with no user-action flag.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !isTaskRoot() && fromNewIntent) {
            ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
            manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // The window is made secure only when SecureLog is disabled and screen capture is blocked.
        if (SecureLog.isDisabled() &&  DeviceUtil.isScreenCaptureBlocked())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.fragment_new_password);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Black title on the dark theme, white otherwise, matching the branded action bar
        // background set below.
        toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            actionBar.setTitle(R.string.security_setting_title);
            actionBar.show();
        }


        // The listener reads passcodeField at click time, so it works even though the field is
        // looked up further down.
        Button userLogIn = findViewById(R.id.ok_enter);
        userLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only shows a toast and does not count as an attempt.
                if (TextUtils.isEmpty(passcodeField.getText().toString())) {
                    Toast.makeText(MyIDsApplication.getContext(), R.string.security_enter_password_toast, Toast.LENGTH_SHORT).show();
                } else {
                    boolean isChecked = LockScreenController.isPasswordCorrect(passcodeField.getText().toString());
                    onPasswordChecked(isChecked);
                }
            }
        });

        passcodeField = (EditText) findViewById(R.id.passcode);
        passcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled; it returns true only when a password was
                // checked, and false for an empty field or any other action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (TextUtils.isEmpty(v.getText().toString())) {
                        Toast.makeText(MyIDsApplication.getContext(), R.string.security_enter_password_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        boolean isChecked = LockScreenController.isPasswordCorrect(v.getText().toString());
                        onPasswordChecked(isChecked);
                        return true;
                    }
                }
                return false;
            }
        });

        CheckBox visibleOff = (CheckBox) findViewById(R.id.visible_off);
        visibleOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // Checked removes the transformation so the password shows in plain text;
                // unchecked masks it again. In both cases the cursor is then put at the end of the
                // text.
                if (checkBox.isChecked()) {
                    v.setBackgroundResource(R.drawable.ic_eye_selected);
                    passcodeField.setTransformationMethod(null);
                } else {
                    v.setBackgroundResource(R.drawable.ic_eye_unselected);
                    passcodeField.setTransformationMethod(new PasswordTransformationMethod());
                }
                passcodeField.setSelection(passcodeField.length());
            }
        });

        TextView forgot_password = (TextView) findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint screen opens on top; this prompt stays below it, and its attempt count
                // is kept.
                Intent intent = new Intent(PasswordActivity.this, PasswordHintActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);

        int flags = intent.getFlags();
        // The OR always sets a positive bit, so flags > 0 fails only when the top bit makes the
        // int negative. For example, flags 0 become FLAG_ACTIVITY_REORDER_TO_FRONT and
        // fromNewIntent becomes true.
        flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        if(flags > 0)
            fromNewIntent = true;

    }
}
