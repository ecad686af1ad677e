/*
 * Pulls managed app configuration through EmmSdk. When that configuration supplies both a server
 * IP and an org ID, the code writes them as the default settings and turns on the app's EMM,
 * policy-applied and onboarding settings. getEmmSdk returns the SDK instance and stays null until
 * loadEmmConfig has created one.
 */
package com.sydera.myids.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import app.log.SecureLog;
import com.sydera.emmsdk.EmmSdk;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

public class EmmConfigHelper {
  private static final String TAG = "n";
  private Activity activity = null;
  ProgressDialog progressDialog = null;
  private EmmSdk emmSdk = null;
  private String serverIp = "";
  private String orgId = "";

  boolean configured = false;
  boolean hasError = false;
  String errorMessage = null;

  public static ProgressDialog sharedProgressDialog;

  public EmmConfigHelper() {
  }

  public EmmConfigHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Reads the EMM app configuration and, when both server IP and org ID are set,
   * stores them and turns on the EMM settings.
   *
   * @return true if the app was configured by EMM
   */
  public boolean loadEmmConfig() {
    // Starts true and is cleared only when either value is missing.
    boolean configured = true;

    try {
      emmSdk = new EmmSdk(MyIDsApplication.getContext());
      emmSdk.retrieveAppConfig();
    } catch (Exception e) {
      hasError = true;
      errorMessage = e.getMessage();
      SecureLog.error(TAG, "Couldn't get EMM Application Configurations", e);
    }

    // If EmmSdk was built but retrieveAppConfig threw, its getters are still read. If construction
    // itself threw, serverIp and orgId keep their prior values, which are empty on a new helper,
    // so false is returned.
    if (emmSdk != null) {
      serverIp = emmSdk.getServerIP();
      orgId = emmSdk.getOrgID();
    }

    if (TextUtils.isEmpty(serverIp) || TextUtils.isEmpty(orgId)) {
      SecureLog.debug(TAG, "Not configured by AirWatch");
      configured = false;
    } else {
      SecureLog.debug(TAG, "EMM App Config serverIPAddress = " + serverIp);
      SecureLog.debug(TAG, "EMM App Config orgID = " + orgId);
      MyIDsApplication.getMainConfig().getSettings().setDefaultOrgId(orgId);
      MyIDsApplication.getMainConfig().getSettings().setDefaultIp(serverIp);
      MyIDsApplication.getSettingsStore().setEmmEnabled(true);
      MyIDsApplication.getSettingsStore().setPolicyApplied(true);
      MyIDsApplication.getSettingsStore().setOnboardingRawRes(R.raw.awonboarding);
    }
    return configured;
  }

  public EmmSdk getEmmSdk() {
    return emmSdk;
  }
}
