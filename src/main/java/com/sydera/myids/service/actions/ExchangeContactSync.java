/*
 * Runs contact synchronisation between the device and an Exchange account as a queued background
 * action. The static start methods set the shared syncRunning flag and pack identity, mode,
 * optional credentials, contact id and queue flag into an Intent. They register a handler instance
 * with BackProcessorService if none exists for the action, then enqueue the Intent. runAction
 * later unpacks the extras and hands runSync to the application thread pool, which defers the
 * request to QueueExchangeContactsService, syncs one contact, or, when the contact id is -1,
 * starts a whole-identity sync. The static flag and the per-identity flags in the settings store
 * block a second sync, and runSync's finally block clears them once the work returns.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.SecureLog;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.SyncMode;
import app.contact.ExchangeContact;
import app.contact.GenericContact;
import app.contact.Identity;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.FlavorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExchangeContactSync extends BaseServiceAction {
    private static final String LOG_TAG = "SyncExchangeContact";
    /**
     * Used both as the Intent action and as the key the handler is registered under, so the two
     * uses must stay identical.
     */
    private static final String SYNC_ACTION = "com.sydera.myids.service.action.syncExchangeContacts";
    /**
     * Upper bound for progress events: syncWithMode posts 0 of 100 at the start and 100 of 100
     * with the done flag at the end.
     */
    private static final int MAX_PROGRESS = 100;
    public static final String EXCHANGE_SYNC_PHOTO_TYPE = "vnd.android.cursor.item/exchange_sync_photo";
    public static final String EXCHANGE_SYNC_DELETE_CONTACT_TYPE = "vnd.android.cursor.item/exchange_sync_delete_contact";
    private static final boolean DEBUG = false;

    /**
     * Shared by the static methods and every instance. The start methods set it to the caller's
     * context, runSync replaces it with the application context, and the connectivity and network
     * checks read it.
     */
    private static Context appContext;
    /**
     * Process-wide guard against a second sync. The start methods set it true; runSync,
     * syncContact, syncContactImmediately and the exits of syncContactsFromExchange clear it.
     */
    private static boolean syncRunning;
    /**
     * Reset to 0 when a whole-identity sync passes its guards.
     */
    private static int syncProgress;
    private static int retryCount;

    List<Long> pendingContactIds = new ArrayList<>();

    /**
     * Returns an open GenericContact of the current account positioned on the given raw contact
     * id, or null when the id is not found or a step throws. In both null cases the contact opened
     * here is closed; on success the caller owns it and must close it.
     */
    private GenericContact getGenericContact(long contactId) {
        GenericContact contact = null;
        try {
            contact = GenericContact.ofCurrentAccount();
            if (!contact.moveToRawId(contactId)) {
                contact.close();
                return null;
            }
            return contact;
        }
        catch (Exception e) {
            SecureLog.error(LOG_TAG, "getGenericContactForId exchange: " + e);
        }
        if (contact != null) {
            contact.close();
        }
        return null;
    }

    /**
     * Adds one local contact through FlavorUtils.addContact, then writes the identity's Exchange
     * sync time as the contact's source. The identity is loaded by the contact's row id, not by
     * contactId; if that load fails, the contact is added but its source is left unchanged. Errors
     * are only logged, and the finally block closes whatever was opened.
     */
    private void putExchangeContact(String url, String username, String password, long contactId) {
        Identity identity = null;
        GenericContact contact = null;
        try {
            contact = getGenericContact(contactId);
            if (contact == null) {
                SecureLog.error(LOG_TAG, "Invalid contact id: " + contactId);
            } else {
                FlavorUtils.addContact(contact);

                identity = new Identity();
                boolean res = identity.loadById(contact.getRowId());
                if (res) {
                    String createdTime = identity.getExchangeSyncTime();
                    // Set the sync time when save in exchnage.
                    contact.setSource(createdTime);
                    contact.countByRawId(contactId);
                }
                contact.close();
                identity.close();
            }
        }
        catch (Exception e) {
            SecureLog.error(LOG_TAG, "putExchangeContact exchange: " + e);
        }
        finally {
            if (contact != null) {
                contact.close();
            }
            if (identity != null) {
                identity.close();
            }
        }

    }

    /**
     * Enqueues a sync of the given identity with no credentials and no single contact. CONTACT is
     * -1, so runSync routes the request to checkAndSync. Nothing is queued when the static flag or
     * the settings store already reports a running sync.
     */
    public static synchronized void startSync(final Context context, final long identityId, final int mode) {
        // The OR result is written back into syncRunning. A running flag stored for this identity
        // therefore also blocks starts for every other identity until some sync path clears the
        // static flag.
        syncRunning = syncRunning || MyIDsApplication.getSettingsStore().isContactSyncRunning(identityId);
        if (!syncRunning) {
            syncRunning = true;
            final Intent intent = new Intent(context, BackProcessorService.class);
            intent.setAction(SYNC_ACTION);

            intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
            intent.putExtra("com.sydera.myids.service.extra.TYPE", mode);
            // -1 is the sentinel that runSync reads as no single contact, which selects the
            // whole-identity path.
            intent.putExtra("com.sydera.myids.service.extra.CONTACT", -1L);

            // Registration happens only while the action has no handler. Per-call data travels in
            // the extras rather than in instance fields.
            if (!BackProcessorService.hasHandler(SYNC_ACTION)) {
                BackProcessorService.registerHandler(SYNC_ACTION, new ExchangeContactSync());
            }

            appContext = context;

            //  enqueue the action to run in the background
            try {
                // A failure to enqueue is only logged; syncRunning was already set true above and
                // is not reset in this method.
                BackProcessorService.enqueueAction(context, intent);
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            SecureLog.debug(LOG_TAG, "Sync is already running");
        }
    }

    /**
     * Same flow as startSync, but the Exchange URL, username and password also travel as extras
     * for runSync.
     */
    public static synchronized void startSyncWithCredentials(Context context, long identityId, int mode, String url, String username,
                                                String password) {
        syncRunning = syncRunning || MyIDsApplication.getSettingsStore().isContactSyncRunning(identityId);
        if (!syncRunning) {
            syncRunning = true;
            final Intent intent = new Intent(context, BackProcessorService.class);
            intent.setAction(SYNC_ACTION);

            intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
            intent.putExtra("com.sydera.myids.service.extra.URL", url);
            intent.putExtra("com.sydera.myids.service.extra.USERNAME", username);
            intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
            intent.putExtra("com.sydera.myids.service.extra.TYPE", mode);
            intent.putExtra("com.sydera.myids.service.extra.CONTACT", -1L);

            if (!BackProcessorService.hasHandler(SYNC_ACTION)) {
                BackProcessorService.registerHandler(SYNC_ACTION, new ExchangeContactSync());
            }

            appContext = context;

            //  enqueue the action to run in the background
            try {
                BackProcessorService.enqueueAction(context, intent);
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            SecureLog.debug(LOG_TAG, "Sync is already running");
        }
    }

    /**
     * Enqueues a sync of one contact: the real contact id is passed, so runSync routes to
     * syncWithMode. Unlike startSync, it checks only the static flag and not the settings store.
     */
    public static synchronized void startSyncForContact(final Context context, final long identityId, final int mode, String url, String username,
                                           String password, long contactId) {
        if (!syncRunning) {
            syncRunning = true;
            final Intent intent = new Intent(context, BackProcessorService.class);
            intent.setAction(SYNC_ACTION);

            intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
            intent.putExtra("com.sydera.myids.service.extra.URL", url);
            intent.putExtra("com.sydera.myids.service.extra.USERNAME", username);
            intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
            intent.putExtra("com.sydera.myids.service.extra.TYPE", mode);
            intent.putExtra("com.sydera.myids.service.extra.CONTACT", contactId);

            if (!BackProcessorService.hasHandler(SYNC_ACTION)) {
                BackProcessorService.registerHandler(SYNC_ACTION, new ExchangeContactSync());
            }

            appContext = context;

            //  enqueue the action to run in the background
            try {
                BackProcessorService.enqueueAction(context, intent);
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            SecureLog.debug(LOG_TAG, "Sync is already running");
        }
    }

    /**
     * Single-contact variant that also sets FROMQUEUE. When that flag is true, runSync skips the
     * hand-off to QueueExchangeContactsService and syncs directly.
     */
    public static synchronized void startSyncForContactFromQueue(final Context context, final long identityId, final int mode, String url, String username,
                                                    String password, long contactId, boolean fromqueue) {
        if (!syncRunning) {
            syncRunning = true;
            final Intent intent = new Intent(context, BackProcessorService.class);
            intent.setAction(SYNC_ACTION);

            intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
            intent.putExtra("com.sydera.myids.service.extra.URL", url);
            intent.putExtra("com.sydera.myids.service.extra.USERNAME", username);
            intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
            intent.putExtra("com.sydera.myids.service.extra.TYPE", mode);
            intent.putExtra("com.sydera.myids.service.extra.CONTACT", contactId);
            intent.putExtra("com.sydera.myids.service.extra.FROMQUEUE", fromqueue);

            if (!BackProcessorService.hasHandler(SYNC_ACTION)) {
                BackProcessorService.registerHandler(SYNC_ACTION, new ExchangeContactSync());
            }

            appContext = context;

            //  enqueue the action to run in the background
            try {
                BackProcessorService.enqueueAction(context, intent);
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            SecureLog.debug(LOG_TAG, "Sync is already running");
        }
    }

    /**
     * Whole-identity variant carrying the FROMQUEUE flag; CONTACT is -1, so the work goes to
     * checkAndSync.
     */
    public static synchronized void startSyncFromQueue(final Context context, final long identityId, final int mode, String url, String username,
                                          String password, boolean fromqueue) {
        if (!syncRunning) {
            syncRunning = true;
            final Intent intent = new Intent(context, BackProcessorService.class);
            intent.setAction(SYNC_ACTION);

            intent.putExtra("com.sydera.myids.service.extra.ID", identityId);
            intent.putExtra("com.sydera.myids.service.extra.URL", url);
            intent.putExtra("com.sydera.myids.service.extra.USERNAME", username);
            intent.putExtra("com.sydera.myids.service.extra.PASSWORD", password);
            intent.putExtra("com.sydera.myids.service.extra.TYPE", mode);
            intent.putExtra("com.sydera.myids.service.extra.CONTACT", -1L);
            intent.putExtra("com.sydera.myids.service.extra.FROMQUEUE", fromqueue);

            if (!BackProcessorService.hasHandler(SYNC_ACTION)) {
                BackProcessorService.registerHandler(SYNC_ACTION, new ExchangeContactSync());
            }

            appContext = context;

            //  enqueue the action to run in the background
            try {
                BackProcessorService.enqueueAction(context, intent);
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }
        } else {
            SecureLog.debug(LOG_TAG, "Sync is already running");
        }
    }

    /**
     * Worker-thread body for one enqueued action. It loads the identity to see whether its native
     * contacts source is Exchange, then either forwards the request to the queue service or
     * performs it. It calls checkAndSync for contact id -1 and syncWithMode for any other id.
     */
    private void runSync(final long identityId, final String url, final String username,
                         final String password, final int mode, final long contactId, final boolean fromqueue) {
        Identity identity = null;
        try {
            identity = new Identity();
            boolean exchangeOCF = false;
            // Provider notifications stay suppressed while rows are written. The outer finally
            // turns them back on even if loading the identity throws.
            ContactsContentProvider.setSuppressNotify(true);
            // Replaces the context stored by the start method with the application context before
            // the connectivity checks read it.
            this.appContext = MyIDsApplication.getContext();
            boolean res = identity.loadById(identityId);
            if (res) {
                // For example, if the identity's contacts source code equals
                // ContactsSource.Exchange's code, exchangeOCF becomes true. A failed load leaves
                // it false, which forces the direct path.
                if (identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                    exchangeOCF = true;
                }
            }

            // A request not marked fromqueue goes to the queue service when Exchange contacts for
            // this identity are already queued. A request marked fromqueue is never sent back to
            // the queue here.
            if (!fromqueue && exchangeOCF && QueueExchangeContactsService.isContactQueued(identityId)) {
                // queue the contact from queue servcie
                int id = (int) identity.getRowId();
                QueueExchangeContactsService.enqueue(appContext, url, username, password, id, true);
                // Only the static guard is released on this path; the settings-store flags are not
                // touched.
                syncRunning = false;
            } else {
                try {
                    // Sync contact and wait till execution completed.

                    if (contactId == -1) {
                        // SyncMode.fromValue turns the int from the extras back into the enum.
                        // startSync always passes CONTACT -1, so its requests land here.
                        checkAndSync(identityId, SyncMode.fromValue(mode), url, username, password);
                    } else {
                        syncWithMode(identityId, SyncMode.fromValue(mode), url, username, password, contactId);
                    }

                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                    // A NullPointerException is checked against connectivity: the
                    // network-unreachable event is posted only when the device is offline.
                    if (!ConnectivityReceiver.isConnected(appContext)) {
                        BackProcessorService.postIntEvent(R.string.network_unreachable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clears both per-identity flags and the static guard whatever the outcome, so
                    // the next start call is accepted. This also clears the running flag that
                    // syncContactsFromExchange set before calling FlavorUtils.startSync.
                    MyIDsApplication.getSettingsStore().setContactSyncRunning(identityId, false);
                    MyIDsApplication.getSettingsStore().setSyncing(identityId, false);
                    syncRunning = false;
                }
                ContactsContentProvider.setSuppressNotify(false);
            }
            identity.close();
        } catch (Exception ex) {
            // Failures while loading the identity or handing off to the queue end here, and the
            // static guard is still released.
            SecureLog.error(LOG_TAG, "SyncExchangeContactrun exception : " + ex.getMessage());
            if (identity != null)
                identity.close();
            syncRunning = false;
        } finally {
            ContactsContentProvider.setSuppressNotify(false);
        }
    }

    /**
     * Handles one Exchange contact by id. Offline, it marks the Exchange record as flagged, saves
     * it by id with its own modified time, and returns false. Online, and only when localContact
     * is true, it positions a new Exchange GenericContact on the raw id and stores it through
     * FlavorUtils. Only the offline case and exceptions return false; a raw id that is not found
     * still returns true.
     */
    private boolean syncContact(long identityId, SyncMode mode, String url, String username,
                                String password, long contactId, boolean localContact) {
        boolean successful = true;
        ExchangeContact exchangeContact = null;
        GenericContact contact = null;
        try {
            exchangeContact = new ExchangeContact();
            contact = GenericContact.create(ContactsSource.Exchange);
            exchangeContact.loadById(contactId);
            if (!ConnectivityReceiver.isConnected(appContext)) {
                exchangeContact.setFlagged(true);
                exchangeContact.updateById(exchangeContact.getModifiedAt());
                syncRunning = false;
                return false;
            } else {
                if (localContact) {
                    if (contact.moveToRawId(contactId))
                        FlavorUtils.storeContact(contact);
                }
            }
        } catch (Exception e) {
            successful = false;
            e.printStackTrace();
        } finally {
            // Releases the static guard on every exit, including the offline return and
            // exceptions, and closes both contacts.
            syncRunning = false;
            if (exchangeContact != null) {
                exchangeContact.close();
            }
            if (contact != null) {
                contact.close();
            }
        }
        return successful;
    }

    /**
     * Synchronous entry point: it runs syncContact on the calling thread in
     * LocalToExchangeOverwrite mode, without enqueueing or checking syncRunning. fromqueue is
     * passed as syncContact's localContact argument, so the local contact is stored only when
     * fromqueue is true. Returns false if syncContact fails or throws.
     */
    public static boolean syncContactImmediately(Context context, long identityId,
                                                 String url,
                                                 String username, String password,
                                                 int mode, long contactId, boolean fromqueue) {
        boolean successful = false;

        try {
            // Sets the static context that syncContact's connectivity check reads.
            appContext = context;

            ExchangeContactSync sync = new ExchangeContactSync();
            successful = sync.syncContact(identityId, SyncMode.LocalToExchangeOverwrite, url, username, password, contactId, fromqueue);
            syncRunning = false;
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "syncContact exception : " + ex.getMessage());
        }
        return successful;
    }

    /*
     * Start syncing the contacts of the given exchange identity
     */
    private void syncContactsFromExchange(long identityId, SyncMode mode, String server) {
        Identity identity = null;
        try {
            identity = new Identity();
            boolean result2 = identity.loadById(identityId);

            if (!result2) {
                SecureLog.error(LOG_TAG, "Could not get the identity for IdentityID: " + identityId);
                return;
            }
            // Per-identity check: it returns without starting when the settings store marks this
            // identity as running or syncing. checkAndSync only looked at the active identity.
            if (MyIDsApplication.getSettingsStore().isContactSyncRunning(identityId)
                    || MyIDsApplication.getSettingsStore().isSyncing(identityId)) {
                return;
            } else if (!ContactSyncUtil.isNetworkAvailable(appContext)) {
                // With no network, the static guard is released. The settings flags were not set
                // yet, so there is nothing else to undo.
                syncRunning = false;
                return;
            }

            // Progress and the running flag are set only after every guard passes; runSync's
            // finally clears the flag once this method returns.
            syncProgress = 0;
            MyIDsApplication.getSettingsStore().setContactSyncRunning(identityId, true);

            SecureLog.debug(LOG_TAG, "------------------------------------------------------------------------------------------------");
            SecureLog.debug(LOG_TAG, "---------------------------- Starting Modern Auth Sync Contacts --------------------------------");

            // Print the time
            long timenow = System.currentTimeMillis();
            // Formats the current time as hours, minutes and seconds, for example 14:05:09, in the
            // default locale and time zone, for the start banner only.
            Date date = new Date(timenow);
            String format = "HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String s = sdf.format(date);
            SecureLog.debug(LOG_TAG, "---------------------------- Start Time: " + s + " --------------------------------");

            // Syncing contacts
            FlavorUtils.startSync();
            // The static guard is released as soon as FlavorUtils.startSync returns.
            syncRunning = false;

        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "syncContactsFromExchange exception : " + ex.getMessage());
            syncRunning = false;
        } finally {
            if (identity != null)
                identity.close();
        }
    }

    /**
     * Single-contact sync with progress reporting. LocalToExchangeOverwrite stores the local
     * contact. Default, ExchangeToLocalOverwrite and Sync only go through syncContact's offline
     * handling. Any other mode, such as InitialSync, does nothing between the two progress posts.
     * If a step throws, the flags stay set here and are cleared by runSync's finally.
     */
    private void syncWithMode(long identityId, SyncMode mode, String url, String username,
                              String password, long contactId) {
        try {
            MyIDsApplication.getSettingsStore().setContactSyncRunning(identityId, true);
            MyIDsApplication.getSettingsStore().setSyncing(identityId, true);
            SendProgressAction.postProgress(0, MAX_PROGRESS, false, identityId, null);

            switch (mode) {
                case LocalToExchangeOverwrite:
                    // Synchronize contact for a given contact id to exchange server(overwrite).
                    syncContact(identityId, mode, url, username, password, contactId, true);
                    break;
                case Default:
                case ExchangeToLocalOverwrite:
                case Sync:
                    // Synchronize contact for a given contact id
                    syncContact(identityId, mode, url, username, password, contactId, false);
                    break;
            }

            SendProgressAction.postProgress(MAX_PROGRESS, MAX_PROGRESS, true, identityId, null);
            MyIDsApplication.getSettingsStore().setContactSyncRunning(identityId, false);
            MyIDsApplication.getSettingsStore().setSyncing(identityId, false);
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "syncExchangeContacts2 exception : " + e.getMessage());
        }
    }

    /**
     * Whole-identity path: it posts the start event, then reads whether the identity uses Exchange
     * modern auth. For the listed modes, it calls syncContactsFromExchange only when modern auth
     * is on and no sync is running for the active identity. Any other mode, a failed identity
     * load, or modern auth turned off ends without syncing.
     */
    private void checkAndSync(long identityId, SyncMode mode, String url, String username,
                              String password) {
        boolean exchangeOCF = false;
        try {
            BackProcessorService.postIntPairEvent(R.string.starting_exchange_sync, 0);
            Identity identity = new Identity();
            boolean result = identity.loadById(identityId);
            if (result) {
                exchangeOCF = identity.getExchangeModernAuth();
            }
            identity.close();
            switch (mode) {
                case LocalToExchangeOverwrite:
                case ExchangeToLocalOverwrite:
                case Default:
                case Sync:
                case InitialSync:
                    if (exchangeOCF) {
                        // This check uses the active identity's id, not identityId;
                        // syncContactsFromExchange then repeats the check for identityId.
                        boolean syncAlreadyRunning = MyIDsApplication.getSettingsStore().isContactSyncRunning(MyIDsApplication.getActiveIdentityId());
                        if (!syncAlreadyRunning) {
                            //  Syncing a contact for a given exchange identity Id
                            syncContactsFromExchange(identityId, mode, url);
                        } else
                            SecureLog.error(LOG_TAG, "syncExchangeContacts() - cannot start another sync as we are still synching the last request.");
                    }
                    break;
            }

        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "syncExchangeContacts1 exception : " + ex.getMessage());
        }
    }

    /**
     * Called by BackProcessorService for an enqueued SYNC_ACTION intent. CONTACT defaults to -1
     * and FROMQUEUE to false, so intents without them run a whole-identity, non-queued sync;
     * missing URL or credentials stay null. The work is handed to the thread pool, so this method
     * returns at once.
     */
    @Override
    public void runAction(final Bundle extras) {

        final long identityId = extras.getLong("com.sydera.myids.service.extra.ID");
        final String url = extras.getString("com.sydera.myids.service.extra.URL");
        final String username = extras.getString("com.sydera.myids.service.extra.USERNAME");
        final String password = extras.getString("com.sydera.myids.service.extra.PASSWORD");
        final int mode = extras.getInt("com.sydera.myids.service.extra.TYPE");
        final long contactId = extras.getLong("com.sydera.myids.service.extra.CONTACT", -1L);
        final boolean fromqueue = extras.getBoolean("com.sydera.myids.service.extra.FROMQUEUE", false);
        //  run sync operation asynchronously
        MyIDsApplication.getThreadPool().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread; runSync is what clears the syncRunning flag set
                        // by the start method.
                        runSync(identityId, url, username, password, mode, contactId, fromqueue);
                    }
                });
    }
}
