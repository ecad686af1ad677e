/*
 * Fetches an identity's E911 status from the web API and stores it on that identity's row.
 * startE911Status queues the user id, SIP password and device number. When connected and not
 * already busy, runAction hands them to a thread-pool runnable. The runnable loads the identity,
 * sends its number as userid and saves the returned status, clearing the address for status 0 or
 * for no status. It then posts a Session event with the raw response fields. The active flag keeps
 * fetches from overlapping and is reset in finally.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.adk.WebRequestAPI;

import org.greenrobot.eventbus.EventBus;

import app.contacts.events.Session;
import app.contact.Identity;
import app.log.SecureLog;

public class E911StatusAction extends BaseServiceAction {

   public static void startE911Status(final long userId, final String password, String deviceNumber) {
      final Context context = MyIDsApplication.getContext();
      final Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_GET_E911_STATUS);
      intent.putExtra("com.sydera.myids.service.extra.USER_ID", userId);
      intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
      intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", deviceNumber);

      if (!BackProcessorService.hasHandler(ACTION_GET_E911_STATUS)) {
         BackProcessorService.registerHandler(ACTION_GET_E911_STATUS, new E911StatusAction());
      }
      BackProcessorService.enqueueAction(context, intent);
   }
   private static final String ACTION_GET_E911_STATUS = "com.sydera.myids.service.action.getE911Status";


   private static final String TAG = "GetE911Status";

   @Override
   public void runAction(final Bundle extras) {
      if(!isConnected()){
         return;
      }
      // A missing user id reads as 0.
      long userId = extras.getLong("com.sydera.myids.service.extra.USER_ID", 0);
      String password = extras.getString("com.sydera.myids.service.extra.PASSWORD");
      String deviceNumber = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
      // While a fetch is in flight, further requests arriving here are dropped, not queued.
      if(!active){
         active = true;
         fetchE911Status(userId, password, deviceNumber);
      }
   }
   private void fetchE911Status(final long identityId, final String password, String deviceNumber) {

      class E911StatusRunnable implements Runnable {
         @Override
         public void run() {
            final Bundle returnBundle;
            final Bundle jsonRequest = new Bundle();
            final Identity identity = new Identity();
            try{
               // The long from the USER_ID extra is used as the identity's row id; the identity's
               // phone number is what the request sends as userid.
               identity.loadById(identityId);
               String userId = identity.getNumber();
               SecureLog.infoStrict(TAG, "getE911Status() - Identtiy status: " + userId);
               jsonRequest.putString("userid", userId);
               jsonRequest.putString("sip_password", password);
               jsonRequest.putString("device_number", deviceNumber);
               returnBundle = new WebRequestAPI().getE911Status(jsonRequest);

               SecureLog.info("Response", "ret :" + returnBundle.getString("desc[1]") + " desc " + returnBundle.getString("return[1]"));
               SecureLog.info("Response", "ret :" + returnBundle.getString("e911_status[1]") + " desc " + returnBundle.getString("e911_status_updated_at[1]"));

               // A value of "1" is stored as status 1, saved with updateById and then triggers
               // handleE911Enabled, while "0" also clears the personal info before saving. A
               // non-numeric value makes parseInt throw, which skips both the save and the event.
               if (returnBundle.getString("e911_status[1]") != null) {

                  SecureLog.info(TAG, "Status value is " + Integer.parseInt(returnBundle.getString("e911_status[1]")));

                  identity.setE911Status(Integer.parseInt(returnBundle.getString("e911_status[1]")));
                  SecureLog.info(TAG, "E911 status value from Server : " + Integer.parseInt(returnBundle.getString("e911_status[1]")));

                  // a status of 0 clears the stored address
                  if (Integer.parseInt(returnBundle.getString("e911_status[1]")) == 0) {
                     SecureLog.info(TAG, "E911 Status value is 0, so address saving as null");
                     identity.setE911PersonalInfo(null);
                  }
                  // Runs on the loaded identity before updateById writes its row.
                  AdkServices.balanceDataAndMinutes(identity);
                  identity.updateById(identity.getRowId());
                  if(Integer.parseInt(returnBundle.getString("e911_status[1]")) == 1) {
                     DeviceUtil.handleE911Enabled(identityId);
                  }

               } else {

                  SecureLog.info(TAG, "the responce is : null");
                  // A response without e911_status[1] resets the identity to status 0 with no
                  // address.
                  identity.setE911Status(0);
                  identity.setE911PersonalInfo(null);
                  identity.updateById(identity.getRowId());
               }
               active = false;
               // Session fields serve as carriers: token holds return[1], user holds desc[1], host
               // holds the status string, region holds its update time and expires holds the
               // identity id.
               final Session event = new Session();
               event.token = returnBundle.getString("return[1]");
               event.user = returnBundle.getString("desc[1]");
               event.host = returnBundle.getString("e911_status[1]");
               event.region = returnBundle.getString("e911_status_updated_at[1]");
               event.expires = identityId;
               EventBus.getDefault().post(event);
            } catch (Exception e){
               // Any failure, including a null response, is only logged, and no event is posted.
               SecureLog.error(TAG,"GetE911Statusexception : "+e.getMessage());
            }finally{
               identity.close();
               // Clearing active here as well keeps a failed fetch from blocking later requests.
               active = false;
            }
         }
      }

      final E911StatusRunnable runnable = new E911StatusRunnable();
      MyIDsApplication.getThreadPool().execute(runnable);
   }
}
