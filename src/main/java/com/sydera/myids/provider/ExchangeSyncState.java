package com.sydera.myids.provider;

/**
 * Exchange contact sync state shared across the process. ContactsDBHelper.upgrade sets the flag
 * and MyIDsApplication.setupExchangeSync consumes it.
 */
public class ExchangeSyncState {

    /**
     * Rewritten on every contacts upgrade call. It is true only when the latest call crossed
     * version 34 (the out_queued column was added), and stays so until setupExchangeSync clears it.
     */
    public static boolean pendingContactDelete = false;
}
