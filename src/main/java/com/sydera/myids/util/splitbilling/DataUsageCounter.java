/*
 * Holds start and end readings of transmit and receive byte counters for one Wi-Fi period. The
 * start methods record a start value and mark the counter active. getRxDelta and getTxDelta
 * measure growth against a live reading while active, and getWifiRxBytes and getWifiTxBytes give
 * end minus start once the ends are set. Every difference is clamped to 0 when the later value is
 * not larger, as after a counter reset. reset zeroes all values and deactivates.
 */
package com.sydera.myids.util.splitbilling;

public class DataUsageCounter {
    private long wifiTxStart;
    private long wifiRxStart;
    private long wifiTxEnd;
    private long wifiRxEnd;

    /**
     * Set only by the start methods, so an object from either constructor returns 0 from the delta
     * getters until accounting starts.
     */
    private boolean active = false;
    
    public DataUsageCounter() {
    }
    
    public DataUsageCounter(long txStart, long rxStart, long txEnd, long rxEnd) {
        wifiTxStart = txStart;
        wifiRxStart = rxStart;
        wifiTxEnd = txEnd;
        wifiRxEnd = rxEnd;
    }

    public void reset() {
        wifiTxStart = 0;
        wifiRxStart = 0;
        wifiTxEnd = 0;
        wifiRxEnd = 0;
        active = false;
    }

    public long getWifiRxBytes() {
        long wifiRx = 0;
        // Example: start 1000 and end 1500 give 500; an end never set stays 0, which gives 0.
        if (wifiRxEnd > wifiRxStart) {
            wifiRx = wifiRxEnd - wifiRxStart;
        }
        return wifiRx;
    }

    public long getRxDelta(long current) {
        // Example: active with start 50000 and current 80000 gives 30000; inactive gives 0
        // whatever current is.
        if (active && current > wifiRxStart) {
            return current - wifiRxStart;
        } else {
            return 0;
        }
    }

    public long getRxEnd() {
        return wifiRxEnd;
    }

    public long getRxStart() {
        return wifiRxStart;
    }

    public long getWifiTxBytes() {
        long wifiTx = 0;
        if (wifiTxEnd > wifiTxStart) {
            wifiTx = wifiTxEnd - wifiTxStart;
        }
        return wifiTx;
    }

    public long getTxDelta(long current) {
        if (active && current > wifiTxStart) {
            return current - wifiTxStart;
        } else {
            return 0;
        }
    }

    public long getTxEnd() {
        return wifiTxEnd;
    }

    public long getTxStart() {
        return wifiTxStart;
    }

    public void setRxEnd(long val) {
        wifiRxEnd = val;
    }

    public void startRxAccounting(long val) {
        active = true;
        wifiRxStart = val;
    }

    public void setTxEnd(long val) {
        wifiTxEnd = val;
    }

    public void startTxAccounting(long val) {
        active = true;
        wifiTxStart = val;
    }
}
