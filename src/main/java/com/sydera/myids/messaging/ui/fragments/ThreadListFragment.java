/*
 * Shows the message threads of the current identity in a RecyclerView, filling the adapter from a
 * content-provider query that runs on a background ChatHistoryTask. Loads start from the lifecycle
 * (onMAMStart), from search-text changes and from EventBus events. Each load first writes the
 * shared fields threadId, startIndex, isLoadMore and activeFilterText, then cancels the previous
 * task, because the new task reads those fields. Single-thread updates go through a static Handler
 * that posts ThreadUpdateRunnable after 100 ms. With voicemail enabled it also provides
 * pull-to-refresh inbox sync, a sync progress bar and player broadcast receivers that are
 * registered in onMAMResume and unregistered in onMAMStop.
 */
package com.sydera.myids.messaging.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.CLinearLayoutManager;
import com.sydera.myids.messaging.model.MessageThread;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.thread.MessageThreadListAdapter;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.messaging.proclet.OldMessageDumper;
import com.sydera.myids.messaging.onboard.ReOnBoardSyncHandler;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailDeleteListener;
import com.sydera.myids.service.actions.MasterContactFixUp;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.service.receivers.MessageCountMonitor;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.main.fragments.HomeFragment;
import com.sydera.myids.ui.main.fragments.PagingFragment;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids.util.splitbilling.SplitBillingDataManager;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AttachedMessageController;
import com.sydera.myids_vvm.ui.VMTrashActivity;
import com.sydera.myids_vvm.ui.view.InboxListItemView;

import app.thread.ThreadModel;
import app.log.SecureLog;
import app.branding.AppConfig;
import app.model.UserAccount;
import app.main.VvmApp;
import app.voicemail.MessageStore;
import app.voicemail.ProximityManager;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmUtil;
import app.contact.Identity;
import app.contacts.events.DisplayName;
import app.contacts.events.EventPoster;
import app.contacts.events.RetryFlag;
import app.contacts.events.ToggleState;
import app.ui.callbacks.Refreshable;
import app.mail.client.api.FlagType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * The {@link ThreadListFragment} is used as the primary view for viewing message
 * list.
 */
public class ThreadListFragment extends HomeFragment implements Refreshable {

    /**
     * Tag for Logs
     */
    private static final String TAG = "ThreadListFragment";

    /**
     * Shared by every instance and used to post ThreadUpdateRunnable work 100 ms later. It is
     * built with the no-argument constructor, so it is bound to the Looper of the thread that
     * initializes the class.
     */
    private static Handler handler = new Handler();

    /**
     * Cached by newInstance, which creates the fragment on its first call and returns this same
     * object on every later call.
     */
    private static ThreadListFragment instance;

    // region UI elements
    public MenuItem  clearNotificationsMenuItem;
    /**
     * dndMenuItem, callForwardMenuItem and e911MenuItem are reassigned each time
     * onPrepareOptionsMenu inflates the menu. Their visibility is set only by
     * updateMenuVisibility, which reads the current identity.
     */
    public MenuItem  dndMenuItem;
    public MenuItem  callForwardMenuItem;
    public MenuItem  e911MenuItem;
    /*region Global Variables*/
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private RecyclerView messageList;
    private MessageThreadListAdapter threadAdapter;

    /**
     * Never null; the empty string means no search. applyFilter reloads only when new text differs
     * from this value, and ChatHistoryTask switches to the search URI while it is non-empty.
     */
    private String activeFilterText = "";

    /**
     * Set to true when the search view expands or the search item is chosen, and back to false on
     * collapse and in each onPrepareOptionsMenu. While false, onQueryTextChange ignores typed
     * text.
     */
    private boolean searchActive; // whether the search field is expanded
    private FloatingActionButton newMessageButton;

    /**
     * Created only in the voicemail layout branch of onMAMCreateView. When these filters are null,
     * the completion and paused receivers are neither registered nor unregistered.
     */
    private IntentFilter playerCompletionFilter;
    private IntentFilter playerPausedFilter;
    /**
     * Holds the most recent load only; loadChatHistory cancels it before replacing it.
     */
    private ChatHistoryTask chatHistoryTask;
    private ProgressBar syncProgressBar;
    private TextView progressTextView;
    /**
     * Read lazily from getMaxApiMsgCount on the first updateSyncProgress call. If the config
     * yields 0, it stays 0 and is read again on the next call.
     */
    private int syncTotal = 0;
    /*End Of Global variables*/

    /*Visibility For Error Tooltip if No Data is there*/
    private void showEmptyListTooltip(boolean show, boolean isSearch) {
        // show toggles the empty-list container, and isSearch separately toggles the
        // search-results text outside it. For example, (false, true) hides the tooltip but shows
        // the no-search-results text. Any exception is logged and leaves the views as they were.
        if (rootView == null) return;
        try {
            LinearLayout errorMessageTooltipView =
                    (LinearLayout) rootView.findViewById(R.id.llContainerEmptyList);

            if (errorMessageTooltipView != null && getActivity() != null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The earlier inflated tooltip is found by its TAG tag and removed before a new
                // one is added, so repeated calls keep a single tooltip child.
                View old = errorMessageTooltipView.findViewWithTag(TAG);
                if (old != null) {
                    errorMessageTooltipView.removeView(old);
                }
                View v = mInflater.inflate(R.layout.empty_tab_tooltip, errorMessageTooltipView, false);
                v.setTag(TAG);
                errorMessageTooltipView.addView(v);
                TextView tvEmptyMessage = (TextView) v.findViewById(R.id.tvEmptyMessage);
                if (show) {
                    errorMessageTooltipView.setVisibility(View.VISIBLE);
                    SecureLog.info(TAG, "ShowMsgforNoMessagesinList() called");
                    ImageView image = v.findViewById(R.id.no_recent_image);
                    image.setImageResource(com.sydera.emmsdk.R.drawable.empty_tab_message);
                    tvEmptyMessage.setText(R.string.empty_message_message);
                } else {
                    errorMessageTooltipView.setVisibility(View.GONE);
                }
                TextView tvEmptyMessageSearchResults = (TextView) rootView.findViewById(R.id.tvEmptyMessageSearchResults);
                if (isSearch) {
                    tvEmptyMessageSearchResults.setVisibility(View.VISIBLE);
                } else {
                    tvEmptyMessageSearchResults.setVisibility(View.GONE);
                }
                SecureLog.info(TAG, "According to branding the tool tip text color changed");
                ViewUtil.applyActionBarColor(v.findViewById(R.id.tooltip_layout));
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "ShowMsgforNoMessagesinList() - Exception: " + e.getMessage());
        }
    }


    /**
     * Walks every stored voicemail record of identity settingsId. Each one is marked read in the
     * MessageStore inbox, the adapter's notification is cancelled, and VvmUtil.markUnheard is
     * called with its uid.
     */
    private void clearThread(long settingsId) {
        MessageRecord mCountRecord = new MessageRecord();
        try {
            // loadWhere reports whether a first row was loaded; the loop then advances with
            // moveToNextAndLoad until it returns false, so no matching rows means no work.
            boolean hasMore = mCountRecord.loadWhere("identity=?", new String[]{settingsId + ""}, null);
            while (hasMore) {
                VvmUtil vUtil = new VvmUtil(getContext());
                String uid = mCountRecord.getUid() + "";
                MessageStore messageStore = new MessageStore(VvmApp.getContext());
                messageStore.updateReadInbox(uid, true, settingsId);
                if (threadAdapter != null)
                    threadAdapter.cancelNotification();
                vUtil.markUnheard(mCountRecord.getUid(), settingsId);

                hasMore = mCountRecord.moveToNextAndLoad();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "ThreadListFragmentexception : " + e.getMessage());
        } finally {
            // Runs on success and on exception alike, so the record's cursor is closed even when a
            // store update throws partway through the loop.
            mCountRecord.closeCursor();
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    // End of UI members

    private int startIndex = 0;

    /**
     * When true, an empty query result leaves the current list untouched in onPostExecute. When
     * false, an empty result clears the list and shows an empty-state message.
     */
    private boolean isLoadMore;

    /**
     * Passed as the first argument to buildMessageListSelection. reloadThreadList sets it to the
     * last shown thread's creation time for non-initial loads and to 0 otherwise.
     */
    private long threadId = 0;

    /**
     * The fields are written before the task is created because doInBackground reads them on a
     * pool thread. Cancelling the earlier task means AsyncTask calls onCancelled for it instead of
     * onPostExecute, so a superseded result is not applied. THREAD_POOL_EXECUTOR lets the new task
     * start without waiting for the old one.
     */
    private void loadChatHistory(long id, boolean diff, int index) {
        threadId = id;
        startIndex = index;
        SecureLog.info(TAG, "getChatHistoryOnThread started");
        isLoadMore = diff;
        if (chatHistoryTask != null) {
            chatHistoryTask.cancel(true);
        }
        chatHistoryTask = new ChatHistoryTask();
        chatHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Identity getSettings() {
        return MyIDsApplication.getCurrentIdentity();
    }

    /**
     * Returns the cached instance when one exists, so the empty arguments Bundle is attached only
     * once, at first creation.
     */
    public static ThreadListFragment newInstance() {
        SecureLog.infoRedacted(TAG, "newInstance()");
        if (instance == null) {
            instance = new ThreadListFragment();

            Bundle args = new Bundle();
            instance.setArguments(args);
        }

        return instance;
    }

    /**
     * The position does not change the title.
     */
    public static String getTitle(Context context, int position) {
        return context.getString(R.string.messages_screen_title);
    }

    /**
     * Shows the tooltip after the menu item selected.
     *
     * @param itemId
     */
    private void showTooltipDelayed(final int itemId) {
        // Posts the tooltip 150 ms later on a Handler of the calling thread instead of showing it
        // right away.
        new Handler().postDelayed(() -> showTooltip(itemId), 150);
    }

    /**
     * Resolves the anchor view in the activity by the same id as the menu item and builds the text
     * for it. Ids other than the three indicator items return without showing anything.
     */
    private void showTooltip(int itemId) {

        View view;
        CharSequence msg;
        switch (itemId) {
            case R.id.dnd_enabled:
                view = getActivity().findViewById(R.id.dnd_enabled);
                msg = DeviceUtil.fromHtml((String.format(getResources().getString(R.string.tooltip_dnd_msg))));

                break;
            case R.id.call_forward:
                view = getActivity().findViewById(R.id.call_forward);
                // The identity's forwarded number is normalized by PhoneUtil and placed into the
                // call-forward format string, then the result is parsed as HTML.
                msg = DeviceUtil.fromHtml((String.format(getActivity().getResources().getString(R.string.tooltip_call_fwd_msg), PhoneUtil.normalizeNumber(getSettings().getForwardedNumber()))));

                break;
            case R.id.e911_24hours_enabled:
                view = getActivity().findViewById(R.id.e911_24hours_enabled);
                msg = getResources().getString(R.string.e911_24hrs_msg);

                break;
            default:
                return;
        }


        DeviceUtil.showTooltip(view, Gravity.BOTTOM, msg, getActivity());
    }

    /**
     * @param initiateState : Boolean, condition to decide if the list needs to reload or not
     * @param loadMore      : Boolean, call if user want list to load more elements
     * @brief Update the UI elements of the conversation fragment
     */
    private void reloadThreadList(boolean initiateState, boolean loadMore) {
        // The start point is taken from the adapter. With 100 threads shown and initiateState
        // true: startIndex 100, threadId 0, and the adapter is unlocked so the next non-empty
        // result replaces the list. With initiateState false: threadId becomes the last thread's
        // getMsgCreatedOn value and startIndex stays 0. An empty or missing adapter gives 0 and 0.
        SecureLog.infoRedacted(TAG, "reLoadThreadList(" + initiateState + "," + loadMore + ")");
        int mStartIndex = 0;
        long mThreadId = 0;

        if (threadAdapter != null) {
            if (threadAdapter.getMessages().size() > 0) {
                if (initiateState) {
                    mStartIndex = threadAdapter.getMessages().size();
                    threadAdapter.setLocked(false);
                } else {
                    mThreadId = threadAdapter.getLastMessage().getMsgCreatedOn();
                }
            }
        }

        try {
            loadChatHistory(mThreadId, loadMore, mStartIndex);
        } catch (Exception e) {
            onLoadFailed();
            SecureLog.infoRedacted(TAG, "notifyItemInserted..Cannot call this method in a scroll callback");
        }
    }

    /**
     * Acts only when voicemail is enabled and the refresh layout exists. A Wi-Fi-only identity off
     * Wi-Fi gets a toast and the spinner stops. If VVM status is on, an inbox sync starts and the
     * early return leaves the spinner running, for a later RetryFlag event or other code to turn
     * off. In every other case the spinner stops.
     */
    private void refreshFromServer() {
        if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm() && swipeRefreshLayout != null) {
            int connectivityType = ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext());
            if (getSettings().getWifiOnly() && connectivityType != ConnectivityManager.TYPE_WIFI) {
                Toast.makeText(getActivity(), R.string.wifionly_call_failed_error_message, Toast.LENGTH_SHORT).show();
            } else if (MyIDsApplication.getMainConfig().getGlobalSettings().isVvmStatus()) {
                VvmApp.startInboxSync(getActivity());
                return;
            }
            stopRefreshing();
        }
    }

    /**
     * Expanding search enables query handling. Collapsing it clears the filter through
     * applyFilter(""), which reloads the unfiltered list if a filter was active.
     */
    private void setupSearchExpandListener(MenuItem searchMenuItem) {
        if (searchMenuItem == null) return;

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchActive = true;

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchActive = false;
                applyFilter("");
                return true;
            }
        });
    }

    /**
     * Called after failures and also from the finally block of every
     * ChatHistoryTask.onPostExecute, so the adapter leaves its loading state once each load
     * completes.
     */
    private void onLoadFailed() {
        if (threadAdapter != null && threadAdapter.isLoading()) {
            threadAdapter.resetLoading();
        }
    }

    /**
     * Sets the search text and hint to the theme's text color. On Lollipop and later it writes
     * R.drawable.cursor into TextView's private mCursorDrawableRes field by reflection. Any
     * reflection failure is ignored, which leaves the default cursor.
     */
    private void styleSearchCursor(SearchView searchView) {
        EditText searchTextView = searchView.findViewById(com.sydera.emmsdk.R.id.search_src_text);
        if (searchTextView != null) {
            searchTextView.setCursorVisible(true);
            int cursorColor = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
            searchTextView.setHintTextColor(cursorColor);
            searchTextView.setTextColor(cursorColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    if (mCursorDrawableRes != null) {
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(searchTextView, ThemeUtils.getTextColor(getActivity(), getActivity().getTheme()));
                        mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Builds the list, the adapter and its callbacks, shows the empty tooltip, then starts the
     * first load. onPostExecute hides the tooltip again as soon as threads arrive.
     */
    private void setupRecyclerView() {
        messageList = (RecyclerView) rootView.findViewById(R.id.message_list);
        messageList.setHasFixedSize(true);
        CLinearLayoutManager linearLayoutManager = new CLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        messageList.setLayoutManager(linearLayoutManager);
        threadAdapter = new MessageThreadListAdapter(getActivity(), messageList);
        messageList.setAdapter(threadAdapter);


        threadAdapter.setListener(new VoicemailDeleteListener() {

            @Override
            public void onDelete() {
                //If List is blank
                if (threadAdapter.getMessages().size() == 0) {
                    showEmptyListTooltip(true, false);
                }
            }

            @Override
            public void onCallClick() {

                SecureLog.info(TAG, "onLoadMore");
                // A further page is requested only once more than 99 threads are shown. At 100
                // threads it calls reloadThreadList(false, true), which queries from the last
                // thread's creation time and keeps the list if nothing comes back.
                if (threadAdapter.getMessages().size() > 99)
                    reloadThreadList(false, true);
            }

            @Override
            public void onCallbackClick() {

                SecureLog.infoStrict(TAG, "onThreadOpen  : " + activeFilterText);
                // Clears the remembered filter without reloading. Entering the same search text
                // again will therefore count as a change and trigger a new load.
                if (!TextUtils.isEmpty(activeFilterText)) {

                    activeFilterText = "";
                }
            }

            @Override
            public void onDetailsClick() {

            }

        });

        // Catches removals made by the adapter itself, such as deletes, and shows the empty
        // tooltip once the last thread is gone.
        threadAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                SecureLog.info(TAG, "onItemRangeRemoved");
                if (threadAdapter != null && threadAdapter.getMessages().size() == 0) {
                    showEmptyListTooltip(true, false);
                }
            }

        });

        showEmptyListTooltip(true, false);
        reloadThreadList(false, true);
    }

    /**
     * Null is treated as empty. Only a change in text reloads. The adapter is unlocked so the
     * results replace the list, the text is kept in pendingQuery for the next menu rebuild, and
     * the load starts from the beginning with isLoadMore false, so zero matches clears the list
     * and shows the search-empty text.
     */
    @Override
    protected void applyFilter(String newFilter) {

        super.applyFilter(newFilter);

        String filterText = newFilter;

        if (filterText == null) filterText = "";
        SecureLog.infoRedacted(TAG, "onFilterResults(" + filterText + ")");

        if (!activeFilterText.equals(filterText)) {
            threadAdapter.setLocked(false);
            activeFilterText = filterText;
            pendingQuery = filterText;
            loadChatHistory(0, false, 0);
        }
    }

    @Override
    public void onFilterCleared() {
        // Despite the name, activeFilterText is not cleared here. It reloads with the adapter
        // unlocked, starting from the current thread count, and an empty result clears the list.
        reloadThreadList(true, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnContactsSuccessfulUpdate(EventPoster.FinishEvent event) {
        // EventBus delivers this on the main thread; any exception from the reload is logged and
        // not rethrown.
        try {

            SecureLog.info(TAG, "OnContactsSuccessfulUpdate");
            onFilterCleared();

        } catch (Exception ex) {
            SecureLog.error(TAG, "onMessagesChange() exception = " + ex);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return this.swipeRefreshLayout;
    }

    @Override
    public View getView() {
        // Returns the view stored in onMAMCreateView, which is null before that call. EventBus
        // handlers use it to check whether the views exist.
        return this.rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName displayName) {

        // The string from AppConfig.getCredentials().getPackageName() is parsed as a color to tint
        // the new-message button. If it is empty, the dark add icon is used; if it cannot be
        // parsed, the tint is left unchanged.
        View view = getView();
        SecureLog.info(TAG, "gotThemeChange Threadlist group frag");

        if (view != null) {
            ViewUtil.applyDialerColor(view.findViewById(R.id.rlMessagesButton));
            String bgColor;

            int color;
            bgColor = AppConfig.getCredentials().getPackageName();

            if (TextUtils.isEmpty(bgColor)) {
                newMessageButton.setImageResource(R.drawable.add_message_dark);
            } else {
                try {
                    color = Color.parseColor(bgColor);
                    newMessageButton.setBackgroundTintList(ColorStateList.valueOf(color));
                } catch (IllegalArgumentException ignored) {
                }
            }
            ViewUtil.applyActionBarColor(view.findViewById(R.id.tooltip_layout));

        }

        /*Image Change according to theme*/
        if (ThemeUtils.isDarkTheme()) {
            newMessageButton.setImageResource(R.drawable.add_message_light);
        } else {
            newMessageButton.setImageResource(R.drawable.add_message_dark);
        }
        getActivity().invalidateOptionsMenu();

    }

    public void updateSyncProgress(int position, boolean completed) {

        // When offline, the progress layout is hidden and nothing else changes.
        if (!ConnectivityReceiver.isConnected(getActivity())) {
            rootView.findViewById(R.id.syncProgressBarLayout).setVisibility(View.GONE);
            return;
        }

        SecureLog.info(TAG, "onProgressUpDate : " + position);
        if (syncTotal == 0) {
            syncTotal = MyIDsApplication.getMainConfig().getGlobalSettings().getMaxApiMsgCount();
        }


        if (syncTotal > 0 && !completed) {

            // The bar is looked up, animated in and given its maximum only once; its non-null
            // value afterwards marks it as set up.
            if (syncProgressBar == null && rootView != null) {
                /*Show Sync Progress View */
                syncProgressBar = (ProgressBar) rootView.findViewById(R.id.syncProgressBar);
                progressTextView = (TextView) rootView.findViewById(R.id.progressTextView);
                Animation syncview = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                syncProgressBar.startAnimation(syncview);
                syncProgressBar.setMax(syncTotal);
            }

            if (syncProgressBar != null && !syncProgressBar.isShown())
                rootView.findViewById(R.id.syncProgressBarLayout).setVisibility(View.VISIBLE);

            // position is subtracted from the total. With syncTotal 500 and position 120, the bar
            // is set to 380 and the text reads 380 of 500 using the sync_progress string. A
            // negative position such as -5 gives 505, which exceeds the total and is skipped.
            int progressValue = syncTotal - position;
            if (progressTextView != null && syncTotal > 0 && progressValue <= syncTotal) {

                if (syncProgressBar != null) {
                    syncProgressBar.setProgress(progressValue);
                }

                String progressStatus = getResources().getString(R.string.sync_progress, progressValue, syncTotal);
                if (!TextUtils.isEmpty(progressStatus)) {
                    progressTextView.setText(progressStatus);
                }
            }

        } else if (completed) {
            // A completed sync hides the layout whatever syncTotal is.
            rootView.findViewById(R.id.syncProgressBarLayout).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactsChange(EventPoster.RefreshEvent event) {
        SecureLog.debug(TAG, "onContactsChanges()");
        // The contact fix-up runs only when the active identity's contacts do not come from
        // Exchange and the current identity has VVM disabled; otherwise nothing happens.
        long activeId = MyIDsApplication.getActiveIdentityId();

        if (MyIDsApplication.getContactsUseFor(activeId) == app.contacts.provider.ContactsSource.Exchange.getCode() || MyIDsApplication.getCurrentIdentity().getVvmEnabled()) {
        } else {
            MasterContactFixUp.getInstance().start(getActivity());
        }
    }

    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        // The options-menu flag is set before the superclass call, and onMAMCreate sets it as
        // well.
        setHasOptionsMenu(true);

        super.onMAMActivityCreated(savedInstanceState);


    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Registration here is paired with the unregister in onMAMDestroy, so the @Subscribe
        // methods receive events for the whole life of the fragment, not only while its view
        // exists.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);

    }

    @Override
    @Nullable
    public View onMAMCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        /*Set Global Variables of Classes are assigned Here*/
        if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm() && MyIDsApplication.getMainConfig().getGlobalSettings().isVvmStatus()) {
            rootView = inflater.inflate(R.layout.fragment_tab_messages_vvm, container, false);
            swipeRefreshLayout =
                    rootView.findViewById(R.id.message_swipe_layout);

            playerCompletionFilter = new IntentFilter("Player_Completion");
            playerPausedFilter = new IntentFilter("Player_Paused");
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            /*Swipe Refresh Layout*/

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The account is looked up under the config's getCountryCode value. If it
                    // exists without an email, the spinner stops and the setup dialog appears, but
                    // refreshFromServer is still called afterwards. When the network is
                    // unreachable, only a toast is shown.
                    if (ConnectivityReceiver.isNetworkReachable()) {
                        String accountName = VvmApp.getConfig().getCountryCode();
                        UserAccount account = VvmApp.getConfig().getUserSettings(accountName);
                        if (account != null) {
                            if (TextUtils.isEmpty(account.getEmail())) {
                                stopRefreshing();
                                DeviceUtil.showAccountSetupDialog(getActivity());
                            }
                        }
                        refreshFromServer();
                    } else {
                        Toast.makeText(getActivity(), R.string.network_unreachable, Toast.LENGTH_SHORT).show();
                        stopRefreshing();
                    }
                }

            });

        } else {
            rootView = inflater.inflate(R.layout.fragment_tab_messages, container, false);
        }
        // The sync progress area starts hidden; updateSyncProgress shows it when a sync reports
        // progress.
        rootView.findViewById(R.id.syncProgressBarLayout).setVisibility(View.GONE);

        newMessageButton = (FloatingActionButton) rootView.findViewById(R.id.rlMessagesButton);


        ViewUtil.applyDialerColor(newMessageButton);


        String bgColor;
        int color;
        // The same colour rule as gotThemeChange applies, but any exception here, including a
        // parse failure, is silently ignored.
        bgColor = AppConfig.getCredentials().getPackageName();
        try {
            if (TextUtils.isEmpty(bgColor)) {
                newMessageButton.setImageResource(R.drawable.add_message_dark);
            } else {
                color = Color.parseColor(bgColor);
                newMessageButton.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        } catch (Exception ignored) {
        }

        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.openAncillaryActivity(getActivity(), null);
            }
        });

        ViewUtil.applyActionBarColor(rootView.findViewById(R.id.tooltip_layout));
        // Needs rootView to be set, and it starts the first thread load.
        setupRecyclerView();

        // OldMessageDumper is constructed with the activity and not kept. ReOnBoardSyncHandler is
        // a singleton that is initialized again on every view creation.
        new OldMessageDumper(getActivity());
        ReOnBoardSyncHandler.getInstance().init(getActivity());
        return rootView;
    }

    @Override
    public void onMAMDestroy() {

        // Stops event delivery; without this, the EventBus registration from onMAMCreate would
        // keep the fragment reachable after it is destroyed.
        super.onMAMDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onMAMPause() {

        super.onMAMPause();
        if (messageList != null) {
            messageList.getLayoutManager();
        }

        // Stops any proximity handling left by voicemail playback in the inbox item view and in
        // the adapter, and refreshes the item view's shared status before the fragment leaves the
        // foreground.
        ProximityManager inboxListItemView = InboxListItemView.manager;
        if (inboxListItemView != null) {
            inboxListItemView.stop();
        }
        InboxListItemView.refreshStatus();

        try {
            ProximityManager proximityManager = MessageThreadListAdapter.audioHelper;
            if (proximityManager != null) {
                proximityManager.stop();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onPause() - Exception: " + e.getMessage());
        }
    }

    @Override
    public void onMAMResume() {
        SecureLog.infoRedacted(TAG, "onResume()");
        super.onMAMResume();


        try {
            // Player receivers are registered only when their filters exist, which is the
            // voicemail layout. The media-not-found receiver is always registered, as not
            // exported. Any exception is logged and the remaining registrations are skipped.
            if (completionReceiver != null && playerCompletionFilter != null) {
                getActivity().registerReceiver(completionReceiver, playerCompletionFilter);
            }

            if (pausedReceiver != null && playerPausedFilter != null) {
                getActivity().registerReceiver(pausedReceiver, playerPausedFilter);
            }
            if (mediaNotFoundReceiver != null) {
                getActivity().registerReceiver(mediaNotFoundReceiver, new IntentFilter("NoMediaFound"), Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onResume() - Exception: " + e.getMessage());
        }

    }

    @Override
    public void onMAMSaveInstanceState(Bundle outState) {
        // The current filter is kept in the pendingQuery field and is not written to outState
        // here. Because newInstance reuses one instance, the next onPrepareOptionsMenu can
        // re-expand the search with it.
        pendingQuery = currentFilter();
        super.onMAMSaveInstanceState(outState);
    }

    @Override
    public void onMAMStart() {

        super.onMAMStart();
        SecureLog.debug(TAG, "onStart()");
        try {

            // Start reloads with initiateState and loadMore both true. Shown threads are unlocked
            // for replacement, and an empty result leaves the list as it is.
            reloadThreadList(true, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMAMStop() {
        super.onMAMStop();

        try {
            ProximityManager audioHelper = MessageThreadListAdapter.audioHelper;
            if (audioHelper != null) {
                audioHelper.stop();
            }
            // the player receivers are only registered when their filters exist
            if (completionReceiver != null && playerCompletionFilter != null) {
                // The conditions match those in onMAMResume, so each unregister pairs with a
                // registration. An exception, for example from a receiver that was never
                // registered, is logged and stops the remaining unregistrations.
                getActivity().unregisterReceiver(completionReceiver);
            }
            if (pausedReceiver != null && playerPausedFilter != null) {
                getActivity().unregisterReceiver(pausedReceiver);
            }
            if (mediaNotFoundReceiver != null) {
                getActivity().unregisterReceiver(mediaNotFoundReceiver);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onStop() - Exception: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageIndexStatus(com.sydera.myids.messaging.model.MessageRecord indexStatus) {
        SecureLog.infoStrict(TAG, "onMessageIndexStatus..." + indexStatus.getRowId());
        // The record's row id goes to the String constructor of ThreadUpdateRunnable and is used
        // as query text 100 ms later on the static handler. Row ids of zero or less are ignored.
        if (indexStatus != null && indexStatus.getRowId() > 0) {
            if (handler != null) {
                handler.postDelayed(new ThreadUpdateRunnable(String.valueOf(indexStatus.getRowId())), 100);
            }
        }
    }

    /**
     * Re-reads one thread and merges it into the adapter. The int constructor (used with a
     * voicemail uid) fills threadId, and the String constructor (used with a row id) fills
     * queryText. Only one of them is set for a given instance.
     */
    private class ThreadUpdateRunnable implements Runnable {
        int threadId;
        String queryText;

        private ThreadUpdateRunnable(int index) {
            this.threadId = index;
        }

        private ThreadUpdateRunnable(String text) {
            this.queryText = text;
        }

        @Override
        public void run() {
            // Nothing to look up when neither a text key nor a positive id was given.
            if (TextUtils.isEmpty(queryText) && threadId <= 0) return;

            ThreadListQuery query = new ThreadListQuery();

            try {
                String selection = query.buildMsgIdSelection(queryText, threadId);
                if (query.searchSorted(selection, null, null) && query.getCursor() != null) {
                    ThreadModel thread = new ThreadModel(query.getCursor());
                    if (threadAdapter.getMessages().size() == 0) {
                        showEmptyListTooltip(false, false);
                    }
                    // Matching uses ThreadModel's equality. A thread not yet shown is added; an
                    // existing one is replaced at the same position. If the list was empty before,
                    // the empty tooltip is hidden first.
                    final int index = threadAdapter.getMessages().indexOf(thread);

                    if (index == -1) {
                        threadAdapter.addChatMessage(thread);
                    } else {
                        threadAdapter.updateItem(index, thread);
                    }
                }
            } catch (Exception e) {
                onLoadFailed();
                SecureLog.infoRedacted(TAG, "doInBackground " + e.getMessage());
            } finally {
                // The query is closed in finally whenever it holds a cursor, including after an
                // exception.
                if (query.getCursor() != null)
                    query.close();
            }

        }

    }

    /**
     * Clearing notifications resets VVM read state (only when VVM status is on) and the missed
     * threads for the current identity, hides the item, resets the pager badge, then reloads. The
     * host activity must be a HomeActivity because of the cast. The indicator items show their
     * tooltip 150 ms later, and search is consumed here after marking it active.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.infoStrict(TAG, "onOptionsItemSelected" + item.getItemId());
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.clear_message_notifications:
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isVvmStatus()) {
                    clearThread(getSettings().getRowId());
                }
                MessageThread.clearMissedThreads(getSettings().getRowId());
                if (clearNotificationsMenuItem != null) {
                    clearNotificationsMenuItem.setVisible(false);
                }
                PagingFragment pagingFragment = ((HomeActivity) getActivity()).getPagingFragment();
                if (pagingFragment != null) {
                    pagingFragment.resetThreadBadge();
                }

                onFilterCleared();
                break;

            case R.id.dnd_enabled:
                showTooltipDelayed(itemId);
                break;

            case R.id.call_forward:
                showTooltipDelayed(itemId);
                break;

            case R.id.e911_24hours_enabled:
                showTooltipDelayed(itemId);
                break;

            case R.id.deleted:
                Intent voicemail = new Intent(getActivity(), VMTrashActivity.class);
                startActivity(voicemail);
                break;

            case R.id.search:
                searchActive = true;
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*End Of Menu Actions*/

    /*Set Menu, Search Menu Details, Menu Items are coming according to them, Handle all items and menu*/
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every call, so the item fields always refer to
        // the current menu. Any exception is logged, and the superclass call is then skipped.
        if (menu == null) return;

        try {
            menu.clear();


            final SearchView searchView;
            getActivity().getMenuInflater().inflate(R.menu.messages_menu_list, menu);

            clearNotificationsMenuItem = menu.findItem(R.id.clear_message_notifications);
            dndMenuItem = menu.findItem(R.id.dnd_enabled);
            callForwardMenuItem = menu.findItem(R.id.call_forward);
            e911MenuItem = menu.findItem(R.id.e911_24hours_enabled);

            updateMenuVisibility(true);

            MenuItem searchItem = menu.findItem(R.id.search);
            if (ThemeUtils.isDarkTheme()) {
                searchItem.setIcon(R.drawable.navigation_search_icon);
            } else {
                searchItem.setIcon(R.drawable.navigation_search_icon_dark);
            }

            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search_hint_contacts));
            styleSearchCursor(searchView);
            searchView.setOnQueryTextListener(searchListener);
            ImageView searchClearBtn = (ImageView) searchView.findViewById(com.sydera.emmsdk.R.id.search_close_btn);

            if (searchClearBtn != null) {
                searchClearBtn.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));
                searchClearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SecureLog.debug(TAG, "Search clear clicked.");
                        applyFilter("");
                        searchView.setQuery("", true);
                    }
                });
            }

            // Reset after the listener is attached, so text changes before the user expands search
            // are ignored.
            searchActive = false;

            PagingFragment pagingFragment = ((HomeActivity) getActivity()).getPagingFragment();
            if (pagingFragment != null) {
                // The cleared check runs before the active check. If the pager reports both, the
                // active check wins and the item stays visible.
                if (pagingFragment.isThreadBadgeCleared()) {
                    if (clearNotificationsMenuItem != null)
                        clearNotificationsMenuItem.setVisible(false);
                }
            }
            if (pagingFragment != null) {
                if (pagingFragment.isThreadBadgeActive()) {
                    if (clearNotificationsMenuItem != null)
                        clearNotificationsMenuItem.setVisible(true);
                }
            }

            // The trash item is made visible only when voicemail is enabled and VVM status is on;
            // otherwise it keeps its state from the menu resource.
            if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm()) {
                SecureLog.info(TAG, "Make deleted menu");
                MenuItem item = menu.findItem(R.id.deleted);

                if (item != null) {
                    if (MyIDsApplication.getMainConfig().getGlobalSettings().isVvmStatus()) {
                        item.setVisible(true);
                    }
                }
            }

            setupSearchExpandListener(searchItem);

            // Expanding the item fires the expand listener, which sets searchActive. setQuery then
            // passes pendingQuery through onQueryTextChange to applyFilter, which reloads only if
            // it differs from activeFilterText. Submitting with true also hides the keyboard.
            if (!TextUtils.isEmpty(pendingQuery)) {
                searchItem.expandActionView();
                searchView.setQuery(pendingQuery, true);
            }

            super.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
            SecureLog.error(TAG, "onPrepareOptionsMenu() exception = " + ex);
        }
    }
    /*End of Setting Menu.*/

    /*Update things to DB*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMessageDB(ToggleState toggleState) {
        // A ToggleState event triggers the same reload as onFilterCleared; exceptions are logged
        // and not rethrown.
        try {
            SecureLog.infoRedacted(TAG, "onUpdateMessageDB()");
            onFilterCleared();
        } catch (Exception ex) {
            SecureLog.error(TAG, "onUpdateMessageDB() exception = " + ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVVMChange(EventPoster.SyncEvent event) {
        SecureLog.debug(TAG, "onVVMChange()");

        // Unlike onContactsChange, the fix-up here is skipped only for Exchange contacts; the VVM
        // flag is not checked. The list reloads, the unread count is recomputed for the active
        // identity, and split-billing data usage is marked as checked.
        long activeId = MyIDsApplication.getActiveIdentityId();

        if (MyIDsApplication.getContactsUseFor(activeId) == app.contacts.provider.ContactsSource.Exchange.getCode()) {
        } else {
            MasterContactFixUp.getInstance().start(getActivity());
        }

        onFilterCleared();
        MessageCountMonitor.getInstance().updateUnreadCount(getActivity(), MyIDsApplication.getActiveIdentityId());

        //for logging cdr
        SecureLog.debug(TAG, "Send LogCDR after vvm change");
        SplitBillingDataManager.getInstance(getActivity()).updateDataUsageChecked(true);
    }

    @Override
    public void refresh() {
        if (threadAdapter != null) {
            // Passes a position beyond the last item, size + 1 (for example 11 with 10 threads),
            // to collapsePreviousItem.
            threadAdapter.collapsePreviousItem(threadAdapter.getMessages().size() + 1);
        }
    }

    /**
     * With value true, the order is: e911 on shows only e911; otherwise DND on shows DND;
     * otherwise call forwarding shows when a forwarded number is set. value false hides DND and
     * forwarding. Before onPrepareOptionsMenu the item fields are null, and the resulting
     * exception is only logged.
     */
    void updateMenuVisibility(boolean value) {

        Identity defaultSettings = null;
        try {
            defaultSettings = MyIDsApplication.getCurrentIdentity();

            if (value) {
                if (defaultSettings.getE911TwentyFourHrsEnable()) {
                    /*Show the badge icon for e911 Enable Flag*/
                    e911MenuItem.setVisible(true);
                    callForwardMenuItem.setVisible(false);
                    dndMenuItem.setVisible(false);
                    // This return skips the e911 hide below, but the finally block still closes
                    // the identity.
                    return;
                }

                /*Check for Dnd enabled.*/
                if (defaultSettings.getDoNotDisturb()) {
                    dndMenuItem.setVisible(true);
                    callForwardMenuItem.setVisible(false);
                } else {
                    dndMenuItem.setVisible(false);
                    if (getSettings().getForwardedNumber() == null) {
                        callForwardMenuItem.setVisible(false);
                    } else {
                        callForwardMenuItem.setVisible(true);
                    }

                }

            } else {
                dndMenuItem.setVisible(false);
                callForwardMenuItem.setVisible(false);
            }
            e911MenuItem.setVisible(false);

        } catch (Exception error) {
            SecureLog.infoStrict(TAG, error.getMessage());
        } finally {

            // The identity fetched at the top is closed in every path, including the early return
            // and exceptions.
            if (defaultSettings != null) {
                defaultSettings.close();
            }
        }


    }

    /**
     * Every broadcast stops the proximity manager. Only a Player_Completion intent that carries
     * extras clears the adapter's playing flag, updates the shown duration and turns off the
     * speakerphone if it is on.
     */
    BroadcastReceiver completionReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            SecureLog.debug(TAG, "Deleted voicemail playing is completed");
            ProximityManager proximityManager = MessageThreadListAdapter.audioHelper;
            if (proximityManager != null) {
                proximityManager.stop();
            }
            if (intent.getExtras() != null && intent.getAction().equals("Player_Completion")) {

                MessageThreadListAdapter.isPlaying = false;
                SecureLog.debug(TAG, "onReceive() - playing voicemail is completed");
                threadAdapter.updateDuration();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null && audioManager.isSpeakerphoneOn()) {

                    SecureLog.debug(TAG, "onReceive() - turn off the speaker");
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };

    /**
     * Sends one flag update for the voicemail with this uid and identity through
     * AttachedMessageController, using the inbox mailbox name, FlagType.UNHEARD and true.
     */
    public void showCheckedItemActions(int uid, long identityId) {
        MessageStore messageStore = new MessageStore(getActivity());

        String serverName = Utils.getInstance().getMailBoxInbox();

        AttachedMessageController controller = new AttachedMessageController(getActivity());
        ArrayList<MessageRecord> items = new ArrayList<>();

        SecureLog.infoStrict("-->", "getCheckedItemIds - " + uid);

        // The message with this uid is looked up for identityId. When nothing matches, the
        // flag update starts with an empty list.
        MessageRecord message = messageStore.getMessageByUid(String.valueOf(uid), identityId);

        if (message != null) {
            items.add(message);
        }

        controller.startFlagsUpdate(serverName, items, FlagType.UNHEARD, true, TAG, 0);
    }

    /**
     * Every broadcast stops the proximity manager; the action check only adds a log line.
     */
    BroadcastReceiver pausedReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            ProximityManager audioHelper = MessageThreadListAdapter.audioHelper;
            if (audioHelper != null) {
                audioHelper.stop();
            }
            if (intent.getExtras() != null && intent.getAction().equals("Player_Paused")) {
                SecureLog.debug(TAG, "onReceive() - playing voicemail is paused");
            }
        }
    };

    /**
     * Reads the path and uId extras, so the intent must carry extras. A positive uid schedules a
     * refresh of that thread. A non-null path dismisses the adapter's progress dialog, starts the
     * audio helper and marks playback active. If decryption then returns empty, the file sizes in
     * the inbox voicemail directory are logged. A null path is only logged.
     */
    private BroadcastReceiver mediaNotFoundReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String path = intent.getExtras().getString("path");
            int uid = intent.getExtras().getInt("uId");
            SecureLog.info(TAG, " path " + path + "uId " + uid);
            if (uid > 0 && handler != null) {
                handler.postDelayed(new ThreadUpdateRunnable(uid), 100);
            }

            if (path != null) {

                SecureLog.debug("........SUCCESS......", "");
                if (MessageThreadListAdapter.progressDialog != null) {
                    MessageThreadListAdapter.progressDialog.dismiss();
                }
                if (MessageThreadListAdapter.audioHelper != null) {
                    MessageThreadListAdapter.audioHelper.start();
                }


                MessageThreadListAdapter.isPlaying = true;

                String data = VoicemailFiles.decryptVoicemail(path);
                if (TextUtils.isEmpty(data)) {

                    String file = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox());

                    SecureLog.error(TAG, "File not found: " + path);

                    // The directory is taken from the parent of a freshly generated inbox
                    // voicemail file name, not from path itself.
                    VoicemailFiles.logFileSizes(new File(file).getParent());
                }

            } else {
                SecureLog.debug("........FAILURE......", "");
            }
        }
    };

    /**
     * Each instance collects its own rows in threads, so a cancelled task cannot add to the list
     * of the task that replaced it.
     */
    private class ChatHistoryTask extends AsyncTask<Void, Void, Void> {

        ArrayList<ThreadModel> threads = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ThreadListQuery threadsQuery;

                /** Update to query from MessageUris as per SearchMessageUri for search result */

                if (!TextUtils.isEmpty(activeFilterText)) {
                    // A non-empty filter switches the query to the search URI, and the selection
                    // is built from the shared fields written by loadChatHistory.
                    threadsQuery = new ThreadListQuery(MessagesContentProvider.MessageUris.searchMessagesUri);/** For search result */
                } else {
                    threadsQuery = new ThreadListQuery();
                }
                String selection = threadsQuery.buildMessageListSelection(threadId, startIndex, getSettings().getRowId(), activeFilterText);
                boolean success = threadsQuery.querySorted(selection, null, null, null);

                if (success) {
                    if (threadsQuery.getCursor() != null) {
                        // The do-while reads the current row before advancing, so a successful
                        // query is expected to leave the cursor on its first row. Rows with a
                        // thread id of zero or less, or a system type of 26, are skipped.
                        do {
                            ThreadModel chatMessage = new ThreadModel(threadsQuery.getCursor());
                            if (chatMessage.getThreadId() > 0) {
                                if (chatMessage.getSystemType() != 26)
                                    threads.add(chatMessage);
                            }
                        } while (threadsQuery.next());
                    }
                } else {
                    // A failed query leaves the task with no rows; whether that clears the list
                    // depends on isLoadMore in onPostExecute.
                    threads.clear();
                }
            } catch (Exception e) {
                // Runs on the background thread, where any exception resets the adapter's loading
                // state.
                onLoadFailed();
                SecureLog.infoRedacted(TAG, "doInBackground " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {

                SecureLog.info(TAG, "onPostExecute isLoadMore : " + isLoadMore + "  list.size() : " + threads.size());
                // Runs on the main thread. Without a view there is nothing to update, and the
                // finally block still resets the loading state.
                if (rootView == null) return;

                if (threadAdapter != null && threads.size() > 0) {
                    // The lock decides between replace and append. After applyFilter unlocks, a
                    // 20-thread result clears the list, adds 20 and locks it; later load-more
                    // results are appended while the lock holds.
                    if (!threadAdapter.isLocked()) {
                        threadAdapter.setLocked(true);
                        threadAdapter.getMessages().clear();
                    }
                    threadAdapter.addMessages(threads);
                    showEmptyListTooltip(false, false);
                } else {
                    SecureLog.info(TAG, "else isLoadMore : " + isLoadMore + "  list.size() : " + threads.size());
                    // An empty result clears the list only for a non-load-more request. With a
                    // filter active, the container is hidden and the search-empty text is shown;
                    // otherwise the empty-list tooltip is shown.
                    if (!isLoadMore) {
                        if (threads.size() == 0) {

                            if (threadAdapter != null) {
                                threadAdapter.getMessages().clear();
                                threadAdapter.notifyDataSetChanged();
                            }
                            if (threadAdapter != null && !TextUtils.isEmpty(activeFilterText)) {
                                showEmptyListTooltip(false, true);
                            } else {
                                showEmptyListTooltip(true, false);
                            }

                        }
                    }
                }
            } catch (Exception error) {
                SecureLog.infoRedacted(TAG, error.getMessage() + "");
                onLoadFailed();
            } finally {
                // Runs after every post-execute, success or not, so the adapter leaves its loading
                // state; the catch block calls it as well.
                onLoadFailed();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void swipeRefreshEvent(RetryFlag flag) {
        // Shows or hides the refresh spinner as the event's retry value says; swipeRefreshLayout
        // is set only with the voicemail layout.
        swipeRefreshLayout.setRefreshing(flag.retry);

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        SecureLog.infoRedacted(TAG, "setMenuVisibility(" + visible + ")");
    }

    /**
     * Search text waiting to be put back into the SearchView. applyFilter and
     * onMAMSaveInstanceState set it, and onPrepareOptionsMenu expands search with it when it is
     * non-empty.
     */
    private String pendingQuery;

    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typed text is filtered only while search is expanded. Returning false leaves the
            // SearchView's default handling in place.
            if (!searchActive || newText == null) return false;
            applyFilter(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Submitting only hides the keyboard, and returning true consumes the event. A focused
            // view must exist, because its window token is read directly.
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            return true;
        }
    };

}
