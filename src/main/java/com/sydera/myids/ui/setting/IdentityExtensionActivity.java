/*
 * Shows and edits an identity's extension numbers and whether they ring simultaneously or
 * sequentially. It keeps a local JSON copy in the Identity record and syncs each change with a
 * server through action classes. initViews restores the stored list into the RecyclerView and asks
 * the server for the current mode and list. Each request's answer comes back later as an EventBus
 * event, handled on the main thread, that updates the Identity record, the two switches and the
 * list. The extensionNumbers list is shared by the adapter, the JSON helpers and the event
 * handlers. Rows can be dragged only in sequential mode, and a drag makes the submit menu item
 * appear so the new order can be sent.
 */
package com.sydera.myids.ui.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AddBcCallExtNumberHandler;
import com.sydera.myids.service.actions.DeleteBcCallExtNumberAction;
import com.sydera.myids.service.actions.GetBcCallExtNumbersAction;
import com.sydera.myids.service.actions.GetBcCallExtensionStatusAction;
import com.sydera.myids.service.actions.SortBcCallExtNumberTask;
import com.sydera.myids.service.actions.UpdateBroadcastCallExtAction;
import com.sydera.myids.ui.setting.control.touch.ItemMoveListener;
import com.sydera.myids.ui.setting.control.touch.ItemTouchCallback;
import com.sydera.myids.ui.setting.control.touch.SelectableViewHolder;
import com.sydera.myids.ui.setting.control.touch.ViewHolderListener;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.contacts.events.PhoneNumbers;
import app.log.SecureLog;
import app.contacts.events.AddressEntry;
import app.contacts.events.CallRecord;
import app.contacts.events.KeyValue;
import app.contacts.events.NumberSet;
import app.contacts.events.ServerAddress;
import app.contact.ContactExtension;
import app.contact.Identity;
import app.permission.PermissionsUtil;
import app.permission.dialog.ContactsPermissions;
import app.contacts.provider.ContactsSource;
import app.country.CountryInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewHolderListener so the adapter can hand back a row whose handle was touched and
 * have this activity start the drag.
 */
public class IdentityExtensionActivity extends SettingActivity implements ViewHolderListener  {

    private static final String LOG_TAG = "IdentityExtenActivity";
    /**
     * The two switches work as a pair: the listeners below refuse to let both be off, and the
     * checked one mirrors the broadcast-extensions flag of userSettings ("true" selects
     * simultaneous).
     */
    protected SwitchCompat simultaneousSwitch;
    protected Button addNumberButton;
    protected LinearLayout addNumberLayout;
    protected SwitchCompat sequentialSwitch;
    RecyclerView extensionRecyclerView;
    /**
     * Read from the settings store in initViews and sent with every server request; the add dialog
     * also refuses any number that contains it.
     */
    String deviceNumber;
    /**
     * Identity record loaded in onMAMCreate; its broadcast-extensions string and its JSON list of
     * extension numbers are the persisted state this screen reads and writes, always saved back
     * with updateById on its row id.
     */
    private Identity userSettings;
    /**
     * Backing list of the adapter, read through this field on every bind; restoreExtensionNumbers
     * swaps in a new list object only when the stored JSON holds at least one entry.
     */
    private List<ContactExtension> extensionNumbers = new ArrayList<>();
    private ExtensionListAdapter extensionAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set by a drag or by updateMenuState; onMAMPrepareOptionsMenu consumes it, so one true value
     * shows the submit item for a single menu preparation.
     */
    public boolean orderChanged = false;
    private MenuItem submitMenuItem;
    private TextView dragOrderText;
    /**
     * Cap on list length; once the list holds this many entries, updateListVisibility hides the
     * add button.
     */
    private final int maxExtensionNumbers = 20;
    /**
     * True from a successful drag until submitSortOrder sends the order; while true, an
     * updateMenuState(false) call from an event handler keeps an already visible submit item on
     * screen in sequential mode.
     */
    private boolean reorderPending = false;

    /**
     * Builds an array of objects holding only each entry's "iteam" number, which isNumberAdded and
     * indexOfNumber scan; an exception stops the loop and the entries added so far are returned.
     */
    private JSONArray toIteamJsonArray(List<ContactExtension> extensionNumbersList) {
        JSONArray reffileds = new JSONArray();
        try {
            for (ContactExtension item : extensionNumbersList) {
                JSONObject reffiledObject = toIteamJsonObject(item);
                reffileds.put(reffiledObject);
            }
        } catch (Exception exception) {
            SecureLog.info(LOG_TAG, exception.getMessage() + "");
        }

        return reffileds;

    }

    /**
     * True when contacts permission is missing and this identity's contacts setting resolves to
     * the native source; in that case onMAMCreate requests permission instead of building the
     * views.
     */
    private boolean isNativeCallMode() {
        return !PermissionsUtil.hasContactsPermissions(this) &&
                ContactsSource.fromCode(MyIDsApplication.getContactsUseFor(getIdentityId())) ==
                        ContactsSource.Native;
    }

    /**
     * Order matters here: the adapter must exist before restoreExtensionNumbers notifies it, and
     * the stored mode checks a switch before the listeners are attached, so that initial check
     * sends nothing to the server.
     */
    private void initViews() {
        setupRecyclerView();
        restoreExtensionNumbers();

        String broadcastCallingExt = userSettings.getBroadcastExtensions();
        SecureLog.info(LOG_TAG, "BC Calling parallel status: " + broadcastCallingExt);

        // Guarded because initViews can run from onMAMCreate, onMAMResume or the permission
        // result, and EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        simultaneousSwitch = (SwitchCompat) findViewById(R.id.call_simultaneously_switch);
        sequentialSwitch = (SwitchCompat) findViewById(R.id.call_sequentially_switch);
        dragOrderText = (TextView) findViewById(R.id.drag_number_sort_order);
        TextView extensionNumbers = (TextView) findViewById(R.id.extension_numbers);
        addNumberButton = (Button)findViewById(R.id.addnumber_for_sequential);
        addNumberLayout = (LinearLayout)findViewById(R.id.add_new_number_layout);
        deviceNumber = MyIDsApplication.getSettingsStore().getDeviceNumber();
        LinearLayout e911Message =
                (LinearLayout) findViewById(R.id.e911_msg_layout);
        // The emergency notice starts hidden and is shown only when the current identity has the
        // 24-hour emergency flag.
        e911Message.setVisibility(View.GONE);
        LinearLayout mainLayout =
                (LinearLayout) findViewById(R.id.main_layout);
        Identity identity = null;
        try {
            identity = MyIDsApplication.getCurrentIdentity();
            if (identity != null && identity.getE911TwentyFourHrsEnable()) {
                // Disable all the view and show the warning message
                sequentialSwitch.setEnabled(false);
                simultaneousSwitch.setEnabled(false);
                mainLayout.setAlpha(0.5f);
                addNumberLayout.setAlpha(0.5F);
                dragOrderText.setAlpha(0.5F);
                addNumberButton.setEnabled(false);
                extensionNumbers.setAlpha(0.5F);
                extensionRecyclerView.setAlpha(0.5F);
                extensionRecyclerView.setEnabled(false);
                e911Message.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, e.getMessage());
        }finally {
            // The identity returned by getCurrentIdentity is closed whether or not the flag check
            // threw.
            if(null != identity) {
                identity.close();
            }
        }

        // Offline, only a toast is shown: the switches then follow the stored flag and the list
        // follows the stored JSON, with no refresh from the server.
        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.setting_network_not_available,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Both requests answer asynchronously, through getBcCallExtStatusResponce and
            // getBcCallingExtNumbersResponce.
            GetBcCallExtensionStatusAction.startGetExtensionStatus(userSettings.getRowId(), deviceNumber, userSettings.getSipPassword(), "parallel");
            GetBcCallExtNumbersAction.startGetExtNumbers(userSettings.getRowId(), deviceNumber, userSettings.getSipPassword());
        }

        // A stored value of "true" in any case checks the simultaneous switch; null or any other
        // value checks the sequential one. Example: "TRUE" selects simultaneous, while "false" or
        // null selects sequential.
        SwitchCompat switchButton =
                (broadcastCallingExt != null &&
                        broadcastCallingExt.equalsIgnoreCase("true")) ?
                        simultaneousSwitch : sequentialSwitch;
        switchButton.setChecked(true);

        // Checking it first needs a network, otherwise it unchecks itself with a toast. It sends
        // "true" only while the stored flag is "false", so a check made by an event handler after
        // the flag was already stored sends no request.
        simultaneousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SecureLog.info(LOG_TAG, "SimultaneousSwitch status: " + isChecked);
                if (isChecked) {
                    if (!Utils.isNetworkAvailable()) {
                        simultaneousSwitch.setChecked(false);
                        Toast.makeText(IdentityExtensionActivity.this,
                                R.string.setting_network_not_available,
                                Toast.LENGTH_SHORT).show();
                        SecureLog.info(LOG_TAG, "There is no network connection , please check n/w connection");
                    } else {
                        if(userSettings != null && userSettings.getBroadcastExtensions() != null && userSettings.getBroadcastExtensions().equalsIgnoreCase("false")) {
                            updateSimultaneousCall("true");
                        }
                    }
                } else {
                    // Unchecking is undone while the other switch is also off, so both can't end
                    // up off; the recheck re-enters this listener with isChecked true. Unchecking
                    // while the other is on is allowed, and the event handlers rely on that to
                    // flip the pair.
                    if(!sequentialSwitch.isChecked()) {
                        simultaneousSwitch.setChecked(!isChecked);
                    }
                }
            }
        });

        // Mirrors the simultaneous listener: checking it sends "false" only while the stored flag
        // is "true", and unchecking is undone when the simultaneous switch is off too.
        sequentialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SecureLog.info(LOG_TAG, "SequentialSwitch status: " + isChecked);
                if (isChecked) {
                    if (!Utils.isNetworkAvailable()) {
                        sequentialSwitch.setChecked(false);
                        Toast.makeText(IdentityExtensionActivity.this,
                                R.string.setting_network_not_available,
                                Toast.LENGTH_SHORT).show();
                        SecureLog.info(LOG_TAG, "There is no network connection , please check n/w connection");
                    } else {
                        if(userSettings != null && userSettings.getBroadcastExtensions() != null && userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) {
                            updateSimultaneousCall("false");
                        }
                    }
                }else {
                    if(!simultaneousSwitch.isChecked()) {
                        sequentialSwitch.setChecked(!isChecked);
                    }
                }
            }
        });

        // Opens the add-number setting screen for this identity, passing the identity id as a
        // string.
        addNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingUtil.startSettingActivity(IdentityExtensionActivity.this,
                        SettingTemplate.IdentityCallHandlingAddNumber,
                        String.valueOf(getIdentityId()),
                        false);
            }
        });

        // Sets the add button and the drag hint from the restored list and the stored flag.
        updateListVisibility();
    }

    /**
     * Creates the adapter with this activity as its drag listener and attaches an ItemTouchHelper
     * whose callback also receives userSettings; onViewHolderBound later uses itemTouchHelper to
     * start drags.
     */
    private void setupRecyclerView() {
        extensionAdapter = new ExtensionListAdapter(this);
        extensionRecyclerView = (RecyclerView) findViewById(R.id.drag_and_drop_numberslist);
        extensionRecyclerView.setHasFixedSize(true);
        extensionRecyclerView.setAdapter(extensionAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        extensionRecyclerView.setLayoutManager(layoutManager);

        ItemTouchCallback extensionTouchCallback = new ItemTouchCallback(extensionAdapter, userSettings);
        itemTouchHelper  = new ItemTouchHelper(extensionTouchCallback);
        itemTouchHelper.attachToRecyclerView(extensionRecyclerView);

    }

    /**
     * Writes the whole list into userSettings as a JSON string, with position, number, contact
     * name and label for each entry, and stores it by row id; restoreExtensionNumbers parses that
     * string back with Gson. Returns true in every case, including a null list where nothing is
     * written.
     */
    private boolean saveExtensionNumbers() {
        if (extensionNumbers != null) {
            SecureLog.info(LOG_TAG, "Recorded saved into database successfully");
            JSONArray extensinList = toFullJsonArray(extensionNumbers);
            userSettings.setExtensionsSequentialNumbers(extensinList.toString());
            userSettings.updateById(userSettings.getRowId());
        }
        return true;
    }

    /**
     * A null, empty or whitespace-only number is dropped without a message; otherwise the add
     * request goes out only with a network, and its result arrives in
     * getAddBcCallingExtNumberResponce.
     */
    private void addNumberWithNetworkCheck(String number) {
        if (number != null && number.trim().length() > 0) {
            if (!Utils.isNetworkAvailable()) {
                Toast.makeText(IdentityExtensionActivity.this,
                        R.string.setting_network_not_available,
                        Toast.LENGTH_SHORT).show();
                SecureLog.info(LOG_TAG, "There is no network connection , please check n/w connection");
            } else {
                sendAddNumberRequest(number);
            }
        }
    }

    /**
     * Replaces the in-memory list only when the stored string parses to a non-empty list. Null,
     * the literal "false", an empty array or a parse exception all leave the current list as it
     * is, and an exception is only logged.
     */
    private void restoreExtensionNumbers() {
        try {
            String extensionNumbersList = userSettings.getExtensionsSequentialNumbers();
            if (extensionNumbersList != null && !extensionNumbersList.equalsIgnoreCase("false")) {
                Type userType = new TypeToken<List<ContactExtension>>() {}.getType();
                Gson gson = new Gson();
                List<ContactExtension> x = gson.fromJson(extensionNumbersList, userType);
                if (x != null && x.size() > 0) {
                    this.extensionNumbers = x;
                    extensionAdapter.notifyDataSetChanged();
                }
            }
        }catch (Exception exception) {
            SecureLog.error(LOG_TAG,"arrangeSequentialOrderList exception : " + exception.getMessage());
        }

    }

    /**
     * Duplicate check used by the add dialog: every '+' is removed from both the candidate and
     * each stored number before a case-insensitive compare. Example: "+15551230000" matches a
     * stored "15551230000". An entry whose JSON read fails stays "" and matches only an empty
     * candidate.
     */
    private boolean isNumberAdded(String number) {
        if(number.contains("+")){
            number = number.replace("+","");
        }
        if (extensionNumbers != null) {
            JSONArray extensionList = toIteamJsonArray(extensionNumbers);
            for (int i = 0; i < extensionList.length(); i++) {
                String extensionNumber = "";
                try {
                    extensionNumber = extensionList.getJSONObject(i).getString("iteam");
                    if(extensionNumber.contains("+")){
                        extensionNumber = extensionNumber.replace("+","");
                    }
                    SecureLog.info(LOG_TAG, "Extension list number: " + extensionNumber);
                    SecureLog.info(LOG_TAG, "Adding new number: " + number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (extensionNumber.equalsIgnoreCase(number)) {
                    SecureLog.info(LOG_TAG, "Extension number is already added");
                    return true;
                } else {
                    SecureLog.info(LOG_TAG, "Extension number is not added");
                }
            }
        }
        return false;
    }

    /**
     * Finds a number's index in the list. A '+' is prefixed to either side that contains none
     * before comparing. Example: "15551230000" and a stored "+15551230000" both compare as
     * "+15551230000" and return that index. No match returns -1.
     */
    private int indexOfNumber(String number) {
        if(!number.contains("+")){
            number = "+" + number;
        }
        if (extensionNumbers != null) {
            JSONArray extensionList = toIteamJsonArray(extensionNumbers);
            for (int i = 0; i < extensionList.length(); i++) {
                String extensionNumber = "";
                try {
                    extensionNumber = extensionList.getJSONObject(i).getString("iteam");
                    if(!extensionNumber.contains("+")){
                        extensionNumber = "+" + extensionNumber;
                    }
                    SecureLog.info(LOG_TAG, "Extension list number: " + extensionNumber);
                    SecureLog.info(LOG_TAG, "Adding new number: " + number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (extensionNumber.equalsIgnoreCase(number)) {
                    SecureLog.info(LOG_TAG, "Extension number and deleting number is same");
                    return i;
                } else {
                    SecureLog.info(LOG_TAG, "Extension number and deleting number are not same");
                }
            }
        }
        return -1;
    }

    /**
     * Joins the entries in list order as number=position with '&'. Example: "+1555"=0 and
     * "+1444"=1 give "+1555=0&+1444=1". A null or empty list returns null, which submitSortOrder
     * treats as nothing to send.
     */
    private String buildSortParam(){
        String param = null;
        if (extensionNumbers != null) {
            for (int i=0; i < extensionNumbers.size(); i++) {
                ContactExtension  item = extensionNumbers.get(i);
                if(param == null)
                    param = item.getItem()+ "=" + item.getPosition();
                else
                    param = param + "&" +item.getItem()+ "=" + item.getPosition();
            }
        }
        return param;
    }

    /**
     * Full form used for storage, keyed "position", "iteam", "contactname" and "contactlabel"; on
     * a JSON error it returns null, and toFullJsonArray puts that null into the array as it is.
     */
    private JSONObject toFullJsonObject(ContactExtension item) {
        JSONObject reffValueObject = new JSONObject();
        try {
            reffValueObject.put("position", item.getPosition());
            reffValueObject.put("iteam", item.getItem());
            reffValueObject.put("contactname", item.getContactName());
            reffValueObject.put("contactlabel", item.getContactLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return reffValueObject;
    }

    /**
     * Number-only form, used by the lookup helpers that compare stored numbers.
     */
    private JSONObject toIteamJsonObject(ContactExtension item) {
        JSONObject reffValueObject = new JSONObject();
        try {
            reffValueObject.put("iteam", item.getItem());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return reffValueObject;
    }

    private JSONArray toFullJsonArray(List<ContactExtension> extensionNumbersList) {
        JSONArray reffileds = new JSONArray();
        for(ContactExtension item : extensionNumbersList) {
            JSONObject reffiledObject = toFullJsonObject(item);
            reffileds.put(reffiledObject);
        }
        return reffileds;
    }

    /**
     * Keeps a reference to the submit item, because updateMenuState changes it directly outside
     * the menu callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.identity_extension_submit_sort_menu, menu);
        submitMenuItem = menu.findItem(R.id.submit_extension_order);
        return true;
    }

    /**
     * userSettings is loaded before isNativeCallMode because initViews and the touch callback read
     * it; when permission is needed, the views are built later in onRequestPermissionsResult or
     * onMAMResume.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        userSettings = this.getIdentity4();

        if (isNativeCallMode()) {
            ContactsPermissions.requestPermissions(this);
        } else {
            initViews();
        }
    }

    /**
     * Unregisters the subscriber so no response handler touches this activity's views after it is
     * destroyed.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs after each invalidateOptionsMenu. A true orderChanged shows and enables the submit item
     * for this pass and is reset here, so the next preparation hides the item unless something
     * sets the flag again.
     */
    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        SecureLog.info(LOG_TAG, "MenuPrepare called");
         submitMenuItem = menu.findItem(R.id.submit_extension_order);
        if (orderChanged) {
            orderChanged = false;
            submitMenuItem.setEnabled(true);
            submitMenuItem.setVisible(true);
        } else {
            submitMenuItem.setEnabled(false);
            submitMenuItem.setVisible(false);
        }
        return super.onMAMPrepareOptionsMenu(menu);
    }

    /**
     * Builds the views on a resume that finds no adapter yet, such as after permission was granted
     * elsewhere, as long as native mode no longer applies.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (extensionAdapter == null && !isNativeCallMode()) {
            initViews();
        }
    }

    /**
     * Submit only sends when online. The method returns true for every item id, so no selection is
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.submit_extension_order:
                if (!Utils.isNetworkAvailable()) {
                    SecureLog.info(LOG_TAG, "There is no internet connection, please check internet connection");
                    Toast.makeText(IdentityExtensionActivity.this,
                            R.string.setting_network_not_available,
                            Toast.LENGTH_SHORT).show();
                } else {
                    submitSortOrder();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * For the contacts request, a full grant builds the views; any denial is handed to the shared
     * permission helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsUtil.REQUEST_CONTACTS) {
            boolean hasAllPermission = PermissionsUtil.allGranted(grantResults);
            if (hasAllPermission) {
                initViews();
                SecureLog.info(LOG_TAG, "onRequestPermissionsResult Success");
            } else {
                PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Drops an unsubmitted drag order by reloading the stored list, then clears orderChanged and
     * refreshes the menu so the submit item is hidden when the screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(extensionAdapter != null) {
            restoreExtensionNumbers();
            extensionAdapter.notifyDataSetChanged();
        }
        orderChanged = false;
        invalidateOptionsMenu();
    }

    /**
     * An empty argument pre-fills the device country's calling code as "+<code>", with the cursor
     * at the end. On Save, a duplicate goes to showDuplicateNumberDialog and a new number to the
     * server. Every other outcome shows a toast and falls through to the reopen at the end.
     */
    public void showAddNumberDialog(String newNumber) {
        SecureLog.info(LOG_TAG, "AlertDialog displayed");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.custom_alertdialog_with_edittext, null);
        builder.setView(alertDialogView);
        final EditText numberInput = (EditText) alertDialogView.findViewById(R.id.enter_number);
        // Example: a device country with calling code 44 gives "+44".
        final String  defaultPrefix = String.format("+%d", CountryInfo.getCallingCode(E164NumberUtils.getDeviceCountryCode()));
        newNumber = TextUtils.isEmpty(newNumber) ? "" + defaultPrefix  : newNumber;
        numberInput.setText(newNumber );
        numberInput.setSelection(numberInput.getText().length());
        builder.setTitle(getResources().getString(R.string.addnumber_extension_alert_title));
        builder.setMessage(getResources().getString(R.string.addnumber_extension_alert_content));
        builder.setCancelable(false)
                .setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String number = E164NumberUtils.normalizeNumber(numberInput.getText().toString());
                boolean isValid = E164NumberUtils.isDialable(number);
                // The normalized number must be dialable and contain no '*' or '#'; comparing it
                // to defaultPrefix rejects a Save where only the pre-filled code was left.
                if (isValid && !number.equalsIgnoreCase(defaultPrefix) && !number.contains("*") && !number.contains("#")) {
                    // This is a contains test, not equality, so any number that includes the
                    // device number is refused as well; the identity's own number is tested the
                    // same way below.
                    if (number.contains(deviceNumber)) {
                        Toast.makeText(IdentityExtensionActivity.this, R.string.extension_same_device_number  ,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!number.contains(userSettings.getNumber())) {
                            if (isNumberAdded(number)) {
                                SecureLog.info(LOG_TAG, "This is duplicate number we are not allowing to add in list");
                                showDuplicateNumberDialog(number);
                            } else {
                                SecureLog.info(LOG_TAG, "This is new number add into list");
                                addNumberWithNetworkCheck(number);
                            }
                            // Returning skips the reopen below, because the duplicate dialog or
                            // the server result drives the next step.
                            return;
                        } else {
                            Toast.makeText(IdentityExtensionActivity.this, String.format(IdentityExtensionActivity.this.getResources().getString(R.string.extension_same_identity_number), getResources().getString(R.string.app_name)) ,
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Toast.makeText(IdentityExtensionActivity.this, R.string.not_a_valid_phone_number,
                            Toast.LENGTH_SHORT).show();
                }
                // Rejected input: ask for a number again
                showAddNumberDialog("");
            }
        })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SecureLog.info(LOG_TAG, "Don't store into record, cancelled");
                    }
                });

        final AlertDialog dialog = builder.create();
        // Save is enabled only while the field has text. The watcher is attached after setText, so
        // the pre-filled text does not fire it before the dialog is shown and its buttons exist.
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);

            }
        });
        dialog.show();
    }

    /**
     * After confirmation, with a network, sends a delete carrying both the row position and the
     * stored number; the reply handler first looks the number up again and uses a position only as
     * a fallback.
     */
    public void showDeleteNumberDialog(final int position, final String number) {

        SecureLog.info(LOG_TAG, "Display delete number alert dialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.delete_number_confirmation));
        builder.setCancelable(false)
                .setPositiveButton(R.string.e911_existed_address_save_confrim_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SecureLog.info(LOG_TAG, "Number deleted from record");
                        if (!Utils.isNetworkAvailable()) {
                            Toast.makeText(IdentityExtensionActivity.this,
                                    R.string.setting_network_not_available,
                                    Toast.LENGTH_SHORT).show();
                            SecureLog.info(LOG_TAG, "There is no internet connection, please check internet connection");
                        } else {
                            sendDeleteNumberRequest(position, number);
                        }
                    }
                })
                .setNegativeButton(R.string.e911_existed_address_save_confrim_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * With state true in sequential mode the item is shown and orderChanged is set. Otherwise, a
     * pending reorder with a visible item keeps it visible in sequential mode and leaves it as it
     * is in other modes, and in every other case its visibility follows state.
     */
    public void updateMenuState(boolean state) {
        SecureLog.info(LOG_TAG, "Menu item state: " + state + "Menu visiblity state: " + submitMenuItem.isVisible());
        String isEnabled = userSettings.getBroadcastExtensions();
        submitMenuItem.setEnabled(state);
        if (state && isEnabled != null && isEnabled.equalsIgnoreCase("false")) {
            orderChanged = true;
            submitMenuItem.setVisible(state);
        } else {
            if (reorderPending && submitMenuItem.isVisible()) {
                if (isEnabled != null && isEnabled.equalsIgnoreCase("false")) {
                    SecureLog.info(LOG_TAG, "Menu item state: " + state + " but the done button got enalbed becasue of the reorder is enalbed");
                    orderChanged = true;
                    submitMenuItem.setVisible(true);
                }

            } else {
                submitMenuItem.setVisible(state);
            }
        }
        // The drag hint uses the reorder text for two or more numbers and the single-number text
        // below that, and is hidden outside sequential mode.
        if (isEnabled != null && isEnabled.equalsIgnoreCase("false")) {
            if (extensionNumbers.size() >= 2) {
                dragOrderText.setVisibility(View.VISIBLE);
                dragOrderText.setText(getResources().getString(R.string.addnumber_extension_numbers_content));
            }else {
                dragOrderText.setText(getResources().getString(R.string.addnumber_extension_for_drag));
                dragOrderText.setVisibility(View.VISIBLE);

            }
        } else {
            dragOrderText.setVisibility(View.GONE);
        }
        // This makes onMAMPrepareOptionsMenu decide again from orderChanged, so that flag, more
        // than the visibility set above, decides what the user sees.
        invalidateOptionsMenu();


    }

    /**
     * Hides the add button at 20 or more entries; for example 19 numbers keep it visible and the
     * 20th hides it. The drag hint follows the same rules as in updateMenuState.
     */
    public void updateListVisibility() {
        if ( extensionNumbers != null && extensionNumbers.size() >= maxExtensionNumbers) {
            SecureLog.info(LOG_TAG, "Already numbers are added, don't allow to add: count: " + maxExtensionNumbers);
            addNumberButton.setVisibility(View.GONE);
        } else {
            addNumberButton.setVisibility(View.VISIBLE);
        }
        String isEnabled = userSettings.getBroadcastExtensions();
        if (isEnabled != null && isEnabled.equalsIgnoreCase("false")) {
            if (extensionNumbers != null && extensionNumbers.size() >= 2) {
                dragOrderText.setVisibility(View.VISIBLE);
                dragOrderText.setText(getResources().getString(R.string.addnumber_extension_numbers_content));
            }else {
                dragOrderText.setText(getResources().getString(R.string.addnumber_extension_for_drag));
                dragOrderText.setVisibility(View.VISIBLE);

            }
        } else {
            dragOrderText.setVisibility(View.GONE);
        }
    }

    /**
     * reorderPending is cleared before the request so a later updateMenuState(false) can hide the
     * item. The result arrives in getsortBcCallingExtNumberResponce, which saves the list only on
     * success.
     */
    public void submitSortOrder() {
        String userNumber = userSettings.getNumber();
        String password = userSettings.getSipPassword();
        String sortParam = buildSortParam();
        if(sortParam!=null && !TextUtils.isEmpty(sortParam)){
            reorderPending = false;
            SortBcCallExtNumberTask.start(userNumber, deviceNumber, password, sortParam);
        }else{
            SecureLog.info(LOG_TAG, "There is no sort numers to call adk, ignore it...!!");
        }
    }

    /**
     * The result comes back as an AddressEntry event to getAddBcCallingExtNumberResponce.
     */
    public void sendAddNumberRequest(String number) {
        String userNumber = userSettings.getNumber();
        String password = userSettings.getSipPassword();
        AddBcCallExtNumberHandler.start(userNumber, deviceNumber, password, number);
    }

    /**
     * The result comes back as a CallRecord event; its type field is used as the index only when
     * the number can't be found in the list.
     */
    public void sendDeleteNumberRequest(int position, String number) {
        String userNumber = userSettings.getNumber();
        String password = userSettings.getSipPassword();
        DeleteBcCallExtNumberAction.start(userNumber, deviceNumber, password, number, position);
    }

    /**
     * status is "true" for simultaneous or "false" for sequential; the stored flag changes only
     * when the PhoneNumbers reply reports success.
     */
    public void updateSimultaneousCall(String status) {
        String userNumber = userSettings.getNumber();
        String password = userSettings.getSipPassword();
        UpdateBroadcastCallExtAction.start(userNumber, deviceNumber, password, status);
    }

    /**
     * OK reopens the add dialog pre-filled with the rejected number so it can be edited.
     */
    public void showDuplicateNumberDialog(final String number) {
        SecureLog.info(LOG_TAG, "AlertDialog duplicate numbers displayed");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.extension_duplicate_num_adding))
                .setCancelable(false)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                IdentityExtensionActivity.this.showAddNumberDialog(number);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called by the adapter on a touch-down on a row's handle; starts the drag of that row through
     * the attached ItemTouchHelper.
     */
    @Override
    public void onViewHolderBound(RecyclerView.ViewHolder viewHolder) {
        SecureLog.info(LOG_TAG, "Dragging started:: ");
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Reads and changes the outer extensionNumbers directly, so a replaced list object is picked
     * up on the next notify.
     */
    public class ExtensionListAdapter extends RecyclerView.Adapter<ExtensionListAdapter.ExtensionViewHolder> implements ItemMoveListener {

        private final ViewHolderListener dragCallback;

        public ExtensionListAdapter(ViewHolderListener listener) {
            dragCallback = listener;
        }

        @Override
        public ExtensionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View ExtensionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sequential_numbers_list_display, parent, false);
            ExtensionViewHolder eViewHolder = new ExtensionViewHolder(ExtensionView);
            return eViewHolder;
        }

        /**
         * Binding also sets each entry's position to its row index, so positions saved or sent
         * later match the displayed order.
         */
        @Override
        public void onBindViewHolder(final ExtensionViewHolder holder, final int position) {
            ContactExtension item = extensionNumbers.get(position);
            item.setPosition(position);
            ContactExtension number = extensionNumbers.get(position);
            String displayNumber = PhoneUtil.normalizeNumber(number.getItem());
            final String orgNumber = number.getItem();
            String contactName = number.getContactName();
            String contactLabel = "";
            // With a contact name, the name row shows the name and then "<number>( <label> )", or
            // just the number when the label is empty; without a name only the number row is
            // shown.
            if (contactName != null && !contactName.isEmpty() ) {
                contactLabel = number.getContactLabel();
                holder.phoneOnlyLayout.setVisibility(View.GONE);
                holder.contactNameLayout.setVisibility(View.VISIBLE);
                holder.contactNameText.setText(contactName);
                if (contactLabel != null && !TextUtils.isEmpty(contactLabel)) {
                    holder.phoneTypeText.setText(displayNumber + "( " + contactLabel + " )");
                } else {
                    holder.phoneTypeText.setText(displayNumber);
                }
            } else {
                holder.phoneOnlyLayout.setVisibility(View.VISIBLE);
                holder.contactNameLayout.setVisibility(View.GONE);
                holder.numberText.setText(displayNumber);
            }

            // Under the 24-hour emergency flag the row views are disabled rather than hidden; the
            // identity is closed in finally.
            Identity i = null;
            try {
                i = MyIDsApplication.getCurrentIdentity();
                if (i != null && i.getE911TwentyFourHrsEnable()) {
                    holder.phoneTypeText.setEnabled(false);
                    holder.numberText.setEnabled(false);
                    holder.contactNameText.setEnabled(false);
                    holder.swipeIcon.setEnabled(false);
                    holder.deleteLayout.setEnabled(false);
                    holder.phoneOnlyLayout.setEnabled(false);
                    holder.contactNameLayout.setEnabled(false);
                }
            } catch (Exception e) {
                SecureLog.error(LOG_TAG, e.getMessage());
            }finally {
                if(null != i) {
                    i.close();
                }
            }

            // The drag handle is shown outside simultaneous mode, which matches onItemMove
            // refusing moves unless the flag is "false".
            String isEnabled = userSettings.getBroadcastExtensions();
            if (isEnabled != null && isEnabled.equalsIgnoreCase("true")) {
                holder.swipeIcon.setVisibility(View.GONE);

            } else {
                holder.swipeIcon.setVisibility(View.VISIBLE);

            }
            holder.swipeIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch event to other handlers after the drag has
                    // been started.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragCallback.onViewHolderBound(holder);

                    }
                    return false;
                }
            });
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position and orgNumber are the values captured when this row was bound.
                    SecureLog.info(LOG_TAG,"Delete number and position: " + position + " :" + orgNumber);
                    showDeleteNumberDialog(position, orgNumber);

                }
            });

        }

        /**
         * Removes the entry only from the in-memory list; nothing is saved or sent from here.
         */
        @Override
        public void onItemDismissed(int position) {
            extensionNumbers.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            String isEnabled = userSettings.getBroadcastExtensions();
            if (isEnabled != null && isEnabled.equalsIgnoreCase("false")) {
                extensionNumbers.get(fromPosition).setPosition(toPosition);
                extensionNumbers.get(toPosition).setPosition(fromPosition);
                Collections.swap(extensionNumbers, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
                updateMenuState(true);
                orderChanged = true;
                reorderPending = true;
                return true;
            } else {
                return false;
            }

        }

        @Override
        public int getItemCount() {
            return extensionNumbers.size();
        }

        /**
         * onItemSelected paints the row white while it is being dragged, and onItemClear clears
         * that background afterwards.
         */
        public class ExtensionViewHolder extends RecyclerView.ViewHolder implements
                SelectableViewHolder {
            public final TextView numberText;
            public final TextView contactNameText;
            public final TextView phoneTypeText;
            public final LinearLayout deleteLayout;
            public final ImageView swipeIcon;
            public final LinearLayout phoneOnlyLayout;
            public final LinearLayout contactNameLayout;


            public ExtensionViewHolder(View itemView) {
                super(itemView);
                numberText = (TextView) itemView.findViewById(com.sydera.emmsdk.R.id.text);
                deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_extension_number_layout);
                swipeIcon = (ImageView) itemView.findViewById(R.id.swipeIcon);
                phoneOnlyLayout = (LinearLayout) itemView.findViewById(R.id.disply_only_phonenumber);
                contactNameLayout = (LinearLayout) itemView.findViewById(R.id.disply_contactName_phonenumber);
                contactNameText = (TextView) itemView.findViewById(R.id.contactname);
                phoneTypeText = (TextView) itemView.findViewById(R.id.phone_number_type);

            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(0);
            }
        }
    }

    /**
     * Handles the list fetched by GetBcCallExtNumbersAction; both paths end by refreshing the add
     * button, the drag hint and the submit item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBcCallingExtNumbersResponce(NumberSet result) {
        // A status of "0" in home is success, and mobile holds the server list. A non-empty list
        // replaces the stored one and is then reloaded.
        if (result != null && TextUtils.equals(result.home, "0")) {
            SecureLog.info(LOG_TAG,"GetBcCallExtNumResult responce got success!! " + result.mobile);
            String values = result.mobile;
            if (!TextUtils.isEmpty(values)) {
                // The server list is converted through parseExtensionArray with userSettings,
                // stored, and then read back, so the displayed list always comes from storage.
                JSONArray numbersJSONArray = GetBcCallExtNumbersAction.parseExtensionArray(values, userSettings);
                userSettings.setExtensionsSequentialNumbers(numbersJSONArray.toString());
                userSettings.updateById(userSettings.getRowId());
                restoreExtensionNumbers();
                extensionAdapter.notifyDataSetChanged();
            }

        } else {
            // A null event or a non-"0" status only refreshes the list as it is and shows the
            // sort-failed toast.
            extensionAdapter.notifyDataSetChanged();
            Toast.makeText(IdentityExtensionActivity.this, R.string.setting_sort_failed, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"GetBcCallExtNumResult responce got failed!!");
        }
        updateListVisibility();
        updateMenuState(false);
    }

    /**
     * Handles the answer to updateSimultaneousCall; the adapter refresh in either branch shows or
     * hides the drag handles for the resulting mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUpdateBroadcastCallExtensionResult(PhoneNumbers result) {
        if (result != null && TextUtils.equals(result.home, "0")) {
            SecureLog.info(LOG_TAG,"UpdateBcCallExtResult responce got success!!");
            // On success, work holds the new flag; it is stored first, and then the switch
            // opposite to the new mode is unchecked, which its listener accepts because the user's
            // choice is already on.
            String isBCCallingEnbale = result.work;
            userSettings.setBroadcastExtensions(isBCCallingEnbale);
            userSettings.updateById(userSettings.getRowId());
            SwitchCompat switchButton = !isBCCallingEnbale.equalsIgnoreCase("true") ?
                    simultaneousSwitch : sequentialSwitch;
            switchButton.setChecked(false);
            if (extensionAdapter != null) {
                extensionAdapter.notifyDataSetChanged();
            }
        } else {
            SecureLog.info(LOG_TAG,"UpdateBcCallExtResult responce got failed!!");
            Toast.makeText(IdentityExtensionActivity.this, R.string.setting_callsimul_failed, Toast.LENGTH_SHORT).show();
            // On failure the pair is reset to the stored flag: the unselected switch is unchecked
            // first, then the selected one is checked.
            SwitchCompat switchButton =
                    (userSettings.getBroadcastExtensions() != null &&
                            userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) ?
                            sequentialSwitch : simultaneousSwitch;
            switchButton.setChecked(false);
            switchButton =
                    (userSettings.getBroadcastExtensions() != null &&
                            userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) ?
                            simultaneousSwitch: sequentialSwitch;
            switchButton.setChecked(true);
            if (extensionAdapter != null) {
                extensionAdapter.notifyDataSetChanged();
            }
        }
        updateListVisibility();
        updateMenuState(false);
    }

    /**
     * Status "0" in street means success: zip holds the added number, given a leading '+' if it
     * has none, wrapped with empty contact fields and passed to fixContact with the identity row
     * id. Each listed error code picks its own toast, and any other status gets the generic
     * add-failed toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getAddBcCallingExtNumberResponce(AddressEntry result) {
        if (result != null && TextUtils.equals(result.street, "0")) {
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got success!!");
            SecureLog.info(LOG_TAG,"Call Handling added number is : " + result.zip.trim());
            String newNumber = result.zip.trim();
            String orgNumber = !newNumber.contains("+") ? "+" + newNumber : newNumber;
            ContactExtension item = new ContactExtension(0, orgNumber, "", "" );
            item.fixContact(userSettings.getRowId());
            // Without an adapter the entry goes to the front and the list is read back from
            // storage; with one, it is appended at the end and the adapter is refreshed.
            if (extensionAdapter == null) {
                SecureLog.info(LOG_TAG,"Adding record into list");
                if (extensionNumbers == null) {
                    extensionNumbers = new ArrayList<>();
                }
                extensionNumbers.add(0, item);
                saveExtensionNumbers();
                restoreExtensionNumbers();
            } else {
                SecureLog.info(LOG_TAG,"Adding record into list: " + extensionNumbers.size());
                extensionNumbers.add(extensionNumbers.size(), item);
                saveExtensionNumbers();
                extensionAdapter.notifyDataSetChanged();
            }
        } else if (result != null && TextUtils.equals(result.street, "22003")) {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.extension_invalid_num_adding, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got failed!!");
        } else if (result != null && TextUtils.equals(result.street, "23012")) {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.extension_duplicate_num_adding, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got failed duplicate number added!!");
        } else if (result != null && TextUtils.equals(result.street, "23011")) {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.extension_limitover_num_adding, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got failed max number limit reached client!!");
        } else if (result != null && TextUtils.equals(result.street, "21002")) {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.extension_parameter_missing_identity, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got failed max number limit reached client!!");
        } else {
            Toast.makeText(IdentityExtensionActivity.this,
                    R.string.setting_add_failed, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"AddBcCallExtNumResult responce got failed!!");
        }
        updateListVisibility();
        updateMenuState(false);
        // Focus returns to the add button after any result.
        addNumberLayout.requestFocus();
        addNumberButton.requestFocus();
        addNumberButton.setFocusableInTouchMode(true);
    }

    /**
     * Success saves the order that was just submitted and hides the submit item; failure leaves
     * the list and menu as they are, and onStop later reloads the stored order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getsortBcCallingExtNumberResponce(KeyValue result) {
        if (result != null && TextUtils.equals(result.key, "0")) {
            SecureLog.info(LOG_TAG,"SortBcCallExtNumResult responce got success!! ");
            Toast.makeText(IdentityExtensionActivity.this, R.string.setting_extension_success, Toast.LENGTH_SHORT).show();
            saveExtensionNumbers();
            updateMenuState(false);
        } else {
            Toast.makeText(IdentityExtensionActivity.this, R.string.setting_extension_failed, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"SortBcCallExtNumResult responce got failed!!");
        }
    }

    /**
     * Status "0" in host means success, with path holding the flag. It is stored before the
     * switches change, so their listeners find the flag already matching and send nothing. The
     * matching switch is checked before the other is unchecked, so both are never off in between.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBcCallExtStatusResponce(ServerAddress result) {
        if (result != null && TextUtils.equals(result.host, "0")) {
            SecureLog.info(LOG_TAG,"GetBcCallExtStatusResult responce got success!!");
            String isBCCallingEnbale = "";
            isBCCallingEnbale = result.path;
            userSettings.setBroadcastExtensions(isBCCallingEnbale);
            userSettings.updateById(userSettings.getRowId());
            SecureLog.info(LOG_TAG,"Extension status: " + userSettings.getBroadcastExtensions() + ": " + isBCCallingEnbale);
            SwitchCompat switchButton = (userSettings.getBroadcastExtensions() != null &&
                    userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) ?
                    simultaneousSwitch : sequentialSwitch;
            switchButton.setChecked(true);
            switchButton = (userSettings.getBroadcastExtensions() != null &&
                    userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) ?
                    sequentialSwitch : simultaneousSwitch;
            switchButton.setChecked(false);
        } else {
            // On failure only the switch for the stored flag is checked.
            SwitchCompat switchButton = (userSettings.getBroadcastExtensions() != null &&
                    userSettings.getBroadcastExtensions().equalsIgnoreCase("true")) ?
                    simultaneousSwitch : sequentialSwitch;
            switchButton.setChecked(true);
            SecureLog.info(LOG_TAG,"GetBcCallExtStatusResult responce got failed!!");
        }
    }

    /**
     * Status "0" in number means success. The deleted number in date is found again with
     * indexOfNumber, and the reply's type serves as the index only if it is absent. Example: date
     * "15551230000" with "+15551230000" at index 3 removes index 3, whatever type holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDeleteBroadcastCallExtensionResult(CallRecord result) {
        if (result != null && TextUtils.equals(result.number, "0")) {
            SecureLog.info(LOG_TAG,"DeleteBcCallExtNumResult responce got success!!" + result.type);
            int deletedNumberPosition = indexOfNumber(result.date);
            SecureLog.info(LOG_TAG,"Deleted Number position: "+deletedNumberPosition);
            if(deletedNumberPosition == -1){
                deletedNumberPosition = result.type;
            }
            // The entry is removed, then the adapter is refreshed and the shortened list saved.
            extensionNumbers.remove(deletedNumberPosition);
            extensionAdapter.notifyDataSetChanged();
            saveExtensionNumbers();
        } else {
            Toast.makeText(IdentityExtensionActivity.this, R.string.setting_del_failed, Toast.LENGTH_SHORT).show();
            SecureLog.info(LOG_TAG,"DeleteBcCallExtNumResult responce got failed!!");
        }
        updateListVisibility();
        updateMenuState(false);
    }


}
