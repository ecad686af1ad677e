/*
 * Runs the screen where a user manages the callers blocked for one identity. The blocked numbers
 * come from BlockCallersContentProvider through loader 0, and a second loader with id
 * CONTACTS_SEARCH_LOADER feeds a contact search while the user types. Typed numbers and picked
 * contacts collect in pendingNumbers, pendingCount and selectedNumbers, pass through a
 * confirmation dialog and go out through BlockListProclet as a "block" request. Rows selected in
 * the list go out as an "unblock" request. Replies arrive as EventBus events on the main thread
 * and reload the blocked list. onMAMCreate must load identity before setupContactsList runs,
 * because most later steps read it.
 */
package com.sydera.myids.ui.setting.blocklist;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.blocklist.BlockCallersContentProvider;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.AppBarActivity;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.BlockListAdapter;
import app.calllog.adapter.ContactCursorAdapter2;
import app.contacts.events.AddressDetails;
import app.contacts.events.MeetingInfo;
import app.contacts.events.SyncState;
import app.loaders.ContactsCursorLoader;
import app.contact.BlockedContact;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contact.RecordWrapper;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the loader callbacks for both loaders, the picker icon click and the search-result
 * click, so each callback tells its source apart by loader id or view id.
 */
public class IdentityBlockCallersSettings extends SettingActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Log tag, also passed to SearchContactActivity as the activityTag extra.
     */
    private static final String TAG = "IdentityBlockCallersSet";
    LinearLayout blockListLayout;
    EditText enterNumber;
    private BlockListAdapter blockListAdapter;
    private ListView blockContactsList;
    private Identity identity;
    private ActionBar actionBar;
    /**
     * Replaced with a fresh BlockedNumbers for the identity row each time a block dialog is about
     * to show.
     */
    BlockedNumbers blockedNumbers;
    TextView underlineText;
    ImageView picContactIcon;
    /**
     * Device number read from the settings store when the activity object is built;
     * unblockSelected sends this value, while showBlockConfirmation reads it again.
     */
    private String token;
    /**
     * Assigned in onCreateOptionsMenu, so these items are null until the menu is first built.
     */
    MenuItem doneMenuItem;
    MenuItem cancelMenuItem;
    MenuItem unblockMenuItem;
    /**
     * Trimmed text of the number field; createContactsLoader reads it through getFilterText to
     * build the search selection.
     */
    private String filterText;
    /**
     * Chooses the phone lookup in selectContactEntry: ViewUtil.getPhoneNumbersByContactId when
     * true, ViewUtil.getContactPhones otherwise.
     */
    private boolean nativeMode;

    /**
     * blockNumber keeps the current pending selection only when the entered text equals this
     * value, ignoring case.
     */
    String lastQuery;
    /**
     * Numbers waiting for confirmation joined with "|", e.g. "5550100|5550101"; null when nothing
     * is pending.
     */
    String pendingNumbers;


    private ListView autoSearchList;
    private ContactCursorAdapter2 autoSearchAdapter;
    /**
     * Loader id for the contact search; the blocked list uses id 0, and every loader callback
     * compares against this value.
     */
    private static final int CONTACTS_SEARCH_LOADER = 10001;
    /**
     * While true, the search loader is not started and the search list shows a single loading row
     * instead.
     */
    private boolean importing;
    /**
     * Normalized numbers offered in the next confirmation dialog; showBlockConfirmation copies it
     * and handleBlockList clears it after a successful block.
     */
    private ArrayList<String> selectedNumbers;
    private boolean filterEnabled;
    /**
     * True until the first block-list reply arrives or the device is found offline; while true,
     * onMAMResume shows a progress dialog and the unblock menu item only shows a toast.
     */
    private boolean loading;
    /**
     * Appended directly after _ID in the blocked-list selection when non-empty.
     */
    private String extraWhere;
    /**
     * Column of the app's own contacts data, used in the search projection where native contacts
     * use _ID.
     */
    private static final String COLUMN_DID = "_did";
    /**
     * Code of the contacts source, set in setupContactsList and compared with
     * ContactsSource.Native.getCode() to pick the URI, projection and identity clause of the
     * search.
     */
    int contactsSource;


    /**
     * Reads the device number from the settings store as soon as the activity object is created,
     * before any lifecycle callback runs.
     */
    public IdentityBlockCallersSettings() {
        super();
        token = MyIDsApplication.getSettingsStore().getDeviceNumber();
        filterEnabled = false;
        this.extraWhere = "";
        pendingCount = 0;
        selectedNumbers = new ArrayList<>();
        pendingNumbers = null;
        importing = false;
        this.loading = true;
        this.contactsSource = 0;


    }

    private String pendingNumber = null;
    /**
     * Count of numbers in pendingNumbers as passed to showBlockConfirmation; selectContactEntry
     * adds one per new number and blockNumber sets it to 1.
     */
    int pendingCount;
    /**
     * Interrupted on back press when set.
     */
    private Thread workerThread = null;

    /**
     * Returns false whenever contacts permission is already held; otherwise returns true only when
     * the identity's stored source code maps to ContactsSource.Native, and onMAMCreate then asks
     * for permissions instead of building the lists.
     */
    private boolean useNativeContacts() {

        if (PermissionsUtil.hasContactsPermissions(this)) {
            return false;
        }
        ContactsSource source = ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(getIdentityId()));

        return source == ContactsSource.Native;
    }

    /**
     * Turns the number field off when the identity does not allow a blacklist; when it does, the
     * field keeps whatever state it already has.
     */
    private void setEnterNumberEnabled(boolean isEnabled) {
        if (!identity.getAllowBlacklist()) {
            disableEnterNumber();
        }
    }

    private void disableEnterNumber() {
        findViewById(R.id.enter_number).setEnabled(false);
    }

    /**
     * Builds both lists, wires the number field and starts both loaders. It can run from
     * onMAMCreate, onMAMResume or a permission grant, so identity and identity4 must already be
     * loaded.
     */
    private void setupContactsList() {
        // Projection columns and view ids handed to BlockListAdapter; the cursor itself arrives
        // later from loader 0 through onLoadFinished.
        String from[] = new String[]{ContactsContract.Contacts.DISPLAY_NAME, "phone_number", Phone.PHOTO_THUMBNAIL_URI, "phone_type"};
        int to[] = new int[]{R.id.tvName, R.id.ivPicture};
        // Must be set before the search loader is created, because createContactsLoader reads
        // contactsSource.
        contactsSource = identity4.getContactsUseNative();
        blockContactsList = (ListView) findViewById(R.id.block_contacts_list);
        blockContactsList.setAdapter(blockListAdapter);
        autoSearchList = (ListView) findViewById(R.id.cnm_contacts_auto_search_list);
        autoSearchList.setOnItemClickListener(this);
        blockListLayout = (LinearLayout) findViewById(R.id.block_list_layout);
        underlineText = (TextView) findViewById(R.id.underline_layout);
        picContactIcon = (ImageView) findViewById(R.id.pic_contact_icon);
        picContactIcon.setOnClickListener(this);
        LinearLayout e911MsgLayout = (LinearLayout) findViewById(R.id.e911_msg_layout);
        e911MsgLayout.setVisibility(View.GONE);

        // Initialize with an empty adapter.
        blockListAdapter = new BlockListAdapter(this, R.layout.block_list_adapter, null, from, to, 0, false, identity);
        blockContactsList.setAdapter(blockListAdapter);
        // Offline there is no server reply to wait for, so loading is cleared here and onMAMResume
        // shows no progress dialog.
        if (!isNetworkAvailable()) {
            loading = false;
        }
        // Loader 0 loads the blocked rows for this identity; onLoadFinished swaps them into
        // blockListAdapter.
        getLoaderManager().initLoader(0, null, this);
        enterNumber = (EditText) findViewById(R.id.enter_number);
        // Without blacklist permission, both the field and the picker icon are disabled and dimmed
        // to half opacity, and the keyboard is kept hidden.
        if (!identity.getAllowBlacklist()) {
            enterNumber.setEnabled(false);
            enterNumber.setAlpha((float) 0.5);
            picContactIcon.setEnabled(false);
            picContactIcon.setAlpha((float) 0.5);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } else {
            enterNumber.setEnabled(true);

            picContactIcon.setEnabled(true);
        }

        // When the current identity has 24-hour E911 enabled, blocking input is dimmed and
        // disabled and the E911 message replaces the empty-list label; onCreateOptionsMenu applies
        // the same check to the menu.
        Identity tempIdentity = null;
        try {
            if (MyIDsApplication.getCurrentIdentity() != null) {
                tempIdentity = MyIDsApplication.getCurrentIdentity();
                if (tempIdentity.getE911TwentyFourHrsEnable()) {
                    blockContactsList.setAlpha((float) 0.5);
                    enterNumber.setEnabled(false);

                    enterNumber.setAlpha((float) 0.5);
                    picContactIcon.setEnabled(false);

                    picContactIcon.setAlpha((float) 0.5);
                    e911MsgLayout.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    findViewById(R.id.no_numbers_label).setVisibility(View.GONE);


                }

            }
        } catch (Exception e911e) {
            SecureLog.error(TAG, e911e.getMessage());
        } finally {
            // The identity returned by getCurrentIdentity is closed here whether or not the check
            // threw.
            if (tempIdentity != null) {
                tempIdentity.close();
                tempIdentity = null;
            }
        }


        // Each edit restarts the search loader through setFilterText. Non-empty text swaps the
        // blocked list for the search results and hides Cancel and Unblock; empty text swaps back
        // and rebuilds the menu.
        enterNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                IdentityBlockCallersSettings.this.setFilterText(editable.toString().trim());
                if (editable != null && editable.length() > 0) {
                    autoSearchList.setVisibility(View.VISIBLE);
                    blockListLayout.setVisibility(View.GONE);
                    underlineText.setVisibility(View.VISIBLE);
                    cancelMenuItem.setVisible(false);
                    unblockMenuItem.setVisible(false);

                } else {
                    blockListLayout.setVisibility(View.VISIBLE);
                    autoSearchList.setVisibility(View.GONE);
                    underlineText.setVisibility(View.GONE);
                    invalidateOptionsMenu();


                }

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // Touching the results hides the keyboard; returning false lets the list still handle
        // scrolls and clicks.
        autoSearchList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                hideKeyboard(IdentityBlockCallersSettings.this);
                return false;
            }
        });

        // The IME Done action accepts anything Patterns.PHONE matches, such as "+1 555-0100", and
        // returns blockNumber's result, so the action counts as handled unless blockNumber refused
        // the identity's own number.
        enterNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String editTextNumber = v.getText().toString();

                    if (Patterns.PHONE.matcher(editTextNumber).matches() && !TextUtils.isEmpty(editTextNumber)) {
                        String number = enterNumber.getText().toString().trim();
                        return blockNumber(number);
                    } else {
                        Toast.makeText(IdentityBlockCallersSettings.this, R.string.not_a_valid_phone_number, Toast.LENGTH_SHORT).show();

                    }

                }
                return false;
            }
        });

        // The hardware Enter path accepts digits only: "5550100" passes, while "+1 555-0100" fails
        // isDigitsOnly and nothing is blocked. Returning false lets the key still reach the field.
        enterNumber.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(IdentityBlockCallersSettings.this);
                    if (TextUtils.isDigitsOnly(enterNumber.getText()) && !TextUtils.isEmpty(enterNumber.getText())) {
                        String number = enterNumber.getText().toString().trim();
                        blockNumber(number);
                    }
                }
                return false;
            }
        });

        setEnterNumberEnabled(false);

        // The search adapter is built even while importing; the placeholder then replaces it until
        // onImportProgress reports completion.
        setupSearchList();
        if (importing) {
            showImportingSpinner();
        }

    }

    /**
     * Reloads the blocked list from scratch and clears the adapter's selected ids and checked
     * positions, so no stale selection survives the new cursor.
     */
    private void restartContactsLoader() {
        getLoaderManager().restartLoader(0, null, this);
        blockListAdapter.getSelectedIds().clear();
        blockListAdapter.getCheckedPositions().clear();
    }

    /**
     * Unlike restartContactsLoader, initLoader reuses loader 0 and its current data when it
     * already exists; selections are cleared the same way.
     */
    private void initContactsLoader() {
        getLoaderManager().initLoader(0, null, this);
        blockListAdapter.getSelectedIds().clear();
        blockListAdapter.getCheckedPositions().clear();
    }

    /**
     * Turns a tapped search result into pending numbers. It loads the record by contact id, finds
     * the blocked-contact entry for its phone number, gathers all of that contact's phones and
     * asks for confirmation for the ones not yet blocked.
     */
    private void selectContactEntry(View view, long contactId) {
        GenericContact blockedContact = null;
        RecordWrapper rw = null;
        try {
            rw = RecordWrapper.create();
            // getData4 is tried first and getData1 is the fallback. When both are
            // empty, blockedContact stays null and only the debug line below is logged.
            if (rw.loadById(contactId)) {
                String phoneNumber = rw.getData4();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    SecureLog.info(TAG, "Contact Data4 has phone number with :" + phoneNumber);
                    phoneNumber = rw.getData4();
                    blockedContact = ContactsUtil.getBlockedContact(phoneNumber, identity.getRowId());

                } else {
                    SecureLog.info(TAG, "Contact number is null for Data4 , try with Data1");
                    phoneNumber = rw.getData1();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        SecureLog.info(TAG, "Contact number is null for Data1");

                    } else {
                        SecureLog.info(TAG, "Contact Data1 has phone number with: " + phoneNumber);
                        phoneNumber = rw.getData1();
                        blockedContact = ContactsUtil.getBlockedContact(phoneNumber, identity.getRowId());

                    }

                }

                if (blockedContact != null) {
                    // Setting the nickname also fires the text watcher, which restarts the search
                    // with that text.
                    enterNumber.setText(blockedContact.getNickname());

                    List<PhoneNumberEntry> phoneNumberEntries;
                    if (nativeMode) {
                        phoneNumberEntries = ViewUtil.getPhoneNumbersByContactId(this, blockedContact.getContactId());
                    } else {
                        phoneNumberEntries = ViewUtil.getContactPhones(this, blockedContact.getContactId());
                    }
                    if (phoneNumberEntries != null && phoneNumberEntries.size() > 0) {
                        // The previous selection is dropped, so the dialog covers only this
                        // contact's numbers.
                        selectedNumbers.clear();
                        for (PhoneNumberEntry phoneNumberEntry : phoneNumberEntries) {
                            if (!TextUtils.isEmpty(phoneNumberEntry.getNumber())) {
                                String trimedNumber = phoneNumberEntry.getNumber().trim();
                                // contains is a substring test: with identity number "5550100",
                                // the entry "15550100" is refused too, and the whole selection is
                                // abandoned.
                                if (trimedNumber.contains(identity.getNumber())) {
                                    Toast.makeText(this.context,
                                            String.format(this.context.getResources().getString(R.string.block_same_identity_number),
                                                    this.context.getResources().getString(R.string.app_name)),
                                            Toast.LENGTH_SHORT).show();
                                    pendingNumbers = null;
                                    return;
                                } else {
                                    // Numbers already blocked for this identity are skipped. For
                                    // two new numbers, starting from null, pendingCount grows by 2
                                    // and pendingNumbers becomes "A|B", each part being the
                                    // normalized number with non-digits stripped.
                                    if (!new BlockedContact().isBlocked(trimedNumber, getIdentity4().getRowId())) {
                                        trimedNumber = E164NumberUtils.normalizeNumber(trimedNumber);
                                        selectedNumbers.add(trimedNumber);
                                        pendingCount++;
                                        pendingNumbers = (pendingNumbers == null) ? TypeUtils.stripNonDigits(trimedNumber) : pendingNumbers + "|" + TypeUtils.stripNonDigits(trimedNumber);
                                    }
                                }
                            }
                        }
                    }

                    // With no new number, the field is cleared and a toast says the contact is
                    // already blocked; finishPendingBlock shows a dialog only when pendingNumbers
                    // is non-null.
                    if (selectedNumbers.isEmpty()) {
                        enterNumber.setText("");
                        AlertUtil.displayToast(getResources().getString(R.string.contact_already_blocked_msg));

                    }
                    finishPendingBlock(true, pendingNumbers);


                } else {
                    SecureLog.debug(TAG, "Conatct doesn't exist.");
                }

            }
        } catch (Exception e) {
            // Any failure is logged and the method ends; the finally block closes the record and
            // the blocked-contact object either way.
            SecureLog.error(TAG, "selectContactEntry exception : " + e.getMessage());

        } finally {
            if (blockedContact != null) {
                blockedContact.close();
                blockedContact = null;
            }
            if (rw != null) {
                rw.close();
                rw = null;
            }
        }

    }

    /**
     * Picks the alternative display-name column when the identity sorts by last name, builds a
     * ContactCursorAdapter2 for the search list, and starts or restarts the search loader unless
     * contacts are importing.
     */
    private void setupSearchList() {
        String contactDisplayName = "display_name";
        boolean isAlt = false;

        if (this.identity4.getContactsDisplayOrderMethod()
                == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) {
            contactDisplayName = "display_name_alt";
            isAlt = true;
        }

        // we need a ContentProvider projection that maps to our layout fields.
        String from[] = new String[]{
                BaseColumns._ID,        // _ID
                contactDisplayName,    // name
                Phone.PHOTO_THUMBNAIL_URI, // photo
                Phone.NUMBER,           // number
                Phone.TYPE              // type
        };
        int to[] = new int[]{
                R.id.tvTag,
                R.id.tvName,
                R.id.ivPicture,
                R.id.tvNumber,
                R.id.tvType
        };
        autoSearchAdapter = new ContactCursorAdapter2(this, R.layout.fragment_select_contact_item,
                null, from, to, 0, false, isAlt, identity4, true);
        autoSearchList.setAdapter(autoSearchAdapter);

        // if no filter text is entered, this will show ALL the contacts as default behaviour
        if (!importing) {
            Loader<Object> loader = getLoaderManager().getLoader(CONTACTS_SEARCH_LOADER);
            // restartLoader is used when a live loader exists, so the new adapter gets fresh data;
            // initLoader covers the first run and a reset loader.
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(CONTACTS_SEARCH_LOADER, null, this);
            } else {
                getLoaderManager().initLoader(CONTACTS_SEARCH_LOADER, null, this);
            }
        }
    }

    /**
     * Destroys the search loader so no cursor replaces the placeholder, then shows a one-row list
     * with the loading text; onImportProgress puts the real adapter back.
     */
    private void showImportingSpinner() {
        SecureLog.info(TAG, "Contacts still importing");
        getLoaderManager().destroyLoader(CONTACTS_SEARCH_LOADER);
        String[] values = new String[]{
                getResources().getString(R.string.dialer_loading_contacts)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);
        autoSearchList.setAdapter(adapter);
    }

    private boolean blockNumber(String enteredNumber) {
        if (identity.getAllowBlacklist()) {
            // New text starts a fresh selection: the number is normalized into pendingNumbers and
            // pendingCount becomes 1. Text equal to lastQuery keeps what was pending.
            if (!enteredNumber.equalsIgnoreCase(lastQuery)) {
                selectedNumbers.clear();
                pendingNumbers = enteredNumber;
                pendingNumbers = E164NumberUtils.normalizeNumber(enteredNumber);
                pendingCount = 1;

            }
            // Same substring rule as in selectContactEntry; returning false leaves the IME Done
            // action unhandled.
            if (pendingNumbers.contains(identity.getNumber())) {
                Toast.makeText(this.context,
                        String.format(this.context.getResources().getString(R.string.block_same_identity_number),
                                this.context.getResources().getString(R.string.app_name)),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // If the identity has not blocked the number yet, it is added to selectedNumbers and
            // the dialog opens; otherwise a toast says it is already blocked. Either way
            // pendingNumbers is cleared afterwards.
            if (!new BlockedContact().isBlocked(pendingNumbers, getIdentity4().getRowId())) {
                pendingNumbers = E164NumberUtils.normalizeNumber(pendingNumbers);
                selectedNumbers.add(pendingNumbers);
                showBlockConfirmation(pendingNumbers, pendingCount);
                blockedNumbers = new BlockedNumbers(identity.getRowId());
            } else {
                AlertUtil.displayToast(getResources().getString(R.string.contact_already_blocked_msg));
            }

            pendingNumbers = null;
        }
        // Returns true even when the identity does not allow a blacklist and nothing happened.
        return true;
    }

    /**
     * Joins the phone numbers of the selected blocked rows with "|", deleting each row it loads
     * from local storage as it goes; rows that fail to load or throw are skipped. Numbers keep
     * their stored form, unlike getSelectedNumbers: ids [3, 7] holding "+1 555-0100" and "5550101"
     * give "+1 555-0100|5550101".
     */
    private String collectSelectedNumbers() {
        List<Long> numbers = blockListAdapter.getSelectedIds();
        StringBuilder builder = new StringBuilder();
        for (long rowid : numbers) {
            BlockedContact blockedContact = new BlockedContact();
            try {
                if (blockedContact.loadById(rowid)) {
                    String phoneNumber = blockedContact.getPhoneNumber();
                    builder.append(phoneNumber);
                    builder.append("|");
                    blockedContact.deleteById(blockedContact.getRowId());

                }
            } catch (Exception e) {

            } finally {
                blockedContact.close();
                blockedContact = null;
            }
        }
        String blkListItems = builder.toString();
        blkListItems = blkListItems.substring(0, blkListItems.length() - 1);
        SecureLog.error("blkListItems", "" + blkListItems);
        return blkListItems;
    }

    /**
     * Enables or disables the unblock item and recolors its title: light grey when off, otherwise
     * black on the dark theme and white on the light one, matching the toolbar title color set in
     * onMAMCreate.
     */
    private void setUnblockEnabled(final boolean isEnabled) {

        if (unblockMenuItem != null) {
            unblockMenuItem.setEnabled(isEnabled);
            SpannableString s = new SpannableString(unblockMenuItem.getTitle());
            if (!TextUtils.isEmpty(s)) {
                if (!isEnabled) {
                    s.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
                } else {
                    if (ThemeUtils.isDarkTheme()) {
                        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);

                    } else {
                        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    }
                }
            }
            unblockMenuItem.setTitle(s);
        }
    }

    /**
     * Builds the unblock payload from the selected rows without deleting them; numbers are reduced
     * to digits, so rows "+1 555-0100" and "555 0101" give "15550100|5550101". Returns null when
     * nothing is selected.
     */
    private String getSelectedNumbers() {
        String blkListItems = null;
        if (blockListAdapter.getSelectedIds().size() > 0) {
            List<Long> numbers = blockListAdapter.getSelectedIds();
            StringBuilder builder = new StringBuilder();
            for (long rowid : numbers) {
                BlockedContact blockedContact = new BlockedContact();
                try {
                    if (blockedContact.loadById(rowid)) {
                        String phoneNumber = blockedContact.getPhoneNumber();
                        builder.append(TypeUtils.stripNonDigits(phoneNumber));
                        builder.append("|");
                    }
                } catch (Exception e) {

                } finally {
                    blockedContact.close();
                    blockedContact = null;
                }
            }
            String tempString = builder.toString();
            // When no selected row loads, the result stays null; otherwise the trailing separator
            // is cut.
            if (tempString.length() > 0) {
                blkListItems = tempString.substring(0, tempString.length() - 1);
            }
            SecureLog.error("blkListItems", "" + blkListItems);

        }
        return blkListItems;

    }

    /**
     * Returns the row ids of the selected entries that still exist, for the unblock request.
     *
     * @return list of the row ids to unblock
     */
    private ArrayList getSelectedIdStrings() {
        ArrayList<String> rows = new ArrayList<String>();
        if (blockListAdapter.getSelectedIds().size() > 0) {
            List<Long> numbers = blockListAdapter.getSelectedIds();
            for (long rowid : numbers) {
                BlockedContact blockedContact = new BlockedContact();
                try {
                    if (blockedContact.loadById(rowid)) {
                        String rowID = String.valueOf(rowid);
                        rows.add(rowID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    blockedContact.close();
                    blockedContact = null;
                }
            }
        }
        return rows;

    }

    /**
     * Commits the pending numbers, if any, by asking the user to confirm the block.
     *
     * @param bCommit not used
     */
    private void finishPendingBlock(boolean bCommit, String refinedNumber) {
        if (pendingNumbers != null) {
            // The dialog offers the current selectedNumbers; pendingNumbers is cleared right
            // after, so a second call does nothing until new numbers are gathered.
            blockedNumbers = new BlockedNumbers(identity.getRowId());

            showBlockConfirmation(pendingNumbers, pendingCount);
            pendingNumbers = null;
        }
    }


    /**
     * Hides the soft keyboard using the window token of the currently focused view.
     */
    public static void hideKeyboard(AppBarActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Reads the connectivity state held by ConnectivityReceiver and logs it; blocking, unblocking
     * and the initial loading flag depend on it.
     */
    private boolean isNetworkAvailable() {
        boolean connected = ConnectivityReceiver.isConnected();
        SecureLog.info(TAG, "Network connection status: " + connected);
        return connected;
    }


    /**
     * Stores the text and restarts the search loader so createContactsLoader rebuilds its
     * selection from it; runs on every edit of the number field.
     */
    protected void setFilterText(String text) {
        filterText = text;

        SecureLog.debug(TAG, "onFilterResults(): " + text);
        getLoaderManager().restartLoader(CONTACTS_SEARCH_LOADER, null, this);
    }


    /**
     * Both loaders report here: the search cursor goes to the autocomplete adapter, any other id
     * to the blocked list. Outside selection mode the menu is rebuilt so the unblock item reflects
     * the current blocked count.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (loader.getId() == CONTACTS_SEARCH_LOADER) {
            autoSearchAdapter.swapCursor(cursor);

        } else {
            blockListAdapter.swapCursor(cursor);
            if (!blockListAdapter.isSelectable()) {
                invalidateOptionsMenu();

            }

        }

    }

    /**
     * Forces a reloading of the contacts
     */
    public void reloadContacts() {
        // Only the search loader is restarted; the blocked list is left as it is.
        getLoaderManager().restartLoader(CONTACTS_SEARCH_LOADER, null, this);
    }

    /**
     * Handles server replies to block-list requests: street "0" takes the success path, zip names
     * the operation and country the action. Any reply ends the loading state and closes the
     * progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails blockList) {
        SecureLog.debug(TAG, "Handle BlockLists");
        this.loading = false;
        AlertUtil.cancelProgressDialog();
        if (TextUtils.equals(blockList.street, "0")) {
            // A fetch reply starts loader 0 if it does not exist yet; the restart below then
            // reloads it and clears selections in every success case.
            if (blockList.zip.equalsIgnoreCase("GetBlockCallerList")) {
                SecureLog.debug(TAG, "--- Handle BlockLists -- GET_BLOCK_CALLERS-");
                getLoaderManager().initLoader(0, null, this);
            } else if (blockList.zip.equalsIgnoreCase("AddToBlockCallerList")) {
                // After a successful block, the numbers that were offered are cleared, ready for
                // the next selection.
                if (blockList.country.equalsIgnoreCase("block")) {
                    selectedNumbers.clear();

                }

            }
            restartContactsLoader();

        } else {
            // On failure, a fetch reply still starts loader 0 so local rows show, and a toast
            // reports the failure.
            if (blockList.zip.equalsIgnoreCase("GetBlockCallerList")) {
                SecureLog.debug(TAG, "--- Handle BlockLists -- GET_BLOCK_CALLERS-");
                getLoaderManager().initLoader(0, null, this);
            }
            AlertUtil.displayToast(getString(R.string.block_unblock_number_fail));
        }
    }

    /**
     * Builds the search loader: with filterEnabled it delegates to ContactsCursorLoader; otherwise
     * it queries native Data or the app's contacts URI, by number or by name depending on the
     * text. Any exception returns null, and the temporary Identity is closed in every case.
     */
    Loader<Cursor> createContactsLoader() {
        String filter = null;
        Identity identity = new Identity();
        try {
            filter = getFilterText();
            if (filterEnabled) {

                return ContactsCursorLoader.create(MyIDsApplication.getContext(), filter, filterEnabled);
            }
            identity.loadById(identity4.getRowId());
            // A display order value of 2 selects the alternative name column for the shown name;
            // the sort method value below picks the NOCASE sort column the same way.
            String contactName = identity.getContactsDisplayOrderMethod() == 2 ? "display_name_alt" : "display_name";


            final String projectionFields[];

            // Note: in case of Native Contacts, the projection uses _ID instead of _DID
            if (contactsSource == ContactsSource.Native.getCode()) {
                projectionFields = new String[]{
                        BaseColumns._ID,
                        contactName,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                        BaseColumns._ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP


                };
            } else {
                projectionFields = new String[]{
                        BaseColumns._ID,
                        contactName,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                        COLUMN_DID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP


                };
            }
            String contactSort = identity.getContactsSortMethod() == 2 ? "display_name_alt COLLATE NOCASE"
                    : "display_name COLLATE NOCASE";
            Uri contactUri = ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;
            // Native contacts use ContactsContract.Data; otherwise the app provider's data URI is
            // used, and each selection also gets a clause limiting rows to this identity.
            if (contactsSource == ContactsSource.Native.getCode()) {

                contactUri = ContactsContract.Data.CONTENT_URI;
            }
            String selections;
            String[] selectionArgs;


            // Text made of an optional + and digits, optional spaces, then digits and dashes, such
            // as "+1 555-0100", counts as a number search; "John" fails and falls through to the
            // name search, since matches() needs the whole text to fit.
            if (filter != null && filter.matches("^[+\\d]*[\\s]*[\\d\\-\\d]*") && filter.length() > 0) {
                selections = "((" + contactName + " NOTNULL) " + "AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?) " + "AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +

                        ((contactsSource != ContactsSource.Native.getCode()) ? " AND (identity=" + this.identity4.getRowId() + ")" : "") +
                        " AND (REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Phone.DATA4 + ",' ',''),'-','') LIKE ? OR " +
                        "REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ',''), '-', '') LIKE ?) " +
                        "AND (" + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP + "= ?))";


                // Spaces and dashes are removed from DATA4 and NUMBER in SQL and from the filter,
                // so "555-01" becomes "%55501%" and matches stored "555 0100" or "+15550100".
                selectionArgs = new String[]{
                        "1",
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "%" + filter.replaceAll("[\\s-]", "") + "%",
                        "%" + filter.replaceAll("[\\s-]", "") + "%",
                        "1"

                };
            } else if (filter != null && filter.length() > 0) {
                // Any other non-empty text searches DISPLAY_NAME with LIKE "%text%", so "ann"
                // finds "Joanne"; SQLite LIKE ignores case for ASCII letters.
                selections = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) " + "AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?) AND (" + contactName + " != '' ) AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +
                        ((contactsSource != ContactsSource.Native.getCode()) ? " AND (identity=" + this.identity4.getRowId() + ")" : "") +

                        " AND (" + ContactsContract.Contacts.DISPLAY_NAME + " like ? ) " + "AND (" + ContactsContract.CommonDataKinds.Contactables.IN_VISIBLE_GROUP +
                        "= ?))";
                selectionArgs = new String[]{

                        "1",
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "%" + filter + "%",
                        "1"

                };
            } else {
                // Empty or null text lists every visible contact that has a phone number and a
                // non-empty name.
                selections = "((" + contactName + " NOTNULL) " + "AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?) AND (" + contactName + " != '' ) AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?)" +
                        ((contactsSource != ContactsSource.Native.getCode()) ? " AND (identity=" + this.identity4.getRowId() + ")" : "") +

                        " AND (" + ContactsContract.Contacts.IN_VISIBLE_GROUP
                        + "= ?))";

                selectionArgs = new String[]{

                        "1",

                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "1"


                };
            }
            return new CursorLoader(this, contactUri, projectionFields, selections,
                    selectionArgs, contactSort);
        } catch (final Exception e) {
            // A null return leaves the search adapter without a cursor.
            return null;
        } finally {
            identity.close();
        }
    }

    /**
     * Sends the digit-only numbers of the selected rows, with their row ids from
     * getSelectedIdStrings, as an "unblock" request; nothing is sent when no selected row loads or
     * when offline. The list refreshes when handleBlockList gets the reply.
     */
    public void unblockSelected(String blkListItems) {
        blkListItems = getSelectedNumbers();
        if (blkListItems != null && isNetworkAvailable()) {
            BlockListProclet.startSetBlockListForId(identity.getNumber(), identity.getSipPassword(), token, "unblock",
                    blkListItems, identity.getRowId(), this.getSelectedIdStrings());

        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(MeetingInfo alertEvent) {
        AlertUtil.displayToast(alertEvent.location);
    }


    @Override
    public void onBackPressed() {
        // Interrupts the worker thread, when one is set, before leaving the screen.
        if (workerThread != null) {
            workerThread.interrupt();
        }
        super.onBackPressed();
    }

    /**
     * Opens the contact search when the contact picker icon is clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pic_contact_icon) {
            // The search screen is opened with startActivity, so requestCode 2222 travels only as
            // an extra, along with the identity row and this screen's TAG.
            Intent intent = new Intent(this, SearchContactActivity.class);
            intent.putExtra("requestCode", 2222);
            intent.putExtra("identityId", identity.getRowId());
            intent.putExtra("activityTag", TAG);
            this.startActivity(intent);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        // The search id goes to createContactsLoader; any other id builds the blocked-list loader
        // over BlockCallersContentProvider, limited to this identity's row.
        if (CONTACTS_SEARCH_LOADER == id) {
            return createContactsLoader();
        } else {
            String[] args = {"" + identity.getRowId()};
            String whereIdentity = "_identity=?";
            // extraWhere is appended straight after _ID, so it has to start with an operator: " IN
            // (3,7)" gives "_identity=? AND _id IN (3,7)".
            if (!TextUtils.isEmpty(extraWhere)) {
                whereIdentity += " AND " + BaseColumns._ID + extraWhere;
            }
            return new CursorLoader(this, BlockCallersContentProvider.BlockCallersContract.CONTENT_URI,
                    BlockedContact.PROJECTION_COLUMNS, whereIdentity, args, null);
        }
    }


    /**
     * Sets item visibility from the list mode: in selection mode, Done shows once something is
     * selected and Cancel shows otherwise; outside it, Unblock shows only when the identity has
     * blocked numbers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.identity_block_callers_menu, menu);
        unblockMenuItem = menu.findItem(R.id.unblock_contact);
        doneMenuItem = menu.findItem(R.id.done);
        cancelMenuItem = menu.findItem(R.id.cancel);
        if (blockListAdapter != null && blockListAdapter.isSelectable()) {
            if (blockListAdapter.getSelectedIds().size() > 0) {
                unblockMenuItem.setVisible(false);

                doneMenuItem.setVisible(true);
            } else {
                unblockMenuItem.setVisible(false);

                doneMenuItem.setVisible(false);
                cancelMenuItem.setVisible(true);


            }


        } else {
            if (BlockedNumbers.countFor(identity.getRowId()) > 0) {
                unblockMenuItem.setVisible(true);
                doneMenuItem.setVisible(false);
            } else {
                unblockMenuItem.setVisible(false);
                doneMenuItem.setVisible(false);
                cancelMenuItem.setVisible(false);

            }
        }
        if (enterNumber != null && !enterNumber.getText().toString().isEmpty()) {

            setEnterNumberEnabled(true);
        } else {
            setEnterNumberEnabled(false);
        }

        // A 24-hour E911 identity gets all three items disabled and the unblock title greyed.
        Identity tempIdentity = null;
        try {
            if (MyIDsApplication.getCurrentIdentity() != null) {
                tempIdentity = MyIDsApplication.getCurrentIdentity();
                if (tempIdentity.getE911TwentyFourHrsEnable()) {
                    unblockMenuItem.setEnabled(false);
                    doneMenuItem.setEnabled(false);
                    cancelMenuItem.setEnabled(false);
                    setUnblockEnabled(false);
                }

            }
        } catch (Exception e911e) {
            SecureLog.error(TAG, e911e.getMessage());
        } finally {
            if (tempIdentity != null) {
                tempIdentity.close();
                tempIdentity = null;
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportProgress(final SyncState importEvent) {
        SecureLog.debug(TAG, "onImportProgress() - total: " + importEvent.lastSync + "   count: " + importEvent.nextSync);
        if (importing) {
            SecureLog.debug(TAG, "onImportProgress() - Import starting...");
            importing = true;
            showImportingSpinner();
        }

        if (importEvent.enabled) {
            importing = false;
            SecureLog.debug(TAG, "onImportProgress() - DONE.  Refreshing spinner.");
            autoSearchList.setOnItemClickListener(this);
            autoSearchList.setAdapter(autoSearchAdapter);
            setupSearchList();
        }

    }

    /**
     * Listens for when the search results list, is clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard(this);
        // The row's tag carries the contact id as a Long; the cast unboxes it and throws if a row
        // holds no such tag.
        selectContactEntry(view, (long) view.getTag());


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == CONTACTS_SEARCH_LOADER) {
            autoSearchAdapter.swapCursor(null);
        } else {
            blockListAdapter.swapCursor(null);
        }


    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        identity = getIdentity4();
        SecureLog.info(TAG, "Identity Number: " + identity.getNumber());
        setContentView(R.layout.identity_block_callers_settings_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable backBtn = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);
            if (backBtn != null) {
                toolbar.setNavigationIcon(backBtn);
            }
            // Black title on the dark theme and white otherwise, the same colors setUnblockEnabled
            // uses.
            toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            actionBar.setTitle(R.string.identity_block_callers_title);
            actionBar.show();
        }
        if (useNativeContacts()) {
            ContactsPermissions.requestPermissions(this);
        } else {
            setupContactsList();
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (blockListAdapter == null) {
            if (PermissionsUtil.hasContactsPermissions(this)) {
                setupContactsList();
            }
        }
        if (loading) {
            AlertUtil.showE911LookupProgress(this, getResources().getString(R.string.message_loading_blocked_number));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String cmdActionID;
        switch (item.getItemId()) {
            // Done sends the selected rows as an unblock request and leaves selection mode; the
            // list refreshes when the reply arrives.
            case R.id.done:
                cmdActionID = getResources().getString(R.string.unblock);
                unblockSelected(cmdActionID);
                blockListAdapter.setSelectable(false);
                return true;
            // Cancel leaves selection mode and reloads the list, which also clears the selected
            // ids.
            case R.id.cancel:
                blockListAdapter.setSelectable(false);
                item.setVisible(true);
                restartContactsLoader();
                cancelMenuItem.setVisible(false);
                return true;
            // Unblock is refused with a toast until loading is cleared; otherwise the list enters
            // selection mode, and loader 0 is reused with its selections cleared.
            case R.id.unblock_contact:

                if (loading) {
                    SecureLog.info(TAG, "Blocked numbers are still loading from the server");
                    Toast.makeText(this, getResources().getString(R.string.message_loading_blocked_number),
                            Toast.LENGTH_SHORT).show();
                } else {
                    blockListAdapter.setSelectable(true);
                    item.setVisible(false);
                    initContactsLoader();
                    cancelMenuItem.setVisible(true);
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsUtil.REQUEST_CONTACTS) {
            if (PermissionsUtil.allGranted(grantResults)) {
                setupContactsList();
                SecureLog.info(TAG, "onRequestPermissionsResult Success");
            } else {
                PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (enterNumber != null)
            enterNumber.setText("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blockListAdapter != null) {
            blockListAdapter.setSelectable(false);
        }
    }

    /**
     * Asks the user to confirm blocking number, which is a "|"-joined list for picked contacts. On
     * confirm, a remaining quota of zero shows a list-full toast; otherwise, when online, the
     * field is cleared and a "block" request goes out with the copied numbers. Confirming while
     * offline sends nothing.
     */
    public void showBlockConfirmation(final String number, final int count) {
        final String token = MyIDsApplication.getSettingsStore().getDeviceNumber();
        // The numbers this dialog asks about: the reply to an earlier block clears selectedNumbers.
        final ArrayList<String> numbers = new ArrayList<>(selectedNumbers);
        final AlertDialog.Builder getOTPBuilder = new AlertDialog.Builder(this);
        getOTPBuilder.setTitle(getResources().getString(R.string.block_contacts_questions));
        getOTPBuilder.setMessage(R.string.block_list_msg);
        getOTPBuilder.setCancelable(false);
        getOTPBuilder.setPositiveButton(R.string.block_contact, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard(IdentityBlockCallersSettings.this);
                SecureLog.info(TAG, "Yeah, block/unblock selected number(s)");
                int remainingQuota = BlockedNumbers.getRemainingQuota(identity.getRowId());
                if (remainingQuota != 0) {
                    if (isNetworkAvailable()) {

                        enterNumber.setText("");
                        // selectedNumbers is cleared when a successful "block" reply arrives in
                        // handleBlockList.
                        BlockListProclet.startSetBlockListForId(identity.getNumber(), identity.getSipPassword(), token, "block", number,
                                identity.getRowId(), numbers);
                    }
                } else {
                    Toast.makeText(IdentityBlockCallersSettings.this, getResources().getString(R.string.block_list_size),
                            Toast.LENGTH_LONG).show();
                }
            }

        });

        // Cancelling only logs; pendingNumbers is already cleared by the caller and
        // selectedNumbers keeps its entries until the next selection resets it.
        getOTPBuilder.setNegativeButton(R.string.CANCEL,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SecureLog.info(TAG, "Don't block/unblock selected number");
                    }
                });

        final AlertDialog alert = getOTPBuilder.create();
        alert.show();
    }

    /**
     * Returns the label of the first call-handling phone entry for the contact, or "" when there
     * are none.
     */
    public String getContactNumber(long contactid, String identityDid) {
        List<PhoneNumberEntry> contactPhoneNumbers = ViewUtil.getCallHandlingContacts(MyIDsApplication.getContext(), contactid, this.identity);

        if (contactPhoneNumbers != null && contactPhoneNumbers.size() > 0) {
            return contactPhoneNumbers.get(0).getLabel();

        }
        return "";
    }

    protected String getFilterText() {
        return filterText;
    }
}
