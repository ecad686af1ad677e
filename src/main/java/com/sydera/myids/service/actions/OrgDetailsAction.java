/*
 * Fetches an organization's configuration from the server and applies it to the app settings.
 * startGetOrgDetails queues an Intent and, on first use, registers a handler holding the caller's
 * ActionCallback. runAction, if connected, validates the inputs and runs FetchOrgDetailsTask on
 * the thread pool. The task requests details by market code or organization name. On return code
 * "0" it calls applyOrgDetails, which writes GDPR, terms, version, SMS, call-forwarding, E911,
 * plan and branding values into the settings stores, saves them and notifies the listener. In
 * every case the task posts a ContactOptions event with the return code and a success flag.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;
import app.ui.callbacks.ActionCallback;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.ContactOptions;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrgDetailsAction extends BaseServiceAction {
	private static final String TAG = "EvaluateOrgID";
	private static final String ACTION_GET_ORG_DETAILS = "com.sydera.myids.service.action.getOrgDetails";
	private static final String KEY_NAME = "name";
	private static final String KEY_COUNTRIES = "countries";
	/**
	 * startGetOrgDetails creates the handler only when none is registered, so this keeps the
	 * callback passed with that first call.
	 */
	ActionCallback listener = null;

	class FetchOrgDetailsTask implements Runnable {
		String marketCode;
		String org;
		String ipAddress;

		public FetchOrgDetailsTask(String marketCode, String org, String ip) {
			this.marketCode = marketCode;
			this.org = org;
			this.ipAddress = ip;
		}

		public void run() {
			ContactOptions result = new ContactOptions();
			GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
			Bundle request = new Bundle();

			// Stores the ip and access code on the service before the request is made.
			BackProcessorService.setDeviceToken(ipAddress);
			BackProcessorService.setHost(settings.getAccessCode());
			// Market code takes priority, and the organization is sent only when the market code
			// is empty. Either value is upper-cased, so "acme" becomes "ACME". requestOrgDetails
			// ensures at least one is non-empty.
			if (!TextUtils.isEmpty(marketCode))
				request.putString("market_code", marketCode.toUpperCase());
			else
				request.putString("organization", org.toUpperCase());
			if (MyIDsApplication.getMainConfig().getInitialConfig().isMyIdsDevice()) {
				request.putString("device_type", "androidmyIDs");
				request.putString("app", "com.sydera.multilineforintune");
			}
			SecureLog.infoStrict(TAG, " GetOrgDetails globalSettings.getAccessCode()" + settings.getAccessCode());
			Bundle response = BackProcessorService.getRequestHelper().getOrgDetails(request);
			String ret = response.getString("return[1]");
			String excep = response.getString("exception[1]");
			result.first = ret;
			// On the event, first holds the return code, favorite holds success, and last holds
			// the server's exception text on failure.
			if (TextUtils.equals(ret, "0")) {
				applyOrgDetails(response, settings, result, ipAddress, getListener());
			} else {
				result.favorite = false;
				result.last = excep;
			}
			EventBus.getDefault().post(result);
		}
	}

	public OrgDetailsAction(ActionCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns without posting any event when ip is empty or when both identifiers are empty.
	 */
	private void requestOrgDetails(String marketCode, String org, String ip) {
		if (TextUtils.isEmpty(ip))
			return;
		if (TextUtils.isEmpty(marketCode) && TextUtils.isEmpty(org))
			return;
		FetchOrgDetailsTask task = new FetchOrgDetailsTask(marketCode, org, ip);
		MyIDsApplication.getThreadPool().execute(task);
	}

	/**
	 * Keys follow a name[1] pattern for the first value of each field. Order matters here: the
	 * GDPR flag is stored before the terms flag is decided from it.
	 */
	public static void applyOrgDetails(Bundle response, GlobalSettings settings, ContactOptions result, String ip, ActionCallback listener) {
		
		String internalMyidInfo = response.getString("internal_myid_provision[1]");
		String authMyId = response.getString("myid_auth_req_reg[1]");
		// String.format with no placeholder returns the key unchanged, and the extra argument is
		// ignored.
		if (!TextUtils.isEmpty(response.getString(String.format("gdpr_compliant[1]", 1)))) {
			boolean allowGdprCompliance = TypeUtils.parseBoolean(response.getString(String.format("gdpr_compliant[1]", 1)));
			SecureLog.debug(TAG, " GDPR gdpr Compliant Status ==" + allowGdprCompliance);
			settings.setAllowGdpr(allowGdprCompliance);
		}
		if (!TextUtils.isEmpty(response.getString(String.format("hide_terms_privacy_policy[1]")))) {
			boolean hideTermsPrivacyPolicy = TypeUtils.parseBoolean(response.getString(String.format("hide_terms_privacy_policy[1]")));
			// When GDPR is allowed, the terms and privacy policy are never hidden, whatever the
			// server sent.
			if (settings.getAllowGdpr())
				settings.saveHideTermsPrivacyPolicy(false);
			else
				settings.saveHideTermsPrivacyPolicy(hideTermsPrivacyPolicy);
			SecureLog.debug(TAG, "EULA ... :" + hideTermsPrivacyPolicy);
		}
		try {
			String orgnizationId = response.getString("organization_id[1]");
			if (!TextUtils.isEmpty(orgnizationId))
				settings.saveOrgnizationId(orgnizationId);
		} catch (Exception ex) {
			SecureLog.debug(TAG, "orgnizationId not found");
		}
		String orgid = response.getString("orgid[1]");
		boolean isE911Support = TypeUtils.parseBoolean(response.getString("e911_support_enable[1]"));
		boolean smsOnly = TypeUtils.parseBoolean(response.getString("sms_only[1]"));
		boolean isCallForwardRequired = TypeUtils.parseBoolean(response.getString("call_forwarding_required_while_onboard[1]"));

		String lowestVersion = response.getString("branding[1].minimum_client_version[1]");
		String contactSource = response.getString("branding[1].allowed_application_names[1]");
		// A missing minimum version is stored as an empty string rather than null.
		settings.setMinimumClientVersionLocal(TextUtils.isEmpty(lowestVersion) ? "" : lowestVersion);

		// Reads back the version just set. If this client meets it, any shown alert is dismissed
		// on the main thread, because UI calls must not run on this pool thread.
		if (DeviceUtil.isVersionSupported(MyIDsApplication.getMainConfig().getGlobalSettings().getMinimumClientVersion())) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AlertUtil.dismissAlert();
				}
			});
		}
		if (!TextUtils.isEmpty(contactSource)) {
			settings.setAllowedApplicationNamesLocal(contactSource);
		}
		// Only overwrite the TDM SMS flag when the server sent it
		if (response.containsKey("tdm_sms_enable[1]")) {
			settings.setTdmSmsEnabledLocal(TypeUtils.parseBoolean(response.getString("tdm_sms_enable[1]")));
		}

		// Success needs both provisioning values. Otherwise only favorite=false is set here, and
		// the values written above (GDPR, terms, organization id, version, application names, TDM
		// SMS) remain.
		if (!TextUtils.isEmpty(internalMyidInfo) && !TextUtils.isEmpty(authMyId)) {
			result.favorite = true;
			MyIDsApplication.getSettingsStore().setInternalProvisioning(TypeUtils.parseBoolean(internalMyidInfo));
			MyIDsApplication.getMainConfig().getInitialConfig().setAuthRequired(TypeUtils.parseBoolean(authMyId));
			settings.setDefaultIpLocal(ip);
			settings.setDefaultOrgIdAndPersist(orgid);
			// Net effect of the nested checks: the SMS-only flag is written only when ADK
			// identities are in use and settings are not yet configured.
			if (!settings.isSmsOnlyClient() || !settings.isConfigured()) {
				if (MyIDsApplication.getMainConfig().getInitialConfig().isUseAdkIdentities()) {
					if (!settings.isConfigured()) {
						settings.setSmsOnlyClientLocal(smsOnly);
					}
				}
			}
			// The call-forwarding flag is written for ADK identities, except when it is already
			// enabled on a configured device.
			if (!settings.isCallForwardingEnabledSmsOnly() || !settings.isConfigured()) {
				if (MyIDsApplication.getMainConfig().getInitialConfig().isUseAdkIdentities()) {
					settings.setCallForwardingEnabledSmsOnlyLocal(isCallForwardRequired);
				}
			}
			// E911 support is taken from the server only when ADK identities are not in use.
			if (!MyIDsApplication.getMainConfig().getInitialConfig().isUseAdkIdentities()) {
				settings.setE911SupportLocal(isE911Support);
			}
			savePlans(response);
			BackProcessorService.applyBranding(response, settings);
			// One save after plans and branding covers all the values set above. The listener is
			// called only after that save.
			settings.saveSettings();
			if (listener != null) {
				listener.onDone();
			}
		} else {
			result.favorite = false;
		}
		// Runs after either outcome and adds each identity row as a contact. The cursor is closed
		// in finally even if a row throws.
		Identity id = new Identity();
		try {
			for (boolean hasRow = id.get(); hasRow; hasRow = id.next()) {
				ContactsUtil.addMyIDsContacts(id);
			}
		} catch (Exception e) {
			SecureLog.error(TAG, "EvaluateOrgIDexception : " + e.getMessage());
		} finally {
			id.close();
		}
	}

	/**
	 * Runs only on MyIDs devices. It reads plans[1].plan[1], plan[2] and so on until a name key is
	 * missing, so a gap ends the list. Each plan becomes an object with a name and countries split
	 * on "|", so "US|CA" becomes ["US","CA"]; empty countries become "". The list is saved only if
	 * non-empty, and any exception is logged with nothing saved.
	 */
	private static void savePlans(Bundle response) {
		if (MyIDsApplication.getMainConfig().getInitialConfig().isMyIdsDevice()) {
			try {
				JSONArray planList = new JSONArray();
				JSONObject planObject;
				int index = 1;
				while (response.containsKey(String.format("plans[1].plan[%d].name[1]", index))) {
					String planName = response.getString(String.format("plans[1].plan[%d].name[1]", index));
					planObject = new JSONObject();
					if (!TextUtils.isEmpty(planName)) {
						planObject.put(KEY_NAME, planName);
					}
					String planCountries = response.getString(String.format("plans[1].plan[%d].countries[1]", index));

					if (!TextUtils.isEmpty(planCountries)) {
						String[] planCountriesList = planCountries.split("\\|");
						JsonArray countries = new JsonArray();
						for (String country : planCountriesList) {
							countries.add(country);
						}
						if (countries.size() > 0) {
							planObject.put(KEY_COUNTRIES, countries);
						} else {
							planObject.put(KEY_COUNTRIES, "");
						}
					} else {

						planObject.put(KEY_COUNTRIES, "");
					}
					planList.put(planObject);
					++index;
				}
				if (planList.length() > 0) {
					MyIDsApplication.getMainConfig().getGlobalSettings().saveOrbicPlanIdList(planList.toString());
				}
				SecureLog.infoStrict(TAG, "planName " + planList.toString());
			} catch (Exception e) {
				SecureLog.error(TAG, "planName : Exception 2 " + e.getMessage());

			}
		}
	}

	/**
	 * The work runs asynchronously. Results arrive as a ContactOptions event and, on success,
	 * through the registered callback.
	 */
	public static void startGetOrgDetails(String marketCode, String org, String ip, ActionCallback callback) {
		Context context = MyIDsApplication.getContext();
		Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION_GET_ORG_DETAILS);
		intent.putExtra("com.sydera.myids.service.extra.MARKET_CODE", marketCode);
		intent.putExtra("com.sydera.myids.service.extra.ORG", org);
		intent.putExtra("com.sydera.myids.service.extra.IP", ip);
		if (!BackProcessorService.hasHandler(ACTION_GET_ORG_DETAILS)) {
			OrgDetailsAction action = new OrgDetailsAction(callback);
			BackProcessorService.registerHandler(ACTION_GET_ORG_DETAILS, action);
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras) {
		// When offline nothing is requested and no event is posted.
		if (isConnected()) {
			final String marketCode = extras.getString("com.sydera.myids.service.extra.MARKET_CODE");
			final String org = extras.getString("com.sydera.myids.service.extra.ORG");
			final String ip = extras.getString("com.sydera.myids.service.extra.IP");
			requestOrgDetails(marketCode, org, ip);
		}
	}

	public ActionCallback getListener() {
		return listener;
	}
}
