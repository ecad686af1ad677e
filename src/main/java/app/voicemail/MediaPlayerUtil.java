/*
 * Three play methods each call reset, then build a new player for a file path, choose the audio
 * stream and speaker routing, prepare synchronously, start at the bar's current progress when a
 * bar is given, and post an updater that refreshes the bar and remaining-time label every 100 ms
 * on the shared handler. Completion listeners rewind the views, stop the updaters and may
 * broadcast a completion intent, while seek-bar listeners suspend updates during a drag and seek
 * on release. pause, stop, release, stopAndReset and reset end playback at different depths, and
 * reset and stopUpdates release the wake lock.
 */
package app.voicemail;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.microsoft.intune.mam.client.media.MAMMediaPlayer;
import com.sydera.myids_vvm.ui.view.InboxListItemView;

import app.log.SecureLog;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.core.res.AppResources;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Plays one audio file at a time and keeps a seek bar or progress bar and a remaining-time label
 * in step with it. getInstance hands out one shared instance, so its views, handler and wake lock
 * are shared like the static player, position, duration and isPlaying.
 */
public class MediaPlayerUtil {

    public static final String TAG = "MediaPlayerUtil";
    private static MediaPlayerUtil instance;
    /**
     * Set to a new player by each play method and to null by reset and release; both updaters stop
     * rescheduling once it is null.
     */
    public static MediaPlayer player = null;
    private SeekBar seekBar;
    private ImageView imageView;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance; every updater post and removal goes through it.
     */
    private Handler handler = new Handler();
    private CheckBox checkBox;
    private TextView timeView;
    /**
     * Shared by the play methods, updaters and seek listeners: duration is the prepared length in
     * milliseconds and currentPosition the last known position, and reset zeroes both.
     */
    private static int currentPosition, duration;
    /**
     * Set true only by playWithBluetooth and cleared by its completion listener and by reset; the
     * other play methods leave it unchanged.
     */
    public static boolean isPlaying = false;
    private Context context;
    private ProgressBar progressBar;
    private TextView statusView;

    /**
     * Static and kept across calls, so when the greeting-type preference is neither "0" nor "1"
     * the previous choice is reused, starting from speaker.
     */
    private static boolean useHeadphone = false;
    /**
     * Written by restartWithMode; package-visible, so other classes in this package can read it.
     */
    static boolean bluetoothMode = false;
    private String savedPath;

    /**
     * Reads the player position into the seek bar and shows the time left as minutes and
     * zero-padded seconds, then reposts itself after 100 ms; once player is null it stops
     * reposting, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            try {
                if (player != null) {
                    currentPosition = player.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    // Example: duration 75000 and position 10000 leave 65000 ms, shown as 1 minute
                    // and 65 - 60 = 5 seconds, so "1:05".
                    long timeInMillis = duration - currentPosition;

                    timeView.setText(String.format("%d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(timeInMillis),
                            TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis))
                    ));

                    handler.postDelayed(this, 100);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading the player or updating the views goes through reset,
                // which nulls player so the loop is not continued.
                reset();
            }
        }
    };

    /**
     * Loop for the progress-bar path: the bar may be null but timeView must be set, and unlike
     * progressUpdater it catches nothing. With no player it calls stopUpdates, which also releases
     * the wake lock.
     */
    private Runnable progressBarUpdater = new Runnable() {
        public void run() {
            if (player != null) {
                currentPosition = player.getCurrentPosition();
                if (progressBar != null) {
                    progressBar.setProgress(currentPosition);
                }
                long timeInMillis = duration - currentPosition;

                timeView.setText(String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeInMillis),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis))
                ));

                handler.postDelayed(this, 100);
            } else {
                stopUpdates();
            }
        }
    };
    /**
     * Both are created when the single instance is built, from the application context rather than
     * a caller's; playWithCheckBox and playWithProgressBar acquire the lock, and reset and
     * stopUpdates release it.
     */
    PowerManager powerManager = (PowerManager) VvmApp.getContext().getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(128,
            "MediaPlayer:Play/Pause");

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MediaPlayerUtil() {
    }

    /**
     * The first call creates the instance and later calls return the same one, so every caller
     * shares its views, handler and wake lock.
     */
    public static MediaPlayerUtil getInstance() {
        if (instance == null) {
            instance = new MediaPlayerUtil();
        }
        return instance;
    }

    /**
     * Sends action "Player_Completion" with the status under "COMPLETED_PLAYING" through the
     * context stored by the last play method, so it has to run before reset clears that context;
     * failures are only printed.
     */
    private void sendCompletionBroadcast(String status) {
        try {
            //initialise intent
            Intent intent = new Intent();
            //put message
            intent.putExtra("COMPLETED_PLAYING", status);
            //action string to identify by intent filter
            intent.setAction("Player_Completion");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the player and its position; only the updaters stop and the wake lock is released.
     * Does nothing when no player exists.
     */
    public void pause() {
        if (player != null) {
            player.pause();
            stopUpdates();
        }
    }

    /**
     * Plays the file at path with a seek bar, a time label and an image or a check box. The
     * greeting-type preference picks the route: "0" uses the speaker, "1" uses the voice-call
     * stream with speakerphone off.
     */
    public void playWithCheckBox(String path, Context context, SeekBar seek, TextView timeTV, View img, CheckBox cb) {
        // Releases any earlier player and clears the shared views before the new ones are stored,
        // so only one file plays at a time.
        reset();
        player = new MAMMediaPlayer();
        // Held while playing and released by stopUpdates on completion, pause or a seek-bar drag,
        // or by reset.
        wakeLock.acquire();
        this.context = context;
        seekBar = seek;
        timeView = timeTV;
        // img must be an ImageView or null, otherwise this cast throws.
        imageView = (ImageView) img;
        checkBox = cb;

        if (player != null) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ResourcePrefs mPrefs = new ResourcePrefs();
            String defaultAudio;
            defaultAudio = mPrefs.getGreetingType();

            if (defaultAudio.equals("0")) {
                // speaker on
                useHeadphone = false;
            } else if (defaultAudio.equals("1")) {
                // headphone
                useHeadphone = true;
            } else {
                SecureLog.info(TAG, "wrong default audio value in shared prefs");
            }

            // When both img and cb are null the new player stays unprepared and no updater is
            // posted.
            if (imageView != null || checkBox != null) {

                try {

                    Uri myUri = Uri.parse("file://" + path);
                    SecureLog.debug("path", ":" + path);

                    // The voice-call stream with speakerphone off keeps the sound off the
                    // loudspeaker; the other branch plays the music stream through the
                    // speakerphone.
                    if (useHeadphone) {
                        // speaker off
                        SecureLog.debug("Speaker off", "........................");
                        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        SecureLog.debug("Speaker on", "........................");
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        audioManager.setSpeakerphoneOn(true);
                    }

                    player.setDataSource(this.context, myUri);
                    // prepare is synchronous, so the duration is known before it becomes the seek
                    // bar's maximum.
                    player.prepare();
                    duration = player.getDuration();
                    SecureLog.debug(TAG, "final time in play : " + duration);
                    seekBar.setMax(duration);
                    // Playback starts where the seek bar already sits: a bar left at 30000 starts
                    // the audio 30 seconds in.
                    currentPosition = seekBar.getProgress();
                    player.seekTo(currentPosition);
                    player.start();
                    seekBar.setProgress(currentPosition);

                    // The listener leaves the player loaded; it resets the icon, bar and label and
                    // broadcasts completion only when an image is set, and it always stops the
                    // updates.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            try {
                                if (imageView != null) {

                                    // reset may have cleared context before completion fires, so
                                    // the icon is only swapped while a context is stored.
                                    if (MediaPlayerUtil.this.context != null) {
                                        //Image for normal pressed view
                                        imageView.setImageDrawable(MediaPlayerUtil.this.context.getResources().getDrawable(AppResources.DrawableIds.ic_play));
                                    }
                                    seekBar.setProgress(0);
                                    timeView.setText("0:00");

                                    sendCompletionBroadcast("greeting playing is completed");
                                }
                                stopUpdates();
                            } catch (Exception e) {
                                SecureLog.error(TAG, " Exception : " + e.getMessage());
                            }
                        }
                    });


                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        }

                        // Updates stop while the user drags, so the updater does not pull the
                        // thumb back to the playing position.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar1) {
                            stopUpdates();

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            // stopUpdates runs first so that only one updater loop is queued after
                            // the player jumps to the thumb position and the 100 ms updater is
                            // posted again.
                            stopUpdates();
                            try {
                                currentPosition = seekBar.getProgress();
                                if (player != null) {
                                    player.seekTo(currentPosition);
                                }
                                handler.postDelayed(progressUpdater, 100);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    reset();
                }
                // Posted even after a failure; by then reset has nulled player, so the first run
                // does nothing and the loop ends.
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    /**
     * Like playWithCheckBox, but it needs an image, takes no wake lock and sets isPlaying. When
     * the config reports a tablet, the headphone preference routes audio over Bluetooth SCO in
     * call mode and the speaker preference turns SCO off; restartWithMode calls this after setting
     * bluetoothMode.
     */
    public void playWithBluetooth(String path, Context context, SeekBar seek, TextView timeTV, View img) {
        SecureLog.info(TAG, "Bluetooth connection status: " + VvmApp.getConfig().isTablet());
        reset();
        player = new MAMMediaPlayer();
        this.context = context;
        seekBar = seek;
        timeView = timeTV;
        imageView = (ImageView) img;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ResourcePrefs mPrefs = new ResourcePrefs();
        String defaultAudio;
        defaultAudio = mPrefs.getGreetingType();

        if (player != null) {
            if (defaultAudio.equals("0")) {
                // speaker on
                useHeadphone = false;
            } else if (defaultAudio.equals("1")) {
                // headphone
                useHeadphone = true;
            } else {
                SecureLog.info(TAG, "wrong default audio value in shared prefs");
            }

            if (imageView != null) {

                try {

                    Uri myUri = Uri.parse("file://" + path);
                    SecureLog.debug("path", ":" + path);

                    if (useHeadphone) {
                        // speaker off
                        SecureLog.debug("Speaker off", "........................");
                        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        SecureLog.debug(TAG, "Preference is to use headphone");
                        // On a tablet the voice-call stream goes out through Bluetooth SCO with
                        // the audio mode set to in-call; otherwise only the speakerphone is turned
                        // off.
                        if (VvmApp.getConfig().isTablet()) {
                            audioManager.setBluetoothScoOn(true);
                            audioManager.startBluetoothSco();
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                        } else
                            audioManager.setSpeakerphoneOn(false);
                    } else {
                        SecureLog.debug("Speaker on", "........................");
                        // The speaker route first raises the music stream to its maximum volume,
                        // with no flags.
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        SecureLog.debug(TAG, "Preference is to use speaker");

                        // On a tablet the stream is switched back to voice call and SCO is stopped
                        // before the speakerphone is turned on.
                        if (VvmApp.getConfig().isTablet()) {
                            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                        }
                        audioManager.setSpeakerphoneOn(true);
                    }

                    player.setDataSource(this.context, myUri);
                    player.prepare();
                    duration = player.getDuration();
                    SecureLog.debug(TAG, "final time in play : " + duration);
                    seekBar.setMax(duration);
                    currentPosition = seekBar.getProgress();
                    player.seekTo(currentPosition);
                    player.start();
                    // Only this play path marks isPlaying; the completion listener below clears
                    // it.
                    isPlaying = true;
                    seekBar.setProgress(currentPosition);

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            if (imageView != null) {

                                //Image for normal pressed view
                                imageView.setImageDrawable(MediaPlayerUtil.this.context.getResources().getDrawable(AppResources.DrawableIds.ic_play));

                                seekBar.setProgress(0);
                                timeView.setText("0:00");
                                isPlaying = false;
                                sendCompletionBroadcast("greeting playing is completed");

                            }
                            // Undoes the tablet SCO routing if it is still on, returning the audio
                            // mode to normal after playback.
                            if (audioManager.isBluetoothScoOn()) {
                                audioManager.setBluetoothScoOn(false);
                                audioManager.stopBluetoothSco();
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                            }
                            stopUpdates();
                        }
                    });

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar1) {
                            stopUpdates();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar1) {
                            stopUpdates();
                            try {
                                currentPosition = seekBar1.getProgress();

                                if (player != null) {
                                    player.seekTo(currentPosition);
                                }
                                handler.postDelayed(progressUpdater, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure here is only printed and the player is kept, so the updater below
                    // is still posted.
                    e.printStackTrace();
                }
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }

    /**
     * Plays the file through the voice-call stream with speakerphone off, tracking it on an
     * optional progress bar and a remaining-time label. When the audio ends it hides timeTV, shows
     * statusTV, updates the inbox list item state and passes the file's folder to VoicemailFiles.
     */
    public void playWithProgressBar(String path, Context context, ProgressBar progressBar, TextView timeTV, TextView statusTV) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        reset();
        wakeLock.acquire();
        player = new MAMMediaPlayer();
        this.context = context;
        this.progressBar = progressBar;
        timeView = timeTV;
        statusView = statusTV;

        if (player != null) {

            try {
                String SCHEME_FILE = "file://";
                Uri myUri = Uri.parse(SCHEME_FILE + path);
                SecureLog.debug("path", ":" + path);
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                audioManager.setSpeakerphoneOn(false);
                player.setDataSource(this.context, myUri);
                player.prepare();
                duration = player.getDuration();
                SecureLog.debug(TAG, "final time in play : " + duration);

                // Without a progress bar, currentPosition stays at the 0 set by reset and playback
                // starts at the beginning; with a bar it starts at the bar's progress.
                if (this.progressBar != null) {
                    this.progressBar.setMax(duration);
                    currentPosition = this.progressBar.getProgress();
                }

                player.seekTo(currentPosition);
                player.start();
                if (this.progressBar != null) {
                    this.progressBar.setProgress(currentPosition);
                }

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // This method never sets imageView and reset keeps it, so its value comes
                        // from an earlier play call; both branches do the same work, so it does
                        // not change the outcome.
                        VvmUtil.attachmentPlaying = false;
                        if (imageView != null) {

                            if (MediaPlayerUtil.this.progressBar != null) {
                                MediaPlayerUtil.this.progressBar.setProgress(0);
                            }
                            InboxListItemView.refreshPending = false;

                            if (InboxListItemView.manager != null) {
                                InboxListItemView.manager.stop();
                            }
                            MediaPlayerUtil.this.timeView.setVisibility(View.INVISIBLE);
                            statusView.setVisibility(View.VISIBLE);
                            // Rewinds the loaded player so that a later start begins at 0.
                            if (player != null) {
                                player.seekTo(0);
                            }

                        } else {
                            if (MediaPlayerUtil.this.progressBar != null) {
                                MediaPlayerUtil.this.progressBar.setProgress(0);
                            }
                            InboxListItemView.refreshPending = false;
                            if (InboxListItemView.manager != null) {
                                InboxListItemView.manager.stop();
                            }
                            MediaPlayerUtil.this.timeView.setVisibility(View.INVISIBLE);
                            statusView.setVisibility(View.VISIBLE);
                            if (player != null) {
                                player.seekTo(0);
                            }
                        }
                        stopUpdates();
                        sendCompletionBroadcast("greeting playing is completed");

                        // getParent gives the folder that holds the played file, for example
                        // "/a/b/c.amr" gives "/a/b"; that folder is passed to
                        // VoicemailFiles.clearDecrypted once playback ends.
                        VoicemailFiles.clearDecrypted(new File(path).getParent());

                        stopUpdates();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bar updater ends itself through stopUpdates once player becomes null.
            handler.postDelayed(progressBarUpdater, 100);
        }

    }

    /**
     * Drops the views, position, duration and player reference, cancels both updaters and releases
     * the wake lock. imageView, checkBox and statusView are kept. The player is released before its
     * reference is dropped.
     */
    public void reset() {
        seekBar = null;
        progressBar = null;
        timeView = null;
        // With position and duration at 0, a play call with no bar to read from starts at the
        // beginning.
        currentPosition = duration = 0;
        if (player != null) {
            player.release();
        }
        player = null;
        context = null;
        isPlaying = false;
        // Both loops are removed, whichever play method started them.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(progressBarUpdater);
        }

        // isHeld covers the usual case; a release that still fails is only logged.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        } catch (Exception e) {
            SecureLog.debug(TAG, "Wake lock is not held, can not release : " + e.getMessage());
        }

    }

    /**
     * Ends progress tracking and releases the wake lock but keeps the player and views, so
     * completion, pause and seek-bar drags can all call it; removing a callback that is not queued
     * has no effect.
     */
    public void stopUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(progressBarUpdater);

        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        } catch (Exception e) {
            SecureLog.debug(TAG, "Wake lock is not held, can not release : " + e.getMessage());
        }
    }

    /**
     * Uses the application context instead of the stored field, which reset may have cleared, and
     * sends action "Player_Paused" with the status under "playing_paused".
     */
    public void sendPausedBroadcast(String status) {
        Context context = VvmApp.getContext();
        try {
            //initialise intent
            Intent intent = new Intent();
            //put message
            intent.putExtra("playing_paused", status);
            //action string to identify by intent filter
            intent.setAction("Player_Paused");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rewinds the seek bar when one is set, then releases the player and stops updates.
     */
    public void release() {
        try {
            if (player != null) {
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                player.pause();
                // The check box is unchecked so its state matches the stopped player.
                if (checkBox != null) {
                    checkBox.setChecked(false);
                }
                player.release();
                player = null;
            }
            // Runs whether or not a player existed, so the updaters and the wake lock are cleared
            // either way.
            stopUpdates();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and fully resets only when a player exists; with none it only logs isPlaying.
     */
    public void stopAndReset() {
        SecureLog.info(TAG, "isPlaying : " + isPlaying);
        if (player != null) {
            player.stop();
            reset();
        }

    }

    /**
     * Stops the player but keeps it, the views and the updaters; a stopped MediaPlayer must be
     * prepared again before it can start.
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Does nothing unless a player is loaded; otherwise it pauses, resets, stores bluetoothSt in
     * bluetoothMode and replays through playWithBluetooth with the new views. Playback resumes at
     * the progress of the seek bar passed in, so a bar at 12000 resumes 12 seconds in.
     */
    public void restartWithMode(String path, Context context, SeekBar seek, TextView timeTV, View img, boolean bluetoothSt) {
        if (player != null) {
            pause();
            reset();
            bluetoothMode = bluetoothSt;
            playWithBluetooth(path, context, seek, timeTV, img);
        }
    }

}
