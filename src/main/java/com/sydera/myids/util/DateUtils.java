/*
 * Turns the time since a start date into a 24-hour emergency window on the active identity. While
 * the gap is under a day, logElapsed calls scheduleEmergencyAlarm for the rest of the day. That
 * sets the identity's E911 24-hour flag and arms a one-shot broadcast to E911SceduleAlaram. Once a
 * day has passed, logElapsed clears the flag instead. Both paths load the identity by
 * MyIDsApplication.getActiveIdentityId() and close it in finally; toDate is a separate
 * seconds-to-Date helper.
 */
package com.sydera.myids.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.E911SceduleAlaram;

import app.contact.Identity;
import app.log.SecureLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	private static final String TAG = "DateUtils";
	private static String DATE_FORMAT= "EEEE,MMMM d,yyyy h:mm,a" ;
	private static String TIME_ZONE_ID = "UTC";
	/**
	 * 1000*60*60*24 = 86,400,000 ms. It is public, so logElapsed and outside callers share the
	 * same value.
	 */
	public static long  MILLIS_PER_DAY = 1000*60*60*24;
	private static long MILLIS_PER_SECOND = 1000;
	private static long SECONDS_PER_MINUTE = 60;
	/**
	 * 24*60 = 1,440, the threshold logElapsed compares whole elapsed minutes against.
	 */
	private static long MINUTES_PER_DAY = 24*60;	
	/**
	 * Both alarm fields are reassigned on each scheduleEmergencyAlarm call.
	 */
	private static AlarmManager alarmManager;
	private static  PendingIntent alarmIntent;
	
	/**
	 * The input is seconds: 1,700 becomes a Date 1,700,000 ms past the epoch.
	 */
	public static Date toDate(long in_Milli_Seconds)
	{	
		long millis = in_Milli_Seconds * DateUtils.MILLIS_PER_SECOND;

		Date date = new Date(millis);

		SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.DATE_FORMAT,
				Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getTimeZone(DateUtils.TIME_ZONE_ID));

		return date;
	}
	
	/**
	 * Example: endDate 5 hours after startDate gives 18,000 s, 300 min and 5 h. Since 300 is below
	 * 1,440, an alarm is set 86,400,000 - 18,000,000 = 68,400,000 ms from now. A negative gap also
	 * counts as under a day and yields a delay longer than a day.
	 */
	public static void logElapsed( Date startDate,Date endDate)
	{
		try{
		long endMilliSec=endDate.getTime();
		long startMilliSec=startDate.getTime();
		
		long elapsedMilliSec = endMilliSec - startMilliSec;
		long elapsedSeconds =	elapsedMilliSec/ MILLIS_PER_SECOND;
		long elapsedMinutes = elapsedMilliSec/(MILLIS_PER_SECOND*SECONDS_PER_MINUTE);
		long elapsedHours =  elapsedMilliSec/(MILLIS_PER_SECOND*SECONDS_PER_MINUTE*SECONDS_PER_MINUTE);

		SecureLog.infoStrict(TAG,"Elapsed Seconds = "  + elapsedSeconds);
		SecureLog.infoStrict(TAG,"Elapsed Minutes = "  + elapsedMinutes);
		SecureLog.infoStrict(TAG,"Elapsed Hours = "  + elapsedHours);
		SecureLog.infoStrict(TAG,"Elapsed Milli Seconds = "  + elapsedMilliSec);
		
		if(elapsedMinutes<MINUTES_PER_DAY)
			scheduleEmergencyAlarm(MILLIS_PER_DAY-elapsedMilliSec);
		else{

		 // After a full day the identity's E911 flag is cleared; no alarm is touched on this path.
		 Identity savedPlace=new Identity();
		 try {
				boolean isDefaultIdentityPresent = savedPlace.loadById(MyIDsApplication.getActiveIdentityId()	);	
				if(isDefaultIdentityPresent)
				{
					savedPlace.setE911TwentyFourHrsEnable(false);
					savedPlace.updateById(savedPlace.getRowId());
					savedPlace.close();
					
				}
				
			} catch (Exception e) {
				SecureLog.infoStrict(TAG,e.getMessage());
			}finally{
				savedPlace.close();
				
			}
		 }
			
		}catch(Exception e){
			
			SecureLog.infoStrict(TAG,e.getMessage());
		}
	}
	
	/**
	 * The parameter is the delay until the alarm, measured on the elapsed-realtime clock, which
	 * keeps counting during sleep and wakes the device when it fires.
	 */
	public static void scheduleEmergencyAlarm(long elapsedMilliSec) {
		
		Identity savedPlace=new Identity();
		 try {
				boolean isDefaultIdentityPresent = savedPlace.loadById(MyIDsApplication.getActiveIdentityId()	);	
				if(isDefaultIdentityPresent)
				{
					savedPlace.setE911TwentyFourHrsEnable(true);
					savedPlace.updateById(savedPlace.getRowId());
					savedPlace.close();
					
				}
		
		SecureLog.warn(TAG, "set emergency 24 hrs Alarm");
		
		// The alarm is set whether or not an identity was loaded above.
		alarmManager = (AlarmManager) MyIDsApplication
				.getContext().getSystemService(android.content.Context.ALARM_SERVICE);

		Intent intent = new Intent(MyIDsApplication.getContext(),
				E911SceduleAlaram.class);
		// Request code 0 and the same explicit Intent yield a matching PendingIntent on every
		// call, so the cancel-then-set below replaces an earlier alarm rather than adding a second
		// one.
		alarmIntent = MAMPendingIntent.getBroadcast(MyIDsApplication.getContext(), 0,
				intent, 0);
		
		

		// Cancel any previous alarms.
		if (alarmManager!= null) {
			alarmManager.cancel(alarmIntent);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + elapsedMilliSec, alarmIntent);
		}
		
		}catch (Exception e) {
			SecureLog.infoStrict(TAG,e.getMessage());
		}finally{
			savedPlace.close();
			
		}

	}
	
	
	
}
