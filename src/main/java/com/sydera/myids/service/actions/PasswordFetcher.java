/*
 * Asks the server for account credentials and provisioning settings, stores the settings and posts
 * the result as ExchangeCredentials on EventBus. startGetPwd enqueues an intent on
 * BackProcessorService. runAction, only when connected, passes the device number and email to
 * fetchPassword, which does all the work on the app thread pool. The request names the user by
 * email, device number or stored encdn, in that order of preference, and adds the client token or
 * the organisation and EAP credentials. The reply's settings are applied and saved before the
 * event is posted.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.ExchangeCredentials;
import app.contact.GlobalSettings;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import org.greenrobot.eventbus.EventBus;

public class PasswordFetcher extends BaseServiceAction
{
   private static final String TAG = "GetPwd";
   
   private static final String ACTION_GET_PWD = "com.sydera.myids.service.action.GetPwd";
   
   private void fetchPassword(final String deviceId, final String accountId)
   {
      Runnable runnable = new Runnable()
      {
         @Override
         public void run()
         {
            final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
            String eapUsername = MyIDsApplication.getMainConfig().getGlobalSettings().getEapUsername();
            String eapPassword = MyIDsApplication.getMainConfig().getGlobalSettings().getEapPassword();
            String organizationId = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId();
            
            Bundle request = new Bundle();
            // Only the first available identifier is sent. With both an email and a device number,
            // just email_id goes out, and the device number is stored only when it is the one
            // used.
            if (!TextUtils.isEmpty(accountId))
            {
               request.putString("email_id", accountId);
            }
            else if (!TextUtils.isEmpty(deviceId))
            {
               String key = "device_number";
               String value = deviceId;
               
               MyIDsApplication.getSettingsStore().setDeviceNumber(deviceId);
               
               request.putString(key, value);
            }
            else if (!TextUtils.isEmpty(settings.getEncDn()))
            {
               String key = "encdn";
               String value = settings.getEncDn();
               
               request.putString(key, value);
            }
            
            // The SMS hash is sent only while the initial configuration is incomplete.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured())
            {
               String key = "app_sms_hash";
               String value = settings.getSmsHash();
               
               request.putString(key, value);
            }
            
            String client_token = settings.getClientToken();
            
            // A stored client token replaces the organisation and EAP fields. Without one, orgid
            // is always sent, and user name and password are sent when present.
            if (!TextUtils.isEmpty(client_token))
            {
               request.putString("cltoken", client_token);
            }
            else
            {
               if (!TextUtils.isEmpty(accountId))
               {
                  request.putString("email_id", accountId);
               }
               
               request.putString("orgid", organizationId);
               
               if (!TextUtils.isEmpty(eapUsername))
               {
                  request.putString("user_name", eapUsername);
               }
               
               if (!TextUtils.isEmpty(eapPassword))
               {
                  request.putString("password", eapPassword);
               }
            }
            
            // Set before the call. It is cleared afterwards unless the reply's return value is "0"
            // or "7004".
            MyIDsApplication.getSettingsStore().setPinRequestOutstanding(true);
            
            Bundle apiResponse = BackProcessorService.getRequestHelper().getPwd(request);
            
            ExchangeCredentials credentials = new ExchangeCredentials();
            credentials.username = apiResponse.getString("return[1]");
            credentials.domain = apiResponse.getString("exception[1]");
            
            // "7004" is reported as "0", so subscribers check a single value, and for either value
            // the PIN request stays outstanding.
            if (TextUtils.equals(credentials.username, "0") || TextUtils.equals(credentials.username, "7004"))
            {
               credentials.username = "0";
            }
            else
            {
               MyIDsApplication.getSettingsStore().setPinRequestOutstanding(false);
            }
            final String secureEnabled = apiResponse.getString("secure_enabled[1]"); // secure_enabled
            final String authRequired = apiResponse.getString("auth_required[1]"); // auth_required
            final String plWifiOnly = apiResponse.getString("pl_wifi_only[1]"); // pl_wifi_only
            final String maxIds = apiResponse.getString("number_of_ids_allowed[1]"); // number_of_ids_allowed
            final String minimumClientVersion = apiResponse.getString("minimum_client_version[1]");
            final String allowedApplicationNames = apiResponse.getString("allowed_application_names[1]");
            
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured())
            {
               // E911 support is taken from the reply only before the app is configured.
               String e911 = apiResponse.getString("e911_support_enable[1]");
               settings.setE911SupportLocal(TypeUtils.parseBoolean(e911));
            }
            
            final String sipAddress = apiResponse.getString("sip_address[1]");
            final String rtpAddress = apiResponse.getString("stun_address[1]");
            final String adkAddress = apiResponse.getString("adk_address[1]");
            final String adk1Address = apiResponse.getString("imap_address[1]");
            
            // The server addresses from the reply are handed to initGeoServers before the other
            // settings are applied.
            MyIDsApplication.getHelper().initGeoServers(sipAddress, adkAddress, adkAddress, rtpAddress, adk1Address);
            
            if (!TextUtils.isEmpty(secureEnabled))
            {
               // One flag drives both secure SIP and secure HTTP. isSecureHttp() then picks https
               // on 8021 or http on 8020. When the flag is absent, the web request server is left
               // as it was.
               boolean isSecuredEnabled = TypeUtils.parseBoolean(secureEnabled);
               settings.setSecureSipLocal(isSecuredEnabled);
               settings.setSecureHttpLocal(isSecuredEnabled);
               String message = "";
               
               if (settings.isSecureHttp())
               {
                  BackProcessorService.webRequest.setServer("https", 8021);
                  message = "Using protocal:https port:8021";
               }
               else
               {
                  BackProcessorService.webRequest.setServer("http", 8020);
                  message = "Using protocal:http port:8020";
               }
               
               SecureLog.debug(TAG, message);
            }
            
            if (!TextUtils.isEmpty(maxIds))
            {
               // An unparsable count falls back to 1, and the same value sets both the maximum and
               // the notified maximum.
               int maxIdsValue = TypeUtils.parseIntOrDefault(maxIds, 1);
               settings.setMaxNumberOfIdentitiesLocal(maxIdsValue);
               settings.setMaxNumberOfIdentitiesNotifiedLocal(maxIdsValue);
            }
            
            if (!TextUtils.isEmpty(authRequired))
            {
               settings.setAuthRequiredLocal(TypeUtils.parseBoolean(authRequired));
            }
            
            if (!TextUtils.isEmpty(plWifiOnly))
            {
               // One reply flag sets both the primary-line and the Wi-Fi-only settings.
               boolean value = TypeUtils.parseBoolean(plWifiOnly);
               settings.setPrimaryLineLocal(value);
               settings.setWifiOnlyLocal(value);
            }
            
            if (!TextUtils.isEmpty(minimumClientVersion))
            {
               settings.setMinimumClientVersionLocal(minimumClientVersion);
            }
            else
            {
               // Unlike the other fields, a missing minimum version clears the stored one instead
               // of keeping it.
               settings.setMinimumClientVersionLocal("");
            }
            if (!TextUtils.isEmpty(allowedApplicationNames))
            {
               settings.setAllowedApplicationNamesLocal(allowedApplicationNames);
            }
            
            // Saved before the event is posted, so subscribers see the new settings.
            settings.saveSettings();
            
            // The reply's "desc" travels to subscribers in the server field.
            credentials.server = apiResponse.getString("desc[1]");
            EventBus.getDefault().post(credentials);
         }
      };
      
      MyIDsApplication.getThreadPool().execute(runnable);
   }
   
   public static void startGetPwd(final Context context, final String deviceId, final String accountId)
   {
      Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_GET_PWD);
      // Only the digits of the device number are kept before it is queued.
      intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", PhoneUtil.digitsOnly(deviceId));
      intent.putExtra("com.sydera.myids.service.extra.EMAIL", accountId);
      
      if (!BackProcessorService.hasHandler(ACTION_GET_PWD))
      {
         BackProcessorService.registerHandler(ACTION_GET_PWD, new PasswordFetcher());
      }
      
      BackProcessorService.enqueueAction(context, intent);
   }
   
   @Override
   public void runAction(final Bundle params)
   {
      if (isConnected())
      {
         String gDeviceNumber = params.getString("com.sydera.myids.service.extra.DEVICE_NUM");
         String gDeviceEmail = params.getString("com.sydera.myids.service.extra.EMAIL");
         
         fetchPassword(gDeviceNumber, gDeviceEmail);
      }
   }
}
