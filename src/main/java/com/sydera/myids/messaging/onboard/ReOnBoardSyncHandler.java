/*
 * Runs a resumable first sync of message threads and messages from the server as a chain of
 * AsyncTasks. startSyncIfRequired reads flags from the initial config. If the thread list has not
 * been stored yet, ThreadsFetchTask fetches it, hands it to MessageHelper and then calls runSync;
 * otherwise runSync is called directly. runSync's task picks a locally stored thread flagged for
 * sync and starts MessagesFetchTask for it, whose onPostExecute calls runSync again, so the chain
 * repeats until no flagged thread is left and the sync-needed flag is cleared. Progress goes to
 * the Context given to init, cast to SyncCallback.
 */
package com.sydera.myids.messaging.onboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.contacts.events.EventPoster;
import app.log.SecureLog;
import com.google.gson.Gson;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.onboard.callback.SyncCallback;
import com.sydera.myids.messaging.onboard.model.ErrorResponse;
import com.sydera.myids.messaging.onboard.model.ThreadMessagesResponse;
import com.sydera.myids.messaging.onboard.model.ThreadsResponse;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.ContentContainer;

public class ReOnBoardSyncHandler {
    public static final String TAG = "ReOnBoardSyncHandler";

    /**
     * Static slots holding the latest fetch task of each kind; the replace methods cancel the held
     * task before storing a new one.
     */
    private static ThreadsFetchTask threadsTask;
    private static MessagesFetchTask messagesTask;

    private static ReOnBoardSyncHandler ourInstance;
    /**
     * Static and set through init; runSync casts it to SyncCallback, and a failed cast is caught
     * and logged, so progress is then simply not reported.
     */
    private static Context context;

    /**
     * State carried through one sync step: threadId is the server thread id, seq the thread's
     * local row id, seqA its last-read-on value, count the number of threads matching the
     * sync-needed query, and fromSeq/fromTimestamp the stored message used as the fetch lower
     * bound.
     */
    private class SyncRequest {
        String threadId;
        long seq;
        long seqA;
        int count;
        String fromSeq;
        long fromTimestamp;
    }

    public static ReOnBoardSyncHandler getInstance() {
        if (ourInstance == null) {
            ourInstance = new ReOnBoardSyncHandler();
        }
        return ourInstance;
    }

    /**
     * An AsyncTask can be executed only once, so each step needs a new instance; cancel(true) on a
     * running task also keeps its onPostExecute from running, so a cancelled task never continues
     * the chain.
     */
    private MessagesFetchTask replaceMessagesTask() {
        if (messagesTask == null) {
            messagesTask = new MessagesFetchTask();
        } else {
            messagesTask.cancel(true);
            messagesTask = new MessagesFetchTask();
        }
        return messagesTask;
    }

    private ThreadsFetchTask replaceThreadsTask() {
        if (threadsTask == null) {
            threadsTask = new ThreadsFetchTask();
        } else {
            threadsTask.cancel(true);
            threadsTask = new ThreadsFetchTask();
        }
        return threadsTask;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Entry point for starting or resuming the sync; it does nothing when the persisted
     * sync-needed flag is false.
     */
    public void startSyncIfRequired() {
        boolean bApiSyncRequired = MyIDsApplication.getMainConfig().getInitialConfig().isSyncNeeded();
        SecureLog.info(TAG, "StartSmsSyncIfRequired flag: " + bApiSyncRequired);
        // Thread list not yet fetched successfully: fetch it first, and runSync follows from
        // ThreadsFetchTask once that succeeds.
        if (bApiSyncRequired && !MyIDsApplication.getMainConfig().getInitialConfig().isGetThreadAdkSuccess()) {
            ContentContainer contentContainer = new RecipientContact();
            try {
                // When searchSorted finds no stored recipient contacts, every local thread row is
                // deleted before the thread list is fetched again; an exception here is swallowed
                // and the fetch still starts.
                if (!contentContainer.searchSorted(null, null, null)) {
                    new MessageThread().deleteAll();
                }
            } catch (Exception e) {
            } finally {
                if (contentContainer.cursor != null && !contentContainer.cursor.isClosed()) {
                    contentContainer.close();
                }
            }
            replaceThreadsTask().execute();
        } else if (bApiSyncRequired) {
            runSync(0, null, 0, 0);
        }
    }

    /**
     * Zero seq with a null groupId means pick the next flagged thread; a positive seq with a
     * thread id repeats that thread.
     */
    private void runSync(long seq, String groupId, long seqA, int count) {
        // Picks the thread to sync and its newest stored message, then fetches that thread's messages.
        class ThreadSyncTask extends AsyncTask<Void, Void, Void> {
            SyncRequest request = new SyncRequest();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                request.threadId = groupId;
                request.seq = seq;
                request.seqA = seqA;
                request.count = count;
            }

            @Override
            protected Void doInBackground(Void... params) {
                MessageThread thread = new MessageThread();
                // Only select a thread when none was passed in.
                if (request.seq == 0 && TextUtils.isEmpty(request.threadId)) {
                    try {
                        if (thread.searchSorted(thread.getSyncNeededClause(), null, null)) {
                            // count is the number of rows the sync-needed query returns, taken
                            // before the loop, so it counts every matching row even if the loop
                            // stops at the first one.
                            request.count = thread.cursor.getCount();
                            do {
                                int syncNeeded = thread.getSyncNeeded();
                                // The first row with a sync-needed value of 1 wins; if none has
                                // it, seq stays 0 and onPostExecute ends the sync.
                                if (syncNeeded == 1) {
                                    request.threadId = thread.getServerThreadId();
                                    request.seq = thread.getRowId();
                                    request.seqA = thread.getLastReadOn();
                                    break;
                                }
                            } while (thread.next());
                        } else {
                            request.count = 0;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (thread.cursor != null && !thread.cursor.isClosed()) {
                            thread.close();
                        }
                    }
                }
                if (!TextUtils.isEmpty(request.threadId) && request.seq > 0) {
                    MessageRecord messageRecord = new MessageRecord();
                    try {
                        // If no message row matches, fromSeq stays null and fromTimestamp 0, so
                        // MessagesFetchTask sends no from_seq or from_ts.
                        if (messageRecord.searchSorted(messageRecord.oldestInThreadQuery(request.seq), null, null)) {
                            request.fromSeq = messageRecord.getSeq();
                            request.fromTimestamp = messageRecord.getCreatedOn();
                        }
                    } catch (Exception e) {
                    } finally {
                        if (messageRecord.cursor != null && !messageRecord.cursor.isClosed()) {
                            messageRecord.close();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {
                    // Interim progress with finished=false; skipped when nothing matched the
                    // query.
                    if (context != null && request.count > 0) {
                        ((SyncCallback) context).onSyncFinished(request.count, false);
                    }
                } catch (Exception ex) {
                    SecureLog.error(TAG, "onPostExecute : " + ex.getMessage());
                }

                // A positive seq means a thread was chosen; with no connection nothing is started
                // and the sync flag stays set, so a later startSyncIfRequired call resumes.
                if (request.seq > 0) {
                    if (ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
                        replaceMessagesTask().execute(request);
                    }
                } else {
                    try {
                        if (context != null) {
                            ((SyncCallback) context).onSyncFinished(request.count, true);
                        }
                    } catch (Exception ex) {
                        SecureLog.error(TAG, "onPostExecute : " + ex.getMessage());
                    }
                    // No flagged thread is left: the final callback has been sent and both config
                    // values are reset so later calls do nothing.
                    SecureLog.info(TAG, "StartSmsSyncIfRequired adk sync is done: ");
                    MyIDsApplication.getMainConfig().getInitialConfig().saveNoOfThreads(0);
                    MyIDsApplication.getMainConfig().getInitialConfig().saveIsSyncNeeded(false);
                }
            }
        }
        ThreadSyncTask threadSyncTask = new ThreadSyncTask();
        threadSyncTask.execute();
    }

    /**
     * Downloads the full thread list and stores it through MessageHelper; success decides whether
     * the message sync is started.
     */
    private class ThreadsFetchTask extends AsyncTask<Void, Void, Void> {
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
                // Flag checked again on the worker thread, so a task started after another one
                // succeeded sends no request.
                if (!MyIDsApplication.getMainConfig().getInitialConfig().isGetThreadAdkSuccess()) {
                    String identity = MyIDsApplication.getCurrentIdentity().getNumber();
                    String password = MyIDsApplication.getCurrentIdentity().getSipPassword();
                    String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                    Bundle threadRequest = new Bundle();
                    threadRequest.putString("identity", identity);
                    threadRequest.putString("sip_password", password);
                    threadRequest.putString("device_number", deviceNumber);
                    threadRequest.putString("ver", "1");
                    threadRequest.putString("count", "-1");
                    threadRequest.putString("newmsg", "false");
                    threadRequest.putString("lastmsg", "10");
                    threadRequest.putString("format", "json");
                    threadRequest.putString("dumpempty", "false");
                    Bundle threadResult = BackProcessorService.getRequestHelper().getThreads(threadRequest);
                    if (threadResult != null && threadResult.containsKey("body")) {
                        String body = threadResult.getString("body");
                        // A null body leaves success false, so onPostExecute does nothing and the
                        // thread list stays marked as not fetched.
                        if (body == null) {
                            return null;
                        }
                        Gson gson = new Gson();
                        ThreadsResponse threadsResponse;
                        try {
                            threadsResponse = gson.fromJson(body, ThreadsResponse.class);
                            if (threadsResponse != null && threadsResponse.getThreads() != null && threadsResponse.getThreads().size() > 0) {
                                int threadCount = threadsResponse.getThreads().size();
                                // The thread count is saved before syncThreads runs, so it is
                                // stored even if storing the threads fails.
                                MyIDsApplication.getMainConfig().getInitialConfig().saveNoOfThreads(threadCount);
                                success = MessageHelper.getInstance().syncThreads(threadsResponse);
                            } else  if(threadsResponse != null && threadsResponse.getThreads() != null && threadsResponse.getThreads().size() == 0){
                                success = true;
                            }
                        } catch (Exception e) {
                            SecureLog.infoStrict(TAG, "SynchThread parse : " + e.getMessage());
                        }
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Marking the list as fetched makes later startSyncIfRequired calls go straight to
            // runSync.
            if (success) {
                MyIDsApplication.getMainConfig().getInitialConfig().saveIsGetThreadAdkSuccess(true);
                runSync(0, null, 0, 0);
                EventPoster.postMuteChange();
                MessageCountMonitor.getInstance().updateUnreadCount(MyIDsApplication.getContext(), MyIDsApplication.getActiveIdentityId());
            }
        }
    }

    /**
     * Fetches one page of messages for the chosen thread; synced and hasMore are filled on the
     * worker thread and read in onPostExecute to choose the next runSync call.
     */
    private class MessagesFetchTask extends AsyncTask<SyncRequest, Void, Void> {
        private SyncRequest request = null;
        private boolean synced;
        private boolean hasMore;

        @Override
        protected Void doInBackground(SyncRequest... params) {
            SecureLog.info(TAG, "doInBackground getMessages");
            // execute is always given exactly one SyncRequest, so params[0] exists.
            request = params[0];
            if (!TextUtils.isEmpty(request.threadId)) {
                String identity = MyIDsApplication.getCurrentIdentity().getNumber();
                String password = MyIDsApplication.getCurrentIdentity().getSipPassword();
                String deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
                Bundle msgRequest = new Bundle();
                msgRequest.putString("identity", identity);
                msgRequest.putString("sip_password", password);
                msgRequest.putString("device_number", deviceNumber);
                msgRequest.putString("ver", "1");
                msgRequest.putString("thread", request.threadId);
                msgRequest.putString("format", "json");
                // The lower bound is sent only when both parts were found, because runSync sets
                // them together.
                if (!TextUtils.isEmpty(request.fromSeq) && request.fromTimestamp > 0) {
                    msgRequest.putString("from_seq", request.fromSeq);
                    String timestamp = MessageUtils.formatTimestamp(request.fromTimestamp);
                    SecureLog.infoStrict(TAG, "utcTimeStamp : " + timestamp);
                    if (!TextUtils.isEmpty(timestamp)) {
                        msgRequest.putString("from_ts", timestamp.replace(" ", ""));
                    }
                }
                Bundle messageResult = BackProcessorService.getRequestHelper().getMessages(msgRequest);
                if (messageResult != null && messageResult.containsKey("body")) {
                    String body = messageResult.getString("body");
                    if (body == null) {
                        return null;
                    }

                    Gson gson = new Gson();

                    try {
                        ThreadMessagesResponse threadMessages = gson.fromJson(body, ThreadMessagesResponse.class);
                        // A missing or empty message list leaves synced false, so onPostExecute
                        // starts no further step.
                        if (threadMessages != null && threadMessages.getMessages() != null && threadMessages.getMessages().size() > 0) {
                            // hasMore is true when the page is shorter than getMaxRecipients():
                            // with a limit of 50, 20 messages gives true and 50 gives false.
                            hasMore = threadMessages.getMessages().size() < MessageHelper.getInstance().getMaxRecipients();
                            synced = MessageHelper.getInstance().syncMessages(threadMessages, request.seqA, request.seq);
                        }
                    } catch (Exception e) {
                        // A body that is not a ThreadMessagesResponse is parsed again as an
                        // ErrorResponse; error code 25029 is treated as a finished thread, so the
                        // chain moves on and the thread is passed to markThreadUnread with 0.
                        try {
                            ErrorResponse errorResponse = gson.fromJson(body, ErrorResponse.class);
                            if (errorResponse != null && errorResponse.getError() != null && errorResponse.getError().getErrorCode() == 25029) {
                                hasMore = true;
                                synced = true;
                                if (request.seq > 0) {
                                    MessageHelper.getInstance().markThreadUnread(request.seq, 0);
                                }
                            }
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "ErrorResponse : " + e.getMessage());
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            EventPoster.postMuteChange();
            // && binds tighter than ||, so this reads (synced && hasMore) || empty id. That case
            // picks a thread afresh. A stored page that did not end the thread requests the same
            // thread again; an unsynced result stops the chain and the next startSyncIfRequired
            // call resumes it.
            if (synced && hasMore || TextUtils.isEmpty(request.threadId)) {
                runSync(0, null, 0, 0);
            } else if (synced) {
                runSync(request.seq, request.threadId, request.seqA, request.count);
            }
            // The unread count is refreshed after every page, whether or not it was stored.
            MessageCountMonitor.getInstance().updateUnreadCount(MyIDsApplication.getContext(), MyIDsApplication.getActiveIdentityId());
        }
    }
}
