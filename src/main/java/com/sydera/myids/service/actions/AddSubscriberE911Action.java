/*
 * Registers a user's emergency-calling location with a server. startAddSubscriber packs the inputs
 * into an Intent, registers a handler for its action if none exists, and queues the Intent on
 * BackProcessorService. The service later calls runAction with the extras, which hands them to
 * sendAddSubscriberRequest. That method builds an XML civic-location request on the application
 * thread pool, sends it through WebRequestAPI and posts the outcome as an Account2 event on the
 * default EventBus. Without userInfo no request is sent and no event is posted.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;

import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.Account2;

import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;

public class AddSubscriberE911Action extends BaseServiceAction {
	private final String TAG = getClass().getSimpleName();
	/**
	 * The Intent and the handler registration both use this key, so the service can route the
	 * Intent back to this class.
	 */
	private static final String ACTION_ADD_SUBSCRIBER = "com.sydera.myids.service.action.addsubscriber";
	/**
	 * Server return code that this class treats as "subscriber already exists".
	 */
	private static final String SUBSCRIBER_EXISTS_CODE = "-200";
	Identity iterator;

	private void sendAddSubscriberRequest(final String userId, final String sipPassword, final String device, final String userInfo) {
		// Runs off the caller's thread. Any exception inside, including one from a malformed
		// userInfo or a response without return[1], is only logged, and no event is posted.
		MyIDsApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle entries = new Bundle();
					GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
					String cbn = "";
					if (userId != null)
						cbn = userId.substring(1);
					entries.putString("userid", userId);
					// The password and device number are read from the stored global settings.
					entries.putString("sip_password", settings.getSipPassword());
					entries.putString("device_number", settings.getLoginIdentifier());

					UrlRegistry.getInstance().buildUrl("ADD_E911_SUBSCRIBER", entries);

					if (userInfo != null) {
						// The address fields arrive joined by ", " or "@@@"
						String[] userData = userInfo.contains(", ") ? userInfo.replaceAll(", ", "@@@").split("@@@") : userInfo.split("@@@");
						// userInfo needs at least eight fields, starting with first name, last
						// name, house number and street. Fewer fields throw
						// ArrayIndexOutOfBoundsException, which the catch below logs. Each field
						// is HTML-escaped so characters such as & or < cannot break the XML built
						// below.
						String fName = TextUtils.htmlEncode(userData[0]);
						String lName = TextUtils.htmlEncode(userData[1]);
						String houseNumber = TextUtils.htmlEncode(userData[2]);
						String streetName = TextUtils.htmlEncode(userData[3]);
						String loc = TextUtils.htmlEncode(userData[4]);
						String pc = TextUtils.htmlEncode(userData[5]);
						String pcn = TextUtils.htmlEncode(userData[6]);
						String zipCode = TextUtils.htmlEncode(userData[7]);
						SecureRandom rand = new SecureRandom();
						// nextInt(6) yields 0 to 5, so the request id falls between 5 and 10.
						int rqstId = 5 + rand.nextInt(6);
						String subscriberId = userId + "@sipdomain.example";

						// The payload is plain string concatenation, so the escaping above is what
						// keeps it well-formed XML.
						String payloadString = "<AddSubscrRqst xmlns=\"http://lis.telecomsys.com/prov\">\n" + "<RqstId>" + rqstId + "</RqstId>\n" + "<SubscriberID>sip:" + subscriberId + "</SubscriberID>\n"
								+ "<SubscrName>" + fName + " " + lName + "</SubscrName>\n" + "<CBN>" + cbn + "</CBN>\n"
								+ "<Location>\n" + "<civicAddress xmlns=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\">\n" + "<country>US</country>\n" + "<A1>" + pcn
								+ "</A1>\n" + "<RD>" + streetName + "</RD>\n" + "<HNO>" + houseNumber + "</HNO>\n" + "<LOC>" + loc + "</LOC>\n"
								+ "<PC>" + zipCode + "</PC>\n" + "<PCN>" + pc + "</PCN>\n" + "</civicAddress>\n" + "</Location>\n"
								+ "</AddSubscrRqst>\n";
						SecureLog.infoStrict(TAG, "AddSubscriberE911 Payload--->>> = " + payloadString);

						entries.putString("user_info", payloadString);
						Bundle response = new WebRequestAPI().addE911Subscriber(entries);
						// A match with the exists code only sets a stored preference to "false".
						// The result is still posted below like any other response.
						if (response.getString("return[1]").equalsIgnoreCase(SUBSCRIBER_EXISTS_CODE))
							DeviceUtil.setPreference("NeedToResetComtechAddress", "false");
						// Account2 fields carry the result: id holds the return code, host the
						// server description, and realm tags the source so subscribers can tell
						// this post from other Account2 events.
						Account2 result = new Account2();
						result.id = response.getString("return[1]");
						result.host = response.getString("desc[1]");
						result.realm = "AddSubscriberE911";
						EventBus.getDefault().post(result);
					}
				} catch (Exception e) {
					SecureLog.error(TAG, "run exception : " + e.getMessage());
				}
			}
		});

	}

	/**
	 * Public entry point. The work runs asynchronously, so callers get nothing back here and must
	 * listen for the Account2 event.
	 */
	public static void startAddSubscriber(String userId, String sipPassword, String device, String userInfo) {
		SecureLog.debug("AddSubscriberE911", " response.ret :startAction ");
		Context context = MyIDsApplication.getContext();
		Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION_ADD_SUBSCRIBER);
		intent.putExtra("com.sydera.myids.service.extra.USERID", userId);
		intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
		intent.putExtra("com.sydera.myids.service.extra.E911_USERINFO", userInfo);
		intent.putExtra("device", device);
		// Registers at most one handler per action key. Later calls reuse it.
		if (!BackProcessorService.hasHandler(ACTION_ADD_SUBSCRIBER)) {
			AddSubscriberE911Action action = new AddSubscriberE911Action();
			BackProcessorService.registerHandler(ACTION_ADD_SUBSCRIBER, action);
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle intent) {
		// These keys must match the ones written in startAddSubscriber. A missing key yields null.
		final String userId = intent.getString("com.sydera.myids.service.extra.USERID");
		final String sipPassword = intent.getString("com.sydera.myids.service.extra.SIPPASSWORD");
		final String device = intent.getString("device");
		final String userURL = intent.getString("com.sydera.myids.service.extra.E911_USERINFO");

		sendAddSubscriberRequest(userId, sipPassword, device, userURL);
	}
}
