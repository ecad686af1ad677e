/*
 * Shows the active identity's grouped call history in a RecyclerView, with search filtering, a
 * missed-calls toggle, status menu items and a branded dial button. Loading goes through a
 * CallGroupsLoader: onFilterCleared saves the scroll position, releases the loader and asks it for
 * groups matching the current filter, newest first. The loaded container comes back through
 * onContactSelected, which builds a new adapter, restores the scroll position and switches between
 * the list, the empty-list tooltip and the no-results text. EventBus subscriptions, menu actions
 * and lifecycle callbacks all funnel into onFilterCleared, which only reloads while the fragment
 * is resumed. Marking calls read runs in a background AsyncTask, and its result resets the call
 * badge and the adapter's unread flag.
 */
package com.sydera.myids.ui.main.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.CallGroupsLoader;
import com.sydera.myids.service.actions.ContactSync;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.ContactFilter;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;

import app.branding.AppConfig;
import app.log.SecureLog;
import app.calllog.adapter.CallGroupRecyclerAdapter;
import app.contacts.events.CallsChangedEvent;
import app.contacts.events.DisplayName;
import app.contacts.events.EmptyMarker;
import app.contacts.events.EventPoster;
import app.contacts.events.LockState;
import app.contacts.events.TimestampHolder;
import app.ui.callbacks.CursorCallback;
import app.ui.callbacks.Refreshable;
import app.contact.CallGroup;
import app.contact.CallRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.voicemail.MediaPlayerUtil;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the loader's callback through onContactSelected, and as a Refreshable whose refresh only
 * collapses the expanded row.
 */
public class CallGroupFragment extends HomeFragment implements CursorCallback, Refreshable {


    private static final String TAG = "CallGroupFragment";
    private RecyclerView callsList;
    /**
     * Replaced with a new adapter on every completed load and null until the first one, so callers
     * check it before use.
     */
    CallGroupRecyclerAdapter adapter = null;
    private View rootView;
    private ContactFilter.SearchStartListener filterListener = null;
    CallGroupsLoader loader = null;
    /**
     * Starts as an empty CallGroup handed to the loader, is replaced by each loaded container, and
     * is closed in onMAMDestroy.
     */
    CallGroup records = new CallGroup();
    /**
     * True while the search action view is expanded or the search item was picked. It gates live
     * filtering and decides whether an empty result shows the tooltip or the no-results text.
     */
    private boolean _searching;
    /**
     * Orders groups by last_date descending, so the most recent call group is at the top.
     */
    private static final String SORT_ORDER = "last_date desc ";
    /**
     * Holds -1 until the first load completes, then the row count of the last loaded container.
     */
    private int _count = -1;
    private String filter = "";
    /**
     * The last filter text that triggered a reload, so applyFilter can skip the reload when the
     * text has not changed.
     */
    private String query = "";
    private FloatingActionButton dialFab;
    private View emptyTooltipView;
    /**
     * Index of the first visible row, saved before each reload and restored only when it still
     * fits the new row count.
     */
    private int scrollPosition;
    private MenuItem dndItem;
    private MenuItem callForwardItem;
    private MenuItem e911Item;
    /**
     * Static, so the missed-calls-only choice is shared by every instance of this fragment.
     */
    public static boolean viewMissedCalls = false;

    private SearchView.OnQueryTextListener onQueryChangeListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing only filters while a search is active; text changes before that are ignored.
            if (_searching && newText != null) {
                applyFilter(newText);
            }
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }



        @Override
        public boolean onQueryTextSubmit(String query) {
            // On submit the soft keyboard is hidden; the filter was already applied while the text
            // was typed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            return true;
        }

    };

    /**
     * A StartEvent reloads the list with the current filter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallsChange(EventPoster.StartEvent event) {
        SecureLog.debug(TAG, "onCallsChange()");
        onFilterCleared();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactsChange(EventPoster.RefreshEvent event) {
        SecureLog.debug(TAG, "onContactsChanges()");

        // Start an immediate sync if no data is loaded for the active identity.
        long activeId = MyIDsApplication.getActiveIdentityId();
        // A sync runs only when the store has neither settings nor contacts for the active
        // identity; otherwise this event is only logged.
        if (!MyIDsApplication.getSettingsStore().hasSettingsFor(activeId) && !MyIDsApplication.getSettingsStore().hasContactsFor(activeId)) {
            ContactSync.runSync();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateContacts(TimestampHolder event) {
        SecureLog.debug(TAG, "onUpdateContacts() - COMPLETE");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCalls(EmptyMarker event) {
        SecureLog.debug(TAG, "onUpdateCalls() - refreshing the view");
        // An EmptyMarker event reloads the call list.
        onFilterCleared();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportContacts(LockState event) {
        SecureLog.debug(TAG, "onImportContacts() - COMPLETE");
        // A LockState event reloads the call list.
        onFilterCleared();
    }

    /**
     * Inflates the layout, brands the dial button, sets up the list and starts the first load.
     * This runs before onFilterCleared can load anything, because that method returns early until
     * the fragment is resumed.
     */
    @Override
    @Nullable
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SecureLog.infoRedacted(TAG, "onCreateView()");
        Bundle args = getArguments();

        rootView = inflater.inflate(R.layout.fragment_tab_calls, container, false);

        setHasOptionsMenu(true);

        dialFab = (FloatingActionButton) rootView.findViewById(R.id.rlCallButton);
        ViewUtil.applyDialerColor(dialFab);

        String colorId = AppConfig.getCredentials().getBackgroundColor();

        // A malformed colour string makes Color.parseColor throw, and the empty catch leaves the
        // button with its default tint.
        try {
            if(!TextUtils.isEmpty(colorId)) {
                int beChange = Color.parseColor(colorId);
                ColorStateList csl = ColorStateList.valueOf(beChange);
                dialFab.setBackgroundTintList(csl);
            }
            else {
                // With no branding colour the button keeps its tint and only gets the dark
                // dial-pad icon.
                dialFab.setImageResource(R.drawable.dialer_pad_dark);
            }
        } catch(Exception e){
        }

        dialFab.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Passing false, false marks unread calls read right away, with no delay, when the
                // adapter reports unread calls, before the dialer opens.
                onSearchStateChanged(false, false);
                ((HomeActivity)getActivity()).openDialer();
            }
        });

        ViewUtil.applyActionBarColor(rootView.findViewById(R.id.tooltip_layout));

        callsList = (RecyclerView) rootView.findViewById(R.id.calls_list);

        getResources();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        callsList.setLayoutManager(layoutManager);

        // The loader gets the current records container and this fragment as its callback, so the
        // result arrives in onContactSelected.
        loader = new CallGroupsLoader(records, this, null);
        if (loader != null) {
            // The loader is released before each new load request, here and in onFilterCleared.
            loader.release();
            // An empty filter is passed as null, so every group for the identity is loaded.
            if (!TextUtils.isEmpty(filter))
                loader.loadModel(filter, null, SORT_ORDER);
            else loader.loadModel(null, null, SORT_ORDER);
        }

        DeviceUtil.init(getActivity());

        return rootView;
    }

    /**
     * Shows the no-recent-calls tooltip and hides the no-search-results text. The previously
     * inflated tooltip is removed first, so repeated empty loads keep a single tooltip view in the
     * container.
     */
    private void showEmptyListTooltip() {

        TextView tvNoSearchResults = (TextView) rootView.findViewById(R.id.tvEmptysearchResults);

        if (tvNoSearchResults != null)
            tvNoSearchResults.setVisibility(View.GONE);

        LinearLayout llContainerEmptyList = (LinearLayout) rootView.findViewById(R.id.llContainerEmptyList);

        if (llContainerEmptyList != null) {
            llContainerEmptyList.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (emptyTooltipView != null)
                llContainerEmptyList.removeView(emptyTooltipView);
            View view = inflater.inflate(R.layout.empty_tab_tooltip, llContainerEmptyList, false);
            llContainerEmptyList.addView(view);
            emptyTooltipView = view;

            ImageView ivEmptyList = (ImageView) view.findViewById(R.id.no_recent_image);
            ImageView ivEmptyListArrow = (ImageView) view.findViewById(R.id.no_recents_arrow);
            ivEmptyList.setImageResource(R.drawable.no_recents_image);

            TextView noRecentsMessage = (TextView) view.findViewById(R.id.tvEmptyMessage);
            noRecentsMessage.setText(R.string.recents_string);
            SecureLog.info(TAG, "ShowMsgforNoCalls() - According to branding, the tool tip text color changed");

            View tooltip_layout = (View) view.findViewById(R.id.tooltip_layout);
            ViewUtil.applyActionBarColor(tooltip_layout);
        }
    }

    /**
     * Gives the fragment an arguments bundle, which onMAMPause later writes the filter into.
     */
    public static CallGroupFragment newInstance() {
        CallGroupFragment newFragment = new CallGroupFragment();
        Bundle args = new Bundle();
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * The base argument is ignored; the title is always the same string resource.
     */
    public static String getScreenTitle(Context context, int base) {
        return context.getString(R.string.calls_screen_title);
    }



    /**
     * Refreshes the action bar subtitle, the identity notice and the dial cover, then reloads the
     * list and rebuilds the options menu.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();

        SecureLog.infoRedacted(TAG, "onResume()");


        ActionBar actBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Identity identity = new Identity();
        String number = null;
        try {
            // The subtitle shows the active identity's number formatted as E.164 and is left
            // unchanged when the identity has no number.
            if (identity.loadById(MyIDsApplication.getActiveIdentityId())) {
                number = identity.getNumber();
            }

            if (!TextUtils.isEmpty(number)) {
                actBar.setSubtitle(E164NumberUtils.formatNumber(number));
            }

            showAdditionalIdsNotice();

            RelativeLayout callButtonLayout = (RelativeLayout) rootView.findViewById(R.id.callOverAndDialLayout);
            if (callButtonLayout == null) {
                if (rootView != null)
                    callButtonLayout = (RelativeLayout) rootView.findViewById(R.id.callOverAndDialLayout);
            }
            // The dial-and-call cover is shown only while no filter is applied, the same rule
            // applyFilter uses.
            if (callButtonLayout != null)
                callButtonLayout.setVisibility(TextUtils.isEmpty(filter) ? View.VISIBLE : View.GONE);
        }
        catch (final Exception e) {
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
        finally {
            // The Identity loaded here is closed in finally, so it is released even when the
            // lookup throws.
            identity.close();
        }

        onFilterCleared();

        // Invalidating the menu makes onPrepareOptionsMenu run again, which re-inflates the menu
        // and updates its status items.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();

        // Voicemail playback through the shared player is stopped when the fragment pauses.
        if (MediaPlayerUtil.player != null) {
            MediaPlayerUtil.player.stop();
            MediaPlayerUtil.getInstance().reset();
        }

        saveScrollPosition();
        // Stores the filter in the arguments, keeping the previously stored one when the current
        // filter is empty. For example, current "" with stored "ann" keeps "ann", while current
        // "bo" overwrites it with "bo".
        String fil = currentFilter();
        if (TextUtils.isEmpty(fil) && getArguments() != null) {
            String rxd = getArguments().getString("filter");
            if (!TextUtils.isEmpty(rxd)) {
                fil = rxd;
            }
        }
        getArguments().putString("filter", fil);
    }

    /**
     * Alerts once each time the allowed identity count grows. For example, lastNotified 2 and max
     * 3 shows the alert and stores 3, and on the next resume 3 > 3 is false, so nothing is shown.
     * A lastNotified of 0 never alerts, and the new value is saved even when no activity was
     * available for the alert.
     */
    private void showAdditionalIdsNotice() {
        // See if we've notified the user about more IDs than they're allowed.
        final GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        int max = globalSettings.getMaxNumberOfIdentities();
        int lastNotified = globalSettings.getMaxNumberOfIdentitiesNotified();
        if (lastNotified > 0 && max > lastNotified) {
            if (getActivity() != null) {
                AlertUtil.showTitledAlert(getActivity(),
                        getString(R.string.additional_ids_available_title),
                        getString(R.string.additional_ids_available_message));
            }
            // Remember we've notified.
            globalSettings.setMaxNumberOfIdentitiesNotifiedLocal(max);
            globalSettings.saveSettings();
        }
    }

    /**
     * Normalises null to "", stores the filter, and reloads only when it differs from the last
     * query. Typing "ab" twice reloads once. An unchanged empty filter outside a search only
     * refreshes the status menu items.
     */
    @Override
    protected void applyFilter(String filter) {
        super.applyFilter(filter);

        if (filter == null)
            filter = "";

        this.filter = filter;

        try {
            if (rootView != null) {
                // The dial cover is hidden while a filter is applied and shown again when the
                // filter is cleared.
                final RelativeLayout cover = (RelativeLayout) rootView.findViewById(R.id.callOverAndDialLayout);
                if (cover != null) {
                    cover.setVisibility(TextUtils.isEmpty(this.filter) ? View.VISIBLE : View.GONE);
                }
            }

            SecureLog.infoRedacted(TAG, "onFilterResults(" + filter + ")");

            if (!query.equals(filter)) {
                query = filter;
                onFilterCleared();
            }
            else if (filter.isEmpty() && !_searching) {
                updateDndAndCallForwardMenu(true);
            }
        }
        catch (Exception e){
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        }
    }

    /**
     * Marks calls read only when noFilter is false and the adapter reports unread calls. The
     * background task starts after 1000 ms when isSearching is true and at once otherwise.
     */
    @Override
    public void onSearchStateChanged(boolean isSearching, boolean noFilter) {
        if (adapter != null && !noFilter) {
            SecureLog.info(TAG, "unread value : " + adapter.getUnreadIndicated());
            if (!adapter.getUnreadIndicated()) return;

            int delay = isSearching ? 1000 : 0;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CallsCheckTask().execute();
                }
            }, delay);
        }
    }

    @Override
    public void onFilterCleared() {
        if (isResumed()) {
            SecureLog.infoRedacted(TAG, "refresh() for identity " + MyIDsApplication.getActiveIdentityId());

            if (loader == null) loader = new CallGroupsLoader(records, this, null);
            if(loader != null) {

            // Saving the scroll position before the reload lets onContactSelected put the user
            // back near the same row.
            saveScrollPosition();

            loader.release();
                if (!TextUtils.isEmpty(filter))
                    loader.loadModel(filter, null, SORT_ORDER);
                else loader.loadModel(null, null, SORT_ORDER);
            }
        }
    }
    /**
     * A FinishEvent reloads the list, and any exception is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnContactsSuccessfulUpdate(EventPoster.FinishEvent event)
    {
        try
        {
            SecureLog.info(TAG, "OnContactsSuccessfulUpdate");
            onFilterCleared();
        } catch (Exception e) {
            SecureLog.error(TAG, "onMessagesChange() exception = " + e);
        }
    }

    /**
     * Cursor results are not used; the list is filled from the container passed to
     * onContactSelected.
     */
    @Override
    public void onCursorLoaded(Cursor c) {
    }

    /**
     * Stores the missed-calls-only choice and reloads the list.
     *
     * @param checked
     */
    public void onViewMissedCallsChange(boolean checked) {
        // Only the static flag is set here; toggleMissedCalls is what persists the choice in the
        // global settings before calling this.
        viewMissedCalls = checked;
        SecureLog
                .infoRedacted(TAG, "onViewMissedCallsChange() - checked: " + checked);

        onFilterCleared();
    }
    /**
     * Re-applies the branding colours and theme icons to the dial button when a DisplayName event
     * arrives, and does nothing once the fragment has no view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName event) {
        View view = getView();
        SecureLog.info(TAG, "gotThemeChange call group frag");

        if (view != null) {
            ViewUtil.applyDialerColor(view.findViewById(R.id.rlCallButton));
            SecureLog.info(TAG, "setBrandedBackgroundClr ");
            String colorId = AppConfig.getCredentials().getBackgroundColor();
            try {
                if (!TextUtils.isEmpty(colorId)) {
                    int beChange = Color.parseColor(colorId);
                    ColorStateList csl = ColorStateList.valueOf(beChange);
                    dialFab.setBackgroundTintList(csl);

                }else if(TextUtils.isEmpty(colorId)){
                    ImageView ivIcon = (ImageView) rootView.findViewById(R.id.ivIcon);
                    if(ivIcon!= null){
                        ivIcon.setImageResource(R.drawable.dialer_pad_dark);
                    }

                }
            } catch (Exception e){
            }

            ViewUtil.applyActionBarColor(view.findViewById(R.id.tooltip_layout));

            // The theme-based icon is set last, so it replaces any dial-button icon chosen earlier
            // in this method.
            if (ThemeUtils.isDarkTheme()) {
                dialFab.setImageResource(R.drawable.dialer_pad_light);
            } else {
                dialFab.setImageResource(R.drawable.dialer_pad_dark);
            }

            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Registered here and unregistered in onMAMDestroy, so events can still arrive while the
        // fragment is paused, where onFilterCleared ignores them.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        super.onMAMActivityCreated(savedInstanceState);

        // Tries an early reload, and setHasOptionsMenu is repeated here after it was already set
        // in onMAMCreateView.
        onFilterCleared();

        setHasOptionsMenu(true);
    }

    @Override
    public void onMAMStart() {
        super.onMAMStart();

        SecureLog.infoRedacted(TAG, "onStart()");
    }

    /**
     * findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) for an empty list, and
     * onContactSelected skips restoring in that case.
     */
    private void saveScrollPosition() {
        if (callsList != null) {
            if (callsList.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) callsList.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Closes the last loaded container and the current identity before the fragment goes away.
        if (records != null)
            records.close();

        if (getCallSettings() != null)
            getCallSettings().close();

        EventBus.getDefault().unregister(this);
    }

    private Identity getCallSettings() {
        return MyIDsApplication.getCurrentIdentity();
    }

    /**
     * Rebuilds the whole menu on every call: it clears it, inflates it, caches the three status
     * items and wires up search. Because this resets _searching to false, every rebuild ends any
     * live search state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            try {
                menu.clear();
                getActivity().getMenuInflater().inflate(R.menu.calls_menu_list, menu);

                dndItem = menu.findItem(R.id.dnd_enabled);
                callForwardItem = menu.findItem(R.id.call_forward);
                e911Item = menu.findItem(R.id.e911_24hours_enabled);
                updateDndAndCallForwardMenu(true);
                MenuItem searchMenuItem = menu.findItem(R.id.search);
                if(ThemeUtils.isDarkTheme()){
                    searchMenuItem.setIcon(R.drawable.navigation_search_icon_light);
                }else {
                    searchMenuItem.setIcon(R.drawable.navigation_search_icon_dark);
                }
                final SearchView searchView = (SearchView) searchMenuItem.getActionView();
                searchView.setQueryHint(getString(R.string.search_hint_contacts));
                styleSearchText(searchView);
                searchView.setOnQueryTextListener(onQueryChangeListener);

                // The SearchView close button clears both the applied filter and the visible query
                // text.
                ImageView closeButton = (ImageView) searchView.findViewById(com.sydera.emmsdk.R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyFilter("");
                            boolean updateUI = true;
                            searchView.setQuery("", updateUI);
                        }
                    });

                }

                _searching = false;

                updateViewMissedCallsTitle(menu);
                updateClearNotificationsItem(menu);
                setupSearchExpandListener(searchMenuItem);

                super.onPrepareOptionsMenu(menu);
            }
            catch (Exception  e){
                SecureLog.error(TAG, "onPrepareOptionsMenu() - Exception: " + e.getMessage());
            }
        }
    }

    /**
     * The title offers the opposite view: with missed-only on it reads as all calls, otherwise as
     * view missed calls.
     */
    private void updateViewMissedCallsTitle(Menu menu) {
        MenuItem viewMissedMenuItem = menu.findItem(R.id.viewmissedcalls);
        if (viewMissedMenuItem != null) {
            viewMissedMenuItem.setTitle(MyIDsApplication.getMainConfig().getGlobalSettings().isViewMissedCalls() ?
                    R.string.menu_all_calls :
                    R.string.menu_view_missed_calls);
        }
    }
    /**
     * Receives the read-marking task's result. On true it reloads the list, resets the call badge,
     * rebuilds the menu and clears the adapter's unread flag.
     */
    private void onCallsDeleted(final boolean deleted) {
        if (deleted) {
            onFilterCleared();

            PagingFragment pagingFragment = ((HomeActivity) getActivity()).getPagingFragment();
            if (pagingFragment != null) {
                pagingFragment.resetCallBadge();
                getActivity().invalidateOptionsMenu();
            }

            adapter.setUnreadIndicated(false);
        }
    }

    /**
     * Runs the read-marking database updates off the main thread for the current identity and
     * hands the outcome to onCallsDeleted on the main thread.
     */
    private class CallsCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int records = new CallRecord().markReadByIdentity(getCallSettings().getRowId());
            int summaries = new CallGroup().markRead(getCallSettings().getRowId());

            // The result is true only when both calls changed rows. If the records update changed
            // rows but the group update changed none, the badge is not reset.
            if (records > 0 && summaries > 0) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            onCallsDeleted(success);
        }
    }

    /**
     * Shows at most one status item, by priority E911 first, then do-not-disturb, then call
     * forwarding. For example, DND on with a forwarding number set shows only the DND item, while
     * everything off and no forwarded number hides all three. Passing false hides all three, and
     * exceptions are logged.
     */
    void updateDndAndCallForwardMenu(boolean overflowShown) {
        try {
            if (overflowShown) {
                final Identity setting = MyIDsApplication.getCurrentIdentity();
                if (setting.getE911TwentyFourHrsEnable()) {
                    e911Item.setVisible(true);
                    callForwardItem.setVisible(false);
                    dndItem.setVisible(false);
                    return;
                } else if (setting.getDoNotDisturb()) {
                    callForwardItem.setVisible(false);
                    dndItem.setVisible(true);
                } else if (getCallSettings().getForwardedNumber() == null) {
                    callForwardItem.setVisible(false);
                    dndItem.setVisible(false);
                } else {
                    callForwardItem.setVisible(true);
                    dndItem.setVisible(false);
                }
                e911Item.setVisible(false);
            } else {
                callForwardItem.setVisible(false);
                dndItem.setVisible(false);
                e911Item.setVisible(false);
            }
        }catch (Exception  e){
            SecureLog.error(TAG, "showDNDorCFMenu exception : " + e.getMessage());
        }
    }
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        SecureLog.infoRedacted(TAG, "setMenuVisibility(" + menuVisible + ")");

        // When the fragment becomes visible and consumeFilter() returns true, the list is
        // reloaded.
        if (menuVisible && consumeFilter()) {
            onFilterCleared();
        }
    }
    /**
     * Most actions fall through to the base class after they are handled. The missed-calls toggle
     * returns true without calling it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.infoRedacted(TAG, "onOptionsItemSelected() - id: " + item.getItemId());
        int id = item.getItemId();

        switch (id) {
            case R.id.clear_call_notifications:
                onSearchStateChanged(false, false);
                break;

            case R.id.call_delete_all:
                // The confirmation dialog opens only when the identity has call groups; otherwise
                // a not-found toast is shown.
                int callSettingsCount = getCallHistoryCount();

                if (callSettingsCount != 0) {
                    showDeleteAllConfirmation();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.call_history_not_found, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.viewmissedcalls:
                toggleMissedCalls();
                return true;
            case R.id.action_settings:
                // The settings action runs the read-marking path with the 1000 ms delay that
                // isSearching true selects.
                onSearchStateChanged(true, false);
                break;
            case R.id.dnd_enabled:
            case R.id.call_forward:
            case R.id.e911_24hours_enabled:
                // All three status items show a tooltip anchored to their own menu view.
                showTooltipDelayed(id);
                break;

            case R.id.search:
                _searching = true;
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inverts and persists the global missed-calls setting, then mirrors it into the static flag
     * and reloads.
     */
    private void toggleMissedCalls() {
        boolean checked = !MyIDsApplication.getMainConfig().getGlobalSettings().isViewMissedCalls();
        MyIDsApplication.getMainConfig().getGlobalSettings().setViewMissedCalls(checked);
        onViewMissedCallsChange(checked);
    }

    /**
     * Hides the clear-notifications item when the badge is cleared and shows it when the badge is
     * active; the active check runs second, so it wins when both report true. Otherwise the item's
     * visibility is left as inflated.
     */
    private void updateClearNotificationsItem(Menu menu) {
        MenuItem clearItem = menu.findItem(R.id.clear_call_notifications);

        PagingFragment pagingFragment = ((HomeActivity) getActivity()).getPagingFragment();
        if (pagingFragment != null && pagingFragment.isCallBadgeCleared() && clearItem != null) {
            clearItem.setVisible(false);
        }

        if (pagingFragment != null && pagingFragment.isCallBadgeActive() && clearItem != null) {
            clearItem.setVisible(true);
        }
    }

    /**
     * Loader callback that rebuilds the list on the UI thread. It is skipped when the list was
     * never created or the fragment is no longer added.
     */
    @Override
    public void onContactSelected(final ContentContainer container) {
        if (callsList != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SecureLog.debug(TAG, "loadComplete() - Added value is: " + isAdded());
                    if (isAdded()) {
                        try {
                            // The container is cast to CallGroup, so the loader must deliver a
                            // CallGroup here or the cast throws and the catch only logs it.
                            records = (CallGroup) container;
                            adapter = new CallGroupRecyclerAdapter(records, getActivity());
                            if (adapter != null && records != null) {
                                callsList.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                int count = container.count();
                                _count = count;

                                SecureLog.infoRedacted(TAG, "loadComplete() - count: " + count);
                                RecyclerView.LayoutManager layoutManager = callsList.getLayoutManager();
                                // The saved position is restored only when it is valid for the new
                                // data. For example, position 12 with 5 rows does not scroll,
                                // while position 3 with 5 rows scrolls to row 3.
                                if (layoutManager != null && (scrollPosition != -1 && scrollPosition < _count)) {
                                    layoutManager.scrollToPosition(scrollPosition);
                                }

                                LinearLayout llContainerEmptyList = (LinearLayout) rootView.findViewById(R.id.llContainerEmptyList);
                                TextView tvNoSearchResults = (TextView) rootView.findViewById(R.id.tvEmptysearchResults);
                                if (_count > 0) {
                                    llContainerEmptyList.setVisibility(View.GONE);
                                    tvNoSearchResults.setVisibility(View.GONE);
                                }else {
                                    // An empty result outside a search shows the no-recent-calls
                                    // tooltip; during a search it shows the no-results text
                                    // instead.
                                    if (!_searching) {
                                        showEmptyListTooltip();
                                    } else {
                                        llContainerEmptyList.setVisibility(View.GONE);
                                        (tvNoSearchResults).setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Each completed load also asks the identity receiver to refresh the
                            // active identity.
                            MyIDsApplication.getIdentityReceiver().refresh(MyIDsApplication.getActiveIdentityId());
                        } catch (Exception e) {
                            SecureLog.error(TAG, "loadComplete() - Exception:"+ e.getMessage());
                        }
                    }
                }

            });

        }

    }
    /**
     * The Refreshable contract here only collapses the expanded row; it does not reload any data.
     */
    @Override
    public void refresh() {
        if (adapter != null)
            adapter.collapseExpanded();
    }
    /**
     * Gives the search text, hint and cursor the theme's text colour. On API 21 and above it sets
     * TextView's private mCursorDrawableRes field by reflection so the cursor uses
     * R.drawable.cursor, and any failure is ignored.
     */
    private void styleSearchText(SearchView searchView) {
        EditText searchEdit = (EditText) searchView.findViewById(com.sydera.emmsdk.R.id.search_src_text);

        if (searchEdit != null) {
            searchEdit.setCursorVisible(true);
            int color = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
            searchEdit.setHintTextColor(color);
            searchEdit.setTextColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                    if (field != null) {
                        field.setAccessible(true);
                        color = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
                        field.set(searchEdit, color);
                        field.set(searchEdit, R.drawable.cursor);
                    }
                } catch (Exception ignore) {
                    // Do nothing.
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshCalls(CallsChangedEvent event) {
        // A CallsChangedEvent reloads the list.
        onFilterCleared();
    }

    /**
     * Expanding the search view starts a search and notifies filterListener when one is set.
     * Collapsing it ends the search and applies an empty filter, which reloads the full list.
     * Returning true lets both actions go ahead.
     */
    private void setupSearchExpandListener(MenuItem searchItem) {
        if (searchItem == null) {
            return;
        }

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                _searching = false;
                applyFilter("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                _searching = true;
                if (filterListener != null) {
                    filterListener.onSearchStarted();
                }
                return true;
            }
        });
    }

    /**
     * Counts the call groups stored for the active identity, using a bound parameter in the where
     * clause.
     */
    private int getCallHistoryCount() {
        String whereClause = "identity=?";
        String selectionArgs[] = {
                Long.toString(MyIDsApplication.getActiveIdentityId())
        };

        CallGroup call = new CallGroup();
        int callHistoryCount = call.countWhere(whereClause, selectionArgs);
        return callHistoryCount;
    }
    /**
     * Cancel does nothing. Delete removes both the call groups and the call records for the active
     * identity, then shows a toast and reloads only when at least one row was removed.
     */
    private void showDeleteAllConfirmation () {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.id_confirm_delete_calls_title)
                .setMessage(String.format(getResources().getString(R.string.id_confirm_delete_calls)))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        String whereClause = "identity = ?";
                        String idOfIdentity = MyIDsApplication.getActiveIdentityId() + "";
                        String selectionArgs[] = {
                                idOfIdentity
                        };

                        CallGroup call = new CallGroup();
                        CallRecord callRecord = new CallRecord();
                        int deletedTotalCalls = call.deleteWhere(whereClause, selectionArgs);
                        int deletedLogs = callRecord.deleteWhere(whereClause, selectionArgs);

                        if (deletedTotalCalls > 0 || deletedLogs > 0) {
                            Toast.makeText(getActivity(),
                                    R.string.all_calls_deleted, Toast.LENGTH_SHORT).show();

                            onFilterCleared();
                        }
                    }
                })
                .show();
    }
    /**
     * Finds the menu item's view in the activity and shows a tooltip below it. The call-forward
     * text includes the normalised forwarded number and is parsed as HTML; ids other than the
     * three status items return without showing anything.
     */
    private void showTooltipFor(int id) {

        View view = null;
        CharSequence tooltipText = "";
        switch (id){
            case R.id.call_forward:
                view = getActivity().findViewById(R.id.call_forward);
                String callForwardMsg = String.format(getActivity().getResources().getString(R.string.tooltip_call_fwd_msg),
                        PhoneUtil.normalizeNumber(getCallSettings().getForwardedNumber()));
                tooltipText = DeviceUtil.fromHtml(callForwardMsg);
                break;
            case R.id.dnd_enabled:
                view = getActivity().findViewById(R.id.dnd_enabled);
                String dndMsg = String.format(getResources().getString(R.string.tooltip_dnd_msg));
                tooltipText = DeviceUtil.fromHtml(dndMsg);
                break;
            case R.id.e911_24hours_enabled:
                view = getActivity().findViewById(R.id.e911_24hours_enabled);
                tooltipText = getResources().getString(R.string.e911_24hrs_msg);
                break;

            default:
                return;
        }

        DeviceUtil.showTooltip(view, Gravity.BOTTOM,tooltipText, getActivity());
    }
    /**
     * Shows the tooltip 150 ms later through a Handler on the calling thread's looper, not right
     * away inside the menu callback.
     */
    private void showTooltipDelayed(final int id){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showTooltipFor(id);
            }
        }, 150);
    }
}
