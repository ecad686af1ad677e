/*
 * Escalates call-quality problems to a LossActionListener by combining RTCP loss checks with
 * throughput probes. Each onSipReport runs SipRtcpLossMeasurer. A hit increments packetLossCount
 * and, on the second and fourth hits, starts an asynchronous speed probe whose result comes back
 * through onSpeedLossResult. A miss, or a probe reporting acceptable speed, clears all counters
 * and calls onLossCleared. The first poor probe result calls onLossDetected; the second calls
 * onLossReset and then onLossEscalated.
 */
package com.sydera.myids.util.loss;

import androidx.annotation.NonNull;

import app.log.SecureLog;

import app.sip.account.SipCall;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.splitbilling.SplitBillingDataManager;

public class WifiRtcpLossMeasurer implements NetworkSpeedLossMeasurer.SpeedLossListener {
    private static final String TAG = "WifiRtcpLossMeasurer";

    /**
     * Passed as the rx loss threshold: 10 or more newly lost received packets between snapshots
     * counts as loss.
     */
    private static final long MIN_LOSS_COUNT = 10L;
    /**
     * Passed as the rx total threshold: no growth at all in received packets counts as loss.
     */
    private static final long ZERO_LOSS = 0L;

    /**
     * Kilobytes per second at or below which a probe reports poor speed.
     */
    private static final long SPEED_LOSS_LIMIT = 30L;

    public interface LossActionListener {
        void onLossDetected();

        void onLossReset();

        void onLossEscalated();

        void onLossCleared();

    }

    private int packetLossCount = 0;
    private int speedLossCount = 0;
    private boolean speedPoor = false;
    @NonNull
    private final LossActionListener listener;
    @NonNull
    private final NetworkSpeedLossMeasurer speedMeasurer;

    public WifiRtcpLossMeasurer(@NonNull LossActionListener listener) {
        this.listener = listener;

        final int appUid = SplitBillingDataManager.getAppUid(MyIDsApplication.getContext());
        speedMeasurer = new NetworkSpeedLossMeasurer(appUid, SPEED_LOSS_LIMIT, this);

        SecureLog.info(TAG, "WifiRtcpLossMeasurer initialized.");
    }

    private void checkSipLoss(@NonNull SipCall sipCall) {
        SecureLog.info(TAG, "isSipRegistered YES");
        if (sipCall != null && SipRtcpLossMeasurer.detectLoss(sipCall, MIN_LOSS_COUNT, ZERO_LOSS)) {
            packetLossCount++;
            SecureLog.info(TAG, "SipRtcpLossMeasurer. Packet loss detected at " + packetLossCount + " time");

            // Probes run only at these counts, so a long run of lossy reports does not start a
            // request on every report.
            if (packetLossCount == 2 || packetLossCount == 4) {
                speedMeasurer.measureNetworkSpeed();
            }

            // With isSip true, this repeats onLossDetected only once more than two hits have
            // happened and the last probe said poor, e.g. at the third hit after a poor probe at
            // the second.
            reportLossIfNeeded(true);
        } else {
            resetLossState();
        }
    }

    private void resetLossState() {
        speedPoor = false;
        packetLossCount = 0;
        speedLossCount = 0;
        SecureLog.info(TAG, "No Packet Loss Reported");
        listener.onLossCleared();
    }

    @Override
    public void onSpeedLossResult(boolean networkSpeedPoor) {
        // The logged count is the value before this result is applied.
        SecureLog.info(TAG, "onSpeedLossDetected : isPoor " + networkSpeedPoor + " Network speed loss detected at " + speedLossCount + " time");
        speedPoor = networkSpeedPoor;

        if (networkSpeedPoor) {
            speedLossCount++;
            // speedLossCount drops back only through resetLossState, so a third or later poor
            // result fires no listener call.
            if (speedLossCount == 1) {
                listener.onLossDetected();
            } else if (speedLossCount == 2) {
                listener.onLossReset();
                listener.onLossEscalated();
            }
        } else {
            resetLossState();
        }
    }

    public void onSipReport(@NonNull SipCall sipCall) {
        checkSipLoss(sipCall);
    }

    public void reportLossIfNeeded(boolean isSip) {
        if (listener != null) {
            // && binds tighter than ||, so a non-SIP call always reports, while a SIP call needs
            // both more than two hits and a poor last probe.
            if (!isSip || packetLossCount > 2 && speedPoor) {
                listener.onLossDetected();
            }
        }
    }

}
