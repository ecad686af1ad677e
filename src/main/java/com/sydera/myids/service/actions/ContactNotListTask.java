/*
 * Works out, on a background thread, which native contacts already have an up-to-date Movius copy,
 * and publishes their ids as an SQL " NOT IN ( ... ) " fragment. start() stores the application
 * context, registers this task with BackProcessorService once, interrupts any scan still running
 * and enqueues the action; the service then calls runAction, which starts the scan thread. The
 * thread reads both contact sets through content-resolver queries and pairs rows by native id. For
 * native rows newer than their copy it calls needsSync to compare nickname, addresses, emails and
 * phones. The result goes out over EventBus as a TextHolder, and the thread itself is posted as a
 * WorkerHolder.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.log.SecureLog;
import app.contacts.events.TextHolder;
import app.contacts.events.WorkerHolder;
import app.contact.GenericContact;
import app.contact.RecordWrapper;
import app.permission.PermissionsUtil;
import app.contacts.provider.ContactsSource;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.CursorMergeJoiner;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ContactNotListTask extends BaseServiceAction {
    private static final String ACTION_GET_CONTACT_NOT_LIST = "com.sydera.myids.service.action.GetContactNotList";

    /**
     * Set by start() and read by both queries, so start must run in this process before runAction;
     * otherwise getContentResolver is called on null.
     */
    private static Context appContext;
    /**
     * Static, so a later start() can interrupt the scan begun by an earlier instance; only the
     * most recently started thread is kept.
     */
    private static Thread syncThread;

    private static final String TAG = "GetContactNotList";

    /**
     * Returns true when the Movius copy whose sync4 equals nativeId differs from the native
     * contact. It checks nickname, then addresses, then emails, then phones, and stops at the
     * first difference. It returns false when everything matches (after updateSyncTimestamp), when
     * either lookup fails, and when any exception escapes, so errors count as no change. Both
     * GenericContact handles are closed in the finally block on every path.
     */
    private boolean needsSync(long nativeId) {
        GenericContact mNativeContact = GenericContact.create(ContactsSource.Native);
        GenericContact mMoviusContact = GenericContact.create(ContactsSource.Movius);

        try {
            // Both conditions must hold; if the native row is not found, or no Movius row carries
            // this id in sync4, all comparisons are skipped and the method falls through to return
            // false.
            if (mNativeContact.moveToRawId(nativeId) && mMoviusContact.queryWith("sync4=?", new String[]{String.valueOf(nativeId)}, null)) {

                // check nick name
                if (!TextUtils.equals(mNativeContact.getNickname(), mMoviusContact.getNickname())) {
                    return true;
                }

                // check address
                List<RecordWrapper> mNativeAddresses = mNativeContact.getAllAddressData();
                List<RecordWrapper> mMoviusAddresses = mMoviusContact.getAllAddressData();

                // Only addresses are compared by count first. Native 2 against Movius 3 returns
                // true at once, which the search below cannot catch, because it only looks for
                // each native entry in the Movius list.
                if (mMoviusAddresses.size() != mNativeAddresses.size()) {
                    return true;
                }
                for (int i = 0; i < mNativeAddresses.size(); i++) {
                    boolean isFound = false;
                    RecordWrapper nativeTmp = null;
                    RecordWrapper moviusTmp = null;
                    try {
                        nativeTmp = mNativeAddresses.get(i);
                        for (int j = 0; j < mMoviusAddresses.size(); j++) {
                            moviusTmp = mMoviusAddresses.get(j);
                            // An address matches only when data1, data4 and data7 are all equal;
                            // TextUtils.equals treats two nulls as equal, and other columns are
                            // not compared.
                            if ((TextUtils.equals(nativeTmp.getData1(), moviusTmp.getData1()) && TextUtils.equals(nativeTmp.getData4(), moviusTmp.getData4()))) {
                                if (TextUtils.equals(nativeTmp.getData7(), moviusTmp.getData7())) {
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception before a match leaves isFound false, so the contact is
                        // reported as needing sync.
                        SecureLog.error(TAG, "GetContactNotListexception : " + e.getMessage());
                    } finally {
                        if (moviusTmp != null)
                            moviusTmp.close();
                        if (nativeTmp != null)
                            nativeTmp.close();
                    }
                    if (!isFound) {
                        return true;
                    }
                }

                // check email
                List<RecordWrapper> mNativeEmails = mNativeContact.getAllEmailData();
                List<RecordWrapper> mMoviusEmails = mMoviusContact.getAllEmailData();
                // Emails and phones have no count check: each native entry only has to appear
                // somewhere in the Movius list, so extra Movius entries do not trigger a sync.
                for (int i = 0; i < mNativeEmails.size(); i++) {
                    boolean isFound = false;
                    RecordWrapper nativeTmp = null;
                    RecordWrapper moviusTmp = null;
                    try {
                        nativeTmp = mNativeEmails.get(i);

                        for (int j = 0; j < mMoviusEmails.size(); j++) {
                            moviusTmp = mMoviusEmails.get(j);
                            if (TextUtils.equals(nativeTmp.getEmailAddress(), moviusTmp.getEmailAddress())) {
                                isFound = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "GetContactNotListexception : " + e.getMessage());
                    } finally {
                        if (moviusTmp != null)
                            moviusTmp.close();
                        if (nativeTmp != null)
                            nativeTmp.close();
                    }
                    if (!isFound) {
                        return true;
                    }
                }

                // check phone
                List<RecordWrapper> mNativePhones = mNativeContact.getAllPhoneData();
                List<RecordWrapper> mMoviusPhones = mMoviusContact.getAllPhoneData();
                for (int i = 0; i < mNativePhones.size(); i++) {
                    boolean isFound = false;
                    RecordWrapper nativeTmp = null;
                    RecordWrapper moviusTmp = null;
                    try {
                        nativeTmp = mNativePhones.get(i);
                        for (int j = 0; j < mMoviusPhones.size(); j++) {
                            moviusTmp = mMoviusPhones.get(j);
                            // Numbers are compared as exact strings, so the same number written in
                            // another format counts as a difference.
                            if (TextUtils.equals(nativeTmp.getPhoneNumber(), moviusTmp.getPhoneNumber())) {
                                isFound = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        SecureLog.error(TAG, "GetContactNotListexception : " + e.getMessage());
                    } finally {
                        if (moviusTmp != null)
                            moviusTmp.close();
                        if (nativeTmp != null)
                            nativeTmp.close();
                    }
                    if (!isFound) {
                        return true;
                    }
                }
                // Reached only when every check passed; the Movius copy is updated here and the
                // method still returns false.
                updateSyncTimestamp(mNativeContact, mMoviusContact);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "GetContactNotListexception : " + e.getMessage());
            return false;
        } finally {
            if (mNativeContact != null) {
                mNativeContact.close();
            }
            if (mMoviusContact != null) {
                mMoviusContact.close();
            }
        }
        return false;
    }

    private void postNotListAsync() {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder notList = new StringBuilder();
                Cursor moviusContactsCursor = queryMoviusContacts();
                Cursor nativeContactsCursor = queryNativeContacts();

                try {
                    if (moviusContactsCursor != null && nativeContactsCursor != null) {
                        CursorMergeJoiner cmj = new CursorMergeJoiner(moviusContactsCursor, nativeContactsCursor, 0, 0);
                        if (cmj.hasMore()) {
                            notList.append(" NOT IN ( ");
                            boolean isFirst = false;
                            while (cmj.findNextMatch()) {
                                long nativeLastUpdate = moviusContactsCursor.getLong(1);
                                long moviusLastUpdate = nativeContactsCursor.getLong(1);
                                if (moviusLastUpdate > nativeLastUpdate) {
                                    continue;
                                }
                                long moviusId = moviusContactsCursor.getLong(0);
                                if (isFirst) {
                                    notList.append(",");
                                }
                                notList.append(moviusId);
                                isFirst = true;
                            }
                            notList.append(" ) ");
                        }
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "Exception :" + e.getMessage());
                } finally {
                    if (moviusContactsCursor != null) {
                        moviusContactsCursor.close();
                    }
                    if (nativeContactsCursor != null) {
                        nativeContactsCursor.close();
                    }
                }
                TextHolder text = new TextHolder();
                if (notList.length() > 0) {
                    text.text = notList.toString();
                }
                EventBus.getDefault().post(text);
            }
        });
    }

    /**
     * Creates and starts a new thread on each call, stores it in syncThread and posts it in a
     * WorkerHolder right after starting it.
     */
    private void startSyncThread() {

        // Builds a " NOT IN ( ... ) " clause of native contact ids whose Movius copy needs no update
        syncThread = new Thread(new Runnable() {
            public void run() {
                StringBuilder notList = new StringBuilder();
                Cursor moviusContactsCursor = queryMoviusContacts();
                Cursor nativeContactsCursor = queryNativeContacts();

                try {
                    if (moviusContactsCursor != null && nativeContactsCursor != null) {
                        // An empty native result skips the loop and leaves notList empty, so the
                        // TextHolder is posted with no text set.
                        if (nativeContactsCursor.moveToFirst()) {
                            boolean isFirst = false;
                            do {
                                // Checked once per native row. An interrupt from a newer start()
                                // ends the scan through return; the finally block still closes
                                // both cursors, but no TextHolder is posted for this run.
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }
                                long nativeId = nativeContactsCursor.getLong(0);
                                long nativeLastUpdate = nativeContactsCursor.getLong(1);
                                // get last updated time from movius id
                                long moviusLastUpdate = findLastUpdated(moviusContactsCursor, nativeId);
                                // A row is left out of the list when it has no Movius copy, or
                                // when the native side is newer and needsSync finds a difference.
                                // Example: native 5 at 200 with a copy at 150 is listed only if
                                // needsSync returns false; native 7 at 100 with a copy at 100 is
                                // listed without comparison; native 9 with no copy is left out.
                                boolean noNeedsAction = true;

                                // Zero is also the not-found result of findLastUpdated, so a copy
                                // whose stored timestamp is 0 is treated as missing.
                                if (moviusLastUpdate != 0) {
                                    if (nativeLastUpdate > moviusLastUpdate) {
                                        if (needsSync(nativeId)) {
                                            SecureLog.info(TAG, "Native ID: " + nativeId);
                                            noNeedsAction = false;
                                        }
                                    }

                                } else {
                                    noNeedsAction = false;
                                }

                                if (noNeedsAction) {
                                    // The opening is written lazily, so the clause exists only
                                    // when at least one id qualifies. isFirst becomes true after
                                    // the first id, so commas go only between ids; for 5 and 7 the
                                    // result is " NOT IN ( 5,7 ) ".
                                    if (notList.length() == 0) {
                                        notList.append(" NOT IN ( ");
                                    }
                                    if (isFirst) {
                                        notList.append(",");
                                    }
                                    notList.append(nativeId);
                                    isFirst = true;
                                }
                            } while (nativeContactsCursor.moveToNext());
                            if (notList.length() > 0) {
                                notList.append(" ) ");
                            }
                        }
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "Exception :" + e.getMessage());
                } finally {
                    if (moviusContactsCursor != null) {
                        moviusContactsCursor.close();
                    }
                    if (nativeContactsCursor != null) {
                        nativeContactsCursor.close();
                    }
                }
                TextHolder text = new TextHolder();
                if (notList.length() > 0) {
                    text.text = notList.toString();

                    SecureLog.debug(TAG, "notList: " + text.text);
                }
                // Posted even when nothing qualified; text then keeps TextHolder's default value.
                EventBus.getDefault().post(text);
            }
        });
        syncThread.start();
        EventBus.getDefault().post(new WorkerHolder(syncThread));
    }

    /**
     * Restarts from the first row for every native id and scans linearly, so a full run costs up
     * to native rows times Movius rows. It returns the timestamp of the first row whose sync4
     * equals the id, or 0 when the cursor is null, empty or has no match. Moving the cursor here
     * is harmless because every call begins with moveToFirst.
     */
    private long findLastUpdated(Cursor mCursor, long nativeContactId) {
        if (mCursor != null && mCursor.moveToFirst()) {
            do {

                long moviusContactId = mCursor.getLong(0);
                if (moviusContactId == nativeContactId) {
                    return mCursor.getLong(1);
                }

            } while (mCursor.moveToNext());
        }
        return 0;
    }

    private Cursor queryMoviusContacts() {
        // Only copies for the active identity that are in a visible group are read, so a native
        // contact whose copy belongs to another identity counts as missing and is never listed.
        long specifiedIdentityId = MyIDsApplication.getActiveIdentityId();
        String[] projection = new String[]{"sync4",
                "contact_last_updated_timestamp"
        };

        String selection = "sync4 IS NOT NULL AND identity=? AND in_visible_group=?";
        String[] selectionArgs = new String[]{String.valueOf(specifiedIdentityId), "1"};

        // Sorts sync4 numerically rather than as text, so 10 comes after 9.
        String sortOrder = "CAST( sync4 AS int)";
        return MAMContentResolverManagement.query(appContext.getContentResolver(),
                ContactsContentProvider.ContactsUris.CONTACTS_URI, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor queryNativeContacts() {
        String[] projection = new String[]{ContactsContract.Contacts._ID,
                "contact_last_updated_timestamp"
        };
        Uri mContactUri = ContactsContract.Contacts.CONTENT_URI;

        // Without contacts permission, the app's own provider is queried through its
        // any-visibility URI instead of the platform contacts table; the same two columns are
        // requested either way.
        if (!PermissionsUtil.hasContactsPermissions(appContext)) {
            mContactUri = ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI;
        }

        String sortOrder = ContactsContract.Contacts._ID;

        return MAMContentResolverManagement.query(appContext.getContentResolver(), mContactUri, projection, null, null, sortOrder);
    }

    private void startSync() {
        startSyncThread();
    }

    /**
     * May be called repeatedly. Each call interrupts a scan still running, which then exits
     * without posting, and enqueues a fresh run.
     */
    public static void start() {
        appContext = MyIDsApplication.getContext();
        Intent intent = new Intent(appContext, BackProcessorService.class);
        intent.setAction(ACTION_GET_CONTACT_NOT_LIST);
        // The handler is registered only once, however often start is called.
        if (!BackProcessorService.hasHandler(ACTION_GET_CONTACT_NOT_LIST)) {
            BackProcessorService.registerHandler(ACTION_GET_CONTACT_NOT_LIST, new ContactNotListTask());
        }
        // interrupt only sets a flag; the old thread stops at its next row check, so a needsSync
        // call already in progress finishes first.
        if (syncThread != null && syncThread.isAlive()) {
            syncThread.interrupt();
        }
        BackProcessorService.enqueueAction(appContext, intent);
    }

    /**
     * Stores the native account name as the Movius contact's source, or the current time in
     * milliseconds as a string when the native name is empty, then calls countByRawId with the
     * Movius contact id.
     */
    private void updateSyncTimestamp(GenericContact mNativeContact, GenericContact mMoviusContact) {
        String accountName = mNativeContact.getAccountName();

        if (TextUtils.isEmpty(accountName)) {
            accountName = String.valueOf(System.currentTimeMillis());
        }

        mMoviusContact.setSource(accountName);

        mMoviusContact.countByRawId(mMoviusContact.getContactId());

    }

    /**
     * Extras are ignored; every run rescans all contacts.
     */
    @Override
    public void runAction(Bundle extras) {
        startSync();
    }

}
