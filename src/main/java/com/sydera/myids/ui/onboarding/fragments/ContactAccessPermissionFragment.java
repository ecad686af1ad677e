/*
 * Shows the onboarding screen that explains permissions, and asks for runtime permissions when the
 * accept button is tapped. View creation fills the explanatory texts, hides the rows the initial
 * config turns off, styles the button by branding, and checks once whether the companion agent
 * package is installed. On a tap, an installed agent together with the inherited isConfigured flag
 * routes through submitMarketCode. That method stores the code, checks connectivity and starts
 * MarketCodeHandler before asking for permissions. Otherwise permissions are asked for at once.
 * The menu's next item is hidden, and if it is selected it is consumed without any action.
 */
package com.sydera.myids.ui.onboarding.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.MarketCodeHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.ui.callbacks.ContactDetailsCallback;

public class ContactAccessPermissionFragment extends OnboardingFragment implements ContactDetailsCallback {
    private static final String TAG = "ContactAccessPermFrag";
    /**
     * Package name passed to isPackageInstalled to detect the companion agent.
     */
    public static final String AGENT_PACKAGE = "com.sydera.datasplitbilling";

    private TextView contactText, eulaText;
    private TextView promptText;
    private MenuItem nextMenuItem;
    private TextView overlayPermText;
    private TextView phonePermText;
    private TextView smsPermText;
    private TextView acceptButton;
    private Menu menu;
    /**
     * Read once in onMAMCreateView and not refreshed on resume, so a change to the agent's install
     * state only shows once the view is rebuilt.
     */
    private boolean companionAgentInstalled;
    private TextView headerText;


    public ContactAccessPermissionFragment() {
        // Every new instance starts with the inherited enabled flag set to false.
        enabled = false;
    }

    /**
     * When the initial config hides the phone permission row, the optional set is requested
     * instead of the required set. Both branches use the same request code, 1117.
     */
    private void requestContactPermissions() {
        if (!MyIDsApplication.getMainConfig().getInitialConfig().hidesPhonePermission()) {
            ActivityCompat.requestPermissions(getOnboardingActivity(), requiredPermissions, 1117);
        } else {
            ActivityCompat.requestPermissions(getOnboardingActivity(), optionalPermissions, 1117);
        }
    }

    /**
     * Bottom padding is one eighteenth of the screen height: a 1920 px tall screen gives 1920 / 18
     * = 106 px. The new params use full width and wrap-content height and replace the layout's
     * existing params.
     */
    private void applyLayoutPadding(RelativeLayout layout, Point point) {
        int y = point.y;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setPadding(0, 0, 0, y / 18);
        layout.setLayoutParams(layoutParams);
    }

    private void sizeScrollView(ScrollView view, Point point) {
        int x = point.x;
        int y = point.y;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (y * 6.3000000000000000000 / 10));
        layoutParams.addRule(RelativeLayout.BELOW, R.id.llEulaTopBar);
        view.setLayoutParams(layoutParams);

        int padding = x / 25;
        view.setPadding(padding, x / 18, padding, padding);
    }

    /**
     * The code is stored and marked unvalidated before the connectivity check, so even an offline
     * attempt resets the validated flag.
     */
    @Override
    public void submitMarketCode() {
        String marketCode = OnboardingFragment.marketCode;
        SecureLog.info(TAG, "MarketCode: " + marketCode);
        MyIDsApplication.getSettingsStore().setMarketCode(marketCode);
        MyIDsApplication.getSettingsStore().setMarketCodeValidated(false);

        boolean online = ConnectivityReceiver.isConnected(getActivity());
        if (!online) {
            Toast.makeText(getActivity(), R.string.network_offline, Toast.LENGTH_SHORT).show();
            // When offline, only a toast is shown; evaluation is not started and no permissions
            // are requested.
            return;
        }
        // A null or empty code is still stored as above, but it neither starts evaluation nor asks
        // for permissions.
        if (!TextUtils.isEmpty(marketCode)) {
            if (MyIDsApplication.getMainConfig().getInitialConfig().isShowToastWhileOnboarding()) {
                AlertUtil.displayToast(getString(R.string.processing_please_wait).toString());
            }
            // Only the copy handed to MarketCodeHandler is trimmed; the settings store keeps the
            // value as it was read.
            marketCode = marketCode.trim();
            SecureLog.debug(TAG, "calling startActionEvaluateMarketCode(" + marketCode + ")");
            MarketCodeHandler.start(marketCode);

            // Permissions are asked for right after evaluation starts, without waiting for its
            // outcome.
            requestContactPermissions();
        }
    }

    @Override
    public boolean shouldSkip() {
        return false;
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_mktcd, this.menu);
        nextMenuItem = this.menu.findItem(R.id.menu_next);
        if (nextMenuItem != null) {
            // The next item is inflated but hidden, so the user moves on through the accept button
            // instead.
            nextMenuItem.setVisible(false);
        }
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View contactView = inflater.inflate(R.layout.fragment_contact_permission, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.contact_access_title);

        currentFragmentName = "ContactAccessPermissionFragment";

        contactText = contactView.findViewById(R.id.contactPerm);
        eulaText = contactView.findViewById(R.id.tvEula);

        phonePermText = contactView.findViewById(R.id.phonePerm);
        // Hidden rows use GONE so they take no space; the rows that are shown render HTML markup
        // taken from their string resources.
        if (MyIDsApplication.getMainConfig().getInitialConfig().hidesPhonePermission()) {
            phonePermText.setVisibility(View.GONE);
        } else {
            String phoneText = getString(R.string.phone_string);
            phonePermText.setText(Html.fromHtml(phoneText));
        }


        overlayPermText = contactView.findViewById(R.id.overlayPerm);
        if(MyIDsApplication.getOnboarding().shouldShowTdmOverlay()){
            overlayPermText.setVisibility(View.VISIBLE);
            String overlayText = getString(R.string.overlay_string);
            overlayPermText.setText(Html.fromHtml(overlayText));
        } else{
            overlayPermText.setVisibility(View.GONE);
        }


        smsPermText = contactView.findViewById(R.id.smsPerm);
        String smsText = getString(R.string.messages_permission_text);
        smsPermText.setText(Html.fromHtml(smsText));

        promptText = contactView.findViewById(R.id.prompt);
        acceptButton = contactView.findViewById(R.id.contact_accept);
        if(MyIDsApplication.getMainConfig().getInitialConfig().isBranded()){
            // Branded builds get a fixed background color and white text; other builds use the
            // action bar image and the theme's text color.
            acceptButton.setBackground(getContext().getDrawable(com.sydera.emmsdk.R.color.orbic_background_color));
            acceptButton.setTextColor(getContext().getColor(R.color.white));
        } else {
            acceptButton.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            int textColorTheme = ThemeUtils.getTextColor(getOnboardingActivity(), getOnboardingActivity().getTheme());
            acceptButton.setTextColor(textColorTheme);
        }

        companionAgentInstalled = isPackageInstalled(AGENT_PACKAGE);
        SecureLog.info(TAG,"CompanionAgent istalled status: "+companionAgentInstalled);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG, "CompanionAgent insatalled status: " + companionAgentInstalled+"\n onboarded status: "+isConfigured);
                // Both conditions must hold. An installed agent on an unconfigured setup still
                // asks for permissions directly.
                if (companionAgentInstalled && isConfigured){
                    SecureLog.info(TAG,"CompanionAgent is installed, we should check onboarded or not");
                    submitMarketCode();
                } else {
                    requestContactPermissions();
                }

            }
        });

        // The screen size measured here drives the bottom padding applied further down.
        Point point = ViewUtil.getScreenSize(((ScrollView) contactView.findViewById(com.sydera.emmsdk.R.id.scrollView)).getContext());

        // Each of these resources is a format string whose placeholder receives the app name.
        String formattedEula = String.format(getResources().getString(R.string.contact_access_permission),
                getResources().getString(R.string.app_name));
        eulaText.setText(formattedEula);

        String formattedContact = String.format(getResources().getString(R.string.contact_string),
                getResources().getString(R.string.app_name));
        contactText.setText(Html.fromHtml(formattedContact));

        String formattedPromptText = String.format(getResources().getString(R.string.welcome_to_workphone),
                getResources().getString(R.string.app_name));
        promptText.setText(formattedPromptText);

        // The root view is cast to RelativeLayout, so fragment_contact_permission needs a
        // RelativeLayout root or this throws ClassCastException.
        applyLayoutPadding((RelativeLayout) contactView, point);

        return contactView;
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(TAG,"onResume called again");
        // Applied again on each resume, so the title comes back whenever the fragment returns to
        // the foreground.
        setActionBarTitle(getResources().getString(R.string.contact_access_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The hidden next item is consumed with no action. Any other item, such as home, returns
        // false so the host activity handles it.
        if (itemId == R.id.menu_next) {
            return true;
        }
        return false;
    }

}
