/*
 * Screen where the user picks one of three greetings for a voicemail identity: default, spoken
 * name or custom. It records the spoken name or custom greeting with MediaRecorder, plays it back
 * with MediaPlayer and stores it in the local greetings database. The three checkboxes act as one
 * exclusive choice; each selection sets greetingType (0 default, 1 spoken name, 2 custom), and the
 * record, play and progress code branches on that field. Save stores any take locally, then after
 * a confirmation and a network check enqueues an activate or deactivate request to
 * ImapInterfaceService. Broadcast receivers take the service's results, dismiss the progress
 * dialog and re-check the box of the greeting the database marks active.
 */
package com.sydera.myids_vvm.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.media.MAMMediaMetadataRetriever;
import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.microsoft.intune.mam.client.media.MAMMediaRecorder;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import app.branding.AppConfig;
import app.branding.BrandResources;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.core.res.AppResources;
import app.main.VvmApp;
import app.voicemail.GreetingDatabase;
import app.voicemail.NetworkState;
import app.voicemail.VoicemailFiles;
import app.audio.ResourcePrefs;
import app.constants.GreetingUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Activity built on the MAM base class, so lifecycle work lives in the onMAM* overrides below
 * instead of onCreate, onPause and the like. Each instance owns one recorder and its dialogs,
 * while the player, both recording paths and the playback counters are static fields shared by all
 * instances in the process.
 */
public class VoiceMailGreetings extends MAMAppCompatActivity {

    public static final String TAG = "VoiceMailGreetings";
    /**
     * Action sent by sendGreetingsUiUpdate after each activate or deactivate result. The receiver
     * this activity registers in registerForGreetingsUiUpdate listens for a different action, so
     * this broadcast does not reach this screen's own greetingsUiBroadcastReceiver.
     */
    public static final String ACTION_UPDATE_GREETINGS_UI = "com.sydera.BROADCAST_ACTION_FOR_UPDATE_GREETINGS_UI";
    /**
     * Request codes for the microphone permission prompt; onRequestPermissionsResult matches them
     * to resume whichever record flow, spoken name or custom, asked for the permission.
     */
    public static final int REQUEST_SPOKEN_NAME_AUDIO = 200; //spoken name greeting
    public static final int REQUEST_CUSTOM_GREETING_AUDIO = 100; // custom greeting

    /**
     * Static, so the value outlives this activity instance. startRecording replaces it with a
     * freshly created file before each take, and the checkbox listeners overwrite it with the
     * stored attachment when the database has one; when the database has none, the earlier value
     * stays. Null means there is nothing to play.
     */
    private static String customGreetingPath; // custom greeting audio path
    private static String spokenNamePath; // spoken name audio path

    /**
     * Static and shared by every instance. Each Play press releases the old player and creates a
     * new one; pause, stop and completion only reset it, so after the first Play it stays non-null
     * until onMAMDestroy. recordCustomGreeting and recordSpokenName treat non-null as a reason to
     * call stopPlayback before recording.
     */
    private static MediaPlayer mediaPlayer; //Mediaplayer
    private MediaRecorder mediaRecorder; // Media Recorder
    private AlertDialog activateDialog, deactivateDialog; // Alert Dialog
    private AlertDialog recordDialog = null; // Alert Diaglog
    /**
     * startRecording stores the wall-clock time taken after prepare; stopRecording and
     * saveRecordedGreetingOrSpokenLocalDB each subtract it from the current time; setGreetingState
     * also sets it, to 0 when called from selectGreetingType.
     */
    long recordingTime; // recording start time, later the length of the recording
    /**
     * Taken just before prepare in startRecording; updateRecordingProgress subtracts it from the
     * current time, so the shown elapsed time includes the time spent in prepare.
     */
    private long recordingStartTime; // start time used to show the recording progress
    private long identityId; // Identity value
    /**
     * Each FirstTime flag starts true, turns false once a take of that type ends (stopRecording,
     * the max-duration listener or the re-record dialog) and goes back to true when Play finds no
     * path. While true, Record starts straight away; after that it first asks for re-record
     * confirmation. showFullProgress only changes once, from true to false, in resetPlaybackState.
     * sectionCollapsed is set when the selected section is folded and cleared by
     * resetPlaybackState.
     */
    private boolean isRecordingGreetingFirstTime = true, isRecordingSpokenNameFirstTime = true, showFullProgress = true, sectionCollapsed = false; // first recording of custom greeting, first recording of spoken name, show full recording progress, greeting section was collapsed
    /**
     * Row id of the stored custom greeting, set by the custom checkbox listener; saveGreetingsData
     * updates by this _id when greetingEditUid is 0.
     */
    private int customGreetingId; // database id for custom greeting
    /**
     * Not assigned in this class, so it holds 0 and saveGreetingsData takes its _id branch.
     */
    private int greetingEditUid; // uid of the greeting being edited
    /**
     * -1 until a checkbox listener or saveUserChanges asks findOldGreetingId for the stored row of
     * the selected type; that id is then handed to getAttachmentOfId.
     */
    private long oldGreetingId = -1; // database id for old greeting
    /**
     * defaultGreetingDBPath is not assigned in this class, so saveUserChanges takes its null
     * branch for the default greeting. The other two paths are re-read from the database on each
     * selection and on each save.
     */
    private String slsNumber, defaultGreetingDBPath, spokenNameGreetingDBPath, customGreetingDBPath; // stored identity's SLS number, database's default greeting path, database's spoken name path, database's custom greeting path
    // value of current selected greeting name, spoken name or custom greeting
    private String greetingName;
    private Toolbar toolbar, themedToolbar; // view component Toolbar
    /**
     * greetingType is 0 for default, 1 for spoken name and 2 for custom, and is set only through
     * setGreetingState. Most branches test only for 1, so types 0 and 2 both drive the custom
     * greeting widgets. maxGreetingDuration is in milliseconds and feeds both
     * MediaRecorder.setMaxDuration and the recording progress percentage.
     */
    int maxGreetingDuration, greetingType; // max greeting duration, type of greeting
    /**
     * greetingModified is cleared in saveRecordedGreetingOrSpokenLocalDB and then passed as the
     * deleted flag. greetingActive is not assigned in this class, so saveGreetingsData receives
     * false as active.
     */
    boolean greetingModified, playingExisting, greetingActive; // greeting is modified now or not, an existing greeting is being played, active flag saved with the greeting
    private Handler handler; // used to schedule UI updates
    /**
     * isRecording is true only between a successful MediaRecorder.start and the stop that follows.
     * The Rerecord flags are set to true by the re-record confirmation and are not cleared in this
     * class; saveRecordedGreetingOrSpokenLocalDB passes them to saveGreetingsData as isUpdate.
     */
    boolean isRecording, customGreetingRerecord; // greeting is being recorded, custom greeting is in re-record mode
    GreetingDatabase greetingDatabase; // greeting database
    /**
     * spokenNameActive is not assigned in this class, so a re-recorded spoken name is stored with
     * active false.
     */
    boolean spokenNameRerecord, spokenNameActive, defaultEnabled = true; // spoken name is in re-record mode, active flag saved with a new spoken name
    /**
     * The Play buttons read it to decide between starting and pausing. startPlayback sets it
     * before preparing the player and clears it again when the path is empty or prepare throws
     * IOException.
     */
    private boolean isPlaying; // Identifies mediaPlayer is playing audio file or not 1.true is playing, 2.false is stop
    /**
     * wasPaused is set by the first onMAMPause and never cleared, so onMAMResume starts the
     * foreground sync only on the resume that follows creation. The Selected flags record which
     * checkbox the user chose last; the unchecked branch of each listener uses its own flag to put
     * the check back, so tapping the chosen box folds or unfolds its section instead of clearing
     * the choice.
     */
    private boolean wasPaused, defaultSelected, customSelected, spokenNameSelected; // activity was paused, toggle defaultgreeting enable status, toggle customgreeting enable status,toggle spokenname enable status
    /**
     * Read from the AllowSpoken and AllowCustom intent extras, defaulting to false, before
     * initViews disables and dims the matching checkbox and controls.
     */
    private boolean allowSpoken, allowCustom; // allow spokenname and customgreeting status
    /**
     * Created lazily at its first use in the network checks of showActivateDialog and onMAMResume.
     */
    private ResourcePrefs resourcePrefs;
    /**
     * Created in onMAMCreate. sendActivateGreeting and syncGreetings show it as non-cancelable;
     * the sync-finished and activate/deactivate receivers cancel it, and cancelling a dialog that
     * is not showing has no visible effect.
     */
    ProgressDialog progressDialog; // screen progress when user updates greeting changes

    private AppBarLayout appBarLayout;
    private CheckBox defaultGreeting, customGreeting, spokenNameGreeting; // default greeting checkbox, custom greeting checkbox and spoken name checkbox
    //  Basic widgets for record greeting UI controls
    private LinearLayout defaultGreetingLayout, customGreetingLayout, spokenNameLayout; //  layouts for defaultgreeting, custom greeting and spokenname
    private TextView greetingNumberText, customDurationText, customPositionText, spokenDurationText, spokenPositionText;
    private SeekBar customRecordProgress, customPlayProgress, spokenRecordProgress, spokenPlayProgress;
    private ImageView customGreetingPlayPause, customGreetingRecordStart, customGreetingRecordStop, spokenNameGreetingPlayPause, spokenNameGreetingRecordStart, spokenNameGreetingRecordStop;

    //  Save menu item
    MenuItem saveMenuItem;
    /**
     * Set by setMenuEnabled and consumed by onMAMPrepareOptionsMenu, which shows the Save item
     * once and resets the flag, so any later menu preparation hides Save again until
     * setMenuEnabled(true) runs once more.
     */
    private boolean menuEnabled = false; //  greetings menu enable status
    /**
     * Elapsed recording time in milliseconds, or maxGreetingDuration on the final update after the
     * recorder hit its limit.
     */
    long currentDuration = 0L; // current recording duration

    // call back used to schedule ui updating while recording with MediaRecorder
    private Runnable recordingProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread every 100 ms while recording: startRecording posts it
            // first, it reposts itself, and stopRecording, the max-duration listener and
            // saveRecordedGreetingOrSpokenLocalDB remove it. Passing false makes the elapsed time
            // come from recordingStartTime.
            updateRecordingProgress(false);
            handler.postDelayed(this, 100);
        }
    };

    // call back used to schedule ui updating while playing with MediaPlayer
    private Runnable playbackProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the shared player every 100 ms and reposts only while it is playing, so a
            // pause, reset or completion ends the loop without an explicit removal. The position
            // goes into the static playbackPosition and is shown as mm:ss; for example 75300 ms
            // gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15.
            if (mediaPlayer.isPlaying()) {
                int currentPos = mediaPlayer.getCurrentPosition();
                playbackPosition = currentPos;
                // Type 1 updates the spoken name widgets; types 0 and 2 update the custom ones.
                if (greetingType == 1) {
                    spokenPlayProgress.setProgress(currentPos);
                    spokenPositionText.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPos),
                            TimeUnit.MILLISECONDS.toSeconds(currentPos) - TimeUnit.MINUTES.toSeconds
                                    (TimeUnit.MILLISECONDS.toMinutes(currentPos))));
                } else {
                    customPlayProgress.setProgress(currentPos);
                    customPositionText.setText
                            (String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPos),
                                    TimeUnit.MILLISECONDS.toSeconds(currentPos) - TimeUnit.MINUTES.toSeconds
                                            (TimeUnit.MILLISECONDS.toMinutes(currentPos))));
                }
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Static millisecond values. A non-zero playbackPosition makes startPlayback resume by seeking
     * instead of starting at 0, so every stop, reset and completion path puts it back to 0.
     * playbackDuration becomes the seek bar maximum, which makes seek bar progress a position in
     * milliseconds.
     */
    private static int playbackPosition, greetingDuration, playbackDuration; // playbackPosition is the media player's current position, greetingDuration and playbackDuration are the duration of the played spoken name/custom greeting

    // BroadcastReceiver used to get broadcasts from another classes
    private BroadcastReceiver greetingsUiBroadcastReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Registered in onMAMCreate for com.sydera.BACKGROUND_BROADCAST_ACTION_GU and removed
            // in onMAMDestroy. Each broadcast re-checks the box of the greeting the database marks
            // active; checking a box that is not yet checked runs its listener, which shows its
            // section and reloads its file.
            SecureLog.debug(TAG, "greetingsUiBroadcastReceiver Registered");
            restoreActiveGreeting();
        }
    };

    /**
     * Receives the end of a greetings sync started by syncGreetings or syncGreetingsInBackground.
     * It refreshes the checkboxes from the database before dismissing the progress dialog, and a
     * missing TRANSACTION_STATUS extra reads as false, which shows the failure toast.
     */
    private BroadcastReceiver broadcastReceiverFinishedSyncingGreetings = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            SecureLog.debug(TAG, "broadcastReceiverFinishedSyncingGreetings registered");
            restoreActiveGreeting();
            progressDialog.cancel();
            boolean status = intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");
            if (!status)
                Toast.makeText(context, getString(AppResources.StringRes.greetings_sync_failed), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered by registerForActivateDeactivate just before each activate or deactivate request
     * and unregistered at the end of onMAMReceive, so it handles one result per request.
     */
    private BroadcastReceiver greetingActivateDeactivateReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            SecureLog.info(TAG, "GreetingActivateDeactivateBroadcastReceiver registering");
            boolean status = intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");
            SecureLog.info(TAG, "GreetingActivateDeactivateBroadcastReceiver" + status);
            if (!status)
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.greeting_update_failed), Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.greeting_update_success), Toast.LENGTH_SHORT).show();
                // On success the last shown position of each section becomes its duration text and
                // both positions go back to 00:00, then a background sync refreshes local data
                // without showing the progress dialog.
                customDurationText.setText(customPositionText.getText().toString());
                spokenDurationText.setText(spokenPositionText.getText().toString());
                customPositionText.setText("00:00");
                spokenPositionText.setText("00:00");
                syncGreetingsInBackground(slsNumber);
            }
            // Runs on success and failure alike, so the checked box follows the database, which
            // sendActivateGreeting already changed locally before the result arrived.
            restoreActiveGreeting();
            sendGreetingsUiUpdate(); //send broadcast so running screens can refresh their greetings UI.
            try {
                // The field is set at declaration and not reassigned, so the null test passes; the
                // try catches the IllegalArgumentException that unregisterReceiver throws when the
                // receiver is no longer registered.
                if (greetingActivateDeactivateReceiver != null) {
                    unregisterReceiver(greetingActivateDeactivateReceiver);
                    SecureLog.info(TAG, "UnRegisterd GreetingActivateDeactivateBroadcastReceiver");
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception- callback not registered in the first place - GreetingActivateDeactivateBroadcastReceiver");
            }
            progressDialog.cancel();
        }
    };

    /************************************************************************************************************************
     * @name sendActivateGreeting()
     * @param ID
     * @param AudioPath
     * @description. -This method calls only when user makes changes in greetings like deactivate current active greeting and activates the new greeting
     ***********************************************************************************************************************/
    private void sendActivateGreeting(long ID, String AudioPath, String mSLSnumber) {
        // The receiver is registered before the work is enqueued so that a quick result broadcast
        // finds it listening.
        registerForActivateDeactivate(); // Register for getting broadcasts from imap service
        Intent greetingsIntent = new Intent(this, ImapInterfaceService.class);
        greetingsIntent.putExtra("slsNumber", mSLSnumber);
        // The service is chosen by enum ordinal, so reordering Utils.ServiceSelection changes
        // which operation this intent asks for.
        greetingsIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());
        Bundle bundle = new Bundle();
        // ID is narrowed to int here; the pair of flags that follows, activate true and deactivate
        // false, marks this as the activation request.
        bundle.putInt("ID", (int) ID);
        bundle.putBoolean("ActivateGreeting", true);        //set "activateGreeting" true in bundle to send activate API call from ImapInterfaceService
        bundle.putBoolean("DeactivateGreeting", false);
        greetingsIntent.putExtras(bundle);
        ImapInterfaceService.enqueueImapWork(this, greetingsIntent);        //Start ImapInterfaceService by putting extras in intent
        // AudioPath receives the condition string built by showActivateDialog, such as _id=7 AND
        // type=2 AND identity=3, and hands it to activateSelection. The local change runs at once,
        // before the service reports back: all greetings of the identity are deactivated and, only
        // if that changed at least one row, the selected one is activated.
        if (greetingDatabase.deactivateByIdentity(identityId) > 0) greetingDatabase.activateSelection(AudioPath, identityId);
        progressDialog.setMessage(getResources().getString(AppResources.StringRes.updating_greeting));
        // The dialog is made non-cancelable right after show; the activate/deactivate receiver
        // cancels it when the result comes in.
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    /************************************************************************************************************************
     * @name resetPlaybackState()
     * @description. -Stops an ongoing playback or recording and resets the spoken name and custom greeting UI accordingly
     ***********************************************************************************************************************/
    private void resetPlaybackState() {
        // Called by every checkbox selection and when a selected section is folded. The player
        // part resets the widgets of the current greetingType and returns the shared player to
        // idle. The listeners call selectGreetingType before this method, so during a switch
        // greetingType already names the new section; the recorder part therefore resets the
        // section of the other type, and also the current one when sectionCollapsed says it was
        // just folded.
        SecureLog.info(TAG, "audioMediaStatusCheck()");
        if (mediaPlayer != null) {
            SecureLog.info(TAG, "player is not null");
            isPlaying = false;
            playbackPosition = 0;
            if (greetingType == 1) {
                SecureLog.info(TAG, "SpokenName:::::Play");
                spokenDurationText.setText("00:00");
                spokenPositionText.setText("00:00");
                spokenPlayProgress.setProgress(playbackPosition);
                spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStop.setVisibility(View.GONE);
                spokenNameGreetingRecordStart.setEnabled(true);
                spokenNameGreetingRecordStart.setAlpha(1.0f);
            } else {
                SecureLog.info(TAG, "CustomGreeting:::::Play");
                customDurationText.setText("00:00");
                customPositionText.setText("00:00");
                customPlayProgress.setProgress(playbackPosition);
                customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                customGreetingRecordStart.setVisibility(View.VISIBLE);
                customGreetingRecordStop.setVisibility(View.GONE);
                customGreetingRecordStart.setEnabled(true);
                customGreetingRecordStart.setAlpha(1.0f);
            }
            // pause then reset leaves the player idle but not released; the next Play releases it
            // and builds a new one.
            mediaPlayer.pause();
            mediaPlayer.reset();
            greetingDuration = 0;
            handler.removeCallbacks(null);
        }
        // A recording left running when the selection changes is stopped here and is not saved to
        // the database.
        if (mediaRecorder != null) {
            SecureLog.info(TAG, "Greeting is recording so make this time to stop recording greeting");
            if (greetingType == 1) {
                SecureLog.info(TAG, "SpokenName:::::");
                customGreetingRecordStart.setVisibility(View.VISIBLE);
                customGreetingRecordStop.setVisibility(View.GONE);
                customRecordProgress.setProgress(0);
                customDurationText.setText("00:00");
                customPositionText.setText("00:00");
                if (sectionCollapsed) {
                    spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                    spokenNameGreetingRecordStop.setVisibility(View.GONE);
                    spokenRecordProgress.setProgress(0);
                    spokenDurationText.setText("00:00");
                    spokenPositionText.setText("00:00");
                    // Play is re-enabled only when a spoken name file path is known.
                    if (null != spokenNamePath) {
                        spokenNameGreetingPlayPause.setEnabled(true);
                        spokenNameGreetingPlayPause.setAlpha(1.0f);
                        spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                    }
                    sectionCollapsed = false;
                }
            } else {
                SecureLog.info(TAG, "CustomGreeting:::::");
                spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStop.setVisibility(View.GONE);
                spokenRecordProgress.setProgress(0);
                spokenDurationText.setText("00:00");
                spokenPositionText.setText("00:00");
                if (sectionCollapsed) {
                    customGreetingRecordStart.setVisibility(View.VISIBLE);
                    customGreetingRecordStop.setVisibility(View.GONE);
                    customRecordProgress.setProgress(0);
                    customDurationText.setText("00:00");
                    customPositionText.setText("00:00");
                    if (null != customGreetingPath) {
                        customGreetingPlayPause.setEnabled(true);
                        customGreetingPlayPause.setAlpha(1.0f);
                        customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                    }
                    sectionCollapsed = false;
                }
            }
            // Cleared before stopRecording so the interrupted take's progress bar drops to 0
            // instead of filling; nothing in this class sets it back to true, so every later stop
            // also leaves the bar at 0.
            showFullProgress = false;
            // stopRecording marks the current type as recorded, so its next Record asks for
            // re-record confirmation.
            stopRecording();
            playingExisting = false;
        }
    }

    /************************************************************************************************************************
     * @name deactivateGreeting()
     * @param mSLSnumber
     * @description. -This method calls only when user save deactivated greeting(last active greeting is deactivated and other greetings included spoken name and default)
     ***********************************************************************************************************************/
    private void deactivateGreeting(String mSLSnumber) {
        // Unlike sendActivateGreeting it sends no ID, leaves the local database unchanged and
        // shows no progress dialog; both flags go out as false, and the result reaches the same
        // activate/deactivate receiver.
        registerForActivateDeactivate(); // Register for getting broadcasts from imap service
        Intent greetingsIntent = new Intent(this, ImapInterfaceService.class);
        greetingsIntent.putExtra("slsNumber", mSLSnumber);
        greetingsIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());
        Bundle bundle = new Bundle();
        bundle.putBoolean("ActivateGreeting", false);
        bundle.putBoolean("DeactivateGreeting", false);
        greetingsIntent.putExtras(bundle);
        ImapInterfaceService.enqueueImapWork(this,greetingsIntent);        //Start ImapInterfaceService by putting extras in intent
    }

    /************************************************************************************************************************
     * @name initViews()
     * @Desc. -This method is used to initilaze layout components.
     * *********************************************************************************************************************/
    private void initViews() {
        // Must run after setContentView and after allowSpoken and allowCustom are read in
        // onMAMCreate, since the enabled state of each section depends on them. All three sections
        // start hidden; the first restoreActiveGreeting checks a box, whose listener shows one
        // section.
        SecureLog.info(TAG, "All lyout components are adding to the activity");
        defaultGreeting = findViewById(AppResources.IdRes.default_greeting_checkbox);
        (customGreeting = findViewById(AppResources.IdRes.custom_greeting_checkbox)).setEnabled(allowCustom);
        (spokenNameGreeting = findViewById(AppResources.IdRes.spoken_name_checkbox)).setEnabled(allowSpoken);
        defaultGreetingLayout = findViewById(AppResources.IdRes.default_greeting_layout);
        customGreetingLayout = findViewById(AppResources.IdRes.custom_greeting_layout);
        spokenNameLayout = findViewById(AppResources.IdRes.spoken_name_layout);
        greetingNumberText = findViewById(AppResources.IdRes.default_greeting_number);
        customDurationText = findViewById(AppResources.IdRes.custom_greeting_duration);
        customPositionText = findViewById(AppResources.IdRes.custom_greeting_position);
        spokenDurationText = findViewById(AppResources.IdRes.spoken_name_duration);
        spokenPositionText = findViewById(AppResources.IdRes.spoken_name_position);
        customRecordProgress = findViewById(AppResources.IdRes.custom_greeting_record_progress);
        customPlayProgress = findViewById(AppResources.IdRes.custom_greeting_play_progress);
        spokenRecordProgress = findViewById(AppResources.IdRes.spoken_name_record_progress);
        spokenPlayProgress = findViewById(AppResources.IdRes.spoken_name_play_progress);
        customGreetingPlayPause = findViewById(AppResources.IdRes.custom_greeting_play_pause);
        customGreetingRecordStart = findViewById(AppResources.IdRes.custom_greeting_record_start);
        customGreetingRecordStop = findViewById(AppResources.IdRes.custom_greeting_record_stop);
        spokenNameGreetingPlayPause = findViewById(AppResources.IdRes.spoken_name_play_pause);
        spokenNameGreetingRecordStart = findViewById(AppResources.IdRes.spoken_name_record_start);
        spokenNameGreetingRecordStop = findViewById(AppResources.IdRes.spoken_name_record_stop);
        defaultGreetingLayout.setVisibility(View.GONE);
        customGreetingLayout.setVisibility(View.GONE);
        spokenNameLayout.setVisibility(View.GONE);

        // A disallowed section is dimmed: its checkbox to half opacity and its controls to 0.3.
        // The allowed branch only enables the controls and leaves their opacity as the layout sets
        // it.
        if (!allowCustom) {
            customGreeting.setAlpha(0.5f);
            customGreetingPlayPause.setEnabled(false);
            customGreetingPlayPause.setAlpha(0.3f);
            customGreetingRecordStop.setEnabled(false);
            customGreetingRecordStop.setAlpha(0.3f);
            customGreetingRecordStart.setEnabled(false);
            customGreetingRecordStart.setAlpha(0.3f);
            customRecordProgress.setEnabled(false);
        }
        else {
            customGreetingPlayPause.setEnabled(true);
            customGreetingRecordStop.setEnabled(true);
            customGreetingRecordStart.setEnabled(true);
            customRecordProgress.setEnabled(true);
        }
        if (!allowSpoken) {
            spokenNameGreeting.setAlpha(0.5f);
            spokenRecordProgress.setEnabled(false);
            spokenRecordProgress.setAlpha(0.3f);
            spokenNameGreetingPlayPause.setEnabled(false);
            spokenNameGreetingPlayPause.setAlpha(0.3f);
            spokenNameGreetingRecordStart.setEnabled(false);
            spokenNameGreetingRecordStart.setAlpha(0.3f);
            spokenNameGreetingRecordStop.setEnabled(false);
            spokenNameGreetingRecordStop.setAlpha(0.3f);
        }
        else {
            spokenRecordProgress.setEnabled(true);
            spokenNameGreetingPlayPause.setEnabled(true);
            spokenNameGreetingRecordStart.setEnabled(true);
            spokenNameGreetingRecordStop.setEnabled(true);
        }
    }

    /**
     * When VoicemailFiles reports a tmp file for the path, a decrypted copy is made and its path
     * returned; otherwise the path comes back unchanged. Callers delete the copies with
     * clearDecryptedGreetings once done, and playback keeps its copy until the completion listener
     * clears it.
     */
    private String resolvePlayablePath(String greetingPath) {
        if (VoicemailFiles.hasTmpFile(greetingPath)) {
            return VoicemailFiles.decryptVoicemail(greetingPath);
        }
        return greetingPath;
    }

    /************************************************************************************************************
     * @name - selectGreetingType()
     * @Description.-This method is called when user select one of three greetings (DefaultGreeting,CustomGreeting and spokenName)
     * ********************************************************************************************************/
    private void selectGreetingType(int type) {
        // Sets the recording limit in milliseconds per type: 60300 for default and custom, 4300
        // for the spoken name, so MediaRecorder stops a spoken name take at 4.3 s. A type other
        // than 0, 1 or 2 changes nothing.
        SecureLog.info(TAG, "getDataFromSpecifiedGreeting() called");
        if (type == 0) {
            SecureLog.debug(TAG, "greetingTypeIs DefaultGreeting");
            maxGreetingDuration = 60300;
            setGreetingState(60300, 0, 0);
        } else if (type == 1) {
            SecureLog.debug(TAG, "greetingTypeIs SpokenNameGreeting");
            maxGreetingDuration = 4300;
            setGreetingState(4300, 0, 1);
        } else if (type == 2) {
            SecureLog.debug(TAG, "greetingTypeIs CustomGreeting");
            maxGreetingDuration = 60300;
            setGreetingState(60300, 0, 2);
        }
    }


    /**
     * Must run after initViews, since every listener is attached to a view that initViews looked
     * up.
     */
    private void setupListeners() {
        // Each checkbox listener makes the three boxes act as one exclusive choice. The checked
        // branch sets the Selected flags and then unchecks the other two boxes; their listeners
        // run at once in their unchecked branch and, because their flags are already false, those
        // boxes stay unchecked.
        defaultGreeting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SecureLog.info(TAG, "OnChecked Event is for ::" + defaultGreeting.getText() + "Checked Status is:" + isChecked);
                    SecureLog.info(TAG, "SpokenName check status:-" + spokenNameGreeting.isChecked() + "CustomGreeting check status::-" + customGreeting.isChecked());
                    defaultGreetingLayout.setVisibility(View.VISIBLE);
                    customGreetingLayout.setVisibility(View.GONE);
                    spokenNameLayout.setVisibility(View.GONE);
                    // Flags are set before the other boxes are unchecked; set afterwards, the
                    // other listeners would still see their own flag true and check themselves
                    // again.
                    defaultSelected = true;
                    spokenNameSelected = false;
                    customSelected = false;
                    spokenNameGreeting.setChecked(false);
                    customGreeting.setChecked(false);
                    selectGreetingType(0);
                    resetPlaybackState();
                    // Any selection, including one made by restoreActiveGreeting, shows the Save
                    // item.
                    setMenuEnabled(true);
                } else {
                    SecureLog.info(TAG, "Defaultgreeting Checked is false");
                    // A tap on the already chosen box unchecks it, and it is checked again here.
                    // CompoundButton does not call its listener again while it is already
                    // notifying, so this re-check does not re-enter the listener; the code below
                    // then toggles the section: a visible section is hidden with playback and
                    // recording reset, a hidden one is shown.
                    if (defaultSelected) defaultGreeting.setChecked(true);
                    else defaultGreeting.setChecked(false);
                    if (null != defaultGreeting) {
                        if (defaultGreeting.isChecked()) {
                            if (defaultGreetingLayout != null && defaultGreetingLayout.getVisibility() == View.VISIBLE) {
                                defaultGreetingLayout.setVisibility(View.GONE);
                                resetPlaybackState();
                            } else defaultGreetingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        spokenNameGreeting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    SecureLog.info(TAG, "OnChecked Event is for:" + spokenNameGreeting.getText() + "Check status is" + isChecked);
                    SecureLog.info(TAG, "defaultgreeting checked status::" + defaultGreeting.isChecked() + "customgreeting checked status" + customGreeting.isChecked());

                    int duration = 0;
                    if (isChecked) {
                        defaultGreetingLayout.setVisibility(View.GONE);
                        customGreetingLayout.setVisibility(View.GONE);
                        spokenNameLayout.setVisibility(View.VISIBLE);

                        selectGreetingType(1);
                        defaultSelected = false;
                        spokenNameSelected = true;
                        customSelected = false;
                        defaultGreeting.setChecked(false);
                        customGreeting.setChecked(false);
                        resetPlaybackState();
                        // Reloads the stored spoken name on every selection: findOldGreetingId
                        // picks the row and getAttachmentOfId gives its file path, null when none
                        // is stored.
                        oldGreetingId = greetingDatabase.findOldGreetingId(1, identityId);
                        spokenNameGreetingDBPath = greetingDatabase.getAttachmentOfId(1, identityId, oldGreetingId);
                        SecureLog.info(TAG, "spokenNameGreetingDBPath is::-" + spokenNameGreetingDBPath);
                        if (null != spokenNameGreetingDBPath) {
                            // A stored file counts as a first take already done, so Record will
                            // ask for re-record confirmation.
                            isRecordingSpokenNameFirstTime = false;
                            long spokenNameID = greetingDatabase.getGreetingColumnId(1, identityId);
                            // status is only logged; nothing on this screen depends on it.
                            boolean status = greetingDatabase.isGreetingActivated(spokenNameID, identityId);
                            SecureLog.info(TAG, "SpokenNameGreeting ActivatedStatus" + status + "ID is::" + spokenNameID);
                            spokenNamePath = spokenNameGreetingDBPath; // file's path
                        }
                        // Without a stored file Play is disabled and dimmed; spokenNamePath may
                        // still hold the path of an earlier take, and the block below reads that.
                        if (null == spokenNameGreetingDBPath) {
                            SecureLog.info(TAG, "spokenNameGreetingPlayPause is enabled false");
                            spokenNameGreetingPlayPause.setEnabled(false);
                            spokenNameGreetingPlayPause.setAlpha(0.3f);
                        }
                        if (null != spokenNamePath) {
                            SecureLog.info(TAG, "Playing spokenname because path is not null");
                            try {
                                // The duration comes from the file's metadata: the path is
                                // resolved to a readable copy, read, and the decrypted copies are
                                // removed right away.
                                Uri AudioPathName = Uri.parse(resolvePlayablePath(spokenNamePath));
                                if (null != AudioPathName) {
                                    MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                                    smr.setDataSource(VoiceMailGreetings.this, AudioPathName);
                                    duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    smr.release();
                                    // Exactly 3920 ms is shown as 4060 ms: the label would read
                                    // 00:03 for 3920 and reads 00:04 for 4060.
                                    if (duration == 3920) {
                                        duration = 4060;
                                        SecureLog.info(TAG, "Display file duration as 20sec becasue this lenovo device");
                                    }
                                    clearDecryptedGreetings();
                                }
                            } catch (Exception e) {
                                SecureLog.error(TAG, "MediaMetadataRetriever setDataSource exception : " + e.getMessage());
                            }
                            // The label keeps whole seconds only and prefixes 00: in both
                            // branches, padding single digits: 4060 ms gives 4.06 and 00:04, 12500
                            // ms gives 00:12, and 60300 ms gives 00:60. If reading the metadata
                            // failed, duration stays 0 and the label reads 00:00.
                            double durationSec = duration / 1000.0;
                            try{
                                int i = new Double(durationSec).intValue();
                                if (i < 10) spokenDurationText.setText("00:0" + (new Double(durationSec)).intValue());
                                else spokenDurationText.setText("00:" + (new Double(durationSec)).intValue());
                                spokenPositionText.setText("00:00");
                            } catch (Exception e) {
                                SecureLog.error(TAG, "spokenNameGreeting setText exception : " + e.getMessage());
                            }
                        }
                        setMenuEnabled(true);
                    } else {
                        SecureLog.info(TAG, "spokenNameGreeting checked false");
                        // Same re-check and fold toggle as the default greeting listener, for the
                        // spoken name section.
                        if (spokenNameSelected) spokenNameGreeting.setChecked(true);
                        else spokenNameGreeting.setChecked(false);
                        if (spokenNameGreeting.isChecked()) {
                            if (spokenNameLayout != null && spokenNameLayout.getVisibility() == View.VISIBLE) {
                                spokenNameLayout.setVisibility(View.GONE);
                                // Set before resetPlaybackState so that a recording in this folded
                                // section is reset as well.
                                sectionCollapsed = true;
                                resetPlaybackState();
                            } else spokenNameLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }catch (Exception e) {
                    SecureLog.error(TAG, "onCheckedChanged exception : " + e.getMessage());
                }
            }
        });

        customGreeting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int duration = 0;
                SecureLog.info(TAG, "OnChecked Event for " + customGreeting.getText() + " Checked status is" + isChecked);
                SecureLog.info(TAG, "defaultgreeting: " + defaultGreeting.isChecked() + " SpokenName: " + spokenNameGreeting.isChecked());
                try {
                    if (isChecked) {
                        defaultGreetingLayout.setVisibility(View.GONE);
                        customGreetingLayout.setVisibility(View.VISIBLE);
                        spokenNameLayout.setVisibility(View.GONE);
                        selectGreetingType(2);
                        defaultSelected = false;
                        spokenNameSelected = false;
                        customSelected = true;
                        spokenNameGreeting.setChecked(false);
                        defaultGreeting.setChecked(false);
                        resetPlaybackState();
                        // Same lookup as for the spoken name, for type 2.
                        oldGreetingId = greetingDatabase.findOldGreetingId(2, identityId);
                        customGreetingDBPath = greetingDatabase.getAttachmentOfId(2, identityId, oldGreetingId);
                        SecureLog.info(TAG, "customGreetingDBPath is ::-" + customGreetingDBPath);
                        if (null != customGreetingDBPath) {
                            isRecordingGreetingFirstTime = false;
                            customGreetingPath = customGreetingDBPath;
                            // customGreetingId is kept for saveGreetingsData's update by _id; the
                            // activation status below is only logged.
                            customGreetingId = (int) greetingDatabase.getGreetingColumnId(2, identityId);
                            boolean status = greetingDatabase.isGreetingActivated(customGreetingId, identityId);
                            SecureLog.info(TAG, "SpokenNameGreeting ActivatedStatus" + status + "ID is::" + customGreetingId);
                        }
                        if (null == customGreetingDBPath) {
                            SecureLog.info(TAG, "customGreetingPlayPause set enabled false");
                            customGreetingPlayPause.setEnabled(false);
                            customGreetingPlayPause.setAlpha(0.3f);
                        }
                        // Uses the static customGreetingPath, which can hold an earlier take's
                        // path when the database has none.
                        if (null != customGreetingPath) {
                            SecureLog.info(TAG, "CustomGreeting path is not null its playing");
                            try {
                                if (null != customGreetingPath) {
                                    Uri AudioPathName = Uri.parse(resolvePlayablePath(customGreetingPath));
                                    if (null != AudioPathName) {
                                        MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                                        smr.setDataSource(VoiceMailGreetings.this, AudioPathName);
                                        duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                        smr.release();
                                        // Exactly 19920 ms is shown as 20060 ms, so the label
                                        // reads 00:20 instead of 00:19.
                                        if (duration == 19920) {
                                            duration = 20060;
                                            SecureLog.info(TAG, "Display file duration as 20sec because this lenovo device");
                                        }
                                        clearDecryptedGreetings();
                                    }
                                }
                            } catch (Exception e) {
                                SecureLog.error(TAG, "customGreeting MediaMetadataRetriever setDataSource exception : " + e.getMessage());
                            }
                            double durationSec = duration / 1000.0;
                            try{
                                int i = new Double(durationSec).intValue();
                                if (i < 10) customDurationText.setText("00:0" + (new Double(durationSec)).intValue());
                                else customDurationText.setText("00:" + (new Double(durationSec)).intValue());
                                customPositionText.setText("00:00");
                            } catch (Exception e) {
                                SecureLog.error(TAG, "customGreeting setText exception : " + e.getMessage());
                            }
                        }
                        setMenuEnabled(true);
                    } else {
                        SecureLog.info(TAG, "CustomGreeting checked false");
                        // Same re-check and fold toggle as the spoken name listener, for the
                        // custom section.
                        if (customSelected) customGreeting.setChecked(true);
                        else customGreeting.setChecked(false);
                        if (customGreeting.isChecked()) {
                            if (customGreetingLayout != null && customGreetingLayout.getVisibility() == View.VISIBLE) {
                                customGreetingLayout.setVisibility(View.GONE);
                                sectionCollapsed = true;
                                resetPlaybackState();
                            } else customGreetingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }catch (Exception e) {
                    SecureLog.error(TAG, "customGreeting setOnCheckedChangeListener exception : " + e.getMessage());
                }
            }
        });
        //Play & pause button for custom greeting play
        customGreetingPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG, "CustomGreetingPlayPause onclicked");
                // Play switches the section from the recording bar to the playback bar and shows
                // Record again.
                customRecordProgress.setVisibility(View.GONE);
                customPlayProgress.setVisibility(View.VISIBLE);
                customGreetingRecordStart.setVisibility(View.VISIBLE);
                customGreetingRecordStop.setVisibility(View.GONE);

                // Any recording is stopped before playback. Stopping a recording also clears the
                // first-time flag; see stopRecording.
                stopRecording();
                SecureLog.info(TAG, "CustomGreeting record stopped");

                // isPlaying decides the action: when not playing a new player starts, resuming at
                // playbackPosition if a pause left one; when playing, the press pauses.
                if (!isPlaying) {
                    SecureLog.info(TAG, "Ready to play custom greeting");
                    // Record is disabled while this greeting plays and re-enabled on pause or
                    // completion.
                    customGreetingRecordStart.setEnabled(false);
                    customGreetingRecordStart.setAlpha(0.3f);
                    // The old player is released before the static field takes a new one, since
                    // only one player is kept.
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = new MAMMediaPlayer();
                    if (null != customGreetingPath) {
                        SecureLog.info(TAG, "CustomGreeting path is not null its playing");
                        // path may point to a decrypted copy; it is removed by the completion
                        // listener rather than here, because the player still reads it.
                        String path = resolvePlayablePath(customGreetingPath);
                        int duration = 0; int i = 0;
                        if (null != path) {
                            try {
                                Uri audioPathName = Uri.parse(path);
                                if (null != audioPathName) {
                                    MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                                    smr.setDataSource(VoiceMailGreetings.this, audioPathName);
                                    duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    smr.release();
                                    // Same 19920 to 20060 display adjustment as in the checkbox
                                    // listener.
                                    if (duration == 19920) {
                                        duration = 20060;
                                        SecureLog.info(TAG, "This is lenovo device, so we need to change customgreeting file duration");
                                    }
                                }
                            } catch (Exception e) {
                                SecureLog.error(TAG, "customGreetingPlayPause MediaMetadataRetriever setDataSource exception : " + e.getMessage());
                            }
                        }
                        double durationSec = duration / 1000.0;
                        try {
                            i = new Double(durationSec).intValue();
                            // Whole seconds only, as in the listeners: 45600 ms shows 00:45.
                            if (i < 10) customDurationText.setText("00:0" + (new Double(durationSec)).intValue());
                            else customDurationText.setText("00:" + (new Double(durationSec)).intValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SecureLog.info(TAG, "greetingFileDuration" + duration + "sec" + durationSec + ":::::i value is " + i);
                        // startPlayback prepares the new player from path and resumes at
                        // playbackPosition when a pause left it non-zero.
                        startPlayback(path);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(AppResources.StringRes.custom_greeting_not_found), Toast.LENGTH_LONG).show();
                        SecureLog.debug(TAG, "Customgreeting audio path is null");
                        // Nothing to play: the player just created is released, the first-time
                        // flag goes back to true so Record starts without confirmation, and the
                        // recording bar is shown again.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isRecordingGreetingFirstTime = true;
                        customPlayProgress.setVisibility(View.GONE);
                        customRecordProgress.setVisibility(View.VISIBLE);
                        customGreetingRecordStart.setEnabled(true);
                        customGreetingRecordStart.setAlpha(1.0f);
                        customGreetingRecordStop.setEnabled(true);
                    }
                } else {
                    try {
                        // The pause branch acts only while the player is actually playing; in any
                        // other state it just logs.
                        if (mediaPlayer != null) { //Check for mediaPlayer instance is available or not
                            if (mediaPlayer.isPlaying()) {
                                customGreetingRecordStart.setEnabled(true);
                                customGreetingRecordStart.setAlpha(1.0f);
                                pausePlayback();
                                SecureLog.info(TAG, "Custom greeting pause button clicked");
                            } else SecureLog.debug(TAG, "Ther is no audio");
                        } else SecureLog.debug(TAG, "Its not playing");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        //onclick for custom greeting start recording
        customGreetingRecordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuEnabled(true);
                SecureLog.info(TAG, "CustomGreetingRecordStart Cliked");
                // If the microphone permission is missing, Record only asks for it;
                // onRequestPermissionsResult repeats the steps of the else branch once it is
                // granted.
                if (ContextCompat.checkSelfPermission(VoiceMailGreetings.this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {
                    //Requesting permission for Mic operation
                    ActivityCompat.requestPermissions(VoiceMailGreetings.this, new
                            String[]{"android.permission.RECORD_AUDIO"}, REQUEST_CUSTOM_GREETING_AUDIO);
                } else {
                    customGreetingRecordStart.setVisibility(View.GONE);
                    customGreetingRecordStop.setVisibility(View.VISIBLE);
                    customRecordProgress.setVisibility(View.VISIBLE);
                    customPlayProgress.setVisibility(View.GONE);
                    playingExisting = false;
                    SecureLog.info(TAG, "isRecordingGreetingFirstTime :" + isRecordingGreetingFirstTime);
                    // recordCustomGreeting chooses between recording at once and asking for
                    // re-record confirmation.
                    recordCustomGreeting();
                }
            }
        });
        //stop recording custom greeting
        customGreetingRecordStop.setOnClickListener(new View.OnClickListener() {
            // Stop ends the take and saves it to the local database right away; stopRecording
            // nulls the recorder, so the save step only reads the file's duration and stores the
            // row.
            public void onClick(View v) {
                setMenuEnabled(true);
                SecureLog.info(TAG, "customGreetingRecordStop onClicked");
                SecureLog.info(TAG, "Caller status is :" + getIntent().getStringExtra("SENDER_OF_INTENT") + "Greeting type is:" + greetingType);
                customGreetingRecordStart.setVisibility(View.VISIBLE);
                customGreetingRecordStop.setVisibility(View.GONE);
                // Play is enabled again so the new take can be listened to.
                customGreetingPlayPause.setEnabled(true);
                customGreetingPlayPause.setAlpha(1.0f);
                customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                stopRecording();
                saveRecordedGreetingOrSpokenLocalDB();
                playingExisting = false;
            }
        });
        //onclick play and pause button for start playing & pause spoken name greeting
        spokenNameGreetingPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.info(TAG, "SpokenNameGreetingPlayPause onClicked");
                spokenRecordProgress.setVisibility(View.GONE);
                spokenPlayProgress.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStop.setVisibility(View.GONE);

                // Stops a running spoken name take first; that counts as a finished take.
                stopRecording();
                SecureLog.info(TAG, "Stopped sokenName recording");
                if (!isPlaying) {
                    SecureLog.info(TAG, "Ready to play spokenName , path is:-" + spokenNamePath);
                    spokenNameGreetingRecordStart.setEnabled(false);
                    spokenNameGreetingRecordStart.setAlpha(0.3f);
                    // create instance for media player
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = new MAMMediaPlayer();
                    if (null != spokenNamePath) {
                        SecureLog.info(TAG, "Playing spoken name because path is not null");

                        // The decrypted copy, if any, is removed by the completion listener after
                        // playback.
                        String path = resolvePlayablePath(spokenNamePath);
                        int duration = 0; int i= 0;
                        if (null != path) {
                            try{
                                Uri audioPathName = Uri.parse(path);
                                if (null != audioPathName) {
                                    MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                                    smr.setDataSource(VoiceMailGreetings.this, audioPathName);
                                    duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    smr.release();
                                    // Same 3920 to 4060 display adjustment as in the checkbox
                                    // listener.
                                    if (duration == 3920) {
                                        duration = 4060;
                                        SecureLog.info(TAG, "This is lenovo device, so we need to change customgreeting file duration");
                                    }
                                }
                            } catch (Exception ex) {
                                SecureLog.error(TAG, "spokenNameGreetingRecordStop onclick MediaMetadataRetriever exception : " + ex.getMessage());
                            }
                        }
                        double durationSec = duration / 1000.0;
                        try {
                            i = new Double(durationSec).intValue();
                            if (i < 10) spokenDurationText.setText("00:0" + (new Double(durationSec)).intValue());
                            else spokenDurationText.setText("00:" + (new Double(durationSec)).intValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SecureLog.info(TAG, "greetingFileDuration" + duration + "sec" + durationSec + ":::::i value is " + i);
                        startPlayback(path);
                    } else {
                        // Unlike the custom branch there is no toast and the new player is kept,
                        // so a later Record goes through stopPlayback first.
                        SecureLog.info(TAG, "spokenname path is null");
                        isRecordingSpokenNameFirstTime = true;
                        spokenPlayProgress.setVisibility(View.GONE);
                        spokenRecordProgress.setVisibility(View.VISIBLE);
                        spokenNameGreetingRecordStart.setEnabled(true);
                        spokenNameGreetingRecordStart.setAlpha(1.0f);
                        spokenNameGreetingRecordStop.setEnabled(true);
                    }
                } else {
                    try {
                        if (mediaPlayer != null) { //Check for mediaPlayer instance is available or not
                            if (mediaPlayer.isPlaying()) {
                                spokenNameGreetingRecordStart.setEnabled(true);
                                spokenNameGreetingRecordStart.setAlpha(1.0f);
                                pausePlayback();
                                SecureLog.info(TAG, "Customgreeting pause button clicked");
                            } else SecureLog.debug(TAG, "There is no audio file");
                        } else SecureLog.debug(TAG, "Audio player is null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        //onclick for spokenName start recording
        spokenNameGreetingRecordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuEnabled(true);
                // Same permission gate as the custom Record button, with
                // REQUEST_SPOKEN_NAME_AUDIO.
                if (ContextCompat.checkSelfPermission(VoiceMailGreetings.this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {
                    //Requesting permission for Mic operation
                    ActivityCompat.requestPermissions(VoiceMailGreetings.this, new
                            String[]{"android.permission.RECORD_AUDIO"}, REQUEST_SPOKEN_NAME_AUDIO);
                } else {
                    SecureLog.info(TAG, "SpokenNameGreetingRecordStart OnClicked");
                    spokenNameGreetingRecordStart.setVisibility(View.GONE);
                    spokenNameGreetingRecordStop.setVisibility(View.VISIBLE);
                    spokenRecordProgress.setVisibility(View.VISIBLE);
                    spokenPlayProgress.setVisibility(View.GONE);
                    playingExisting = false;
                    // Play is enabled while recording, so pressing it stops the take; its click
                    // handler calls stopRecording before playing.
                    spokenNameGreetingPlayPause.setEnabled(true);
                    spokenNameGreetingPlayPause.setAlpha(1.0f);
                    SecureLog.info(TAG, "SpokenNamegreetingPlayPause is enabled true");
                    SecureLog.info(TAG, "isSpokenNameRecordedAlready :" + isRecordingSpokenNameFirstTime);
                    recordSpokenName();
                }
            }
        });
        //spoken name greeting ,stop recording
        spokenNameGreetingRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the custom Stop button, for the spoken name section.
                setMenuEnabled(true);
                SecureLog.info(TAG, "spokenNameGreetingRecordStop OnClicked");
                SecureLog.info(TAG, "Caller status is :" + getIntent().getStringExtra("SENDER_OF_INTENT") + "Greeting type is:" + greetingType);
                spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStop.setVisibility(View.GONE);
                spokenNameGreetingPlayPause.setEnabled(true);
                spokenNameGreetingPlayPause.setAlpha(1.0f);
                spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                stopRecording();
                saveRecordedGreetingOrSpokenLocalDB();
                playingExisting = false;
            }
        });
    }

    /************************************************************************************************************************
     * @Name pausePlayback()
     * @Desc This method will Pause the spoken name greeting/Custom Greeting audio.
     ****************************************************************************************************************************/
    private void pausePlayback() {
        // Needs a non-null player in a playing or paused state. The position is kept so the next
        // Play, which builds a fresh player, seeks there: pausing at 2500 ms makes startPlayback
        // prepare the new player and seekTo(2500).
        SecureLog.info(TAG, "Pause greeting/spoken name");
        if (greetingType == 1)
            spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play); /// set image resource to spokenName
        else customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play); /// set image resource to customgreeting
        mediaPlayer.pause();
        isPlaying = false;
        playbackPosition = mediaPlayer.getCurrentPosition(); // set media paying current position
    }

    /************************************************************************************************************
     * Name - playExistingGreeting()
     * @param path
     ************************************************************************************************************/
    private void playExistingGreeting(String path, int duration) {
        customGreetingPath = path;
        maxGreetingDuration = duration;
        SecureLog.debug(TAG, " greeting duration -spoken name" + duration);
        if (greetingType == 1) {
            spokenPlayProgress.setVisibility(View.VISIBLE);
            spokenRecordProgress.setVisibility(View.GONE);
        } else {
            customPlayProgress.setVisibility(View.VISIBLE);
            customRecordProgress.setVisibility(View.GONE);
        }
        playingExisting = true;
        try {
            if (null != customGreetingPath) {
                if (greetingType == 1) {
                    spokenNameGreetingRecordStart.setEnabled(false);
                    spokenNameGreetingRecordStart.setAlpha(0.3f);
                } else {
                    customGreetingRecordStart.setEnabled(false);
                    customGreetingRecordStart.setAlpha(0.3f);
                }
                startPlayback("Hello");
                SecureLog.info(TAG, "playingExistedGreeting");
            } else SecureLog.info(TAG, "Edit Greeting filepath is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************************************************************
     * @name startPlayback()
     * @Description. This is method is called when 'Play' action is clicked.It is used to configure and start media player.
     * ****************************************************************************************************************/
    private void startPlayback(String path) {
        // Called with a freshly created player and the path to play. The Pause icon and isPlaying
        // are set first and undone when the path is empty, the player is null, or prepare throws
        // IOException.
        SecureLog.info(TAG, "Playing started greeting/spoken ");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (greetingType == 1) spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_pause); ////Based on the component it will change ImageResource
        else customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_pause); /// Based on the component it will change ImageResource
        isPlaying = true;
        try {
            /*************************************************************************************************************
             * Prepare player for playback, rewind start to beginning of file, start position for playback etc...
             **************************************************************************************************************/
            if (null != mediaPlayer && !TextUtils.isEmpty(path)) {
                /***********************************************************************************************************
                 * Grep audio manager to enable the playback through Spoker Phone otherwise it will be set to ear piece
                 ************************************************************************************************************/
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                // The music stream is raised to its maximum and the speakerphone turned on so the
                // greeting plays through the loudspeaker; both are device-wide audio settings.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioManager.setSpeakerphoneOn(true);
                // setDataSource and prepare run synchronously on the UI thread; prepare has to
                // finish before start, seekTo or getDuration.
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                // A zero position means a fresh start: the duration sets the seek bar maximum and
                // play begins at 0. Otherwise the saved position is resumed and the seek bar keeps
                // the maximum set by the earlier start.
                if (playbackPosition == 0) {
                    greetingDuration = mediaPlayer.getDuration(); //  Create constant value for duration of the file
                    playbackDuration = mediaPlayer.getDuration();
                    if (greetingType == 1) spokenPlayProgress.setMax(playbackDuration);
                    else customPlayProgress.setMax(playbackDuration);
                    mediaPlayer.start();
                    playbackPosition = mediaPlayer.getCurrentPosition();
                    SecureLog.info(TAG, "Playing greeting/spoken ");
                } else {
                    mediaPlayer.seekTo(playbackPosition);
                    mediaPlayer.start();
                }
                if (greetingType == 1) spokenPlayProgress.setProgress(playbackPosition);
                else customPlayProgress.setProgress(playbackPosition);
                // Starts the 100 ms polling loop that moves the seek bar and the position label.
                handler.postDelayed(playbackProgressRunnable, 100);
                //This method set a listener which will be called when the end of stream is reached
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player goes back to idle, the position resets to 0,
                        // the position label shows the full length, Record is enabled again and
                        // any decrypted copy made for playback is deleted.
                        if (greetingType == 1)
                            spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                        else
                            customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                        mediaPlayer.seekTo(0);
                        isPlaying = false; playbackPosition = 0;
                        mediaPlayer.reset(); greetingDuration = 0; //Resetting greeting/spoken duration
                        handler.removeCallbacks(null);
                        if (greetingType == 1) {
                            spokenPlayProgress.setProgress(0);
                            spokenPositionText.setText(GreetingUtils.formatDuration(playbackDuration));
                            spokenNameGreetingRecordStart.setEnabled(true);
                            spokenNameGreetingRecordStart.setAlpha(1.0f);
                        } else {
                            customPlayProgress.setProgress(0);
                            customPositionText.setText(GreetingUtils.formatDuration(playbackDuration));
                            customGreetingRecordStart.setEnabled(true);
                            customGreetingRecordStart.setAlpha(1.0f);
                        }
                        clearDecryptedGreetings();
                        SecureLog.info(TAG, "Playing greeting/spoken completed");
                    }
                });
                /************************************************************************************************************
                 * Seek bar listener: when the user slides the seek bar, playback continues from the selected position
                 *************************************************************************************************************/
                if (greetingType == 1) {
                    // The seek bar listener is replaced on each start. Polling stops while the
                    // thumb is dragged; on release the bar value, in milliseconds because its
                    // maximum is the duration, becomes playbackPosition, the player seeks there
                    // and polling resumes.
                    spokenPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            handler.removeCallbacks(playbackProgressRunnable);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            handler.removeCallbacks(playbackProgressRunnable);
                            VoiceMailGreetings.playbackPosition = spokenPlayProgress.getProgress();
                            mediaPlayer.seekTo(VoiceMailGreetings.playbackPosition); //On user interaction with seekBar, play will be done with current updated position of media
                            handler.postDelayed(playbackProgressRunnable, 100);
                        }
                    });
                } else {
                    // Same seek handling for the custom greeting bar.
                    customPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            handler.removeCallbacks(playbackProgressRunnable);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            handler.removeCallbacks(playbackProgressRunnable);
                            VoiceMailGreetings.playbackPosition = customPlayProgress.getProgress();
                            mediaPlayer.seekTo(VoiceMailGreetings.playbackPosition); //When user slide seek bar, it will start playback with current updated position of media
                            handler.postDelayed(playbackProgressRunnable, 100);
                        }
                    });
                }
            } else {
                // Nothing to play: isPlaying is cleared and the Play icon restored, so the next
                // press tries again.
                isPlaying = false;
                if (greetingType == 1) spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                else customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
            }
        } catch (IOException e) {
            SecureLog.error(TAG, "Play greeting/spoekn prepare() failed IOException : " + e.getMessage());
            isPlaying = false;
            if (greetingType == 1) spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
            else customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
        } catch (Exception e) {
            SecureLog.error(TAG, "Play greeting/spoekn exception : " + e.getMessage());
        }
    }

    /************************************************************************************************************
     * @name- recordCustomGreeting()
     * DESC. method is called when User clicks on recording customGreeting, it checks for whether rerecording  or not.
     *********************************************************************************************************************/
    private void recordCustomGreeting() {
        // A non-null player means something was played since the player was last released, so
        // playback is stopped, with labels and seek bar back to 00:00, before recording. The
        // first-time flag then picks between recording at once and the re-record confirmation
        // dialog, whose Yes button starts the recording.
        if (null == mediaPlayer) {
            if (isRecordingGreetingFirstTime) {
                SecureLog.info(TAG, "CustomGreeting recording first time");
                startRecording(maxGreetingDuration);
            } else {
                SecureLog.info(TAG, "Custom greeting is rerecording");
                rerecordGreetingOrSpokenName();
            }
        } else {
            SecureLog.info(TAG, "Stopped custom greeting playing because its recording");
            stopPlayback();
            if (isRecordingGreetingFirstTime) { //First time recoring
                SecureLog.info(TAG, "Customgreeting recording 1");
                startRecording(maxGreetingDuration);
            } else {
                SecureLog.info(TAG, "Custom greeting rerecoridng");
                rerecordGreetingOrSpokenName();
            }
        }
    }

    /*****************************************************************************************************************
     * DESC. Sets state of current greeting to be recorded.
     * ****************************************************************************************************************/
    private void setGreetingState(int maxDuration, long startRecordingAtMil, int greetingType) {
        // Only selectGreetingType calls this, each time with startRecordingAtMil 0.
        recordingTime = startRecordingAtMil;
        maxGreetingDuration = maxDuration;
        this.greetingType = greetingType;
    }

    private void recordSpokenName() {
        // Same flow as recordCustomGreeting, driven by the spoken name first-time flag.
        if (null == mediaPlayer) {
            if (isRecordingSpokenNameFirstTime) {
                SecureLog.info(TAG, "SpokenName recoridng first time ");
                startRecording(maxGreetingDuration);
            } else {
                SecureLog.info(TAG, "SpokenName rerecoridng second time and all");
                rerecordGreetingOrSpokenName();
            }
        } else {
            stopPlayback();
            if (isRecordingSpokenNameFirstTime) {
                SecureLog.info(TAG, "spokenname recording first 1");
                startRecording(maxGreetingDuration);
            } else {
                SecureLog.info(TAG, "spokenname rerecording second time");
                rerecordGreetingOrSpokenName();
            }
        }
    }

    /******************************************************************
     * @name registerForFinishedSyncingGreetings()
     * ****************************************************************/
    private void registerForFinishedSyncingGreetings() {
        // Unregisters first so a repeated call does not register the receiver twice; on the first
        // call it is not registered, unregisterReceiver throws IllegalArgumentException, and the
        // catch only logs it.
        try {
            if (null != broadcastReceiverFinishedSyncingGreetings) unregisterReceiver(broadcastReceiverFinishedSyncingGreetings);
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception- callback not registered in the first place - broadcastReceiverFinishedSyncingGreetings");
        }
        SecureLog.debug(TAG, "registerForFinishedSyncingGreetings() called");
        // The sync-finished broadcast uses this action; its receiver refreshes the checkboxes and
        // cancels the progress dialog.
        IntentFilter filter = new IntentFilter("com.sydera.BROADCAST_ACTION_LATER_TIME_GREETINGS_SYNC_FINISH");
        registerReceiver(broadcastReceiverFinishedSyncingGreetings, filter);
    }

    /*********************************************************************************
     * @name registerForGreetingsUiUpdate()
     * Register for the broadcast to update UI
     * *******************************************************************************/
    private void registerForGreetingsUiUpdate() {
        SecureLog.debug(TAG, "registerForGreetingsUiUpdate() called");
        try {
            // Same unregister-then-register pattern as registerForFinishedSyncingGreetings.
            if (null != greetingsUiBroadcastReceiver) unregisterReceiver(greetingsUiBroadcastReceiver);
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception- callback not registered in the first place - greetingsUiBroadcastReceiver" + e.getMessage());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sydera.BACKGROUND_BROADCAST_ACTION_GU");
        registerReceiver(greetingsUiBroadcastReceiver, filter);
    }

    // Removes decrypted copies from the greetings folder
    private void clearDecryptedGreetings(){
        // Deletes decrypted copies made by resolvePlayablePath from the app's Greetings folder,
        // the same folder name startRecording passes to createRecordingFile.
        VoicemailFiles.clearDecrypted(GreetingUtils.getAppFolderPath(AppConfig.getContext(), "Greetings"));
    }

    /*************************************************************************************************************
     * @name saveGreetingsData()
     * DESC. This method will save recorded data in local database
     * *************************************************************************************************************/

    private void saveGreetingsData(String audioPath, String AudioPathName, long AudioCreatedTime, int AudioDuration, boolean deleted, boolean active, int type, boolean isUpdate) {
        // cid is only logged; it stays 1 when a new row is inserted.
        int cid = 1;
        VoicemailMessage vmMessage = new VoicemailMessage();
        // Looks for an existing row of the same identity and type. The first-take and spoken name
        // paths insert only when none exists and otherwise update that row by its id, so they keep
        // one row per identity and type.
        boolean alreadyExists = vmMessage.loadWhere(
                "identity=? AND type=?",
                new String[]{"" + identityId, "" + type},
                null);
        vmMessage.closeCursor();
        vmMessage.setGreetingName(AudioPathName);
        // First take of either type: the row is written with active false, so a new recording is
        // not active until Save activates it.
        if (!isUpdate) {
            vmMessage.setSenderId(identityId);
            vmMessage.setAttachment(audioPath);
            vmMessage.setCreateTime(AudioCreatedTime);
            vmMessage.setDuration(AudioDuration);
            vmMessage.setDeleted(deleted);
            vmMessage.setType(type);
            vmMessage.setActive(false);
            if (!alreadyExists) {
                vmMessage.insertRow();
            } else {
                cid = vmMessage.updateById(vmMessage.getRowId());
            }
        } else if (type != 1) {
            // Re-recorded custom greeting: the row is updated by uid when greetingEditUid is set,
            // otherwise by _id equal to customGreetingId, then the audio file is encrypted unless
            // VoicemailFiles already has a tmp file for the path. This is the only path here that
            // encrypts.
            vmMessage.setAttachment(audioPath);
            vmMessage.setCreateTime(AudioCreatedTime);
            vmMessage.setDuration(AudioDuration);
            vmMessage.setDeleted(deleted);
            vmMessage.setActive(active);
            vmMessage.setType(type);
            SecureLog.info(TAG, "mGreetingEditUID" + greetingEditUid + "customGreetingID" + customGreetingId);
            if (greetingEditUid != 0) {
                cid = vmMessage.updateWhere("uid=? AND identity=?",
                        new String[]{String.valueOf(greetingEditUid), String.valueOf(identityId)});
            } else {
                cid = vmMessage.updateWhere("_id=? AND identity=?",
                        new String[]{String.valueOf(customGreetingId), String.valueOf(identityId)});
            }
            if (!VoicemailFiles.hasTmpFile(audioPath)) {
                VoicemailFiles.encryptFile(audioPath);
            }
            SecureLog.info(TAG, "Custom_Greeting is updated with new Audio file");
        } else {
            vmMessage.setSenderId(identityId);
            vmMessage.setAttachment(audioPath);
            vmMessage.setCreateTime(AudioCreatedTime);
            vmMessage.setDuration(AudioDuration);
            vmMessage.setDeleted(deleted);
            vmMessage.setActive(spokenNameActive);
            vmMessage.setType(type);
            if (!alreadyExists) {
                vmMessage.insertRow();
            } else {
                cid = vmMessage.updateById(vmMessage.getRowId());
            }
        }
        SecureLog.debug(TAG, "saveGreetingsData updated " + cid);
    }

    /**************************************************************************************************************
     * @name saveUserChanges()
     * @description. - Called from onOptionsItemSelected() method
     * ************************************************************************************************************/
    private void saveUserChanges() {
        // Acts on whichever box is checked. A spoken name or custom greeting is re-read from the
        // database and, if a file is stored, the user is asked to activate it. If nothing is
        // stored the box is unchecked, a toast says so and restoreActiveGreeting runs. The default
        // greeting goes to the deactivate confirmation, since defaultGreetingDBPath is null in
        // this class.
        Long defaultGreetingId = 0L;
        if (defaultGreeting.isChecked()) {
            SecureLog.info(TAG, "defaultGreeting.isChecked()" + defaultGreeting.isChecked());
            if (null != defaultGreetingDBPath) {
                SecureLog.info(TAG, "defaultGreetingDBPath is not null");
                greetingDatabase.getGreetingColumnId(0, identityId);
            } else {
                SecureLog.info(TAG, "defaultGreetingDBPath is null");
                defaultGreeting.setChecked(true);
                // Type -1, an empty condition and id 0 make showActivateDialog show the default
                // greeting confirmation.
                showActivateDialog(-1, "", defaultGreetingId);
            }
        } else if (spokenNameGreeting.isChecked()) {
            SecureLog.info(TAG, "spokenName is checked");
            oldGreetingId = greetingDatabase.findOldGreetingId(1, identityId);
            spokenNameGreetingDBPath = greetingDatabase.getAttachmentOfId(1, identityId, oldGreetingId);
            if (null != spokenNameGreetingDBPath) {
                SecureLog.info(TAG, "spokenNameGreetingDBPath is not null");
                Long columnId = greetingDatabase.getGreetingColumnId(1, identityId);
                // The condition is concatenated from numbers read from the database, for example
                // _id=7 AND type=1 AND identity=3, and becomes the AudioPath of
                // sendActivateGreeting.
                showActivateDialog(1, "_id=" + columnId + " AND type=1 AND identity=" + identityId, columnId);
            } else {
                SecureLog.info(TAG, "spokenNameGreetingDBPath isnull");
                spokenNameGreeting.setChecked(false);
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.greeting_not_recorded), Toast.LENGTH_LONG).show();
                restoreActiveGreeting();
            }
        } else if (customGreeting.isChecked()) {
            oldGreetingId = greetingDatabase.findOldGreetingId(2, identityId);
            customGreetingDBPath = greetingDatabase.getAttachmentOfId(2, identityId, oldGreetingId);
            SecureLog.info(TAG, "CustomGreeting checked");
            if (null != customGreetingDBPath) {
                SecureLog.info(TAG, "customGreetingDBPath is not null");
                Long columnId = greetingDatabase.getGreetingColumnId(2, identityId);
                showActivateDialog(2, "_id=" + columnId + " AND type=2 AND identity=" + identityId, columnId);
            } else {
                SecureLog.info(TAG, "customGreetingDBPath is null");
                customGreeting.setChecked(false);
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.greeting_not_recorded), Toast.LENGTH_LONG).show();
                restoreActiveGreeting();
            }
        }
    }

    /*****************************************************************************************************************
     * @name saveRecordedGreetingOrSpokenLocalDB()
     * @description. Stops recording and playback and saves the recorded greeting or spoken name in the local database
     * ***************************************************************************************************************/
    private void saveRecordedGreetingOrSpokenLocalDB() {
        // recordingTime holds the recording start time here
        recordingTime = System.currentTimeMillis() - recordingTime;
        SecureLog.debug(TAG, "Length of greeting/spoken" + recordingTime);
        // stop an ongoing recording
        if (isRecording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                handler.removeCallbacks(recordingProgressRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SecureLog.info(TAG, "Stoppen recording greeting/spoken ");
        }
        // A player left from an earlier Play is stopped, which also clears that section's labels.
        if (null != mediaPlayer) {
            stopPlayback();
            SecureLog.info(TAG, "Stoppen playing greeting/spoken ");
        }
        // The stored name is fixed per type. The file's duration is read next: the spoken name
        // path is read as it is, the custom path through resolvePlayablePath with the decrypted
        // copies deleted afterwards; a failed read leaves duration 0.
        greetingName = greetingType == 1 ? "SpokenName" : "CustomGreeting";
        long timeOfLastModification = System.currentTimeMillis();
        int duration = 0;
        try {
            if (greetingType == 1) {
                if (null != spokenNamePath) {
                    Uri AudioPathName = Uri.parse(spokenNamePath);
                    if (null != AudioPathName) {
                        MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                        smr.setDataSource(VoiceMailGreetings.this, AudioPathName);
                        duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        smr.release();
                    }
                }
            } else {
                if (!TextUtils.isEmpty(customGreetingPath)) {
                    Uri AudioPathName = Uri.parse(resolvePlayablePath(customGreetingPath));
                    if (null != AudioPathName) {
                        MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                        smr.setDataSource(VoiceMailGreetings.this, AudioPathName);
                        duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        smr.release();
                        clearDecryptedGreetings();
                    }
                }
            }
        }  catch (Exception e) {
            SecureLog.error(TAG, "saveRecordedGreetingOrSpokenLocalDB exception : " + e.getMessage());
        }
        // greetingModified, now false, goes to saveGreetingsData as its deleted argument.
        greetingModified = false;
        SecureLog.info(TAG, "Greeting/spoken file duration :" + duration);
        SecureLog.info(TAG, "The current date is :" + System.currentTimeMillis());
        try {
            // A spoken name with a path is stored whatever its length. A custom greeting is stored
            // only when longer than 4000 ms, otherwise the discard or re-record dialog opens: a
            // 3500 ms take, or one whose duration could not be read, is not written, while a 4300
            // ms take is. A missing path shows the recording-not-found toast, and type 0 stores
            // nothing.
            if (greetingType == 1) {
                if (null != spokenNamePath && spokenNamePath.length() > 0) {
                    if (greetingType == 1)
                        saveGreetingsData(spokenNamePath, greetingName, timeOfLastModification, duration, greetingModified, greetingActive, greetingType, spokenNameRerecord);
                    else
                        //DISCARD OR RERECORD
                        discardOrRerecordGreeting();
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(AppResources.StringRes.recording_not_found), Toast.LENGTH_LONG).show();
            } else if (greetingType == 2) {
                if (!TextUtils.isEmpty(customGreetingPath)) {
                    if (duration > 4000) {
                        if (greetingType == 2)
                            saveGreetingsData(customGreetingPath, greetingName, timeOfLastModification, duration, greetingModified, greetingActive, greetingType, customGreetingRerecord);
                    } else {
                        //DISCARD OR RERECORD
                        discardOrRerecordGreeting();
                    }
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(AppResources.StringRes.recording_not_found), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************************************************************************************************************
     * @name shouldDiscardGreeting()
     * @description. Called from onOptionsItemSelected() method. Returns true when the recorded custom greeting is too short to be saved
     ***********************************************************************************************************************/
    private boolean shouldDiscardGreeting() {
        // Applies the length rule of saveRecordedGreetingOrSpokenLocalDB so Save can stop before
        // the server step: true only for a custom greeting with a non-empty path and a duration of
        // 4000 ms or less, including 0 when reading failed. The spoken name test also requires
        // greetingType != 1 inside a type 1 branch, so a spoken name returns false, as does type
        // 0.
        boolean returnType = false;
        int duration = 0;
        try {
            if (greetingType == 1) {
                if (null != spokenNamePath) {
                    Uri audioPathName = Uri.parse(spokenNamePath);
                    if (null != audioPathName) {
                        MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                        smr.setDataSource(VoiceMailGreetings.this, audioPathName);
                        duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        smr.release();
                    }
                }
            } else {
                if (null != customGreetingPath) {
                    Uri audioPathName = Uri.parse(resolvePlayablePath(customGreetingPath));
                    if (null != audioPathName) {
                        MediaMetadataRetriever smr = new MAMMediaMetadataRetriever();
                        smr.setDataSource(VoiceMailGreetings.this, audioPathName);
                        duration = Integer.parseInt(smr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        smr.release();
                        clearDecryptedGreetings();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (greetingType == 1) {
                if (null != spokenNamePath && spokenNamePath.length() > 0 && greetingType != 1) {
                    returnType = true;
                }
            } else if (greetingType == 2) {
                if (!TextUtils.isEmpty(customGreetingPath)) {
                    if (!(duration > 4000 && greetingType == 2)) {
                        returnType = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnType;
    }

    /*******************************************************************************************************************
     * @param selectedGreetingType
     * @param selectedCondition
     * @param greetingIdValue
     ***************************************************************************/
    private void showActivateDialog(int selectedGreetingType, String selectedCondition, long greetingIdValue) {
        // Reads the account settings and the stored last-modified time for the SLS number up
        // front; the button handlers use them to decide whether Wi-Fi is required.
        Preferences accountPrefs=VvmApp.getConfig();
        UserAccount userInfo=accountPrefs.getUserSettings(slsNumber);
        long lastModified = accountPrefs.getLongPref(slsNumber);
        NetworkState.getInstance();

        SecureLog.info(TAG, "SelectedGreeting tye is::" + selectedGreetingType + "Selected greeting ID is::" + greetingIdValue + "GreetingSelection databaseCondition is::" + selectedCondition);
        // A non-empty condition means a spoken name or custom greeting to activate; an empty one
        // means the default greeting, which sends the deactivation request instead.
        if (selectedCondition.length() > 0) {
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
            builder.setMessage(AppResources.StringRes.activate_greeting_confirmation);
            builder.setCancelable(false);
            builder.setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NetworkState networkStatus = NetworkState.getInstance();
                    if (resourcePrefs == null) resourcePrefs = new ResourcePrefs();
                    // A request goes out over Wi-Fi, or over mobile data when the greeting
                    // preference allows it; if isExpired reports true for the account, Wi-Fi is
                    // required even then. After sending, the handler returns at once; AlertDialog
                    // buttons dismiss their dialog after the click, and the receiver later
                    // restores the checkboxes.
                    if (networkStatus.isWifiConnected() || (resourcePrefs.isGreetingEnabled() && networkStatus.isMobileConnected())) {
                        SecureLog.info(TAG, "InterNet connection Available");

                        if (userInfo.isExpired(lastModified) && !networkStatus.isWifiConnected())
                        {
                            SecureLog.info(TAG, "Wifi is not connected");
                            Toast.makeText(VoiceMailGreetings.this, getResources().getString(AppResources.StringRes.wifi_required), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            SecureLog.info(TAG, "Wifi/cellular data is connected");
                            sendActivateGreeting(greetingIdValue, selectedCondition, slsNumber);
                            return;
                        }
                    } else {
                        SecureLog.error(TAG, "There is no InterNet connection");
                        Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                    // A path that sends nothing puts the checkboxes back to the database's active
                    // greeting, undoing the user's unsaved choice.
                    activateDialog.dismiss();
                    restoreActiveGreeting();
                }
            });
            builder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    restoreActiveGreeting(); // Restore previously saved settings.
                    activateDialog.dismiss();
                }
            });
            activateDialog = builder.create();
            activateDialog.show();
        } else {
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
            builder.setMessage(getResources().getString(AppResources.StringRes.activate_default_greeting_confirmation));
            builder.setCancelable(false);
            builder.setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NetworkState networkStatus = NetworkState.getInstance();
                    if (resourcePrefs == null) resourcePrefs = new ResourcePrefs();
                    // Same network rule as the activation dialog, leading to deactivateGreeting.
                    if (networkStatus.isWifiConnected() || (resourcePrefs.isGreetingEnabled() && networkStatus.isMobileConnected())) {
                        SecureLog.info(TAG, "InterNet connection Available");
                        if (userInfo.isExpired(lastModified) && !networkStatus.isWifiConnected())
                        {
                            SecureLog.info(TAG, "Wifi is not connected");
                            Toast.makeText(VoiceMailGreetings.this, getResources().getString(AppResources.StringRes.wifi_required), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            SecureLog.info(TAG, "Wifi/cellular data is connected");
                            deactivateGreeting(slsNumber);
                            return;
                        }
                    } else {
                        SecureLog.info(TAG, "There is no InterNet connection");
                        Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                    deactivateDialog.dismiss();
                    restoreActiveGreeting();
                }
            });
            builder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deactivateDialog.dismiss();
                    restoreActiveGreeting(); // Restore previously saved settings.
                }
            });
            deactivateDialog = builder.create();
            deactivateDialog.show();
        }
    }

    /********************************************************************************************
     * @name restoreActiveGreeting()
     * @description. This method is used when an update appeared for greetings from server or when user clicking Discard button
     ********************************************************************************************/
    private void restoreActiveGreeting() {
        // Checks the box of the active type: -1 means the default greeting, 1 spoken name, 2
        // custom; other values change nothing. Checking an unchecked box runs its listener, which
        // unchecks the others, loads the section and shows Save. A box already checked is not
        // notified, so its section stays as it was.
        int selectedGreetingType = greetingDatabase.getActiveGreetingType(identityId);
        SecureLog.info(TAG, "Greetings database activated greeting type is::" + selectedGreetingType);
        if (selectedGreetingType == -1) {
            defaultGreeting.setChecked(true);
        } else if (selectedGreetingType == 1) {
            spokenNameGreeting.setChecked(true); //When user play and pause greeting and put Discard make sure which greeting activated
        } else if (selectedGreetingType == 2) {
            customGreeting.setChecked(true); //When user play and pause greeting and put Discard make sure which greeting activated
        }
    }

    /**
     * Starts a take of the current greetingType, with duration as the recorder's limit in
     * milliseconds.
     */
    private void startRecording(int duration) {
        SecureLog.info(TAG, "Started Recording greeting");
        maxGreetingDuration = duration;
        // Integer division drops the leftover milliseconds: 4300 shows 00:04 and 60300 shows 01:00.
        String maxDuration = String.format("%02d:%02d", duration / 60000, duration / 1000 % 60); // displays as 00:05
        if (greetingType == 1) {
            // Each take goes to a new file in the Greetings folder, and its path replaces the
            // static path before the recorder starts, so a take that is later discarded still
            // leaves its path there.
            String path = GreetingUtils.createRecordingFile(getApplicationContext(), "Greetings");
            spokenNamePath = path; //SpokenGreeting audio path
            spokenDurationText.setText(maxDuration);
        } else {
            String path = GreetingUtils.createRecordingFile(getApplicationContext(), "Greetings");
            customGreetingPath = path; //CustomGreeting audio path
            customDurationText.setText(maxDuration);
        }
        // Pending progress updates are removed so only the recording loop posted below runs.
        if (null != handler) {
            handler.removeCallbacks(recordingProgressRunnable);
            handler.removeCallbacks(playbackProgressRunnable);
        }

        mediaRecorder = new MAMMediaRecorder();
        // Receives the recorder's info events; only the max-duration event is handled.
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder recorder, int what, int extra) {
                if (what == 800) { //MEDIA_RECORDER_INFO_MAX_DURATION_REACHED-800, max duration for greeting was reached
                    try {
                        SecureLog.info(TAG, "Greeting/Spoken reached max duration");
                        // At the limit the recorder is stopped and released, a final progress
                        // update with finish true shows the full maxGreetingDuration, the
                        // section's buttons go back to Record and Play, and the take is saved as a
                        // Stop press would save it.
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        handler.removeCallbacks(recordingProgressRunnable); //Stop the recording progress updates
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateRecordingProgress(true);
                            }
                        });
                        if (greetingType == 1) {
                            isRecordingSpokenNameFirstTime = false;
                            SecureLog.info(TAG, "isSpokenNameRecordedAlready ::false");
                            spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                            spokenNameGreetingRecordStop.setVisibility(View.GONE);
                            spokenNameGreetingPlayPause.setEnabled(true);
                            spokenNameGreetingPlayPause.setAlpha(1.0f);
                            spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                        } else {
                            isRecordingGreetingFirstTime = false;
                            customGreetingRecordStart.setVisibility(View.VISIBLE);
                            customGreetingRecordStop.setVisibility(View.GONE);
                            customGreetingPlayPause.setEnabled(true);
                            customGreetingPlayPause.setAlpha(1.0f);
                            customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
                        }
                        isRecording = false;
                        SecureLog.info(TAG, "Saving recorded greeting/spoken name ");
                        saveRecordedGreetingOrSpokenLocalDB();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SecureLog.info(TAG, "Recording greeting/spoken reached max duration");
                }
            }
        });

        // MediaRecorder needs its setters in order: the audio source before the output format, the
        // format before the encoder, output file and limit, all of them before prepare, and start
        // only after prepare. The sampling rate and bit rate come from Utils constants.
        if (Build.VERSION.SDK_INT > 9) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT); //Set audio source
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); //Set output format
        }
        // The limit makes the recorder raise the max-duration info event handled above, for
        // example after 4300 ms for a spoken name.
        mediaRecorder.setMaxDuration(duration); //Max value in ms
        mediaRecorder.setAudioSamplingRate(Utils.maxRecordSize); //Sampling rate
        mediaRecorder.setAudioEncodingBitRate(Utils.recordSizeThreshold); //Encoding bit rate
        if (greetingType == 1) mediaRecorder.setOutputFile(spokenNamePath); //Set recording file path for spoken name greeting
        else mediaRecorder.setOutputFile(customGreetingPath); //Set recording file path for custom greeting
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); //Set the audio encoder for recording

        try {
            // recordingStartTime is taken before prepare and drives the progress display;
            // recordingTime is taken after prepare and is the base for the take's length.
            recordingStartTime = 0;
            recordingTime = 0;
            recordingStartTime = System.currentTimeMillis(); //Time the recording starts
            SecureLog.info(TAG, "before prepare");
            mediaRecorder.prepare();
            SecureLog.info(TAG, "after prepare");
            recordingTime = System.currentTimeMillis(); //Start time used to compute the recording length
            mediaRecorder.start();
            SecureLog.info(TAG, "after start");
            if (greetingType == 1) spokenRecordProgress.setProgress(0);
            else customRecordProgress.setProgress(0);
            // isRecording and the progress loop begin only after start succeeded; a failure in
            // prepare or start is only logged, so neither is set.
            isRecording = true;
            handler.postDelayed(recordingProgressRunnable, 100); //Call back used to schedule ui updating while recording

        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
            SecureLog.debug(TAG, "recroding greeting prepare() is failed");
        }
    }

    private void stopPlayback() {
        // Needs a non-null player. Unlike pausePlayback it forgets the position and resets both
        // labels of the current section to 00:00, so the next Play starts from the beginning.
        SecureLog.info(TAG, "Stop playing greeting/spoken name");
        if (greetingType == 1) spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
        else customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
        mediaPlayer.seekTo(0);
        isPlaying = false;
        playbackPosition = 0;
        mediaPlayer.reset();
        greetingDuration = 0; //Resetting spoken name duration
        handler.removeCallbacks(null);
        if (greetingType == 1) {
            spokenPlayProgress.setProgress(0);
            spokenPositionText.setText("00:00");
            spokenDurationText.setText("00:00");
        } else {
            customPlayProgress.setProgress(0);
            customPositionText.setText("00:00");
            customDurationText.setText("00:00");
        }
        SecureLog.info(TAG, "Stopped playing greeting/spoken name");
    }

    /********************************************************************************************************************************
     * @name stopRecording()
     * @description. This method is called when user clicks on Stop Button when recording starts.
     * For stoping playback use stopPlayback()
     * *****************************************************************************************************************************/
    private void stopRecording() {
        // Calling it without a recorder only changes recordingTime and leaves the first-time flags
        // as they are.
        SecureLog.info(TAG, "Stopped recoridng greeting/spokenname::");
        recordingTime = System.currentTimeMillis() - recordingTime; // Length of updated recording
        SecureLog.debug(TAG, "Length of the recorded greeting:" + recordingTime);
        if (mediaRecorder != null) {
            try {
                // The recorder is stopped, reset and released in that order; the bar is set to 100
                // or 0 depending on showFullProgress, and both progress loops are removed.
                mediaRecorder.stop();
                mediaRecorder.reset();
                if (greetingType == 1) {
                    if (showFullProgress) spokenRecordProgress.setProgress(100);
                    else spokenRecordProgress.setProgress(0);
                } else {
                    if (showFullProgress) customRecordProgress.setProgress(100);
                    else customRecordProgress.setProgress(0);
                }
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                handler.removeCallbacks(playbackProgressRunnable); // Stop the playback progress updates
                handler.removeCallbacks(recordingProgressRunnable); // Stop the recording progress updates

            } catch (Exception e) {
                SecureLog.info(TAG, "Exception found: " + e);
            }
            // A take was recorded: the next Record of this type goes through the re-record
            // confirmation. Without a recorder (Play, Save with nothing recorded) the flag stays.
            if (greetingType == 1) {
                isRecordingSpokenNameFirstTime = false;
                SecureLog.info(TAG, "isSpokenNameRecordedAlready ::false1");
            } else isRecordingGreetingFirstTime = false;
        }
    }

    //Show recording time on screen when recording
    private void updateRecordingProgress(boolean finish) {

        // finish true, posted by the max-duration listener, shows maxGreetingDuration; otherwise
        // the elapsed time since recordingStartTime. The position label shows it through
        // formatDuration, and the recording bar gets the percentage GreetingUtils.getPercentage
        // computes against maxGreetingDuration.
        SecureLog.info(TAG, "mStartTimeFieldRecording" + recordingStartTime);
        currentDuration = finish ? maxGreetingDuration : (System.currentTimeMillis() - recordingStartTime);
        SecureLog.info(TAG, "currentDuration" + currentDuration + "&&" + GreetingUtils.formatDuration(currentDuration));
        int percentage;
        if (greetingType == 1) {
            spokenPositionText.setText(GreetingUtils.formatDuration(currentDuration));
            percentage = GreetingUtils.getPercentage(currentDuration, maxGreetingDuration);
            SecureLog.info(TAG, "currentDuration" + currentDuration + "maxGreetingDuration" + maxGreetingDuration);
            SecureLog.info(TAG, "progress" + percentage);
            spokenRecordProgress.setProgress(percentage);
        } else {
            customPositionText.setText(GreetingUtils.formatDuration(currentDuration));
            percentage = GreetingUtils.getPercentage(currentDuration, maxGreetingDuration);
            SecureLog.info(TAG, "currentDuration" + currentDuration + "maxGreetingDuration" + maxGreetingDuration);
            SecureLog.info(TAG, "progress" + percentage);
            customRecordProgress.setProgress(percentage);
        }
    }

    /**********************************************************************************************************************
     * @name discardOrRerecordGreeting()
     * @description. Called when a recorded greeting is not saved, e.g. a custom greeting of 4 seconds or less.
     * It shows the discard or rerecord option
     **********************************************************************************************************************/
    public void discardOrRerecordGreeting() {
        // Re-record starts a new recording straight away, into a new file, with Play disabled for
        // that section; Discard only closes the dialog, so the short take stays in the path field
        // but is not written to the database.
        SecureLog.info(TAG, "discardOrRerecordGreeting() is called");
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
        builder.setMessage(getResources().getString(AppResources.StringRes.greeting_too_short));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(AppResources.StringRes.rerecord), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (greetingType == 1) {
                    spokenNameGreetingRecordStart.setVisibility(View.GONE);
                    spokenNameGreetingRecordStop.setVisibility(View.VISIBLE);
                    spokenRecordProgress.setVisibility(View.VISIBLE);
                    spokenPlayProgress.setVisibility(View.GONE);
                    // The take that was too short counts as recorded, so later Record presses ask
                    // for confirmation.
                    isRecordingSpokenNameFirstTime = false;
                    SecureLog.info(TAG, "isSpokenNameRecordedAlready ::false3");
                    spokenNameGreetingPlayPause.setEnabled(false);
                    spokenNameGreetingPlayPause.setAlpha(0.3f);
                } else {
                    customGreetingRecordStart.setVisibility(View.GONE);
                    customGreetingRecordStop.setVisibility(View.VISIBLE);
                    customRecordProgress.setVisibility(View.VISIBLE);
                    customPlayProgress.setVisibility(View.GONE);
                    isRecordingGreetingFirstTime = false;
                    customGreetingPlayPause.setEnabled(false);
                    customGreetingPlayPause.setAlpha(0.3f);
                }
                startRecording(maxGreetingDuration);
            }
        });
        builder.setNegativeButton(getResources().getString(AppResources.StringRes.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                recordDialog.dismiss();
            }
        });
        recordDialog = builder.create();
        recordDialog.show();
    }

    /**********************************************************************************************************************
     * @description. Called from onOptionsItemSelected() method
     * @Name: stopAndSaveRecording()
     * ********************************************************************************************************************/
    public boolean stopAndSaveRecording() {
        // Runs on every Save: it ends any take, stores the section's current file into the local
        // database, even one loaded from the database without a new recording, and returns
        // shouldDiscardGreeting so Save can stop before activation. Type 0 takes the custom
        // branch, where saving stores nothing and the result is false.
        if (greetingType == 1) {
            spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
            spokenNameGreetingRecordStop.setVisibility(View.GONE);
            spokenNameGreetingPlayPause.setEnabled(true);
            spokenNameGreetingPlayPause.setAlpha(1.0f);
            spokenNameGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
            stopRecording();
            saveRecordedGreetingOrSpokenLocalDB();
            playingExisting = false;
            return shouldDiscardGreeting();
        } else {
            customGreetingRecordStart.setVisibility(View.VISIBLE);
            customGreetingRecordStop.setVisibility(View.GONE);
            customGreetingPlayPause.setEnabled(true);
            customGreetingPlayPause.setAlpha(1.0f);
            customGreetingPlayPause.setImageResource(AppResources.DrawableIds.ic_play);
            stopRecording();
            saveRecordedGreetingOrSpokenLocalDB();
            playingExisting = false;
            return shouldDiscardGreeting();
        }
    }

    //***************************************** REGISTER_ACTIVATE_DEACTIVATE_BROADCAST **********************************************************************
    public void registerForActivateDeactivate() {
        // Unregisters first so a second request does not register the same receiver twice; the
        // catch covers the IllegalArgumentException from unregistering one that is not registered.
        SecureLog.info(TAG, "registerForActivateDeactivate() called");
        try {
            if (null != greetingActivateDeactivateReceiver) unregisterReceiver(greetingActivateDeactivateReceiver);
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception- callback not registered in the first place - GreetingActivateDeactivateBroadcastReceiver");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sydera.BROADCAST_ACTION_FOR_ACTIVATE_DEACTIVATE_GREETING");
        registerReceiver(greetingActivateDeactivateReceiver, filter);
    }

    public void rerecordGreetingOrSpokenName() {
        // Asks before replacing a greeting that already has a take. Yes sets the type's Rerecord
        // flag, so the next save takes saveGreetingsData's update path, disables Play and starts a
        // new recording file. Cancel puts the Record button back, since the click handler had
        // already swapped it for Stop.
        SecureLog.info(TAG, "rerecordGreetingOrSpokenname() is started");
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
        builder.setMessage(getResources().getString(AppResources.StringRes.rerecord_confirmation));
        builder.setCancelable(false);
        builder.setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (greetingType == 1) {
                    spokenNameRerecord = true;
                    spokenNameGreetingPlayPause.setEnabled(false);
                    spokenNameGreetingPlayPause.setAlpha(0.3f);
                } else if (greetingType == 2) {
                    customGreetingRerecord = true;
                    customGreetingPlayPause.setEnabled(false);
                    customGreetingPlayPause.setAlpha(0.3f);
                }
                startRecording(maxGreetingDuration);
            }
        });
        builder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                recordDialog.dismiss();
                if (greetingType == 1) {
                    spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                    spokenNameGreetingRecordStop.setVisibility(View.GONE);
                } else {
                    customGreetingRecordStart.setVisibility(View.VISIBLE);
                    customGreetingRecordStop.setVisibility(View.GONE);
                }
            }
        });
        recordDialog = builder.create();
        recordDialog.show();
    }

    /**********************************************************************************************************************
     * @name sendGreetingsUiUpdate()
     * send broadcast so running screens can refresh their greetings UI
     **********************************************************************************************************************/
    public void sendGreetingsUiUpdate() {
        sendBroadcast(new Intent(ACTION_UPDATE_GREETINGS_UI)); /// This will trigger broad cast action for which BroadcastReceiver is registered
    }

    /*******************************************************************************************************************
     * @name setMenuEnabled()
     * helper method used to enable or disable save button icon
     ******************************************************************************************************************/
    public void setMenuEnabled(boolean isEnable) {
        // Works only once onCreateOptionsMenu has stored saveMenuItem; before that the call
        // changes nothing, not even menuEnabled. invalidateOptionsMenu leads to
        // onMAMPrepareOptionsMenu, which reads menuEnabled.
        SecureLog.info(TAG, "Menu item state: " + isEnable);
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(isEnable); /// Disable/enable status will work only when icon is visible
            menuEnabled = isEnable;
            saveMenuItem.setVisible(isEnable);
            invalidateOptionsMenu();
        }
    }

    /*********************************************************************************************************
     * @name syncGreetings()
     * @param slsNumber
     * Starts a greetings sync and shows the progress dialog
     * ********************************************************************************************************/
    public void syncGreetings(String slsNumber) {
        // Foreground sync: the blocking dialog stays until the sync-finished receiver cancels it.
        Intent greetingsIntent = new Intent(this, ImapInterfaceService.class);
        greetingsIntent.putExtra("slsNumber", slsNumber);
        greetingsIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_GREETINGS_LATER_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this,greetingsIntent);
        progressDialog.setMessage(getResources().getString(AppResources.StringRes.syncing_greetings));
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    public void syncGreetingsInBackground(String mSLSNumber) {
        // Same sync request without a dialog, used after a successful activate or deactivate.
        Intent greetingsIntent = new Intent(this, ImapInterfaceService.class);
        greetingsIntent.putExtra("slsNumber", mSLSNumber);
        greetingsIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_GREETINGS_LATER_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this,greetingsIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(AppResources.MenuRes.menu_save, menu);
        // Kept so setMenuEnabled can toggle Save; onMAMPrepareOptionsMenu looks it up again each
        // time.
        saveMenuItem = menu.findItem(AppResources.IdRes.item_save);
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots when logging is disabled and isMmsEnabled is on, or when
        // isAutoDownload is on and the keyguard is not locked.
        if (SecureLog.isDisabled() && VvmApp.getConfig().isMmsEnabled()) {
            // Screen capturing and viewing dissabled.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && VvmApp.getConfig().isAutoDownload()){
            if (!VvmApp.getConfig().isKeyguardLocked(this)){
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        // Order matters: the layout before any findViewById, the intent extras before initViews
        // reads allowSpoken and allowCustom, initViews before setupListeners attaches to its
        // views, and the handler and progress dialog before any callback can use them.
        setContentView(AppResources.LayoutRes.activity_voicemail_greetings);
        appBarLayout = findViewById(AppResources.IdRes.app_bar_layout);
        appBarLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        toolbar = findViewById(AppResources.IdRes.toolbar);
        themedToolbar = findViewById(AppResources.IdRes.toolbar_themed);
        // getAppTheme false picks the plain toolbar, true the themed one; the title is set on the
        // themed toolbar in both cases.
        if (!VvmApp.getConfig().getAppTheme()) {
            toolbar.setVisibility(View.VISIBLE);
            themedToolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_back_default);
        } else {
            themedToolbar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            setSupportActionBar(themedToolbar);
            getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_back_themed);
        }
        themedToolbar.setTitle(getResources().getString(AppResources.StringRes.greetings_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing IdentityId extra gives -1, which is then used in every database lookup.
        identityId = getIntent().getLongExtra("IdentityId", -1);
        slsNumber = getIntent().getStringExtra("SLSNumber");
        allowSpoken = getIntent().getBooleanExtra("AllowSpoken", false);
        allowCustom = getIntent().getBooleanExtra("AllowCustom", false);
        SecureLog.info(TAG, "CurrentIdentity is::-" + identityId + "CurrentIdentity SLSNumber::-" + slsNumber);
        greetingDatabase = new GreetingDatabase(this);
        handler = new Handler();
        progressDialog = new ProgressDialog(this);
        initViews();
        setupListeners();
        registerForGreetingsUiUpdate();
        registerForFinishedSyncingGreetings();
        greetingNumberText.setText((String.format(getResources().getString(AppResources.StringRes.default_greeting_number), slsNumber)));
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Both the recorder and the static player are released and nulled.
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = null;
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        try {
            // The activate/deactivate receiver is registered only while a request waits for its
            // result, so its unregister can throw IllegalArgumentException; it is last in the try,
            // and the catch prints the stack trace.
            if (null != greetingsUiBroadcastReceiver) unregisterReceiver(greetingsUiBroadcastReceiver);
            if (null != broadcastReceiverFinishedSyncingGreetings) unregisterReceiver(broadcastReceiverFinishedSyncingGreetings);
            if (null != greetingActivateDeactivateReceiver) unregisterReceiver(greetingActivateDeactivateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        SecureLog.info(TAG, "OnPause Called..");
        // Playback is reset and its position forgotten, not paused, so coming back starts from 0.
        // A running take is stopped but not saved to the database, and the section shows Record
        // again.
        if (mediaPlayer != null) {
            isPlaying = false;
            playbackPosition = 0;
            mediaPlayer.pause();
            mediaPlayer.reset();
            greetingDuration = 0;
            handler.removeCallbacks(playbackProgressRunnable);
        }
        if (mediaRecorder != null) {
            SecureLog.info(TAG, "Greeting is recording so make this time to stop recording greeting");
            if (greetingType == 1) {
                spokenNameGreetingRecordStart.setVisibility(View.VISIBLE);
                spokenNameGreetingRecordStop.setVisibility(View.GONE);
            } else {
                customGreetingRecordStart.setVisibility(View.VISIBLE);
                customGreetingRecordStop.setVisibility(View.GONE);
            }
            stopRecording();
            playingExisting = false;
        }
        // From now on onMAMResume skips its foreground sync.
        wasPaused = true;
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        SecureLog.info(TAG, "MenuPrepare called");
        // Runs after invalidateOptionsMenu: shows Save once when menuEnabled is set and clears the
        // flag; otherwise hides it.
        saveMenuItem = menu.findItem(AppResources.IdRes.item_save);
        if (saveMenuItem != null) {
            if (menuEnabled) { /// get menu enable flag
                menuEnabled = false;
                saveMenuItem.setEnabled(true); /// Disable/enable status will work only when icon in visible
                saveMenuItem.setVisible(true);
            } else {
                saveMenuItem.setEnabled(false);
                saveMenuItem.setVisible(false);
            }
        }
        return super.onMAMPrepareOptionsMenu(menu);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(TAG, "OnResume Called..");
        // Skipped while a recorder exists; onMAMPause normally nulls it through stopRecording.
        if (mediaRecorder == null) {
            restoreActiveGreeting();
        }
        NetworkState networkStatus = NetworkState.getInstance();
        if (resourcePrefs == null) resourcePrefs = new ResourcePrefs();
        // Same network rule as the activation dialog, negated: a toast when neither Wi-Fi nor an
        // allowed mobile connection exists. Otherwise the blocking sync runs only before the first
        // pause.
        if (!networkStatus.isWifiConnected() && (!resourcePrefs.isGreetingEnabled() || !networkStatus.isMobileConnected())) {
            SecureLog.error(TAG, "There is no InterNet Connection");
            Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG).show();
        } else {
            SecureLog.info(TAG, "InterNet connection Available");
            if (!wasPaused) syncGreetings(slsNumber);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); //Getting the id for action bar(save) item
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == AppResources.IdRes.item_save) {
            SecureLog.info(TAG, "Menu Save clicked");
            // Save first ends and stores any take locally, even when the Wi-Fi check below then
            // stops the server step. A discard result, a custom take of 4000 ms or less, skips
            // saveUserChanges and leaves the discard dialog open.
            boolean discard = stopAndSaveRecording();
            Preferences accountPrefs=VvmApp.getConfig();
            UserAccount userInfo= accountPrefs.getUserSettings(slsNumber);
            long lastModified = accountPrefs.getLongPref(slsNumber);
            NetworkState networkStatus=NetworkState.getInstance();
            // When isExpired reports true for the account and Wi-Fi is off, nothing goes to the
            // server and the checkboxes return to the database's active greeting.
            if (userInfo.isExpired(lastModified) && !networkStatus.isWifiConnected())
            {
                SecureLog.info(TAG, "Wifi is not connected");
                restoreActiveGreeting();
                Toast.makeText(VoiceMailGreetings.this, getResources().getString(AppResources.StringRes.wifi_required), Toast.LENGTH_SHORT).show();
            }
            else {
                SecureLog.info(TAG, "Wifi/cellular data is connected");
                if (!discard) {
                    try {
                        saveUserChanges();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the permission request was interrupted; nothing happens.
        if (grantResults.length == 0) return;
        if (requestCode == REQUEST_CUSTOM_GREETING_AUDIO) {
            // Denied: an information dialog whose button only closes it. Granted: the same steps
            // as the Record click, so recording starts without another press.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder alertbox = new MAMAlertDialogBuilder(this);
                alertbox.setCancelable(false);
                alertbox.setTitle(AppResources.StringRes.permission_title);
                alertbox.setMessage(AppResources.StringRes.microphone_permission_message);
                alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertbox.show();
            } else {
                    customGreetingRecordStart.setVisibility(View.GONE);
                    customGreetingRecordStop.setVisibility(View.VISIBLE);
                    customRecordProgress.setVisibility(View.VISIBLE);
                    customPlayProgress.setVisibility(View.GONE);
                    playingExisting = false;
                    SecureLog.info(TAG, "isRecordingGreetingFirstTime :" + isRecordingGreetingFirstTime);
                    recordCustomGreeting();
                    SecureLog.info(TAG, "Maximum Greeting/spoken duration is :" + maxGreetingDuration);
            }
        }
        if (requestCode == REQUEST_SPOKEN_NAME_AUDIO) {
            // Same handling for the spoken name request.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder alertbox = new MAMAlertDialogBuilder(this);
                alertbox.setCancelable(false);
                alertbox.setTitle(AppResources.StringRes.permission_title);
                alertbox.setMessage(AppResources.StringRes.microphone_permission_message);
                alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertbox.show();
            } else {
                SecureLog.info(TAG, "SpokenNameGreetingRecordStart OnClicked");
                spokenNameGreetingRecordStart.setVisibility(View.GONE);
                spokenNameGreetingRecordStop.setVisibility(View.VISIBLE);
                spokenRecordProgress.setVisibility(View.VISIBLE);
                spokenPlayProgress.setVisibility(View.GONE);
                playingExisting = false;
                spokenNameGreetingPlayPause.setEnabled(true);
                spokenNameGreetingPlayPause.setAlpha(1.0f);
                SecureLog.info(TAG, "SpokenNamegreetingPlayPause is enabled true");
                SecureLog.info(TAG, "isSpokenNameRecordedAlready :" + isRecordingSpokenNameFirstTime);
                recordSpokenName();
                SecureLog.info(TAG, "Maximum Greeting/spoken duration is :" + maxGreetingDuration);
            }
        }
    }
}
