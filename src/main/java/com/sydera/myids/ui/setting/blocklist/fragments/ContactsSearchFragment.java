/*
 * Shows one identity's contacts in a searchable list so the user can pick numbers, either to hand
 * one number back to the calling activity or to send a batch of numbers to be blocked. Views are
 * built in onMAMCreateView from the arguments set by newInstance. onMAMActivityCreated then
 * creates the adapter and loader and starts the first load. Search text goes through queryListener
 * and onFilterResults to reloadContacts, and the loader hands results to ContactsLoadCallback,
 * which binds the adapter and updates the empty text and the letter strip. The static sRequestId
 * picks the mode through isBlockListRequest, and the current selections are kept in static
 * collections on ContactSelectAdapter. EventBus subscribers, registered between onMAMCreate and
 * onMAMDestroy, reload the list, track import progress and close the screen when the block request
 * finishes.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.actions.ContactModelLoader;
import com.sydera.myids.service.actions.ContactSync;
import com.sydera.myids.ui.main.view.LabeledValue;
import com.sydera.myids.ui.main.view.TabButtonsView;
import com.sydera.myids.ui.setting.blocklist.ContactCallback;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;
import app.calllog.adapter.ContactSelectAdapter;
import app.contacts.events.AddressDetails;
import app.contacts.events.ContactGroup;
import app.contacts.events.ContactState;
import app.contacts.events.EventPoster;
import app.contacts.events.LockState;
import app.contacts.events.Range;
import app.contacts.events.SyncState;
import app.contacts.events.TimestampHolder;
import app.ui.callbacks.CursorCallback;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.ContactSortOrder;
import app.branding.BrandResources;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also implements the navigation item listener, but onNavigationItemSelected returns false for
 * every item, so none is handled here.
 */
public class ContactsSearchFragment extends MAMFragment implements com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "ContactsSearchFragment";

    public static final int MODE_ZERO = 0, MODE_ONE = 1, MODE_TWO = 2;
    /**
     * When onMAMActivityResult gets this request code, it reads the result code as the number of
     * records to import rather than as a success flag.
     */
    private static final int REQUEST_IMPORT = 300;
    private ListView contactsListView;
    private ProgressBar importProgressBar;
    ContactSelectAdapter contactsAdapter;
    /**
     * Both initAdapterAndLoader and reloadContacts replace this loader, and each one releases the
     * previous loader first, so only one loader feeds the list at a time.
     */
    ContactModelLoader contactsLoader = null;
    private TextView contactLabel;
    /**
     * Read from the arguments in onMAMCreateView; getCurrentIdentity builds a new Identity from
     * this row id on every call.
     */
    private long identityId;
    private ProgressDialog progressDialog;
    private View rootView;
    private TextView emptyText;
    private LinearLayout progressLayout;
    private TextView progressText;
    private LinearLayout tabButtons;

    private List<TabButtonsView.TabItem> tabItems;
    private RelativeLayout tabOverlay;
    private TextView tabOverlayText;
    /**
     * Holds whichever slide animation was loaded last; showProgressLayout, hideProgressLayout and
     * onMAMActivityResult each replace it.
     */
    private  Animation animation;


    /**
     * -1 means no scroll is pending; onMAMActivityCreated applies a set value once, after the list
     * has been laid out, and then resets it to -1.
     */
    private int pendingScrollPosition = -1;
    /**
     * -1 means nothing is pending; once a load has finished, the callback selects this row and
     * resets it to -1.
     */
    private int pendingSelectPosition = -1;

    /**
     * Updated by ContactsLoadCallback with the row count of the last load into the main list; it
     * is shown in the stored-contacts label text.
     */
    private int storedContactCount = 0;
    MenuItem doneMenuItem;

    /**
     * onFilterResults compares against this value, so a reload happens only when the text really
     * changes. Because it starts as "", clearing an empty search does not reload.
     */
    private String lastFilter = "";
    private String searchQuery = "";
    private SearchView searchView = null;

    /**
     * Static, so every instance shares it and the last onMAMCreateView wins. The value 1111 puts
     * the screen into single-pick mode, as checked by isBlockListRequest.
     */
    private static int sRequestId = 1111; // 1111 - BlockList
    private PopupMenu popupMenu = null;

    /**
     * saveBlockedContacts rebuilds this list with the E.164 form of each number and passes it with
     * the block request.
     */
    private ArrayList<String> selectedNumbers = new ArrayList<String>();
    /**
     * Refreshed from the identity's sort method before each load, so a change in settings takes
     * effect on the next reload.
     */
    private int sortOrder = ContactSortOrder.SORT_DEFAULT.getValue();

    public ContactsSearchFragment() {
    }

    /**
     * The two argument keys must match the ones onMAMCreateView reads, or it gets default values
     * instead of the caller's request id and identity.
     */
    public static ContactsSearchFragment newInstance(int requestId, long identity) {
        ContactsSearchFragment contactsSearchFragment = new ContactsSearchFragment();
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        args.putLong("identityId", identity);
        contactsSearchFragment.setArguments(args);
        return contactsSearchFragment;
    }

    /**
     * The dialog cannot be cancelled by the user. It is dismissed when validation in
     * saveBlockedContacts fails or when a handleBlockList event arrives.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        String message = getString(R.string.block_progress_dialog);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Finds the contact with the given raw id and then queries the identity's contacts whose
     * display name contains that contact's label. It returns false when the raw id is not found or
     * the query reports no match.
     */
    private boolean hasMatchingContact(long rowId) {
        GenericContact contactSource = null;
        contactSource = getContactById(rowId);

        if (contactSource != null) {
            Identity identity = getCurrentIdentity();
            GenericContact model = GenericContact.ofAccount(identity.getRowId());
            // The label is escaped so that a quote inside the name does not end the SQL literal;
            // for example O'Brien gives display_name like '%O''Brien%'.
            boolean result = model.query("display_name like '%" + escapeSql(contactSource.getDisplayLabel()) + "%'",
                    null, null, -1, true);
            if (result) {
                model.close();
                return true;
            }
        }
        return false;
    }

    // Doubles single quotes so the value can be placed inside a SQL string literal.
    private static String escapeSql(String value) {
        // A null value returns null, and string concatenation then writes the word null into the
        // pattern; for example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Does nothing when no dialog has been created yet or when the dialog is already hidden.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * With now set to true the duration is 0, so the layout appears at once, for example when
     * returning to a screen where an import is already running. Visibility is set when the
     * animation starts because the layout may be GONE.
     */
    private void showProgressLayout(boolean now) {
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        if (now) {
            animation.setDuration(0);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(animation);
    }

    /**
     * The layout is set to GONE only when the animation ends; setting it earlier would cut off the
     * slide-up.
     */
    private void hideProgressLayout() {
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(animation);
    }

    /**
     * Builds 27 entries, "#" at index 0 and A to Z at 1 to 26. tabIndexAt returns a child index of
     * the tab strip and that index is used directly into this list, so this order must match the
     * child order of the strip in the layout.
     */
    private void buildTabItems() {
        tabItems = new ArrayList<TabButtonsView.TabItem>();
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_27, "#"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_1, "A"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_2, "B"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_3, "C"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_4, "D"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_5, "E"));

        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_6, "F"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_7, "G"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_8, "H"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_9, "I"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_10, "J"));

        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_11, "K"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_12, "L"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_13, "M"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_14, "N"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_15, "O"));

        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_16, "P"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_17, "Q"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_18, "R"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_19, "S"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_20, "T"));

        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_21, "U"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_22, "V"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_23, "W"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_24, "X"));
        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_25, "Y"));

        tabItems.add(new TabButtonsView.TabItem(R.id.tab_button_26, "Z"));
    }

    /**
     * Finds the tab nearest to startIndex that has a stored index entry for this identity. It
     * checks the start tab, then scans forward to Z, then backward to "#", and returns null when
     * no tab has one. For example, releasing on C (index 3) with no C entry but a D entry returns
     * D.
     */
    private TabButtonsView.TabItem findTabWithContacts(int startIndex) {
        TabButtonsView.TabItem startItem = this.tabItems.get(startIndex);
        LabeledValue item = MyIDsApplication.getSettingsStore().findRequestByName(this.getCurrentIdentity().getRowId(), startItem.label);
        if (item != null) {
            return startItem;
        }

        for (int index = startIndex; index < this.tabItems.size(); ++index) {
            TabButtonsView.TabItem tabItem = this.tabItems.get(index);
            item = MyIDsApplication.getSettingsStore().findRequestByName(this.getCurrentIdentity().getRowId(), tabItem.label);
            if (item != null) {
                return tabItem;
            }
        }

        // This backward scan runs only when no later tab has an entry, so a later letter is
        // preferred over an earlier one at the same distance.
        for (int index = startIndex - 1; index >= 0; --index) {
            TabButtonsView.TabItem tabItem = this.tabItems.get(index);
            item = MyIDsApplication.getSettingsStore().findRequestByName(this.getCurrentIdentity().getRowId(), tabItem.label);
            if (item != null) {
                return tabItem;
            }
        }

        return null;
    }

    /**
     * Returns a model positioned on the contact with this raw id, or null when moveToRawId finds
     * no such contact.
     */
    private GenericContact getContactById(long contactId) {
        GenericContact model = GenericContact.ofAccount(getCurrentIdentity().getRowId());
        boolean isFound = model.moveToRawId(contactId);
        if (!isFound) {
            model = null;
        }

        return model;
    }

    /**
     * Returns the title of the contacts screen.
     */
    public static String getScreenTitle(Context context, int position) {
        return context.getString(R.string.contacts_screen_title);
    }

    /**
     * Returns the identity's contacts source code. getCurrentIdentity always returns a new object
     * here, so the 0 fallback is not reached.
     */
    public int getContactSourceType() {
        Identity identity = getCurrentIdentity();
        return (identity != null) ? identity.getContactsUseNative() : 0;
    }

    /**
     * Each call makes a new Identity with only the row id set, so callers never share an instance.
     */
    private Identity getCurrentIdentity() {
        return makeIdentity(identityId);
    }

    private Identity makeIdentity(long id) {
        Identity identity = new Identity();
        identity.setRowId(id);

        return identity;
    }

    /**
     * Hit-tests a touch against each child of the strip, using getWidth and getHeight as extents
     * added to getX and getY. For example, a child at y=40 with height 20 matches a touch at y=50.
     * It returns -1 when the touch falls outside every child, and it requires every child to be a
     * TextView.
     */
    private int tabIndexAt(LinearLayout parent, float x, float y) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            TextView child = ((TextView) parent.getChildAt(i));
            if (child != null) {
                float left = child.getX();
                float right = child.getWidth();
                float top = child.getY();
                float bottom = child.getHeight();

                if (x >= left && x <= left + right && y >= top && y <= top + bottom) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(TAG, "onCreate()");

        // Subscribers in this class are delivered on the main thread. Registration lasts until
        // onMAMDestroy, so events can still arrive after the view has been destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(TAG, "onResume()");

    }

    /**
     * searchQuery keeps the raw value, which may be null, while the comparison uses the
     * null-mapped text. For example, typing "an" after "a" reloads, and sending "an" again does
     * nothing.
     */
    protected void onFilterResults(String filterText) {

        this.searchQuery = filterText;

        if (filterText == null) {
            filterText = "";
        }

        SecureLog.infoRedacted(TAG, "onFilterResults(" + filterText + ")");

        if (!lastFilter.equals(filterText)) {
            lastFilter = filterText;
            reloadContacts();
        }

    }

    /**
     * A non-blank query becomes the filter. Empty text in pick mode clears the filter and hides
     * the empty message. Any other text, such as only spaces, or empty text outside pick mode,
     * returns without refiltering; in that case the close button is what resets the filter.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {
            if (query != null) {
                if (query != null && query.trim().length() > 0) {
                    searchQuery = query;
                } else if (query.isEmpty() && isBlockListRequest()) {
                    SecureLog.info(TAG, "Contact search is empty");
                    emptyText.setVisibility(View.GONE);
                    searchQuery = "";
                } else {
                    return false;
                }

                onFilterResults(searchQuery);
            }

            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself; filtering already
            // happens as the text changes.
            return false;
        }

    };

    /**
     * Static and based on the static sRequestId, so it reports the mode set by the most recent
     * onMAMCreateView.
     */
    public static boolean isBlockListRequest() {
        return sRequestId == 1111;
    }

    /**
     * Only parentheses and dashes are removed before the numeric check; for example
     * "(555)123-4567" is checked as "5551234567".
     */
    private boolean isPhoneNumber(String query) {
        String q = query.replace("(", "");
        q = q.replace(")", "");
        q = q.replace("-", "");

        return PhoneUtil.isNumeric(q);
    }

    /**
     * Requires contactsLoader to have been created by initAdapterAndLoader first. An empty query
     * loads all contacts, a numeric query loads through a phone filter URI, and any other query
     * loads by display-name substring.
     */
    private void startContactLoader() {
        this.sortOrder = this.getCurrentIdentity().getContactsSortMethod();

        if (TextUtils.isEmpty(searchQuery)) {
            this.contactsLoader.load(null, null, null, this.sortOrder,
                    true, this.getCurrentIdentity().getRowId());
        } else if (this.isPhoneNumber(searchQuery)) {
            // Phone searches use the app provider's filter URI with the digits only. For a Native
            // source, the platform contacts filter URI is used instead, with the raw query text.
            Uri uri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.PHONES_FILTER_URI, PhoneUtil.digitsOnly(this.searchQuery));
            if (this.getCurrentIdentity().getContactsUseNative() == ContactsSource.Native.getCode()) {
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, searchQuery);
            }

            this.contactsLoader.loadUri(null, null, null, this.sortOrder,
                    true, this.getCurrentIdentity().getRowId(), uri);
        } else {
            // Non-numeric searches match any display name that contains the escaped query; for
            // example smi gives display_name like '%smi%'.
            String query = "display_name like '%" + escapeSql(searchQuery) + "%'";
            this.contactsLoader.load(query, null, null, this.sortOrder,
                    true, this.getCurrentIdentity().getRowId());
        }
    }

    /**
     * The old loader is unloaded before it is replaced. The new loader's callback is bound to the
     * adapter and list view given here, so any later adapter swap also needs a new loader, as
     * reloadContacts does. The adapter's int argument is 1 with no query and 0 with one for
     * Exchange sources, and 2 with a query and 1 without for the others.
     */
    private void initAdapterAndLoader() {
        boolean isExchange = this.getContactSourceType() == ContactsSource.Exchange.getCode();
        // The adapter is nulled here, so the check below always builds a new one.
        this.contactsAdapter = null;
        if (this.contactsLoader != null) {
            this.contactsLoader.release();
        }

        GenericContact contacts = GenericContact.ofAccount(this.getCurrentIdentity().getRowId());

        if (this.contactsAdapter == null) {
            if (isExchange) {
                this.contactsAdapter = new ContactSelectAdapter(this.getActivity(), contacts.getCursorHelper(),
                        TextUtils.isEmpty(this.searchQuery) ? 1 : 0, this.getCurrentIdentity());
            } else {
                this.contactsAdapter = new ContactSelectAdapter(this.getActivity(), contacts.getCursorHelper(),
                        !TextUtils.isEmpty(this.searchQuery) ? 2 : 1, this.getCurrentIdentity());
            }
        }

        this.contactsLoader = new ContactModelLoader(contacts.getCursorHelper(),
                new ContactsLoadCallback(this.contactsAdapter, this.contactsListView),
                null,
                true);
        // Each change of selection in the adapter calls back here, so the Done item shows or hides
        // as numbers are picked.
        if(this.contactsAdapter != null) {
            this.contactsAdapter.setBlockListView(new ContactCallback() {
                @Override
                public void onResult() {
                    ContactsSearchFragment.this.updateDoneMenuItem();
                }
            });
        }

    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMPORT) {
            if (resultCode > 0) {
                importProgressBar.setProgress(0);
                importProgressBar.setMax(resultCode);
                progressLayout.setVisibility(View.VISIBLE);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                progressLayout.startAnimation(animation);
            } else {
                progressLayout.setVisibility(View.GONE);
            }
        } else {
            super.onMAMActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        super.onMAMActivityCreated(savedInstanceState);

        SecureLog.info(TAG, "onActivityCreated");

        setHasOptionsMenu(true);
        initAdapterAndLoader();
        startContactLoader();

        // The progress layout is shown only when an import is marked in progress and a sync is
        // also running for this identity; otherwise it is hidden.
        if (MyIDsApplication.getSettingsStore().isImportInProgress(getCurrentIdentity().getRowId())) {
            boolean busy = MyIDsApplication.getSettingsStore().isContactSyncRunning(getCurrentIdentity().getRowId());

            if (busy) {
                progressLayout.setVisibility(View.VISIBLE);
                showProgressLayout(true);
            }
        } else {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
        }

        this.sortOrder = this.getCurrentIdentity().getContactsSortMethod();

        if (contactsListView != null) {
            contactsListView.setVisibility(View.VISIBLE);

            if (pendingScrollPosition != -1) {
                // The selection is posted so that it runs after the list has laid out its rows,
                // and the position is then reset so it is applied only once.
                contactsListView.post(new Runnable() {

                    @Override
                    public void run() {
                        // do scrolling here
                        ContactsSearchFragment.this.contactsListView
                                .setSelection(ContactsSearchFragment.this.pendingScrollPosition);
                        ContactsSearchFragment.this.pendingScrollPosition = -1;
                    }
                });
            }

        }

        // The stored-count label is hidden for every source type.
        boolean exchangeSource = this.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode();
        if(exchangeSource) {
            contactLabel.setVisibility(View.GONE);
        } else {
            contactLabel.setVisibility(View.GONE);
        }

        // Any touch on the list hides the soft keyboard. The event is passed to the list here,
        // so the listener consumes it.
        this.contactsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });
    }

    /**
     * Moves the letter overlay to the top of the touched tab and shows that tab's label; -1 is
     * ignored. The loop stops at the first visible child whose index matches or is above 21, so
     * for index 24 (X) the overlay sits at child 22 but still shows X.
     */
    private void scrollToTab(LinearLayout container, int index) {
        if(index == -1) {
            return;
        }

        // Find the top coordinate of the given tab index
        int top = 0;
        boolean found = false;

        for(int i = 0; i < container.getChildCount() && !found; i++) {
            TextView child = (TextView) container.getChildAt(i);
            if(child != null && child.getVisibility() == View.VISIBLE) {
                if(i == index || i > 21) {
                    top = child.getTop();
                    found = true;
                }
            }
        }

        if(found && tabOverlay != null) {
            tabOverlay.setTop(top);
            String label = "A";

            // Falls back to "A" only when tabItems has not been built.
            if (tabItems != null && tabItems.get(index) != null) {
                label = tabItems.get(index).label;
            }

            if(tabOverlayText != null) {
                tabOverlayText.setText(label);
            }
        }
    }

    /**
     * Needs rootView and tabItems to be set first; onMAMCreateView calls it only after both are
     * ready.
     */
    private void showAllTabs() {
        for(TabButtonsView.TabItem item: tabItems) {
            TextView tab = (TextView) rootView.findViewById(item.viewId);
            if(tab != null) {
                tab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The stored entry's count is used as the list position of the first contact under that
     * letter. When no entry exists, the list does not move.
     */
    private void handleTabClicked(View v, TabButtonsView.TabItem item) {
        SecureLog.debug(TAG, "handleTabClicked: " + item.label);
        LabeledValue ip = MyIDsApplication.getSettingsStore().findRequestByName(this.getCurrentIdentity().getRowId(), item.label);
        if (ip != null) {
            int position = ip.getCount();
            SecureLog.debug(TAG, "handleTabClicked: position " + position);
            contactsListView.setSelection(position);
        }
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onMAMCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.done:
                saveBlockedContacts();
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if(menu != null) {
            menu.clear();
        }

        getActivity().getMenuInflater().inflate(R.menu.menu_search_contact, menu);

        if (isBlockListRequest()) {
            if (hasSelection()) {
                returnSelectedContact();
            }
            if (menu != null) {
                setupSearchView(menu);
                doneMenuItem = menu.findItem(R.id.done);
                doneMenuItem.setVisible(false);
            }
        }
        else {
            if (menu != null) {
                this.setupSearchView(menu);
                doneMenuItem = menu.findItem(R.id.done);
                updateDoneMenuItem();
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Done is shown only while something is selected. The search field loses focus at the same
     * time, so typing does not stay active over the list.
     */
    public void updateDoneMenuItem() {
        if (doneMenuItem != null) {
            if (hasSelection()) {
                doneMenuItem.setVisible(true);
                if (searchView != null)
                    searchView.clearFocus();

            } else {
                doneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Requires a menu that contains menu_search_item. The action view is expanded right away, so
     * the search field is open as soon as the screen appears.
     */
    private void setupSearchView(Menu menuDefault) {
        SearchManager manager = (SearchManager) this.getActivity()
                .getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menuDefault.findItem(R.id.menu_search_item);
        searchMenuItem.setVisible(true);
        searchMenuItem.expandActionView();

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                SearchableInfo info = manager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(info);

                // setup search view
                searchView.setIconifiedByDefault(true);
                searchView.setOnQueryTextListener(queryListener);
                // Without an unlimited maximum width, the SearchView would stay narrow instead of
                // filling the toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchView.setQueryHint(getResources().getString(R.string.search_contact_hint));

                // change the default icon used to close the search view
                ImageView searchCloseBtn = (ImageView) searchView.findViewById(com.sydera.emmsdk.R.id.search_close_btn);

                searchCloseBtn.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));

                // Clears the text without submitting and resets the filter. onFilterResults
                // reloads only when the previous filter was not empty.
                searchCloseBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchView.setQuery("", false);
                        ContactsSearchFragment.this.searchQuery = "";
                        onFilterResults(searchQuery);
                    }
                });

                // setup go button
                ImageView searchGoBtn = (ImageView) searchView
                        .findViewById(com.sydera.emmsdk.R.id.search_go_btn);
                if (searchGoBtn != null) {
                    searchGoBtn.setVisibility(View.VISIBLE);
                    // The go button is made visible and given the same themed icon as the close
                    // button.
                    searchGoBtn.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));

                }

                // setup text in search edit box
                EditText queryTextView = (EditText) searchView
                        .findViewById(com.sydera.emmsdk.R.id.search_src_text);
                if (queryTextView != null) {
                    queryTextView.setCursorVisible(true);

                    int textColor = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());

                    queryTextView.setHintTextColor(textColor);
                    queryTextView.setTextColor(textColor);
                }

                // Collapsing the search view goes back from the screen, so the search field cannot
                // be closed while staying here.
                searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        getActivity().onBackPressed();
                        return true;
                    }
                });

            }
        }
    }

    /**
     * Precondition: ContactSelectAdapter.selectedNumbers is non-empty, otherwise get(0)
     * throws. Only the first number is returned. The static list is cleared before the activity
     * finishes, so the next pick starts empty. The result code is the current request id, and the
     * number goes in the "selectedContactNumber" extra.
     */
    private void returnSelectedContact() {
        String phoneNumber = "";
        phoneNumber = ContactSelectAdapter.selectedNumbers.get(0);
        SecureLog.info(TAG, "Sending requested result from current activity " + "PhoneNumber: " +
                phoneNumber);
        ContactSelectAdapter.selectedNumbers.clear();
        Intent intent = new Intent();
        intent.putExtra("selectedContactNumber", phoneNumber);
        this.getActivity().setResult(sRequestId, intent);
        this.getActivity().finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Runs on the UI thread. For Exchange sources it first rebuilds the adapter, with 0 when there
     * is a query and 1 when there is none, and, only if a loader already exists, a new loader
     * bound to it. It then loads along the same three paths as startContactLoader.
     */
    public void reloadContacts() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecureLog.debug(TAG, "reloadContacts() - start");
                ContactSync.prepareReload();

                String selection = "display_name like '%" + escapeSql(ContactsSearchFragment.this.searchQuery) + "%'";

                sortOrder = getCurrentIdentity().getContactsSortMethod();

                // True when a query is set; it chooses the adapter's int argument, 0 with a query
                // and 1 without.
                boolean exampleItem = !TextUtils.isEmpty(searchQuery);

                if (getContactSourceType() == ContactsSource.Exchange.getCode()) {
                    SecureLog.debug(TAG, "reloadContacts() - Using exchange contacts");
                    if (contactsAdapter != null) {
                        SecureLog.debug(TAG, "reloadContacts() - creating new SelectContactModelAdapter");
                        GenericContact model = GenericContact.ofAccount(getCurrentIdentity().getRowId());
                        contactsAdapter = new ContactSelectAdapter(getActivity(),
                                model.getCursorHelper(),
                                exampleItem ? 0 : 1,
                                getCurrentIdentity());

                        if (contactsLoader != null) {
                            SecureLog.debug(TAG, "reloadContacts() - unloading ModelLoader");
                            contactsLoader.release();
                            contactsLoader = new ContactModelLoader(model.getCursorHelper(),
                                    new ContactsLoadCallback(contactsAdapter, contactsListView),
                                    null, true);
                            SecureLog.debug(TAG, "reloadContacts() - Created new model loader: " + contactsLoader.toString());
                        }
                    }
                }

                // Nothing loads when no loader exists yet, which is the case before
                // onMAMActivityCreated has run.
                if (contactsLoader != null) {
                    if (!TextUtils.isEmpty(searchQuery)) {
                        SecureLog.debug(TAG, "reloadContacts() - loading model loader with selection: " + selection);
                        if (isPhoneNumber(searchQuery)) {
                            Uri uri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.PHONES_FILTER_URI, PhoneUtil.digitsOnly(searchQuery));
                            if (getCurrentIdentity().getContactsUseNative() == ContactsSource.Native.getCode()) {
                                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, searchQuery);
                            }
                            contactsLoader.loadUri(null, null, null, sortOrder, true, getCurrentIdentity().getRowId(), uri);
                        } else {
                            contactsLoader.load(selection, null, null, sortOrder, true, getCurrentIdentity().getRowId());
                        }
                    } else {
                        SecureLog.debug(TAG, "reloadContacts() - loading model loader with all contacts");
                        contactsLoader.load(null, null, null, sortOrder, true, getCurrentIdentity().getRowId());
                    }
                }

                SecureLog.debug(TAG, "reloadContacts() - finished");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactsReload(EventPoster.SyncEvent somethingCool) {
        SecureLog.debug(TAG, "onUpdateContacts() - ContactsSyncReload");
        reloadContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRefreshContacts(LockState somethingCool) {
        SecureLog.debug(TAG, "onUpdateContacts() - EventUpdateContacts");

        reloadContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(Range message) {
        Toast.makeText(
                getActivity(),
                message.start,
                Toast.LENGTH_LONG
        ).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateContacts(TimestampHolder contactModified) {
        SecureLog.debug(TAG, "onUpdateContacts() - Contact modified id: " + contactModified.timeMillis);
        reloadContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateContactIndex(ContactGroup event) {
        SecureLog.debug(TAG, "onEventUpdateContactIndex() - onEventUpdateContactIndex");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotIdentityStatus(ContactState ws) {
        if(ws.done) {
            reloadContacts();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportProgress(SyncState progress) {
        SecureLog.infoRedacted(TAG, progress.nextSync + " of " + progress.lastSync + " records imported.");

        // Check current identity
        if(progress.retryAt != getCurrentIdentity().getRowId()) {
            return;
        }

        // Show progress layout
        if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE) {
            // A hidden layout is shown again only while the import is not yet complete.
            if (!progress.enabled) {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        importProgressBar.setMax((int) progress.lastSync);
        importProgressBar.setProgress((int) progress.nextSync);

        // Check progress status
        if(progress.enabled) {
            SecureLog.infoRedacted(TAG, "Import complete");
            progressText.setText(R.string.import_contacts_completed);

            // Both flags are cleared so that onMAMActivityCreated does not show the progress
            // layout again for this identity.
            MyIDsApplication.getSettingsStore().setImportInProgress(progress.retryAt, false);
            MyIDsApplication.getSettingsStore().setContactSyncRunning(progress.retryAt, false);

            hideProgressLayout();

            if(progress.failed){
                reloadContacts();
            }

        } else {
            // While running, the text says syncing when the sync flag is set and importing
            // otherwise.
            if (MyIDsApplication.getSettingsStore().isContactSyncRunning(progress.retryAt)) {
                progressText.setText(R.string.syncing_contacts);
            } else {
                progressText.setText(R.string.importing_contacts);
            }
        }

        // A non-empty token replaces whichever status text was set above, including the completion
        // message.
        if(!TextUtils.isEmpty(progress.token)) {
            progressText.setText(progress.token);
        }
    }

    @Nullable
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SecureLog.info(TAG, "onCreateView()");

        this.setHasOptionsMenu(true);

        // Init request id
        sRequestId = getArguments().getInt("requestId");

        // Init identity
        identityId = getArguments().getLong("identityId");
        makeIdentity(identityId);

        // Init tab items
        buildTabItems();

        rootView = inflater.inflate(R.layout.fragment_tab_select_contacts, container, false);

        contactsListView = (ListView) rootView.findViewById(R.id.lvContacts);
        emptyText = (TextView) rootView.findViewById(R.id.movius_contacts_none);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        importProgressBar = (ProgressBar) rootView.findViewById(R.id.pbImport);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        ColorDrawable colorDrawable = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);

        contactLabel = (TextView) rootView.findViewById(R.id.movius_contact_label);

        // Sets the action bar drawable's alpha to 0x80, about half opacity.
        colorDrawable.setAlpha(0x80);

        tabOverlay = (RelativeLayout)rootView.findViewById(R.id.tab_overlay);
        tabOverlay.setVisibility(View.GONE);
        tabOverlayText = (TextView)rootView.findViewById(R.id.tab_overlay_text);

        // -- Touch Listener
        tabButtons = (LinearLayout) rootView
                .findViewById(R.id.tab_buttons);

        // Every event hit-tests the touch and moves the overlay. DOWN shows the overlay, UP hides
        // it and jumps to the nearest letter with contacts, and MOVE only logs. Returning true for
        // these keeps the rest of the gesture coming to this listener.
        tabButtons.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                int index = ContactsSearchFragment.this.tabIndexAt((LinearLayout) v,
                        event.getX(), event.getY());

                if(index != -1) {
                    SecureLog.debug(TAG, "Index: " + tabItems.get(index).label);
                    ContactsSearchFragment.this.scrollToTab((LinearLayout)v, index);
                }

                switch(action) {
                    case MotionEvent.ACTION_UP:
                        SecureLog.debug(TAG, "ACTION_UP - X: " + event.getX() + "   Y: " + event.getY());

                        tabOverlay.setVisibility(View.GONE);

                        if(index != -1) {
                            // When the released letter has no entry, the nearest letter that has
                            // one is used instead, so the list still moves.
                            TabButtonsView.TabItem validTabItem = findTabWithContacts(index);
                            if (validTabItem != null) {
                                ContactsSearchFragment.this.handleTabClicked(
                                        v,
                                        validTabItem
                                );
                            }
                        }

                        return true;

                    case MotionEvent.ACTION_DOWN:
                        tabOverlay.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        SecureLog.debug(TAG, "ACTION_MOVE - X: " + event.getX() + "   Y: " + event.getY());

                        return true;

                }
                return false;
            }
        });

        showAllTabs();

        return rootView;
    }

    /*
     ** Sends the selected contacts to be blocked
     */
    private void saveBlockedContacts() {
        // Does nothing without a selection. Each entry in the static blockedNumbers is checked:
        // one that contains the device number or the identity's number aborts the whole save with
        // a toast. Otherwise each number goes into the '|'-joined request string and into
        // selectedNumbers in E.164 form.
        if (hasSelection()) {
            showProgressDialog();
            String remoteData = "";

            try {
                selectedNumbers.clear();
                for (final String contactNumber : ContactSelectAdapter.blockedNumbers) {
                    // Handle block same own registration number

                    if (contactNumber.contains(MyIDsApplication.getSettingsStore().getDeviceNumber())) {
                        Toast.makeText(getActivity(), R.string.extension_same_device_number,
                                Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        return;
                    }
                    if (contactNumber.contains(getCurrentIdentity().getNumber())) {
                        Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.extension_same_identity_number), getActivity().getResources().getString(R.string.app_name)),
                                Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        return;
                    }

                    if (remoteData.isEmpty()) {
                        remoteData = TypeUtils.stripNonDigits(contactNumber);
                    } else {
                        remoteData += "|" + TypeUtils.stripNonDigits(contactNumber);
                    }
                    final String normalizedNumber = E164NumberUtils.ensureE164(contactNumber);
                    selectedNumbers.add(normalizedNumber);
                }
                // The static list is cleared only after every number passes, so a rejected save
                // leaves the selection in place to be edited.
                ContactSelectAdapter.blockedNumbers.clear();
            } catch (Exception ex) {
                SecureLog.error(TAG, ex.getMessage());
                dismissProgressDialog();
                return;
            }


            if (!remoteData.isEmpty()) {
                // Plus signs are removed from the joined string before it is sent.
                remoteData = remoteData.replace("+", "");
                Identity id = getCurrentIdentity();
                // The progress dialog stays open after this call; handleBlockList dismisses it
                // when the result event arrives.
                BlockListProclet.startSetBlockListForId(id.getNumber(), id.getSipPassword(),
                        MyIDsApplication.getSettingsStore().getDeviceNumber(),
                        "block",
                        remoteData, id.getRowId(),
                        selectedNumbers);
                if (id != null)
                    id.close();
            } else {
                dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.select_a_contact, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pick mode checks the static selectedNumbers, and the other mode checks the static
     * blockedContactIds. A null collection counts as no selection.
     */
    private boolean hasSelection() {
        if (isBlockListRequest()) {
            return (ContactSelectAdapter.selectedNumbers != null && ContactSelectAdapter.selectedNumbers.size() > 0);
        } else {
            return (ContactSelectAdapter.blockedContactIds != null && ContactSelectAdapter.blockedContactIds.size() > 0);
        }
    }

    @Override
    public void onMAMDestroyView() {
        super.onMAMDestroyView();
        SecureLog.info(TAG, "onDestroyView");

        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
        }

        if (this.getCurrentIdentity() != null) {
            this.getCurrentIdentity().close();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails updateBlockList) {
        SecureLog.debug(TAG, "Handle BlockLists");
        if(TextUtils.equals(updateBlockList.street, "0")) {
            if(updateBlockList.zip.equalsIgnoreCase("AddToBlockCallerList") &&
                    updateBlockList.country.equalsIgnoreCase("block")){
                getActivity().onBackPressed();
            }
        }

        dismissProgressDialog();
    }

    /**
     * Keeps the adapter and list view it was built with, so each loader delivers its results into
     * that pair even after the fragment's fields have been replaced.
     */
    private class ContactsLoadCallback implements CursorCallback {
        private final ContactSelectAdapter adapter;
        private final ListView listView;

        public ContactsLoadCallback(ContactSelectAdapter adapter, ListView listView) {
            this.adapter = adapter;
            this.listView = listView;
        }

        @Override
        public void onCursorLoaded(Cursor cursor) {

        }

        @Override
        public void onContactSelected(final ContentContainer container) {
            if (listView != null) {
                if(!isAdded() || listView == null) {
                    SecureLog.debug(TAG, "loadComplete() - isAdded: " + isAdded() + "   mListView: " + listView.toString());

                    return;
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        SecureLog.debug(TAG, "loadComplete() - START");
                        adapter.setSource(container);

                        if (isAdded()) {
                            SecureLog.debug(TAG, "loadComplete() " +
                                    "mListView.getCount()" + listView.getCount() + " mAdapter.getCount(): " + adapter.getCount() +
                                    " model count: " + container.count());

                            listView.setAdapter(adapter);

                            SecureLog.debug(TAG, "loadComplete() - calling notifyDataSetChanged()");
                            adapter.notifyDataSetChanged();

                            int count = container.count();

                            SecureLog.debug(TAG, "loadComplete() - model.count() result: " + count);

                            boolean bSearchEmpty = TextUtils.isEmpty(ContactsSearchFragment.this.searchQuery);
                            SecureLog.debug(TAG, "loadComplete() - bSearchEmpty: " + (bSearchEmpty ? "TRUE" : "FALSE"));

                            // Only the fragment's main list updates the stored count and the empty
                            // message.
                            if (listView.equals(contactsListView)) {
                                ContactsSearchFragment.this.storedContactCount = count;
                                SecureLog.debug(TAG, "loadComplete() - mStoredContactCount: " + ContactsSearchFragment.this.storedContactCount);

                                TextView emptyListView = (TextView) rootView.findViewById(R.id.movius_contacts_none);

                                if (emptyListView != null) {
                                    if (bSearchEmpty) {
                                        if (ContactsSearchFragment.this.getContactSourceType() == ContactsSource.Exchange.getCode()) {
                                            emptyListView.setText(R.string.exchange_empty_contacts);
                                        } else {
                                            emptyListView.setText(R.string.empty_contacts_message);
                                        }
                                    } else {
                                        emptyListView.setText(R.string.no_contacts_match);
                                    }
                                    // The message is visible only when the load returned 0 rows.
                                    // Its text depends on whether a query is set and on the
                                    // source; for example the query zz with no results shows the
                                    // no-match text.
                                    emptyListView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
                                }
                            }

                            contactLabel.setText(Html.fromHtml(String.format(getActivity().getResources().getString(R.string.stored_contacts), Integer.toString(storedContactCount))));

                            contactLabel.setVisibility(View.GONE);
                            if (tabButtons != null) {
                                // The letter strip is hidden when there are no rows, since there
                                // is nothing to jump to.
                                tabButtons.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                            }
                        }

                        if (ContactsSearchFragment.this.pendingSelectPosition != -1) {
                            // Posted so the selection is applied after the new adapter's rows are
                            // laid out, and checked again in case it was already consumed.
                            contactsListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // do scrolling here
                                    if (ContactsSearchFragment.this.pendingSelectPosition != -1) {
                                        contactsListView.setSelection(pendingSelectPosition);
                                        pendingSelectPosition = -1;
                                    }
                                }
                            });
                        }

                        SecureLog.debug(TAG, "loadComplete() - FINISHED");
                    }
                });
            }
        }
    }
}
