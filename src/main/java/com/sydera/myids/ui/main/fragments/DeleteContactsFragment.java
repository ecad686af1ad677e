/*
 * Lets the user pick contacts of one identity from the app's contacts provider and request their
 * deletion. A cursor loader queries that identity's visible rows, narrowed by the search box and
 * sorted by name. onLoadFinished hands the cursor to a DeleteContactAdapter and switches between
 * the list, the empty text and the select-all button. The adapter reports selection counts through
 * SelectionHandler, which writes into a static TextView shared by every instance. The delete menu
 * item starts a ContactDeleteAction, clears the imported-all-local-contacts setting and finishes
 * the host activity. onCreateView must run before onResume, because initContactLoader uses the
 * list view and handler it creates.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.ContactDeleteAction;

import app.log.SecureLog;
import app.calllog.adapter.DeleteContactAdapter;
import app.contacts.provider.ContactsSource;
import app.contact.GlobalSettings;
import app.permission.PermissionsUtil;

import java.util.Arrays;
import java.util.HashSet;

public class DeleteContactsFragment
        extends AncillaryFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "DeleteContactsFragment";
    /**
     * Matched against msg.arg1, not msg.what, in SelectionHandler; the count itself travels in
     * msg.arg2.
     */
    public static final int MSG_UPDATE_COUNT = 100;
    private static final int ALL_NATIVE_CONTACTS_LOADER_ID = 701;
    private static final String ARG_IDENTITY_ID = "identityId";

    private DeleteContactAdapter adapter;
    private ListView listView;
    private MenuItem deleteMenuItem;
    private TextView emptyView;
    private TextView selectAllLabel;
    private Button selectAllButton;
    /**
     * Static so the static SelectionHandler can reach it without a fragment reference; it points
     * at the view most recently created by any instance and is nulled in onDestroyView only while
     * it still belongs to this fragment.
     */
    private static TextView selectedCountView;
    private ProgressBar progressBar;
    /**
     * State of the select-all button toggle; together with adapter.isAllSelected() it decides
     * whether the whole identity is deleted.
     */
    private boolean allSelected = false;
    /**
     * Set by newInstance, or taken from the host activity in onCreateView after recreation; used
     * as the Context for the delete actions.
     */
    private Context context;
    private long identityId;
    private SelectionHandler handler;
    private EditText searchInput;
    private ImageButton searchButton;
    /**
     * Null until the first search; onCreateLoader turns non-empty text into a name LIKE clause,
     * and onLoadFinished hides select-all while it is set.
     */
    private String searchQuery;

    /**
     * The identity is also kept in the arguments, so a fragment the system recreates gets it back;
     * the context then falls back to the host activity. Callers build the fragment through this
     * method.
     */
    public static DeleteContactsFragment newInstance(Context context, long identityId) {
        DeleteContactsFragment fragment = new DeleteContactsFragment();
        fragment.context = context;
        fragment.identityId = identityId;
        Bundle args = new Bundle();
        args.putLong(ARG_IDENTITY_ID, identityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the delete item so onLoadFinished can show or hide it; it stays null until the menu is
     * built, hence the null checks there.
     */
    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SecureLog.info(TAG, "onCreateOptionsMenu");

        inflater.inflate(R.menu.menu_delete_contacts, menu);
        deleteMenuItem = menu.findItem(R.id.item_delete);
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SecureLog.info(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.fragment_select_native_contact, container, false);

        // The stored field is the default, so an instance from newInstance keeps its value if the
        // key were missing.
        if (getArguments() != null) {
            identityId = getArguments().getLong(ARG_IDENTITY_ID, identityId);
        }
        if (context == null) {
            context = getActivity();
        }

        // Without this the options menu callbacks, including the delete item, are never invoked.
        setHasOptionsMenu(true);

        // Get the list view
        listView = (ListView) root.findViewById(R.id.cnm_contacts_list);
        listView.setOnItemClickListener(this);

        emptyView = (TextView) root.findViewById(R.id.cnm_no_contacts);

        TextView locallyAddedContactInfo = (TextView) root.findViewById(R.id.locally_added_contact_info);
        // The locally-added hint shows only in online or hybrid mode when the current identity's
        // contacts come from Exchange; the same test picks the query in onCreateLoader and the
        // delete path in onOptionsItemSelected.
        if (MyIDsApplication.getMainConfig().getInitialConfig().isOnlineMode() || MyIDsApplication.getMainConfig().getInitialConfig().isHybridMode()) {
            if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                locallyAddedContactInfo.setVisibility(View.VISIBLE);
            } else {
                locallyAddedContactInfo.setVisibility(View.GONE);
            }
        } else {
            locallyAddedContactInfo.setVisibility(View.GONE);
        }

        selectAllLabel = (TextView) root.findViewById(R.id.tvLabelSelectAll);
        progressBar = (ProgressBar) root.findViewById(R.id.cnm_progress);

        searchInput = (EditText) root.findViewById(R.id.etSearch);
        searchInput.addTextChangedListener(searchWatcher);

        searchButton = (ImageButton) root.findViewById(R.id.ibSearch);
        searchButton.setOnClickListener(this);

        selectAllButton = (Button) root.findViewById(R.id.tvSelectAll);
        // Each click flips between selecting every row and clearing the selection, swapping the
        // label; notifyDataSetChanged redraws the rows' checked state.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!allSelected) {
                    adapter.selectAll();
                    ((TextView) view).setText(R.string.import_select_none);
                    allSelected = true;
                } else {
                    adapter.clearSelection();
                    ((TextView) view).setText(R.string.import_select_all);
                    allSelected = false;
                }
                adapter.notifyDataSetChanged();
            }
        });

        selectedCountView = (TextView) root.findViewById(R.id.tvSelectedNumber);

        // Loading state that lasts until onLoadFinished: list hidden, progress and wait text
        // shown, select-all disabled.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading_wait);
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        selectAllButton.setEnabled(false);

        // One handler per view, passed to every adapter that initContactLoader builds.
        handler = new SelectionHandler();

        // Resets the shared counter to "(0)" for the new view.
        updateSelectedCount(0);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Clearing only when the static view is this fragment's own keeps a newer instance's
        // counter alive if its view was created first.
        if (getView() != null && selectedCountView == getView().findViewById(R.id.tvSelectedNumber)) {
            selectedCountView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onMAMResume() {
        SecureLog.info(TAG, "onResume");
        super.onMAMResume();

        // Every resume builds a fresh adapter, so any earlier selection is dropped, then starts or
        // restarts the loader.
        initContactLoader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.info(TAG, "onOptionsItemSelected");

        int selectedMenuItemId = item.getItemId();
        if (selectedMenuItemId == R.id.item_delete) {
            HashSet<Long> selectedIds = adapter.getSelectedIds();
            // If nothing is selected just return
            if (selectedIds.size() == 0) {
                Toast.makeText(getActivity(), R.string.no_contact_selected, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }

            // Copies the boxed ids into a primitive array for ContactDeleteAction; the order
            // follows HashSet iteration and is unspecified.
            int deletedCount = selectedIds.size();
            long ids[] = new long[deletedCount];
            int i = 0;
            for (Long id : selectedIds) {
                ids[i++] = id;
            }

            // Both flags must agree; for example selecting all and then untoggling one row leaves
            // allSelected true but the adapter false, so only the chosen ids are deleted.
            boolean deleteAll = allSelected && adapter.isAllSelected();

            //if user is from exchange online mode consider all contacts selected mode same as normal selected mode
            if (MyIDsApplication.getMainConfig().getInitialConfig().isOnlineMode() || MyIDsApplication.getMainConfig().getInitialConfig().isHybridMode()) {
                // For Exchange-sourced contacts in online or hybrid mode the per-id path is taken
                // even when every row is selected.
                if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                    // The empty selection has already returned, so deletedCount is at least 1 here
                    // and in the similar checks below.
                    if (deletedCount > 0) {
                        ContactDeleteAction.startDeleteContacts(context, String.valueOf(identityId), ids);
                    }
                } else {
                    if (deleteAll) {
                        ContactDeleteAction.startDeleteIdentity(context, String.valueOf(identityId));
                    } else {
                        if (deletedCount > 0) {
                            ContactDeleteAction.startDeleteContacts(context, String.valueOf(identityId), ids);
                        }
                    }
                }
            } else {
                if (deleteAll) {
                    ContactDeleteAction.startDeleteIdentity(context, String.valueOf(identityId));
                } else {
                    if (deletedCount > 0) {
                        ContactDeleteAction.startDeleteContacts(context, String.valueOf(identityId), ids);
                    }
                }
            }

            // After any delete request the import-all-local flag is cleared and persisted, then
            // logged to show the stored value.
            GlobalSettings config = MyIDsApplication.getMainConfig().getSettings();
            config.setImportedAllLocalContactsLocal(false);
            config.saveSettings();
            SecureLog.info(TAG, "Import all contact source state: " + config.isImportedAllLocalContacts());

            // The activity closes right after the request is started; it does not wait for
            // deletion to finish.
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so SelectionHandler can call it; it does nothing while no view is attached.
     */
    private static void updateSelectedCount(int count) {
        if (selectedCountView != null) {
            selectedCountView.setText("(" + count + ")");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SecureLog.debug(TAG, "Item at position " + position + " clicked.");
        // The cast requires the clicked row's tag to be a Long contact id.
        adapter.toggleSelection((Long) view.getTag());
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the filter after every edit, so each keystroke restarts the query.
     */
    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            applySearchFilter();
        }

    };

    /**
     * restartLoader drops the previous load so onCreateLoader runs again with the new text; the
     * adapter is kept, so its selection is not reset here, unlike initContactLoader.
     */
    private void applySearchFilter() {
        searchQuery = searchInput.getText().toString();
        getLoaderManager().restartLoader(ALL_NATIVE_CONTACTS_LOADER_ID, null, this);
    }

    /**
     * The search button re-applies whatever text is already in the box.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSearch:
                applySearchFilter();
                break;
        }
    }

    private void initContactLoader() {
        // Maps the id, name and thumbnail columns to the row's tag, name and picture views in that
        // order.
        String[] fromColumns = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        int[] toViews = {R.id.tvTag, R.id.tvName, R.id.ivPicture};

        adapter = new DeleteContactAdapter(getActivity(),
                R.layout.fragment_select_native_contact_item, null, fromColumns, toViews, 0, handler);

        listView.setAdapter(adapter);

        // An existing, non-reset loader is restarted so its data reaches the new adapter;
        // otherwise initLoader creates it and calls onCreateLoader.
        Loader loader = getLoaderManager().getLoader(ALL_NATIVE_CONTACTS_LOADER_ID);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(ALL_NATIVE_CONTACTS_LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(ALL_NATIVE_CONTACTS_LOADER_ID, null, this);
        }
    }

    /**
     * Performs the same steps as initContactLoader: new adapter with an empty selection, then
     * restart or init of the loader.
     */
    private void reloadContactLoader() {
        String[] fromColumns = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        int[] toViews = {R.id.tvTag, R.id.tvName, R.id.ivPicture};

        adapter = new DeleteContactAdapter(getActivity(),
                R.layout.fragment_select_native_contact_item, null, fromColumns, toViews, 0, handler);

        listView.setAdapter(adapter);

        Loader loader = getLoaderManager().getLoader(ALL_NATIVE_CONTACTS_LOADER_ID);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(ALL_NATIVE_CONTACTS_LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(ALL_NATIVE_CONTACTS_LOADER_ID, null, this);
        }
    }


    /**
     * Builds an SQL fragment for the caller to put after a column name, e.g. ids {3, 7} give " IN
     * (3,7)" in HashSet order; returns null when nothing is selected.
     */
    public String buildSelectedIdsClause() {
        HashSet<Long> selectedIds = adapter.getSelectedIds();
        if (selectedIds.size() == 0) return null;

        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");
        int i = 0;
        for (Long id : selectedIds) {
            if (i != 0) sb.append(",");
            sb.append(id);
            i++;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] cols = {ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.DISPLAY_NAME};

        String selection = null;
        String[] selArgs = null;

        // Exchange contacts in online or hybrid mode also exclude rows whose locally_added is 2;
        // all values go in as bind arguments.
        if ((MyIDsApplication.getMainConfig().getInitialConfig().isOnlineMode() || MyIDsApplication.getMainConfig().getInitialConfig().isHybridMode()) &&
                MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
            selection = "identity=? AND in_visible_group=? AND locally_added !=?";
            selArgs = new String[]{String.valueOf(identityId), "1", "2"};
        } else {
            selection = "identity=? AND in_visible_group=?";
            selArgs = new String[]{String.valueOf(identityId), "1"};
        }

        // Example: identity 5, non-Exchange case, search "ann" gives "identity=? AND
        // in_visible_group=? AND display_name like ?" with args 5, 1, %ann%; % or _ typed by the
        // user act as wildcards.
        if (!TextUtils.isEmpty(searchQuery)) {
            if (!TextUtils.isEmpty(selection)) selection += " AND ";
            selection += ContactsContract.Contacts.DISPLAY_NAME + " like ?";
            String[] baseArgs = selArgs;
            selArgs = Arrays.copyOf(baseArgs, baseArgs.length + 1);
            selArgs[baseArgs.length] = "%" + searchQuery + "%";
        }

        Uri uri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
        if (!PermissionsUtil.hasContactsPermissions(MyIDsApplication.getContext())) {
            uri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
        }

        // Case-insensitive ordering by display name.
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE";

        return new CursorLoader(getActivity(), uri, cols,
                selection, selArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        SecureLog.info(TAG, "onLoadFinished");
        progressBar.setVisibility(View.GONE);

        // Null or empty results hide the list, show the not-found text and remove both select-all
        // and the delete item.
        if (data == null || data.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.no_contacts_found);
            selectAllButton.setEnabled(false);
            selectAllButton.setVisibility(View.GONE);
            if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // Select-all is hidden during a search, so it can only be used on the unfiltered list.
            if(!TextUtils.isEmpty(searchQuery)){
                selectAllButton.setEnabled(false);
                selectAllButton.setVisibility(View.GONE);
            }else {
                selectAllButton.setVisibility(View.VISIBLE);
                selectAllButton.setEnabled(true);
            }

            if (deleteMenuItem != null) deleteMenuItem.setVisible(true);
        }

        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Handles messages from the adapter,
     * and updates the selected count shown in the fragment
     */
    public static class SelectionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MSG_UPDATE_COUNT) {
                updateSelectedCount(msg.arg2);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
