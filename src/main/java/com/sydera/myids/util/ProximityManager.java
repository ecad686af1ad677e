package com.sydera.myids.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import app.log.SecureLog;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ProximityManager registers the proximity sensor and turns the screen off and on through a wake lock.
 */
public class ProximityManager implements SensorEventListener {
    /**
     * used as tag for logging
     */
    private static final String LOG_TAG = "ProximityManager:mywakelogtag";
    /**
     * Unique instance to prevent to have multiple listeners.
     */
    private static ProximityManager instance;
    /**
     * Frequency, above which the sensor is not trusted, default is 0.2 Hz.
     */
    private static final double MIN_FREQUENCY = 0.2;
    /**
     * Minimum timestamps to be calculated.
     */
    private static final int MIN_HITS = 5;
    /**
     * Max timestamps to be stored.
     */
    private static final int MAX_HISTORY = 10;
    /**
     * Trust the sensor after 2 seconds since the last trigger.
     */
    private static final long LONG_GAP_MS = 2000;
    /**
     * Trust the sensor after 700 ms since the init time.
     */
    private static final long SHORT_GAP_MS = 700;
    /**
     * The wake lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The sensor manager.
     */
    protected static SensorManager sensorManager;
    /**
     * The power manager.
     */
    private PowerManager powerManager;
    /**
     * The Activity to which this Manager instance is bound to.
     */
    Activity activity = null;
    /**
     * The proximity sensor.
     */
    private Sensor proximitySensor = null;
    /**
     * Timestamp set on resume, used to filter out false readings.
     */
    long initTime = 0;
    /**
     * Timestamps array of sensor triggers.
     */
    Deque<Long> timestamps = new ArrayDeque<Long>();
    /**
     * Object {@link ProximityManager}'s caller
     */
    private Object owner;
    /**
     * The lowest value seen from the sensor so far.
     */
    float minValue = 1000;
    /**
     * The highest value seen from the sensor so far.
     */
    float maxValue = -1000;

    private ProximityManager() {
    }

    private ProximityManager(Activity activity) {
        this.activity = activity;
    }

    private Sensor getProximitySensor() {
        if (this.proximitySensor == null) {
            this.proximitySensor = getSensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        return this.proximitySensor;
    }

    /**
     * The manager is static and comes from the first bound activity, so all instances share it.
     */
    private SensorManager getSensorManager() {
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        }
        return this.sensorManager;
    }

    /**
     * Get instance of ProximityManager.
     *
     * @param activity The activity instance
     * @return The instance of ProximityManager
     */
    public static ProximityManager getInstance(Activity activity) {
        // Each call binds the given activity, so the instance never holds on to an older one.
        if (instance == null) {
            instance = new ProximityManager(activity);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Register proximity listener.
     */
    private void registerListener() {
        SecureLog.infoRedacted(LOG_TAG, "registerListener()");
        getSensorManager().registerListener(this, getProximitySensor(), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Acquire the wakelock with specified wake lock level.
     *
     * @param wakeLockLevel The wakelock level
     */
    private void acquireWakeLock(int wakeLockLevel) {
        // Once a lock exists it keeps its original level. The argument matters only if start has
        // not already created a lock.
        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(wakeLockLevel, LOG_TAG);
        if (wakeLock != null) {
            // The isHeld check stops repeated triggers from stacking acquisitions on the
            // reference-counted lock, so a single release frees it.
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    /**
     * Release the wakelock if it is held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            // Releasing a lock that is not held throws, hence the check.
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Unregister proximity listener if it is registered.
     */
    private void unregisterListener() {
        SecureLog.infoRedacted(LOG_TAG, "unregisterListener()");
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    /**
     * Calibrates proximity sensor.
     *
     * @param current The current value
     */
    void calibrate(float current) {
        // Extremes are kept for the life of the instance; stop does not reset them. The first
        // reading sets both.
        this.minValue = (this.minValue > current) ? current : this.minValue;
        this.maxValue = (this.maxValue > current) ? this.maxValue : current;
        SecureLog.infoRedacted(LOG_TAG, "Calibration current: " + current + " minValue=" + minValue + " maxValue=" + maxValue);
    }

    /**
     * Called when the caller's onCreate method is called.
     *
     * @param caller The caller object
     */
    public void start(Object caller) {
        SecureLog.infoRedacted(LOG_TAG, "ProximityManager:onCreate() ");
        // The latest caller becomes owner, so stop from an earlier caller does nothing.
        owner = caller;
        if (powerManager == null) {
            powerManager = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        }
        if (wakeLock == null) {
            int FLAG_KEEP_SCREEN_ON;
            int version = Build.VERSION.SDK_INT;
            // PROXIMITY_SCREEN_OFF_WAKE_LOCK is public only from API 21, so older versions get a
            // partial lock instead.
            if (version < 21) {
                FLAG_KEEP_SCREEN_ON = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            } else {
                FLAG_KEEP_SCREEN_ON = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            }
            wakeLock = powerManager.newWakeLock(FLAG_KEEP_SCREEN_ON, LOG_TAG);
        }
        registerListener();
    }

    /**
     * Called when the caller's onDestroy method is called.
     *
     * @param caller The caller object
     */
    public void stop(Object caller) {
        SecureLog.infoRedacted(LOG_TAG, "ProximityManager:onDestroy() ");
        // Identity comparison, not equals().
        if (owner == caller) {
            SecureLog.debug(LOG_TAG, "same caller - free resources");
            if (wakeLock != null) {
                releaseWakeLock();
            }
            unregisterListener();
            // reset initTime
            initTime = 0;
            timestamps.clear();
        }
    }

    /**
     * Called when the caller's onResume method is called.
     */
    public void resume() {
        SecureLog.infoRedacted(LOG_TAG, "ProximityManager:onResume() ");
        // Only the first resume after creation or stop sets the time, so SHORT_GAP_MS is measured
        // from there.
        if (initTime == 0) {
            initTime = System.currentTimeMillis();
        }
    }

    /**
     * Checks if the proximity sensor is trusted.
     *
     * @param currentValue The current value of the sensor
     * @return True if the sensor is trusted, false otherwise
     */
    boolean isSensorTrusted(float currentValue) {
        // Each call records one trigger, so the result depends on the call history as well as the
        // value.
        boolean trustSensor = false;
        //Append current timestamp
        timestamps.add(System.currentTimeMillis());
        int hits = timestamps.size();
        if (hits >= MIN_HITS) {
            // try to reduce false positive triggers
            long last = timestamps.peekLast();
            long diffMs = last - timestamps.peekFirst();
            double duration = diffMs / 1000.0;
            // Hits per second over the stored span. Example: 5 hits over 10 s gives 0.5 Hz, which
            // requires the 2 s gap; 5 hits over 30 s gives 0.17 Hz, which is trusted. Hits within
            // the same millisecond give Infinity.
            double frequency = hits / duration;
            SecureLog.infoRedacted(LOG_TAG, "trustSensor Hits: " + hits + " Duration: " + duration + " Frequency: " + frequency);
            if (frequency > MIN_FREQUENCY) {
                // Check if it's been a while
                long sincePrevious = last - (long) timestamps.toArray()[hits - 2];
                SecureLog.debug(LOG_TAG, "trustSensor Check if it's been a while... last duration: " + sincePrevious);
                if (sincePrevious >= LONG_GAP_MS)
                    trustSensor = true;
            } else {
                trustSensor = true;
            }
        } else {
            // If resume was never called, initTime is 0 and this gap is always large enough to
            // trust.
            long sinceInit = timestamps.peekLast() - initTime;
            SecureLog.debug(LOG_TAG, "trustSensor sinceInit: " + sinceInit);
            if (sinceInit >= SHORT_GAP_MS)
                trustSensor = true;
        }
        // To save memory
        if (hits > MAX_HISTORY) {
            timestamps.pop();
        }
        return trustSensor;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int proximityScreenOff;
        try {
            // Look up the proximity wake lock level by reflection.
            Class<?> powerManagerClass = powerManager.getClass();
            Field f = powerManagerClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityScreenOff = f.getInt(null);
        } catch (Throwable e) {
            SecureLog.warn(LOG_TAG, "The device doesn't support PROXIMITY_SCREEN_OFF_WAKE_LOCK ");
            // Fallback level used when the field cannot be read.
            proximityScreenOff = 32;
        }
        float current = sensorEvent.values[0];
        // Calibrate runs before the comparison below, so the first reading, and any new low,
        // counts as triggered.
        calibrate(current);
        boolean trustSensor = isSensorTrusted(current);
        if (current == minValue) { // is proximity sensor triggered?
            // A trusted near reading acquires the lock. An untrusted one leaves the lock alone
            // from API 21 and releases it on older versions.
            if (trustSensor) {
                SecureLog.infoRedacted(LOG_TAG, "if - onSensorChanged(" + sensorEvent.sensor.getName() + ") screen off");
                acquireWakeLock(proximityScreenOff);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // leave the wake lock as it is
            } else {
                SecureLog.warn(LOG_TAG, "if - Don't trust the sensor, turning screen on");
                releaseWakeLock();
            }
        } else if (trustSensor) {
            SecureLog.infoRedacted(LOG_TAG, "else - onSensorChanged(" + sensorEvent.sensor.getName() + ") screen off");
            acquireWakeLock(proximityScreenOff);
        } else {
            // Readings that are not the minimum and not trusted always release the lock.
            SecureLog.infoRedacted(LOG_TAG, "else - onSensorChanged(" + sensorEvent.sensor.getName() + ") screen on");
            releaseWakeLock();
        }
    }
}
