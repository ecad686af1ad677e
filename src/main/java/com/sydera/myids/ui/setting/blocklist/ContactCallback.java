/*
 * Declares one callback, onResult, which takes and returns nothing.
 */
package com.sydera.myids.ui.setting.blocklist;

public interface ContactCallback {
    public void onResult();
}
