/*
 * Requests the E911 last-called data for the current identity and logs the time elapsed since that
 * call. startGetE911LastCalled reads the identity number, SIP password and device number when the
 * intent is enqueued, storing them under the request's own key names. runAction passes them to a
 * runnable on the application thread pool. The runnable calls the request helper and parses the
 * returned current_time and e911_last_called values. Nothing is stored or posted.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DateUtils;
import com.sydera.myids.util.PhoneUtil;

import java.util.Date;

import app.contacts.events.DeviceInfo;
import app.log.SecureLog;

public class GetE911LastCalledAction extends BaseServiceAction {

   public static void startGetE911LastCalled() {
      SecureLog.debug(TAG, " Start Action ");
      final Context context = MyIDsApplication.getContext();
      final String userId = MyIDsApplication.getCurrentIdentity().getNumber();
      final String password =
         MyIDsApplication.getMainConfig().getInitialConfig().getSipPassword();
      final String deviceNum =
         MyIDsApplication.getSettingsStore().getDeviceNumber();

      final Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_GET_E911_LAST_CALLED);
      intent.putExtra("userid", userId);
      intent.putExtra("sip_password", password);
      // Only the digits of the device number are kept for the request.
      intent.putExtra("device_number",
         PhoneUtil.digitsOnly(deviceNum));
      if (!BackProcessorService.hasHandler(ACTION_GET_E911_LAST_CALLED)) {
         BackProcessorService.registerHandler(ACTION_GET_E911_LAST_CALLED, new GetE911LastCalledAction());
      }
      BackProcessorService.enqueueAction(context, intent);

   }

   private static final String ACTION_GET_E911_LAST_CALLED = "com.sydera.myids.service.action.GetE911LastCalled";
   private static final String TAG = "GetE911LastCalled";

   @Override
   public void runAction(final Bundle extras) {
      // Unlike the other actions here, no connectivity check is made before the request goes out.
      String userId = extras.getString("userid");
      String password = extras.getString("sip_password");
      String deviceNumber = extras.getString("device_number");
      fetchE911LastCalled(userId, password, deviceNumber);
   }

   public void fetchE911LastCalled(final String userId, final String sipPassword, final String deviceNumber) {

      class E911Poster implements Runnable {
         @Override
         public void run() {
            final Bundle jsonRequest = new Bundle();
            jsonRequest.putString("userid", userId);
            jsonRequest.putString("sip_password", sipPassword);
            jsonRequest.putString("device_number", deviceNumber);
            final Bundle bundleData =
               BackProcessorService.getRequestHelper().e911StatusCallUpdate(jsonRequest);

            SecureLog.infoStrict(TAG, "GetE911 Last Called Response ret :" + bundleData.getString("return[1]") + " desc " + bundleData.getString("desc[1]"));

            DeviceInfo deviceInfo = new DeviceInfo();

            deviceInfo.deviceId = bundleData.getString("return[1]");
            deviceInfo.deviceName = bundleData.getString("desc[1]");

            final String e911LastCalled = bundleData.getString(String.format("e911_last_called[1]"));
            final String currentTime = bundleData.getString(String.format("current_time[1]"));
            Date date = null;
            // Both fields must parse as long values. A missing or non-numeric field throws, and
            // that is only logged, so no elapsed time is logged for that response.
            try {
               date = DateUtils.toDate(Long.parseLong(currentTime));
               final Date compareTo = DateUtils.toDate(Long.parseLong(e911LastCalled));
               // The last-called date is passed first and the server's current time second.
               DateUtils.logElapsed(compareTo, date);
            } catch (Exception e) {
               e.printStackTrace();
               SecureLog.error(TAG, e.getMessage());
            }


         }
      }

      MyIDsApplication.getThreadPool().execute(new E911Poster());
   }
}
