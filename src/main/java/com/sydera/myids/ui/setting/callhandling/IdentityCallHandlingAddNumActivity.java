/*
 * Lets the user type a phone number or pick one from a filtered contacts list, checks it, and
 * sends it to the current identity's extension list. onMAMCreate sets up the toolbar and loads the
 * identity. It then either asks for contacts permission or calls initViews, which wires the search
 * field, list and loader 10001. Typing restarts that loader through setFilterText, and
 * onCreateLoader builds the query from the current filter. Tapping a row or pressing Done passes
 * the number to addNumber, which runs the checks and starts AddBcCallExtNumberHandler. EventBus
 * SyncState events switch the list between an import placeholder and the contacts adapter.
 */
package com.sydera.myids.ui.setting.callhandling;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.AddBcCallExtNumberHandler;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.blocklist.SearchContactActivity;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids_vvm.sms.Utils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.country.CountryInfo;
import app.calllog.adapter.ContactCursorAdapter2;
import app.contacts.events.SyncState;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.contact.Identity;
import app.contact.ContactExtension;
import app.contact.RecordWrapper;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityCallHandlingAddNumActivity extends SettingActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener {
    private final static String TAG = "IdentityCallHandlingAddNumActivity";
    /**
     * Read from the settings store in initViews and cleared by onImportProgress; while true,
     * setupContactsLoader starts no loader and onLoadFinished leaves the empty-result branch
     * alone.
     */
    private boolean isImporting  = false;

    /**
     * Holds the identity's contacts-source code; onCreateLoader compares it with
     * ContactsSource.Native to pick the content URI, the key column and whether to filter by
     * identity.
     */
    int contactsMode = 0;
    private ListView contactsList;
    private ActionBar actionBar;
    private EditText searchField;
    /**
     * Null until the user first types; afterTextChanged stores the trimmed text here and
     * onCreateLoader reads it back through getFilterText.
     */
    private String filterText = null;
    private ContactCursorAdapter2 contactsAdapter;
    private TextView noContactsView;
    Identity settings;

    /**
     * Gson parses the identity's stored extension list into ContactExtension objects, and if that
     * gives null or an empty list the number counts as new. Both sides have "+" removed and are
     * compared ignoring case, so stored "+15551234" matches a new "15551234" and the method
     * returns true on the first match. The items are read back through the "iteam" key that
     * toItemJson writes.
     */
    private boolean isNumberInExtensionList(String number) {
        String str = settings.getExtensionsSequentialNumbers();
        Type type = new TypeToken<List<ContactExtension>>() {}.getType();
        List<ContactExtension> arrLst = new Gson().fromJson(str, type);
        if (arrLst == null || arrLst.size() <= 0) {
            return false;
        }
        if (number.contains("+")) {
            number = number.replace("+", "");
        }
        if (arrLst != null) {
            JSONArray positionJArray = toItemJsonArray(arrLst);
            for (int i =0; i < positionJArray.length(); i++) {
                String extensionNumber = "";
                try {
                    // If reading the item throws, extensionNumber stays at its empty start value
                    // and the comparison below still runs with it.
                    extensionNumber = positionJArray.getJSONObject(i).getString("iteam");
                    if (extensionNumber.contains("+")) {
                        extensionNumber = extensionNumber.replace("+", "");
                    }
                    SecureLog.info(TAG, "Extension list number: " + extensionNumber);
                    SecureLog.info(TAG, "Adding new number: " + number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (extensionNumber.equalsIgnoreCase(number)) {
                    SecureLog.info(TAG, "Extension number is already added");
                    return true;
                } else {
                    SecureLog.info(TAG, "Extension number is not added");
                }
            }
        }
        return false;
    }

    /**
     * Converts an extension to a JSON object holding its position and item
     * @param extension the extension to convert
     * @return Json object, or null if it could not be built
     */
    private JSONObject toPositionJson(ContactExtension extension) {
        JSONObject posObj = new JSONObject();
        try {
            posObj.put("position", extension.getPosition());
            // The key "iteam" is spelled the same in toItemJson and in the reader in
            // isNumberInExtensionList; changing one without the others breaks the duplicate check.
            posObj.put("iteam", (extension.getItem()));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return posObj;
    }

    /**
     * To return Extension number item object
     * @param extension the extension to convert
     * @return Json object holding only the item, or null if it could not be built
     */
    private JSONObject toItemJson(ContactExtension extension) {
        JSONObject posObj = new JSONObject();
        try {
            // Writes only the item, under the same "iteam" key that isNumberInExtensionList reads.
            posObj.put("iteam", extension.getItem());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return posObj;
    }

    /**
     * To Convert the Position JSON Array from List<ContactExtension> list
     * @param extensions the extensions to convert
     * @return Json Array of position and item objects
     */
    private JSONArray toPositionJsonArray(List<ContactExtension> extensions) {
        JSONArray posArr = new JSONArray();
        for(ContactExtension extension : extensions ){
            posArr.put(toPositionJson(extension));
        }
        return posArr;
    }

    /**
     * Builds one item-only object per extension, in list order, for the duplicate check. Any
     * exception is logged, and the array built so far is returned rather than thrown.
     */
    private JSONArray toItemJsonArray(List<ContactExtension> extensions) {
        JSONArray posArr = new JSONArray();
        try {
            for(ContactExtension extension : extensions ){
                posArr.put(toItemJson(extension));
            }
        } catch(Exception e) {
            SecureLog.info(TAG, ""+e.getMessage());
        }
        return posArr;
    }
    // returns true if native contacts are used but the contacts permission is not granted
    private boolean isNativeContactsMode() {
        return !PermissionsUtil.hasContactsPermissions(this)
                && ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(getIdentityId())) == ContactsSource.Native;
    }

    /**
     * Needs settings to be set already, as onMAMCreate does before calling it. The import flag is
     * read first so that setupContactsLoader, called further down, knows whether to start the
     * loader.
     */
    private void initViews() {
        isImporting = MyIDsApplication.getSettingsStore().isImportInProgress(settings.getRowId());
        contactsMode = settings.getContactsUseNative();
        contactsList = (ListView) findViewById(R.id.cnm_contacts_auto_search_list);
        contactsList.setOnItemClickListener(this);
        noContactsView = (TextView) findViewById(R.id.cnm_no_contacts);
        View constactScreen = findViewById(R.id.cnm_contact_screen);
        constactScreen.setOnClickListener(this);
        settings.getContactsDisplayOrderMethod();
        ContactSortOrder.SORT_BY_LAST_NAME.getValue();

        searchField = (EditText) findViewById(R.id.cnm_search_contacts);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each text change restarts the loader with the trimmed text as the filter.
                setFilterText(editable.toString().trim());
                // The results list is shown only while the field has text, so an empty search
                // shows no contacts.
                contactsList.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    String number = textView.getText().toString();
                    // Any letter anywhere in the text blocks the add, so "555-1234" is sent to
                    // addNumber but "abc1" is not; finish runs after addNumber whatever addNumber
                    // decided.
                    if(!number.matches("(?s).*[a-zA-Z]+.*") && !TextUtils.isEmpty(number)) {
                        addNumber(number);
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });

        setupContactsLoader();

        if (isImporting) {
            showContactsImporting();
        }

        // Hides the soft keyboard whenever the list is touched, so scrolling results is not
        // covered by it; returning false keeps the list's own touch handling.
        contactsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager ipm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (ipm != null)
                    ipm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Binds the adapter columns to the row views and starts the contacts query. The name column
     * follows the display order: display_name_alt when it equals SORT_BY_LAST_NAME, otherwise
     * display_name.
     */
    private void setupContactsLoader() {
        int sortOrder = settings.getContactsDisplayOrderMethod();
        boolean useAltNames = sortOrder == ContactSortOrder.SORT_BY_LAST_NAME.getValue();
        String columnName = useAltNames ? "display_name_alt" : "display_name";
        // the column names to bind ...
        String[] fromColumns = {
                "_id",
                columnName,
                "photo_thumb_uri",
                "data1",
                "data2",

        };

        // ... to these views
        int[] toViews = {
                R.id.tvTag,
                R.id.tvName,
                R.id.ivPicture,
                R.id.tvNumber,
                R.id.tvType
        };

        // The adapter starts with no cursor; onLoadFinished swaps in the query result.
        contactsAdapter = new ContactCursorAdapter2(this, R.layout.fragment_select_contact_item, null, fromColumns, toViews, 0, false, useAltNames, settings, true);

        contactsList.setAdapter(contactsAdapter);

        // While contacts import, no query starts and showContactsImporting shows a placeholder
        // instead.
        if (!isImporting) {
            Loader<Object> loader = getLoaderManager().getLoader(10001);
            // An existing, not-reset loader is restarted so it queries again with the current
            // filter; otherwise a new one is created under the same id 10001 that setFilterText
            // and showContactsImporting use.
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(10001, null, this);
            } else {
                getLoaderManager().initLoader(10001, null, this);
            }
        }
    }

    private void showContactsImporting() {
        SecureLog.info(TAG, "Contacts still importing");
        // Stops the contacts query and replaces the list adapter with a single loading-message
        // row; onImportProgress puts contactsAdapter back once import finishes.
        getLoaderManager().destroyLoader(10001);

        String message = getResources().getString(R.string.dialer_loading_contacts);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, new String[]{message});
        contactsList.setAdapter(adapter);
    }

    public void addNumberToExtensions(String newNumber, String myNumber) {
        // Null or blank numbers are ignored silently. A missing network only shows a toast;
        // otherwise the request carries the identity number, the device number, the SIP password
        // and the new number.
        if(newNumber!= null && newNumber.trim().length() > 0) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(this, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
                SecureLog.info(TAG, "There is no network connection , please check n/w connection");
            } else {
                SecureLog.info(TAG, "Number is adding to extension list");
                AddBcCallExtNumberHandler.start(settings.getNumber(), myNumber, settings.getSipPassword(), newNumber);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Opens SearchContactActivity with request code 1111, the identity row id and this
        // screen's tag; the reply arrives in onMAMActivityResult.
        if (view.getId() == R.id.cnm_contact_screen) {
            SecureLog.info(TAG, "Contact button clicked");
            Intent intent = new Intent(this, SearchContactActivity.class);
            intent.putExtra("requestCode", 1111);   // this will be returned with the request code
            intent.putExtra("identityId", settings.getRowId());
            intent.putExtra("activityTag", TAG);
            startActivityForResult(intent, 1111);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        SecureLog.info(TAG, "Loader is creating the contacts");
        // Builds a CursorLoader over phone rows with a name, and narrows them by the current
        // filter text.
        String filterText = getFilterText();
        String nameColumn = settings.getContactsDisplayOrderMethod() == 2 ?
                "display_name_alt" : "display_name";

        // use the _did (device id) as the primary key for non-native contacts and _id for Native
        String[] projection = new String[]{
                "_id",
                nameColumn,
                "photo_thumb_uri",
                (contactsMode != ContactsSource.Native.getCode()) ? "_did" : "_id",
                "contact_id",
                "data1",
                "data2",
                "data3",
                "in_visible_group",
        };

        // Sorting is case-insensitive and uses the alternate name when the sort method is 2,
        // independently of which name column is displayed.
        String sortOrder = settings.getContactsSortMethod() == 2
                ? "display_name_alt COLLATE NOCASE"
                : "display_name COLLATE NOCASE";

        Uri contentUri = ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;
        // Native mode queries the platform ContactsContract Data table; every other mode queries
        // the app's own contacts provider.
        if(contactsMode == ContactsSource.Native.getCode()) {
            contentUri = ContactsContract.Data.CONTENT_URI;
        }
        String whereClause;
        String[] whereParam;
        // filterText is used for the contacts filter ...
        if(filterText != null && (filterText.matches("^[+\\d]*[\\s]*[\\d\\-\\d]*"))
                && filterText.length() > 0) {
            // Numeric-looking filters, for example "+1 555-12", match digits, an optional plus,
            // spaces and dashes, and search the normalized number (data4) or the raw number
            // (data1). The ? placeholders take their values from whereParam in order:
            // has_phone_number, mimetype, the two LIKE patterns, then in_visible_group, so both
            // must change together. Non-native mode adds the identity row id directly to the
            // clause.
            whereClause = "((" + nameColumn + " NOTNULL)" +
                    " AND (" + "has_phone_number" + "=?)" +
                    " AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +
                    ((contactsMode != ContactsSource.Native.getCode()) ? " AND (identity=" + settings.getRowId() + ")" :"") +
                    " AND (" + "data4" + " like ?" +
                    " OR " + "data1" + " like ?)" +
                    " AND (" + "in_visible_group" + "= ?))";

            whereParam = new String[]{"1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "%" + filterText + "%", "%" + filterText + "%", "1",};

        }else if (filterText != null && filterText.length() > 0) {
            // Any other non-empty filter, for example "Ann", matches display_name containing the
            // text; this branch has one LIKE placeholder, so whereParam has four values.
            whereClause = "((" + "display_name" + " NOTNULL)" +
                    " AND (" + "has_phone_number" + "=?)" +
                    " AND (" + nameColumn + " != '' )" +
                    " AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +
                    ((contactsMode != ContactsSource.Native.getCode()) ? " AND (identity=" + settings.getRowId() + ")" :"") +
                    " AND (" + "display_name" + " like ? )" +
                    " AND (" + "in_visible_group" + "= ?))";

            whereParam = new String[]{"1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "%" + filterText + "%",  "1",};

        } else {
            // With no filter, every visible phone row with a non-empty name is returned.
            whereClause =  "((" + nameColumn + " NOTNULL)" +
                    " AND (" + "has_phone_number" + "=?)" +
                    " AND (" + nameColumn + " != '' )" +
                    " AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +
                    ((contactsMode != ContactsSource.Native.getCode()) ? " AND (identity=" + settings.getRowId() + ")" :"") +
                    " AND (" + "in_visible_group" + "= ?))";
            whereParam = new String[]{"1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "1",};
        }

        return new CursorLoader(this, contentUri, projection, whereClause, whereParam, sortOrder);
    }

    /**
     * Runs on the main thread, so it can replace adapters directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportProgress(SyncState state) {
        SecureLog.debug(TAG, "onImportProgress() - total: "+state.lastSync+"   count: "+state.nextSync);
        // While an import is in progress, each event shows the loading placeholder again.
        if (isImporting) {
            SecureLog.debug(TAG, "onImportProgress() - Import starting...");
            isImporting = true;
            showContactsImporting();
        }
        // An enabled state ends the import. The click listener and contacts adapter are restored
        // and the loader is started again, because showContactsImporting destroyed it.
        if (state.enabled && contactsList != null) {
            isImporting = false;
            SecureLog.debug(TAG, "onImportProgress() - DONE.  Refreshing spinner.");
            contactsList.setOnItemClickListener(this);
            contactsList.setAdapter(contactsAdapter);
            setupContactsLoader();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The row view's tag holds the record id that the adapter set. The number loaded from that
        // record goes through the same checks as a typed number, and the screen closes only when
        // the record loads.
        Long tag = (Long)view.getTag();

        RecordWrapper record = null;
        try {
            record = RecordWrapper.create();

            if (record.loadById(tag)) {
                String phoneNumber = record.getPhoneNumber();
                SecureLog.info(TAG,"PhoneNumber from contact data: "+ phoneNumber);
                addNumber(phoneNumber);
                finish();
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "onItemClick exception: " + ex.getMessage());
        } finally {
            // The record is closed whether or not loading or adding threw.
            if (record != null)
                record.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops using data the loader is about to release.
        contactsAdapter.swapCursor(null);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);

        // If the result is from select contact screen
        if (requestCode == 1111 && data != null) {
            // this is returned from SearchContactActivity
            String number = data.getStringExtra("selectedContactNumber");
            SecureLog.info(TAG, "Selected Contact Number::: " + number);
            if (number !=null && !number.isEmpty()) {
                // Finish current screen
                finish();
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.add_call_handling_number_layout);
        // The check avoids registering twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // For action bar
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable backArrow = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if (backArrow != null) {
                toolbar.setNavigationIcon(backArrow);
            }
            // The title colour is set against the theme: black on the dark theme and white
            // otherwise.
            toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
            this.setSupportActionBar(toolbar);
            actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                actionBar.setTitle(R.string.addnumber_extension_add_numbers_title);
                actionBar.show();
            }
        }
        // Setting identity
        settings = getIdentity4();
        // When native contacts are in use without permission, initViews is delayed until
        // onRequestPermissionsResult reports a grant.
        if (isNativeContactsMode()) {
            ContactsPermissions.requestPermissions(this);
        } else {
            initViews();
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            SecureLog.info(TAG, "Eventbus is unregistering");
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // searchField stays null until initViews runs, for example while the permission request is
        // pending, so focus and the forced keyboard only apply once views exist.
        if (searchField != null) {
            searchField.requestFocus();
            InputMethodManager lManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a full grant the views are built; any denial is passed to PermissionsUtil to handle.
        if (requestCode == PermissionsUtil.REQUEST_CONTACTS) {
            boolean success = PermissionsUtil.allGranted(grantResults);
            if (success) {
                // continue with the app
                initViews();
                SecureLog.info(TAG, "onRequestPermissionsResult Success");
            } else {
                PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }
        }
    }
    protected String getFilterText() {
        return filterText;
    }

    /**
     * Storing the filter before the restart matters, because onCreateLoader reads it through
     * getFilterText during the restart.
     */
    protected void setFilterText(String filter)
    {
        filterText = filter;
        SecureLog.debug(TAG, "onFilterResults(): "+filter);

        // start the loader again to retrieve the contacts
        getLoaderManager().restartLoader(10001, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        SecureLog.info(TAG, "Contacts loading is finished");
        // Both branches that touch noContactsView set it to GONE. An empty result with no filter,
        // or any result while importing in the first branch, leaves its visibility unchanged.
        if ((data == null || data.getCount() <= 0) && !isImporting) {
            if (filterText != null && !filterText.isEmpty()) {
                noContactsView.setVisibility(View.GONE);
            }
        } else {
            noContactsView.setVisibility(View.GONE);
        }
        // swapCursor returns the old cursor without closing it, so the loader keeps control of
        // cursors it delivered.
        contactsAdapter.swapCursor(data);
    }

    /**
     * Normalizes the number, then rejects it in order: invalid or bare country code, then device
     * number, then identity number, then duplicates. Only a number that passes all four is sent.
     * The three reject branches set a toast shown at the end, while the last branch shows its own
     * toast or sends and returns early.
     */
    public void addNumber(String number) {
        number = E164NumberUtils.normalizeNumber(number);
        int dialerCC = CountryInfo.getCallingCode(E164NumberUtils.getDeviceCountryCode());
        // For example, a device in a country with calling code 1 gives "+1", so entering only "+1"
        // is rejected as invalid.
        String defaultCC = String.format("+%d", dialerCC);
        String deviceNum = MyIDsApplication.getSettingsStore().getDeviceNumber();
        Toast toast;
        // Reject numbers that are not dialable, only the default country code, or contain * or #
        if (!E164NumberUtils.isDialable(number) || number.equalsIgnoreCase(defaultCC) || number.contains("*") || number.contains("#")) {
            SecureLog.info(TAG, "Not a valid phone number");
            toast = Toast.makeText(this, R.string.not_a_valid_phone_number, Toast.LENGTH_SHORT);
        } else if (number.contains(deviceNum) || number.equals(deviceNum)) {
            SecureLog.info(TAG, "The extension number is matching to device number");
            toast = Toast.makeText(this, R.string.callhandling_same_device_number, Toast.LENGTH_SHORT);
        } else if (number.contains(settings.getNumber()) || number.equals(settings.getNumber())) {
            SecureLog.info(TAG, "The extension number matching to identity number");
            toast = Toast.makeText(this, String.format(getResources().
                            getString(R.string.callhandling_same_identity_number),
                    getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT);
        } else {
            if(isNumberInExtensionList(number)) {
                SecureLog.info(TAG, "This is duplicate number we are not allowing to add in list");
                Toast.makeText(this, R.string.extension_duplicate_num_adding, Toast.LENGTH_SHORT).show();
            } else {
                SecureLog.info(TAG,"This is new number add into list");
                addNumberToExtensions(number, deviceNum);
            }
            return;
        }
        toast.show();
    }
}
