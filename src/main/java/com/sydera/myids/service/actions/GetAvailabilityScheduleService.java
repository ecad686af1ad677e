/*
 * Fetches an identity's availability schedule in the background and publishes it as a
 * ScheduleResult event. enqueueGetSchedule builds the service Intent, normalizes the phone number,
 * registers this handler on first use and queues the Intent. runAction later unpacks the extras
 * and calls fetchSchedule, which makes the request on the application thread pool. fetchSchedule
 * saves the returned timezone on the identity row before posting the result on the EventBus.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.ScheduleResult;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.PhoneUtil;
import org.greenrobot.eventbus.EventBus;

/**
 * A single instance is registered per action string; it keeps no per-request state, so one
 * instance serves every queued request.
 */
public class GetAvailabilityScheduleService extends BaseServiceAction{

    private static final String LOG_TAG = "GetAvailabilitySchedule";
    private static final String ACTION_START_GET_SCHEDULE = "com.sydera.myids.service.action.startGetSchedule";

    /**
     * Runs the whole request off the calling thread, so runAction returns at once and the result
     * arrives only through the EventBus.
     */
    private void fetchSchedule(String deviceNumber, String sipPassword, long identityId) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Bundle result;
                Identity identity = null;
                try {
                    identity = new Identity();
                    // loadById's result is not checked; a failed load leaves the row id at -1,
                    // which is tested below before anything is written to the database.
                    identity.loadById(identityId);
                    Bundle message = new Bundle();
                    message.putString("device_number", deviceNumber);
                    message.putString("sip_password", sipPassword);
                    message.putString("identity", identity.getNumber());

                    // Blocking call on the pool thread; any exception from it or from the parsing
                    // below is caught and logged, and then no event is posted.
                    result = BackProcessorService.getRequestHelper().getSchedule(message);

                    ScheduleResult finalResult = new ScheduleResult();
                    // The response keys carry a "[1]" suffix; a key that is absent gives null in
                    // the matching ScheduleResult field.
                    finalResult.returnValue = result.getString("return[1]");
                    finalResult.desc = result.getString("desc[1]");
                    finalResult.description = result.getString("description[1]");
                    finalResult.day = result.getString("day[1]");
                    finalResult.date = result.getString("date[1]");
                    finalResult.time = result.getString("time[1]");
                    finalResult.timezone = result.getString("tzoneinfo[1]");
                    // Only a loaded identity row is updated, and only with a non-empty timezone,
                    // so an empty reply never clears a stored timezone.
                    if (identity.getRowId() != -1) {
                        if(finalResult.timezone!=null && !finalResult.timezone.isEmpty()) {
                            identity.setBusinessHoursTimezone(finalResult.timezone);
                            identity.updateById(identity.getRowId());
                        }
                        finalResult.identity = identity.getNumber();
                    }
                    // Marks the event's source so subscribers can tell where the result came from.
                    finalResult.source = "getuserdevice";
                    EventBus.getDefault().post(finalResult);
                } catch (Exception ex) {
                    SecureLog.info(LOG_TAG, "getSchedule() - Exception:  " + ex.getMessage());
                } finally {
                    // Closes the identity whether or not the request succeeded; the null check
                    // covers an exception thrown by the constructor.
                    if (identity != null) {
                        identity.close();
                    }
                }
            }
        };
        MyIDsApplication.getThreadPool().execute(run);
    }


    /**
     * Needs the application config to be loaded, since it reads the settings before queueing.
     */
    public static void enqueueGetSchedule(Context context,String phone, String sipPassword, long identityId) {
        Intent intent = new Intent(context, BackProcessorService.class);
        GlobalSettings s = MyIDsApplication.getMainConfig().getSettings();

        intent.setAction(ACTION_START_GET_SCHEDULE);
        // The number is kept as given when the initial config is configured and a user email is
        // set, or when settings are data-only; in every other case only its digits are sent, via
        // PhoneUtil.digitsOnly.
        String teluri = MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()) ? phone : (s.isDataOnly() ? phone : PhoneUtil.digitsOnly(phone));

        intent.putExtra(EXTRA_DEVICE_NUM, teluri);
        intent.putExtra(EXTRA_SIP_PASSWORD, sipPassword);
        // Stored as a long, matching the getLong read in runAction.
        intent.putExtra(EXTRA_IDENTITY, identityId);

        // Registers the handler only once, so repeated calls reuse the first instance.
        if (!BackProcessorService.hasHandler(ACTION_START_GET_SCHEDULE)){
            BackProcessorService.registerHandler(ACTION_START_GET_SCHEDULE, new GetAvailabilityScheduleService());
        }

        BackProcessorService.enqueueAction(context, intent);
    }

    @Override
    public void runAction(Bundle bundle) {

        String deviceNum = bundle.getString(EXTRA_DEVICE_NUM);
        String sipPassword = bundle.getString(EXTRA_SIP_PASSWORD);
        // getLong returns 0 when the extra is absent.
        long identityId = bundle.getLong(EXTRA_IDENTITY);
        fetchSchedule(deviceNum, sipPassword, identityId);
    }
}
