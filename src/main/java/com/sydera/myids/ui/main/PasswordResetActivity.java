/*
 * Lets the user set a new screen-lock password and then returns to PasswordActivity. Tapping the
 * menu's submit item runs submitPassword, which reads both text fields and applies its checks in a
 * fixed order: emptiness, minimum length, letters and digits only, then equality. It shows one
 * toast for the first check that fails. A password that passes every check is written to the
 * global settings, and the password screen lock is switched on. Each field has a checkbox that
 * switches it between masked and plain text.
 */
package com.sydera.myids.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import app.contact.GlobalSettings;
import app.branding.BrandResources;
import app.log.SecureLog;

import java.util.regex.Pattern;

public class PasswordResetActivity extends MAMAppCompatActivity {

    private Toolbar toolbarWhite;
    private Toolbar toolbar;
    /**
     * Both entry fields are looked up again on every submit rather than once in onMAMCreate.
     */
    EditText enterPasswordField;
    EditText reEnterPasswordField;
    String newPassword;
    String reEnteredPassword;
    private ActionBar actionBar;
    private AppBarLayout appBar;

    /**
     * Accepts only ASCII letters and digits, so "abc123" passes and "abc 123" or "abc_123" does
     * not. The pattern is compiled again on each call.
     */
    private boolean isAlphanumeric(String password) {
        String regex = "^[a-zA-Z0-9]*$";
        if (Pattern.compile(regex)
                .matcher(password).matches())
            return true;
        else
            return false;
    }

    /**
     * Sets both the password and the flag that turns on password screen lock in the GlobalSettings
     * of the main configuration.
     */
    private void savePassword(String password) {
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();
        gs.setScreenLockPassword(password);
        gs.setPasswordScreenLock(true);
    }

    /**
     * For example, "abc" in both fields stops at the length check and "ab_12" at the character
     * check. "abcd" against "abce" reaches the equality check, which clears both fields so the
     * user types them again.
     */
    private void submitPassword() {

        enterPasswordField = (EditText) findViewById(R.id.enter_password);
        reEnterPasswordField = (EditText) findViewById(R.id.re_enter_password);
        newPassword = enterPasswordField.getText().toString();
        reEnteredPassword = reEnterPasswordField.getText().toString();

        // Each empty field gets its own toast and takes focus, with the first field checked before
        // the second.
        if (TextUtils.isEmpty(newPassword)) {
            Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_password_empty_toast, Toast.LENGTH_SHORT).show();
            if (enterPasswordField != null) {
                enterPasswordField.requestFocus();
            }
        } else if (TextUtils.isEmpty(reEnteredPassword)) {
            Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_reenter_password_empty_toast, Toast.LENGTH_SHORT).show();
            if (reEnterPasswordField != null) {
                reEnterPasswordField.requestFocus();
            }
        } else if (TextUtils.isEmpty(newPassword) | TextUtils.isEmpty(reEnteredPassword) | newPassword.length() < 4 | reEnteredPassword.length() < 4) {
            Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_not_empty_toast, Toast.LENGTH_SHORT).show();
        } else if (!isAlphanumeric(newPassword) | !isAlphanumeric(reEnteredPassword))
            Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_alphanumeric_password_toast, Toast.LENGTH_SHORT).show();
        else if (!TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(reEnteredPassword)) {
            // Only a match saves, and the value saved is newPassword, which at this point equals
            // the re-entered text.
            if (newPassword.equals(reEnteredPassword)) {
                savePassword(newPassword);
                Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_password_saved, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(PasswordResetActivity.this, PasswordActivity.class);
                // REORDER_TO_FRONT brings an existing PasswordActivity in the task to the front
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (!isFinishing()) {
                    finish();
                }
            } else {
                Toast.makeText(MyIDsApplication.getContext(), R.string.security_setting_password_mismatch, Toast.LENGTH_SHORT).show();
                enterPasswordField.getText().clear();
                reEnterPasswordField.getText().clear();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.password_menu, menu);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Block screenshots of this screen when required
        if (SecureLog.isDisabled()) {
            // As on the hint screen, screenshots are blocked only when both conditions hold.
            if (DeviceUtil.isScreenCaptureBlocked()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        setContentView(R.layout.reset_security_password_layout);
        appBar = findViewById(R.id.appbar);
        appBar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        toolbarWhite = (Toolbar) findViewById(R.id.toolbar_white);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Same theme-dependent toolbar setup as the hint screen: one toolbar is shown and made the
        // action bar, and the other is set to GONE.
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
        Toolbar shownToolbar = ThemeUtils.isDarkTheme() ? toolbar : toolbarWhite;
        shownToolbar.setTitle(R.string.security_reset_password);
        shownToolbar.setTitleTextAppearance(this, R.style.SecurityTitlestyle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The checkbox state drives both its icon and the field. Checked removes the
        // transformation so the text shows in plain form, and unchecked masks it again.
        CheckBox showPassword = (CheckBox) findViewById(R.id.show_password_img);
        final EditText enterPassword = (EditText) findViewById(R.id.enter_password);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    v.setBackgroundResource(R.drawable.show_password_img);
                    enterPassword.setTransformationMethod(null);
                } else {
                    v.setBackgroundResource(R.drawable.hide_password_img);
                    enterPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                // Moves the cursor back to the end after the display change so typing continues
                // after the existing text.
                enterPassword.setSelection(enterPassword.length());
            }
        });
        // The second checkbox does the same for the re-entry field, independently of the first.
        CheckBox showPasswordAgain = (CheckBox) findViewById(R.id.show_password_img_again);
        final EditText reEnterText = (EditText) findViewById(R.id.re_enter_password);
        showPasswordAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    v.setBackgroundResource(R.drawable.show_password_img);
                    reEnterText.setTransformationMethod(null);
                } else {
                    v.setBackgroundResource(R.drawable.hide_password_img);
                    reEnterText.setTransformationMethod(new PasswordTransformationMethod());
                }
                reEnterText.setSelection(reEnterText.length());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.security_submit:
                submitPassword();
                break;
        }

        // Every item is reported as handled, including ones not matched above.
        return true;
    }
}
