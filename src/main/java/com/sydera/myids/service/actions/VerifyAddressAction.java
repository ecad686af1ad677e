/*
 * Sends a user's civic address to the E911 verification endpoint and reports the server's answer
 * as an Account2 event. startVerifyAddress packs the credentials, device number and an
 * "@@@"-separated address string into an intent and enqueues it. runAction passes them to
 * verifyAddress, which does the work on the thread pool. The address string is split into
 * positional parts, some of them XML-escaped into a CheckLocRqst payload with a random request id.
 * The response's return code and description are then posted. Nothing is posted when no address
 * string was given.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.Account2;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;
import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;

public class VerifyAddressAction extends BaseServiceAction {

    private static final String ACTION =
            "com.sydera.myids.service.action.verifyaddress";

    /**
     * An instance field, so the tag is the runtime class name; the static start method logs under
     * its own literal tag instead.
     */
    private final String TAG = getClass().getSimpleName();

    public static void startVerifyAddress(String userid, String sipPassword,String device,String user_info) {

        SecureLog.debug("VerifyAddressE911"," response.ret :" + "startAction ");

        Context context = MyIDsApplication.getContext();
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION);
        intent.putExtra("com.sydera.myids.service.extra.USERID", userid);
        intent.putExtra("com.sydera.myids.service.extra.SIPPASSWORD", sipPassword);
        intent.putExtra("device", device);
        intent.putExtra("com.sydera.myids.service.extra.E911_USERINFO", user_info);

        if (!BackProcessorService.hasHandler(ACTION))
            BackProcessorService.registerHandler(ACTION, new VerifyAddressAction());

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle options) {
        verifyAddress(
                options.getString("com.sydera.myids.service.extra.USERID"),
                options.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                options.getString("device"),
                options.getString("com.sydera.myids.service.extra.E911_USERINFO")
        );
    }

    private void verifyAddress(final String userid, final String sipPassword, final String device, final String user_info) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                bundle.putString("userid", userid);
                bundle.putString("sip_password", sipPassword);
                bundle.putString("device_number", device);

                // The logged URL is built from the user id, password and device number only; the
                // payload is added to the same bundle later.
                SecureLog.info("URL ---->>> ", UrlRegistry.getInstance().buildUrl("VERIFY_E911_ADDRESS", bundle));

                String[] verifyAddresses = null;

                // With a null address string verifyAddresses stays null, the whole request is
                // skipped and no event is posted.
                if(user_info != null)
                    verifyAddresses = user_info.split("@@@");

                if(verifyAddresses != null) {

                    // The string must split into at least eight parts, or indexing throws inside
                    // the runnable; String.split drops trailing empty fields, so an empty postal
                    // code at the end counts as a missing part.
                    String hno = verifyAddresses[0];
                    String houseNumberSuf = verifyAddresses[1];
                    String houseNumber = verifyAddresses[2];
                    String streetName = verifyAddresses[3];
                    String streetSuffix = verifyAddresses[4];
                    String communityName = verifyAddresses[5];
                    String A1State = verifyAddresses[6];
                    String postalCode = verifyAddresses[7];

                    SecureRandom rand2 = new SecureRandom();
                    // nextInt(6) yields 0 to 5, so the request id is between 5 and 10 inclusive.
                    int rno = rand2.nextInt(6) + 5;

                    // Address values are XML-escaped before they go into the payload.
                    StringBuilder payload = new StringBuilder()
                            .append(String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                    "<prov:CheckLocRqst xmlns:prov=\"http://lis.telecomsys.com/prov\">\n" +
                                    "<prov:RqstId>%s</prov:RqstId>\n" +
                                    "<prov:Location>\n" +
                                    "<civicAddress xmlns=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\">\n" +
                                    "<country>%s</country>\n" +
                                    "<A1>%s</A1>\n" +
                                    "<RD>%s</RD>\n" +
                                    "<HNO>%s</HNO>\n" +
                                    "<LOC></LOC>\n" +
                                            "<PC>%s</PC>\n" +
                                            "<PCN>%s</PCN>\n" +
                                            "</civicAddress>\n" +
                                            "</prov:Location>\n" +
                                            "</prov:CheckLocRqst>\n", rno, "US",
                                    TextUtils.htmlEncode(A1State), TextUtils.htmlEncode(streetName),
                                    TextUtils.htmlEncode(houseNumber), TextUtils.htmlEncode(postalCode),
                                    TextUtils.htmlEncode(communityName)));
                    SecureLog.debug(TAG, "Verify Address Payload--->>> = " + payload);

                    // The payload travels in the same bundle as the credentials, under user_info.
                    bundle.putString("user_info", payload.toString());
                    Bundle response = new WebRequestAPI().verifyE911Address(bundle);

                    SecureLog.info(TAG, "Response ret :" + response.getString("return[1]") + " desc " + response.getString("desc[1]"));

                    // Account2 fields are reused to carry the response: id holds the return code,
                    // host the description, and realm a fixed marker string.
                    Account2 result = new Account2();
                    result.id = response.getString("return[1]");
                    result.host = response.getString("desc[1]");
                    result.realm = "VerifyAddressE911";
                    SecureLog.debug(TAG, "result.ret= " + result.id);

                    EventBus.getDefault().post(result);

                }

            }
        });
    }


}
