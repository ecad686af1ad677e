/*
 * Schedules a background sync of relationship records for the current identity.
 * startGetRelationshipNumber caches the global settings and the application context in static
 * fields, then enqueues an intent carrying the device number, SIP password and organisation,
 * registering the handler if needed. runAction reads the device number from the settings store
 * again and calls syncRelations with the cached settings and the current identity.
 * startGetRelationshipNumber must therefore have run in the same process before runAction, so that
 * userSettings is set. Any exception from the sync is caught and logged at info level.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contact.GlobalSettings;
import app.contact.RelationshipRecord;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;

public class RelationshipNumberFetcher extends BaseServiceAction
{
   private static final String ACTION_GET_RELATIONSHIP_NUMBER = "com.sydera.myids.service.action.GetRelationshipNumberService";
   
   private static final String TAG = "GetRelationshipNumberService";
   
   /**
    * Static so that runAction, on the registered instance, sees the settings captured by the
    * static start method.
    */
   private static GlobalSettings userSettings;
   
   private static Context appContext;
   
   /**
    * Starts this service to perform action
    */
   public static void startGetRelationshipNumber()
   {
      SecureLog.info(TAG, "startActionGetRelationshipNumberService");
      userSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
      appContext = MyIDsApplication.getContext();
      
      String password = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
      String orgid = MyIDsApplication.getMainConfig().getGlobalSettings().getDefaultOrgId();
      String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
      
      Intent intent = new Intent(appContext, BackProcessorService.class);
      intent.setAction(ACTION_GET_RELATIONSHIP_NUMBER);
      intent.putExtra("device_number", PhoneUtil.digitsOnly(deviceNumber));
      intent.putExtra("sip_password", password);
      intent.putExtra("organization", orgid);
      
      if (!BackProcessorService.hasHandler(ACTION_GET_RELATIONSHIP_NUMBER))
      {
         BackProcessorService.registerHandler(ACTION_GET_RELATIONSHIP_NUMBER, new RelationshipNumberFetcher());
      }
      
      BackProcessorService.enqueueAction(appContext, intent);
   }
   
   @Override
   public void runAction(final Bundle params)
   {
      try
      {
         RelationshipRecord relationRecord = new RelationshipRecord();
         relationRecord.setDeviceNum(MyIDsApplication.getSettingsStore().getDeviceNumber());
         // Works from the cached settings, which may be older than the current global settings if
         // they changed after scheduling.
         relationRecord.syncRelations(userSettings, MyIDsApplication.getCurrentIdentity());
      }
      catch (Exception e)
      {
         SecureLog.info(TAG, "startActionGetRelationshipNumberService exception :" + e);
      }
   }
}
