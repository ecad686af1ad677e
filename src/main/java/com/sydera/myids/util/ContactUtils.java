package com.sydera.myids.util;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.ExchangeContactSync;

import app.contacts.provider.SyncMode;
import app.log.SecureLog;

/**
 * Exchange side of local contact changes: after an Exchange contact is changed or removed here,
 * the identity's Exchange contacts are synced so the server follows.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    /**
     * An Exchange contact of the current identity changed status (for example it is being
     * deleted): the current identity's Exchange contacts are synced.
     */
    public static void updateExchangeStatus(String status, long contactRowId) {
        SecureLog.info(TAG, "updateExchangeStatus contact " + contactRowId);
        syncIdentity(MyIDsApplication.getActiveIdentityId());
    }

    /**
     * An Exchange contact was removed from the identity: the identity's Exchange contacts are
     * synced.
     */
    public static void removeIdentityFromContact(String status, long identityId) {
        SecureLog.info(TAG, "removeIdentityFromContact identity " + identityId);
        syncIdentity(identityId);
    }

    private static void syncIdentity(long identityId) {
        if (identityId > 0) {
            ExchangeContactSync.startSync(MyIDsApplication.getContext(), identityId, SyncMode.Sync.getValue());
        }
    }
}
