/*
 * Collects a password hint from a text field and, when the user taps the submit menu item,
 * validates it and stores it in GlobalSettings. A successful save also turns on the password
 * screen lock. On success it shows a confirmation toast, broadcasts finish_security_settings,
 * marks the app as in background and finishes. On failure it shows a toast naming the reason and
 * keeps the screen open.
 */
package com.sydera.myids.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contact.GlobalSettings;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.ThemeUtils;

public class SecuritySettingsActivity extends SettingActivity {
    private static final String logTag = "SecuritySetActivity";
    private ActionBar actionBar;
    private EditText answerInput;

    /**
     * True when the text has two consecutive spaces anywhere, e.g. "a  b"; a single space between
     * words passes.
     */
    private boolean containsDoubleSpace(String answerInput) {
        if (answerInput.contains("  ")) {
            return true;
        }
        return false;
    }

    /**
     * Save the security question's answer / password hint set by user and enable password
     */
    private void saveSecurityAnswer() {
        // All three checks must pass; the trim check rejects a single space, which is neither
        // empty nor a double space. The text is stored untrimmed, so single leading or trailing
        // spaces are kept.
        if (!containsDoubleSpace(answerInput.getText().toString())
                && !TextUtils.isEmpty(answerInput.getText().toString())
                && answerInput.getText().toString().trim().length() > 0) {
            GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
            settings.setPasswordHint(answerInput.getText().toString());
            settings.setPasswordScreenLock(true);
            // Uses the application context, so the toast is not tied to this activity, which
            // finishes a few lines below.
            Context context = MyIDsApplication.getContext();
            Toast.makeText(context, R.string.security_setting_password_saved, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction("finish_security_settings");
            this.sendBroadcast(intent);
            MyIDsApplication.setInBackground(true);
            this.finish();
            SecureLog.info(logTag, "Hint and password is submitted");
        } else {
            // Double spaces are reported first; any other failure, such as an empty or blank
            // answer, gets the non-empty toast.
            if (containsDoubleSpace(answerInput.getText().toString())) {
                Toast.makeText(this, R.string.security_double_space_toast, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this, R.string.security_setting_non_empty_answer_toast,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.password_menu, menu);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The layout is set here and the toolbar is looked up by id, then made the support action
        // bar so the up arrow and title below apply to it.
        this.setContentView(R.layout.security_question);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable upArrow = ThemeUtils.getThemedDrawable(this, this.getTheme(),
                    R.attr.themedNavigationBarBack);
            if (upArrow != null) {
                toolbar.setNavigationIcon(upArrow);
            }
        }
        if (toolbar != null) {
            toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
            this.setSupportActionBar(toolbar);
        }

        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            actionBar.setTitle(R.string.security_setting_set_password_title);
            actionBar.show();
        }
        // answerInput is only valid after this line; saveSecurityAnswer reads it when the submit
        // item is chosen.
        answerInput = findViewById(R.id.security_answer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The submit item comes from password_menu, inflated in onCreateOptionsMenu.
            case R.id.security_submit:
                SecureLog.info(logTag, "Submit button clicked");
                saveSecurityAnswer();
                break;
            default:
                break;
        }
        return true;
    }
}
