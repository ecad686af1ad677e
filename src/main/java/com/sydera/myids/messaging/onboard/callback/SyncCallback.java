/*
 * Reports sync progress: a thread count, and whether the sync finished.
 */
package com.sydera.myids.messaging.onboard.callback;

public interface SyncCallback {
    void onSyncFinished(int totalCount, boolean finished);
}
