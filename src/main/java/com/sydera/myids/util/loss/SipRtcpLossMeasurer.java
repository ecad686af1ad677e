/*
 * Decides whether a SIP call's received media stalled or lost packets by comparing two RTCP
 * statistics snapshots: the call's stored stat data and its terminal stat. detectLoss parses each
 * counter with CallDumpAnalyzer.parseScaledNumber and subtracts previous from terminal. It returns
 * true when received traffic grew by no more than rxTotalThreshold or received loss grew by at
 * least rxLossThreshold. A missing snapshot or any exception yields false.
 */
package com.sydera.myids.util.loss;

import androidx.annotation.NonNull;

import app.log.SecureLog;

import com.sydera.myids.util.CallDumpAnalyzer;

import app.sip.account.SipCall;

import sip.media.CallStatData;

public class SipRtcpLossMeasurer {
    private static final String TAG = "SipRtcpLossMeasurer";

    /**
     * Example with the values WifiRtcpLossMeasurer passes (loss 10, total 0): rx total 500 in both
     * snapshots gives 0 <= 0, so true. Loss going from 3 to 15 gives 12 >= 10, which is also true.
     */
    public static boolean detectLoss(@NonNull final SipCall currentCall, double rxLossThreshold, double rxTotalThreshold) {
        try {
            CallStatData statPrevData = currentCall.getStatData();
            CallStatData statTerminalData = currentCall.getTerminalStat();

            if (statPrevData != null && statTerminalData != null) {
                double lastTotalRx = CallDumpAnalyzer.parseScaledNumber(statPrevData.getRxTotal());
                double lastTotalTx = CallDumpAnalyzer.parseScaledNumber(statPrevData.getTxTotal());
                double lastLossRx = CallDumpAnalyzer.parseScaledNumber(statPrevData.getRxPktLoss());
                double lastLossTx = CallDumpAnalyzer.parseScaledNumber(statPrevData.getTxPktLoss());

                double currentTotalRx = CallDumpAnalyzer.parseScaledNumber(statTerminalData.getRxTotal());
                double currentTotalTx = CallDumpAnalyzer.parseScaledNumber(statTerminalData.getTxTotal());
                double currentLossRx = CallDumpAnalyzer.parseScaledNumber(statTerminalData.getRxPktLoss());
                double currentLossTx = CallDumpAnalyzer.parseScaledNumber(statTerminalData.getTxPktLoss());

                // Each difference is terminal minus previous, so a count that grew between the two
                // snapshots makes it positive.
                double rxTotalDiff = currentTotalRx - lastTotalRx;
                double txTotalDiff = currentTotalTx - lastTotalTx;
                double rxLossDiff = currentLossRx - lastLossRx;
                double txLossDiff = currentLossTx - lastLossTx;

                // The transmit differences are only logged; the decision below uses only the
                // receive side.
                SecureLog.info(TAG, "rxLossDifference = " + rxLossDiff + " | " + "txLossDifference = "
                        + txLossDiff + " | " + "rxTotalDifference = " + rxTotalDiff + " | "
                        + "txTotalDifference = " + txTotalDiff);

                return rxTotalDiff <= rxTotalThreshold || rxLossDiff >= rxLossThreshold;
            }
        } catch (Exception ex) {
            // Parse or access failures are logged and fall through to false, so an error never
            // counts as loss.
            SecureLog.error(TAG, ex.getMessage());
        }
        return false;
    }
}
