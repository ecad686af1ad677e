/*
 * Reports a user's E911 status and its update time to the server in the background, and publishes
 * the reply as an event. startSetE911Status packs its arguments into an intent for
 * BackProcessorService and registers the handler first if needed. runAction reads the arguments
 * back only when the device is connected. updateE911Status then runs the web request on the app
 * thread pool and posts a Session on EventBus. If anything throws, it is logged and no event is
 * posted.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.Session;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.adk.WebRequestAPI;
import org.greenrobot.eventbus.EventBus;

public class E911StatusUpdater extends BaseServiceAction
{
   private static final String ACTION_SET_E911_STATUS = "com.sydera.myids.service.action.setE911Status";
   
   private static final String TAG = "SetE911Status";
   
   /**
    * The device_number sent is read from the global settings' login identifier when the task runs.
    */
   private void updateE911Status(final String userId, final String password, final String deviceNumber, final String e911Status, final String utcTimeStamp)
   {
      class E911Task implements Runnable
      {
         @Override
         public void run()
         {
            try
            {
               Bundle params = new Bundle();
               params.putString("userid", userId);
               params.putString("sip_password", password);
               params.putString("device_number", MyIDsApplication.getMainConfig().getGlobalSettings().getLoginIdentifier());
               params.putString("e911_status", e911Status); // status of the user
               params.putString("e911_status_updated_at", utcTimeStamp); // Time it is updated
                  // on

               WebRequestAPI restService = new WebRequestAPI();
               // A null response throws on the first getString and lands in the catch, so no event
               // is posted.
               Bundle response = restService.setE911Status(params);
               SecureLog.info(TAG, "Response  ret :" + response.getString("desc[1]") + " desc " + response.getString("return[1]"));

               SecureLog.info(TAG, "Response ret :" + response.getString("e911_status[1]") + " desc " + response.getString("e911_status_updated_at[1]"));
               Session session = new Session();
               // The Session fields carry the reply: token holds "return" and user holds "desc".
               // Subscribers must read them by these field names.
               session.token = response.getString("return[1]");
               session.user = response.getString("desc[1]");
               session.host = response.getString("e911_status[1]"); // e911 status
               session.region = response.getString("e911_status_updated_at[1]"); // updated
                  // time

               if (!TextUtils.isEmpty(userId))
               {
                  // expires carries the numeric user id. A non-numeric id throws
                  // NumberFormatException, which the catch below handles, so the event is not
                  // posted.
                  session.expires = Long.parseLong(userId);
               }

               EventBus.getDefault().post(session);
            }
            catch (Exception e)
            {
               SecureLog.error(TAG, "SetE911Status Exception : " + e.getMessage());
            }
            
         }
      }
      
      E911Task task = new E911Task();
      // The request runs on the pool, so runAction returns before the server replies.
      MyIDsApplication.getThreadPool().execute(task);
   }
   
   public static void startSetE911Status(final String userId, final String password, final String deviceNumber, final String e911Status, final String utcTimeStamp)
   {
      Context context = MyIDsApplication.getContext();
      Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_SET_E911_STATUS);
      intent.putExtra("com.sydera.myids.service.extra.USER_ID", userId);
      intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
      intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);
      // These two keys end with a space, and the reads in runAction must match them character for
      // character.
      intent.putExtra("com.sydera.myids.service.extra.E911_STATUS ", e911Status);
      intent.putExtra("com.sydera.myids.service.extra.E911_STATUS_UPDATE_AT ", utcTimeStamp);
      
      if (!BackProcessorService.hasHandler(ACTION_SET_E911_STATUS))
      {
         BackProcessorService.registerHandler(ACTION_SET_E911_STATUS, new E911StatusUpdater());
      }
      
      BackProcessorService.enqueueAction(context, intent);
   }
   
   @Override
   public void runAction(final Bundle params)
   {
      // When the device is offline the request is dropped and no Session event is posted.
      if (isConnected())
      {
         String userId = params.getString("com.sydera.myids.service.extra.USER_ID");
         String password = params.getString("com.sydera.myids.service.extra.PASSWORD");
         String deviceNumber = params.getString("com.sydera.myids.service.extra.DEVICE_NUM");
         String gdeviceNumber = params.getString("com.sydera.myids.service.extra.E911_STATUS ");
         String utcTimeStamp = params.getString("com.sydera.myids.service.extra.E911_STATUS_UPDATE_AT ");
         updateE911Status(userId, password, deviceNumber, gdeviceNumber, utcTimeStamp);
      }
   }
}
