/*
 * Turns the screen off while something is near the proximity sensor and back on when it moves
 * away, by holding a proximity wake lock between readings. getInstance looks up the sensor only
 * above API N_MR1, and start must run before any reading because it creates the power manager that
 * acquireWakeLock uses; stop unregisters the listener and releases the lock.
 */
package app.voicemail;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import app.log.SecureLog;

public class ProximityManager implements SensorEventListener {

    private static final String TAG = "ProximityManagerVVM";
    Context context = null;
    protected static SensorManager sensorManager = null;
    private static Sensor proximitySensor = null;
    private static ProximityManager instance;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private ProximityManager(Context context) {
        this.context = context;
    }

    /**
     * The context given on the first call is the one the instance keeps; at API 25 and below
     * nothing is created and this returns null.
     */
    public static ProximityManager getInstance(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (instance == null) {
                instance = new ProximityManager(context);
            }
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
        }
        return instance;
    }

    private void registerListener() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * A lock that is not held is replaced by a new one with the given flag, so the lock built in
     * start gives way to a plain proximity lock on the first near reading; a held lock is kept, so
     * repeated near readings acquire it only once.
     */
    private void acquireWakeLock(int flag) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = powerManager.newWakeLock(flag, TAG);
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // Readings below the sensor's maximum range count as near: with a 5 cm range, 0 is near
        // and 5 is far.
        if (distance < proximitySensor.getMaximumRange()) {
            acquireWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        } else {
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void unregisterListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void start() {
        SecureLog.infoRedacted(TAG, "ProximityManager:onCreate() ");
        if (powerManager == null) {
            powerManager = (PowerManager)context.
                    getSystemService(Context.POWER_SERVICE);
        }
        // Built only once; stop releases the lock but keeps it for the next start.
        if (wakeLock == null) {
            // before Lollipop: partial lock that wakes the device; from Lollipop on: proximity screen-off lock
            int proximityWakeLockLevel = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    ? PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK
                    : PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            wakeLock = powerManager.newWakeLock(proximityWakeLockLevel, TAG);
        }
        registerListener();
    }

    public void stop() {
        SecureLog.infoRedacted(TAG, "ProximityManagerVVM:stopProximitySensor() ");
        unregisterListener();
        releaseWakeLock();
    }

}
