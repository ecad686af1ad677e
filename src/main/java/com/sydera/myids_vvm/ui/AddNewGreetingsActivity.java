/*
 * Lets the user record, play back and save a voice greeting or spoken name for one identity,
 * either as a new row or by replacing an existing one. onMAMCreate sets up the toolbar and views,
 * then readIntentData reads the intent extras and the edited row and hands off to
 * prepareGreetingState. That method either starts playing the existing file or readies the
 * recording panel. Recording, playback and the save menu share the static file path, player and
 * playback position, so each step picks up what the previous one left. Saving writes through the
 * greeting content provider and, when activation is requested, enqueues an IMAP job.
 */
package com.sydera.myids_vvm.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.microsoft.intune.mam.client.media.MAMMediaMetadataRetriever;
import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.microsoft.intune.mam.client.media.MAMMediaRecorder;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import app.main.VvmApp;
import app.voicemail.GreetingDatabase;
import app.constants.GreetingUtils;
import app.branding.BrandResources;
import app.log.SecureLog;
import com.sydera.multilineforintune.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle work is done in the onMAM* overrides of the MAM base activity rather than in the usual
 * onCreate, onPause and onDestroy.
 */
public class AddNewGreetingsActivity extends MAMAppCompatActivity {
	

	private String greetingName;
	private MediaRecorder recorder;
	private Handler uiHandler;
	private long identityId;
	private long recordStartTime;
	/**
	 * Used only to count greetings of type 2 for this identity; dataHelper is a second, separate
	 * instance used for reading the spoken-name attachment.
	 */
	GreetingDatabase greetingCounter;
	/**
	 * Holds the wall-clock time taken just after recorder.prepare(), so that stopRecording can
	 * subtract it from the current time to get an elapsed length.
	 */
	long recordElapsed;
	Cursor greetingCursor;
    boolean playbackActive = false;
    boolean isRecording = false;
	/**
	 * Static, so the path outlives this activity instance and is shared with any other instance.
	 * It holds either the edited row's attachment or the file created by startRecording, and it is
	 * what playback and saving both read.
	 */
	private static String greetingFilePath; 
	/**
	 * Static and replaced on every startPlayback call; null means no player exists yet, which
	 * bindClickListeners uses to decide whether playback must be stopped before recording.
	 */
	private static MediaPlayer greetingPlayer; 
	boolean editActive;
	/**
	 * Only set in readIntentData when the caller extra matches and extras are present; otherwise
	 * it keeps whatever an earlier instance left in this static field.
	 */
	private static GreetingUtils.GreetingMode greetingMode;
	int greetingDuration;
	/**
	 * Limit in milliseconds handed to MediaRecorder.setMaxDuration and used to scale the recording
	 * progress bar; prepareGreetingState sets it to 4300 for type 1 and 60300 for types 0 and 2.
	 */
	int maxGreetingDuration;
	/**
	 * Row _id of the greeting being edited; activateGreeting also sends it to the IMAP service as
	 * the greeting ID.
	 */
	private static int greetingEditId;
	boolean deleted;
	int greetingType;
	/**
	 * When non-zero, custom-greeting updates match on uid instead of _id.
	 */
	private static int greetingEditUid;
	private GreetingDatabase dataHelper;
	/**
	 * Passed to saveGreetingsData as the edit flag, so it chooses between inserting a new row and
	 * updating an existing one.
	 */
	boolean editModeActive = false;
	boolean spokenActivateStatus = false;
	private String slsNumber;
	public static final String LOG_TAG = "AddNewGreetingsActivity";
	private boolean greetingPlaying = false;
	/**
	 * Static resume point in milliseconds: startPlayback seeks here when it is non-zero, and it is
	 * reset to 0 on completion, stop and pause of the activity.
	 */
	private static int playbackPosition;
	private static int playerDuration;
	/**
	 * Stays true until a recording has stopped or playback has started; while true, the record
	 * button records straight away instead of asking for confirmation.
	 */
	private boolean isFirstRecording = true;
	private static int totalDuration;
	private AlertDialog dialog = null;
	long currentDuration = 0;

	private AppBarLayout appBarLayout;
	private Toolbar legacyToolbar;
	private Toolbar modernToolbar;

	private LinearLayout recordingPanel;
	private RelativeLayout rootLayout;
	private ImageView recordButton;
	private ImageView stopButton;
	private ImageView playPauseButton;

	private EditText greetingNameInput;
	private SeekBar recordProgressBar;
	private ImageView extraImage;
	private SeekBar playbackSeekBar;
	private TextView timeLabel;
	private TextView statusText;
	private FrameLayout playbackPanel;
	
	/**
	 * Runs every 100 ms on uiHandler while recording, re-posting itself each time. It updates the
	 * elapsed-time label and the recording progress bar from recordStartTime, and it only stops
	 * when a caller removes it from the handler.
	 */
	private Runnable updateRecorderTimeTask = new Runnable() {
		public void run() {
			SecureLog.info(LOG_TAG, "mUpdateRecorderTime.Runnable() - mStartTimeFieldRecording" + recordStartTime);
			currentDuration = System.currentTimeMillis() - recordStartTime;
			SecureLog.info(LOG_TAG, "mUpdateRecorderTime.Runnable() - currentDuration" + currentDuration + "&&" + GreetingUtils.formatDuration(currentDuration));
			timeLabel.setText(GreetingUtils.formatDuration(currentDuration));
			int progressValue = GreetingUtils.getPercentage(currentDuration, maxGreetingDuration);
			SecureLog.info(LOG_TAG, "mUpdateRecorderTime.Runnable() - currentDuration"+ currentDuration + "maxGreetingDuration" + maxGreetingDuration);
			SecureLog.info(LOG_TAG, "mUpdateRecorderTime.Runnable() - progress" + progressValue);
			recordProgressBar.setProgress(progressValue);
			uiHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Re-posts itself every 100 ms only while the player reports it is playing, so it ends by
	 * itself after a pause or completion. The label shows whole minutes and remaining seconds; for
	 * example, 75000 ms gives 1 minute and 75 − 60 = 15 seconds, which is "01:15".
	 */
	private Runnable playbackProgressTask = new Runnable() {
		public void run() {
			if(greetingPlayer.isPlaying()) {
				playbackPosition = greetingPlayer.getCurrentPosition();
				playbackSeekBar.setProgress(playbackPosition);
				timeLabel.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(playbackPosition),
						TimeUnit.MILLISECONDS.toSeconds(playbackPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playbackPosition))));
				uiHandler.postDelayed(this, 100);
			}
		}
	};
	
	/**
	 * Records the current position because startPlayback builds a fresh player, and that player
	 * resumes by seeking to playbackPosition.
	 */
	private void pausePlayback() {
		SecureLog.info(LOG_TAG, "pauseRecordedGreeting()");
		playPauseButton.setImageResource(R.drawable.button_play);
		greetingPlayer.pause();
		greetingPlaying = false;
		playbackPosition = greetingPlayer.getCurrentPosition();
	}

	/**
	 * Entry point for edit mode. It stores the path and limit, switches the UI to the playback
	 * seek bar, and starts playing at once with the record button disabled. Errors are only
	 * logged.
	 */
	private void playExistingGreeting(final String name, int duration) {
		greetingFilePath = name;
		maxGreetingDuration = duration;
		SecureLog.debug(LOG_TAG, "playExistGreetingWith() - max duration: " + duration);
		playbackSeekBar.setVisibility(View.VISIBLE);
		recordProgressBar.setVisibility(View.GONE);
		playbackPanel.setVisibility(View.VISIBLE);
		playbackActive = true;

		try {
			if (greetingFilePath != null) {
				recordButton.setEnabled(false);
				recordButton.setImageResource(R.drawable.button_record_off);
				startPlayback();
				SecureLog.info(LOG_TAG, "playExistGreetingWith() - playingExistedGreeting");
			} else {
				SecureLog.info(LOG_TAG, "playExistGreetingWith() - Edit Greeting filepath is null");
			}
		} catch (Exception ex) {
			SecureLog.error(LOG_TAG, "playExistGreetingWith() - Exception: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Always releases any previous player and creates a new one, then prepares it synchronously
	 * from greetingFilePath. When the path is null, it falls back to the recording UI and shows a
	 * toast instead.
	 */
	private void startPlayback() {
		SecureLog.info(LOG_TAG, "playRecordedGreeting()");
		if (greetingPlayer != null) {
			greetingPlayer.release();
		}
		greetingPlayer = new MAMMediaPlayer();
		if (greetingFilePath != null) {
			isFirstRecording = false;
			playPauseButton.setImageResource(R.drawable.button_pause);
			greetingPlaying = true;

			try {
				greetingPlayer.setDataSource(greetingFilePath);
				greetingPlayer.prepare();
				// A zero position means a fresh start, so the total duration is read and used as
				// the seek bar maximum. A non-zero position resumes from where pausePlayback left
				// off, with the maximum set by an earlier start.
				if (playbackPosition == 0) {
					playerDuration = greetingPlayer.getDuration();
					totalDuration = greetingPlayer.getDuration();
					playbackSeekBar.setMax(totalDuration);
					greetingPlayer.start();
					playbackPosition = greetingPlayer.getCurrentPosition();
					SecureLog.info(LOG_TAG, "playRecordedGreeting() - Playing greeting/spoken ");
				} else {
					greetingPlayer.seekTo(playbackPosition);
					greetingPlayer.start();
				}
				playbackSeekBar.setProgress(playbackPosition);
				uiHandler.postDelayed(playbackProgressTask, 100);

				// On completion the player is reset, the position is zeroed and recording is
				// enabled again. The label shows the full length taken from totalDuration rather
				// than zero.
				greetingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playPauseButton.setImageResource(R.drawable.button_play);
						greetingPlayer.seekTo(0);
						greetingPlaying = false;
						playbackPosition = 0;
						greetingPlayer.reset();
						playerDuration = 0;
						uiHandler.removeCallbacks(null);
						playbackSeekBar.setProgress(0);
						timeLabel.setText(GreetingUtils.formatDuration(totalDuration));
						recordButton.setEnabled(true);
						recordButton.setImageResource(R.drawable.button_record);
						SecureLog.info(LOG_TAG, "playRecordedGreeting() - Playing greeting/spoken completed");
					}
				});

				playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					}

					// The progress task is removed while the user drags, so its updates do not
					// fight the drag. On release, the player seeks to the chosen point and the
					// task restarts.
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						uiHandler.removeCallbacks(playbackProgressTask);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						uiHandler.removeCallbacks(playbackProgressTask);
						playbackPosition = playbackSeekBar.getProgress();
						greetingPlayer.seekTo(playbackPosition);
						uiHandler.postDelayed(playbackProgressTask, 100);
					}
				});

			} catch (IOException e) {
				SecureLog.error(LOG_TAG, "playRecordedGreeting() - Exception: " + e.toString());
				greetingPlaying = false;
				playPauseButton.setImageResource(R.drawable.button_play);
			}
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_please_record_audio), Toast.LENGTH_LONG).show();
			SecureLog.debug(LOG_TAG, "playRecordedGreeting() - Audio player file path is null");
			greetingPlayer = null;
			isFirstRecording = true;
			playbackSeekBar.setVisibility(View.GONE);
			recordProgressBar.setVisibility(View.VISIBLE);
			recordButton.setEnabled(true);
			recordButton.setImageResource(R.drawable.button_record);
			stopButton.setEnabled(true);
		}
	}

	/**
	 * The length argument is stored in recordElapsed; prepareGreetingState always passes 0 here.
	 */
	private void prepareNewRecording(final int maxDuration, long mLengthField, final int greetingType) {
		this.recordElapsed = mLengthField;
		this.maxGreetingDuration = maxDuration;
		this.greetingType = greetingType;
		recordingPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Has three paths. When not editing, a new row is inserted with active forced to false
	 * whatever flg_active says. When editing type 1, the row is matched by type and identity, and
	 * its active value comes from spokenActivateStatus. When editing other types, the row is
	 * matched by uid or _id together with identity. Provider errors are printed and do not stop
	 * the later activation step.
	 */
	private void saveGreetingsData(final String path, final String greetingname, final long createTime,
								   final int duration, final boolean flg_deleted, final boolean flg_active, final int greetingType, final boolean isEdit_flg) {

		if (!isEdit_flg) {
			// When greeting is ADDED
				ContentResolver contentResolver = getContentResolver();
				ContentValues newValues = new ContentValues();
				newValues.put("greeting_name", greetingname);
				newValues.put("identity", identityId);
				newValues.put("attachment", path);
				newValues.put("create_time", createTime);
				newValues.put("duration", duration);
				newValues.put("deleted", flg_deleted);
				newValues.put("active", false);
				newValues.put("type", greetingType);

				if (contentResolver != null) {
					try {
						MAMContentResolverManagement.insert(contentResolver, VVMContentProvider.UriContract.GREETING_URI, newValues);
						SecureLog.info(LOG_TAG, "saveGreetingsData() - Recorded greeting/spoken is added successfully in database: " + newValues);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}


		} else if (isEdit_flg) {
			// Type 1 is updated by type and identity alone, so every type-1 row for this identity
			// receives these values.
			if (greetingType == 1) {
				ContentResolver contentResolver = getContentResolver();
					ContentValues spokenUpdateValues = new ContentValues();
					spokenUpdateValues.put("greeting_name", greetingname);
					spokenUpdateValues.put("identity", identityId);
					spokenUpdateValues.put("attachment", path);
					spokenUpdateValues.put("create_time", createTime);
					spokenUpdateValues.put("duration", duration);
					spokenUpdateValues.put("deleted", flg_deleted);
					spokenUpdateValues.put("active", spokenActivateStatus);
					spokenUpdateValues.put("type", greetingType);

					if (contentResolver != null) {
						try {
							MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.GREETING_URI, spokenUpdateValues, "type=? AND identity=?", new String[]{String.valueOf(greetingType), String.valueOf(identityId)});
							SecureLog.info(LOG_TAG, "saveGreetingsData() - SpokenName is updated with new audio file: " + spokenUpdateValues);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Activation is only requested in edit mode; a newly inserted row is never
					// activated here.
					if(spokenActivateStatus){
						activateGreeting(slsNumber);
						SecureLog.info(LOG_TAG, "saveGreetingsData() - SpokenName is activated");
					}else{
						SecureLog.info(LOG_TAG, "saveGreetingsData() - SpokenName is not activated");
					}

			} else {

				ContentResolver contentResolver = getContentResolver();
					ContentValues customUpdateValues = new ContentValues();
					customUpdateValues.put("greeting_name", greetingname);
					customUpdateValues.put("attachment", path);
					customUpdateValues.put("create_time", createTime);
					customUpdateValues.put("duration", duration);
					customUpdateValues.put("deleted", flg_deleted);
					customUpdateValues.put("active", flg_active);
					customUpdateValues.put("type", greetingType);

					if (contentResolver != null) {
						try {
							// A uid of 0 means none was passed in the intent, so the row is
							// matched by its _id instead.
							if (greetingEditUid != 0) {
								MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.GREETING_URI, customUpdateValues,
										"uid=? AND identity=?",
										new String[]{String.valueOf(greetingEditUid), String.valueOf(identityId)});
							} else {
								MAMContentResolverManagement.update(contentResolver, VVMContentProvider.UriContract.GREETING_URI, customUpdateValues,
										"_id=? AND identity=?",
										new String[]{String.valueOf(greetingEditId), String.valueOf(identityId)});
							}

							SecureLog.info(LOG_TAG, "saveGreetingsData() - Custom_Greeting is updated with new Audio file: " + customUpdateValues);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				if(flg_active){
					activateGreeting(slsNumber);
					SecureLog.info(LOG_TAG, "saveGreetingsData() - CustomGreeting is activated");
				}else{
					SecureLog.info(LOG_TAG, "saveGreetingsData() - CustomGreeting is not activated");
				}

			}
		}

	}
	
	/**
	 * Must run after initViews, because it writes to the name field, and it ends by calling
	 * prepareGreetingState. It reads the edit ids, the activation flags and the caller tag from
	 * the intent, and loads the greeting row by _id. The caller tag then decides the mode and
	 * type.
	 */
	private void readIntentData() {
		String editFlag = getIntent().getStringExtra("SENDER_OF_INTENT");
        greetingEditId = getIntent().getIntExtra("GreetingEditID", 0);
        greetingEditUid = getIntent().getIntExtra("GreetingEditUID", 0);
		editActive = getIntent().getBooleanExtra("GreetingEditActive", false);
		spokenActivateStatus = getIntent().getBooleanExtra("spoeknActivateStatus", false);

		// With no GreetingEditID extra, the id falls back to the spokenActiveEditID extra; if both
		// are missing, the query below looks for _id 0.
		if(greetingEditId == 0){
			greetingEditId = getIntent().getIntExtra("spokenActiveEditID",0);
		}
		String greetType = getIntent().getStringExtra("greetingtype");

		if (greetType!= null){
			greetingNameInput.setHint(greetType);
			greetingNameInput.setTypeface(Typeface.DEFAULT_BOLD);
			greetingNameInput.setEnabled(false);
		}

		if (greetingCursor == null) {
			greetingCursor = MAMContentResolverManagement.query(getApplicationContext().getContentResolver(), VVMContentProvider.UriContract.GREETING_URI, null,
					"_id=?", new String[]{String.valueOf(greetingEditId)}, null);
			SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Cursor Value" + greetingCursor);
		} else {
			SecureLog.debug(LOG_TAG, "setAllDataFromPreviousActivity() - Cursor value is not null");
		}

		String greetingNameFromDB = null;
		SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Caller bundle value " + editFlag);

		Bundle bundle = getIntent().getExtras();

		try {
			if (greetingCursor != null && greetingCursor.getCount() > 0) {

				// When several rows match, the loop keeps the values of the last row.
				while (greetingCursor.moveToNext()) {
					greetingNameFromDB = greetingCursor.getString(greetingCursor.getColumnIndex("greeting_name"));
					greetingFilePath = greetingCursor.getString(greetingCursor.getColumnIndex("attachment"));
					greetingDuration = greetingCursor.getInt(greetingCursor.getColumnIndex("duration"));
					greetingType = greetingCursor.getInt(greetingCursor.getColumnIndex("type"));
					SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Greeting Name: " + greetingNameFromDB + "" + greetingFilePath + "" + greetingDuration + "" + greetingType);
				}
			} else {
				if (greetingCursor != null) {
					greetingCursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Coming from the list adapter means edit mode, with the stored name put into the field.
		// The greeting type stays as read from the cursor.
		if (editFlag.equals("GreetingsListAdapter")) {
			SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Edit the Greeting");
			if (bundle != null) {
				greetingMode = GreetingUtils.GreetingMode.EDITGREETING;
				/*greeting name read from the cursor is shown in the edit text*/
				if(greetingNameFromDB!=null) {
					greetingNameInput.setText(greetingNameFromDB);
					SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Get Greeting Name: " + greetingNameFromDB);
				}
			}

		} else if (editFlag.equals("GreetingsActivity")) {
			SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - User pressed Add New Greeting");
			if (bundle != null) {
				greetingMode = GreetingUtils.GreetingMode.NEWGREETING;
				greetingType = getIntent().getIntExtra("GREETING_TYPE__INTENT", 0);
				SecureLog.debug(LOG_TAG, "GreetingType is: " + greetingType);
			}

			// For a first custom greeting (count 0), the hint becomes the default name followed by
			// " 1"; once any custom greeting exists, a generic "enter name" hint is shown instead.
			if (greetingType == 2) {
				// Fetch the greeting count from database
				int customGreetingCount =  greetingCounter.countGreetings(2, identityId);
				if(customGreetingCount == 0){
					//edit text underscore hint text
					greetingNameInput.setHint(getResources().getString(R.string.str_hint_default_custom_greeting_name) + " " + (customGreetingCount + 1));
				}else{
					//edit text underscore hint text
					greetingNameInput.setHint(getResources().getString(R.string.enter_greeting_name));
				}

			}

		}

		// The spoken-name path ignores the cursor's attachment and reads the type-1 attachment for
		// this identity from the database.
		if(editFlag.equals("EditCustomTag")) {
			SecureLog.info(LOG_TAG, "setAllDataFromPreviousActivity() - Edit the Greeting");
			if (bundle != null) {
				greetingMode = GreetingUtils.GreetingMode.EDITGREETING;
				greetingType = getIntent().getIntExtra("GREETING_TYPE__INTENT", 0);
				/*spoken name attachment is read from the database and the spoken name hint is shown*/
				greetingFilePath = dataHelper.getGreetingAttachment(1, identityId);
				greetingNameInput.setHint(getString(R.string.str_spoken_name));
				greetingNameInput.setEnabled(false);
			}

		}
		prepareGreetingState(greetingCursor, greetingFilePath, greetingType);
	}

	/**
	 * Looks up every view the other methods touch, so it has to run before bindClickListeners and
	 * readIntentData.
	 */
	private void initViews() {
		recordingPanel = (LinearLayout)findViewById(R.id.greeting_recorder_panel);
		rootLayout = (RelativeLayout)findViewById(R.id.add_greeting_root);
		recordButton = (ImageView)findViewById(R.id.play_record_btn);
		stopButton = (ImageView)findViewById(R.id.stop_record_btn);
		playPauseButton = (ImageView)findViewById(R.id.play_pause_btn);
		statusText = (TextView)findViewById(R.id.record_status_text);
		playbackPanel = (FrameLayout)findViewById(R.id.greeting_playback_panel);
		greetingNameInput = (EditText)findViewById(R.id.greeting_name_field);
		recordProgressBar = (SeekBar)findViewById(R.id.record_progress_bar);
		playbackSeekBar = (SeekBar)findViewById(R.id.playback_progress);
		timeLabel = (TextView)findViewById(R.id.time_label);


		rootLayout.setVisibility(View.VISIBLE);
		timeLabel.setVisibility(View.VISIBLE);
	}

	private void bindClickListeners() {
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing record always switches the UI to recording mode first. If anything has
				// already been recorded or played, the user is asked before the old file is
				// replaced. An existing player is stopped before recording starts.
				recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				recordProgressBar.setVisibility(View.VISIBLE);
				playbackSeekBar.setVisibility(View.GONE);
                playbackActive = false;

				SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - isRecordingGreetingFirstTime:" + isFirstRecording);
				if (greetingPlayer == null) {
					if (!isFirstRecording) {
						confirmRerecord();
					} else {
						startRecording(maxGreetingDuration);
					}
				} else {
					stopPlayback();
					if(!isFirstRecording) {
						confirmRerecord();
					}else{
						startRecording(maxGreetingDuration);
					}
				}
				SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - Maximum Greeting/spoken duration is :" + maxGreetingDuration);
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - stopRecordGreeting button clicked");
				// The caller and greeting type are read here only for the log line.
				String caller = getIntent().getStringExtra("SENDER_OF_INTENT");
				SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - Caller status is:" + caller + "    Greeting type is: " + greetingType);
                recordButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				playbackPanel.setVisibility(View.VISIBLE);
				stopRecording();
                playbackActive = false;
			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - play & pause button clicked");
				recordProgressBar.setVisibility(View.GONE);
				playbackSeekBar.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				// Any recording in progress is stopped before playback starts. stopRecording also
				// marks the session as no longer first, so a later press of record asks for
				// confirmation.
				stopRecording();
				if (!greetingPlaying) {
					SecureLog.info(LOG_TAG, "setOnClickListenerForWidgets() - Ready to play greeting/spoken");
					recordButton.setEnabled(false);
					recordButton.setImageResource(R.drawable.button_record_off);
					startPlayback();
				} else {
					String logText;
					try {
						if (greetingPlayer != null) {
							if (greetingPlayer.isPlaying()) {
								recordButton.setEnabled(true);
								recordButton.setImageResource(R.drawable.button_record);
								pausePlayback();
								logText = "setOnClickListenerForWidgets() - Greeting pause button clicked";
								SecureLog.info(LOG_TAG, logText);
							} else {
								SecureLog.debug(LOG_TAG, "setOnClickListenerForWidgets() - There is no audio file");
							}
						} else {
							SecureLog.debug(LOG_TAG, "setOnClickListenerForWidgets() - Audio player is null");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Every recording writes to a new file from GreetingUtils.createRecordingFile, and
	 * greetingFilePath now points at it, even if recording later fails. Pending progress ticks are
	 * removed so that only one update task runs.
	 */
	private void startRecording(int duration) {
		SecureLog.info(LOG_TAG, "startRecordGreeting()");
		statusText.setText(getResources().getString(R.string.str_record_progress_status));
		this.maxGreetingDuration = duration;
		greetingFilePath = GreetingUtils.createRecordingFile(getApplicationContext(), "Greetings");

		if (uiHandler != null) {
			uiHandler.removeCallbacks(updateRecorderTimeTask);
			uiHandler.removeCallbacks(playbackProgressTask);
		}

		recorder = new MAMMediaRecorder();
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {

				// When the limit is reached, the recorder is stopped and released here. Because
				// recorder is set to null, a later stopRecording skips its recorder branch.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					try {
						recorder.stop();
						recorder.release();
						recorder = null;
						uiHandler.removeCallbacks(updateRecorderTimeTask);
						isFirstRecording = false;
						recordButton.setVisibility(View.VISIBLE);
						stopButton.setVisibility(View.GONE);
						isRecording = false;
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					SecureLog.info(LOG_TAG, "startRecordGreeting() - Recording greeting/spoken reached max duration");
				}
			}
		});

		// MediaRecorder needs the audio source set before the output format, and both before the
		// encoder, output file and prepare(); that is why these calls come first.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		}

		recorder.setMaxDuration(maxGreetingDuration);
		// The sampling rate and bit rate come from the Utils fields named here; only the limit
		// comes from this activity.
		recorder.setAudioSamplingRate(Utils.maxRecordSize);
		recorder.setAudioEncodingBitRate(Utils.recordSizeThreshold);
		recorder.setOutputFile(greetingFilePath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			recordStartTime = 0;
			recordElapsed = 0;
			// recordStartTime drives the progress task. recordElapsed is stamped after prepare(),
			// so that prepare time is left out of the length that stopRecording computes.
			recordStartTime = System.currentTimeMillis();
			recorder.prepare();
			recordElapsed = System.currentTimeMillis();
			recorder.start();
			recordProgressBar.setProgress(0);
			isRecording = true;
			uiHandler.postDelayed(updateRecorderTimeTask, 100);
		} catch (IOException e) {
			SecureLog.debug(LOG_TAG, "startRecordGreeting() - Exception: " + e.toString());
			recorder.release();
			recorder = null;
			recordButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Assumes greetingPlayer is non-null. After reset() the player needs a new data source, which
	 * startPlayback always provides by creating a new one.
	 */
	private void stopPlayback() {
		SecureLog.info(LOG_TAG, "stopPlayGreeting()");
		playPauseButton.setImageResource(R.drawable.button_play);
		greetingPlayer.seekTo(0);
		greetingPlaying = false;
		playbackPosition = 0;
		greetingPlayer.reset();
		playerDuration = 0;
		uiHandler.removeCallbacks(null);
		playbackSeekBar.setProgress(0);
		timeLabel.setText("00:00");
		SecureLog.info(LOG_TAG, "stopPlayGreeting() - Stopped playing greeting/spoken name");
	}

	/**
	 * Safe to call when nothing is recording: the recorder branch is skipped, but the status text,
	 * recordElapsed and isFirstRecording are still updated.
	 */
	private void stopRecording() {
		statusText.setText(getResources().getString(R.string.str_record_stop_status));
		recordElapsed = System.currentTimeMillis() - recordElapsed;
		SecureLog.debug(LOG_TAG, "stopRecordingGreeting() - length: " + recordElapsed);

		if (recorder != null) {
			// stop() throws a RuntimeException when nothing was captured, for example on a very
			// short recording; the exception is logged and the recorder is still reset and
			// released.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				SecureLog.error(LOG_TAG, "stopRecordingGreeting() - Exception: " + e.toString());
			}
			recorder.reset();
			recorder.release();
			recordProgressBar.setProgress(100);

			recorder = null;
			isRecording = false;
			uiHandler.removeCallbacks(playbackProgressTask);
			uiHandler.removeCallbacks(updateRecorderTimeTask);
		}

		isFirstRecording = false;
	}

	/**
	 * Does not call the service directly: it enqueues an activate request for greetingEditId with
	 * ImapInterfaceService, which carries out the IMAP work later.
	 */
	public void activateGreeting(String sls_number){
		Intent imapIntent = new Intent(this, ImapInterfaceService.class);
		imapIntent.putExtra("slsNumber", sls_number);
		imapIntent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());
		Bundle messageData = new Bundle();
		messageData.putInt("ID", greetingEditId);
		messageData.putBoolean("ActivateGreeting",true);
		messageData.putBoolean("DeactivateGreeting",false);
		imapIntent.putExtras(messageData);
		ImapInterfaceService.enqueueImapWork(this,imapIntent);
		SecureLog.info(LOG_TAG, "Activated greeting/spoken name");
	}

    /**
     * Shown from the save menu when a recording is not accepted for saving. The dialog cannot be
     * cancelled, so the user must either record again or leave the screen without saving.
     */
    public void showDiscardDialog() {
		SecureLog.info(LOG_TAG, "discardOrRerecordGreeting() is called");
		AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(AddNewGreetingsActivity.this);
		alertDialogBuilder.setMessage(getResources().getString(R.string.str_dialog_rerecrd_msg_switch_off));
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.record_greet_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Goes back to the recording controls and records again
                recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				recordProgressBar.setVisibility(View.VISIBLE);
				playbackSeekBar.setVisibility(View.GONE);
				playbackPanel.setVisibility(View.GONE);
                isFirstRecording = false;
                // isFirstRecording is set to false first, so a later press of record still asks
                // for confirmation.
                startRecording(maxGreetingDuration);
            }
		});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.discard_greet_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Dismisses the dialog and finishes the activity
				dialog.dismiss();
				finish();
			}
		});

		dialog = alertDialogBuilder.create();
		dialog.show();
	}

	/**
	 * Stores the cursor, path and type, then branches on greetingMode. Edit mode picks the limit
	 * by type and plays the existing file right away; new mode clears the path and only shows the
	 * recording panel. A type other than 0, 1 or 2 matches no case, so maxGreetingDuration keeps
	 * its previous value.
	 */
	public void prepareGreetingState(Cursor cursor, String filepath, int greetingType) {
		greetingCursor = cursor;
		greetingFilePath = filepath;
		this.greetingType = greetingType;
		SecureLog.info(LOG_TAG, "greetingEditOrRecordNewGreeting() - CursorInformation" + cursor + ".." + filepath + "..." + greetingDuration + "..." + greetingType);
		if (greetingMode == GreetingUtils.GreetingMode.EDITGREETING) {
			editModeActive = true;
			// A stored duration below 1000 is multiplied by 1000; for example, 45 becomes 45000.
			// Values of 1000 or more are kept as they are.
			if (greetingDuration < 1000) {
				greetingDuration = greetingDuration * 1000;
			}
			switch (greetingType) {
				case 1:
					maxGreetingDuration = 4300;
					playExistingGreeting(filepath, maxGreetingDuration);
					break;
				case 2:
				case 0:
					maxGreetingDuration = 60300;
					playExistingGreeting(filepath, maxGreetingDuration);
					break;
			}
		} else if (greetingMode == GreetingUtils.GreetingMode.NEWGREETING) {

			SecureLog.info(LOG_TAG, "greetingEditOrRecordNewGreeting() - Recording new greeting :");
			// Clearing the path means saving without recording hits the "provide valid audio"
			// toast.
			greetingFilePath = null;
			switch (greetingType) {
				case 1:
					maxGreetingDuration = 4300;
					prepareNewRecording(maxGreetingDuration, 0, greetingType);
					break;
				case 2:
				case 0:
					maxGreetingDuration = 60300;
					prepareNewRecording(maxGreetingDuration, 0, greetingType);
					break;
			}
		}
	}

	/**
	 * Non-cancellable. Yes records over the existing file with the current limit; No restores the
	 * record button and leaves the existing file in place.
	 */
	public void confirmRerecord() {
		SecureLog.info(LOG_TAG, "rerecordGreetingOrSpokenname() is started");
		AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(AddNewGreetingsActivity.this);
		alertDialogBuilder.setMessage(getResources().getString(R.string.str_dialog_rerecrd_msg));
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Hides the playback panel and records again
				playbackPanel.setVisibility(View.GONE);
				startRecording(maxGreetingDuration);
			}
		});

		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Dismisses the dialog and restores the record button
				dialog.dismiss();
				recordButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
			}
		});

		dialog = alertDialogBuilder.create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_new_greeting_menu, menu);
		return true;
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is applied
		// when logging is disabled and either MMS is enabled, or the app is in the foreground and
		// the keyguard is not locked.
		if(SecureLog.isDisabled()) {
			if (VvmApp.getConfig().isMmsEnabled())
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		if(SecureLog.isDisabled()) {
			if (VvmApp.getConfig().isAppInForeground() && !VvmApp.getConfig().isKeyguardLocked(this))
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_add_new_greeting);

		appBarLayout = findViewById(R.id.appbar);
		appBarLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));

        legacyToolbar = findViewById(R.id.toolbar);
        modernToolbar = findViewById(R.id.modern_tool_bar);
		// Any non-zero editOrNewGreeting extra gives the edit title; 0 or a missing extra gives
		// the new-greeting title.
		int mCurrentIntentType = getIntent().getIntExtra("editOrNewGreeting", 0);
		if(!VvmApp.getConfig().getAppTheme()){
			legacyToolbar.setVisibility(View.VISIBLE);
			modernToolbar.setVisibility(View.GONE);
			setSupportActionBar(legacyToolbar);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			if(mCurrentIntentType!=0){
				legacyToolbar.setTitle(getResources().getString( R.string.title_greeting_edit));
			}else{
				legacyToolbar.setTitle(getResources().getString( R.string.title_greeting_new));
			}
		} else {
			modernToolbar.setVisibility(View.VISIBLE);
			legacyToolbar.setVisibility(View.GONE);
			setSupportActionBar(modernToolbar);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			if(mCurrentIntentType!=0){
				modernToolbar.setTitle(getResources().getString( R.string.title_greeting_edit));
			}else{
				modernToolbar.setTitle(getResources().getString( R.string.title_greeting_new));
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Defaults to -1 when the extra is missing; every provider query and update filters on
		// this identity.
		identityId = getIntent().getLongExtra("IdentityId", -1);
		slsNumber = getIntent().getStringExtra("SLSNumber");
		SecureLog.infoStrict(LOG_TAG, "onCreate() - current_Identity: " + identityId + "   slsNumber: " + slsNumber);

		greetingCounter = new GreetingDatabase(this);
		// The handler must exist before readIntentData, because edit mode starts playback at once
		// and posts progress ticks to it.
		uiHandler = new Handler();
		dataHelper = new GreetingDatabase(this);
		initViews();
		bindClickListeners();
		readIntentData();

    }

	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();

		if (greetingCursor != null) {
			greetingCursor.close();
		}
		// The recorder reference is only dropped here; releasing it is left to stopRecording and
		// the max-duration listener.
		recorder = null;
		if (greetingPlayer != null) {
			greetingPlayer.release();
		}
		greetingPlayer = null;
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();
		String logText;
		logText = "OnPause Called..";
		SecureLog.info(LOG_TAG, logText);

		// The resume position is reset to 0, so playback after returning to the screen starts from
		// the beginning.
		if (greetingPlayer != null) {
			greetingPlaying = false;
			playbackPosition = 0;
			greetingPlayer.pause();
			greetingPlayer.reset();
			playerDuration = 0;
			uiHandler.removeCallbacks(playbackProgressTask);
		}

		// A recording in progress is finished when the activity pauses, so the file so far is kept
		// and the UI returns to the record button.
		if (recorder != null) {
			logText = "Greeting is recording so make this time to stop recording greeting";
			SecureLog.info(LOG_TAG, logText);
			recordButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
			stopRecording();
			playbackActive = false;
		}

	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		String logText = "OnResume()";
		SecureLog.info(LOG_TAG, logText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		String logText;
		Toast finishToast;
		int duration;
		long createTime;
		int customGreetingCount;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}else if (id == R.id.menu_save_greeting) {
			/*If recoding is not ended tah time recording should be go for stop*/
			long recordStopTime = System.currentTimeMillis();
			recordElapsed = recordStopTime - recordElapsed;

			// A recording still running at save time is stopped here so that its file is complete
			// before its duration is read.
			if (isRecording) {
				recorder.stop();
				recorder.release();
				recorder = null;
				isRecording = false;
				uiHandler.removeCallbacks(updateRecorderTimeTask);
			}

			if (greetingPlayer != null) {
				stopPlayback();
			}
			/*Make greeting name from edit text value retrive*/
			if(greetingType == 1) {
				greetingName = "SpokenName";
			}else {
				greetingName = greetingNameInput.getText().toString();
			}

			logText = "onOptionsItemSelected() - Greeting Name: " + greetingName.length();
			SecureLog.info(LOG_TAG, logText);

			// An empty name is replaced only while the identity has no custom greetings; the new
			// name is the default text followed by " 1". Otherwise the name stays empty and the
			// save ends with the "enter greeting name" toast.
			if (greetingName.length() <= 0) {
				//Fetch the custom greeting count from database and make a default greeting name for custom greeting
				customGreetingCount = greetingCounter.countGreetings(2, identityId);
				logText = "onOptionsItemSelected() - CustomGreetingCount: " + customGreetingCount;
				SecureLog.info(LOG_TAG, logText);

				if(customGreetingCount == 0){
					greetingNameInput.setText(getResources().getString(R.string.str_hint_default_custom_greeting_name) + " " + (customGreetingCount + 1));
					greetingName = greetingNameInput.getText().toString();
				}
			}


			createTime = System.currentTimeMillis();

			// Duration of the recorded file, read from its metadata
			try {
				if (greetingFilePath != null) {
					Uri uri = Uri.parse(greetingFilePath);
                    MediaMetadataRetriever mMIR = new MAMMediaMetadataRetriever();
                    mMIR.setDataSource(this, uri);
					// The metadata duration is a string in milliseconds. A null path or any
					// failure while reading it gives 0, which a custom greeting then fails in the
					// length check below.
					duration = Integer.parseInt(mMIR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					mMIR.release();
				} else {
					duration = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				duration = 0;
			}
            deleted = false;
			logText = "onOptionsItemSelected() - file duration: " + duration;
			SecureLog.info(LOG_TAG, logText);
            try {
                if (greetingName != null && greetingName.length() > 0) {

                    if (greetingFilePath != null && greetingFilePath.length() > 0) {
                        // A custom greeting (type 2) needs more than 4000 ms to be saved, and a
                        // spoken name (type 1) is saved at any length. Anything else, such as a
                        // 3500 ms custom greeting or any type-0 greeting, opens the discard dialog
                        // and keeps the activity open.
                        if (duration > 4000 && greetingType == 2) {
                            saveGreetingsData(greetingFilePath, greetingName, createTime, duration, deleted, editActive, greetingType, editModeActive);
                        } else {
                            if (greetingType == 1) {
                                saveGreetingsData(greetingFilePath, greetingName, createTime, duration, deleted, editActive, greetingType, editModeActive);
                            } else {
                                showDiscardDialog();
                                return true;
                            }
                        }
                        finish();
                        return true;
                    } else {
                        finishToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_provide_valid_audio), Toast.LENGTH_LONG);
                    }

                } else {
                    finishToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_greeting_name), Toast.LENGTH_LONG);
                }
                finishToast.show();
            }catch (Exception ex) {
                ex.printStackTrace();
			}
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
}
