/*
 * Shows the user's saved E911 address read-only. The address is shown only when the current
 * identity's E911 status is 1. The stored string is split on "@@@" and joined into display lines.
 * The back icon is hidden when the app is configured with an email or is data-only. The next row,
 * shown only when configured, forwards its click to the hidden continue button, which closes the
 * screen.
 */
package com.sydera.myids.ui.setting;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contact.Identity;

public class E911DetailsActivity extends MoviusAppCompactActivity {
    private String logTag = "E911DetailsActivity";
    private CheckBox addressCheckBox;
    private LinearLayout contentLayout;
    private LinearLayout nextButtonLayout;
    private TextView addressTextView;
    private Button continueButton;
    private TextView titleTextView;

    public E911DetailsActivity () {
        setSubtitleEnabled(false);
        setContentLayoutId(R.layout.e911_edit_personal_information);
        theme = ThemeUtils.getNoActionBarTheme();
    }
    /**
     * Removes the toolbar's navigation icon so there is no back affordance.
     */
    protected void hideNavigationIcon() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
    }
    /**
     * All setup runs inside one try. Any failure, such as a missing view, is logged and leaves the
     * screen partly set up, and the identity is always closed.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(logTag, "OnCreate called");

        Identity dialableDestination = null;
        try {
            dialableDestination = MyIDsApplication.getCurrentIdentity();
            setThemeLocked(true);
            setTheme(theme);
            appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            if (appBarLayout != null) {
                ColorDrawable barBackground = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                if (barBackground != null) {
                    appBarLayout.setBackground(barBackground);
                }
            }
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            titleTextView = (TextView) findViewById(R.id.title_detail);
            if (toolbar != null) {
                // Configured with an email hides the icon. This is checked separately from the
                // data-only rule below, so either one is enough to hide it.
                if((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) ) {
                    hideNavigationIcon();
                }
                else {
                    updateNavigationIcon();
                }

                // Runs after the branch above, so data-only hides the icon even when
                // updateNavigationIcon set one.
                if(MyIDsApplication.getMainConfig().getGlobalSettings().isDataOnly()) {
                    hideNavigationIcon();
                }

                toolbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                setSupportActionBar(toolbar);
                int textColor = ThemeUtils.getTextColor(this, getTheme());
                toolbar.setTitleTextColor(textColor);
                if (titleTextView != null) {
                    titleTextView.setText(getResources().getString(R.string.enine_personal_information));
                    titleTextView.setTextColor(textColor);
                }
            }

            MyIDsApplication.getMainConfig().getGlobalSettings();
            int e911Status = dialableDestination.getE911Status();
            // Only status 1 fills in the content. Any other status leaves the layout as inflated.
            if (e911Status == 1 ) {
                contentLayout = findViewById(R.id.e911linearlayout);
                nextButtonLayout = (LinearLayout) findViewById(R.id.next_button);
                continueButton = (Button) findViewById(R.id.continueonboard);

                final boolean registered = MyIDsApplication.getMainConfig().getInitialConfig().isConfigured();

                if (registered){
                    nextButtonLayout.setVisibility(View.VISIBLE);
                }else {
                    nextButtonLayout.setVisibility(View.GONE);
                }
                // The continue button stays hidden. Its click handler is reached only through the
                // next row's performClick.
                continueButton.setVisibility(View.GONE);
                nextButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        continueButton.performClick();
                    }
                });

                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SecureLog.info(logTag,"mNextButton - OnClickListener");
                        if(!isFinishing()) {
                            finish();
                        }
                    }
                });
                addressCheckBox = (CheckBox) findViewById(R.id.e911_address_checkbox);
                // The checkbox is hidden because the address is shown for viewing, not selection.
                addressCheckBox.setVisibility(View.GONE);

                addressTextView = (TextView) findViewById(R.id.e911Address);
                String add = dialableDestination.getE911PersonalInfo();
                SecureLog.info(logTag,"E911 saved address :"+add);
                if (!TextUtils.isEmpty(add)) {
                    // the saved address is stored as parts separated by "@@@"
                    String[] result = add.split("@@@");
                    // Part 0 gets a trailing space and part 1 a newline; parts 2 and 6 get a
                    // space. Other parts get ", " unless last, and blank parts add nothing.
                    // Example: "1 Main St@@@Apt 2@@@Springfield@@@CA@@@12345" gives "1 Main St Apt
                    // 2\nSpringfield CA, 12345". String.split also drops trailing empty parts.
                    StringBuilder address = new StringBuilder();
                    for (int x = 0; x < result.length; x++) {
                        String part = result[x];
                        if (part.trim().equals("")) {
                            part = "";
                        } else if (x == 0) {
                            part = result[x].trim() + " ";
                        } else if (x == 2 || x == 6) {
                            part = result[x].trim() + " ";
                        } else {
                            if (x == 1) {
                                part = result[x].trim() + "\n";
                            } else {
                                if (x + 1 == result.length) {
                                    part = result[x].trim();
                                } else {
                                    part = result[x].trim() + ", ";
                                }
                            }
                        }
                        address.append(part);
                    }
                    addressTextView.setText(address);
                    SecureLog.info(logTag, "Address" + address);
                }
                SecureLog.info(logTag, "Terms and condition page is opened");
            }
        }catch (Exception e){
            SecureLog.error(logTag, "Oncreate exception : " + e.getMessage());
        } finally {
            if (dialableDestination != null) {
                dialableDestination.close();
            }
        }
    }

    /**
     * Sets the themed back drawable only when the theme resolves one; otherwise the toolbar icon
     * is left unchanged.
     */
    @Override
    protected void updateNavigationIcon() {
        if (toolbar != null) {
            Drawable navigationIcon = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if (navigationIcon != null) {
                toolbar.setNavigationIcon(navigationIcon);
            }
        }
    }
}
