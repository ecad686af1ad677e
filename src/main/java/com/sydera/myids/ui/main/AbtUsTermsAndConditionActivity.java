/*
 * Shows terms-and-conditions content in a WebView inside an Intune MAM activity. On create it may
 * mark the window secure, loads the layout and registers with the default EventBus. When offline
 * it shows a connection-error string; otherwise it starts TermsAndConditionsAction, whose
 * ResultCode reaches onTermsAndConditions and is rendered into the same WebView. The OK button,
 * the home item and back all close the screen through onBackPressed, and destruction unregisters
 * from the bus.
 */
package com.sydera.myids.ui.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.microsoft.intune.mam.client.app.MAMActivity;
import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.TermsAndConditionsAction;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.contacts.events.ResultCode;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AbtUsTermsAndConditionActivity extends MAMActivity {

    String logTag = getClass().getSimpleName();

    WebView webView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called only when the super call has not already started finishing the
        // activity, so it is not requested twice.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Both checks require SecureLog to be disabled; the second also blocks capture for apps
        // that are not MAM protected, and setting FLAG_SECURE twice changes nothing.
        if (SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        if(SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlockedForUnmanaged() && !FlavorUtils.isMamProtected(this)){
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_abt_us_terms_and_condition);
        webView = (WebView) findViewById(R.id.webviewabtus);
        WebSettings webSettings = webView.getSettings();
        Resources res = getResources();
        float ratio = res.getDimension(R.dimen.block_text_size);

        // Pins the WebView text zoom at 100 percent.
        webSettings.setTextZoom(100);

        Button btn = (Button) this.findViewById(R.id.okbtn);
        btn.setOnClickListener(onClickListener);

        // Registration comes before TermsAndConditionsAction.start so that this subscriber is in
        // place when the result is posted.
        EventBus.getDefault().register(this);

        if (!Utils.isNetworkAvailable()) {
            String content = this.getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            SecureLog.infoRedacted(logTag, "onCreate() - Content: " + content);
            // With a null base URL, the string resource is rendered as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
        } else {
            // The result arrives through onTermsAndConditions
            TermsAndConditionsAction.start();
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // The isRegistered guard ensures unregister runs only when the registration in onMAMCreate
        // happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SecureLog.info(logTag, "onOptionsItemSelected() - HomeButton Clicked in T&C page");
                onBackPressed();
                break;
        }
        // Returns true for every item, including unmatched ones, so none fall through to default
        // menu handling.
        return true;
    }

    /**
     * ThreadMode.MAIN keeps the WebView calls below on the UI thread, whichever thread posts the
     * result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTermsAndConditions(ResultCode result) {
        // Detail is shown only when the code is 0 and it is non-null; any other result falls back to the
        // connection-error text.
        if (result.code == 0 && result.detail != null) {
            String content = result.detail;
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
        } else {
            SecureLog.info(logTag, "onTermsAndConditions() - Response is not 0 or body is null");
            String content = this.getResources().getString(com.sydera.emmsdk.R.string.accept_terms_connection_error);
            SecureLog.infoRedacted(logTag, "onTermsAndConditions() - Content: " + content);
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
        }
    }

}
