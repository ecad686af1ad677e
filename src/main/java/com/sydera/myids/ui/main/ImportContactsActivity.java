/*
 * Lets the user pick contacts and hand them to the importer or the synchronizer. On create it
 * registers on EventBus and starts ContactNotListTask. A TextHolder event supplies an exclusion
 * clause and starts loader 10002. A WorkerHolder event supplies the thread that is interrupted on
 * back or stop. Loaded rows fill a SelectContactAdapter, and typing in the search box restarts the
 * loader with a name filter. The import menu item splits the adapter's selected set on a
 * background thread into ids already recorded for the current identity and new ones, starts
 * ContactSynchronizer or ContactImporter for each group, and finishes with the selection count as
 * the result code.
 */
package com.sydera.myids.ui.main;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.ContactImporter;
import com.sydera.myids.service.actions.ContactNotListTask;
import com.sydera.myids.service.actions.ContactSynchronizer;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.SelectContactAdapter;
import app.contacts.events.TextHolder;
import app.contacts.events.WorkerHolder;
import app.permission.PermissionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportContactsActivity extends MoviusAppCompactActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        View.OnClickListener, TextWatcher
{
    /**
     * _ID is read in onLoadFinished; DISPLAY_NAME and PHOTO_THUMBNAIL_URI are bound to the row
     * views through fromColumns.
     */
    private static final String PROJECTION[] = {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_THUMBNAIL_URI
    };
    private static final String TAG = "ImportContactsActivity";
    /**
     * CountHandler compares this against msg.arg1, not msg.what, and takes the count from
     * msg.arg2.
     */
    public static final int SELECTED_COUNT_MSG = 301;

    private boolean         allSelected;
    private EditText        searchView;
    private Button          clearButton;
    private Button          selectAllButton;
    private MenuItem        importMenuItem;
    private ListView        listView;
    private TextView        emptyView;
    private ProgressBar     progressBar;
    private SelectContactAdapter    adapter;
    private String          filter = null;
    /**
     * Null until a WorkerHolder event arrives; onBackPressed and onStop interrupt it when it is
     * set.
     */
    private Thread          workerThread = null;
    /**
     * Appended directly after the _ID column name in the selection, so its text must continue the
     * SQL expression from there. It is not escaped. When empty, no extra condition is added.
     */
    private String          exclusion = "";
    /**
     * Static so the static CountHandler can reach it; each onMAMCreate replaces it with the view
     * of the newest instance.
     */
    private static TextView selectedCountView;

    /**
     * Base-class settings and the no-action-bar theme are stored here; the theme is applied later
     * in onMAMCreate.
     */
    public ImportContactsActivity()
    {
        allSelected = false;
        setSubtitleEnabled(false);
        profileIconEnabled = false;
        setContentLayoutId(R.layout.activity_import);

        theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * Also true when the adapter is empty, because both counts are 0.
     */
    private boolean isAllSelected()
    {
        if (adapter.getCount() == adapter.getSelectedCount())
            return true;

        return false;
    }

    private boolean hasSelection()
    {
        if (adapter.getSelectedPositions().size() > 0)
            return true;

        return false;
    }

    /**
     * Runs on the import worker thread. It collects the sync4 values of this identity's rows in
     * the app's contacts provider; importSelected treats these as the ids already imported. The
     * identity is fetched lazily on first use. A null or empty cursor yields an empty set.
     */
    private HashSet<Integer> getImportedIds(Context context)
    {
        HashSet<Integer> ids = new HashSet<>();

        if (identity == null)
            identity = getIdentity();

        Cursor imported = MAMContentResolverManagement.query(context.getContentResolver(),
                ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI,
                new String[] { "sync4", "contact_last_updated_timestamp" },
                "sync4 NOTNULL AND identity=?",
                new String[] { String.valueOf(identity.getId()) },
                null );
        if (imported != null && imported.moveToFirst())
        {
            do
            {
                Integer id = imported.getInt(imported.getColumnIndex("sync4"));
                if (id != null)
                {
                    ids.add(id);
                }
            } while(imported.moveToNext());
        }
        if (imported != null)
        {
            imported.close();
        }

        return ids;
    }

    /**
     * Queries device contacts whose _ID is in the entries and maps each id to its last-updated
     * time. Below API 18 that column is not requested, so the current time is stored instead. Ids
     * missing from the result get no map entry.
     */
    private HashMap<Integer, Long> loadContactTimestamps(Context context, HashSet<ContactEntry> entries)
    {
        int     sdkVersion = Build.VERSION.SDK_INT;
        HashMap<Integer, Long> contactTimeStamps = new HashMap<>();
        int     values[] = new int[entries.size()];
        int     i = 0;

        for (ContactEntry entry : entries)
        {
            values[i++] = entry.contactId;
        }

        // For example, entries with ids 5 and 9 give the selection "_id IN(5,9)".
        String selection = Contacts._ID + " IN(" + joinIds(values) + ")";

        Cursor  data;
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            data = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI,
                    new String[] { Contacts._ID, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP }, selection, null, null);
        }
        else
        {
            data = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI,
                    new String[] { Contacts._ID}, selection, null, null);
        }
        if (data != null && data.moveToFirst())
        {
            do
            {
                contactTimeStamps.put(data.getInt(data.getColumnIndex(Contacts._ID)),
                        sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? data.getLong(data.getColumnIndex(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)) : System.currentTimeMillis());
            }while(data.moveToNext());
        }
        if (data != null)
        {
            data.close();
        }

        return contactTimeStamps;
    }

    /**
     * For example, {3, 7, 12} gives "3,7,12"; an empty array gives "".
     */
    private String  joinIds(int []values)
    {
        String      ids = new String();

        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                ids += ",";
            }
            ids += values[i];
        }
        return ids;
    }

    /**
     * The selected set is read on the calling thread, and the worker thread reads it later. The
     * return value is the selection size, produced before any import work runs. For example, with
     * {4, 8, 15} selected and {8} already imported, 8 is synced and 4 and 15 are imported. Both
     * services receive MyIDsApplication's active identity id, while getImportedIds filters by this
     * activity's identity.
     */
    private int importSelected(Context ctx)
    {
        final Context context = ctx;
        final HashSet<Integer> selectedIds = adapter.getSelectedPositions();

        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HashSet<Integer> importedIds = getImportedIds(context);
                HashSet<Integer> updateIds = new HashSet<>();
                HashSet<Integer> addIds = new HashSet<>();

                // With an empty selection the thread exits without starting either service.
                if (selectedIds.size() > 0)
                {
                    for (Integer id : selectedIds)
                    {
                        if (importedIds.contains(id))
                        {
                            updateIds.add(id);
                        }
                        else
                        {
                            addIds.add(id);
                        }
                    }

                    if (addIds.size() > 0)
                    {
                        int values[] = new int[addIds.size()];
                        int i = 0;
                        for (Integer id : addIds)
                        {
                            values[i++] = id;
                        }
                        ContactImporter.startImport(context, String.valueOf(MyIDsApplication.getActiveIdentityId()), values);
                    }
                    if (updateIds.size() > 0)
                    {
                        int values[] = new int[updateIds.size()];
                        int i = 0;
                        for (Integer id : updateIds)
                        {
                            values[i++] = id;
                        }
                        ContactSynchronizer.startSync(context, String.valueOf(MyIDsApplication.getActiveIdentityId()), values);
                    }
                }
            }
        });
        worker.start();

        return selectedIds.size();
    }

    /**
     * Restores the controls that onLoadFinished hides or disables for an empty result.
     * importMenuItem is null until the user first taps import, so its visibility is left alone
     * before then.
     */
    private void showList()
    {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        clearButton.setEnabled(true);
        searchView.setEnabled(true);
        selectAllButton.setEnabled(true);
        if (importMenuItem != null)
            importMenuItem.setVisible(true);
    }

    /**
     * Called only from CountHandler; the handler is created in onMAMCreate, so it runs on the main
     * thread that owns the view.
     */
    private static void updateSelectedCount(int count)
    {
        selectedCountView.setText("(" + count + ")");
    }

    private class ContactEntry
    {
        public int      contactId;
        public  long    timestamp;

        public ContactEntry(int id, long tstamp)
        {
            timestamp = tstamp;
            contactId = id;
        }
    }

    /**
     * Keeps an entry only if the contact still exists and its last-updated time is not later than
     * the entry's timestamp. For example, a stored 1000 with a contact time of 900 is kept, while
     * 1200 is dropped.
     */
    private List<Integer> getUpdatedContactIds(Context context, HashSet<ContactEntry> entries)
    {
        List<Integer> contacts = new ArrayList<>();
        HashMap<Integer, Long> importedContactTimeStamps = loadContactTimestamps(context, entries);

        for (ContactEntry entry : entries)
        {
            if (importedContactTimeStamps.containsKey(entry.contactId) && importedContactTimeStamps.get(entry.contactId) <= entry.timestamp)
            {
                contacts.add(entry.contactId);
            }
        }
        return contacts;
    }

    private void updateSelectAllText()
    {
        // The label names what the next tap does: "select none" while everything is selected.
        selectAllButton.setText(allSelected ? R.string.import_select_none : R.string.import_select_all);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        clearButton.setEnabled(!TextUtils.isEmpty(filter));

        // 10002 is the only loader id this activity starts; results from any other id are ignored.
        if (loader.getId() == 10002)
        {
            // No contacts found: show the empty view instead of the list
            if (data == null || data.getCount() == 0)
            {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.no_contacts_found);
                selectAllButton.setEnabled(false);
                if (importMenuItem != null)
                    importMenuItem.setVisible(false);
            }
            else
            {
                // Every _ID in the result is marked preselected in the adapter. The cursor is then
                // rewound so the adapter starts from the first row.
                HashSet<Integer> contactIds = new HashSet<>();

                if (data != null & data.moveToFirst())
                {
                    do
                    {
                        contactIds.add(data.getInt(data.getColumnIndex(Contacts._ID)));
                    } while (data.moveToNext());
                    data.moveToFirst();
                }

                adapter.setPreselected(contactIds);

                showList();
            }
            // Swapped in both branches, so an empty result also replaces the previous list.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        filter = s.toString();
        // restartLoader rather than initLoader, because initLoader would keep the existing loader
        // and its old selection.
        this.getLoaderManager().restartLoader(10002, null, this);

        clearButton.setEnabled(!TextUtils.isEmpty(filter));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onBackPressed()
    {
        // Stops the thread delivered through WorkerHolder when the user leaves with back.
        if (workerThread != null)
        {
            workerThread.interrupt();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnClear)
        {
            searchView.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactExclusionsThread(WorkerHolder holder)
    {
        // Delivered on the main thread, the same thread that reads workerThread in onBackPressed
        // and onStop.
        workerThread = holder.worker;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data)
    {
        Loader<Cursor>  loader;
        Uri uri =  Contacts.CONTENT_URI;

        // Without contacts permission, the app's own ContactsContentProvider is queried instead of
        // device contacts.
        if (!PermissionsUtil.hasContactsPermissions(this))
            uri = ContactsContentProvider.ContactsUris.CONTACTS_URI;

        String selection;
        // sqlEscapeString quotes the pattern, so a filter of "ann" gives "in_visible_group=1 AND
        // display_name like '%ann%'". Without a filter, only visible contacts with a non-null name
        // are kept.
        if (!TextUtils.isEmpty(filter))
            selection = Contacts.IN_VISIBLE_GROUP + "=1" + " AND " + Contacts.DISPLAY_NAME + " like "
                    + DatabaseUtils.sqlEscapeString("%" + filter + "%");
        else
            selection = Contacts.IN_VISIBLE_GROUP + "=1" + " AND " + Contacts.DISPLAY_NAME + " IS NOT NULL";

        SecureLog.info(TAG, "import exclusion: " + exclusion);
        if (!TextUtils.isEmpty(exclusion))
            selection += " AND " + Contacts._ID + exclusion;

        SecureLog.infoRedacted(TAG, "onCreateLoader()- selection: " + selection);

        // Rows are sorted by display name.
        loader = new CursorLoader(this,
                uri,
                PROJECTION,
                selection,
                null,
                Contacts.DISPLAY_NAME);

        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_import, menu);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExclusions(TextHolder holder)
    {
        exclusion = holder.text;

        // The loader is first started here rather than in onMAMCreate, so its first query already
        // includes the exclusion. If loader 10002 already exists, initLoader keeps it instead of
        // rebuilding the query.
        getLoaderManager().initLoader(10002, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only rows tagged with an Integer toggle; after each toggle, the select-all state and
        // label are recomputed from the adapter counts.
        if (view.getTag() != null)
        {
            adapter.toggleSelection((Integer)view.getTag());
            allSelected = isAllSelected();
            updateSelectAllText();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);

        // The theme is locked and applied right after super, before any view is looked up.
        setThemeLocked(true);
        setTheme(theme);

        if (toolbar != null)
        {
            updateNavigationIcon();
            toolbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            setSupportActionBar(toolbar);
            int titleColor = ThemeUtils.getTextColor(this, getTheme());
            toolbar.setTitleTextColor(titleColor);
            toolbar.setTitle(getResources().getString(R.string.import_contacts));
        }

        emptyView = findViewById(R.id.cnm_no_contacts);
        progressBar = findViewById(R.id.cnm_progress);
        searchView = findViewById(R.id.etSearch);
        searchView.addTextChangedListener(this);
        clearButton = findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);
        selectAllButton = findViewById(R.id.tvSelectAll);
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!allSelected)
                {
                    adapter.selectAll();
                    allSelected = true;
                }
                else
                {
                    adapter.clearSelection();
                    allSelected = false;
                }
                updateSelectAllText();
                adapter.notifyDataSetChanged();
            }
        });
        selectedCountView = findViewById(R.id.tvSelectedNumber);

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns =  {Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI};
        int[] toViews = {R.id.tvName, R.id.ivPicture};

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it in onLoadFinished()
        adapter = new SelectContactAdapter(this,
                R.layout.import_contact_item,
                null,
                fromColumns,
                toViews,
                0,
                new CountHandler());

        listView = findViewById(R.id.lvImport);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Returning false for every column leaves all binding to SimpleCursorAdapter's default
        // handling.
        adapter.setViewBinder(new ContactViewBinder());

        // This loading state stays until loader 10002 finishes, and that loader starts only once a
        // TextHolder event arrives.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.loading_wait);
        listView.setVisibility(View.GONE);
        // Registering first means a TextHolder or WorkerHolder event posted after this point
        // reaches this activity.
        EventBus.getDefault().register(this);
        ContactNotListTask.start();
    }

    public static class CountHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.arg1 == SELECTED_COUNT_MSG)
            {
                updateSelectedCount(msg.arg2);
            }
            else
            {
                super.handleMessage(msg);
            }
        }
    }

    private class ContactViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
            return false;
        }
    }
    @Override
    public void onMAMDestroy()
    {
        // Unregistering keeps EventBus from holding this destroyed activity and delivering events
        // to it.
        super.onMAMDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_import:

                // Kept so that showList and onLoadFinished can later show or hide the item.
                importMenuItem = item;

                if (hasSelection())
                {
                    // Disabling the item stops a second tap from starting another import before
                    // the activity finishes.
                    item.setEnabled(false);
                    // The result code is the number of selected entries, for example 3 when three
                    // contacts are picked.
                    setResult(importSelected(this));
                    Toast.makeText(this, R.string.importing_contacts_please_wait, Toast.LENGTH_LONG).show();
                    if (!isFinishing())
                        finish();
                }
                else
                {
                    Toast.makeText(this, R.string.no_contact_selected, Toast.LENGTH_SHORT).show();
                }

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1130)
        {
            // When the request with code 1130 completes, the loader is rebuilt so onCreateLoader
            // can pick its URI from the current permission state.
            getLoaderManager().restartLoader(10002, null, this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The worker thread is also interrupted whenever the activity leaves the screen, not only
        // on back.
        if (workerThread != null)
            workerThread.interrupt();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    protected void updateNavigationIcon()
    {
        if (toolbar != null)
        {
            // If the themed attribute gives no drawable, the current navigation icon is kept.
            Drawable   drawable = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if (drawable != null)
                toolbar.setNavigationIcon(drawable);
        }
    }
}
