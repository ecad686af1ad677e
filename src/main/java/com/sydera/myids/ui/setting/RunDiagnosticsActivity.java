/*
 * Runs a chain of connection checks for the stored identities and lets the user email the
 * collected logs. Each stage starts background work, and an EventBus handler picks up the next
 * step: a CalendarSettings event sets the port flags and may run MailCheckTask, then
 * checkIncomingCalls picks the first identity able to take a test call, a TitledText event judges
 * that call, and an SmsEntry event judges the push test started by startBackgroundRefresh. The
 * TitledText and SmsEntry verdicts run ten seconds later on mainHandler and read the static flags
 * incomingCallsPassed and pushTestPassed at that moment. Finished stages swap their progress bar
 * for a red or green icon, and the action buttons appear when the chain ends or stops for lack of
 * network. Tap logging runs from creation until the logs are sent or the activity is destroyed.
 */
package com.sydera.myids.ui.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.actions.GetDataChannelAction;
import com.sydera.myids.service.actions.RunDiagnosticsAction;
import com.sydera.myids.service.actions.RunDiagnosticsAction2;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.ScheduleUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids.util.logging.TapLogger;
import com.sydera.myids_vvm.imap.ImapInterface;
import com.sydera.webclientlibrary.WebRequest;

import app.log.SecureLog;
import app.contact.Identity;
import app.contacts.events.CalendarSettings;
import app.contacts.events.SmsEntry;
import app.contacts.events.TitledText;
import app.sip.account.SipManager;
import app.main.VvmApp;
import app.voicemail.NetworkState;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunDiagnosticsActivity extends SettingActivity {
    /**
     * Splits the configured customer-care address list in sendDiagnosticLogs; entries are not
     * trimmed, so "a, b" yields a second recipient that starts with a space.
     */
    private static final String LIST_SEPARATOR      =   ",";
    /**
     * Fallback recipient when no customer-care address is configured or the configured list splits
     * to nothing.
     */
    private static final String SUPPORT_EMAIL       =   "support@mail.example";
    public static final String TAG					= "RunDiagnosticsActivity";
    private ImageView incomingSuccessIcon,necessaryPortsSuccessIcon, backgroundSuccessIcon;
    private TextView resetDeviceTitle, sendEmailTitle;

    private NetworkState connectivityState;

    /**
     * Read by the delayed verdict in getBackgroundRefreshResult; within this class it is only
     * cleared, by startBackgroundRefresh before each push test, so a green result needs it set
     * true from outside this class before the ten-second delay ends.
     */
    public static boolean pushTestPassed       =   false;
    /**
     * Read by the delayed verdict in getCreatCallsStatus and cleared there after a pass; this
     * class never sets it true, and unlike pushTestPassed it is not cleared before a new test call
     * starts.
     */
    public static boolean incomingCallsPassed       =   false;

    /**
     * Static, so it keeps the subtitle text from the last buildFailureMessage branch that set one,
     * across runs and across activity instances.
     */
    private static String errorMessage  = "";

    /**
     * Starts bound to the main looper; the two delayed-verdict handlers replace it with a Handler
     * created on their own thread, which ThreadMode.MAIN makes the main thread as well.
     */
    private static Handler mainHandler  =   new Handler(Looper.getMainLooper());

    private TextView statusUpdateText   =   null;
    private TextView incomingCallsText 	= 	null,necessaryPortsText = null, backgroundRefreshText = null;
    private TextView incomingSubtitle = null, incomingDescription = null;
    private ImageView incomingStatusIcon = null, necessaryPortsStatusIcon = null, backgroundStatusIcon = null;
    private View divider2 = null, divider1 = null,  divider4 = null;
    private LinearLayout incomingCallsLayout = null, necessaryPortsLayout = null, backgroundRefreshLayout = null,sendEmailButton = null, resetDeviceButton = null, incomingSubtitleLayout=null;
    private ProgressBar incomingProgress = null, necessaryPortsProgress = null, backgroundProgress = null;
    /**
     * The identity last loaded by checkIncomingCalls; isWithinCallSchedule, buildFailureMessage
     * and the delayed incoming-call verdict read it, and onMAMDestroy closes it.
     */
    private  Identity identity;

    /**
     * These flags are combined into the necessary-ports icon and survive resetViews: port8021Open
     * and port5061Open are rewritten on each CalendarSettings event, while port143Open changes
     * only in MailCheckTask or the SMS-only branch, so a rerun can reuse its previous value.
     */
    private boolean port8021Open                   =   false;
    private boolean port5061Open                   =   false;
    private boolean port143Open                    =   false;
    /**
     * Shared HH:mm parser behind parseTime, built with Locale.US in the constructor so parsing
     * does not depend on the device locale.
     */
    SimpleDateFormat timeFormat;


    public static final String TIME_FORMAT = "HH:mm";

    public RunDiagnosticsActivity() {
        timeFormat = new SimpleDateFormat(TIME_FORMAT , Locale.US);
    }

    /**
     * Both are filled by sendDiagnosticLogs; emailRecipients is the list the mail is actually
     * addressed to.
     */
    private String[]    configuredEmails    =   null;
    private String[]    emailRecipients     =   null;

    /**
     * Queries the identities provider through the MAM content resolver for the _id column only and
     * returns the ids in cursor order. A null cursor gives an empty list. Each call runs a fresh
     * query, and checkIncomingCalls calls it on every loop test and index read.
     */
    private ArrayList<Integer> getIdentityIds() {
        final ArrayList<Integer> ids = new ArrayList<Integer>();


        Cursor cursor = MAMContentResolverManagement.query(getContentResolver(), IdentitiesContentProvider.IdentitiesContract.identitiesUri, new String[]{"_id"},
                null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }


        SecureLog.info(TAG,"Existed identity id's are:"+ids);

        return ids;

    }
    /**
     * Static so it needs no instance; it returns ConnectivityReceiver's current state and logs it
     * for the diagnostics trace.
     */
    protected static boolean isNetworkConnected() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        SecureLog.info(TAG,"Network connection status: "+isConnected);

        return isConnected;
    }

    /**
     * Reveals the reset and send-logs buttons that resetViews hid; the null checks let it run from
     * showNoInternetState even when views were not found.
     */
    private void showActionButtons() {

        if(resetDeviceButton!=null){
            resetDeviceButton.setVisibility(View.VISIBLE);
        }

        if(sendEmailButton!=null){
            sendEmailButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses HH:mm onto the format's base day; a malformed string such as "9h30" yields new
     * Date(0) instead of throwing, so the comparisons in isWithinCallSchedule still run.
     */
    private Date parseTime(String text) {
        try {
            return timeFormat.parse(text);
        } catch (ParseException pe) {
            return new Date(0);
        }
    }
    /**
     * Tap logging is stopped before the log file is prepared and is not restarted here; only the
     * reset button or a new activity starts it again. Managed-email configurations hand the file
     * to FlavorUtils, while the rest fire an ACTION_SEND chooser with the file shared through a
     * FileProvider URI.
     */
    private void sendDiagnosticLogs() {
        TapLogger.stopTapLogging(this);
        String file = SettingUtil.prepareLogFile(true);
        // A null path means no log file could be built; nothing is sent and the user gets no
        // message.
        if(file == null) {

            SecureLog.infoRedacted(TAG,"file is null so cant attach");
            return;
        }
        try {
            final File attachmentFile = new File(file);
            final Context context = MyIDsApplication.getContext();
            String sendLogsTo = MyIDsApplication.getMainConfig().getSettings().getCustomerCareEmail();

            // Recipient choice, for example: an empty setting gives the fallback alone; "a,b"
            // gives two recipients; "," splits to a zero-length array, because String.split drops
            // trailing empty strings, so the fallback is used.
            if(TextUtils.isEmpty(sendLogsTo)){
                sendLogsTo  =   SUPPORT_EMAIL;
                emailRecipients = new String[]{sendLogsTo};

            } else {
                configuredEmails   =  sendLogsTo.split(LIST_SEPARATOR);

                try {
                    if(configuredEmails.length>0){

                        SecureLog.debug(TAG,"Logs are stoped, send logs to "+ configuredEmails);
                        emailRecipients = configuredEmails;
                    } else {
                        emailRecipients = new String[]{SUPPORT_EMAIL};
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG,"Exception: " + e.getMessage());
                    emailRecipients = new String[]{SUPPORT_EMAIL};
                }

            }

            // The authority has to match a FileProvider authority declared for the app;
            // getUriForFile throws IllegalArgumentException otherwise, and the generic catch below
            // only logs it, so the user sees nothing.
            final Uri attachmentUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() +
                            ".my.package.name.provider",
                    attachmentFile);

            // The managed-email path gets the raw File rather than the content URI.
            if(MyIDsApplication.getMainConfig().getInitialConfig().useManagedEmail()) {
                new FlavorUtils().onPermissionResult(emailRecipients,
                        SettingUtil.buildSupportEmailBody(this, "", ""),
                        getResources().getString(R.string.run_diagnosticts_email_subject)
                        ,attachmentFile);
            }
            else {
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("message/rfc822"); // Email Only App List
                intent.putExtra(
                        android.content.Intent.EXTRA_EMAIL, emailRecipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.run_diagnosticts_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, SettingUtil.buildSupportEmailBody(this, "", ""));
                // EXTRA_STREAM carries the content URI, not the file path, so the receiving app
                // reads the log through the FileProvider.
                intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

                // Goes through a chooser; if no app accepts the intent, ActivityNotFoundException
                // shows the no-email-client toast.
                startActivity(Intent.createChooser(intent,
                        getResources().getString(R.string.send_email_app_chooser)));
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, R.string.email_clients_none_installed, Toast.LENGTH_SHORT).show();
        } catch(Exception e) {

            SecureLog.error(TAG,"performLogging Exception: " + e.getMessage());
        }
    }

    /**
     * Checks mail access for the current identity off the main thread and then finishes the port
     * stage. The result crosses threads as the string "true" or "false" and becomes port143Open in
     * onPostExecute on the main thread, where all three flags decide the icon before
     * checkIncomingCalls runs.
     */
    public class MailCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            ImapInterface imaplibrary   =   new ImapInterface(VvmApp.getContext());;

            // A pass means the INBOX fetch for the application's current identity number returned
            // non-null; the identity that checkIncomingCalls loads is not used here.
            if(imaplibrary.fetchInboxFolder("INBOX", MyIDsApplication.getCurrentIdentity().getNumber()) != null)
                return "true";
            else
                return "false";
        }

        @Override
        protected void onPostExecute(String res) {
            // parseBoolean turns anything other than "true" (ignoring case) into false.
            port143Open =   Boolean.parseBoolean(res);
            SecureLog.debug(TAG,port143Open?"Listening 143 is Success":"Listening 143 is Failed");

            SecureLog.debug(TAG,"Checking 143 port is done ");

            if(port8021Open && port5061Open && port143Open) {
                SecureLog.debug(TAG,"Showing green status for Necessary port opened");
                necessaryPortsProgress.setVisibility(View.GONE);
                necessaryPortsText.setAlpha(1f);
                necessaryPortsStatusIcon.setVisibility(View.GONE);
                necessaryPortsSuccessIcon.setVisibility(View.VISIBLE);
                necessaryPortsSuccessIcon.setImageResource(R.drawable.run_diagnostics_success_icon);

            } else {

                SecureLog.debug(TAG,"Showing red status for Necessary port opened");

                necessaryPortsProgress.setVisibility(View.GONE);
                necessaryPortsText.setAlpha(1f);
                necessaryPortsStatusIcon.setVisibility(View.VISIBLE);
                necessaryPortsSuccessIcon.setVisibility(View.GONE);
                necessaryPortsStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

            }

            SecureLog.debug(TAG,"Listening all Ports Ended");


            // Only with a network does the chain go on; otherwise the incoming and background rows
            // stay dimmed with no icon and the action buttons stay hidden.
            if(isNetworkConnected()) {
                checkIncomingCalls();
            } else {
                SecureLog.debug(TAG,"There is no internet connection");
            }

            super.onPostExecute(res);
        }
    }

    /**
     * Starts the first stage: shows the ports spinner and the status line, sets the static
     * WebRequest.dataChannelActive flag, and starts GetDataChannelAction for the device number and
     * active identity. The stage continues in getCallMechanismIn, the CalendarSettings handler.
     */
    public void startPortChecks() {
        necessaryPortsProgress.setVisibility(View.VISIBLE);
        statusUpdateText.setVisibility(View.VISIBLE);

        SecureLog.debug(TAG,"Listening all Ports Started");
        SecureLog.debug(TAG,"Checking 8021 port ");

        WebRequest.dataChannelActive = true;
        GetDataChannelAction.start(getApplicationContext(), MyIDsApplication.getSettingsStore().getDeviceNumber(),
                MyIDsApplication.getActiveIdentityId());

    }
    /**
     * True only when the current HH:mm lies strictly between today's start and end schedule times
     * for identity. Any failure gives false. identity must already be loaded, as
     * checkIncomingCalls ensures before calling this.
     */
    public boolean isWithinCallSchedule() {
        Calendar c = Calendar.getInstance();
        SecureLog.info(TAG,"Week of the day ControllID: " + getCurrentAvailabilityDay());
        boolean weAreWithingTheTimeWindow = false;
        SecureLog.info(TAG,"CallSchedule startTime : " + ScheduleUtil.getScheduleDateString(this,identity.getRowId(), getCurrentAvailabilityDay(), 1));
        SecureLog.info(TAG,"CallSchedule endTime : " + ScheduleUtil.getScheduleDateString(this,identity.getRowId(), getCurrentAvailabilityDay(), 2));

        // The last argument 1 reads the start string and 2 the end string, as the log lines above
        // label them; both are for today's availability item.
        String timeStartString          = ScheduleUtil.getScheduleDateString(this,identity.getRowId(), getCurrentAvailabilityDay(), 1);
        String timeEndString            = ScheduleUtil.getScheduleDateString(this,identity.getRowId(), getCurrentAvailabilityDay(), 2);
        SimpleDateFormat dateFormat     = new SimpleDateFormat("HH:mm", Locale.US);
        // Formatting now as HH:mm and parsing it back drops the date, so all three Dates share one
        // base day and compare by hour and minute only. Example: a 08:00–18:00 window at 12:30 is
        // inside; at 18:00 it is not, since both checks are strict; a 22:00–06:00 window never
        // matches because its start is after its end.
        String formattedDate            = dateFormat.format(c.getTime());
        SecureLog.info(TAG,"Formatted Date: "+formattedDate);
        try {
            Date currentTime                = parseTime(formattedDate);
            Date startTime                 = parseTime(timeStartString);
            Date endTime                   = parseTime(timeEndString);
            // Check whether the current time is between startTime and endTime
            if (startTime.before(currentTime) && endTime.after(currentTime)) {
                SecureLog.info(TAG,"Current time is in between start and end time");
                weAreWithingTheTimeWindow = true;
            }
        } catch (Exception e) {
            SecureLog.info(TAG,"Exception :" + e.getMessage());
        }
        return weAreWithingTheTimeWindow;
    }
    /**
     * Returns "<number>: <reason>" for the first matching case. It returns "" when the identity
     * has an all-day schedule and no other case matches. Only the first six branches set the
     * static errorMessage; the others leave its previous value in place.
     */
    public String buildFailureMessage(Identity identity, boolean isIncomingMinutes) {

        String failReason                             =   "";

        // Branch order decides the reason. Example: DND on, forward off, minutes off skips the
        // first four branches and lands on the fifth, the DND reason; DND and forward both on give
        // the DND reason whatever isIncomingMinutes is.
        if(!identity.getDoNotDisturb()&&!identity.getCallForward()&&isIncomingMinutes) {
            errorMessage                =   "Please check Receive Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_inbound_call_settings_minutes);

        } else if(identity.getDoNotDisturb() && !identity.getCallForward() && isIncomingMinutes) {
            errorMessage                =   "Please check Manage Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_dnd_set);
        } else if(!identity.getDoNotDisturb() && identity.getCallForward() && isIncomingMinutes) {
            errorMessage                =   "Please check Manage Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_call_forward_set);
        } else if (!identity.getDoNotDisturb() && identity.getCallForward() && !isIncomingMinutes) {
            errorMessage                =   "Please check Manage Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_call_forward_set);
        } else if (identity.getDoNotDisturb() && !identity.getCallForward() && !isIncomingMinutes) {
            errorMessage                =   "Please check Manage Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_dnd_set);
        } else if (identity.getDoNotDisturb() && identity.getCallForward()) {
            errorMessage                =   "Please check Manage Calls settings";
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_dnd_set);
        }  else if(this.identity.getWifiOnly() && !connectivityState.isWifiConnected()) {
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_wifi_only);
        } else if(this.identity.getBlockCallerId()) {
            failReason                  =   identity.getNumber()+": "+getResources().getString(R.string.run_diangostics_showcallerid_disabled);
        }  else {
            // Reached only when DND, call forward, incoming minutes, wifi-only without wifi and
            // caller-ID blocking are all clear; an all-day schedule leaves no reason, otherwise
            // the availability reason is returned.
            if(ScheduleUtil.isAllDay(this.identity.getRowId())) {
                failReason              =   "";
            } else {
                failReason              =   identity.getNumber()+": "+getResources().getString(R.string.run_diagnostics_call_available);
            }
        }
        SecureLog.info(TAG,"Responce message of failure case: "+failReason);

        return failReason;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, in the device's default time zone, to the matching availability
     * item; Sunday is both the starting value and its own case, so every day value maps to an
     * item.
     */
    public SettingItem getCurrentAvailabilityDay() {
        final Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        SettingItem controlId = SettingItem.IdentityAvailabilitySun;
        switch (dayOfWeek) {
            case Calendar.MONDAY: controlId = SettingItem.IdentityAvailabilityMon; break;
            case Calendar.TUESDAY: controlId = SettingItem.IdentityAvailabilityTue; break;
            case Calendar.WEDNESDAY: controlId = SettingItem.IdentityAvailabilityWed; break;
            case Calendar.THURSDAY: controlId = SettingItem.IdentityAvailabilityThu; break;
            case Calendar.FRIDAY: controlId = SettingItem.IdentityAvailabilityFri; break;
            case Calendar.SATURDAY: controlId = SettingItem.IdentityAvailabilitySat; break;
            case Calendar.SUNDAY: controlId = SettingItem.IdentityAvailabilitySun; break;

        }

        SecureLog.info(TAG,"Week of the day ControllID: "+controlId);
        return controlId;
    }
    /**
     * Only hiding has an effect: passing true changes nothing, and each stage shows its own
     * progress bar when it starts.
     */
    public void setProgressVisible(boolean visible) {
        SecureLog.info(TAG,"Progressbar visibility method got called");
        if(visible == false) {
            incomingProgress.setVisibility(View.GONE);
            necessaryPortsProgress.setVisibility(View.GONE);
            backgroundProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Marks all three rows failed without running any check, then reveals the action buttons and
     * hides the status line. Each row is guarded by a null check, and any exception is logged
     * instead of thrown.
     */
    public void showNoInternetState() {
        try {

            if(necessaryPortsProgress!=null){
                necessaryPortsProgress.setVisibility(View.GONE);
            }
            if(necessaryPortsText!=null){
                necessaryPortsText.setAlpha(1f);
            }

            if(necessaryPortsStatusIcon!=null){
                necessaryPortsStatusIcon.setVisibility(View.VISIBLE);
                necessaryPortsSuccessIcon.setVisibility(View.GONE);
                necessaryPortsStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
            }
            if(incomingProgress!=null){
                incomingProgress.setVisibility(View.GONE);
            }
            if(incomingCallsText !=null){
                incomingCallsText.setAlpha(1f);
            }

            if(incomingStatusIcon!=null){
                incomingStatusIcon.setVisibility(View.VISIBLE);
                incomingSuccessIcon.setVisibility(View.GONE);
                incomingStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
            }
            if( backgroundProgress!=null){
                backgroundProgress.setVisibility(View.GONE);
            }

            if( backgroundRefreshText!=null){
                backgroundRefreshText.setAlpha(1f);
            }
            if(backgroundStatusIcon!=null){
                backgroundStatusIcon.setVisibility(View.VISIBLE);
                backgroundSuccessIcon.setVisibility(View.GONE);
                backgroundStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
            }

            showActionButtons();

            if(statusUpdateText!=null){
                statusUpdateText.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            SecureLog.error(TAG,"noInternetConnectionState exception: "+e.getMessage());
        }
    }

    public void onSendLogsClicked() {
        // prepare and send diagnostics logs
        sendDiagnosticLogs();
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Request code 1126 is handled the same way in onRequestPermissionsResult; the logs are
        // sent through the instance MyIDsApplication.getDiagnosticsActivity returns, not directly
        // from this one.
        if(requestCode == 1126) {
            MyIDsApplication.getDiagnosticsActivity().sendDiagnosticLogs();
        }
        super.onMAMActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts every row in its pending state: icons, incoming details and action buttons hidden and
     * the three titles dimmed to alpha 0.1; each finished stage raises its title back to 1.
     * Progress bars are left to setProgressVisible.
     */
    public void resetViews() {
        SecureLog.info(TAG,"Initializing the xml widges");

        sendEmailButton.setVisibility(View.GONE);
        resetDeviceButton.setVisibility(View.GONE);
        incomingStatusIcon.setVisibility(View.GONE);
        incomingSuccessIcon.setVisibility(View.GONE);
        necessaryPortsStatusIcon.setVisibility(View.GONE);
        necessaryPortsSuccessIcon.setVisibility(View.GONE);
        backgroundStatusIcon.setVisibility(View.GONE);
        backgroundSuccessIcon.setVisibility(View.GONE);
        incomingDescription.setVisibility(View.GONE);
        incomingSubtitle.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);
        incomingSubtitleLayout.setVisibility(View.GONE);
        incomingCallsText.setAlpha(0.1f);
        necessaryPortsText.setAlpha(0.1f);
        backgroundRefreshText.setAlpha(0.1f);

    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        SecureLog.info(TAG,"OnCreate() Called");

        // The isRegistered check keeps EventBus from throwing on a second register call for the
        // same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // start collecting diagnostic logs
        TapLogger.startTapLogging(this);
        SecureLog.info(TAG,"Logs are started");
        connectivityState   =   NetworkState.getInstance();

        statusUpdateText =  (TextView) findViewById(R.id.diagnostics_status_update);

        statusUpdateText.setText(R.string.run_diagnostics_status_update);

        final int colorClick = ThemeUtils.getTextColor(this, getTheme());

        sendEmailButton         =   (LinearLayout) findViewById(R.id.send_email_button);
        resetDeviceButton       =   (LinearLayout) findViewById(R.id.reset_device_button);
        sendEmailTitle          =   (TextView) findViewById(R.id.send_email_title);
        resetDeviceTitle        =   (TextView) findViewById(R.id.reset_device_title);

        sendEmailTitle.setTextColor(colorClick);
        resetDeviceTitle.setTextColor(colorClick);

        // action buttons
        ViewUtil.applyActionBarColor(findViewById(R.id.reset_device_button));
        ViewUtil.applyActionBarColor(findViewById(R.id.send_email_button));

        necessaryPortsText   =   (TextView) findViewById(R.id.necessary_ports_openend_content);
        necessaryPortsStatusIcon = (ImageView) findViewById(R.id.necessary_ports_status);
        necessaryPortsSuccessIcon = (ImageView) findViewById(R.id.necessary_ports_status_success);
        divider1         =   (View) findViewById(R.id.view1);

        necessaryPortsText.setText(R.string.run_diagnostics_necessary_ports);
        necessaryPortsStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

        necessaryPortsLayout   =   (LinearLayout) findViewById(R.id.necessary_ports_openend_layout);

        necessaryPortsProgress  =   (ProgressBar) findViewById(R.id.necessary_ports_status_progress);

        /*******************************************Incoming/receiving calls *****************************************************************/

        incomingCallsText 	= 	(TextView)findViewById(R.id.listening_for_incoming_calls_content);
        incomingStatusIcon = (ImageView) findViewById(R.id.incoming_calls_status);
        incomingSuccessIcon = (ImageView) findViewById(R.id.incoming_calls_status_success);
        divider2 =   (View) findViewById(R.id.view2);

        incomingCallsText.setText(R.string.run_diagnostics_incomingcalls);
        incomingStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

        incomingCallsLayout =   (LinearLayout) findViewById(R.id.listening_for_incoming_calls_layout);

        incomingProgress    = (ProgressBar) findViewById(R.id.incoming_calls_status_progress);

        incomingSubtitle    = (TextView) findViewById(R.id.listeningForIncomingCallsSubtitle);
        incomingDescription = (TextView) findViewById(R.id.listeningForIncomingCallsDescription);
        incomingSubtitle    =  (TextView) findViewById(R.id.listeningForIncomingCallsSubtitle);
        incomingSubtitleLayout = (LinearLayout) findViewById(R.id.subtitleLayoutforIncomingCalls);

        // SMS-only clients never see the incoming-calls row; checkIncomingCalls still runs for
        // them but starts no test call.
        if(MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()){
            incomingCallsLayout.setVisibility(View.GONE);
        }

        /*******************************************Background refresh *****************************************************************/

        backgroundRefreshText    =   (TextView) findViewById(R.id.background_refresh_content);
        backgroundStatusIcon    =   (ImageView) findViewById(R.id.background_refresh_status);
        backgroundSuccessIcon   = (ImageView) findViewById(R.id.background_refresh_status_success);
        divider4                =   (View) findViewById(R.id.view4);

        backgroundRefreshText.setText(R.string.run_diagnostics_background_refresh);
        backgroundStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

        backgroundRefreshLayout =   (LinearLayout) findViewById(R.id.background_refresh_layout);

        backgroundProgress      =   (ProgressBar) findViewById(R.id.background_refresh_status_progress);

        // Order matters: resetViews hides result icons and buttons and setProgressVisible(false)
        // hides the spinners, before startPortChecks shows the ports spinner again.
        resetViews();
        setProgressVisible(false);

        if(isNetworkConnected()) {

            startPortChecks();
        } else {

            SecureLog.debug(TAG,"There is no internet connection, don't check application ports");
            showNoInternetState();
        }

        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.debug(TAG,"Send dignostic logs to supporting team");

                onSendLogsClicked();
            }
        });
        // Reruns the whole chain: tap logging is stopped and started again, views are reset, and
        // the same start as in onMAMCreate follows. The port flags, errorMessage and identity keep
        // their old values until the new run overwrites them.
        resetDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SecureLog.debug(TAG,"Restart the diagnostics services");

                TapLogger.stopTapLogging(RunDiagnosticsActivity.this);
                TapLogger.startTapLogging(RunDiagnosticsActivity.this);

                resetViews();

                setProgressVisible(false);

                if(isNetworkConnected()) {
                    startPortChecks();
                } else {
                    SecureLog.debug(TAG,"There is no internet connection, don't check application ports");
                    showNoInternetState();
                }
            }
        });



    }

    /**
     * Creates a fresh identity on each call and loads each identity into it in turn, so after the
     * loop it holds the last identity loaded.
     */
    public void checkIncomingCalls() {
        SecureLog.debug(TAG,"Check for calls incoming/receiving");
        incomingProgress.setVisibility(View.VISIBLE);

        identity   =   new Identity();
        SecureLog.info(TAG,"Total Identities: " + identity.countWhere(null, null));

        // connectivityState is needed for the wifi-only checks; it is normally set in onMAMCreate,
        // and this covers it being null.
        if(connectivityState==null){
            connectivityState       =   NetworkState.getInstance();
        }


        // Collects one reason line per loaded identity that fails; it is shown only if no identity
        // starts a test call.
        StringBuilder failReasons = new StringBuilder();
        // set when a create call was requested for an identity; the error display is skipped then
        boolean createCallStarted =  false;
        // Identities are checked in provider order and the first that passes ends the loop, so
        // later identities are not examined. An id for which loadById fails adds nothing.
        for (int i = 0; i < getIdentityIds().size(); i++) {
            long identityId = TypeUtils.parseLong(""+getIdentityIds().get(i));

            boolean    isIncomingMinutes               =   false;

            if(identity.loadById(identityId)) {
                SecureLog.info(TAG,"IdentityNumber: "+identity.getNumber());


                // The inbound routing value for the identity's mechanism is compared as a string,
                // ignoring case, with "1"; only that marks the identity as incoming-minutes.
                if(String.valueOf(SettingPersist.getInboundRouting().fromMechanism(identity.getCallMechanismIn())).equalsIgnoreCase("1")){
                    isIncomingMinutes   =   true;
                    SecureLog.info(TAG,"InboundCall set as Minutes");

                } else {
                    SecureLog.info(TAG,"InboundCall set as Data, or TryData,Otherwise mintues");
                }

                SecureLog.info(TAG,"Identity create calls status: "+"" +
                        "\n DND Status: "+identity.getDoNotDisturb()+"" +
                        "\n CallForwarding status: "+identity.getCallForward()
                        +"" +
                        "\n CallSchedule status: "+ScheduleUtil.isAllDay(identity.getRowId()));

                String    allConditionsfailedResponce               ="";

                // The first matching condition names the logged reason, in this order: DND, call
                // forward, incoming minutes, wifi-only without wifi, caller ID blocked. Example:
                // DND off and forward on stops at the second check, so the identity is reported
                // and no call is made for it.
                if(identity.getDoNotDisturb()) {

                    allConditionsfailedResponce =   "DND is set";
                } else if(identity.getCallForward()) {
                    allConditionsfailedResponce =   "CallForward is set";
                } else if(isIncomingMinutes) {
                    allConditionsfailedResponce =   "Inbound Calls has set";
                } else if(identity.getWifiOnly() && !connectivityState.isWifiConnected()) {
                    allConditionsfailedResponce =   "Wifi-Only is set";
                } else if(identity.getBlockCallerId()) {
                    allConditionsfailedResponce =   "Show Caller-id is set";
                } else {

                    // With no blocking setting, an all-day schedule or a current time inside
                    // today's window starts the test call; for SMS-only clients no call starts but
                    // the flag is still set, so the failure display below is skipped.
                    if(ScheduleUtil.isAllDay(identity.getRowId())) {

                        SecureLog.info(TAG,"All are perfect for make a CreateCall");
                        if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()==false){
                            RunDiagnosticsAction2.start(identity.getNumber(), identity.getSipPassword(), identity.getNumber(),  identity.getNumber(),  MyIDsApplication.getSettingsStore().getDeviceNumber());
                        }
                        createCallStarted = true;
                        break;
                    } else {
                        SecureLog.info(TAG,"CallSchedule is set");
                        if(isWithinCallSchedule()) {
                            SecureLog.info(TAG,"Current time is not matched with CallSchedule time,Call will come");

                             if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()==false){
                                 RunDiagnosticsAction2.start(identity.getNumber(), identity.getSipPassword(), identity.getNumber(),  identity.getNumber(),  MyIDsApplication.getSettingsStore().getDeviceNumber());
                             }
                             createCallStarted = true;
                             break;

                        } else {
                            allConditionsfailedResponce=  "Current time is matched with CallSchedule time,Call should not come";
                        }
                    }
                }

                SecureLog.info(TAG,allConditionsfailedResponce);


                // buildFailureMessage works out the user-facing reason and may set errorMessage;
                // an all-day schedule with no blocking setting breaks out above, so its empty
                // reason never reaches this line.
                failReasons.append(buildFailureMessage(identity,isIncomingMinutes));
                if (getIdentityIds().size() > i) {
                    failReasons.append("\n");
                }
            }

        }
        // No test call was started: the collected reasons are shown (the description only for
        // non-SMS-only clients) and the incoming row is marked failed.
        if(!createCallStarted){

            SecureLog.info(TAG,"Something went wrong in CreateCall service, display error message");
            if(MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()==false){
                divider2.setVisibility(View.VISIBLE);
                incomingDescription.setVisibility(View.VISIBLE);
                incomingSubtitleLayout.setVisibility(View.VISIBLE);
            }

            incomingDescription.setText(failReasons);
            incomingSubtitle.setVisibility(View.GONE);
            incomingSubtitle.setText(errorMessage);
            incomingProgress.setVisibility(View.GONE);

            incomingCallsText.setAlpha(1f);
            incomingStatusIcon.setVisibility(View.VISIBLE);
            incomingSuccessIcon.setVisibility(View.GONE);
            incomingStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
            // The background refresh still runs after an incoming-call failure; offline, its row
            // is failed here instead and the chain ends with the action buttons.
            if(isNetworkConnected()) {
                SecureLog.info(TAG,"Start background refresh");
                startBackgroundRefresh();
            } else {
                backgroundProgress.setVisibility(View.GONE);
                backgroundRefreshText.setAlpha(1f);

                backgroundStatusIcon.setVisibility(View.VISIBLE);
                backgroundSuccessIcon.setVisibility(View.GONE);

                backgroundStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

                SecureLog.debug(TAG,"Background Refresh operation is failed because of there is no internet connection");

                showActionButtons();

                statusUpdateText.setVisibility(View.GONE);

                SecureLog.debug(TAG,"There is no internet connection, don't do BackgroundRefresh operation");
            }
        }

    }

    /**
     * Clears pushTestPassed before the push test so a pass left from an earlier run cannot count;
     * the test uses the application's current identity, not the one checkIncomingCalls last
     * loaded. Its verdict is taken in getBackgroundRefreshResult.
     */
    public void startBackgroundRefresh() {
        SecureLog.info(TAG,"Background refresh start");
        pushTestPassed  =   false;

        backgroundProgress.setVisibility(View.VISIBLE);

        RunDiagnosticsAction.startPushTest(MyIDsApplication.getCurrentIdentity().getNumber(),MyIDsApplication.getCurrentIdentity().getSipPassword(),
                MyIDsApplication.getSettingsStore().getDeviceNumber(),"android");
    }

    /**
     * Only logs; the checks and tap logging keep running while the activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        SecureLog.debug(TAG,"onStop() called");

    }

    /**
     * Same follow-up as onMAMActivityResult for request code 1126; the permission results
     * themselves are not examined.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);

        if(requestCode == 1126) {
           MyIDsApplication.getDiagnosticsActivity().sendDiagnosticLogs();

        }

    }


    /**
     * Background-refresh verdict for an SmsEntry event, taken 10000 ms later on the main thread:
     * green only if the event's address equals "0" and pushTestPassed is true at that moment.
     * Either way the chain ends with the action buttons shown and the status line hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBackgroundRefreshResult(SmsEntry smsInterface) {

        // Replaces the static handler; on the main thread this binds the main looper, the same as
        // the initial one.
        mainHandler  =   new Handler();

        Runnable timedTask = new Runnable(){
            @Override
            public void run(){
                SecureLog.debug(TAG,"Backgroundrefresh responce return value: "+smsInterface.address);
                SecureLog.debug(TAG,"Backgroundrefresh responce pushtest satus:"+ pushTestPassed);

                if((smsInterface!=null && TextUtils.equals(smsInterface.address,"0"))&& pushTestPassed) {

                    SecureLog.debug(TAG,"Check BackgroundRefresh status Success");
                    SecureLog.debug(TAG,"BackgroundRefresh status icon changed to Green");

                    backgroundProgress.setVisibility(View.GONE);
                    backgroundRefreshText.setAlpha(1f);
                    backgroundStatusIcon.setVisibility(View.GONE);
                    backgroundSuccessIcon.setVisibility(View.VISIBLE);
                    backgroundSuccessIcon.setImageResource(R.drawable.run_diagnostics_success_icon);

                } else {
                    SecureLog.debug(TAG,"Check BackgroundRefresh status Failed");

                    SecureLog.debug(TAG,"BackgroundRefresh status icon changed to Red");

                    backgroundProgress.setVisibility(View.GONE);
                    backgroundRefreshText.setAlpha(1f);
                    backgroundStatusIcon.setVisibility(View.VISIBLE);
                    backgroundSuccessIcon.setVisibility(View.GONE);

                    backgroundStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
                }
                SecureLog.debug(TAG,"Background Refresh operation is completed");

                showActionButtons();
                statusUpdateText.setVisibility(View.GONE);

            }
        };

        mainHandler.postDelayed(timedTask, 10000);
    }

    /**
     * Finishes the port stage for a CalendarSettings event: calendarId "0" sets port8021Open and
     * SIP state 3 sets port5061Open. With VVM both enabled and active, MailCheckTask decides
     * port143Open and continues the chain; otherwise, when online, the icon is drawn here and
     * checkIncomingCalls follows. Offline it only logs, leaving the ports spinner visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCallMechanismIn(CalendarSettings callFailureResponce) {
        /**
         * Check for Necessary Ports opening Start
         */

        if((callFailureResponce!=null && TextUtils.equals(callFailureResponce.calendarId,"0"))) {
            SecureLog.debug(TAG,"Listening 8021 is Success");
            port8021Open   =   true;
        } else {
            SecureLog.debug(TAG,"Listening 8021 is Failed");
            port8021Open   =   false;
        }

        SecureLog.debug(TAG,"Checking 8021 port is done ");

        SecureLog.debug(TAG,"Checking 5061 port ");

        if(SipManager.getSipState() == 3) {
            port5061Open   =   true;
            SecureLog.debug(TAG,"Listening 5061 is Success");
        } else {
            port5061Open   =   false;
            SecureLog.debug(TAG,"Listening 5061 is Failed");

        }

        SecureLog.debug(TAG,"Checking 5061 port is done ");
        SecureLog.debug(TAG,"Checking 143 port ");

        // MailCheckTask starts without a network check; its onPostExecute makes that check before
        // moving on to the incoming-calls stage.
        if((MyIDsApplication.getMainConfig().getSettings().isEnableVvm()) && (MyIDsApplication.getMainConfig().getSettings().isVvmStatus())) {
            new MailCheckTask().execute();
        } else if(isNetworkConnected()) {


            // With VVM disabled, 143 is not part of the verdict, so only the first two flags
            // decide the icon.
            if(!MyIDsApplication.getMainConfig().getSettings().isEnableVvm()) {

                SecureLog.debug(TAG,"VM Access is not there");

                SecureLog.debug(TAG," should Not check 143 port");


                // Necessary ports status from the 8021 and 5061 checks

                if(port8021Open && port5061Open) {
                    SecureLog.debug(TAG,"Showing green status for Necessary port opened");
                    necessaryPortsProgress.setVisibility(View.GONE);
                    necessaryPortsText.setAlpha(1f);
                    necessaryPortsStatusIcon.setVisibility(View.GONE);
                    necessaryPortsSuccessIcon.setVisibility(View.VISIBLE);
                    necessaryPortsSuccessIcon.setImageResource(R.drawable.run_diagnostics_success_icon);

                } else {

                    SecureLog.debug(TAG,"Showing red status for Necessary port opened");

                    necessaryPortsProgress.setVisibility(View.GONE);
                    necessaryPortsText.setAlpha(1f);
                    necessaryPortsStatusIcon.setVisibility(View.VISIBLE);
                    necessaryPortsSuccessIcon.setVisibility(View.GONE);
                    necessaryPortsStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

                }

                SecureLog.debug(TAG,"Listening all Ports Ended");
                // Check incoming  call result
                checkIncomingCalls();

            } else {

                if(MyIDsApplication.getMainConfig().getSettings().isVvmStatus()) {
                    return;
                }

                SecureLog.debug(TAG,"VVM is not activated in client ");




                // SMS-only clients count 143 as open; other clients reuse whatever port143Open
                // holds, which is false for a fresh activity.
                if(MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                    port143Open =   true;
                }

                // Necessary ports status from the 8021, 5061 and 143 checks
                if(port8021Open && port5061Open && port143Open) {
                    SecureLog.info(TAG,"NecessaryPorts Opened operation is success");
                    SecureLog.debug(TAG,"NecessaryPorts Opened status icon change to Green");
                    necessaryPortsProgress.setVisibility(View.GONE);
                    necessaryPortsText.setAlpha(1f);
                    necessaryPortsStatusIcon.setVisibility(View.GONE);
                    necessaryPortsSuccessIcon.setVisibility(View.VISIBLE);
                    necessaryPortsSuccessIcon.setImageResource(R.drawable.run_diagnostics_success_icon);

                } else {
                    SecureLog.info(TAG,"NecessaryPorts Opened operation is Failed");
                    SecureLog.debug(TAG,"NecessaryPorts Opened status icon change to Red");
                    necessaryPortsProgress.setVisibility(View.GONE);
                    necessaryPortsText.setAlpha(1f);
                    necessaryPortsStatusIcon.setVisibility(View.VISIBLE);
                    necessaryPortsSuccessIcon.setVisibility(View.GONE);
                    necessaryPortsStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);
                }

                SecureLog.debug(TAG,"Listening all Ports Ended");
                // Check incoming  call result
                checkIncomingCalls();
            }

        } else {
            SecureLog.debug(TAG,"There is no internet connection");
        }
    }


    /**
     * Incoming-call verdict for a TitledText event, taken 10000 ms later: green only if the
     * event's title equals "0" and incomingCallsPassed is true then, after which the flag is
     * cleared for the next run. Either outcome then starts the background refresh, or, offline,
     * marks it failed and ends the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCreatCallsStatus(TitledText callFailureResponce) {
        /**
         * Check for create call operation success or not
         */

        mainHandler  =   new Handler();

        Runnable timedTask = new Runnable(){
            @Override
            public void run(){

                if((callFailureResponce!=null && TextUtils.equals(callFailureResponce.title,"0")) && incomingCallsPassed) {

                    SecureLog.info(TAG,"Incoming/Receiving operation is Success");

                    SecureLog.debug(TAG,"Incoming/Receiving Opened status icon change to Green");

                    incomingSubtitleLayout.setVisibility(View.GONE);
                    incomingDescription.setVisibility(View.GONE);
                    incomingProgress.setVisibility(View.GONE);
                    incomingCallsText.setAlpha(1f);
                    incomingStatusIcon.setVisibility(View.GONE);
                    incomingSuccessIcon.setVisibility(View.VISIBLE);
                    incomingSuccessIcon.setImageResource(R.drawable.run_diagnostics_success_icon);

                    // Ended listening incoming calls
                    incomingCallsPassed= false;
                } else {

                    SecureLog.info(TAG,"Incoming/Receiving operation is Failed");

                    SecureLog.debug(TAG,"Incoming/Receiving Opened status icon change to Red");

                    incomingProgress.setVisibility(View.GONE);

                    incomingCallsText.setAlpha(1f);
                    incomingStatusIcon.setVisibility(View.VISIBLE);
                    incomingSuccessIcon.setVisibility(View.GONE);
                    incomingStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

                    // identity still holds the identity that started the test call, because the
                    // loop in checkIncomingCalls broke on it.
                    if(identity.getWifiOnly() && !connectivityState.isWifiConnected()) {
                        divider2.setVisibility(View.VISIBLE);
                        incomingSubtitleLayout.setVisibility(View.VISIBLE);
                        incomingDescription.setVisibility(View.VISIBLE);

                        incomingDescription.setText(identity.getNumber()+
                                ": "+getResources().getString(R.string.run_diagnostics_wifi_only));
                    }
                }

                SecureLog.debug(TAG,"Incoming/Receiving operation is completed");



                if(isNetworkConnected()) {
                    startBackgroundRefresh();
                } else {
                    backgroundProgress.setVisibility(View.GONE);
                    backgroundRefreshText.setAlpha(1f);

                    backgroundStatusIcon.setVisibility(View.VISIBLE);
                    backgroundSuccessIcon.setVisibility(View.GONE);

                    backgroundStatusIcon.setImageResource(R.drawable.run_diagnostics_responce_fail);

                    SecureLog.debug(TAG,"Background Refresh operation is failed because of there is no internet connection");

                    showActionButtons();

                    statusUpdateText.setVisibility(View.GONE);

                    SecureLog.debug(TAG,"There is no internet connection");
                }
            }
        };

        mainHandler.postDelayed(timedTask, 10000);
    }

    /**
     * Undoes what onMAMCreate set up: closes the loaded identity, unregisters from EventBus so
     * later stage events no longer reach this instance, and stops tap logging.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        SecureLog.debug(TAG,"onDestroy() called");

        // identity exists only once checkIncomingCalls has run, so it may still be null here.
        if(identity!=null){
            identity.close();
        }

        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // stop collecting diagnostic logs
        TapLogger.stopTapLogging(this);

        SecureLog.info(TAG,"Logs are stoped");
    }
}
