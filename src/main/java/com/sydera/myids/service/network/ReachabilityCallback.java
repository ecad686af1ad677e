package com.sydera.myids.service.network;

/**
 * Receives the answer of CheckSipServerReachability.
 */
public interface ReachabilityCallback {
    void onResult(boolean result);
}
