package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.GlobalSettings;
import app.contacts.events.ContactFilter;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Queues an availability-schedule request on BackProcessorService and posts the outcome as a
 * ContactFilter on the EventBus.
 */
public class SetScheduleTask extends BaseServiceAction
{
	private static final String logTag = "SetAvailabilitySchedule";
	private static final String scheduleAction = "com.sydera.myids.service.action.startSetSchedule";

	/**
	 * start the task to set the availability schedule.
	 * @param context appliction context
	 * @param deviceNumber device number
	 * @param sipPassword sip password
	 * @param identity identity of the account
	 * @param description schedule description
	 * @param udevId device id
	 * @param enable enabled flag
	 * @param scheduleDate schedule date
	 */
	public static void start(final Context context, final String deviceNumber, final String sipPassword, final String identity, final String description, final String udevId, final String enable, final String scheduleDate)
	{
	    // Construct our Intent using the method for our service.
		Intent intent = new Intent(context, BackProcessorService.class);
	    GlobalSettings providerSettings = MyIDsApplication.getMainConfig().getGlobalSettings();

        intent.setAction(scheduleAction);
        // Because && binds tighter than ||, a data-only provider alone keeps the number as given.
        // Otherwise it is kept as given only when the feature config is enabled and a linked
        // number is stored, and is reduced to digits in every other case.
        intent.putExtra("com.sydera.myids.service.extra.DEVICE_NUM", (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()) || providerSettings.isDataOnly()) ? deviceNumber : PhoneUtil.digitsOnly(deviceNumber));
        intent.putExtra("com.sydera.myids.service.extra.SIP_PASSWORD", sipPassword);
        intent.putExtra("com.sydera.myids.service.extra.IDENTITY", identity);
        intent.putExtra("com.sydera.myids.service.extra.UDEV_ID", udevId);
        intent.putExtra("com.sydera.myids.service.extra.ENABLED", enable);
        intent.putExtra("com.sydera.myids.service.extra.SCHEDULE_DESC", description);
        intent.putExtra("com.sydera.myids.service.extra.SCHEDULE_DATE", scheduleDate);

        // Register this action if needed, then start the service.
		if (!BackProcessorService.hasHandler(scheduleAction))
		{
			// Registration is lazy. The one instance registered here handles every later intent
			// with this action.
			BackProcessorService.registerHandler(scheduleAction, new SetScheduleTask());
		}

        // Enqueued after registration so the service already has a handler for the action when the
        // intent arrives.
        BackProcessorService.enqueueAction(context, intent);
	}

	/**
	 * Reads the schedule values from the extras and sends the schedule request.
	 * @param extras the intent extras
	 */

    @Override
    public void runAction(Bundle extras)
    {
        // Check if the service is connected.
        if (!BaseServiceAction.isConnected())
            return;

        String deviceNumber = extras.getString("com.sydera.myids.service.extra.DEVICE_NUM");
        String sipPassword = extras.getString("com.sydera.myids.service.extra.SIP_PASSWORD");
        String identity = extras.getString("com.sydera.myids.service.extra.IDENTITY");
        String udevId = extras.getString("com.sydera.myids.service.extra.UDEV_ID");
        String scheduleDesc = extras.getString("com.sydera.myids.service.extra.SCHEDULE_DESC");
        String enable = extras.getString("com.sydera.myids.service.extra.ENABLED");
        String scheduleDate = extras.getString("com.sydera.myids.service.extra.SCHEDULE_DATE");

        // Only the number, password, identity and date reach the request bundle.
        sendScheduleRequest(deviceNumber, sipPassword, identity, udevId, enable, scheduleDesc, scheduleDate);

	}

	private void sendScheduleRequest( final String deviceNumber, final String sipPassword, final String identity, final String udevId, final String enable, final String scheduleDesc, final String scheduleDate)
	{
		// The request runs on the application thread pool, so runAction returns before the result
		// is posted. The event is posted from that pool thread.
		Runnable configRunnable = new Runnable()
		{
			public void run()
			{
		        Bundle param = new Bundle();
		        param.putString("device_number", deviceNumber);
		        param.putString("sip_password", sipPassword);
		        param.putString("identity", identity);
		        param.putString("date", scheduleDate);

		        // Get the result
				Bundle result = BackProcessorService.getRequestHelper().setSchedule(param);

		        ContactFilter settingsResult = new ContactFilter();
		        // The return code goes into query and its description into sortKey.
		        settingsResult.query = result.getString("return[1]");
		        settingsResult.sortKey = result.getString("desc[1]");

		        // A missing or non-numeric code parses to -1. Like any negative code, it sets
		        // active. For example, "abc" gives -1 and active is true, while "0" leaves active
		        // at its default.
		        if(TypeUtils.parseIntOrDefault(settingsResult.query, -1) < 0){
		        	settingsResult.active = true;
		        }

		        // Post the data
				EventBus.getDefault().post(settingsResult);
			}

		};

		MyIDsApplication.getThreadPool().execute(configRunnable);

	}

}
