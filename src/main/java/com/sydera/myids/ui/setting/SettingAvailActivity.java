/*
 * Lets the user edit an identity's weekly availability and, on leaving, passes it to ScheduleUtil
 * to store or send to the server. On create, an inner handler registers with EventBus and the
 * identity's schedule rows are copied into memory; when none are stored, one full-day row per
 * weekday is inserted. Back, home and save all lead to onBackPressed, which asks for confirmation
 * only when the screen is busy and the network is up. Server replies arrive on the main thread: a
 * fetched schedule is written to storage, and a successful save shows a toast and closes the
 * screen.
 */
package com.sydera.myids.ui.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.ui.setting.control.item.SettingSelectSubLabel;
import com.sydera.myids.ui.setting.control.item.TimeRangeView;
import com.sydera.myids.ui.util.ScheduleUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.contacts.events.ContactFilter;
import app.contacts.events.ScheduleResult;
import app.contact.Schedule;
import app.contact.Weekday;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The always-available menu option hides itself while alwaysAvailable is set, and reappears after
 * each fetched schedule result.
 */
public class SettingAvailActivity extends SettingActivity {

    private static final String TAG = "SettingAvailActivity";

    /**
     * Set only through setAlwaysAvailable and cleared by every fetched schedule result; when true
     * at menu creation, the always-available item is hidden.
     */
    private boolean alwaysAvailable = false;
    /**
     * Kept so the schedule handler can show the always-available item again after a fetch; null
     * until the menu is created.
     */
    private MenuItem alwaysAvailableItem;
    private SettingSelectSubLabel availabilityControl;
    /**
     * In-memory copies of the identity's schedule rows, filled by loadSchedule and handed to
     * ScheduleUtil by saveAndFinish.
     */
    private ArrayList<Schedule> scheduleEntries;
    /**
     * Registers itself on construction; the activity unregisters it on pause and registers it
     * again on resume.
     */
    private ScheduleEventHandler eventHandler;
    /**
     * Both toasts are shared between the Save button and the save-result handler, which cancels
     * the updating toast before showing success, or only cancels a success toast that already
     * exists.
     */
    Toast successToast;
    Toast updatingToast;
    /**
     * Day settings in Monday to Sunday order; the fetch handler posts each one as changed after
     * storing a schedule.
     */
    private SettingItem[] dayIdentities = {
            SettingItem.IdentityAvailabilityMon,
            SettingItem.IdentityAvailabilityTue,
            SettingItem.IdentityAvailabilityWed,
            SettingItem.IdentityAvailabilityThu,
            SettingItem.IdentityAvailabilityFri,
            SettingItem.IdentityAvailabilitySat,
            SettingItem.IdentityAvailabilitySun};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_avail_menu, menu);
        alwaysAvailableItem = menu.findItem(R.id.setting_always_available);
        // The item reference is kept even when hidden, so the handler can show it again later.
        if( alwaysAvailableItem != null && alwaysAvailable){
            alwaysAvailableItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState){
        super.onMAMCreate(savedInstanceState);
        // The handler registers itself with the EventBus when it is constructed, so schedule
        // results are received from here on while the screen is not paused.
        eventHandler = new ScheduleEventHandler();
        loadSchedule();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        SecureLog.info("SettingAvailActivity", "Unregister Event bus..");
        // Unregistered here so results are not delivered while paused; onMAMResume registers it
        // again.
        EventBus.getDefault().unregister(eventHandler);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // EventBus rejects registering the same subscriber twice, and the handler already
        // registered itself on first create, so the first resume must skip registration.
        if (!EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().register(eventHandler);
        }
    }

    /**
     * Fills scheduleEntries from the stored rows of this identity. With no stored rows, one row
     * per Weekday value is built from slot 0 to slot 96 and inserted right away, so later
     * searches, such as the one in the confirmation dialog, find them.
     */
    private void loadSchedule(){
        scheduleEntries = new ArrayList<>();
        Schedule schedule = new Schedule();
        String[] selArgs = { String.valueOf(getIdentityId())};
        // Load the stored schedule rows of this identity, or create a default row per weekday
        if(schedule.searchSorted("identity=?", selArgs, null)) {
            do {
                // schedule is the single search object moved along by next(), so each row's values
                // are copied into a new object before being kept.
                Schedule newSchedue = new Schedule();
                newSchedue.setDays(schedule.getDays());
                newSchedue.setIdentity(schedule.getIdentity());
                newSchedue.setStart(schedule.getStart());
                newSchedue.setEnd(schedule.getEnd());
                newSchedue.setActive(schedule.isActive());

                scheduleEntries.add(newSchedue);

            } while (schedule.next());
        }
        else{
            Weekday weekdays[] = Weekday.values();
            for(Weekday day : weekdays) {
                Schedule newSchedue = new Schedule();
                newSchedue.setDays(day.getBit());
                newSchedue.setIdentity(getIdentityId());
                newSchedue.setStart(0);
                // 96 slots of 15 minutes cover the whole day: 96 * 15 = 1440 minutes.
                newSchedue.setEnd(96);
                newSchedue.setActive(schedule.isActive());

                scheduleEntries.add(newSchedue);
                newSchedue.insert();
            }

        }
        schedule.close();
    }

    /**
     * Hands the in-memory entries to ScheduleUtil for this identity and closes the screen without
     * waiting for any server reply.
     */
    private void saveAndFinish(){
        ScheduleUtil.saveSchedules(getIdentityId(), scheduleEntries );
        if (!isFinishing()){
            finish();
        }
    }

    /**
     * Sends the identity's schedule, then reads the combined availability setting and posts it as
     * changed; the screen is closed later by handleSaveSchedule when the reply reports success.
     */
    private void saveSchedule()
    {
        ScheduleUtil.sendSchedule(this, getIdentityId());
        SettingItem scheduleItem = SettingItem.IdentityAvailability;
        String value = SettingPersist.getIdentitySetting(scheduleItem, identity4);
        PutSettingsProclet.startSettingChanged(MyIDsApplication.getContext(), scheduleItem, value);
    }

    @Override
    public void onBackPressed() {
        // When not busy the screen just closes; when busy but offline, a toast explains and the
        // entries are saved and the screen closed without asking.
        if (isBusy()) {
            if(!Utils.isNetworkAvailable())
            {
                Toast.makeText(this, R.string.setting_network_not_available, Toast.LENGTH_LONG).show();

                saveAndFinish();
            }
            else {

                String alertMessage = getResources().getString(R.string.id_confirm_save_schedule_question);
                SecureLog.info("SettingAvailabiltiy", "Availablitiy is : " + ScheduleUtil.getScheduleDescription(this, getIdentityId()));

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final LayoutInflater inflater = getLayoutInflater();
                View availabilityScheduleLayout =inflater.inflate(R.layout.confirmation_popup_availability, null);
                builder.setView(availabilityScheduleLayout);

                // The layout holds seven label and range pairs: odd-numbered ids take a day name,
                // even-numbered ids that day's time range.
                TextView availabilityDetailsDayTwo =(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day2);
                TextView availabilityDetailsDayFour=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day4);
                TextView availabilityDetailsDaySix=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day6);
                TextView availabilityDetailsDayEight=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day8);
                TextView availabilityDetailsDayTen=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day10);
                TextView availabilityDetailsDayTwelve=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day12);
                TextView availabilityDetailsDayFourteen=(TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day14);
                TextView availabilityDayOne = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day1);
                TextView availabilityDayThree = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day3);
                TextView availabilityDayFive = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day5);
                TextView availabilityDaySeven = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day7);
                TextView availabilityDayNine = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day9);
                TextView availabilityDayEleven = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day11);
                TextView availabilityDayThirteen = (TextView)availabilityScheduleLayout.findViewById(R.id.availability_list_day13);


                String availabilityDetails = new String();
                String timeInString = new String();
                Schedule schedule = new Schedule();
                String[] selArgs = { String.valueOf(this.getIdentityId())};
                // Number of spaces appended after each day's name in the logged summary, one entry
                // per listed day in order.
                int[] num = new int[]{4,5,4,5,7,5,4};
                // Rows come sorted by their days value, and i counts only rows whose bits map to a
                // Weekday, so the n-th such row fills the n-th pair of text views.
                if(schedule.searchSorted("identity=?", selArgs, "days")) {
                    int i = 0;
                    do {
                        // start and end are counted in 15 minute slots
                        int startTimeInt = schedule.getStart() * 15;
                        int endTimeInt = schedule.getEnd() * 15;
                        Weekday days = Weekday.fromBit(schedule.getDays());

                         if (days != null) {
                             String dayOfWeek = Weekday.getLocalizedShortName(context, days);
                             // Example: start slot 34 gives 510 minutes, so startDay 8 and
                             // startMinutes 30; end slot 96 gives 1440 minutes, so endDay 24 and
                             // endMinutes 0.
                             int startDay = startTimeInt / 60;
                             int startMinutes = startTimeInt % 60;
                             int endDay = endTimeInt / 60;
                             int endMinutes = endTimeInt % 60;
                             // show the end of the day as 23:59
                             if (endDay == 24) {
                                 // When both ends are slot 96 both show 23:59; otherwise only the
                                 // end is moved back from 24:00 to 23:59.
                                 if (startDay == 24) {
                                     endDay = 23;
                                     startDay = 23;
                                     startMinutes = 59;
                                     endMinutes = 59;

                                 } else {
                                     endDay = 23;
                                     endMinutes = 59;
                                 }
                             }
                             String meridiemStart = ScheduleUtil.formatTime(startDay, startMinutes);
                             String openTime = meridiemStart;
                             // Strings of length 7, 10 or 13 from formatTime get one leading zero,
                             // giving 8, 11 or 14 characters; other lengths are left as they are.
                             if (openTime.length() == 7)
                                 openTime = "0" + openTime;
                             else if (openTime.length() == 10)
                                 openTime = "0" + openTime;
                             else if (openTime.length() == 13)
                                 openTime = "0" + openTime;
                             String meridiemEnd = ScheduleUtil.formatTime(endDay, endMinutes);
                             String closeTime = meridiemEnd;
                             if (closeTime.length() == 7)
                                 closeTime = "0" + closeTime;
                             else if (closeTime.length() == 10)
                                 closeTime = "0" + closeTime;
                             else if (closeTime.length() == 13)
                                 closeTime = "0" + closeTime;
                             SecureLog.info("SettingAvailActivity","Start time lenght: "+openTime.length()+"end time length: "+closeTime.length());

                             timeInString = openTime + " - " + closeTime;
                             availabilityDetails += dayOfWeek;
                             // The loop runs num[i] times; the setText calls write the same values
                             // on each pass, so only the spaces added to availabilityDetails
                             // differ between passes.
                             for (int k = 0; k < num[i]; k++) {
                                 availabilityDetails += " ";
                                 if (i == 0) {
                                     availabilityDayOne.setText(dayOfWeek);
                                     availabilityDetailsDayTwo.setText(timeInString);
                                 } else if (i == 1) {
                                     availabilityDayThree.setText(dayOfWeek);
                                     availabilityDetailsDayFour.setText(timeInString);

                                 } else if (i == 2) {
                                     availabilityDayFive.setText(dayOfWeek);
                                     availabilityDetailsDaySix.setText(timeInString);

                                 } else if (i == 3) {
                                     availabilityDaySeven.setText(dayOfWeek);
                                     availabilityDetailsDayEight.setText(timeInString);

                                 } else if (i == 4) {
                                     availabilityDayNine.setText(dayOfWeek);
                                     availabilityDetailsDayTen.setText(timeInString);

                                 } else if (i == 5) {
                                     availabilityDayEleven.setText(dayOfWeek);
                                     availabilityDetailsDayTwelve.setText(timeInString);

                                 } else if (i == 6) {
                                     availabilityDayThirteen.setText(dayOfWeek);
                                     availabilityDetailsDayFourteen.setText(timeInString);
                                 }
                             }
                            i++;
                            SecureLog.info("SettingAvailActivity", "Last string: " + availabilityDetails + "start string: " + openTime +" end string: "+closeTime);
                         }
                    }while (schedule.next());
                    schedule.close();
                }


                builder.setTitle(getResources().getString(R.string.id_confirm_save_schedule));
                builder.setMessage(alertMessage);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updatingToast = Toast.makeText(MyIDsApplication.getContext(),
                                R.string.setting_availability_updating, Toast.LENGTH_SHORT);
                        updatingToast.show();
                        // The dialog only dismisses here; the screen stays open until
                        // handleSaveSchedule sees a successful reply.
                        saveSchedule();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel keeps the screen open with its changes still in memory.
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Discard takes the same path as the offline case: the entries go to
                        // saveAndFinish and the screen closes.
                        saveAndFinish();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        else {
            // isFinishing prevents a second finish call when the screen is already closing.
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home and the save item both go through onBackPressed so they get the same busy check and
        // confirmation.
        if (itemId == android.R.id.home || itemId == R.id.setting_save) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.setting_always_available) {
            // change all days to available;
            setAllDaysAvailable();
            return true;
        }
        return false;
    }

    /**
     * Marks each day from slot 0 to slot 96, both in its control when one is found and in the
     * persisted setting as the string 0|96, then sets busy so leaving the screen offers to save.
     */
    private void setAllDaysAvailable(){
        TimeRangeView ctrl;
        SettingItem dayIdentities[] = {
                SettingItem.IdentityAvailabilityMon,
                SettingItem.IdentityAvailabilityTue,
                SettingItem.IdentityAvailabilityWed,
                SettingItem.IdentityAvailabilityThu,
                SettingItem.IdentityAvailabilityFri,
                SettingItem.IdentityAvailabilitySat,
                SettingItem.IdentityAvailabilitySun,
        };
            for(int i = 0; i < dayIdentities.length; i++) {

                ctrl = (TimeRangeView) findControlById(dayIdentities[i]);
                if (ctrl != null) {
                    ctrl.setSelectedRange(0, 96);
                }
                // Written for every day whether or not its control was found.
                SettingPersist.putIdentitySetting(dayIdentities[i], getIdentity4(), "0|" + String.valueOf(96));
            }

        setBusy(true);
    }

    /**
     * Read only in onCreateOptionsMenu, so it takes effect when the menu is next created.
     */
    public void setAlwaysAvailable(boolean alwaysAvailable) {
        this.alwaysAvailable = alwaysAvailable;
    }

    /**
     * Holds the EventBus subscriptions apart from the activity; its private constructor registers
     * it at once, so only the activity can create it.
     */
    public class ScheduleEventHandler {
        private ScheduleEventHandler() {
            EventBus.getDefault().register(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }


        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleGetSchedule(ScheduleResult result) {
            if(TextUtils.equals(result.returnValue,"0")){
                if( getIdentityId() != -1 ){
                    String schedule = result.time;
                    String days = result.day;
                    if( TextUtils.isEmpty(schedule) && !TextUtils.isEmpty(days)){
                        ScheduleUtil.clearSchedule(getIdentityId());
                    }
                    else {
                        ScheduleUtil.parseSchedule(schedule, getIdentityId());
                    }
                    // report each day's setting as changed
                    for(int i = 0;i < dayIdentities.length; i++ ) {
                        String settingValue = SettingPersist.getIdentitySetting(dayIdentities[i], getIdentity4());
                        PutSettingsProclet.startSettingChanged(SettingAvailActivity.this, dayIdentities[i], settingValue);

                    }
                }
            }
            // Runs for failed fetches too, so the always-available option is shown again after any
            // result.
            alwaysAvailable = false;
            if( alwaysAvailableItem != null ){
                alwaysAvailableItem.setVisible(true);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleSaveSchedule(ContactFilter filter) {
            if(TextUtils.equals(filter.query,"0")){
                SecureLog.info(TAG, "Resopnce is success");
                // When a success toast already exists it is only cancelled and no new one is
                // shown; otherwise the updating toast is replaced by a new success toast.
                if(successToast != null) {
                    successToast.cancel();
                }
                else {
                    if (updatingToast != null) {
                        updatingToast.cancel();
                    }
                    successToast = Toast.makeText(SettingAvailActivity.this, R.string.setting_availability_success, Toast.LENGTH_SHORT);
                    successToast.show();
                }
                if (!isFinishing()) {
                    finish();
                }


            }
            else {
                Toast.makeText(SettingAvailActivity.this, R.string.setting_availability_failed, Toast.LENGTH_LONG).show();
            }
        }
    }


}
