/*
 * Dumps rows from the app's content providers, the platform contacts provider and the secure
 * preference store to logcat for debugging. A tap on one of the 26 listed labels takes the URIs at
 * the same index and passes each to dumpUri, which queries the provider and prints each row
 * through cursorToString and appendCursorRows. One URI is a marker that dumpUri sends to
 * dumpPreferences instead of querying.
 */
package com.sydera.myids.ui.debug.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.provider.MessagesContentProvider;
import com.sydera.myids.provider.CallsContentProvider;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.GeoServerContentProvider;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.provider.RelationshipsContentProvider;
import com.sydera.myids.provider.SchedulesContentProvider;
import com.sydera.myids.provider.ScratchContentProvider;
import com.sydera.myids.provider.blocklist.BlockCallersContentProvider;
import com.sydera.myids.util.PreferenceStore;

import app.log.SecureLog;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public class DebugDatabaseFragment extends MAMFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "DumpDB";

    /**
     * Maps the codes returned by Cursor.getType to labels for the dump; the static block at the
     * end of the class fills it.
     */
    private static HashMap<Integer, String> TYPE_NAMES = new HashMap<>();
    /**
     * Each label must line up with the same index in tableUris, since onItemClick reads both
     * arrays with the tapped position.
     */
    private final String[] tableNames = {
            "Visible Contacts",
            "Contacts Data - Phones",
            "Contacts Data - Email",
            "Contacts Data - Addresses",
            "All Contacts", "All Contact Data",
            "Blocked-Contacts",
            "Contact Data - Names", "Calls",
            "Call Groups ", "Messages",
            "Identities", "Schedules", "Relationships",
            "Identity Contacts",
            "VVM Greetings",
            "VVM Messages", "GeoServers",
            "Native Contacts",
            "Native Raw Contacts", "Native Raw Contacts Entity",
            "Native Contact - Phones", "Native Contact - Email", "Native Contact - Groups", "Global Settings ", "Scratch Data"
    };

    // Pseudo URI that selects the shared preferences dump instead of a content provider query
    private static final String SHARED_PREF_URI = "file:///tmp/shared_pref.txt";

    /**
     * One row of URIs per label, in the same order and with the same count of 26. The "Messages"
     * row holds the threads URI and then the messages URI, so one tap dumps both under one
     * heading; the "Global Settings " row holds the parsed SHARED_PREF_URI marker.
     */
    private final Uri[][] tableUris = {
            {ContactsContentProvider.ContactsUris.CONTACTS_URI},
            {ContactsContentProvider.ContactsUris.PHONES_URI},
            {ContactsContentProvider.ContactsUris.EMAILS_URI},
            {ContactsContentProvider.ContactsUris.ADDRESSES_URI},
            {ContactsContentProvider.ContactsUris.ANY_VISIBILITY_URI}, {ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI}, {BlockCallersContentProvider.BlockCallersContract.CONTENT_URI}, {ContactsContentProvider.ContactsUris.NAMES_URI}, {CallsContentProvider.CallsUris.CALLS_URI}, {CallsContentProvider.CallsUris.CALL_GROUPS_URI}, {MessagesContentProvider.MessageUris.threadsUri, MessagesContentProvider.MessageUris.messagesUri}, {IdentitiesContentProvider.IdentitiesContract.identitiesUri}, {SchedulesContentProvider.SchedulesContract.CONTENT_URI}, {RelationshipsContentProvider.RelationshipsContract.relationshipsUri}, {ContactsContentProvider.ContactsUris.IDENTITY_CONTACT_URI}, {VVMContentProvider.UriContract.GREETING_URI}, {VVMContentProvider.UriContract.MESSAGE_URI}, {GeoServerContentProvider.GeoServerUris.GEOSERVER_URI},
            {ContactsContract.Contacts.CONTENT_URI}, {ContactsContract.RawContacts.CONTENT_URI}, {ContactsContract.RawContactsEntity.CONTENT_URI}, {ContactsContract.CommonDataKinds.Phone.CONTENT_URI}, {ContactsContract.CommonDataKinds.Email.CONTENT_URI}, {ContactsContract.Groups.CONTENT_URI}, {Uri.parse(SHARED_PREF_URI)}, {ScratchContentProvider.ScratchContract.CONTENT_URI}
    };
    private ListView listView;

    /**
     * Appends only the row the cursor currently points at, headed by its position, as one
     * name=value (type) line per column; the caller moves the cursor.
     */
    public static void appendCursorRows(Cursor data, StringBuilder result) {
        String[] fieldNames = data.getColumnNames();
        int i, len;
        result.append(data.getPosition() + " {\n");
        for (i = 0, len = fieldNames.length; i < len; i += 1) {
            int type = -1;
            String value = "<unprintable>";
            // A column that throws either SQLCipher's or the framework's SQLiteException keeps
            // "<unprintable>"; if getType itself threw, type stays -1, which has no TYPE_NAMES
            // entry, so its label prints as "null".
            try {
                type = data.getType(i);
                value = data.getString(i);
            } catch (SQLiteException | android.database.sqlite.SQLiteException ex) {
            }
            result.append("   " + fieldNames[i] + "=" + value + " (" + TYPE_NAMES.get(type) + ")\n");
        }
        result.append("}\n");
    }

    public static String cursorToString(Cursor cursor) {
        StringBuilder result = new StringBuilder();
        appendCursorRows(cursor, result);
        return result.toString();
    }

    /**
     * Logs a header with the label, then either the preference dump or each row of the query, then
     * a closing rule; a null URI logs nothing.
     */
    public static void dumpUri(Context context, Uri uri, String name) {
        String separator = "--------------------------";
        if (uri != null) {
            Log.d(TAG, separator + " " + name + separator);
            // The marker is matched by its full string, and this path returns before the closing
            // rule is logged.
            if (SHARED_PREF_URI.equals(uri.toString())) {
                dumpPreferences();
                return;
            }
            // A null projection and no selection ask for all columns of all rows; the query goes
            // through the Intune MAM wrapper on the application context's resolver, and a null
            // cursor is skipped.
            Cursor data = MAMContentResolverManagement.query(MyIDsApplication.getContext().getContentResolver(), uri, null, null, null, null);
            if (data != null) {
                while (data.moveToNext()) {
                    Log.d(TAG, cursorToString(data));
                }
                data.close();
            }
            Log.d(TAG, "------------------------------------------------------------------------------");
        }
    }

    /**
     * Logs every entry of the secure preference store as one block of { key="value" }, lines,
     * through SecureLog rather than Log.
     */
    public static void dumpPreferences() {
        Map<String, ?> prefs = PreferenceStore.getSecurePreferences().getAll();
        StringBuilder output = new StringBuilder();
        output.append("{\n");
        for (int i = 0, length = (prefs.keySet().toArray()).length; i < length; i += 1) {
            Object key = prefs.keySet().toArray()[i];
            Object value = prefs.get(key.toString());
            output.append(" { ");
            output.append(key.toString());
            output.append("=\"");
            output.append(value.toString());
            output.append("\" },\n");
        }
        output.append("}\n");
        SecureLog.debug(TAG, output.toString());
    }

    public static DebugDatabaseFragment newInstance() {
        return new DebugDatabaseFragment();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
    }

    /**
     * The cast assumes the host is an AppCompatActivity with a support action bar, which is hidden
     * while this list shows.
     */
    @Override
    public android.view.View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_debug_database, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        listView = (ListView) rootView.findViewById(R.id.db_list);
        TableNameAdapter adapter = new TableNameAdapter(getActivity(), R.layout.debug_list_item, tableNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        Context context = adapterView.getContext();
        String name = tableNames[position];
        // Each URI in the tapped row is dumped in order under the same label.
        for (Uri uri : tableUris[position]) {
            dumpUri(context, uri, name);
        }
    }


    static {
        // Keys 0 to 4 follow the codes Cursor.getType returns, so each column's storage type
        // prints by name.
        TYPE_NAMES.put(0, "<indeterminant>");
        TYPE_NAMES.put(1, "integer");
        TYPE_NAMES.put(2, "float");
        TYPE_NAMES.put(3, "string");
        TYPE_NAMES.put(4, "blob");
    }

    /**
     * Caches a row's label view so a recycled row is not searched again.
     */
    static class ViewHolder {
        TextView tableNameView;
    }

    /**
     * The constructor's context must be an Activity, because getView casts it to get a layout
     * inflater.
     */
    class TableNameAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] items;
        private final int layoutResId;

        public TableNameAdapter(Context context, int layoutResourceId, String[] data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated and its holder stored as the tag; a recycled row reuses that
            // holder, and only the text changes per position.
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.tableNameView = view.findViewById(R.id.debug_table_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String table_name = this.items[position];
            holder.tableNameView.setText(table_name);
            return view;
        }
    }


}
