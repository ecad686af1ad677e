/*
 * Requests the SLS numbers and package names for an organization and device and reports them as a
 * ContactLists event. There are two entry points: one sends a one-time pin and the other a SIP
 * password. Both fill an intent with the organization, device number, sign-up username and that
 * credential, register one shared handler and enqueue the intent. runAction does nothing while
 * offline. Otherwise fetchSlsNumbers builds the request on a pooled thread, choosing an identity
 * key and an auth key from global settings. It then parses the indexed response keys into lists
 * and posts the event.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.ContactLists;
import app.contact.GlobalSettings;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.webclientlibrary.UrlRegistry;
import org.greenrobot.eventbus.EventBus;

public class GetSlsNumbersAction extends BaseServiceAction
{
    private static final String ACTION_GET_SLS_NUMBERS = "com.sydera.myids.service.action.getSlsNumbers";

    /**
     * The pin is sent as otp; no SIP password extra is written, so runAction reads null and
     * sip_password is left out of the request.
     */
    public static void start(Context context, String org, String pin, String device_number, String signupUsername)
    {
        Intent intent = new Intent(context, BackProcessorService.class);
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(ACTION_GET_SLS_NUMBERS);

        intent.putExtra("com.sydera.myids.service.extra.ORG", org);
        intent.putExtra("com.sydera.myids.service.extra.PIN", pin);

        // The number is sent unchanged in these cases, otherwise it is normalized first
        if ( (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || gs.isDataOnly() )
        {
            intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", device_number);
        }
        else
        {
            intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", PhoneUtil.normalizeNumber(device_number));
        }

        intent.putExtra("com.sydera.myids.service.extra.SIGNUP_USERNAME", signupUsername);

        // Both entry points share this action string, so whichever runs first registers the only
        // handler and the other reuses it.
        if (!BackProcessorService.hasHandler(ACTION_GET_SLS_NUMBERS))
        {
            BackProcessorService.registerHandler(ACTION_GET_SLS_NUMBERS, new GetSlsNumbersAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    /**
     * This works like start but carries a SIP password instead of a pin; no PIN extra is written,
     * so otp is omitted later.
     */
    public static void startWithSipPassword(Context context, String org, String device_number, String sipPassword,String signupUsername)
    {
        Intent intent = new Intent(context, BackProcessorService.class);
        GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(ACTION_GET_SLS_NUMBERS);
        intent.putExtra("com.sydera.myids.service.extra.ORG", org);

        // The rule matches start: a configured app with a stored e-mail, or a data-only setup,
        // sends the number as typed, and any other case sends PhoneUtil.normalizeNumber's result.
        if ( (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) || gs.isDataOnly() )
        {
            intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", device_number);
        }
        else
        {
            intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", PhoneUtil.normalizeNumber(device_number));
        }


        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.SIGNUP_USERNAME",signupUsername);

        if (!BackProcessorService.hasHandler(ACTION_GET_SLS_NUMBERS))
        {
            BackProcessorService.registerHandler(ACTION_GET_SLS_NUMBERS, new GetSlsNumbersAction());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle extras)
    {
        // When isConnected is false nothing is requested and no event is posted, so subscribers
        // get no reply at all.
        if (isConnected())
        {
            String org = extras.getString("com.sydera.myids.service.extra.ORG");
            String device_num = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
            String pin = extras.getString("com.sydera.myids.service.extra.PIN");
            String sipPassword = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
            String signup_username = extras.getString("com.sydera.myids.service.extra.SIGNUP_USERNAME");

            fetchSlsNumbers(org, device_num, pin, sipPassword,signup_username);
        }
    }

    private void fetchSlsNumbers(final String org, final String deviceNumber, final String pin, final String sipPassword,final String signupUsername)
    {
        class FetchSlsNumbersTask implements Runnable
        {
            @Override
            public void run()
            {
                String key;
                int index;

                Bundle data = new Bundle();
                GlobalSettings gs = MyIDsApplication.getMainConfig().getGlobalSettings();

                data.putString("organization", org);
                if (!TextUtils.isEmpty(pin))
                {
                    data.putString("otp", pin);
                }

                String encDn = gs.getEncDn();
                String encEm = gs.getEncEm();
                String clToken = gs.getClientToken();

                // Identity precedence: a stored encrypted device number wins, then an encrypted
                // e-mail, then the plain device number; if all three are empty no identity key is
                // sent.
                if (!TextUtils.isEmpty(encDn))
                {
                    key = "encdn";
                    data.putString(key, encDn);
                }
                else if (!TextUtils.isEmpty(encEm))
                {
                    key = "encem";
                    data.putString(key, encEm);
                }
                else if (!TextUtils.isEmpty(deviceNumber))
                {
                    key = "device_number";
                    data.putString(key, deviceNumber);
                    encDn = deviceNumber;
                }

                String paramKey;

                // A client token replaces org-id authentication. Without one, user_name is the
                // sign-up username, or the device number when that is empty, and orgid carries the
                // organization.
                if (!TextUtils.isEmpty(clToken))
                {
                    paramKey = "cltoken";
                    data.putString(paramKey, clToken);
                }
                else
                {
                    if (TextUtils.isEmpty(signupUsername)) {
                        data.putString("user_name", deviceNumber);
                    }
                    else {
                        data.putString("user_name", signupUsername);
                    }
                    paramKey = "orgid";
                    data.putString(paramKey, org);
                }
                if (!TextUtils.isEmpty(sipPassword)) {
                    data.putString("sip_password", sipPassword);
                }
                // The version string is fixed and is sent with every request, along with the app
                // type and the platform name.
                data.putString("app_version", "2.31.01");
                data.putString("app_type", DeviceUtil.getAppType());
                data.putString("device_type", "android");

                UrlRegistry urlReg = UrlRegistry.getInstance();
                urlReg.buildUrl("GET_SLS_NUMBERS", data);

                // The returned bundle replaces data, so every read below sees only the response
                // keys.
                data = BackProcessorService.getRequestHelper().getSlsNumbers(data);

                ContactLists result = new ContactLists();

                result.title = data.getString("return[1]");
                result.subtitle = data.getString("desc[1]");

                // The lists are filled only when the return code is exactly the string "0";
                // otherwise the event carries just the code and description, with nothing added.
                if (TextUtils.equals(result.title, "0"))
                {
                    // Response arrays are 1-based, and each loop stops at the first missing index,
                    // so a gap ends the list; the keys sl_number[1], [2] and [4] yield only two
                    // numbers.
                    index = 1;
                    key = String.format("sl_number[%d]", index);

                    while (data.containsKey(key))
                    {
                        // This recomputes the same key the loop condition just checked, so the
                        // read matches the test.
                        key = String.format("sl_number[%d]", index);
                        String sls_number = data.getString(key);
                        // Each number is normalized before it is stored, while package names below
                        // are stored as received.
                        sls_number = PhoneUtil.normalizeNumber(sls_number);
                        result.numbers.add(sls_number);

                        index++;
                        key = String.format("sl_number[%d]", index);
                    }

                    index = 1;
                    // Names are read only from the first package, as packages[1].name[1], [2] and
                    // onward, until a key is missing.
                    key = String.format("packages[1].name[%d]", index);
                    while (data.containsKey(key))
                    {
                        result.names.add(data.getString(key));
                        index++;
                        key = String.format("packages[1].name[%d]", index);
                    }
                }
                // This is posted from the pool thread in every case once the request returns,
                // success or not.
                EventBus.getDefault().post(result);
            }
        }

        FetchSlsNumbersTask task = new FetchSlsNumbersTask();
        MyIDsApplication.getThreadPool().execute(task);
    }
}
