/*
 * Lets the user choose which voicemail greeting is active for one identity: the system greeting
 * (database type 0), the spoken name (type 1) or one of up to ten custom greetings (type 2), and
 * lets them play the system greeting and spoken-name recordings. The identity id and number come
 * from the launching intent and scope every GreetingDatabase query. refreshGreetings rebuilds the
 * radios and the list from the local database, and the shared radio listener keeps the two radios
 * exclusive. Saving goes through saveSelection, a confirmation dialog, then activateGreeting or
 * deactivateGreeting, which queue ImapInterfaceService work. A broadcast receiver then triggers a
 * resync and a refresh when the server replies. The first onMAMResume also queues a sync, and
 * syncFinishedReceiver dismisses its progress dialog.
 */
package com.sydera.myids_vvm.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.adapter.GreetingsListAdapter;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.voicemail.GreetingDatabase;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.NetworkState;
import app.voicemail.VvmUtil;
import app.core.res.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemClickListener only to log list clicks. The chosen custom greeting is recorded
 * through the public selectCustomGreeting, which saveSelection later reads.
 */
public class GreetingsActivity extends MAMAppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String logTag = "GreetingsActivity";
    /**
     * Sent as SENDER_OF_INTENT when the popup menu opens the editor on an existing spoken name.
     * Creating a new greeting sends logTag instead.
     */
    public static final String editCustomTagSender = "EditCustomTag";
    /**
     * Action sent by requestGreetingsUiUpdate after an activation reply. This activity's own
     * greetingsUiReceiver filters on a different action string, so it does not receive this one.
     */
    public static final String actionUpdateGreetingsUi =
            "com.sydera.BROADCAST_ACTION_FOR_UPDATE_GREETINGS_UI";
    /**
     * Assigned only inside refreshGreetings, which onMAMResume runs before the user can interact.
     * The add-greeting toast reads it.
     */
    private Context context;
    private ListView greetingsListView;
    /**
     * Never updated in place. refreshGreetings and updateGreetingsList both replace it with a new
     * adapter and bind it to the list view.
     */
    GreetingsListAdapter greetingsAdapter = null;
    /**
     * Attachment path for greeting type 0, reloaded whenever the system radio is checked or
     * played. saveSelection treats null as "no system greeting available".
     */
    String systemGreetingPath = null;
    /**
     * Attachment path for greeting type 1. saveSelection and the popup menu use null to mean no
     * spoken name has been recorded.
     */
    String spokenNamePath = null;
    private MediaPlayerUtil audioPlayer = null;
    /**
     * Custom (type 2) greetings loaded by refreshGreetings. saveSelection indexes it with
     * selectedPosition; updateGreetingsList does not change it.
     */
    ArrayList<VoicemailMessage> customGreetings = null;
    GreetingDatabase greetingDatabase;

    private TextView addGreetingLabel;
    private RadioButton systemGreetingRadio;
    private RadioButton spokenNameRadio;
    private LinearLayout systemPlayerLayout;
    private ImageButton systemPlayButton;
    private ImageView spokenNamePlayButton;
    private LinearLayout systemControlsLayout;
    private LinearLayout spokenNameRowLayout;
    private LinearLayout systemRowLayout;
    View systemRowHighlight;
    View spokenNameRowHighlight;
    private ImageView spokenNameMoreButton;
    private ImageView speakerToggleButton;
    private TextView systemGreetingTimeLabel;
    private TextView spokenNameTimeLabel;
    private SeekBar systemGreetingSeekBar;
    private SeekBar spokenNameSeekBar;
    /**
     * From the "IdentityId" extra, -1 when absent. Passed to every database call and forwarded to
     * the editor.
     */
    private long identityId;
    /**
     * From the "SLSNumber" extra. Passed to the editor and attached to every ImapInterfaceService
     * request as "slsNumber".
     */
    private String slsNumber;
    /**
     * Tracks whether the system greeting clip is playing. Starting one clip sets the other clip's
     * flag to false, so at most one of these two flags is true.
     */
    private Boolean systemGreetingPlaying = false;
    private Boolean spokenNamePlaying = false;
    /**
     * Matches the "Player_Completion" action that playerCompletionReceiver handles for the whole
     * life of the activity.
     */
    private IntentFilter playerCompletionFilter;
    private Toolbar lightToolbar;
    private Toolbar darkToolbar;
    /**
     * A single dialog shared by activation and sync requests. It stays non-cancelable until a
     * receiver calls cancel on it.
     */
    ProgressDialog progressDialog;
    /**
     * Kept in fields so the dialogs' own button handlers can dismiss them.
     */
    private AlertDialog selectionDialog = null;
    private AlertDialog noSelectionDialog = null;
    /**
     * Created on first use by onMAMResume or a dialog handler. It supplies the isGreetingEnabled
     * setting that allows mobile data.
     */
    private ResourcePrefs connectionPreferences;
    private AppBarLayout appBarLayout;
    /**
     * Set to true on the first pause and never reset. Only the resume right after creation
     * therefore queues a greetings sync.
     */
    private boolean paused = false;


    /**
     * This listener is shared by both radios. Checking one radio calls setChecked(false) on the
     * other, which runs this listener again with isChecked false and pauses the player.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        // The system branch undoes the highlight that the spoken-name branch applies to the same
        // row views, and the reverse, so the last radio checked decides what those views look
        // like.
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

            // Passed as the second argument of getGreetings when the list is reloaded below.
            // refreshGreetings passes FALSE for the same type.
            Boolean isDarkTheme = true;
            int currentCheckBox = cb.getId();

            // Stops any clip before either radio changes, whether it is being checked or
            // unchecked. Switching greetings therefore never leaves audio running.
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.reset();
            }

            // Both radios share this listener, so the branch is chosen by the view id of the radio
            // that changed.
            if (currentCheckBox == AppResources.IdRes.system_greeting_radio) {
                // Unchecking only pauses playback. The radio being checked does all the restyling
                // in its own branch.
                if (!isChecked) {
                    // Unchecking
                    audioPlayer.pause();
                } else {
                    // Resets the player row to its idle look: play icon, progress 0 and a "00:00"
                    // time label.
                    systemPlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                    systemGreetingSeekBar.setProgress(0);
                    systemGreetingTimeLabel.setText("00:00");
                    // Re-reads the type 0 attachment each time the radio is checked, so a greeting
                    // saved meanwhile is picked up.
                    systemGreetingPath = greetingDatabase.getAttachment(0, identityId);
                    SecureLog.info(logTag, "SystemGreeting Audio file path is::" + systemGreetingPath);

                    if (systemGreetingPath == null) {
                        SecureLog.info(logTag, "SystemGreeting Audio file path is NULL");
                    } else {
                        SecureLog.info(logTag, "SystemGreeting Audio file path is NOT NULL");
                        // The controls are hidden only when a recording exists. A null path leaves
                        // their visibility as it was.
                        systemControlsLayout.setVisibility(View.GONE);
                    }

                    // Removes the selected background and player visibility that the spoken-name
                    // branch sets on these same views.
                    systemRowLayout.setBackgroundColor(Color.TRANSPARENT);
                    systemPlayerLayout.setVisibility(View.GONE);
                    spokenNameRowHighlight.setBackgroundColor(Color.TRANSPARENT);
                    // Unchecking the other radio re-enters this listener with isChecked false.
                    // That call only pauses, and it keeps exactly one radio checked.
                    spokenNameRadio.setChecked(false);

                    // Reloads type 2 greetings and swaps in a new adapter through
                    // updateGreetingsList. This is skipped until refreshGreetings has built the
                    // first adapter and list, so the very first automatic check does not rebuild
                    // the list twice.
                    if (greetingsAdapter != null && customGreetings != null) {
                        ArrayList<VoicemailMessage> droppedList =
                                greetingDatabase.getGreetings(2, isDarkTheme, identityId);
                        // Updating the GreetingsList
                        updateGreetingsList(droppedList);
                        // Updating UI by notifying the data changes
                        greetingsAdapter.notifyDataSetChanged();
                    }

                    // A bold typeface marks the checked radio; the other radio is set back to
                    // normal.
                    spokenNameRadio.setTypeface(Typeface.DEFAULT);
                    systemGreetingRadio.setTypeface(Typeface.DEFAULT_BOLD);
                    spokenNameMoreButton.setEnabled(true);
                }
            } else if (currentCheckBox == AppResources.IdRes.spoken_name_radio) {
                // Runs on both check and uncheck. It resets the speaker icon through VvmUtil and
                // clears spokenNamePlaying, which matches the pause issued above.
                VvmUtil.updateAudioIcon(speakerToggleButton, AppResources.DrawableIds.ic_speaker_off,
                        AppResources.DrawableIds.ic_speaker_on);
                spokenNamePlaying = false;
                spokenNameSeekBar.setEnabled(false);
                if (!isChecked) {
                    // Unchecking
                    audioPlayer.pause();
                } else {
                    spokenNamePlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                    spokenNameSeekBar.setProgress(0);
                    spokenNameTimeLabel.setText("0:00 ");
                    // Type 1 holds the spoken-name recording for this identity.
                    spokenNamePath = greetingDatabase.getAttachment(1, identityId);
                    SecureLog.info(logTag, "SpokenNameGreeting Audio file path is::" + spokenNamePath);
                    // With no recording, checking the spoken-name radio opens the editor in new
                    // mode (edit mode 0, id 0) to record one. The radio stays checked in the
                    // meantime.
                    if (spokenNamePath == null) {
                        SecureLog.info(logTag, "SpokenNameGreeting Audio file path is NULL");
                        openGreetingEditor(GreetingsActivity.this, AddNewGreetingsActivity.class,
                                1, logTag,
                                "GREETING_TYPE__INTENT",
                                getString(AppResources.StringRes.spoken_name_greeting), 0, 0, false);
                    } else {
                        SecureLog.info(logTag, "SpokenNameGreeting Audio file path is NOTNULL");
                        // With a recording, the row background and highlight are set to the
                        // selected colours and the player layout is shown.
                        systemRowLayout.setBackgroundResource(AppResources.ColorRes.selected_row_background);
                        systemPlayerLayout.setVisibility(View.VISIBLE);
                        spokenNameRowHighlight.setBackgroundColor(GreetingsActivity.this.getResources().getColor(
                                AppResources.ColorRes.selected_row_highlight));

                    }
                    // Clears the system row styling and unchecks the system radio. That re-enters
                    // the listener, which only pauses the player.
                    systemControlsLayout.setVisibility(View.GONE);
                    systemRowHighlight.setBackgroundColor(Color.TRANSPARENT);
                    spokenNameRowLayout.setBackgroundColor(Color.TRANSPARENT);
                    systemGreetingRadio.setChecked(false);

                    // Same reload as in the system branch: a new adapter so the list matches the
                    // database after the switch.
                    if (greetingsAdapter != null && customGreetings != null) {
                        ArrayList<VoicemailMessage> droppedList =
                                greetingDatabase.getGreetings(2, isDarkTheme, identityId);
                        // Updating the GreetingsList
                        updateGreetingsList(droppedList);
                        // Updating UI by notifying the data changes
                        greetingsAdapter.notifyDataSetChanged();
                    }
                    // Bold marks the spoken-name radio as the checked one.
                    spokenNameRadio.setTypeface(Typeface.DEFAULT_BOLD);
                    systemGreetingRadio.setTypeface(Typeface.DEFAULT);
                    spokenNameMoreButton.setEnabled(true);
                }
            }
        }

    };
    /**
     * Index into customGreetings of the chosen custom greeting, or -1 for none.
     * selectCustomGreeting sets it, and saveSelection resets it when the spoken name is missing.
     */
    private int selectedPosition = -1;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is applied
        // when secure logging is disabled and either MMS is enabled or the app is in the
        // foreground with the keyguard unlocked.
        if (SecureLog.isDisabled() && VvmApp.getConfig().isMmsEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && VvmApp.getConfig().isAppInForeground()
                && !VvmApp.getConfig().isKeyguardLocked(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The layout must be set before any findViewById call below.
        setContentView(AppResources.LayoutRes.activity_greetings);

        appBarLayout = (AppBarLayout) findViewById(AppResources.IdRes.app_bar);
        appBarLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
        lightToolbar = (Toolbar) findViewById(AppResources.IdRes.light_toolbar);
        darkToolbar = (Toolbar) findViewById(AppResources.IdRes.dark_toolbar);
        greetingDatabase = new GreetingDatabase(this);
        // getAppTheme false selects the light toolbar. Both toolbars exist in the layout, so the
        // unused one is hidden and the visible one becomes the action bar with a matching up icon.
        if (!VvmApp.getConfig().getAppTheme()) {
            lightToolbar.setVisibility(View.VISIBLE);
            darkToolbar.setVisibility(View.GONE);
            setSupportActionBar(lightToolbar);
            lightToolbar.setTitle(getResources().getString(AppResources.StringRes.greetings_title));
            getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_home_light);

        } else {
            darkToolbar.setVisibility(View.VISIBLE);
            lightToolbar.setVisibility(View.GONE);
            setSupportActionBar(darkToolbar);
            darkToolbar.setTitle(getResources().getString(AppResources.StringRes.greetings_title));
            getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_home_dark);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives -1, which is still passed to every database query.
        identityId = getIntent().getLongExtra("IdentityId", -1L);
        slsNumber = getIntent().getStringExtra("SLSNumber");
        SecureLog.info(logTag, "Greeting current_Identity: " + identityId + "slsNumber" + slsNumber);

        systemGreetingRadio = (RadioButton) findViewById(AppResources.IdRes.system_greeting_radio);
        spokenNameRadio = (RadioButton) findViewById(AppResources.IdRes.spoken_name_radio);
        systemControlsLayout = (LinearLayout) findViewById(AppResources.IdRes.system_controls_layout);
        systemPlayerLayout = (LinearLayout) findViewById(AppResources.IdRes.system_player_layout);
        systemPlayButton = (ImageButton) findViewById(AppResources.IdRes.system_play_button);
        systemGreetingTimeLabel = (TextView) findViewById(AppResources.IdRes.system_greeting_time);
        spokenNameMoreButton = (ImageView) findViewById(AppResources.IdRes.spoken_name_more_button);
        spokenNamePlayButton = (ImageView) findViewById(AppResources.IdRes.spoken_name_play_button);
        systemRowLayout = (LinearLayout) findViewById(AppResources.IdRes.system_row_layout);
        systemGreetingSeekBar = (SeekBar) findViewById(AppResources.IdRes.system_greeting_seek_bar);
        greetingsListView = (ListView) findViewById(AppResources.IdRes.greetings_list);
        addGreetingLabel = (TextView) findViewById(AppResources.IdRes.add_greeting);
        spokenNameRowLayout = (LinearLayout) findViewById(AppResources.IdRes.spoken_name_row_layout);
        spokenNameTimeLabel = (TextView) findViewById(AppResources.IdRes.spoken_name_time);
        spokenNameSeekBar = (SeekBar) findViewById(AppResources.IdRes.spoken_name_seek_bar);
        systemRowHighlight = findViewById(AppResources.IdRes.system_row_highlight);
        spokenNameRowHighlight = findViewById(AppResources.IdRes.spoken_name_row_highlight);
        speakerToggleButton = (ImageView) findViewById(AppResources.IdRes.speaker_toggle);

        // Both radios get the same listener; it tells them apart by view id.
        systemGreetingRadio.setOnCheckedChangeListener(checkedChangeListener);
        spokenNameRadio.setOnCheckedChangeListener(checkedChangeListener);
        greetingsListView.setOnItemClickListener(this);
        spokenNameMoreButton.setEnabled(true);

        progressDialog = new ProgressDialog(this);

        // Shared player instance used by every play, pause and reset in this screen.
        audioPlayer = MediaPlayerUtil.getInstance();
        VvmUtil.updateAudioIcon(speakerToggleButton, AppResources.DrawableIds.ic_speaker_off,
                AppResources.DrawableIds.ic_speaker_on);
        // These three receivers stay registered until onMAMDestroy unregisters each of them.
        // activateDeactivateReceiver is registered only per request.
        playerCompletionFilter = new IntentFilter("Player_Completion");
        registerReceiver(playerCompletionReceiver, playerCompletionFilter);
        registerGreetingsUiReceiver();
        registerSyncFinishedReceiver();

        systemPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }

        });
        // The play button and the speaker toggle both go through toggleGreetingOnClickButtons,
        // which branches by view id.
        spokenNamePlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleGreetingOnClickButtons(v);

            }
        });
        speakerToggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleGreetingOnClickButtons(v);

            }
        });

        // The popup appears only once a spoken-name recording exists; see
        // editSpokenNameMoreOptions.
        spokenNameMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editSpokenNameMoreOptions(v);
            }
        });

        addGreetingLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Allows at most 10 custom greetings. With 9 stored the editor opens in new mode
                // for type 2 with no type name; with 10 a limit toast is shown.
                int countListSize = greetingDatabase.countGreetings(2, identityId);
                SecureLog.info(logTag, "CustomGreetings" + " Total countlist is ::" + countListSize);
                if (countListSize < 10) {
                    openGreetingEditor(GreetingsActivity.this, AddNewGreetingsActivity.class,
                            2, logTag,
                            "GREETING_TYPE__INTENT", null, 0, 0, false);

                } else {
                    // context is the field that refreshGreetings assigns during onMAMResume, which
                    // always runs before a click.
                    Toast.makeText(context,
                            getString(AppResources.StringRes.greetings_limit_reached), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    @Override
    public void onMAMDestroy() {

        super.onMAMDestroy();
        SecureLog.info(logTag, "onDestroy() called");
        // Unregisters the three receivers from onMAMCreate, which are always registered at this
        // point.
        unregisterReceiver(playerCompletionReceiver);
        unregisterReceiver(greetingsUiReceiver);
        unregisterReceiver(syncFinishedReceiver);
        // activateDeactivateReceiver may never have been registered, or may have unregistered
        // itself after a reply. Unregistering it then throws IllegalArgumentException, which is
        // caught and logged.
        try {
            unregisterReceiver(activateDeactivateReceiver);
        } catch (IllegalArgumentException e) {
            SecureLog.info(logTag, "GreetingActivateDeactivateBroadcastReceiver was not registered");
        }
    }

    @Override
    public void onMAMPause() {

        SecureLog.info(logTag, "onPause() called");

        super.onMAMPause();
        // Pauses playback so audio stops when the screen goes to the background.
        audioPlayer.pause();

        // Once true, later resumes refresh the list but skip the server sync.
        paused = true;
    }


    @Override
    public void onMAMResume() {

        super.onMAMResume();
        SecureLog.error(logTag, "onResume() called");
        // The refresh runs before the connectivity check, so the local database state is shown
        // even when offline.
        refreshGreetings();
        NetworkState networkState = NetworkState.getInstance();
        if (connectionPreferences == null) {

            connectionPreferences = new ResourcePrefs();

        }

        // The app counts as online on Wi-Fi, or on mobile data only when isGreetingEnabled allows
        // it. For example, Wi-Fi off with mobile on but the setting off gives the no-connection
        // toast.
        if (!networkState.isWifiConnected() && (!connectionPreferences.isGreetingEnabled() || !networkState.isMobileConnected())) {
            SecureLog.error(logTag, "There is no InterNet Connection");
            Toast.makeText(getApplicationContext(),
                    getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG)
                    .show();
        } else {
            SecureLog.info(logTag, "InterNet connection Available");
            // Syncs only on the first resume. The progress dialog shown by requestLaterSync is
            // closed by syncFinishedReceiver.
            if (!paused) {
                requestLaterSync(slsNumber);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SecureLog.info(logTag, "onBackPressed() called");
        // Runs after super, so the clip is paused while the activity finishes.
        audioPlayer.pause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.greetings_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only logs the click; selecting a custom greeting is handled through
        // selectCustomGreeting.
        SecureLog.info(logTag, "Selected greeting id is::" + id + "Selected greeting position is::" + position);
    }

    public void editSpokenNameMoreOptions(View v) {

        // Every item in the popup does the same thing: the listener ignores which item was chosen.
        PopupMenu pm = new MAMPopupMenu(this, v);
        pm.getMenuInflater().inflate(AppResources.MenuRes.spoken_name_options, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Reads the row id and activation state at click time, so the editor opens on the
                // current spoken-name row.
                long spokenNameGreetingId = greetingDatabase.getGreetingColumnId(1,
                        identityId);
                //Collect information about spoken Name greeting activation status
                boolean activatedStatus = greetingDatabase.isGreetingActivated(spokenNameGreetingId, identityId);
                SecureLog.info(logTag, "SpokenNameGreeting ActivatedStatus" + activatedStatus + "ID is::" + spokenNameGreetingId);
                // Opens the editor in edit mode (1) for type 1. The row id is cast to int to fit
                // the "spokenActiveEditID" extra.
                openGreetingEditor(GreetingsActivity.this, AddNewGreetingsActivity.class, 1, editCustomTagSender,
                        "GREETING_TYPE__INTENT", null, 1, (int) spokenNameGreetingId, activatedStatus);
                return true;
            }
        });

        // Re-reads the attachment before showing the menu. With no recording the menu never
        // appears and the event is only logged.
        spokenNamePath = greetingDatabase.getAttachment(1, identityId);

        if (spokenNamePath != null) {
            pm.show();
        } else {
            SecureLog.info(logTag, "SpokenName Greeting AMR File path is null");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.info(logTag, "Menu buttons selected ..onOptionsItemSelected() called");
        int itemId = item.getItemId();

        // Exceptions thrown while building the save dialogs are printed, and the activity stays
        // open.
        if (itemId == AppResources.IdRes.menu_save) {
            SecureLog.info(logTag, "Menu Save clicked");
            try {
                saveSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Home returns true after finishing. Save has no return of its own and falls through to
        // super.
        if (itemId == android.R.id.home) {
            SecureLog.info(logTag, "Menu HomeButton clicked");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The context argument is used only to build the Intent; startActivity is always called on
     * this activity. identityId and slsNumber are always added from the fields, so every editor
     * launch is scoped to the current identity.
     */
    private void openGreetingEditor(Context context, Class activityClass, int greetingType, String sender,
                                    String greetingTypeKey, String greetingTypeName, int editMode,
                                    int editGreetingId, boolean activated) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("SENDER_OF_INTENT", sender);
        intent.putExtra(greetingTypeKey, greetingType);
        intent.putExtra("greetingtype", greetingTypeName);
        intent.putExtra("editOrNewGreeting", editMode);
        intent.putExtra("spokenActiveEditID", editGreetingId);
        intent.putExtra("spoeknActivateStatus", activated);
        intent.putExtra("IdentityId", identityId);
        intent.putExtra("SLSNumber", slsNumber);
        startActivity(intent);
    }

    // Confirms and saves the selected greeting

    private void saveSelection() {
        // Builds a selection string for the database and a row id for the server. Priority is
        // system radio, then spoken-name radio, then a custom position. An empty string means
        // nothing valid was chosen.
        Long selectedGreetingType = 0L;
        String databaseCondition = "";
        int type = -1;
        if (systemGreetingRadio.isChecked()) {
            // The system condition is just "type=0". activateSelection receives identityId as a
            // separate argument.
            if (systemGreetingPath != null) {
                selectedGreetingType = greetingDatabase.getGreetingColumnId(0, identityId);
                type = 0;
                databaseCondition = "type=0";
            } else {
                // The radio is already checked, so this call changes nothing and does not fire the
                // listener. The condition stays empty, which leads to the deactivation dialog.
                systemGreetingRadio.setChecked(true);
            }
        } else if (spokenNameRadio.isChecked()) {

            if (spokenNamePath != null) {
                selectedGreetingType = greetingDatabase.getGreetingColumnId(1, identityId);
                type = 1;
                // For example, row id 5 and identity 3 give "_id=5 AND type=1 AND identity=3".
                databaseCondition = "_id=" + selectedGreetingType + " AND type=1 AND identity="
                        + identityId;
            } else {
                // With no recording the radio is unchecked, a toast is shown and any custom choice
                // is cleared. The empty condition then leads to the deactivation dialog.
                spokenNameRadio.setChecked(false);
                Toast.makeText(getApplicationContext(), getString(AppResources.StringRes.spoken_name_missing), Toast.LENGTH_LONG).show();
                selectedPosition = -1;
            }
        } else if (selectedPosition >= 0) {

            // The position indexes the list from the last refreshGreetings, which is the list the
            // adapter was built on at that point.
            VoicemailMessage message = customGreetings.get(selectedPosition);
            selectedGreetingType = message.getRowId();
            type = 2;
            databaseCondition = "_id=" + selectedGreetingType + " AND type=2 AND identity="
                    + identityId;
        }
        // Copied into final locals so the anonymous dialog listeners can use them.
        final long selectedID = selectedGreetingType;
        final String selection = databaseCondition;
        SecureLog.info(logTag, "SelectedGreeting tye is::" + type + "Selected greeting ID is::" + selectedGreetingType
                + "GreetingSelection databaseCondition is::" + selection);
        // A non-empty condition asks to activate; an empty one asks to deactivate every greeting.
        if (selection.length() > 0) {

            AlertDialog.Builder selectionAlert = new MAMAlertDialogBuilder(GreetingsActivity.this);

            selectionAlert.setMessage(AppResources.StringRes.confirm_greeting_activation);
            // Not cancelable, so only OK or Cancel can close it and each path updates the UI.
            selectionAlert.setCancelable(false);

            selectionAlert.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int arg1) {

                    NetworkState networkState = NetworkState.getInstance();
                    if (connectionPreferences == null) {
                        connectionPreferences = new ResourcePrefs();
                    }

                    // Connectivity is checked again when OK is pressed, using the same Wi-Fi or
                    // allowed-mobile rule as onMAMResume.
                    if (!networkState.isWifiConnected() && (!connectionPreferences.isGreetingEnabled() || !networkState.isMobileConnected())) {
                        SecureLog.error(logTag, "There is no InterNet connection");

                        Toast.makeText(getApplicationContext(),
                                getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG)
                                .show();

                        // When offline nothing is sent. The refresh puts the radios and list back
                        // to the state stored in the database.
                        selectionDialog.dismiss();
                        refreshGreetings();
                    } else {
                        SecureLog.info(logTag, "InterNet connection Available");
                        activateGreeting(selectedID, selection, slsNumber);
                    }
                }
            });


            selectionAlert.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int arg1) {

                    // Cancel reverts the screen to the greeting the database marks as active.
                    refreshGreetings();
                    selectionDialog.dismiss();
                }
            });
            selectionDialog = selectionAlert.create();
            selectionDialog.show();
        } else {

            AlertDialog.Builder noSelectionAlert = new MAMAlertDialogBuilder(GreetingsActivity.this);

            noSelectionAlert.setMessage(getResources().getString(AppResources.StringRes.confirm_greeting_deactivation));
            // As with activation, only the two buttons can close this dialog.
            noSelectionAlert.setCancelable(false);

            noSelectionAlert.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int arg1) {

                    NetworkState networkState = NetworkState.getInstance();
                    if (connectionPreferences == null) {
                        connectionPreferences = new ResourcePrefs();
                    }

                    // Same connectivity rule as the activation dialog.
                    if (!networkState.isWifiConnected() && (!connectionPreferences.isGreetingEnabled() || !networkState.isMobileConnected())) {
                        SecureLog.error(logTag, "There is no InterNet connection");

                        Toast.makeText(getApplicationContext(),
                                getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_LONG)
                                .show();

                        noSelectionDialog.dismiss();
                        refreshGreetings();
                    } else {
                        SecureLog.info(logTag, "InterNet connection Available");
                        // Asks the server to deactivate without changing the local database.
                        deactivateGreeting(slsNumber);
                    }
                }
            });


            noSelectionAlert.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int arg1) {
                    // Cancel dismisses the dialog and restores the screen from the database.
                    noSelectionDialog.dismiss();
                    refreshGreetings();
                }
            });
            noSelectionDialog = noSelectionAlert.create();
            noSelectionDialog.show();
        }
    }

    private void activateGreeting(long selectedID, String activationCondition, String slsNumber) {
        // The receiver is registered before the work is queued so the server reply can't arrive
        // unheard. It unregisters itself when the reply comes, and onMAMDestroy unregisters it if
        // no reply came first.
        registerActivateDeactivateReceiver();
        // Starting service to send IMAP command to server
        Intent intent = new Intent(this, ImapInterfaceService.class);
        // The selection index tells ImapInterfaceService which IMAP task to run; the bundle
        // carries its parameters.
        intent.putExtra("slsNumber", slsNumber);
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());
        Bundle bundle = new Bundle();
        // The row id is cast to int for the bundle.
        bundle.putInt("ID", (int) selectedID);
        bundle.putBoolean("ActivateGreeting", true);
        bundle.putBoolean("DeactivateGreeting", false);
        intent.putExtras(bundle);
        ImapInterfaceService.enqueueImapWork(this, intent);

        // Syncing local DB data as well .... deActivate all the greetings linked with identity
        int deActivationCount = greetingDatabase.deactivateByIdentity(identityId);
        if (deActivationCount > 0) {
            // Now activate with the value passed.
            greetingDatabase.activateSelection(activationCondition, identityId);
        }

        // The dialog blocks the screen until activateDeactivateReceiver cancels it on the server
        // reply.
        progressDialog.setMessage(getResources().getString(AppResources.StringRes.activating_greeting));
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    private void deactivateGreeting(String slsNumber) {
        // Registered before queuing the work, like in activateGreeting, so the reply is heard.
        registerActivateDeactivateReceiver();
        // Starting service to send IMAP command to server
        Intent intent = new Intent(this, ImapInterfaceService.class);
        intent.putExtra("slsNumber", slsNumber);
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());
        Bundle bundle = new Bundle();
        // Both flags are false and no ID is sent. Unlike activation, no local rows change and no
        // progress dialog is shown.
        bundle.putBoolean("ActivateGreeting", false);
        bundle.putBoolean("DeactivateGreeting", false);
        intent.putExtras(bundle);
        ImapInterfaceService.enqueueImapWork(this, intent);
    }

    /**
     * Records the custom position and clears whichever radio is checked. setChecked(false)
     * re-enters the radio listener, which pauses playback. The radio's row styling and typeface
     * are reset here because the listener's uncheck path does not do it.
     */
    public void selectCustomGreeting(int position) {

        selectedPosition = position;

        if (systemGreetingRadio.isChecked()) {
            systemControlsLayout.setVisibility(View.GONE);
            systemRowHighlight.setBackgroundColor(Color.TRANSPARENT);
            spokenNameRowLayout.setBackgroundColor(Color.TRANSPARENT);
            systemGreetingRadio.setTypeface(Typeface.DEFAULT);
            systemGreetingRadio.setChecked(false);
            spokenNameMoreButton.setEnabled(true);
        } else if (spokenNameRadio.isChecked()) {
            systemRowLayout.setBackgroundColor(Color.TRANSPARENT);
            systemPlayerLayout.setVisibility(View.GONE);
            spokenNameRowHighlight.setBackgroundColor(Color.TRANSPARENT);
            spokenNameRadio.setTypeface(Typeface.DEFAULT);
            spokenNameRadio.setChecked(false);
            spokenNameMoreButton.setEnabled(true);
        }
    }

    // This function is used for refreshing UI parameters such as ListView data, SystemGreeting layout,spoken name layout etc
    private void refreshGreetings() {
        context = this;
        // -1 checks the system radio and 1 checks the spoken-name radio. Any other value leaves
        // the radios unchanged.
        int activatedCount = greetingDatabase.getActiveGreetingType(identityId);
        SecureLog.info(logTag, "Greetings database activated greeting type is::" + activatedCount);
        // Checking the specific radio buttons based on activated greeting
        if (activatedCount == -1) {
            // Checking a radio runs the shared listener, which may swap in its own adapter. The
            // list is loaded after this step, so the adapter built below is the one left in place.
            systemGreetingRadio.setChecked(true);
        } else if (activatedCount == 1) {
            spokenNameRadio.setChecked(true);
        }

        // fetching the greetings from local DB
        customGreetings = greetingDatabase.getGreetings(2, Boolean.FALSE, identityId);

        // If the database returns null, the previous adapter and list stay bound.
        if (customGreetings != null) {
            // creating the adapter to bind data on to the UI list items
            greetingsAdapter = new GreetingsListAdapter(this, customGreetings,
                    identityId, slsNumber);
            // Binding adapter to listView with single choice mode
            greetingsListView.setAdapter(greetingsAdapter);
            greetingsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    public void requestGreetingsUiUpdate() {
        // Broadcasts actionUpdateGreetingsUi to any registered listener; this activity does not
        // filter for it.
        sendBroadcast(new Intent(actionUpdateGreetingsUi));
    }

    /**
     * Queues the same sync work as syncGreetingsLater but also shows the blocking progress dialog.
     * syncFinishedReceiver cancels it when the sync ends.
     */
    public void requestLaterSync(String slsNumber) {

        // Starting service to send IMAP command to server
        Intent intent = new Intent(this, ImapInterfaceService.class);
        intent.putExtra("slsNumber", slsNumber);
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_GREETINGS_LATER_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this, intent);

        progressDialog.setMessage(getResources().getString(AppResources.StringRes.syncing_greetings));
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    /**
     * Used after an activation reply. It has no dialog of its own because that receiver cancels
     * the shared dialog itself.
     */
    public void syncGreetingsLater(String slsNumber) {
        // Queue work to synchronize greetings from the server
        Intent intent = new Intent(this, ImapInterfaceService.class);
        intent.putExtra("slsNumber", slsNumber);
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_GREETINGS_LATER_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this, intent);
    }

    //BroadCast Receiver to mark the Activate/Deactivated greetings

    public void registerActivateDeactivateReceiver() {
        SecureLog.info(logTag, "registerForActivateDeactivate() called");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sydera.BROADCAST_ACTION_FOR_ACTIVATE_DEACTIVATE_GREETING");
        registerReceiver(activateDeactivateReceiver, filter);
    }

    /**
     * Perform action after receiving activate/deactivate greeting response from server
     */
    private BroadcastReceiver activateDeactivateReceiver = new MAMBroadcastReceiver() {

        // On failure it shows a toast; on success it queues a sync so the list matches the server.
        // In both cases it refreshes, broadcasts, unregisters itself and cancels the progress
        // dialog.
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            SecureLog.info(logTag, "GreetingActivateDeactivateBroadcastReceiver registering");

            Bundle bundle = intent.getExtras();
            boolean status = bundle.getBoolean("com.sydera.TRANSACTION_STATUS");
            SecureLog.info(logTag, "GreetingActivateDeactivateBroadcastReceiver" + status);
            if (!status) {
                Toast.makeText(getApplicationContext(),
                        getString(AppResources.StringRes.greeting_activation_failed), Toast.LENGTH_SHORT).show();
            } else {
                syncGreetingsLater(slsNumber);
            }

            // request UI refresh.
            refreshGreetings();
            // Sending broadcast to update the UI.
            requestGreetingsUiUpdate();
            // Unregistering is wrapped in try because the receiver may already be unregistered;
            // the exception is only logged.
            try {
                unregisterReceiver(activateDeactivateReceiver);
                SecureLog.info(logTag, "UnRegisterd GreetingActivateDeactivateBroadcastReceiver");
            } catch (Exception e) {
                SecureLog.error(logTag, "Exception- callback not registered in the first place - GreetingActivateDeactivateBroadcastReceiver");
            }
            progressDialog.cancel();
        }


    };

    /**
     * Resets the spoken name play state when playback completes
     */

    BroadcastReceiver playerCompletionReceiver = new MAMBroadcastReceiver() {

        public void onMAMReceive(Context context, Intent intent) {

            // Only intents that carry extras and the "Player_Completion" action clear the
            // spoken-name play state and reset the adapter's playing state.
            if (intent.getExtras() != null) {

                if (intent.getAction().equals("Player_Completion")) {

                    spokenNamePlaying = false;
                    greetingsAdapter.resetPlaying(true);

                    SecureLog.debug(logTag, "SpokenName playing is completed,So play button was changed");
                }
            }
        }
    };


    /**
     * Update the UI when greetings change in the background
     */
    private void registerGreetingsUiReceiver() {
        // Listens for the background greetings action and refreshes the whole screen from the
        // database.
        SecureLog.debug(logTag, "registerForGreetingsUiUpdate() called");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sydera.BACKGROUND_BROADCAST_ACTION_GU");
        registerReceiver(greetingsUiReceiver, filter);
    }

    // To update UI based on greetings info
    private BroadcastReceiver greetingsUiReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {

            SecureLog.debug(logTag, "greetingsUiBroadcastReceiver Registered");
            // Updating UI with latest data
            refreshGreetings();
        }
    };

    /**
     * Refresh the UI after the ImapService finished the greetings sync handling task
     */
    private void registerSyncFinishedReceiver() {
        // Registered for the whole activity lifetime, paired with requestLaterSync and
        // syncGreetingsLater.
        SecureLog.debug(logTag, "registerForFinishedSyncingGreetings() called");
        IntentFilter filter = new IntentFilter("com.sydera.BROADCAST_ACTION_LATER_TIME_GREETINGS_SYNC_FINISH");
        registerReceiver(syncFinishedReceiver, filter);
    }

    /**
     * Refresh the UI after the ImapService finished the greetings sync handling task
     */
    private BroadcastReceiver syncFinishedReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {

            SecureLog.debug(logTag, "broadcastReceiverFinishedSyncingGreetings registered");
            // Request for UI refresh.
            refreshGreetings();
            progressDialog.cancel();       // if it came here, just dismiss the progress animation
            Bundle bundle = intent.getExtras();
            // A false TRANSACTION_STATUS only adds a failure toast; the dialog has already been
            // closed.
            boolean status = bundle.getBoolean("com.sydera.TRANSACTION_STATUS");
            if (!status) {
                Toast.makeText(context, getString(AppResources.StringRes.greetings_sync_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    // Rebuilds the list adapter with the given greetings

    public void updateGreetingsList(List<VoicemailMessage> uiCount) {

        SecureLog.info(logTag, "UpdateGreetingsListWithDataChange() called");
        greetingsAdapter = null;
        greetingsAdapter = new GreetingsListAdapter(this, uiCount, identityId, slsNumber);
        greetingsListView.setAdapter(greetingsAdapter);
        greetingsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    // Handles the play/pause buttons and the speaker toggle

    public void toggleGreetingOnClickButtons(View v) {
        // isDAR holds true and isDAF holds false; they are the only values assigned to the two
        // playing flags below.
        Boolean isDAR = true;
        Boolean isDAF = false;
        int viewID = v.getId();
        if (viewID == AppResources.IdRes.system_play_button) {

            // Each press toggles between playing and paused. Starting the system clip clears
            // spokenNamePlaying.
            if (!systemGreetingPlaying) {
                systemPlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_pause));
                systemGreetingPlaying = isDAR;
                spokenNamePlaying = isDAF; // if system is playing,dont play spokenName.If spokenName playing,dont play system greeting
                // The path is read again on every play, so a newly saved recording is used.
                systemGreetingPath = greetingDatabase.getAttachment(0, identityId);
                audioPlayer.playWithCheckBox(systemGreetingPath, this, systemGreetingSeekBar, systemGreetingTimeLabel, systemPlayButton, null);
            } else {
                systemGreetingPlaying = isDAF;
                systemPlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                audioPlayer.pause();

            }
        } else if (viewID == AppResources.IdRes.spoken_name_play_button) {
            // Starting the spoken name clears systemGreetingPlaying and enables its seek bar.
            if (!spokenNamePlaying) {
                SecureLog.info(logTag, "Play SpokenName Greeting");
                spokenNameSeekBar.setEnabled(true);
                systemGreetingPlaying = isDAF; // if spokenName is playing,dont play system greeting; If system is playing,dont play spokenName
                spokenNamePlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_pause));
                spokenNamePlaying = isDAR;
                // The path is read again before each play, like the system greeting path.
                spokenNamePath = greetingDatabase.getAttachment(1, identityId);

                audioPlayer.playWithCheckBox(spokenNamePath, this, spokenNameSeekBar, spokenNameTimeLabel, spokenNamePlayButton, null);


            } else {
                SecureLog.info(logTag, "Pause SpokenName Greeting");
                spokenNameSeekBar.setEnabled(true);
                spokenNamePlaying = isDAF;
                spokenNamePlayButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                audioPlayer.pause();
            }
        } else if (viewID == AppResources.IdRes.speaker_toggle) {

            // The preference holds "0" or "1". "0" switches to "1" with the speaker-on icon, and
            // any other value switches to "0" with the speaker-off icon.
            ResourcePrefs resourcePrefs = new ResourcePrefs();
            String connectedSpeaker = resourcePrefs.getGreetingType();

            SecureLog.info(logTag, "Default Speaker/Headset status is::" + connectedSpeaker);

            if (connectedSpeaker.equals("0")) {
                speakerToggleButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_speaker_on));
                resourcePrefs.setGreetingType("1");
            } else {
                speakerToggleButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_speaker_off));
                resourcePrefs.setGreetingType("0");
            }

            // If the spoken name is playing, the clip is reset and restarted from the beginning
            // once the preference has changed.
            if (spokenNamePlaying) {
                audioPlayer.pause();
                audioPlayer.reset();
                audioPlayer.playWithCheckBox(spokenNamePath, this,
                        spokenNameSeekBar, spokenNameTimeLabel, spokenNamePlayButton, null);
            }
        }
    }
}
