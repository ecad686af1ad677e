/*
 * Declares a no-argument callback, onRefresh, for implementers to react to.
 */
package com.sydera.myids.messaging;

public interface RefreshListener {
    void onRefresh();
}
