/*
 * Pushes locally queued contacts of an Exchange-backed identity up to Exchange. enqueue puts the
 * server URL, credentials, identity id and a follow-up flag into a service Intent and registers
 * the handler. runAction checks that the identity's contacts come from Exchange and calls
 * uploadQueuedContacts, which walks the rows marked out_queued on its own thread. Each contact
 * that syncs is marked as no longer queued; if every contact succeeded and the flag was set, the
 * identity's sync service is restarted. Static helpers let other code check or set the queued
 * flag.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contact.GenericContact;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.SyncMode;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.FlavorUtils;

public class QueueExchangeContactsService extends BaseServiceAction {

    private static final String LOG_TAG = "QueueExchangeContacts";
    /**
     * Shared by every call and overwritten by enqueue, runAction and uploadQueuedContacts; the
     * worker thread reads it while it runs.
     */
    private static Context appContext;
    private static final String ACTION_QUEUE_EXCHANGE_CONTACTS = "com.sydera.myids.service.action.queueExchangeContacts";

    /**
     * Returns true only when the identity loads, its contacts source is Exchange, and a query for
     * its rows with out_queued=1 matches. Any exception is logged and gives false.
     */
    public static boolean isContactQueued(long identityId) {

        Identity identity = new Identity();
        GenericContact contact = null;

        boolean result = false;

        try {
            if (identity.loadById(identityId)) {
                contact = GenericContact.ofAccount(identityId);
                if (identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                    if (contact.queryPaged("identity=? AND out_queued=?",
                            new String[]{String.valueOf(identityId), String.valueOf(1)}, null, 0, true, false)) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "QueueExchangeContactsexception : " + e.getMessage());
        } finally {
            // Closes both cursors on every path; contact stays null if the identity did not load.
            identity.close();
            if (contact != null)
                contact.close();
        }
        return result;
    }

    /**
     * Returns without starting work when no network is available, closing the contact first so the
     * cursor is released.
     */
    private static void uploadQueuedContacts(String msUrl, String msUsername, String msPassword, long identityId, boolean queryExchange) {
        GenericContact contact = GenericContact.ofAccount(identityId);

        // A one-element array so the anonymous Runnable can record a failure; a captured local
        // must be effectively final and cannot be reassigned.
        final boolean[] exchangeServerError = {false};
        appContext = MyIDsApplication.getContext();
        final String[] selectionArgs = {String.valueOf(identityId), String.valueOf(1)};
        final boolean fqueryExchange = queryExchange;
        final String finalMsUsername = msUsername;
        final String finalMsPassword = msPassword;
        final String finalMsUrl = msUrl;

        if (!ConnectivityReceiver.isNetworkAvailable(appContext)) {
            contact.close();
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Iterates every queued row for this identity. Each success clears that row's
                // queued flag; any failure sets the error flag but the loop still continues with
                // the next contact.
                if (contact.queryWith("identity=? AND out_queued=?", selectionArgs, null)) {
                    do {
                        if (FlavorUtils.checkSyncState(appContext, identityId,
                                finalMsUrl, finalMsUsername, finalMsPassword, SyncMode.LocalToExchangeOverwrite.getValue(),
                                contact.getContactId(), true)) {
                            //Update the queued field as unqueued
                            contact.setVisible(false);
                            // Persists the flag change for the current contact id.
                            contact.countByRawId(contact.getContactId());
                        } else {
                            exchangeServerError[0] = true;
                        }
                    } while (contact.moveToNext());
                }
                // Closed on the worker thread, because the cursor was handed over to it.
                contact.close();

                // A restart happens only when the caller asked for it and no contact failed, so
                // one failed upload suppresses the restart for the whole batch.
                if (fqueryExchange && !exchangeServerError[0]) {
                    Identity identity = new Identity(identityId);
                    FlavorUtils.restartSyncService(appContext, identity);
                    identity.close();
                }
            }
        });
        thread.start();
    }

    /**
     * Uses the current account's contacts; if the raw id is not found, nothing changes and the
     * cursor is still closed.
     */
    public static void setContactQueued(long contactid, boolean value) {
        GenericContact contact = GenericContact.ofCurrentAccount();
        if (contact.moveToRawId(contactid)) {
            contact.setVisible(value);
            contact.countByRawId(contact.getContactId());
        }
        contact.close();
    }

    /**
     * Sets the flag on the caller's cursor at its current position and persists it; a null contact
     * is ignored, and the caller keeps ownership and must close it.
     */
    public static void applyQueuedFlag(GenericContact contact, long contactid, boolean value) {

        if (contact != null) {
            //Update the queued field
            contact.setVisible(value);
            contact.countByRawId(contact.getContactId());
        }


    }

    /**
     * identityId is an int here, stored with putExtra as an int, so runAction must read it with
     * getInt.
     */
    public static void enqueue(Context baseContext, String msUrl, String msUsername, String msPassword, int identityId, boolean queryExchange) {
        appContext = baseContext;
        Intent intent = new Intent(baseContext, BackProcessorService.class);
        intent.setAction(ACTION_QUEUE_EXCHANGE_CONTACTS);

        intent.putExtra(EXTRA_URL, msUrl);
        intent.putExtra(EXTRA_USERNAME, msUsername);
        intent.putExtra(EXTRA_PASSWORD, msPassword);
        intent.putExtra(EXTRA_ID, identityId);
        intent.putExtra(EXTRA_SYNC, queryExchange);

        // Registers the handler only on the first enqueue; later calls reuse it.
        if (!BackProcessorService.hasHandler(ACTION_QUEUE_EXCHANGE_CONTACTS)) {
            BackProcessorService.registerHandler(ACTION_QUEUE_EXCHANGE_CONTACTS, new QueueExchangeContactsService());
        }

        BackProcessorService.enqueueAction(baseContext, intent);
    }

    @Override
    public void runAction(Bundle bundle) {
        //Get the parameters from bundle
        appContext = MyIDsApplication.getContext();

        String msUrl = bundle.getString(EXTRA_URL);
        String msUsername = bundle.getString(EXTRA_USERNAME);
        String msPassword = bundle.getString(EXTRA_PASSWORD);
        int identityId = bundle.getInt(EXTRA_ID);
        // getBoolean returns false when the extra is absent, so no sync restart is requested.
        boolean querExchange = bundle.getBoolean(EXTRA_SYNC);

        Identity identity = new Identity();
        boolean isExchange = false;

        try {
            if (identity.loadById(identityId)) {
                if (identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                    isExchange = true;
                }
            }
            // Identities whose contacts do not come from Exchange are skipped without any network
            // work.
            if (isExchange) {
                uploadQueuedContacts(msUrl, msUsername, msPassword, identityId, querExchange);
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "QueueExchangeContactsexception : " + e.getMessage());
        } finally {
            // Only the local identity is closed here; the upload thread manages its own cursor.
            identity.close();
        }
    }
}
