package com.sydera.myids.service.receivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.log.SecureLog;

/**
 * Reads the device's last known location (GPS first, then network) when it is made. The callers
 * check location permission before they make one.
 */
public class GPSTracker {
    private static final String TAG = "GPSTracker";

    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.isProviderEnabled(provider)) {
                        location = manager.getLastKnownLocation(provider);
                        if (location != null) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "GPSTracker exception: " + e.getMessage());
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }
}
