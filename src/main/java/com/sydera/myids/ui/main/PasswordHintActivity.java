/*
 * Asks for the answer to the stored password hint before a password reset is allowed. The answer
 * is read from answerField when the menu's next item is tapped. A match with
 * LockScreenController.getPasswordHint() opens PasswordResetActivity and closes this screen, an
 * empty entry only shows a toast, and any other entry counts as a failed attempt. The attempt
 * count is kept in both an instance field and a static field, so it carries over when the activity
 * is recreated, and only a correct answer resets it to 1.
 */
package com.sydera.myids.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.LockScreenController;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;

public class PasswordHintActivity extends MAMAppCompatActivity {

    private static final String TAG = "PasswordHintActivity";
    private Toolbar toolbarWhite;
    private Toolbar toolbar;
    EditText answerField;
    private ActionBar actionBar;
    private AppBarLayout appBar;
    /**
     * Number of the attempt now being made, starting at 1; copied from sFailedAttempts in
     * onMAMCreate.
     */
    int failedAttempts = 1;
    /**
     * Shared by every instance of this activity, so a recreated screen continues the count instead
     * of starting over.
     */
    private static int sFailedAttempts = 1;

    /**
     * Attempts 1 to 4 show how many tries remain as 5 minus the current attempt, so the first
     * wrong answer reports 4 and the fourth reports 1. The fifth or any later attempt shows the
     * plain toast and calls finishAffinity, which closes this activity and those below it with the
     * same affinity.
     */
    private void handleWrongAnswer() {

        switch (failedAttempts) {
            case 1:
            case 2:
            case 3:
            case 4:
                Toast.makeText(MyIDsApplication.getContext(), getString(R.string.security_setting_invalid_answer_toast) + "\n" + (5 - failedAttempts) + "\t" + getString(R.string.security_setting_two_attempts_toast), Toast.LENGTH_SHORT).show();
                break;
            case 5:
            default:
                Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_invalid_answer_toast, Toast.LENGTH_SHORT).show();
                finishAffinity();
                break;
        }
        // Runs after either branch, so the closing fifth attempt still stores 6 in the shared
        // count.
        failedAttempts += 1;
        sFailedAttempts = failedAttempts;
    }

    /**
     * The hint comparison runs first; an empty entry that does not match is reported without using
     * up an attempt.
     */
    private void checkAnswer() {
        String answer = answerField.getText().toString();

        if (answer.equals(LockScreenController.getPasswordHint())) {
            // Resets the shared count so a later visit starts again at attempt 1.
            sFailedAttempts = 1;
            Intent intent = new Intent(PasswordHintActivity.this, PasswordResetActivity.class);
            startActivity(intent);

            if (!isFinishing()) {
                finish();
            }
        } else if (answer.isEmpty()) {
            Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_non_empty_hint_toast, Toast.LENGTH_SHORT).show();
        } else {
            handleWrongAnswer();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.security_menu, menu);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Restores the count left by an earlier instance, so reopening the screen does not grant
        // fresh attempts.
        failedAttempts = sFailedAttempts;

        // Block screenshots of this screen when required
        if (SecureLog.isDisabled()) {
            // Both conditions must hold for FLAG_SECURE to be set; otherwise the window can still
            // be captured.
            if (DeviceUtil.isScreenCaptureBlocked()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        setContentView(R.layout.password_hint_security_layout);
        appBar = findViewById(R.id.appbar);
        appBar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        toolbarWhite = (Toolbar) findViewById(R.id.toolbar_white);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Light theme shows the white toolbar with a dark back arrow, and dark theme shows the
        // other toolbar with a light arrow. The hidden toolbar is set to GONE so it takes no
        // space.
        if (!ThemeUtils.isDarkTheme()) {
            toolbarWhite.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbarWhite);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_dark);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toolbarWhite.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_light);
        }
        // Repeats the same theme test to reach whichever toolbar was just made the action bar.
        Toolbar activeToolbar = ThemeUtils.isDarkTheme() ? toolbar : toolbarWhite;
        activeToolbar.setTitle(R.string.security_reset_password);
        activeToolbar.setTitleTextAppearance(this, R.style.SecurityTitlestyle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        answerField = (EditText) findViewById(R.id.security_answer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.security_next:
                checkAnswer();
                break;
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }
}
