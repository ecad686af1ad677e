/*
 * Estimates this app's network throughput by downloading a small image with Volley and dividing
 * the growth of the uid's TrafficStats byte counters by the elapsed time. It then tells a listener
 * whether the speed is at or below a threshold given in kilobytes per second. A caller builds it
 * with the uid, the threshold and the listener, then calls measureNetworkSpeed. Each call creates
 * its own request queue and stops it in whichever callback fires. A timeout or no-connection error
 * is reported as poor, while other errors produce no callback at all.
 */
package com.sydera.myids.util.loss;

import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.log.SecureLog;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;

public class NetworkSpeedLossMeasurer {
    private static final String TAG = "NetworkSpeedLossMeasurer";

    /**
     * Divisor that turns bytes per second into kilobytes per second.
     */
    private static final long BYTES_PER_KB = 1024L;

    /**
     * Receives true when the measured speed is at or below the threshold, or when the probe timed
     * out or had no connection.
     */
    public interface SpeedLossListener {
        void onSpeedLossResult(boolean networkSpeedPoor);
    }

    private final int uid;
    /**
     * Limit in kilobytes per second; a speed exactly equal to it still counts as poor.
     */
    private final long threshold;
    @NonNull
    private final SpeedLossListener listener;

    public NetworkSpeedLossMeasurer(int uid, long threshold, @NonNull SpeedLossListener listener) {
        this.uid = uid;
        this.threshold = threshold;
        this.listener = listener;
    }

    public void measureNetworkSpeed() {
        SecureLog.debug(TAG, "pingNetworkSpeed started");
        // Counters are read before the request so the difference taken in onResponse covers the
        // download; any other traffic of the same uid in that window is counted too.
        final long rxBefore = TrafficStats.getUidRxBytes(uid);
        final long txBefore = TrafficStats.getUidTxBytes(uid);

        long startTime = System.currentTimeMillis();
        String url = BackProcessorService.getWebRequest().baseUrl() + "/images/logo.png";
        // A fresh queue is made per measurement and stopped in both callbacks, so its worker
        // threads do not outlive the probe.
        final RequestQueue queue = Volley.newRequestQueue(MyIDsApplication.getContext());

        Request<Bitmap> request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        SecureLog.info(TAG, "ImageRequest onResponse success");
                        queue.stop();
                        long endTime = System.currentTimeMillis();
                        long rxAfter = TrafficStats.getUidRxBytes(uid);
                        long txAfter = TrafficStats.getUidTxBytes(uid);
                        // Total bytes received/sent by this application.
                        long totalBytesTransferred = (rxAfter - rxBefore) + (txAfter - txBefore);
                        // Time difference in miliseconds.
                        long timeDiff = endTime - startTime;
                        // calculate speed. Convert from bytes/second to Kbyte/s.
                        long speed = (long) ((totalBytesTransferred / (timeDiff / 1000.0)) / BYTES_PER_KB);
                        // Worked example: 61440 bytes in 2000 ms gives 61440 / 2.0 = 30720
                        // bytes/s, / 1024 = 30 KB/s, which with a threshold of 30 is poor. If
                        // timeDiff is 0, the double division yields infinity and the cast gives
                        // Long.MAX_VALUE, so the result is not poor.
                        SecureLog.info(TAG, "speed = " + speed + " Kbyte per second");
                        SecureLog.info(TAG, "timeDiff = " + timeDiff + " millis");
                        boolean isPoor = speed <= threshold;
                        listener.onSpeedLossResult(isPoor);
                    }
                },
                0,
                0,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SecureLog.info(TAG, "ImageRequest onErrorResponse failed");
                        queue.stop();
                        // Only connectivity failures mean poor; any other VolleyError, such as a
                        // server error, calls no listener, so the caller's state stays as it was.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            listener.onSpeedLossResult(true);
                        }
                    }
                });
        // Caching is off so every probe actually fetches the image; a cache hit would move almost
        // no bytes and look like a very slow network.
        request.setShouldCache(false);
        // 2000 ms timeout, zero retries and no backoff, so a download slower than about two
        // seconds ends as a TimeoutError and is reported poor.
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 0));
        queue.add(request);
    }
}
