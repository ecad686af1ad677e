/*
 * Runs background voicemail work on a JobIntentService queue. Callers enqueue an Intent through
 * enqueueBackgroundWork, and onHandleWork picks a branch from the service-selection extra. The
 * greetings branch syncs the greetings mailbox and broadcasts the result. The mailbox-update
 * branch checks the app state, the connection type and the matching user setting before syncing
 * all mailboxes. The new-message branch syncs the inbox, stops any playback and prunes stored
 * messages against the saved uid. Every step catches exceptions and only logs their message, so
 * failures never reach the caller.
 */
package com.sydera.myids_vvm.imap;

import android.content.Intent;

import androidx.annotation.NonNull;

import androidx.core.app.JobIntentService;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.VvmLogger;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.sms.Utils;

public class ImapInterfaceServiceForBackground extends JobIntentService {

    /**
     * Action of the greetings result broadcast; its boolean outcome travels in
     * EXTRA_TRANSACTION_STATUS.
     */
    public static final String ACTION_GU_BROADCAST = "com.sydera.BACKGROUND_BROADCAST_ACTION_GU";
    public static final String ACTION_SMS_SYNC_MAILBOX_BROADCAST = "com.sydera.BACKGROUND_SMS_SYNC_MAILBOX_BROADCAST_ACTION";
    public static final String ACTION_SYNC_NOTIFICATION_TO_INBOX = "com.sydera.BACKGROUND_SYNC_NOTIFICATION_TO_INBOX";
    public static final String EXTRA_NEW_MESSAGE_COUNT = "SyncMessage.getNewMessageCount";
    public static final String EXTRA_NEW_MESSAGE_DATE_TIME = "SyncMessage.getNewMessageDateTime";
    public static final String EXTRA_NM_NOTIFICATION_KEY = "com.sydera.NM_NOTIFICATION_KEY";
    public static final String EXTRA_SERVICE_SELECTION = "com.sydera.BACKGROUND_SERVICE_SELECTION";
    private static final VvmLogger LOG = VvmLogger.forClass(ImapInterfaceServiceForBackground.class);
    /**
     * JobIntentService needs the same job id on every enqueue for this class, so the value is
     * fixed here.
     */
    private static final int JOB_ID_BACKGROUND = 1009;
    public static final String EXTRA_SLS_NUMBER = "slsNumber";
    /**
     * Shared static player wrapper; the new-message branch pauses and resets it after a successful
     * inbox sync.
     */
    private static MediaPlayerUtil mediaPlayer = MediaPlayerUtil.getInstance();
    public static final String EXTRA_TRANSACTION_STATUS = "com.sydera.BACKGROUND_TRANSACTION_STATUS";

    /**
     * One sync client per service instance, shared by all three branches.
     */
    private LocalMailboxSync imapClient = new LocalMailboxSync();
    private NetworkState networkInfo;
    private int serviceSelection;
    private ResourcePrefs userSettings;

    public ImapInterfaceServiceForBackground() {
        LOG.debug("In Constructor of Service");
    }

    /**
     * Runs only when mobile data, not wifi, is the active connection. The value of
     * getGreetingActive() serves as the mobile-data download preference: "0" starts the sync, "1"
     * and "2" only log, and anything else logs a wrong value. The settings object is created on
     * first use and kept for later calls.
     */
    private void syncIfMobileDataAllowed(String slsNumber) {
        try {
            if (this.userSettings == null) {
                this.userSettings = new ResourcePrefs();
            }
            // A null setting value throws here; the catch logs it and no sync happens.
            if (this.userSettings.getGreetingActive().equals("0")) {
                LOG.debug(" user selected always download in Mobile Data");
                startImapSync(slsNumber);
            } else if (this.userSettings.getGreetingActive().equals("1")) {
                LOG.debug("stopping download as user selected never download in Mobile Data");
            } else if (this.userSettings.getGreetingActive().equals("2")) {
                LOG.debug(" user selected ask before download in Mobile Data");
            } else {
                LOG.info("wrong value for Mobile Data user setting");
            }
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    /**
     * Mirrors the mobile-data check using getSpokenState() as the wifi preference: "0" syncs, "1"
     * and "2" only log, and any other value logs an error.
     */
    private void syncIfWifiAllowed(String slsNumber) {
        try {
            if (this.userSettings == null) {
                this.userSettings = new ResourcePrefs();
            }
            if (this.userSettings.getSpokenState().equals("0")) {
                LOG.debug(" user selected always download in wifi");
                startImapSync(slsNumber);
            } else if (this.userSettings.getSpokenState().equals("1")) {
                LOG.debug("stopping download as user selected never download in wifi");
            } else if (this.userSettings.getSpokenState().equals("2")) {
                LOG.debug(" user selected ask before download in wifi");
            } else {
                LOG.info("wrong value for wifi user setting");
            }
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    /**
     * Gate for mailbox updates: nothing runs unless the app state is exactly ACTIVATED. Wifi is
     * tested before mobile data, so when both are up the wifi preference decides. With neither
     * connection, the sync is skipped and only logged.
     */
    private void checkSettingsAndStartSync(String slsNumber) {
        try {
            if (Utils.getInstance().getAppState().equals("ACTIVATED")) {
                this.networkInfo = NetworkState.getInstance();
                if (this.networkInfo.isWifiConnected()) {
                    LOG.debug("user is present in WiFi");
                    syncIfWifiAllowed(slsNumber);
                } else if (this.networkInfo.isMobileConnected()) {
                    LOG.debug("mobile data is connected");
                    syncIfMobileDataAllowed(slsNumber);
                } else {
                    LOG.debug("No data connection. Please enable either wifi or mobile data to download messages");
                }
            } else {
                LOG.debug("CheckSettingsValueAndStartSync:APP is not in ACTIVATED state so imap operations are blocked");
            }
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    /**
     * Syncs all mailboxes for the number and sends the SMS-sync broadcast with true only when
     * syncAllMailboxes returns true. A null client counts as failure. If the sync throws, no
     * broadcast is sent at all.
     */
    private void startImapSync(String slsNumber) {
        try {
            LocalMailboxSync localMailboxSync = this.imapClient;
            if (localMailboxSync == null || !localMailboxSync.syncAllMailboxes(slsNumber)) {
                sendSmsBackgroundSyncBroadcast(false);
            } else {
                sendSmsBackgroundSyncBroadcast(true);
            }
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    /**
     * Sends through the service's own context, while the SMS-sync broadcast below goes through the
     * application context.
     */
    private void sendGuBackgroundUpdateBroadcast(boolean transactionStatus) {
        try {
            LOG.debug("sendGuBackgroundUpdateBroadcast started");
            Intent intent = new Intent(ACTION_GU_BROADCAST);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            sendBroadcast(intent);
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    private void sendSmsBackgroundSyncBroadcast(boolean transactionStatus) {
        try {
            LOG.debug("sendSmsBackgroundSyncBroadcast started");
            Intent intent = new Intent();
            intent.setAction(ACTION_SMS_SYNC_MAILBOX_BROADCAST);
            intent.putExtra(EXTRA_TRANSACTION_STATUS, transactionStatus);
            VvmApp.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    /**
     * Queues the Intent under the application context and JOB_ID_BACKGROUND. An enqueue failure is
     * logged and swallowed, so callers get no signal.
     */
    public static void enqueueBackgroundWork(Intent work) {
        try {
            JobIntentService.enqueueWork(VvmApp.getContext(), ImapInterfaceServiceForBackground.class, JOB_ID_BACKGROUND, work);
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // the new-message extras are read and parsed, but their values are not used
            intent.getIntExtra(EXTRA_NEW_MESSAGE_COUNT, 0);
            String newMsgDateTime = intent.getStringExtra(EXTRA_NEW_MESSAGE_DATE_TIME);
            if (newMsgDateTime != null && newMsgDateTime.length() > 0) {
                Long.parseLong(newMsgDateTime);
            }
            String slsNumber = intent.getStringExtra(EXTRA_SLS_NUMBER);
            // Defaults to -1 when the extra is absent; fromIndex turns the index into the
            // selection that drives the switch.
            this.serviceSelection = intent.getIntExtra(EXTRA_SERVICE_SELECTION, -1);
            Utils.ServiceSelection selection = Utils.ServiceSelection.fromIndex(this.serviceSelection);
            LOG.debug("In onHandleIntent of Service - " + this.serviceSelection + ":" + selection);
            switch (selection) {
                case BACKGROUND_SERVICE_SELECTION_GU:
                    // Re-reads the same extra already held in slsNumber, so both hold the same
                    // value.
                    String slsNumber2 = intent.getStringExtra(EXTRA_SLS_NUMBER);
                    LOG.debug("BACKGROUND_SERVICE_SELECTION_GU started");
                    // false is passed as the first argument; the boolean result decides which
                    // status the broadcast carries.
                    if (this.imapClient.syncGreetingsMailbox(false, slsNumber2)) {
                        sendGuBackgroundUpdateBroadcast(true);
                        break;
                    } else {
                        sendGuBackgroundUpdateBroadcast(false);
                        break;
                    }
                case BACKGROUND_SERVICE_SELECTION_MAILBOX_UPDATE:
                    LOG.debug("BACKGROUND_SERVICE_SELECTION_MAILBOX_UPDATE started");
                    checkSettingsAndStartSync(intent.getStringExtra(EXTRA_SLS_NUMBER));
                    break;
                case BACKGROUND_SERVICE_SELECTION_NM:
                    Boolean newNmEntryInserted = false;
                    LOG.debug("BACKGROUND_SERVICE_SELECTION_NM started");
                    NetworkState info = NetworkState.getInstance();
                    ResourcePrefs resourcePrefs = new ResourcePrefs();
                    // Proceeds on wifi, or on mobile data only when isGreetingEnabled() is true.
                    // Otherwise notifications are cleared and the job ends without syncing.
                    if (info.isWifiConnected() || (resourcePrefs.isGreetingEnabled() && info.isMobileConnected())) {
                        LOG.debug("internet connection available");
                        // A failed inbox sync returns at once, skipping playback handling and
                        // pruning.
                        if (this.imapClient.syncInboxWithDbNew(slsNumber)) {
                            MessageStore messageStore = new MessageStore(VvmApp.getContext());
                            messageStore.countUnreadInbox();
                            // Looks up the newest inbox message using the long preference stored
                            // under this number. A non-null result is what sets
                            // newNmEntryInserted.
                            MessageRecord inboxLatestMessage = messageStore.getLatestInboxMessage(VvmApp.getConfig().getLongPref(slsNumber));
                            if (inboxLatestMessage != null) {
                                String inboxLatestMsgCreateTime = String.valueOf(inboxLatestMessage.getCreateTime());
                                if (inboxLatestMsgCreateTime != null) {
                                    inboxLatestMsgCreateTime.length();
                                }
                                newNmEntryInserted = true;
                            }
                            // Any playback in progress is paused and reset, and listeners are told
                            // through the paused broadcast.
                            if (MediaPlayerUtil.player != null) {
                                mediaPlayer.pause();
                                mediaPlayer.reset();
                                mediaPlayer.sendPausedBroadcast("mediaplayer paused");
                            }
                            if (!newNmEntryInserted.booleanValue()) {
                                LOG.debug("not showing notification as there are no unheard messages in inbox database");
                                break;
                            } else {
                                // Reads the stored uid for this number again, deletes messages
                                // older than it and records it as the last sync point. This runs
                                // only when a latest inbox message was found.
                                long uid = VvmApp.getConfig().getLongPref(slsNumber);
                                VvmApp.getConfig().deleteMessagesOlderThan(uid);
                                VvmApp.getConfig().setLastSync(uid);
                                break;
                            }
                        } else {
                            return;
                        }
                    } else {
                        LOG.debug("no internet connection available");
                        Utils.clearNotifications();
                        return;
                    }
                default:
                    LOG.debug("Invalid Code");
                    break;
            }
        } catch (Exception e) {
            LOG.info("Exception :" + e.getMessage());
        }
    }
}
