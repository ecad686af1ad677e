/*
 * Writes one batch (group) of contact records synced from an Exchange account into the local
 * contacts, contact data and scratch tables, then stores the account's sync state. start packs the
 * batch and its progress numbers into an intent, keeps the caller's context in a static field and
 * enqueues the intent. runAction holds the calling thread until the previous group has finished,
 * then saves the batch on the thread pool. The static running and lastGroup fields carry that
 * ordering from one call to the next. On the batch marked complete, saveRecords also stamps the
 * sync time, clears the syncing flags and starts the follow-up fix-up and refresh.
 */
package com.sydera.myids.service.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ScratchContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.FlavorUtils;

import app.contact.Identity;
import app.contacts.events.EventPoster;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.Map;

public class SaveExchangeRecordsProclet extends BaseServiceAction {
    private final static String tag = "SaveExchangeRecords";

    /**
     * True while a batch is being saved on the thread pool. It is set before the task is submitted
     * and cleared in the task's finally block, so a failing save still releases waiting groups.
     */
    private static volatile boolean running = false;

    private final static String action = "com.sydera.myids.service.action.saveExchangeRecords";

    /**
     * Context from the most recent start call. saveRecords uses it for progress callbacks and the
     * master contact fix-up, so start must run before the action does.
     */
    private static Context context;

    /**
     * group numbers the batches from 0 upward within one sync. position and total only feed the
     * progress log, and complete marks the last batch.
     */
    public static void start(Context ctx, ArrayList<ContentValues> valueList, long id, String syncState, int position, int total,
                             boolean complete, int group) {
        context = ctx;

        Intent intent = new Intent(ctx, BackProcessorService.class);
        intent.setAction(action);
        intent.putExtra ("com.sydera.myids.service.extra.LIST", valueList);
        intent.putExtra ("com.sydera.myids.service.extra.SYNC", syncState);
        intent.putExtra ("com.sydera.myids.service.extra.POSITION", position);
        intent.putExtra ("com.sydera.myids.service.extra.TOTAL", total);
        intent.putExtra ("com.sydera.myids.service.extra.ID", id);
        intent.putExtra ("com.sydera.myids.service.extra.GROUP", group);
        intent.putExtra ("com.sydera.myids.service.extra.COMPLETED", complete);

        if (!BackProcessorService.hasHandler(action)) {
            BackProcessorService.registerHandler(action, new SaveExchangeRecordsProclet());
        }

        BackProcessorService.enqueueAction(ctx, intent);
    }

    /**
     * Group number of the last batch that finished saving, or -1 once a new sync begins with group
     * 0.
     */
    private static volatile int lastGroup = -1;

    @Override
    public void runAction(final Bundle bundle) {

        final int group = bundle.getInt("com.sydera.myids.service.extra.GROUP");

        // Group 0 starts a fresh sync, so the previous sync's group record is reset before the
        // ordering check. Group 0 then never waits, since 0-1 equals -1.
        if (group == 0) {
            lastGroup = -1;
        }

        // Wait until the previous group has been saved.
        while (running && group -1 != lastGroup) {
            try {
                // The loop polls every 500 ms on the thread that delivered the action. It waits
                // while a batch is saving and that batch is not this group's predecessor. Example:
                // group 2 arrives while group 1 is saving and lastGroup is 0. Since 2-1=1 differs
                // from 0, it waits until group 1's finally sets lastGroup to 1. If nothing is
                // running, it goes on at once.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                SecureLog.error(tag, "InterruptedException :" + e.getMessage());
            }
        }

        running = true;
        MyIDsApplication.getThreadPool().execute (new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentValues> valuesList = bundle.getParcelableArrayList("com.sydera.myids.service.extra.LIST");
                String syncState = bundle.getString("com.sydera.myids.service.extra.SYNC");
                int position = bundle.getInt ("com.sydera.myids.service.extra.POSITION");
                int total = bundle.getInt ("com.sydera.myids.service.extra.TOTAL");
                long id = bundle.getLong ("com.sydera.myids.service.extra.ID");
                boolean completed = bundle.getBoolean ("com.sydera.myids.service.extra.COMPLETED");

                try {
                    saveRecords(valuesList, id, syncState, position, total, completed, group);
                } finally {
                    // Set in finally, so the next group is released even when saveRecords throws.
                    lastGroup = group;
                    running = false;
                }
            }
        });
    }

    private void saveRecords(ArrayList<ContentValues> valuesList, long id, String syncState, int position, int total,
                             boolean complete, int group) {
        // Only these contact rows are bulk inserted. The same list also holds data-record deletes,
        // data records, scratch rows and updates, and each kind is split out below by its own
        // ContactSyncUtil filter.
        ArrayList<ContentValues> contacts = ContactSyncUtil.filterContacts(valuesList);
        Identity identity = new Identity();
        identity.loadById(id);

        // A null or empty batch skips every table write and the progress callback. It still falls
        // through to storing the sync state, so a batch with nothing to change still records its
        // state.
        if (valuesList != null && valuesList.size() != 0) {
            ArrayList<ContentValues> deletes = ContactSyncUtil.filterContactDataDeletes(valuesList);

            if (deletes.size() > 0) {
                for (ContentValues value : deletes) {
                    // Each delete entry removes every contact data row for its contact_id. A count
                    // of zero is only logged, and the loop carries on.
                    long contactId = value.getAsLong("contact_id");
                    String conditon = "contact_id=?";
                    String[] parameters = {"" + contactId};

                    int deleted = MAMContentResolverManagement.delete(
                            MyIDsApplication.getContext().getContentResolver(),
                            ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI,
                            conditon, parameters);
                    if (deleted == 0) {
                        SecureLog.warn(tag, "saveRecords -  delete did not delete the contact data records for id: " + contactId);
                    }
                }
            }

            // The id map below is built from the new contacts and the delete entries together, so
            // data and scratch records can be linked to contacts named in either list.
            ArrayList<ContentValues> allContacts = new ArrayList<>();
            allContacts.addAll(contacts);
            allContacts.addAll(deletes);

            ContentValues[] contactValues = ContactSyncUtil.toContentValuesArray(contacts);

            // Insert the new contact records into the contacts table
            int inserted = MAMContentResolverManagement.bulkInsert(
                    MyIDsApplication.getContext().getContentResolver(),
                    ContactsContentProvider.ContactsUris.CONTACTS_URI,
                    contactValues);
            // Linking goes ahead only if every contact row went in, or there were none to insert.
            // For example, 50 contacts with 48 inserted takes the else branch: the data, scratch
            // and update steps are skipped for this batch and only the shortfall is logged.
            if (contacts.size() == 0 || inserted == contacts.size()) {
                // Postcondition: The whole list of contacts has been loaded into the database.

                // Retrieve the list of new _IDs so we can link the contact data records to each contact.
                Map<String, Long> idMap = ContactSyncUtil.mapContactIdsBySync3(allContacts);

                // Resolve the links between the new contact data records and the corresponding contacts.
                ArrayList<ContentValues> dataRecords = ContactSyncUtil.resolveContactData(valuesList, idMap);
                if (dataRecords.size() > 0) {
                    ContentValues[] dataValues = ContactSyncUtil.toContentValuesArray(dataRecords);
                    try {
                        inserted = MAMContentResolverManagement.bulkInsert(
                                MyIDsApplication.getContext().getContentResolver(),
                                ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI,
                                dataValues);
                        if (inserted != dataRecords.size()) {
                            SecureLog.warn(tag, "saveRecords -  bulkInsert did not insert the correct number of data records." +
                                    "  Inserted " + inserted + " of " + dataRecords.size() + " entries.");
                        }
                    } catch (Exception ex) {
                        SecureLog.error(tag, "Exception :" + ex.getMessage());
                    }
                }

                // Scratch data goes into the scratch table.
                ArrayList<ContentValues> scratch = ContactSyncUtil.filterScratchData(valuesList, idMap);
                if (scratch.size() > 0) {
                    ContentValues[] scratchValues = ContactSyncUtil.toContentValuesArray(scratch);

                    try {
                        inserted = MAMContentResolverManagement.bulkInsert(
                                MyIDsApplication.getContext().getContentResolver(),
                                ScratchContentProvider.ScratchContract.CONTENT_URI,
                                scratchValues);
                        if (inserted != scratch.size()) {
                            SecureLog.warn(tag, "saveRecords -  bulkInsert did not insert the correct number of scratch records." +
                                    "  Inserted " + inserted + " of " + scratch.size() + " entries.");
                        }
                    } catch (Exception ex) {
                        SecureLog.error(tag, "Exception :" + ex.getMessage());
                    }
                }

                // Process the contact updates in the list of records.
                ArrayList<ContentValues> updates = ContactSyncUtil.filterContactUpdates(valuesList);
                if (updates.size() > 0) {
                    for (ContentValues value : updates) {
                        long updateId = value.getAsLong("_id");
                        // These two columns are removed before the update is written, so the
                        // stored row keeps its existing values for them.
                        value.remove("_did");
                        value.remove("identity");

                        try {
                            int result = MAMContentResolverManagement.update(
                                    MyIDsApplication.getContext().getContentResolver(),
                                    ContactsContentProvider.ContactsUris.CONTACTS_URI,
                                    value,
                                    "_id=?",
                                    new String[]{"" + updateId});
                            // Exactly one row is expected per _id. Any other count is logged, and
                            // the loop moves on to the next update.
                            if (result != 1) {
                                SecureLog.warn(tag, "saveRecords -  update failed for id: " + updateId);
                            }
                        } catch (Exception ex) {
                            SecureLog.error(tag, "Exception :" + ex.getMessage());
                        }
                    }
                }

                SecureLog.debug(tag, "saveRecords - group: " + group + ", " + " " + position + " of " + total + " records.  Completed: " +
                        (complete ? "TRUE" : "FALSE"));
            } else {
                SecureLog.warn(tag, "saveRecords -  bulkInsert did not insert the correct number of contact records." +
                        "  Inserted " + inserted + " of " + contacts.size() + " entries.");
            }

            // Progress is reported once per non-empty batch, after the writes, even when the
            // contact insert fell short.
            FlavorUtils.onProgress(context,(int)id,group);
        }

        SecureLog.infoStrict(tag, "Updating sync state: " + syncState);

        // The sync state is written after every batch, not only the last one, so the stored state
        // follows the most recently saved group.
        identity.setExchangeSyncState(syncState);
        try {
            identity.updateById(identity.getRowId ());
        } catch (Exception ex) {
            SecureLog.error(tag, "Exception :" + ex.getMessage());
        }

        // Only the final batch stamps the sync time in epoch milliseconds and clears this
        // identity's running and syncing flags. It also runs the master contact fix-up, using the
        // stored context, and posts the completion and refresh events.
        if (complete) {
            SecureLog.infoStrict(tag, "Updating sync state: " + syncState);

            identity.setExchangeSyncState(syncState);
            identity.setExchangeSyncTime (String.valueOf(System.currentTimeMillis()));
            try {
                identity.updateById(id);
            } catch (Exception ex) {
                SecureLog.error(tag, "Exception :" + ex.getMessage());
            }

            MyIDsApplication.getSettingsStore().setContactSyncRunning(id,false);

            MyIDsApplication.getSettingsStore().setSyncing(id, false);

            MasterContactFixUp.getInstance().start(context);

            BackProcessorService.postIntEvent (R.string.exchange_sync_completed);

            EventPoster.postRefresh();
            FlavorUtils.onProgressDetail(context,(int)id,0,true);
        }
    }

}
