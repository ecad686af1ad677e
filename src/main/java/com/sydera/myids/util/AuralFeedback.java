/*
 * Drives the app's call sounds, vibration and audio routing from one lazily created instance:
 * ringtone, ringback, waiting and DTMF tones, notification sounds, vibration patterns,
 * speakerphone and Bluetooth SCO switching, and audio focus. Incoming-call and notification
 * playback first resolve a tone URI and a vibration flag from the current identity's settings,
 * falling back to a bundled raw resource or the system default, and then play that tone with
 * ringtone or notification audio attributes. The ringtone, ringback and waiting tone each keep a
 * playing flag, so a second start or stop does nothing, and stopped tone generators are released
 * 200 ms later through the main-looper Handler. The inner VoipStream owns the call's audio mode,
 * voice-call focus and volume boost; setVoipStreamActive creates it after a 200 ms delay and ends
 * it, and ending it resumes music playback if music was active when it began.
 */
package com.sydera.myids.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.RingtoneUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.log.SecureLog;
import app.contact.Identity;
import app.sip.account.SipManager;

/**
 * Use getInstance rather than construction; the instance keeps the playing flags, the loaded URIs
 * and the live generators, so stop calls only work on the same instance that started the sound.
 */
public class AuralFeedback {

    public static final int MODE_NORMAL = 0;
    public static final int STREAM_DEFAULT = 0;
    public static final int FLAG_NONE = 1;
    public static final int TONE_STREAM = 3; // Stream for tones.
    private static final int TONE_VOLUME = 80;
    private static final String TAG = "AuralFeedback";
    public static final String MUSIC_COMMAND_ACTION = "com.android.music.musicservicecommand";
    public static final String MUSIC_COMMAND_EXTRA = "command";
    public static final String MUSIC_COMMAND_PLAY = "play";

    /**
     * Created on first getInstance and replaced only by resetInstance; the AudioManager is static
     * too, so it survives a reset.
     */
    private static AuralFeedback instance;
    // Whether music was active when the VoIP stream took audio focus; playback is resumed when the stream ends.
    private static boolean musicWasPlaying;
    private static AudioManager audioManager;
    private Context context;
    private boolean ringtonePlaying = false;
    private boolean ringbackPlaying = false;
    private ToneGenerator ringbackTone = null;
    private Ringtone ringtone = null;
    /**
     * Bound to the main looper in the constructor, so the delayed VoIP-stream creation and the
     * DTMF playback run on the main thread.
     */
    private Handler handler = null;
    private ToneGenerator dtmfTone = null;
    private VoipStream voipStream;
    /**
     * Set while a delayed VoipStream creation is queued, so a later call can cancel it with
     * removeCallbacks; cleared when it runs.
     */
    private Runnable pendingVoipStream;
    // The focus that requestAudioFocus last asked for, kept so abandonAudioFocus can give it up.
    private AudioFocusRequest ringFocusRequest;
    private AudioManager.OnAudioFocusChangeListener ringFocusListener;
    private ToneGenerator waitingTone = null;
    private boolean waitingPlaying = false;
    /**
     * Fetched again from the system service on each vibrate, start or stop call rather than cached
     * once.
     */
    private Vibrator vibrator;
    /**
     * Loaded from the current identity by loadRingTone; when true, startRingTone starts the
     * looping pattern and stopRingTone cancels it.
     */
    private boolean vibrateRing = false;
    /**
     * Loaded by loadNotificationTone and read by playNotificationTone to decide whether to play
     * the pattern once.
     */
    private boolean vibrateNotification = false;

    /**
     * Keeps its last value when loadRingTone finds no identity for the number, so the tone of a
     * previous load is played in that case.
     */
    private Uri ringtoneUri;
    private Uri notificationUri;

    /**
     * Waveform timings in ms, off then on in turn: 0 delay, 300 buzz, 200 pause, 300 buzz, 500
     * pause, 1300 ms in all.
     */
    private long[] vibratePattern = {0, 300, 200, 300, 500};

    /**
     * The context comes from the application, not from a caller, so the instance can outlive any
     * activity; the AudioManager is fetched right away so later calls find it set.
     */
    private AuralFeedback() {
        SecureLog.infoRedacted(TAG, "AuralFeedback declaration");
        context = MyIDsApplication.getContext();
        handler = new Handler(Looper.getMainLooper());
        getAudioManager();
    }



    /**
     * Makes the hardware volume keys adjust the voice-call stream while the given activity is in
     * front.
     */
    public static void resetVolumeControl(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Lazy getter for the shared static AudioManager; it returns null while no context is
     * available, and each caller checks for that before use.
     */
    private AudioManager getAudioManager() {
        SecureLog.infoRedacted(TAG, "getAudioManager");
        if (audioManager == null && context != null) {
            SecureLog.infoRedacted(TAG, "initAudioManager");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Creates the DTMF generator on first use and reuses it until releaseDtmfGenerator drops it;
     * if the constructor throws, the error is logged and null is returned, which playDtmfTone
     * checks for.
     */
    private ToneGenerator getDtmfGenerator() {
        try {
            if (dtmfTone == null) {
                // Volume is on ToneGenerator's 0 to 100 scale, so 80 is below the maximum used for
                // ringback and the waiting tone.
                dtmfTone = new ToneGenerator(TONE_STREAM, TONE_VOLUME);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception: " + e.getMessage());
        }
        return dtmfTone;
    }

    /**
     * The lazy check has no locking, so callers are expected to reach it from one thread.
     */
    public static AuralFeedback getInstance() {
        if (instance == null) {
            instance = new AuralFeedback();
        }
        return instance;
    }

    /**
     * Swaps in a fresh instance only when one already exists, dropping its flags, URIs and
     * generator references; with no instance it does nothing and the next getInstance creates one.
     */
    public static void resetInstance() {
        SecureLog.infoRedacted(TAG, "resetAudioInstance");
        if (null != instance) {
            SecureLog.infoRedacted(TAG, "resetAudioInstance resetting the instance");

            instance = new AuralFeedback();
        }
    }

    /**
     * Turns Bluetooth SCO on or off based on its current state; turning it on twice returns early,
     * and turning it off while it is already off only logs.
     */
    public void setBluetoothOn(boolean value) {
        try {

            if (getAudioManager() != null) {
                AudioManager am = getAudioManager();
                SecureLog.debug(TAG, "setBluetoothOn value: " + value + "....isBluetoothScoOn : " + am.isBluetoothScoOn());
                if (!am.isBluetoothScoOn() && value) {
                    // SCO is off and wanted: the mode is set to normal before SCO is started, and
                    // the mode ends as in-communication.
                    am.setMode(MODE_NORMAL);
                    am.setBluetoothScoOn(true);
                    am.startBluetoothSco();
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else if (am.isBluetoothScoOn() && value) {
                    // Already on and wanted on: nothing to change, and the trailing debug log is
                    // skipped.
                    return;
                } else if (am.isBluetoothScoOn() && !value) {
                    // On and wanted off: SCO is stopped, yet the mode is left as in-communication,
                    // not normal.
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    // Off and wanted off: only the current mode is logged.
                    SecureLog.debug(TAG, "setBluetoothOn am mode: in else " + am.getMode() + " On value: " + value);
                }
                SecureLog.debug(TAG, "setBluetoothOn am mode: " + am.getMode() + " On value: " + value);
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, " setBluetoothOn Exception :  " + ex.getMessage());
        }
    }

    /**
     * Unlike setSpeakerphoneOn, this sets the value without checking the current state and without
     * catching exceptions.
     */
    public void disableSpeakerphone() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Writes the speakerphone state only when it differs from the requested value, so repeated
     * calls with the same value change nothing.
     */
    public void setSpeakerphoneOn(boolean value) {
        try {
            AudioManager am = getAudioManager();
            if (am != null) {
                SecureLog.debug(TAG, "setSpeakerphoneOn am mode: " + am.getMode() + " On value: " + value);

                if (am.isSpeakerphoneOn() != value) {
                    am.setSpeakerphoneOn(value);
                }
            }
        } catch (Exception e) {
            SecureLog.debug(TAG, "setSpeakerphoneOn exception ");
            e.printStackTrace();
        }
    }

    /**
     * Focus is requested for the voice-call stream on every call, even when the ringback is
     * already playing; the tone itself starts only while ringbackPlaying is false.
     */
    public void startRingBackTone() {

        try
        {
            requestAudioFocus(AudioManager.STREAM_VOICE_CALL);

            if (!ringbackPlaying) {
                ringbackPlaying = true;
                // A new generator is built on each start at full volume, and stopRingBackTone
                // releases it.
                ringbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
                if (ringbackTone != null) {
                    ringbackTone.startTone(35);
                }
            }
        }
        catch (Exception e) {
            SecureLog.error(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Loads the tone for the number, takes audio focus and plays the ringtone once per start;
     * ringtonePlaying stays true only when play() was reached, and every failure path clears it so
     * a later start can try again.
     */
    public void startRingTone(String number) {
        try {
            loadRingTone(number);
            SecureLog.info(TAG, "startRingTone()");
            getAudioManager();
            // Focus here is tagged as the music stream, while the ringtone itself plays with
            // ringtone usage and the ring stream as set below.
            requestAudioFocus(AudioManager.STREAM_MUSIC);
            if (!ringtonePlaying) {
                // Set before any attempt so a second start during setup does nothing; the failure
                // branches below set it back to false.
                ringtonePlaying = true;
                if (ringtoneUri != null) {
                    ringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), ringtoneUri);
                    // getRingtone gives null when the URI cannot be opened; the flag is reset so
                    // the next start is not blocked.
                    if (ringtone == null) {
                        ringtonePlaying = false;
                        return;
                    }
                    try {
                        SecureLog.infoStrict(TAG, "play app ringtone " + ringtoneUri);
                        // Audio attributes exist only from Lollipop on; before that the ringtone
                        // keeps its default stream.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AudioAttributes aa = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setLegacyStreamType(AudioManager.STREAM_RING)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .build();
                            ringtone.setAudioAttributes(aa);

                        }
                        SecureLog.infoRedacted(TAG, "playing ring tone");
                        ringtone.play();

                        SecureLog.infoStrict(TAG, "vibrateStatus :"+vibrateRing);
                        if(vibrateRing) {
                            // vibrate() repeats from index 0, so the pattern loops every 1300 ms
                            // until stopVibrate cancels it.
                            vibrate();
                        }
                        // Returning here skips the reset below, so ringtonePlaying stays true
                        // until stopRingTone.
                        return;

                    } catch (IllegalStateException e) {
                        SecureLog.error(TAG, "Exception : " + e.getMessage());

                    } catch (Exception e) {
                        SecureLog.error(TAG, "Exception : " + e.getMessage());

                    }
                } else {
                    SecureLog.warn(TAG, "No ringtone Uri to play!");
                }
                // Reached when the URI is null or play() threw, so the next start will try again.
                ringtonePlaying = false;

            }
        } catch (Exception e) {
            SecureLog.error(TAG, "exception :" + e.getMessage());
        }
    }

    /**
     * Volume 100 is ToneGenerator's maximum. Repeated starts are ignored until stopWaitingTone
     * clears the flag.
     */
    public void startSystemWaitingTone() {
        try {
            SecureLog.infoRedacted(TAG, "startSystemWaitingTone()");
            if (!waitingPlaying) {
                waitingPlaying = true;
                waitingTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
                if (waitingTone != null) {
                    waitingTone.startTone(22);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "startSystemWaitingTone()- exception: " + e.getMessage());
        }
    }

    /**
     * A single 500 ms buzz. It is not cancelled by stopRingTone unless vibrateRing is set.
     */
    public void vibrateOnce() {
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                AudioAttributes aa = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    VibrationEffect vibe = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(vibe, aa);
                } else {
                    vibrator.vibrate(500);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "exception :" + e.getMessage());
        }
    }

    /**
     * Repeat index 0 makes the whole pattern loop from its first entry until stopVibrate cancels
     * it.
     */
    public void vibrate() {
        startVibrate(0);
    }

    /**
     * repeats is the index in vibratePattern where the waveform restarts, as the Vibrator API
     * defines it: -1 plays it once, 0 loops it all. On Oreo and later it is played as a
     * VibrationEffect with notification attributes; earlier releases use the older array call.
     */
    public void startVibrate(int repeats) {
        try {
            SecureLog.infoStrict(TAG, "startVibrate("+repeats+")");
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                SecureLog.info(TAG, "start vibrator");
                AudioAttributes aa = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    VibrationEffect vibe = VibrationEffect.createWaveform(vibratePattern, repeats);
                    vibrator.vibrate(vibe, aa);
                } else {
                    vibrator.vibrate(vibratePattern, repeats);
                }
            }

        } catch (Exception e) {
            SecureLog.error(TAG, "exception :" + e.getMessage());

        }
    }


    /**
     * The tone stops at once, and the generator is released 200 ms later on the main thread. The
     * callback releases the generator that was stopped, and clears ringbackTone only if it still
     * holds that generator.
     */
    public void stopRingBackTone() {
        SecureLog.infoRedacted(TAG, "stopRingBackTone()");
        try {
            // Both checks are needed: the flag prevents a double stop, and the null check covers a
            // start whose generator was never made.
            if (ringbackTone != null && ringbackPlaying) {
                final ToneGenerator stoppedTone = ringbackTone;
                ringbackTone.stopTone();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.debug(TAG, "ToneGenerator released");
                        stoppedTone.release();
                        if (ringbackTone == stoppedTone) {
                            ringbackTone = null;
                        }
                    }
                }, 200);
                // Cleared at once, not in the delayed callback, so a new startRingBackTone within
                // the 200 ms builds a fresh generator instead of being ignored.
                ringbackPlaying = false;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "stopRingBackTone Exception: " + e.getMessage());
        }
    }

    /**
     * Stops only a ringtone started by startRingTone, and cancels vibration only when the loaded
     * identity asked for ring vibration; a notification tone played by playNotificationTone is not
     * reached here.
     */
    public void stopRingTone() {
        try
        {
            SecureLog.info(TAG, "stopRingTone()");
            if((ringtone!=null) && ringtonePlaying)
            {
                SecureLog.info(TAG, "stopping ringtone");
                ringtone.stop();
                ringtonePlaying = false;
                if(vibrateRing) {
                    stopVibrate();
                }
            }
        }
        catch(Exception e)
        {
            SecureLog.error(TAG,"exception :"+e.getMessage());
        }
    }

    /**
     * Cancels whatever vibration is running, whether from the ring loop, vibrateOnce or a
     * notification pattern.
     */
    public void stopVibrate() {
        try {
            SecureLog.info(TAG, "AuralFeedBack::stopVibrate()");
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                SecureLog.info(TAG, "AuralFeedBack::stop vibrator");
                vibrator.cancel();
            }

        } catch (Exception e) {
            SecureLog.error(TAG, "exception :" + e.getMessage());

        }
    }

    /**
     * Same delayed-release pattern as stopRingBackTone: the tone stops now, the flag clears now so
     * a new start works, and the generator is released 200 ms later only if it is still the same
     * object.
     */
    public void stopWaitingTone() {
        SecureLog.info(TAG, "stopWaitingTone()");
        try {
            if (waitingTone != null && waitingPlaying) {
                final ToneGenerator stoppedTone = waitingTone;
                waitingTone.stopTone();
                waitingPlaying = false;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.debug(TAG, "ToneGenerator released");
                        stoppedTone.release();
                        if (waitingTone == stoppedTone) {
                            waitingTone = null;
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "stopWaitingTone()- exception: " + e.getMessage());
        }
    }

    /**
     * Opens or closes the call's VoIP audio stream. With active true and no stream, creation is
     * queued 200 ms ahead, replacing any queued creation; with a stream already open, only the
     * mode is set and voice-call focus is requested again. With active false, any queued creation
     * is dropped and an open stream is ended with the given mode.
     */
    public void setVoipStreamActive(boolean active, int mode) {
        try {
            if (active) {
                // A stream still queued counts as absent here, because voipStream is set only when
                // the runnable runs.
                if (voipStream == null) {
                    if (handler != null) {
                        if (pendingVoipStream != null) {
                            handler.removeCallbacks(pendingVoipStream);
                        }
                        pendingVoipStream = new Runnable() {
                            @Override
                            public void run() {
                                pendingVoipStream = null;
                                SecureLog.info(TAG, "mVoipStream instance is null so creating the new instance");
                                SecureLog.info(TAG, "mVoipStream instance is null with audio mode : " + mode);
                                // voipStream stays null until this runnable runs 200 ms later. A
                                // call inside that window cancels this pending creation; with
                                // active=true it posts a new one in its place.
                                voipStream = new VoipStream(mode);
                            }
                        };
                        handler.postDelayed(pendingVoipStream, 200);
                    }
                } else {
                    SecureLog.info(TAG, "mVoipStream instance is not null so not creating the new instance");
                    AudioManager am = getAudioManager();
                    if (am != null) {
                        SecureLog.info(TAG, "mVoipStream instance is not null setting the audio mode : " + mode);
                        // Reapplies the requested mode to a stream already open, since another
                        // component may have changed it since.
                        am.setMode(mode);
                        if (null != voipStream) {
                            int value = voipStream.requestAudioFocusForManager();
                            SecureLog.infoRedacted(TAG,
                                    ((value == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? " mVoipStream instance is not null - AudioManager.AUDIOFOCUS_REQUEST_GRANTED "
                                            : " mVoipStream instance is not null - AudioManager - else audiofocus return value :  " + value));

                        }
                    }
                }
            } else {
                // Dropping the queued creation first means a quick activate-then-deactivate never
                // builds a stream at all.
                if (pendingVoipStream != null) {
                    handler.removeCallbacks(pendingVoipStream);
                    pendingVoipStream = null;
                }
                if (null != voipStream) {
                    // The mode passed on deactivation is the one the audio system is left in after
                    // the stream ends.
                    voipStream.endVoipStream(mode);
                    voipStream = null;
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Returns the id of the identity stored with exactly this number, or -1 when the number is
     * null or no row matches; the loaders below treat -1 as "no identity".
     */
    public long getIdentityIdByNumber(String number) {
        if (number!=null) {
            Identity item = new Identity();
            boolean success = item.searchSorted("number=?", new String[]{number}, null);
            if (success) {
                long id = item.getId();
                item.close();
                return id;
            }
        }
        return (long)-1;
    }

/**
 * True from a successful play() in startRingTone until stopRingTone; it does not track whether the
 * Ringtone object is still sounding.
 */
public boolean isRingtonePlaying(){
        return ringtonePlaying;
}
    /**
     * Sets notificationUri and vibrateNotification for the number. The number only decides whether
     * an identity exists; the tone name and vibration flag come from the current identity. A name
     * matching a map entry with an empty URI maps to the bundled raw resource; no match, or a null
     * name, falls back to the system default notification sound.
     */
    public void loadNotificationTone(String number) {
        SecureLog.infoRedacted(TAG, "getNotificationToneandVibrationFromIdentity( )");
        try {
            // Recovers the context when the constructor ran before the application had one.
            if (context==null) {
                context = MyIDsApplication.getContext();
            }
            if (context!=null && getIdentityIdByNumber(number)!=-1l) {
                String identityTone = MyIDsApplication.getCurrentIdentity().getSmsRingtone();
                SecureLog.infoStrict(TAG, "Notification tone setting: "+identityTone);

                String sendToneUri = null;
                LinkedHashMap<String, String> map = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_NOTIFICATION);
                Iterator it = map.entrySet().iterator();
                // The map is keyed by tone name; the scan stops at the first name equal to the
                // identity's setting.
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String toneName = (String)pair.getKey();
                    if (identityTone!=null && identityTone.equals(toneName)) {
                        sendToneUri = (String)pair.getValue();
                        if (TextUtils.isEmpty(sendToneUri)) {
                            sendToneUri=Uri.parse("android.resource://"+context.getPackageName() + "/" + R.raw.apple).toString();
                        }
                        break;
                    }
                }
                vibrateNotification = MyIDsApplication.getCurrentIdentity().getSmsVibration();

                if (TextUtils.isEmpty(sendToneUri)) {
                    // This can return null, in which case playNotificationTone only logs a
                    // warning.
                    notificationUri = RingtoneManager.getActualDefaultRingtoneUri(MyIDsApplication.getContext(), RingtoneManager.TYPE_NOTIFICATION);
                }
                else {
                    notificationUri = Uri.parse(sendToneUri);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }

    }

    /**
     * Same resolution as loadNotificationTone for incoming calls: with an identity found for the
     * number, ringtoneUri and vibrateRing come from the current identity's call settings, an empty
     * URI for a matching name picks the bundled raw resource, and no match picks the system
     * default ringtone.
     */
    public void loadRingTone(String number) {
        try {
            if (context==null) {
                context = MyIDsApplication.getContext();
            }
            if (context!=null) {
                SecureLog.infoStrict(TAG, "getRingToneandVibrationFromIdentity(" + number + ") ");
                long id = getIdentityIdByNumber(number);
                // With no identity found, ringtoneUri and vibrateRing keep their previous values.
                if (id != -1l) {
                    String identityTone = MyIDsApplication.getCurrentIdentity().getCallRingtone();
                    SecureLog.infoStrict(TAG, "Ring tone setting: "+identityTone);
                    String receiveToneUri = null;
                    LinkedHashMap<String, String> map = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_RINGTONE);
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String toneName = (String)pair.getKey();
                        if (identityTone!=null && identityTone.equals(toneName)) {
                            receiveToneUri = (String)pair.getValue();
                            if (TextUtils.isEmpty(receiveToneUri)) {
                                Uri defaultRingtone = Uri.parse("android.resource://"+context.getPackageName() + "/" + R.raw.apple);
                                receiveToneUri=defaultRingtone.toString();
                            }
                            break;
                        }
                    }
                    vibrateRing = MyIDsApplication.getCurrentIdentity().getCallVibration();

                    if (TextUtils.isEmpty(receiveToneUri)) {
                        // The system default can be null, in which case startRingTone logs a
                        // warning and plays nothing.
                        ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(MyIDsApplication.getContext(), RingtoneManager.TYPE_RINGTONE);
                    }
                    else {
                        ringtoneUri = Uri.parse(receiveToneUri);
                    }

                } else {
                    SecureLog.infoStrict(TAG, "getRingToneandVibrationFromIdentity - Identity not found for " + number);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Reports false rather than failing when the AudioManager is missing; isSpeakerphoneOn below
     * does the same.
     */
    public boolean isBluetoothScoOn() {
        AudioManager audioManager = getAudioManager();
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public boolean isSpeakerphoneOn() {
        AudioManager audioManager = getAudioManager();
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    /**
     * Maps a key to a DTMF tone and plays it 10 ms later on the main thread: "#" and "*" map to
     * their ToneGenerator constants and other keys are parsed as a number, so "5" gives
     * TONE_DTMF_0 + 5, which is TONE_DTMF_5. Empty or null keys, or a parse result of -1, play
     * nothing.
     */
    public void playDtmfTone(String key) {
        if (!TextUtils.isEmpty(key)) {
            int digit = -1;
            if (TextUtils.equals(key, "#"))
                digit = ToneGenerator.TONE_DTMF_P;
            else if (TextUtils.equals(key, "*"))
                digit = ToneGenerator.TONE_DTMF_S;
            else
                digit = TypeUtils.parseInt(key);

            if (digit != -1) {
                // Copied into a final local so the runnable can read it.
                final int toneCode = digit;
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The tone is played only in normal ringer mode, so silent and
                                // vibrate modes give no key sound.
                                if (getAudioManager() != null
                                        && getAudioManager().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                                    if (getDtmfGenerator() != null) {
                                        // Play the key's DTMF tone for 75 ms
                                        getDtmfGenerator().startTone(toneCode
                                                + ToneGenerator.TONE_DTMF_0, 75);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Release is queued after each tone, even one that did not play,
                                // so the generator does not stay open between keys.
                                releaseDtmfGenerator();
                            }
                        }
                    }, 10);
                }
            }
        }
    }

    /**
     * Drops the DTMF generator 200 ms later on the main thread, giving the 75 ms tone time to
     * finish. The runnable releases whatever dtmfTone holds when it runs; a key pressed in that
     * window reuses the same generator, which this release then closes, and the next key builds a
     * new one.
     */
    private void releaseDtmfGenerator() {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dtmfTone != null) {
                        SecureLog.debug(TAG, "ToneGenerator released");
                        dtmfTone.release();
                        dtmfTone = null;
                    }
                }
            }, 200);
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Requests audio focus for the given stream.
     * @param streamType legacy stream type the focus is requested for
     */
    private void requestAudioFocus(final int streamType) {
        try
        {
            SecureLog.infoRedacted(TAG, "requestAudioFocus()");

            if(getAudioManager()!=null)
            {
                // The listener only logs focus changes; it pauses or stops nothing.
                AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener()
                {
                    public void onAudioFocusChange(int focusChange)
                    {
                        SecureLog.info(TAG, "requestAudioFocus - onAudioFocusChange(" + focusChange + ")");
                        String focus = "";
                        switch (focusChange)
                        {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                focus = "requestAudioFocus - onAudioFocusChange AUDIOFOCUS_GAIN";
                                break;
                            case AudioManager.AUDIOFOCUS_NONE:
                                focus = "requestAudioFocus- onAudioFocusChange AUDIOFOCUS_NONE";
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                focus = "requestAudioFocus - onAudioFocusChange AUDIOFOCUS_LOSS";
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                focus = "requestAudioFocus - onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                focus = "requestAudioFocus - onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT";
                                break;
                            default:
                                return;
                        }
                        SecureLog.info(TAG, focus);
                    }
                };

                int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

                if(getAudioManager()!=null)
                {
                    // Each call overwrites the stored listener and request, so abandonAudioFocus
                    // gives up only the most recent focus, whether from the ringback or the
                    // ringtone.
                    ringFocusListener = focusChangeListener;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // With setWillPauseWhenDucked(true), the system calls the listener instead
                        // of lowering the volume when another app ducks this one.
                        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAcceptsDelayedFocusGain(false)
                                .setWillPauseWhenDucked(true)
                                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                                .setOnAudioFocusChangeListener(focusChangeListener).build();
                        ringFocusRequest = focusRequest;
                        res = getAudioManager().requestAudioFocus(focusRequest);
                    } else {
                        // Before Oreo the listener itself identifies the focus request, which is
                        // why abandonAudioFocus falls back to it.
                        res = getAudioManager().requestAudioFocus(focusChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
                SecureLog.infoRedacted(TAG,
                        ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? " requestAudioFocus - AudioManager.AUDIOFOCUS_REQUEST_GRANTED " : " requestAudioFocus - audiofocus return value :  " + res));
            }
        }
        catch (Exception e)
        {
            SecureLog.error(TAG, " requestAudioFocus - exception:  " + e.getMessage());
        }
    }

    /**
     * The Ringtone is a local and is not stored in the field, so stopRingTone cannot stop it.
     * Do-not-disturb on the current identity suppresses both the sound and the vibration.
     */
    public void playNotificationTone(String number) {
        // Loads the tone first, so notificationUri and vibrateNotification reflect this number's
        // identity, or earlier values when none is found.
        try {
            loadNotificationTone(number);
            SecureLog.infoRedacted(TAG, "playNotificationTone()");
            if (notificationUri != null) {
                if (!MyIDsApplication.getCurrentIdentity().getDoNotDisturb()) {
                    SecureLog.infoStrict(TAG, "play app notification tone " + notificationUri);
                    Ringtone ringtone = RingtoneManager.getRingtone(MyIDsApplication.getContext(), notificationUri);
                    if (ringtone != null) {
                        SecureLog.info(TAG, "got a ringtone");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            AudioAttributes aa = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                            ringtone.setAudioAttributes(aa);
                        }
                        SecureLog.infoRedacted(TAG, "playing notification tone");
                        ringtone.play();
                    }
                    // Vibration follows only the identity's flag, so it runs even if no Ringtone
                    // could be built for the URI.
                    if (vibrateNotification) {
                        // Index -1 plays the pattern a single time: two 300 ms buzzes over 1300
                        // ms, with no loop to cancel.
                        startVibrate(-1);
                    }
                }
            } else {
                SecureLog.warn(TAG, "No notification Uri to play!");
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception:" + e.getMessage());

        }
    }

    /**
     * Holds the call's audio state from creation to endVoipStream: it sets the call's audio mode,
     * takes voice-call focus, remembers whether music was playing and raises the SIP call volume
     * by VOLUME_BOOST. endVoipStream undoes the focus, the boost and the music pause, so each
     * VoipStream should be ended once.
     */
    class VoipStream {

        /**
         * Passed to SipManager.adjustCallVolume on creation and negated on end, so the two calls
         * cancel out.
         */
        private static final float VOLUME_BOOST = 3.0f;

        /**
         * Mode read just before the call's mode is set.
         */
        private int previousMode;

        private int previousVolume;
        /**
         * Kept so endVoipStream can abandon the same request object on Oreo and later; it is
         * rebuilt on each requestAudioFocusForManager call.
         */
        AudioFocusRequest focusRequest;
        AudioManager.OnAudioFocusChangeListener focusListener;

        /**
         * Reads and replaces the audio mode first, then builds the logging focus listener, then
         * takes focus and applies the volume boost; exceptions are logged and leave the stream
         * partly set up.
         */
        public VoipStream(int mode) {
            try {
                if (getAudioManager() != null) {
                    previousMode = getAudioManager().getMode();
                    SecureLog.info(TAG, "PreviousMode of audiomanager : " + previousMode);
                    getAudioManager().setMode(mode);
                }

                if (focusListener == null) {
                    focusListener = new AudioManager.OnAudioFocusChangeListener()
                    {
                        @Override
                        public void onAudioFocusChange(int focusChange)
                        {
                            SecureLog.info(TAG, "onAudioFocusChange(" + focusChange + ")");
                            String focus = "";
                            switch (focusChange)
                            {
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    focus = "onAudioFocusChange AUDIOFOCUS_GAIN";
                                    break;
                                case AudioManager.AUDIOFOCUS_NONE:
                                    focus = "onAudioFocusChange AUDIOFOCUS_NONE";
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS:
                                    focus = "onAudioFocusChange AUDIOFOCUS_LOSS";
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    focus = "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    focus = "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT";
                                    break;
                                default:
                                    return;
                            }
                            SecureLog.info(TAG, focus);
                        }
                    };
                }
                // Reset for every new stream, so a music pause from an earlier call does not carry
                // over; the field is static and shared.
                musicWasPlaying = false;
                if (getAudioManager() != null) {
                    // Checked before focus is requested, since taking focus can pause the music
                    // player.
                    if(getAudioManager().isMusicActive())
                        musicWasPlaying = true;
                    int res = requestAudioFocusForManager();
                    SecureLog.infoRedacted(TAG,
                            ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? " AudioManager.AUDIOFOCUS_REQUEST_GRANTED " : " AudioManager - else audiofocus return value :  " + res));
                    previousVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    SecureLog.infoRedacted(TAG, "focus success: " + res + " previous mode: " + previousMode + " stream volume was: " + previousVolume);
                    SecureLog.infoRedacted(TAG, " Current mode: " + mode);
                    getAudioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolume, 0);
                    SecureLog.infoStrict(TAG, "reporting stream volume set to: " + getAudioManager().getStreamVolume(TONE_STREAM));
                    SipManager.adjustCallVolume(VOLUME_BOOST);
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "exception : " + e.getMessage());

            }
        }

        /**
         * Requests exclusive voice-call focus and returns the AudioManager result, or
         * AUDIOFOCUS_REQUEST_FAILED when there is no AudioManager. It is also called again from
         * setVoipStreamActive when the stream is already open.
         */
        private int requestAudioFocusForManager() {
            SecureLog.infoRedacted(TAG, "requestAudioFocusForAudiManger()");
            int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Hold on to this audiofocusrequest ... we will need to use it later
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build())
                        .setOnAudioFocusChangeListener(focusListener).build();
                if (getAudioManager() != null)
                    res = getAudioManager().requestAudioFocus(focusRequest);
            } else {
                if (getAudioManager() != null)
                    res = getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            }
            return res;
        }

        /**
         * Sets the given mode, gives up focus through the stored request on Oreo and later and
         * through the listener in every case, removes the SIP volume boost, and asks the music
         * player to resume when music was active at creation.
         */
        public void endVoipStream(int mode) {
            try {
                AudioManager am = getAudioManager();
                if (am != null) {
                    SecureLog.info(TAG, "ending stream focus, ending " + am.getStreamVolume(TONE_STREAM) + " volume boost " +
                            " back to " + previousVolume + " and returning to mode " + mode);

                    am.setMode(mode);
                    previousVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolume, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(null != focusRequest)
                            am.abandonAudioFocusRequest(focusRequest);
                    }
                    if(null != focusListener)
                        am.abandonAudioFocus(focusListener);
                    SipManager.adjustCallVolume(-VOLUME_BOOST);
                    if(musicWasPlaying) {
                        // A broadcast with the music-service command action and a play command;
                        // the music flag is cleared so a second end sends no broadcast.
                        Intent i = new Intent(MUSIC_COMMAND_ACTION);
                        i.putExtra(MUSIC_COMMAND_EXTRA, MUSIC_COMMAND_PLAY);
                        MyIDsApplication.getContext().sendBroadcast(i);
                        musicWasPlaying= false;
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "exception : " + e.getMessage());

            }
        }
    }


    /**
     * Stops the call-progress tones (ringback and waiting tone) once a call has ended.
     */
    public void resetAudio() {
        // Both stops check their playing flags, so calling this with no tone playing does nothing.
        stopRingBackTone();
        stopWaitingTone();
    }

    /**
     * Gives up the audio focus that the ringback tone or the ringtone last requested.
     */
    public void abandonAudioFocus() {
        AudioManager am = getAudioManager();
        if (am == null) {
            return;
        }
        // On Oreo and later the stored request is used, since the request object is what
        // identifies the focus there; otherwise the listener is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ringFocusRequest != null) {
            am.abandonAudioFocusRequest(ringFocusRequest);
        } else if (ringFocusListener != null) {
            am.abandonAudioFocus(ringFocusListener);
        }
        // Cleared so a second call gives up nothing and later requests start fresh.
        ringFocusRequest = null;
        ringFocusListener = null;
    }
}
