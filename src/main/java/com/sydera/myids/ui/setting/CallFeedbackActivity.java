/*
 * Collects a star rating and free-text comments about a call, and sends them when the activity is
 * destroyed, if Submit was pressed. onMAMCreate applies the screenshot block, the theme and one of
 * two toolbars. It also splits the customer-care email setting on commas into an array. The rating
 * and text listeners keep the rating and comments fields current. Submit sets submitted and
 * finishes. onMAMDestroy then passes the fields to SettingUtil.sendLogEmailFor, with a subject
 * built from a report label and the current identity's number. Back and the home arrow leave
 * without setting submitted, so nothing is sent.
 */
package com.sydera.myids.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;

public class CallFeedbackActivity extends MAMAppCompatActivity {
    private static final String TAG = "CallFeedbackActivity";
    /**
     * Splits the customer-care email setting into separate entries; for example, "a,b" gives two
     * entries.
     */
    private static final String SEPARATOR = ",";
    protected Context context;
    private MenuItem nextMenuItem;
    protected int themeResId = R.style.Theme_NoActionBarTheme;
    private Toolbar toolbar;
    private Toolbar whiteToolbar;
    private AppBarLayout appBarLayout;
    /**
     * Empty until the bar changes. It then holds String.valueOf of the float rating, so 3.5
     * becomes "3.5".
     */
    String rating = "";
    /**
     * Stays null when the email setting is empty.
     */
    String[] feedbackOptions = null;
    String comments = "";
    /**
     * Set only by Submit. onMAMDestroy sends feedback only when this is true.
     */
    public boolean submitted = false;

    @Override
    public void onBackPressed() {
        // Leaves without setting submitted, so destruction sends nothing.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.security_menu, menu);
        // Save the next menu item to enable/disable it.
        nextMenuItem = menu.findItem(R.id.security_next);
        // Return true so that the menu is displayed in the Toolbar
        return true;
    }

    @Override
    public void onMAMActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onMAMActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onMAMCreate(final Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen recording of this window. It is set when
        // logging is disabled and capture blocking is on. Under the unmanaged-capture setting, it
        // is set only when the activity is not MAM protected.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            // Disable screenshots
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlockedForUnmanaged()) {
            if (!FlavorUtils.isMamProtected(this)) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        themeResId = ThemeUtils.getNoActionBarTheme();
        // The theme is applied before setContentView, so the inflated views pick it up.
        setTheme(themeResId);

        SecureLog.debug(TAG, "onCreate()");
        setContentView(R.layout.feedback_layout);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // The app bar background comes from the brand resources.
        appBarLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        whiteToolbar = (Toolbar) findViewById(R.id.toolbar_white);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A light theme uses the white toolbar with the dark back arrow; a dark theme uses the
        // regular toolbar with the light arrow. Only the chosen toolbar is visible and becomes the
        // support action bar.
        if (!ThemeUtils.isDarkTheme()) {
            whiteToolbar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            setSupportActionBar(whiteToolbar);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_dark);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            whiteToolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.navigation_bar_back_light);
        }
        getSupportActionBar().setTitle(R.string.call_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String feedbackOptionsS = MyIDsApplication.getMainConfig().getGlobalSettings().getCustomerCareEmail();
        if (!TextUtils.isEmpty(feedbackOptionsS)) {
            feedbackOptions = feedbackOptionsS.split(SEPARATOR);
        }
        RatingBar rb = (RatingBar) findViewById(R.id.ratingBar1);
        final EditText etComments = (EditText) findViewById(R.id.etComments);
        Button btSubmit = (Button) findViewById(R.id.btSubmitFeedback);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is ignored, so changes made in code also update the stored rating.
                CallFeedbackActivity.this.rating = String.valueOf(rating);
            }
        });
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before finish, so onMAMDestroy sees it.
                submitted = true;
                if (!isFinishing()) finish();
            }
        });
        etComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The current text is kept, so clearing the field clears the comment.
                comments = editable.toString();
            }
        });
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        SecureLog.info(TAG, "ONDestroy called");
        // Sending happens on destroy, not on Submit. The subject is the call-quality label, a
        // hyphen, and the current identity's number.
        if (submitted)
            SettingUtil.sendLogEmailFor(this, feedbackOptions, rating, comments, getString(R.string.call_quality_report) + "-" + MyIDsApplication.getCurrentIdentity().getNumber());
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(final Menu menu) {
        SecureLog.info(TAG, "MenuPrepare called");
        nextMenuItem = menu.findItem(R.id.security_next);
        nextMenuItem.setEnabled(false);
        nextMenuItem.setVisible(false);
        return super.onMAMPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For any request code other than 1126, shows a non-cancelable storage-permission dialog.
        // OK opens this app's system details page through startActivityForResult with the same
        // code; the disagree button only closes the dialog.
        if (requestCode != 1126) {
            AlertDialog.Builder alertPermissionsDialog = new MAMAlertDialogBuilder(CallFeedbackActivity.this);
            alertPermissionsDialog
                    .setMessage(String.format(getString(R.string.storage_permission_needed), getString(R.string.alert_button_bb)))
                    .setTitle(R.string.storage_needed_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package" URI holding this app's package name selects this
                                    // app's details page.
                                    Uri uri = Uri.fromParts("package",
                                            getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, requestCode);
                                }
                            }
                    )
                    .setNegativeButton(R.string.permissions_Disagree,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                }
                            }
                    );

            AlertDialog alertPermissionsDialogBox = alertPermissionsDialog.create();
            alertPermissionsDialogBox.show();
        }
    }
}
