/*
 * Shows, newest first in a RecyclerView, the stored messages whose type is 2 and whose identity
 * equals the saved last-update time. Each load runs in an AsyncTask on the thread pool and
 * replaces the adapter on the main thread. onMAMResume enqueues an inbox sync and registers four
 * receivers, and onMAMPause unregisters them, stops proximity handling and pauses playback.
 * Sync-finish and flag-update broadcasts reload the list. A "NoMediaFound" broadcast plays the
 * given path or shows a toast, and "Player_Completion" resets playback and the speaker.
 * Pull-to-refresh checks connectivity and account state before it enqueues a sync.
 */
package com.sydera.myids_vvm.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.res.AppResources;
import app.branding.BrandResources;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.NetworkState;
import app.voicemail.ProximityManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.ProviderRecord;
import com.sydera.myids_vvm.adapter.VMTrashListAdapter;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import java.util.ArrayList;

/**
 * Shows the deleted voicemails and lets the user refresh them from the server.
 */
public class VMTrashActivity extends MAMAppCompatActivity {

    private static final String LOG_TAG = "VMTrashActivity";

    private RecyclerView recyclerView;
    /**
     * Filter for "Player_Completion", created on each resume.
     */
    private IntentFilter completionFilter;

    private SwipeRefreshLayout swipeRefreshLayout;
    static int counter = 0;
    /**
     * Static dialog that the sync and media receivers dismiss.
     */
    public static ProgressDialog progressDialog;
    /**
     * Static playback state shared with the adapter: whether audio is playing, the player
     * singleton, and the proximity manager that is stopped before reloads, on pause and on
     * completion.
     */
    public static Boolean playing = false;
    public static MediaPlayerUtil player = MediaPlayerUtil.getInstance();
    public static ProximityManager mediaController = null;
    /**
     * Index of the first visible row, captured on pause.
     */
    private int scrollPosition;
    private ActionBar actionBar;
    private VMTrashListAdapter adapter;
    /**
     * Sorts newest first by create_time.
     */
    private static final String SORT_ORDER = "create_time DESC ";

    /**
     * Any flag change reported by the service reloads the list from the store.
     */
    private BroadcastReceiver flagUpdateReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    /**
     * Registered in onMAMResume and unregistered in onMAMPause, so each registration is paired
     * with one removal.
     */
    private void registerFlagUpdateReceiver() {
        android.content.IntentFilter intent = new android.content.IntentFilter();
        intent.addAction("com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE");
        registerReceiver(flagUpdateReceiver, intent);
    }

    /**
     * When a sync finishes, it dismisses the dialog, reloads the list and stops the
     * pull-to-refresh spinner.
     */
    private BroadcastReceiver inboxSyncReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The reload and the spinner stop happen whatever this status is; if the intent
                // has no extras, this line throws and both are skipped.
                intent.getExtras().getBoolean("com.sydera.TRANSACTION_STATUS");
                reloadMessages();
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private void registerInboxSyncReceiver() {
        try {
            IntentFilter intent = new IntentFilter();
            // Regular and first-time sync completions are handled the same way.
            intent.addAction("com.sydera.BROADCAST_ACTION_FOR_INBOX_SYNC_FINISH");
            intent.addAction("com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_INBOX_SYNC_FINISH");
            registerReceiver(inboxSyncReceiver, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes the LinearLayoutManager set in onMAMCreate; without a layout manager the saved
     * position is left unchanged.
     */
    private void saveScrollPosition() {
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                scrollPosition = ((LinearLayoutManager) (recyclerView.getLayoutManager())).findFirstVisibleItemPosition();
            }
        }
    }

    /**
     * Fills a fresh list on a background thread; onPostExecute reads it on the main thread only
     * after doInBackground has returned.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, Void> {
        ArrayList<MessageRecord> messages = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            Preferences config = VvmApp.getConfig();

            // Binds to the selection below, for example a last-update time of 5 gives the
            // arguments {"2", "5"}.
            String[] selectionArgs =
                    new String[]{String.valueOf(2),
                            String.valueOf(config.getLastUpdateTime())};

            // Reads the matching message rows through a cursor
            ProviderRecord message = new MessageRecord();

            // The do-while binds the current row before advancing, so it relies on loadWhere
            // having loaded the first row when it returns true; a false result leaves the list
            // empty.
            if (message.loadWhere("type=? AND identity =?", selectionArgs, SORT_ORDER)) {
                do {
                    MessageRecord item = new MessageRecord();
                    item.bindCursor(message.getCursor());
                    SecureLog.info(LOG_TAG, "" + item.getAlias());
                    messages.add(item);
                } while (message.moveToNextAndLoad());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (messages != null) {
                adapter = new VMTrashListAdapter(messages, VMTrashActivity.this);
                recyclerView.setAdapter(adapter);
                SecureLog.verbose(LOG_TAG, "loadComplete() - count: " + messages.size());
            }
        }
    }


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        try {
            super.onMAMCreate(savedInstanceState);
            Preferences config = VvmApp.getConfig();
            // While secure logging is disabled, FLAG_SECURE blocks screenshots and recents
            // thumbnails when MMS is enabled, or when the app is in the foreground and the
            // keyguard is not locked.
            if (SecureLog.isDisabled() && config.isMmsEnabled()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            if (SecureLog.isDisabled() && config.isAppInForeground()) {
                if (!config.isKeyguardLocked(VMTrashActivity.this)) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            setContentView(AppResources.LayoutRes.activity_vm_trash);
            recyclerView = findViewById(AppResources.IdRes.trash_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            mediaController = ProximityManager.getInstance(VMTrashActivity.this);
            // The first load shows stored data at once; onMAMResume reloads again and starts a
            // sync.
            reloadMessages();
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);

                String fullText = getString(AppResources.StringRes.trash_title);
                // A true theme value gives a black title and a dark back arrow; otherwise the
                // title is white.
                if (VvmApp.getConfig().getAppTheme()) {
                    actionBar.setTitle(Html.fromHtml("<font color=\"#000000\">" + fullText + "</font>"));
                    getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_arrow_back_dark);
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + fullText + "</font>"));
                }

                actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                actionBar.show();
            }
            swipeRefreshLayout = findViewById(AppResources.IdRes.trash_swipe_refresh);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        NetworkState networkState = NetworkState.getInstance();
                        if (networkState != null && networkState.isWifiConnected() || networkState.isMobileConnected()) {
                            SecureLog.debug(LOG_TAG, "internet connection available");

                            Preferences preferences = VvmApp.getConfig();
                            String slsNumber = preferences.getCountryCode();
                            UserAccount userAccount = preferences.getUserSettings(slsNumber);
                            // With empty status text, sendMessage is called with the device token,
                            // default number and account, and the spinner stops without a sync.
                            if (TextUtils.isEmpty(userAccount.getStatusText())) {
                                preferences.sendMessage(VvmApp.getContext(), preferences.getDeviceToken(), preferences.getDefaultNumber(), slsNumber);
                                if (swipeRefreshLayout == null) {
                                    return;
                                }
                            } else if (userAccount.isExpired(preferences.getLongPref(slsNumber)) && !networkState.isWifiConnected()) {
                                Toast.makeText(VvmApp.getContext(), AppResources.StringRes.sync_requires_wifi, Toast.LENGTH_SHORT).show();
                                if (swipeRefreshLayout == null) {
                                    return;
                                }
                            } else {
                                // Enqueues the sync, and the return skips setRefreshing(false);
                                // the spinner stops only when inboxSyncReceiver receives a
                                // sync-finish broadcast.
                                startInboxSyncService();
                                return;
                            }

                        } else {
                            SecureLog.debug(LOG_TAG, "internet connection not available");
                            Toast.makeText(VMTrashActivity.this, AppResources.StringRes.no_internet_connection, Toast.LENGTH_SHORT).show();
                            if (swipeRefreshLayout == null) {
                                return;
                            }
                        }
                        // Reached by every branch except the one that starts a sync.
                        swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        SecureLog.error(LOG_TAG, "setOnRefreshListener - onRefresh Exception: " + e.getMessage());
                    }
                }
            });

            // Configure the refreshing colors
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        if (mediaController != null) {
            mediaController.stop();
        }

        if (player != null) {
            playing = false;
            player.pause();
        }
        try {

            if(noMediaReceiver != null){
                unregisterReceiver(noMediaReceiver);
            }

            unregisterReceiver(flagUpdateReceiver);
            unregisterReceiver(inboxSyncReceiver);
            unregisterReceiver(playerCompletionReceiver);

        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "" + e.getMessage());
        }
        // Records the scroll position last, after the receivers are removed.
        saveScrollPosition();
    }

    @Override
    public void onMAMResume() {
        // Each resume enqueues a fresh sync and registers the receivers again, matching the
        // removals in onMAMPause.
        super.onMAMResume();
        try {
            SecureLog.info(LOG_TAG, "onResume");
            startInboxSyncService();
            registerReceiver(noMediaReceiver, new IntentFilter("NoMediaFound"));
            reloadMessages();
            registerFlagUpdateReceiver();
            registerInboxSyncReceiver();
            completionFilter = new IntentFilter("Player_Completion");
            registerReceiver(playerCompletionReceiver, completionFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proximity handling stops because the adapter is about to be replaced. Each call starts its
     * own task on the thread pool, so overlapping loads may finish in any order, and the last
     * onPostExecute sets the adapter.
     */
    private void reloadMessages() {
        if (mediaController != null) {
            mediaController.stop();
        }
        new LoadMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends only the account number and the sync ordinal; the result comes back through
     * inboxSyncReceiver.
     */
    private void startInboxSyncService() {
        Intent startService = new Intent(this, ImapInterfaceService.class);
        startService.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        startService.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_INBOX_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this, startService);
    }

    /**
     * A non-null "path" extra dismisses the dialog and has the adapter play that file; a null path
     * dismisses the dialog and shows media_not_found.
     */
    private BroadcastReceiver noMediaReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String statusFlag = intent.getExtras().getString("path");
            if (statusFlag != null) {

                SecureLog.debug("........SUCCESS......", "");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                adapter.playAttachment(statusFlag);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, getResources().getString(AppResources.StringRes.media_not_found), Toast.LENGTH_SHORT).show();
                SecureLog.debug("........FAILURE......", "");
            }
        }
    };


    private BroadcastReceiver playerCompletionReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Acts only on a "Player_Completion" broadcast that carries extras. It stops proximity
            // handling, clears the playing flag, refreshes the duration text and turns off the
            // speakerphone if it is on.
            if (intent.getExtras() != null && intent.getAction().equals("Player_Completion")) {

                if (mediaController != null) {
                    mediaController.stop();
                }

                playing = false;
                SecureLog.debug(LOG_TAG, "Deleted voicemail playing is completed");
                adapter.updateDurationText();
                // Turn off Android's "speakerphone", if it was on before.
                AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.isSpeakerphoneOn()) {
                        SecureLog.debug(LOG_TAG, "onReceive() - turn off the speaker");
                        audioManager.setSpeakerphoneOn(false);
                    }
                }
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow behaves the same as the back button.
            case android.R.id.home: {
                super.onBackPressed();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
