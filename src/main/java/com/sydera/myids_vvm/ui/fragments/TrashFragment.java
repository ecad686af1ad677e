/*
 * Shows the trash folder's voicemails in a list and lets the user play, restore, delete, flag or
 * open each one. A CursorLoader with id 3 queries type-2 message rows for the current identity
 * into a SimpleCursorAdapter, and TrashViewBinder attaches the per-row click, long-click and play
 * handlers while binding. Rows without local audio ask ImapInterfaceService for the attachment,
 * and noMediaReceiver finishes the pending step (play or open details) when the path arrives.
 * Playback state is shared through the static playing flag, the last touched row's views and the
 * player and proximity singletons. Receivers are registered in onMAMResume and unregistered in
 * onMAMPause, and most of them reload the list.
 */
package com.sydera.myids_vvm.ui.fragments;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.branding.provider.VvmDatabaseHelper;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AttachedMessageController;
import com.sydera.myids_vvm.ui.DetailsActivity;

import app.mail.client.api.FlagType;
import app.branding.BrandResources;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.voicemail.GreetingDatabase;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.ProximityManager;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmUtil;
import app.core.res.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity, despite the Fragment name, acting as loader callbacks for the message cursor;
 * onItemClick is left empty because every row's clicks are wired by TrashViewBinder.
 */
public class TrashFragment extends MAMAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Newest messages first; passed as the sort order of every query built in onCreateLoader.
     */
    private static final String SORT_ORDER = "create_time DESC ";

    private Context context;

    /**
     * Used both as the log tag and as an argument to the AttachedMessageController flag and delete
     * calls.
     */
    private String logTag = TrashFragment.class.getSimpleName();

    private SimpleCursorAdapter adapter;
    private ListView listView;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    /**
     * Holds the confirmation dialog most recently built by showDownloadDialog; its button handlers
     * dismiss it through this field, so it is assigned before the dialog is shown.
     */
    private AlertDialog dialog = null;
    /**
     * Created at the end of onMAMCreate and used only by the restore menu action.
     */
    private GreetingDatabase attachmentHelper;
    /**
     * Shared player singleton; every play, pause and resume in this screen goes through it, so at
     * most one clip is driven from here at a time.
     */
    private MediaPlayerUtil player = MediaPlayerUtil.getInstance();
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    LinearLayout itemLayout;
    /**
     * Scratch record carrying only uid and alias, built on a row click and handed to
     * downloadAttachments.
     */
    MessageRecord selectedRecord;
    private LinearLayout contentLayout;
    /**
     * Recomputed from isThreadMuted each time a popup is built; the flag item's click reads it to
     * pick between notifyThreadUpdated and markThreadRead.
     */
    boolean flagged = false;

    ProximityManager mediaHelper;
    /**
     * Views of the row last clicked or long-pressed. While audio plays, playingText is visible and
     * timeText invisible, and the reverse when stopped. They stay null until a row is touched,
     * which is why onMAMPause checks them.
     */
    TextView playingText;
    TextView timeText;

    private IntentFilter completionFilter;
    /**
     * Static, so the flag is shared by every instance and survives the activity being recreated.
     * It is set true when playback starts, and cleared on pause, on the completion broadcast and
     * in onMAMPause.
     */
    public static Boolean playing = false;

    /**
     * Step that noMediaReceiver performs once an attachment download reports a path: 1 plays it, 2
     * reopens the details screen. Any other value does nothing there.
     */
    static int pendingAction = 0;

    /**
     * Built when a row without local audio is clicked. noMediaReceiver adds the downloaded path as
     * "attachment" and starts it again when pendingAction is 2.
     */
    Intent detailsIntent;

    private ExpandableLayout expandableView;
    private LinearLayout emptyView;

    private String lastQuery = "";
    private String lastFilter = "";

    /**
     * Matched by position with columnViewIds: SimpleCursorAdapter binds column i to view id i. The
     * first entry is the column whose name config.getBaseUrl() returns; _id, message_id and
     * attachment all map to the same message_data view, and TrashViewBinder decides per column
     * what that view actually gets.
     */
    private String[] columns = {VvmApp.getConfig().getBaseUrl(), "create_time", "_id", "message_id", "attachment", "duration"};

    /**
     * Must keep the same length and order as columns. Example: index 1 pairs create_time with
     * message_date, and index 5 pairs duration with message_duration.
     */
    private int[] columnViewIds = {
            AppResources.IdRes.contact_name,
            AppResources.IdRes.message_date,
            AppResources.IdRes.message_data,
            AppResources.IdRes.message_data,
            AppResources.IdRes.message_data,
            AppResources.IdRes.message_duration,};

    /**
     * Builds and shows the popup for one row. All row values are captured as finals by the click
     * listener, so the menu acts on the row it was opened for even if the list reloads meanwhile.
     * progressBar, playingText and timeText must belong to that row, because play and pause toggle
     * them.
     */
    private void showItemMenu(View view, final int uid, final String contactName,
                              final String messageDate, final String attachment, final String voiceToText,
                              final ProgressBar progressBar, final TextView playingText, final String senderNumber,
                              final TextView timeText, final int type, final int person, final String callBackNumber, final int duration) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new MAMPopupMenu(TrashFragment.this, view);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(AppResources.MenuRes.trash_item_menu, popup.getMenu());

        SecureLog.infoStrict(logTag, "mContactNm :" + contactName + " senderNumber :" + senderNumber);
        // Disables flagging for rows that cannot be identified: sender and name both empty, or a
        // name that equals the blocked-caller or not-in-contact label and also equals the sender,
        // or a sender that equals one of those labels and also equals the name. Example: name and
        // sender both equal to the blocked-caller label disables the item.
        if ((TextUtils.isEmpty(senderNumber) && TextUtils.isEmpty(contactName)) || (!TextUtils.isEmpty(contactName)
                && (contactName.equalsIgnoreCase(this.context.getString(AppResources.StringRes.blocked_caller)) || contactName.equalsIgnoreCase(this.context.getString(AppResources.StringRes.not_in_contact)))
                && contactName.equalsIgnoreCase(senderNumber)) || (!(TextUtils.isEmpty(senderNumber))
                && ((senderNumber.equalsIgnoreCase(this.context.getString(AppResources.StringRes.blocked_caller)) || senderNumber.equalsIgnoreCase(this.context.getString(AppResources.StringRes.not_in_contact))) && contactName.equalsIgnoreCase(senderNumber)))) {
            popup.getMenu().findItem(AppResources.IdRes.menu_flag).setEnabled(false);
        }

        // Mute state is looked up by the person (contact) id, so every row of the same contact
        // shows the same Flag or Unflag title.
        flagged = VvmApp.getConfig().isThreadMuted(person);

        MenuItem itemFlagged;

        if (!flagged) {
            itemFlagged = popup.getMenu().findItem(AppResources.IdRes.menu_flag);
            if (itemFlagged != null) {
                itemFlagged.setTitle(AppResources.StringRes.flag);
            }
        } else {
            itemFlagged = popup.getMenu().findItem(AppResources.IdRes.menu_flag);
            if (itemFlagged != null) {
                itemFlagged.setTitle(AppResources.StringRes.unflag);
            }
        }

        // Callback rows hide Play when they have no audio and keep the default title otherwise.
        // Other rows always keep Play, titled Pause while any clip is playing, because playing is
        // not tied to a row.
        if (!TextUtils.isEmpty(callBackNumber)) {
            if (attachment == null || attachment.length() <= 0) {
                MenuItem item = popup.getMenu().findItem(AppResources.IdRes.menu_play);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        } else {
            MenuItem item = popup.getMenu().findItem(AppResources.IdRes.menu_play);
            if (item != null) {
                item.setTitle(playing ? AppResources.StringRes.pause : AppResources.StringRes.play);
            }
        }
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == AppResources.IdRes.menu_play) {
                    SecureLog.info(logTag, "Play Voicemail menu button clicked");
                    // Marked heard before the toggle, so even a pause click sends the flag update.
                    markAsHeard(uid);
                    // Because playing is global, pressing Play while another row plays only
                    // pauses; a second press is needed to start this row.
                    if (playing) {
                        if (mediaHelper != null) {
                            mediaHelper.stop();
                        }
                        playing = Boolean.FALSE;
                        timeText.setVisibility(View.VISIBLE);
                        playingText.setVisibility(View.INVISIBLE);
                        player.pause();
                    } else if (attachment != null) {
                        SecureLog.info(logTag, "VoiceMail auido is not null");
                        if (mediaHelper != null) {
                            mediaHelper.stop();
                        }
                        playing = Boolean.TRUE;
                        timeText.setVisibility(View.INVISIBLE);
                        playingText.setVisibility(View.VISIBLE);
                        String decryptVoicemail = VoicemailFiles.decryptVoicemail(attachment);
                        if (!TextUtils.isEmpty(decryptVoicemail)) {
                            player.playWithProgressBar(decryptVoicemail, context, progressBar, playingText, timeText);
                        } else {
                            // Diagnostic only: derives an inbox voicemail file name, takes its
                            // parent directory and logs the sizes of the files there.
                            String voiceMailPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                            SecureLog.error(logTag, "File not found: " + attachment);
                            File deletedFolder = new File(voiceMailPath);
                            VoicemailFiles.logFileSizes(deletedFolder.getParent());
                        }
                    } else {
                        SecureLog.info(logTag, "VoiceMail auido is null");
                        Toast.makeText(TrashFragment.this, TrashFragment.this.getResources().getString(AppResources.StringRes.voicemail_audio_missing), Toast.LENGTH_SHORT).show();
                    }
                } else if (itemId == AppResources.IdRes.menu_restore) {
                    // Playback is stopped before restoring so the row's time and playing labels
                    // are back in their idle state.
                    if (playing) {
                        if (mediaHelper != null) {
                            mediaHelper.stop();
                        }
                        playing = Boolean.FALSE;
                        timeText.setVisibility(View.VISIBLE);
                        playingText.setVisibility(View.INVISIBLE);
                        player.pause();
                    }
                    // Restore needs a connection. It then proceeds when the account is not expired
                    // for the last update time, or on Wi-Fi even if it is expired. Example: an
                    // expired account on mobile data gets the Wi-Fi toast; the same account on
                    // Wi-Fi continues.
                    if (Utils.isNetworkAvailable()) {
                        Preferences setting = VvmApp.getConfig();
                        NetworkState networkState = NetworkState.getInstance();
                        UserAccount account = setting.getUserSettings(VvmApp.getConfig().getCountryCode());
                        long additionalTime = VvmApp.getConfig().getLastUpdateTime();
                        String tempIdentity = VvmApp.getConfig().getCountryCode();
                        if (!account.isExpired(additionalTime) || networkState.isWifiConnected()) {
                            SecureLog.info(logTag, "Wifi/cellular data is connected");
                            // Passes the uid, the last update time and the country code, then
                            // restarts loader 3 so the list requeries right away.
                            attachmentHelper.applyGreetingChange(uid, additionalTime, tempIdentity);
                            getLoaderManager().restartLoader(3, null, TrashFragment.this);
                        } else {
                            SecureLog.info(logTag, "Wifi is not connected");
                            Toast.makeText(VvmApp.getContext(), TrashFragment.this.getResources().getString(AppResources.StringRes.wifi_not_connected), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(TrashFragment.this, TrashFragment.this.getResources().getString(AppResources.StringRes.network_unavailable), Toast.LENGTH_SHORT).show();
                    }
                } else if (itemId == AppResources.IdRes.menu_delete) {
                    if (playing) {
                        if (mediaHelper != null) {
                            mediaHelper.stop();
                        }
                        playing = Boolean.FALSE;
                        timeText.setVisibility(View.VISIBLE);
                        playingText.setVisibility(View.INVISIBLE);
                        player.pause();
                    }
                    // The deletion happens only from the dialog's Yes button. This reload runs at
                    // once, before the user answers, and Yes reloads again afterwards.
                    showDownloadDialog(uid);
                    getLoaderManager().restartLoader(3, null, TrashFragment.this);
                } else if (itemId == AppResources.IdRes.menu_details) {
                    markAsHeard(uid);
                    // Opens the details screen with this row's values; folder_type "trash" is the
                    // only value that is not taken from the row.
                    Intent intent = new Intent(TrashFragment.this, DetailsActivity.class);
                    intent.putExtra("contactName", contactName);
                    intent.putExtra("messageDate", messageDate);
                    intent.putExtra("voiceToText", voiceToText);
                    intent.putExtra("senderNumber", senderNumber);
                    intent.putExtra("duration", duration);
                    intent.putExtra("attachment", attachment);
                    intent.putExtra("callBackNumber", callBackNumber);
                    intent.putExtra("type", type);
                    SecureLog.info(logTag, "TYPEEE1" + type);
                    intent.putExtra("uid", uid);
                    intent.putExtra("person", person);
                    intent.putExtra("folder_type", "trash");
                    TrashFragment.this.startActivity(intent);
                } else if (itemId == AppResources.IdRes.menu_flag) {
                    // A thread that is not muted is passed to notifyThreadUpdated with true; a
                    // muted one goes to markThreadRead. Either way the decision rests on flagged
                    // as computed when the popup opened.
                    if (!flagged) {
                        VvmApp.getConfig().notifyThreadUpdated(TrashFragment.this, person, senderNumber, true);
                    } else {
                        VvmApp.getConfig().markThreadRead(TrashFragment.this, person);
                    }
                }
                // Every item reports the click as handled, including ids not matched above.
                return true;
            }
        });
        popup.show(); //showing popup menu
    }

    /**
     * Fires on either inbox-sync-finished broadcast. It closes any download spinner, hands the
     * current loader 3 data back to the adapter and stops the pull-to-refresh indicator that
     * onRefresh left running.
     */
    private BroadcastReceiver transactionReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Bundle bundleData = intent.getExtras();
                // The status value is read but not used; only the reload and the UI reset depend
                // on the broadcast.
                bundleData.getBoolean("com.sydera.TRANSACTION_STATUS");
                // initLoader reuses loader 3 when it exists, so no new query is forced here,
                // unlike the restartLoader calls elsewhere.
                getLoaderManager().initLoader(3, new Bundle(), TrashFragment.this);
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Continues a pending row action once an attachment download reports a path in the "path"
     * extra; a null path is only logged.
     */
    private BroadcastReceiver noMediaReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            Bundle bundleData = intent.getExtras();
            String path = bundleData.getString("path");
            if (path != null) {
                SecureLog.debug("........SUCCESS......", "");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Reload so the row's attachment column now holds the downloaded file.
                getLoaderManager().restartLoader(3, null, TrashFragment.this);
                // Plays the new file with the row views saved by the last click. mediaHelper is
                // started first so proximity handling is active during playback.
                if (pendingAction == 1) {
                    if (mediaHelper != null) {
                        mediaHelper.start();
                    }

                    playing = Boolean.TRUE;
                    String decryptVoicemail = VoicemailFiles.decryptVoicemail(path);
                    if (!TextUtils.isEmpty(decryptVoicemail)) {
                        player.playWithProgressBar(decryptVoicemail, TrashFragment.this.context, progressBar, playingText, timeText);
                    } else {
                        String voiceMailPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                        SecureLog.error(logTag, "File not found: " + path);
                        File deletedFolder = new File(voiceMailPath);
                        VoicemailFiles.logFileSizes(deletedFolder.getParent());
                    }
                } else if (pendingAction == 2) {
                    detailsIntent.putExtra("attachment", path);
                    TrashFragment.this.startActivity(detailsIntent);
                }
            } else {
                SecureLog.debug("........FAILURE......", "");
            }
        }
    };

    //flag receiver
    private BroadcastReceiver flagReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Any flag-update broadcast requeries the whole list, since the flag state shown comes
            // from the loader data.
            getLoaderManager().restartLoader(3, null, TrashFragment.this);
        }
    };

    /**
     * Called from onMAMResume and undone in onMAMPause; the two must stay paired or
     * unregisterReceiver throws, and onMAMPause only logs that.
     */
    private void registerFlagReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE");
        registerReceiver(flagReceiver, intentFilter);
    }

    /**
     * Both the first-time and the regular inbox sync completion feed the same receiver, which ends
     * the refresh spinner.
     */
    private void registerSyncReceivers() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_INBOX_SYNC_FINISH");
            intentFilter.addAction("com.sydera.BROADCAST_ACTION_FOR_FIRST_TIME_INBOX_SYNC_FINISH");
            registerReceiver(transactionReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter with no cursor and attaches the binder; rows appear only when
     * onLoadFinished swaps a cursor in. It runs from onMAMCreate and again on every resume, so
     * each resume replaces the adapter.
     */
    private void setupList() {
        try {
            adapter = new SimpleCursorAdapter(this, AppResources.LayoutRes.trash_list_item, null, columns, columnViewIds, 0);
            adapter.setViewBinder(new TrashViewBinder());
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.invalidate();
            // Id 3 is the one loader every reload in this class addresses; initLoader delivers its
            // existing data to the new adapter when it already has a result.
            getLoaderManager().initLoader(3, new Bundle(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a clip finishes, clears the shared playing flag and stops proximity handling. The row's
     * labels are not changed here.
     */
    private BroadcastReceiver playbackReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Both an extras bundle and the Player_Completion action are required; a completion
            // broadcast without extras is ignored.
            if (intent.getExtras() != null && (intent.getAction().equals("Player_Completion"))) {
                if (mediaHelper != null) {
                    mediaHelper.stop();
                }
                playing = Boolean.FALSE;
                SecureLog.debug(logTag, "Deleted voicemail playing is completed");
            }

        }
    };

    /**
     * Queues an inbox sync for the current country code with the IMAP work queue; its completion
     * broadcast is handled by transactionReceiver.
     */
    private void startInboxSync() {
        Intent intent = new Intent(this, ImapInterfaceService.class);
        intent.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_INBOX_SYNC.ordinal());
        ImapInterfaceService.enqueueImapWork(this, intent);
    }


    /**
     * Looks up the type-2 record with this uid for the current identity and starts a flag update
     * with FlagType.UNHEARD and true on the trash mailbox. If no record matches, the update is
     * still started with an empty list.
     */
    private void markAsHeard(int uid) {
        MessageStore store = new MessageStore(this);
        String folderName = Utils.getInstance().getMailBoxTrash();
        AttachedMessageController controller = new AttachedMessageController(this);
        ArrayList<MessageRecord> list = new ArrayList<>();

        SecureLog.debug("-->", "getCheckedItemIds - " + uid);

        long tempIdentity = VvmApp.getConfig().getLastUpdateTime();
        MessageRecord record = store.getType2MessageByUid(String.valueOf(uid), tempIdentity);
        if (record != null) {
            list.add(record);
        }
        // The trailing 2 matches the type value the loader filters on.
        controller.startFlagsUpdate(folderName, list, FlagType.UNHEARD, true, logTag, 2);
    }


    /**
     * Looks up the single type-2 record for this uid and current identity and passes it to
     * startDeletingMessages on the trash mailbox. An empty list is passed when no record matches.
     */
    private void downloadMessage(int uid) {
        MessageStore store = new MessageStore(this);
        String folderName = Utils.getInstance().getMailBoxTrash();
        AttachedMessageController controller = new AttachedMessageController(this);
        ArrayList<MessageRecord> list = new ArrayList<>();

        SecureLog.debug("-->", "getCheckedItemIds - " + uid);

        long tempIdentity = VvmApp.getConfig().getLastUpdateTime();
        MessageRecord record = store.getType2MessageByUid(String.valueOf(uid), tempIdentity);
        if (record != null) {
            list.add(record);
        }
        controller.startDeletingMessages(folderName, list, logTag, 2);
    }

    /**
     * Queues an attachment download for the record's uid, tagged with the country code and "INBOX"
     * as type. Nothing waits here; the result is picked up by noMediaReceiver through
     * pendingAction.
     */
    private void downloadAttachments(MessageRecord params) {
        Intent intentService = new Intent(TrashFragment.this, ImapInterfaceService.class);
        intentService.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS.ordinal());
        intentService.putExtra("com.movius.ATTACHED_INBOX", params.getUid());
        intentService.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
        intentService.putExtra("com.movius.ATTACHED_TYPE", "INBOX");
        SecureLog.debug("..inbox frag..", "uid :" + params.getUid());
        ImapInterfaceService.enqueueImapWork(this, intentService);
    }

    /**
     * id and args are ignored, so every loader is the same query: rows with type "2" whose
     * identity equals the last update time as a string, newest first. Example: a last update time
     * of 1000 gives selection args "2" and "1000".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String tempIdentity = String.valueOf(VvmApp.getConfig().getLastUpdateTime());
        return new CursorLoader(this, VVMContentProvider.UriContract.MESSAGE_URI, VvmDatabaseHelper.GreetingProjections.MESSAGE_PROJECTION, "type=? AND identity =?",
                new String[]{String.valueOf(2), tempIdentity}, SORT_ORDER);
    }

    /**
     * The new cursor replaces the old one in the adapter. With no rows, the empty-trash layout is
     * inflated again; removeAllViews first keeps repeated empty results from stacking copies.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) TrashFragment.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(AppResources.LayoutRes.empty_trash_view, emptyView, false);
            emptyView.removeAllViews();
            emptyView.addView(v);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter no longer reads it after the loader releases it.
        adapter.swapCursor(null);
    }


    /**
     * Left empty: the binder puts click listeners on each row's inner layouts, and those receive
     * the taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Block screenshots when the configuration asks for it
        if (SecureLog.isDisabled() && VvmApp.getConfig().isMmsEnabled()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && VvmApp.getConfig().isAppInForeground() && !VvmApp.getConfig().isKeyguardLocked(this)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The layout must be set before the findViewById calls, and emptyView must be found before
        // setupList, because onLoadFinished writes to it.
        setContentView(AppResources.LayoutRes.activity_trash);
        try {
            context = this;
            emptyView = (LinearLayout) findViewById(AppResources.IdRes.empty_layout);
            listView = (ListView) findViewById(AppResources.IdRes.trash_list);
            setupList();
            mediaHelper = ProximityManager.getInstance(TrashFragment.this);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);
                // A true theme flag gives a title colored #000000 and the dark home indicator;
                // otherwise the title is colored #FFFFFF with the default indicator.
                boolean isDark = VvmApp.getConfig().getAppTheme();
                String message = getString(AppResources.StringRes.trash);
                if (isDark) {
                    actionBar.setTitle(Html.fromHtml("<font color=\"#000000\">" + message + "</font>"));
                    getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_home_dark);
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + message + "</font>"));
                }

                // The brand's action-bar drawable replaces the bar background in both themes.
                Drawable logo = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
                actionBar.setBackgroundDrawable(logo);

                actionBar.show();
            }

            refreshLayout = (SwipeRefreshLayout) findViewById(AppResources.IdRes.swipe_refresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // With no connection, a toast is shown and the spinner is stopped at the end.
                    // An account with no status text triggers sendMessage instead of a sync.
                    NetworkState networkState = NetworkState.getInstance();
                    if (networkState.isWifiConnected() || networkState.isMobileConnected()) {
                        SecureLog.debug(logTag, "internet connection available");
                        String simData = VvmApp.getConfig().getCountryCode();
                        Preferences setting = VvmApp.getConfig();
                        UserAccount account = setting.getUserSettings(simData);
                        if (TextUtils.isEmpty(account.getStatusText())) {
                            setting.sendMessage(VvmApp.getContext(), setting.getDeviceToken(), setting.getDefaultNumber(), simData);
                        } else {
                            // This gate uses the per-SIM long preference, while the restore and
                            // delete gates use getLastUpdateTime.
                            long additionalTime = setting.getLongPref(simData);
                            if (!account.isExpired(additionalTime) || networkState.isWifiConnected()) {
                                // The sync-finished receiver stops the refresh indicator
                                startInboxSync();
                                // Returning here is what leaves the spinner running; every other
                                // path falls through to setRefreshing(false).
                                return;
                            } else {
                                Toast.makeText(VvmApp.getContext(), AppResources.StringRes.sync_wifi_required, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        SecureLog.debug(logTag, "internet connection not available");
                        Toast.makeText(TrashFragment.this, TrashFragment.this.getString(AppResources.StringRes.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light
            );

            // Created last inside the try, so an exception earlier in this block leaves it unset.
            attachmentHelper = new GreetingDatabase(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        SecureLog.info(logTag, "onPause");
        if (player != null) {
            player.pause();
            if (playing) {
                if (mediaHelper != null) {
                    mediaHelper.stop();
                }
                playing = Boolean.FALSE;
                // The row views are null if no row was ever touched.
                if (timeText != null && playingText != null) {
                    timeText.setVisibility(View.VISIBLE);
                    playingText.setVisibility(View.INVISIBLE);
                }
            }
        }
        // The four unregister calls share one try block, so an exception from one skips those
        // after it and only logs the message.
        try {
            if (noMediaReceiver != null) {
                unregisterReceiver(noMediaReceiver);
            }
            unregisterReceiver(flagReceiver);
            unregisterReceiver(transactionReceiver);
            unregisterReceiver(playbackReceiver);
        } catch (Exception e) {
            SecureLog.error(logTag, "" + e.getMessage());
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        try {
            SecureLog.info(logTag, "onResume");
            setupList();
            // Registered as not exported, so only broadcasts from this app reach the
            // download-result receiver.
            registerReceiver(noMediaReceiver, new IntentFilter("NoMediaFound"), Context.RECEIVER_NOT_EXPORTED);
            getLoaderManager().restartLoader(3, null, this);
            registerFlagReceiver();
            registerSyncReceivers();
            completionFilter = new IntentFilter("Player_Completion");
            registerReceiver(playbackReceiver, completionFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home arrow behaves like the system back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Shows a non-cancelable Yes/No confirmation for deleting one message. The account and the
     * last update time are captured when the dialog opens, while Wi-Fi is checked when Yes is
     * pressed.
     */
    public void showDownloadDialog(final int uid) {
        Preferences setting = VvmApp.getConfig();
        NetworkState networkState = NetworkState.getInstance();
        final UserAccount account = setting.getUserSettings(VvmApp.getConfig().getCountryCode());
        long temp = VvmApp.getConfig().getLastUpdateTime();
        final long additionalTime = temp;

        AlertDialog.Builder b = new MAMAlertDialogBuilder(this);
        b.setTitle(AppResources.StringRes.delete_title);
        b.setMessage(AppResources.StringRes.delete_message);
        b.setCancelable(false);
        b.setPositiveButton(AppResources.StringRes.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The inverse of the restore gate: an expired account without Wi-Fi is refused
                // with a toast; otherwise the record is handed to downloadMessage, which starts
                // the deletion.
                if (account.isExpired(additionalTime) && !networkState.isWifiConnected()) {
                    SecureLog.info(logTag, "Wifi is not connected");
                    Toast.makeText(VvmApp.getContext(), TrashFragment.this.getResources().getString(AppResources.StringRes.delete_wifi_required), Toast.LENGTH_SHORT).show();
                    TrashFragment.this.dialog.dismiss();
                } else {
                    SecureLog.info(logTag, "Wifi/cellular data is connected");
                    downloadMessage(uid);
                }
                // Reloads after either outcome of Yes; No only dismisses.
                getLoaderManager().restartLoader(3, null, TrashFragment.this);
            }
        });
        b.setNegativeButton(AppResources.StringRes.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrashFragment.this.dialog.dismiss();
            }
        });
        dialog = b.create();
        dialog.show();
    }

    /**
     * Every branch returns true, so the adapter never does its own text binding. The name column,
     * create_time and attachment get text, _id is only logged, message_id wires the row listeners,
     * and duration falls through to the final return with its view left as inflated.
     */
    private class TrashViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Shows the alias when present. Otherwise the sender number is mapped through
            // getPrefValue, with "W" first replaced by the blocked-caller label, and an empty
            // sender shows the blocked-caller label. Example: empty alias and sender "W" shows
            // getPrefValue of the label.
            if (columnIndex == cursor.getColumnIndex(VvmApp.getConfig().getBaseUrl())) {
                TextView v = (TextView) view;
                v.setText(cursor.getString(columnIndex));
                String senderNumber = cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getSessionId()));
                String contactAlias = cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getBaseUrl()));
                if (!TextUtils.isEmpty(contactAlias)) {
                    v.setText(contactAlias);
                } else {
                    if (!TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase("W")) {
                        senderNumber = getResources().getString(AppResources.StringRes.blocked_caller);
                    }
                    v.setText(VvmApp.getConfig().getPrefValue(senderNumber));
                    if (TextUtils.isEmpty(senderNumber)) {
                        v.setText(getResources().getString(AppResources.StringRes.blocked_caller));
                    }
                }
                int isRead = cursor.getInt(cursor.getColumnIndex("read"));
                String locallyDeleted = cursor.getString(cursor.getColumnIndex("locally_deleted"));
                String messageType = cursor.getString(cursor.getColumnIndex("type"));
                SecureLog.info(logTag, "readStatus :" + isRead + "locallyDeleted :" + locallyDeleted + "type :" + messageType);
                // Only read rows get the default typeface; other rows keep whatever typeface the
                // view already has.
                if (isRead == 1) {
                    v.setTypeface(Typeface.DEFAULT);
                }
                return true;
            } else if (columnIndex == cursor.getColumnIndex("create_time")) {
                TextView v = (TextView) view;
                try {
                    // create_time is read as epoch milliseconds and formatted by
                    // Utils.formatDateMillis; if that throws, the view keeps its previous text.
                    long date = cursor.getLong(columnIndex);
                    String formattedDate = Utils.formatDateMillis(date);
                    SecureLog.info(logTag, "CREATE_TIME UTC :" + formattedDate);
                    v.setText(formattedDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (columnIndex == cursor.getColumnIndex("vm_to_text")) {
                TextView v = (TextView) view;
                v.setText(cursor.getString(columnIndex));
                return true;
            } else if (columnIndex == cursor.getColumnIndex("_id")) {
                SecureLog.info(logTag, "ID" + cursor.getString(columnIndex));
                return true;
            } else if (columnIndex == cursor.getColumnIndex("message_id")) {
                // Everything the listeners need is read from the cursor now, because the cursor
                // moves on to other rows after binding. Each listener captures these finals.
                try {
                    final String messageId = cursor.getString(columnIndex);
                    final int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    final String contactAlias = cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getBaseUrl()));
                    final long date = cursor.getLong(cursor.getColumnIndex("create_time"));
                    final String attachment = cursor.getString(cursor.getColumnIndex("attachment"));
                    final String voiceToText = cursor.getString(cursor.getColumnIndex("vm_to_text"));
                    final String sType = cursor.getString(cursor.getColumnIndex("type"));
                    final int contactId = cursor.getInt(cursor.getColumnIndex(VvmApp.getConfig().getAccountName()));
                    // The bound view's parent is the item layout and its grandparent is the row
                    // root; a layout with a different nesting fails the casts, and the catch below
                    // skips the listeners for that row.
                    itemLayout = (LinearLayout) view.getParent();
                    LinearLayout parent = (LinearLayout) itemLayout.getParent();

                    LinearLayout lvItem = (LinearLayout) parent.findViewById(AppResources.IdRes.list_item_layout);

                    final String senderNumber = cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getSessionId()));
                    final String nativeAlias = cursor.getString(cursor.getColumnIndex(VvmApp.getConfig().getBaseUrl()));
                    final int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    SecureLog.infoStrict("contact id", "conatct id:" + contactId);
                    final String formatedDate = Utils.formatDateMillis(date);
                    final String callBackNumber = cursor.getString(cursor.getColumnIndex("callback_number"));


                    SecureLog.infoStrict(logTag, "Callback number :" + callBackNumber + " attachmentPath :" + attachment);

                    TextView timeLabel = (TextView) parent.findViewById(AppResources.IdRes.time_text);
                    Drawable rowBackground;
                    // Callback rows with audio and rows without a callback number use the
                    // voicemail background; callback rows without audio use the callback
                    // background.
                    if (callBackNumber != null && callBackNumber.length() > 0) {
                        if (attachment != null && attachment.length() > 0) {
                            rowBackground = getResources().getDrawable(AppResources.DrawableIds.bg_voicemail);
                        } else {
                            SecureLog.info(logTag, "Callback number");
                            rowBackground = getResources().getDrawable(AppResources.DrawableIds.bg_callback);
                        }
                    } else {
                        rowBackground = getResources().getDrawable(AppResources.DrawableIds.bg_voicemail);
                    }

                    timeLabel.setBackground(rowBackground);

                    // A tap on the item opens details. Names are resolved first: sender "W" gives
                    // the alias as name and the blocked label as number, alias "W" gives the
                    // blocked label as name, both empty gives the label for both, otherwise both
                    // pass through unchanged.
                    itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String contactNmfinal;
                            final String senderNumberFinal;
                            if (!TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase("W")) {
                                contactNmfinal = nativeAlias;
                                senderNumberFinal = getResources().getString(AppResources.StringRes.blocked_caller);
                            } else if (!TextUtils.isEmpty(nativeAlias) && nativeAlias.equalsIgnoreCase("W")) {
                                contactNmfinal = getResources().getString(AppResources.StringRes.blocked_caller);
                                senderNumberFinal = senderNumber;
                            } else if (TextUtils.isEmpty(senderNumber) && TextUtils.isEmpty(nativeAlias)) {
                                contactNmfinal = getResources().getString(AppResources.StringRes.blocked_caller);
                                senderNumberFinal = getResources().getString(AppResources.StringRes.blocked_caller);
                            } else {
                                contactNmfinal = nativeAlias;
                                senderNumberFinal = senderNumber;
                            }

                            // With a stored attachment, details open at once. Without one, details
                            // still open, and pendingAction 2 with detailsIntent makes
                            // noMediaReceiver start details again with the path once the download
                            // reports.
                            if (attachment != null) {
                                markAsHeard(uid);
                                Intent intent = new Intent(TrashFragment.this, DetailsActivity.class);
                                intent.putExtra("contactName", contactNmfinal);
                                intent.putExtra("messageDate", formatedDate);
                                intent.putExtra("voiceToText", voiceToText);
                                intent.putExtra("attachment", attachment);
                                intent.putExtra("person", contactId);
                                intent.putExtra("uid", uid);
                                // The type column comes back as text; the loader only returns type
                                // "2", which parses to 2.
                                intent.putExtra("type", Integer.parseInt(sType));
                                SecureLog.info(logTag, "TYPEEE2" + Integer.parseInt(sType));
                                intent.putExtra("senderNumber", senderNumberFinal);
                                intent.putExtra("duration", duration);
                                intent.putExtra("folder_type", "trash");
                                intent.putExtra("callBackNumber", callBackNumber);
                                TrashFragment.this.startActivity(intent);
                            } else {
                                markAsHeard(uid);
                                selectedRecord = new MessageRecord();
                                selectedRecord.setUid(uid);
                                selectedRecord.setAlias(contactAlias);
                                pendingAction = 2;
                                detailsIntent = new Intent(TrashFragment.this, DetailsActivity.class);
                                detailsIntent.putExtra("contactName", contactNmfinal);
                                detailsIntent.putExtra("messageDate", formatedDate);
                                detailsIntent.putExtra("voiceToText", voiceToText);
                                detailsIntent.putExtra("uid", uid);
                                detailsIntent.putExtra("person", contactId);
                                detailsIntent.putExtra("type", Integer.parseInt(sType));
                                SecureLog.info(logTag, "TYPEEE3" + Integer.parseInt(sType));
                                detailsIntent.putExtra("senderNumber", senderNumberFinal);
                                detailsIntent.putExtra("duration", duration);
                                detailsIntent.putExtra("callBackNumber", callBackNumber);
                                detailsIntent.putExtra("folder_type", "trash");
                                TrashFragment.this.startActivity(detailsIntent);
                                downloadAttachments(selectedRecord);
                            }
                        }
                    });

                    // A long press saves this row's progress bar and labels into the fields used
                    // by the popup and the player, then opens the popup only when the row has a
                    // message id.
                    itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            progressBar = (ProgressBar) parent.findViewById(AppResources.IdRes.progress_bar);
                            playingText = (TextView) parent.findViewById(AppResources.IdRes.playing_text);
                            timeText = (TextView) parent.findViewById(AppResources.IdRes.time_text);
                            if (messageId != null) {
                                showItemMenu(parent, uid, nativeAlias, formatedDate, attachment, voiceToText, progressBar, playingText, senderNumber, timeText, Integer.parseInt(sType), contactId, callBackNumber, duration);
                            }
                            return true;
                        }
                    });
                    // A tap on the row root plays or pauses, downloads first, or offers numbers to
                    // call, depending on the callback number and the attachment.
                    parent.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                            progressBar = (ProgressBar) parent.findViewById(AppResources.IdRes.progress_bar);
                            playingText = (TextView) parent.findViewById(AppResources.IdRes.playing_text);
                            timeText = (TextView) parent.findViewById(AppResources.IdRes.time_text);
                            selectedRecord = new MessageRecord();
                            // No callback number and no audio: a spinner is shown, pendingAction
                            // is set to 1 and the download is queued, so noMediaReceiver starts
                            // playback when the path arrives.
                            if (TextUtils.isEmpty(callBackNumber)) {
                                if (attachment == null) {
                                    // The audio is downloaded first; playback starts once it arrives
                                    try {
                                        SecureLog.debug("...loader..", "uid:" + selectedRecord.getUid());
                                        markAsHeard(uid);
                                        if (currentapiVersion >= Build.VERSION_CODES.M) {
                                            progressDialog = new ProgressDialog(TrashFragment.this);
                                        }
                                        progressDialog.setMessage(context.getResources().getString(AppResources.StringRes.downloading));
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.show();
                                        selectedRecord.setUid(uid);
                                        selectedRecord.setAlias(contactAlias);
                                        pendingAction = 1;
                                        downloadAttachments(selectedRecord);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Toggle: when nothing plays, proximity handling starts, the
                                    // row switches to the playing label and the decrypted file
                                    // plays; otherwise proximity stops, the labels swap back and
                                    // the player pauses.
                                    if (playing == false) {
                                        if (mediaHelper != null) {
                                            mediaHelper.start();
                                        }
                                        playing = true;
                                        markAsHeard(uid);
                                        timeText.setVisibility(View.INVISIBLE);
                                        playingText.setVisibility(View.VISIBLE);
                                        String decryptVoicemail = VoicemailFiles.decryptVoicemail(attachment);
                                        if (!TextUtils.isEmpty(decryptVoicemail)) {
                                            player.playWithProgressBar(decryptVoicemail, context, progressBar, playingText, timeText);
                                            // After starting playback, the sizes of the trash
                                            // voicemail folder are logged as well.
                                            String voiceMailPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxTrash());
                                            File deletedFolder = new File(voiceMailPath);
                                            VoicemailFiles.logFileSizes(deletedFolder.getParent());
                                        } else {
                                            String voiceMailPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxTrash());
                                            SecureLog.error(logTag, "File not found: " + attachment);
                                            File deletedFolder = new File(voiceMailPath);
                                            VoicemailFiles.logFileSizes(deletedFolder.getParent());
                                        }

                                    } else {
                                        if (mediaHelper != null) {
                                            mediaHelper.stop();
                                        }
                                        playing = false;
                                        timeText.setVisibility(View.VISIBLE);
                                        playingText.setVisibility(View.INVISIBLE);
                                        player.pause();
                                    }
                                }
                            } else if (attachment != null && attachment.length() > 0) {
                                if (attachment == null) {
                                    try {
                                        SecureLog.debug("...loader..", "uid:" + selectedRecord.getUid());
                                        markAsHeard(uid);
                                        if (currentapiVersion >= Build.VERSION_CODES.M) {
                                            progressDialog = new ProgressDialog(TrashFragment.this);
                                        }
                                        progressDialog.setMessage(context.getResources().getString(AppResources.StringRes.downloading));
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.show();
                                        selectedRecord.setUid(uid);
                                        selectedRecord.setAlias(contactAlias);
                                        pendingAction = 1;
                                        downloadAttachments(selectedRecord);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The same toggle as above; the file-missing diagnostics here
                                    // log the inbox folder rather than the trash folder.
                                    if (playing == false) {
                                        if (mediaHelper != null) {
                                            mediaHelper.start();
                                        }
                                        playing = true;
                                        markAsHeard(uid);
                                        timeText.setVisibility(View.INVISIBLE);
                                        playingText.setVisibility(View.VISIBLE);
                                        String decryptVoicemail = VoicemailFiles.decryptVoicemail(attachment);
                                        if (!TextUtils.isEmpty(decryptVoicemail)) {
                                            player.playWithProgressBar(decryptVoicemail, context, progressBar, playingText, timeText);
                                        } else {
                                            String voiceMailPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());
                                            SecureLog.error(logTag, "File not found: " + attachment);
                                            File deletedFolder = new File(voiceMailPath);
                                            VoicemailFiles.logFileSizes(deletedFolder.getParent());
                                        }

                                    } else {
                                        if (mediaHelper != null) {
                                            mediaHelper.stop();
                                        }
                                        playing = false;
                                        timeText.setVisibility(View.VISIBLE);
                                        playingText.setVisibility(View.INVISIBLE);
                                        player.pause();
                                    }
                                }

                            } else {
                                // A callback row without audio offers the sender number and the
                                // callback number, in that order, through the number chooser.
                                List<String> aListNumbers = new ArrayList<>();
                                aListNumbers.add(senderNumber);
                                aListNumbers.add(callBackNumber);
                                VvmUtil vvmUtil = new VvmUtil(context);
                                vvmUtil.showNumberChooser(aListNumbers);
                            }

                        }
                    });
                    // An empty listener still makes this layout clickable, so taps on it are
                    // consumed and do not reach the row root's play handler.
                    lvItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The message_id view's text is never set, since this branch only wires listeners.
                return true;
            } else if (columnIndex == cursor.getColumnIndex("attachment")) {
                TextView v = (TextView) view;
                v.setText(cursor.getString(columnIndex));
                return true;
            }

            // Columns not matched above, such as duration, are also claimed as bound, so their
            // views keep their layout defaults.
            return true;
        }
    }
}
