/*
 * Lets the user set an app screen-lock password by typing it twice and confirming from the options
 * menu. submitPassword reads both fields and rejects empty, short or non-alphanumeric input with a
 * toast. On a match it stores the password in the main config and applies the Security setting as
 * "true" through SettingUtil. Leaving by back or the home arrow records AppProtection as off
 * instead. A broadcast with action "finish_security_settings" closes the screen; its receiver is
 * built in onMAMCreate, registered in onMAMResume and unregistered either when it fires or in
 * onMAMDestroy.
 */
package com.sydera.myids.ui.setting.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingUtil;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppProtectionActivity extends SettingActivity
{
    private static final String TAG = "AppProtectionActivity";
    String password, rePassword;
    EditText passwordField, rePasswordField;
    private ActionBar actionBar;
    BroadcastReceiver finishReceiver;

    /**
     * Returns true only when every character is an ASCII letter or digit. The pattern also matches
     * the empty string, so length is checked elsewhere. For example "ab12" passes while "ab-1" and
     * "é1" fail.
     */
    private boolean isAlphanumeric(String str)
    {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches())
        {
            return true;
        }

        return false;
    }

    /**
     * Writes the password as entered into the initial config of the application's main config;
     * submitPassword calls this only after both entries pass validation and are equal.
     */
    private void savePassword(String password)
    {
        MyIDsApplication.getMainConfig().getInitialConfig().setScreenLockPassword(password);
    }

    /**
     * The checks run in a fixed order, and each failure shows one toast and returns, so only the
     * first problem found is reported. For example "ab!" twice gets the length toast, "abc!" twice
     * gets the alphanumeric toast, and "abcd" with "abce" gets the mismatch toast.
     */
    private void submitPassword()
    {
        passwordField = findViewById(R.id.enter_password);
        rePasswordField = findViewById(R.id.re_enter_password);
        password = passwordField.getText().toString();
        rePassword = rePasswordField.getText().toString();
        View focusView;

        //check if password field is empty
        if (TextUtils.isEmpty(password))
        {
            focusView = passwordField;
            Toast.makeText(MyIDsApplication.getContext(),
                    R.string.security_setting_password_empty_toast, Toast.LENGTH_SHORT).show();
            if (focusView != null)
            {
                focusView.requestFocus();
            }
            return;
        }

        //check if Re-enter password field is empty
        if (TextUtils.isEmpty(rePassword))
        {
            focusView = rePasswordField;
            Toast.makeText(MyIDsApplication.getContext(),
                    R.string.security_setting_reenter_password_empty_toast, Toast.LENGTH_SHORT).show();
            if (focusView != null)
            {
                focusView.requestFocus();
            }
            return;
        }

        /*
         *************************************************************************************
         * Password must be at least 4 characters long and contain only letters and digits
         *************************************************************************************
         */
        else if (TextUtils.isEmpty(password) | TextUtils.isEmpty(rePassword) |
                password.length() < 4  | rePassword.length() < 4)

        {
            // Reached when either entry has fewer than four characters. The empty checks above
            // have already returned, so "abc" with "abcd" lands here.
            Toast.makeText(MyIDsApplication.getContext(),
                    R.string.security_setting_not_empty_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        else if(!isAlphanumeric(password) | !isAlphanumeric(rePassword) )

        {
            // Reached when an entry of four or more characters holds a space, a symbol or a
            // non-ASCII letter.
            Toast.makeText(MyIDsApplication.getContext(),
                    R.string.security_setting_alphanumeric_password_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(rePassword))
        {
            return;
        }
        else if (password.equals(rePassword))
        {
            //saving the password
            savePassword(password);
            // Saving comes first, so the password is already in the config when SettingUtil
            // applies the Security setting as enabled.
            SettingUtil.applyControlChange(this, SettingItem.Security, "true", false);
        }
        else
        {
            // Shown only when both entries pass every check but differ; nothing is saved and both
            // fields keep their text.
            Toast.makeText(MyIDsApplication.getContext(),
                    R.string.security_setting_password_mismatch, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Leaving by back records AppProtection as off and syncs it after the superclass has
        // handled the press.
        this.saveControlStateAndSync(SettingItem.AppProtection, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.security_menu, menu);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.set_new_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            Drawable backIcon = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if(backIcon != null)
                toolbar.setNavigationIcon(backIcon);

            // Title text is opaque black on the dark theme and opaque white otherwise, given as
            // ARGB values.
            toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? 0xFF000000 : 0xFFFFFFFF);
            setSupportActionBar(toolbar);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable icon = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            actionBar.setBackgroundDrawable(icon);

            actionBar.setTitle(R.string.security_setting_set_password_title);
            actionBar.show();
        }

        // Each show-password checkbox affects only its own field. Checked removes the password
        // transformation and swaps the icon; unchecked restores masking.
        final CheckBox passwordBox = (CheckBox)findViewById(R.id.show_password_img);
        final EditText passwordEdit = (EditText) findViewById(R.id.enter_password);
        passwordBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked())
                {
                    v.setBackgroundResource(R.drawable.password_unhide_img);
                    passwordEdit.setTransformationMethod(null);
                }
                else
                {
                    v.setBackgroundResource(R.drawable.password_hide_img);
                    passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                }
                // Puts the cursor after the last character once the display mode changes.
                passwordEdit.setSelection(passwordEdit.length());
            }
        });


        final CheckBox rePasswordBox = (CheckBox)findViewById(R.id.show_password_img_again);
        final EditText rePasswordEdit = (EditText) findViewById(R.id.re_enter_password);
        rePasswordBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (((CheckBox) v).isChecked())
                {
                    v.setBackgroundResource(R.drawable.password_unhide_img);
                    rePasswordEdit.setTransformationMethod(null);
                }
                else
                {
                    v.setBackgroundResource(R.drawable.password_hide_img);
                    rePasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
                }
                rePasswordEdit.setSelection(rePasswordEdit.length());
            }
        });

        // Built here but registered only in onMAMResume. On the matching action it unregisters
        // itself first, then finishes unless the activity is already finishing.
        finishReceiver = new MAMBroadcastReceiver()
        {
            @Override
            public void onMAMReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("finish_security_settings"))
                {
                    unregisterReceiver(finishReceiver);

                    if(isFinishing() == false)
                        finish();
                }
            }
        };
    }


    @Override
    public void onMAMResume()
    {
        super.onMAMResume();
        try
        {
            // Registers again on each resume, and any exception from registering is swallowed, so
            // the screen then stays open without the finish broadcast.
            IntentFilter filter = new IntentFilter("finish_security_settings");
            registerReceiver(finishReceiver, filter);
        }catch(Exception e) {}
    }

    @Override
    public void onMAMDestroy()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after it has already fired and unregistered itself.
            unregisterReceiver(finishReceiver);
        }catch(IllegalArgumentException e) {}
        super.onMAMDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.security_next:
                   submitPassword();
                break;

            case android.R.id.home:
                // State is saved here and again inside onBackPressed, which also closes the
                // screen.
                this.saveControlStateAndSync(SettingItem.AppProtection, false);
                onBackPressed();
                break;



        }
        return true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

}
