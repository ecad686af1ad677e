/*
 * Collects an emergency (E911) street address for one identity, checks it on the device and sends
 * it for server validation. onMAMCreate loads the identity, fills the state spinner and pre-fills
 * the form from the first identity that already has a stored address. Save from the menu needs the
 * GPS provider and a network, then runs validateAndSave, the confirm dialog and
 * startAddSubscriber. Three EventBus handlers carry the flow on: getE911Result parses the
 * validation XML into the vdb flags and then saves, offers alternatives or shows an error;
 * e911StatusResponse and getCallMechanismSetIn apply the status and the Wi-Fi-only data-channel
 * outcomes. The parser, the dialogs and the handlers share the flag fields, the alternative lists,
 * addressRecord and progressDialog.
 */
package com.sydera.myids.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.actions.AddSubscriberE911Action;
import com.sydera.myids.service.actions.E911StatusUpdater;
import com.sydera.myids.service.actions.SetDataChannelTask;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.TypeUtils;

import app.calllog.adapter.SuggestedAddressAdapter;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.events.Account2;
import app.contacts.events.Session;
import app.contacts.events.SyncPolicy;
import app.log.SecureLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class E911NewAddressActivity extends SettingActivity {

    private static final String TAG = "E911NewAddressActivity";
    String accountId;
    /**
     * Server reply to the add-subscriber request after stripXmlWrapper has removed the outer
     * envelope; this is the text parseE911Response reads.
     */
    String addSubscriberResponse;
    /**
     * Comma-joined rows read back by the suggestion dialog, kept index for index with
     * alternativeDisplayLines. validateAndSave puts the user's own entry at index 0, and the
     * parser adds one row for each alternative after it.
     */
    ArrayList<String> alternativeAddresses;
    /**
     * Text shown in the suggestion list. Row i describes the same address as alternativeAddresses
     * row i, so the index the dialog picks is valid for both lists.
     */
    ArrayList<String> alternativeDisplayLines;
    /**
     * Raised when a prov:VDBalternative element opens and cleared once its urn:PCN text has
     * produced a row. Each alternative element therefore adds at most one row.
     */
    boolean alternativeInProgress;
    /**
     * Set by the parser when an alternative row with a house number is built. The suggestion
     * dialog then reads every non-zero row with the five-part layout instead of the four-part one.
     */
    boolean alternativeSelected;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText unitNumberField;
    private EditText addressField;
    private EditText address2Field;
    private EditText cityField;
    private EditText postalCodeField;
    private Spinner stateSpinner;
    private ProgressDialog progressDialog;
    /**
     * subscriberId is the edited identity's number and identityKey comes from the global settings'
     * SIP password getter. Both are filled in onMAMCreate and passed to startAddSubscriber.
     */
    String identityKey, subscriberId;
    /**
     * Number of rows returned by the identities content provider when the screen opens. It is only
     * logged.
     */
    int myIdsCount;
    /**
     * primaryAddress is the identity being edited, loaded from the IdentityId extra; every status
     * and routing change is written to it. secondaryAddress is reloaded in turn for each identity
     * id while onMAMCreate looks for an address to pre-fill.
     */
    Identity primaryAddress, secondaryAddress;
    /**
     * Maps the state name shown to the user to the code stored in the record. The TreeMap keeps
     * the keys sorted, so stateList and the spinner list states in key order.
     */
    private TreeMap<String , String> states = new TreeMap<String, String>();
    private SettingItem currentSettingMode = SettingItem.Static;
    /**
     * Set to this activity in onMAMCreate and passed to SettingUtil.applyControlChange once a
     * status change has been handled.
     */
    SettingActivity settingActivity;
    int counter = 0;

    /**
     * Holds the eight form values joined by "@@@", built by validateAndSave and stored in the
     * identity by onAddressSaved. onMAMCreate splits the same format to pre-fill the form.
     */
    String addressRecord;
    private PermissionManager locationHelper;

    /**
     * Spinner labels of the form key(value). validateAndSave reads the text between the
     * parentheses back out as the state code.
     */
    private List<String> stateList = new ArrayList<>();

    String lastAddress = null;
    /**
     * Each vdb flag is raised by the parser's startElement when the element of the same name
     * opens. getE911Result reads them in a fixed order and clears the one it uses.
     */
    boolean vdbInvalidFlag = false;
    boolean vdbAlternativeFlag = false;
    boolean vdbNotAttemptedFlag = false;
    boolean vdbTimeoutFlag = false;
    boolean vdbErrorFlag = false;
    boolean vdbNotConfiguredFlag = false;
    /**
     * Raised when prov:Latitude or prov:Longitude opens. Nothing on this screen reads them.
     */
    boolean latitudeFlag = false;
    boolean longitudeFlag = false;
    private boolean vdbValidFlag;

    /**
     * Holds the text of the last prov:Message element. getE911Result sets it to null before each
     * parse, so a non-null value always comes from the current response.
     */
    String validationErrorMessage;
    String validationDetail;
    /**
     * Read from the ObDataE911Status intent extra. Only when it is true do the handlers write
     * OutboundMobileData or reset the call mechanisms on the identity.
     */
    private boolean outboundDataE911Status;
    /**
     * Set just before SetDataChannelTask starts after an accepted status. getCallMechanismSetIn
     * uses it to decide whether the control change is applied as well.
     */
    private boolean wifiOnlyUpdating =false;

    // Parts of a suggested alternative address
    String urnHouseNumber;
    /**
     * Each urn field keeps the latest text of its element. They are not cleared between
     * alternatives, so a part that a later alternative omits carries over from the one before it.
     */
    String urnRoad;
    String urnPostalCode;
    String urnState;
    String urnCity;
    String urnLocation;

    /**
     * Shown after onMAMCreate has pre-filled the form from a stored address. Yes keeps the
     * pre-filled values; No clears every text field and moves the spinner back to its first label
     * so the user starts empty. The dialog can't be cancelled, so one of the two buttons must be
     * pressed.
     */
    private void showExistingAddressDialog(String address) {
        new AlertDialog.Builder(E911NewAddressActivity.this)
                .setTitle(R.string.e911_existed_address_save_title)
                .setMessage(String.format(getResources().getString(R.string.e911_existed_address_save_content)))
                .setNegativeButton(R.string.e911_existed_address_save_confrim_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        firstNameField.setText("");
                        lastNameField.setText("");
                        unitNumberField.setText("");
                        addressField.setText("");
                        address2Field.setText("");
                        cityField.setText("");
                        stateSpinner.setSelection(0);
                        postalCodeField.setText("");
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.e911_existed_address_save_confrim_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SecureLog.info(TAG,"E911 accepted 2");
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Reject saves the global settings and closes the activity; Accept only closes the dialog.
     */
    private void showWifiCallsDialog(){ // Currently unused.

        final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        new AlertDialog.Builder(E911NewAddressActivity.this)
                .setTitle(R.string.calls_on_wifi)
                .setMessage(String.format(getResources().getString(R.string.calls_on_wifi_info)))
                .setNegativeButton(R.string.e911_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        settings.saveSettings();
                        finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.e911_accept,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Accept sets a reset preference to "true" before the network check, so the preference changes
     * even when no request goes out. The progress dialog built here is the one getE911Result
     * dismisses once the reply arrives. The request sends the addressRecord field, not the address
     * argument.
     */
    private void showConfirmAddressDialog(final String address) {

        final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();

        new AlertDialog.Builder(E911NewAddressActivity.this)
                .setTitle(R.string.confirm_message_title)
                .setMessage(String.format(getResources().getString(R.string.confirm_message)))
                .setNegativeButton(R.string.e911_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.e911_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SecureLog.info(TAG,"E911 accepted 1");
                        DeviceUtil.setPreference("NeedToResetComtechAddress", "true");
                        // isNetworkAvailable has already shown the unreachable alert when this is
                        // false, so this branch only logs.
                        if( isNetworkAvailable()) {
                            progressDialog = new ProgressDialog(E911NewAddressActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.e911_address_saving_title));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            AddSubscriberE911Action.startAddSubscriber(subscriberId, identityKey, accountId, addressRecord);
                        }else
                            SecureLog.debug(TAG,"There is no internet connection");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Removes the exact envelope prefix and suffix wherever they occur. For example, the prefix +
     * "X" + "</desc></root>" becomes "X". A reply with any other spacing or return code keeps its
     * envelope and is parsed as a whole.
     */
    String stripXmlWrapper(String xml) {
        xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><return>0</return><desc>","");
        xml = xml.replace("</desc></root>","");
        return  xml;
    }

    /**
     * Runs after the server reports the address as valid. It stores the record and status 1 on the
     * identity, persisting after each change, and then reports an accept with a fresh UTC
     * timestamp through E911StatusUpdater.
     */
    void onAddressSaved(String address) {

        primaryAddress.setE911PersonalInfo(addressRecord);
        primaryAddress.updateById(primaryAddress.getRowId());


        // Switches the mode this screen tracks from Static to OutboundMobileData.
        currentSettingMode = SettingItem.OutboundMobileData;
        Toast.makeText(E911NewAddressActivity.this,getResources().getString(R.string.enine_edit_detials_saved), Toast.LENGTH_SHORT).show();
        SecureLog.info(TAG, "getIsFromOutboundMobileData()" + isOutboundMobileDataSet());
        final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        final String account = MyIDsApplication.getSettingsStore().getAccountId();
        final String identity = settings.getSipPassword();
        primaryAddress.setE911Status(1);
        primaryAddress.updateById(primaryAddress.getRowId());

        final String thisInstanceID = E911TCActivity.currentUtcTimestamp();
        final String automaticMode = E911TCActivity.ACCEPT_CODE;

        E911StatusUpdater.startSetE911Status(primaryAddress.getNumber(), identity, account, automaticMode , thisInstanceID);

        // Wi-Fi-only identities skip this, and their outbound flag is set later through the
        // data-channel result.
        if (!primaryAddress.getWifiOnly())
            setOutboundMobileDataFlag(true);

    }

    /**
     * Reads every field trimmed and treats a missing view as empty. The first failing check, in
     * the order below, gives a toast. When all checks pass it builds addressRecord, seeds row 0 of
     * the alternative lists with the user's own entry and opens the confirm dialog.
     */
    public void validateAndSave() {
        String inputFirstName, inputLastName,inputUnitNumber,inputAddress, inputAddress2,
                inputCity, inputState, inputPostalCode;

        if (firstNameField!= null) {
            inputFirstName = firstNameField.getText().toString().trim();
        }else{
            inputFirstName = "";
        }
        if (lastNameField!= null) {
            inputLastName = lastNameField.getText().toString().trim();
        }else{
            inputLastName = "";
        }
        if (unitNumberField!= null) {
            inputUnitNumber = unitNumberField.getText().toString().trim();
        }else{
            inputUnitNumber = "";
        }

        if (addressField!= null) {
            inputAddress = addressField.getText().toString().trim();
        }else{
            inputAddress = "";
        }
        if (address2Field!= null) {
            inputAddress2 = address2Field.getText().toString().trim();
        }else{
            inputAddress2 = "";
        }
        if (cityField!= null) {
            inputCity = cityField.getText().toString().trim();
        }else{
            inputCity = "";
        }
        // The spinner's selected label is used whole at first and cut down to its code in the next
        // step.
        if (stateSpinner!= null && stateSpinner.getSelectedItem() != null) {
            inputState = stateSpinner.getSelectedItem().toString();
        }else{
            inputState = "";
        }
        if (!TextUtils.isEmpty(inputState)) {
            // Keeps only the code between the parentheses. For example, "Name(XX)" becomes "XX",
            // which is the form states holds as its values.
            inputState = inputState.substring(inputState.indexOf("(") + 1, inputState.indexOf(")")).trim();
        }
        if (postalCodeField!= null) {
            inputPostalCode = postalCodeField.getText().toString().trim();
        }else{
            inputPostalCode = "";
        }
        String errorMessage = null;
        // The general message is used only when every required field except the unit number is
        // empty. Otherwise each field is checked on its own, in form order.
        if(TextUtils.isEmpty(inputFirstName) && TextUtils.isEmpty(inputLastName) && TextUtils.isEmpty(inputAddress) &&
                TextUtils.isEmpty(inputCity) && TextUtils.isEmpty(inputState) && TextUtils.isEmpty(inputPostalCode)){
            errorMessage = getResources().getString(R.string.enine_enter_fields);
        }else if(TextUtils.isEmpty(inputFirstName)){
            errorMessage = getResources().getString(R.string.enine_enter_first_name);
        }else if(TextUtils.isEmpty(inputLastName)){
            lastNameField.requestFocus();
            errorMessage = getResources().getString(R.string.enine_enter_last_name);
        }else if(TextUtils.isEmpty(inputUnitNumber)){
            unitNumberField.requestFocus();
            errorMessage = getResources().getString(R.string.enine_enter_unit_number);
        }else if((TextUtils.isEmpty(inputAddress) && TextUtils.isEmpty(inputAddress2))||TextUtils.isEmpty(inputAddress)){
            addressField.requestFocus();
            errorMessage = getResources().getString(R.string.enine_enter_address);
        }else if(TextUtils.isEmpty(inputCity)){
            cityField.requestFocus();
            errorMessage = getResources().getString(R.string.enine_enter_city);
        }else if(TextUtils.isEmpty(inputState)){
            SecureLog.debug(TAG, " E911");
            stateSpinner.requestFocus();
            errorMessage = getResources().getString(R.string.enine_enter_state);
        }else if(TextUtils.isEmpty(inputPostalCode)){
            if(postalCodeField!= null) {
                postalCodeField.requestFocus();
            }
            errorMessage = getResources().getString(R.string.enine_enter_postal_code);
        }else {
            addressRecord = inputFirstName + "@@@" + inputLastName + "@@@" + inputUnitNumber + "@@@" + inputAddress+"@@@" + inputAddress2+ "@@@" + inputCity + "@@@" + inputState + "@@@" + inputPostalCode;

            alternativeDisplayLines = new ArrayList<>();
            alternativeAddresses = new ArrayList<>();
            String address2 = "";
            if(!TextUtils.isEmpty(inputAddress2) && !inputAddress2.equalsIgnoreCase("null")) {
                address2 = inputAddress2 + ", ";
            }
            alternativeAddresses.add(inputUnitNumber + ", " + inputAddress + ", " + inputAddress2 + ", " + inputCity + ", " +
                    inputState + ", " + inputPostalCode);
            // With the example above this shows "5 Main St, " on one line and "Town, XX 12345" on
            // the next.
            alternativeDisplayLines.add(inputUnitNumber + " " + inputAddress + ", " +address2+ "\n" +inputCity + ", " +
                    inputState + " " + inputPostalCode);
            showConfirmAddressDialog(addressRecord);
            return;
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
    /**
     * Shows custom layout for address suggestion dialog in alert view
     *
     */
    void showAlternativeAddresses() {
        // A one-element array, so the button listener can record that a row was applied and the
        // dialog may close.
        final boolean[] enable = {false};
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.custom_addresses_display, null);
        final ListView listView = alertLayout.findViewById(R.id.levels_list);
        SuggestedAddressAdapter sugAdapter = new SuggestedAddressAdapter(this, alternativeDisplayLines);
        listView.setAdapter(sugAdapter);
        // Row 0, the user's own entry, is shown checked when the list opens.
        listView.setItemChecked(0, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        builder.setTitle(R.string.enine_sug_address_title);

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : NO ");
                // Cancel clears the shared selection index so the next opening starts with no row
                // chosen.
                DeviceUtil.selectedSuggestion = -1;
            }
        });
        // This listener is left empty and replaced after show(). A listener set directly on the
        // button keeps the dialog open until dismiss is called, so OK with no row chosen leaves
        // the list on screen.
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button pButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String selectedItemValue;
                SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : YES ");
                // The chosen row comes from DeviceUtil.selectedSuggestion, and -1 means no row was
                // chosen.
                if (DeviceUtil.selectedSuggestion != -1) {
                    selectedItemValue = alternativeAddresses.get(DeviceUtil.selectedSuggestion);
                    if(selectedItemValue != null) {
                        enable[0] = true;
                        try {
                            // Splitting on ", " gives six parts for the first row, the user's own
                            // entry (unit, address, address 2, city, state, postal code), five for
                            // an alternative with a house number (house, road, city, state, postal
                            // code) and four without one (road, city, state, postal code). The row
                            // index and alternativeSelected pick which layout to read. A shorter
                            // array is caught below and the dialog still closes, because enable[0]
                            // was set first.
                            String[] alternativeArr = selectedItemValue.split(", ");
                            if(DeviceUtil.selectedSuggestion == 0){
                                unitNumberField.setText(alternativeArr[0]);
                                addressField.setText(alternativeArr[1]);
                                address2Field.setText(alternativeArr[2]);
                                cityField.setText(alternativeArr[3]);
                                postalCodeField.setText(alternativeArr[5]);
                                // Setting a new adapter resets the spinner, and the loop then
                                // selects the label whose code matches. When no code matches, the
                                // spinner keeps the item the new adapter starts on.
                                ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter<>(MyIDsApplication.getContext(),R.layout.e911_spinner_item, stateList);
                                SpinnerArrayAdapter.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(SpinnerArrayAdapter);
                                for (Map.Entry<String, String> entry : states.entrySet()) {
                                    if (alternativeArr[4].equals(entry.getValue())) {
                                        String state = entry.getKey() + "(" + alternativeArr[4] + ")";
                                        stateSpinner.setSelection(SpinnerArrayAdapter.getPosition(state));
                                        break;
                                    }
                                }
                            }else if(alternativeSelected){
                                unitNumberField.setText(alternativeArr[0]);
                                addressField.setText(alternativeArr[1]);
                                // A missing urn part becomes the text "null" when the row is
                                // joined, so that text is treated like an empty city and the city
                                // field keeps its old value.
                                if(!TextUtils.isEmpty(alternativeArr[2]) && !alternativeArr[2].equalsIgnoreCase("null")) {
                                    cityField.setText(alternativeArr[2]);
                                }
                                postalCodeField.setText(alternativeArr[4]);
                                ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter<>(MyIDsApplication.getContext(),R.layout.e911_spinner_item, stateList);
                                SpinnerArrayAdapter.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(SpinnerArrayAdapter);
                                for (Map.Entry<String, String> entry : states.entrySet()) {
                                    if (alternativeArr[3].equals(entry.getValue())) {
                                        String state = entry.getKey() + "(" + alternativeArr[3] + ")";
                                        int spinnerPosition = SpinnerArrayAdapter.getPosition(state);
                                        stateSpinner.setSelection(spinnerPosition);
                                        break;
                                    }
                                }
                            }else{
                                // The four-part layout has no house number, so the unit field is
                                // cleared and the road alone fills the address field.
                                unitNumberField.setText("");
                                String res = !TextUtils.isEmpty(alternativeArr[0])&& !alternativeArr[0].equalsIgnoreCase("null")? alternativeArr[0] : "";
                                addressField.setText(res);
                                if(!TextUtils.isEmpty(alternativeArr[1]) && !alternativeArr[1].equalsIgnoreCase("null")) {
                                    cityField.setText(alternativeArr[1]);
                                }
                                postalCodeField.setText(alternativeArr[3]);
                                ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter<>(MyIDsApplication.getContext(),R.layout.e911_spinner_item, stateList);
                                SpinnerArrayAdapter.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(SpinnerArrayAdapter);

                                for (Map.Entry<String, String> entry : states.entrySet()) {
                                    if (alternativeArr[2].equals(entry.getValue())) {
                                        String state = entry.getKey() + "(" + alternativeArr[2] + ")";
                                        int spinnerPosition = SpinnerArrayAdapter.getPosition(state);
                                        stateSpinner.setSelection(spinnerPosition);
                                    }
                                }
                            }
                        }catch(ArrayIndexOutOfBoundsException ex){
                            SecureLog.info(TAG,"Error " + ex.getMessage());
                        }
                        // The index is reset on every OK press, so a stale selection can't be
                        // applied twice.
                        DeviceUtil.selectedSuggestion = -1;
                    }
                }else {
                    SecureLog.info(TAG, "User is not selcted any suggested address");
                }
                DeviceUtil.selectedSuggestion = -1;
                // The dialog closes only after a row was read, even if its parts could not all be
                // applied.
                if(enable[0]) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void e911StatusResponse(Session session) {
        try {
            if (session.token.equals("0") && !TextUtils.isEmpty(session.host)) {
                SecureLog.info(TAG, " Updated Successfully");
                int status = Integer.parseInt(session.host);
                SecureLog.info(TAG, "E911 responce status is: " + status);
                switch (status){
                    case 1: {
                        SecureLog.info(TAG, "E911 response is 1 accept");
                        primaryAddress.setE911Status(Integer.parseInt(session.host));
                        primaryAddress.updateById(primaryAddress.getRowId());
                        // A Wi-Fi-only identity still needs its data channel changed, so this
                        // returns without finishing. getCallMechanismSetIn completes the flow when
                        // the channel result arrives, and wifiOnlyUpdating tells it to apply the
                        // control change.
                        if(primaryAddress.getWifiOnly()) {
                            SecureLog.info(TAG, "WifiOnly is true");
                            wifiOnlyUpdating = true;
                            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_wifi_only_updating, Toast.LENGTH_SHORT).show();
                            long identityId = primaryAddress.getRowId();
                            SetDataChannelTask.start(identityId, true);
                            return;
                        }else{
                            if((primaryAddress != null)&&(outboundDataE911Status)){
                                SettingPersist.putIdentitySetting(SettingItem.OutboundMobileData,
                                        primaryAddress, String.valueOf(true));
                            }
                            // pendingIdentityId carries which inbound option was waiting for E911
                            // approval: 1 turns on InboundMobileData and 2 turns on
                            // TryDataOtherwiseMinutes. It is reset to 0 afterwards so the choice
                            // is applied only once.
                            int option = SettingUtil.pendingIdentityId;
                            if(option == 1) {
                                SettingPersist.putIdentitySetting(SettingItem.InboundMobileData,
                                        primaryAddress, String.valueOf(true));
                            }else
                            if(option == 2) {
                                SettingPersist.putIdentitySetting(SettingItem.TryDataOtherwiseMinutes,
                                        primaryAddress, String.valueOf(true));
                            }
                            // A zero outbound call mechanism gets the outbound mobile data flag
                            // set here as well.
                            if(primaryAddress.getCallMechanismOut()==0L) {
                                setOutboundMobileDataFlag(true);
                            }
                            SettingUtil.pendingIdentityId = 0;
                            SettingUtil.applyControlChange(settingActivity, SettingItem.E911PersonelInformation, null, false);
                            // If the activity is already finishing, this returns so finish() is
                            // not called twice.
                            if (isFinishing()) {
                                return;
                            }
                        }
                    } break;
                    case 2: {
                        // Status 2 sets the inbound call mechanism to the routing value for option
                        // 1 and stores status 2, persisting after each change.
                        primaryAddress.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("1")));
                        primaryAddress.updateById(primaryAddress.getRowId());
                        primaryAddress.setE911Status(2);
                        primaryAddress.updateById(primaryAddress.getRowId());
                        if (primaryAddress.getWifiOnly()) {
                            SecureLog.info(TAG, "WifiOnly is true");
                            Toast.makeText(MyIDsApplication.getContext(), R.string.setting_wifi_only_updating, Toast.LENGTH_SHORT).show();
                            long identityId = primaryAddress.getRowId();
                            SetDataChannelTask.start(identityId, true);
                            return;
                        } else {
                            Identity primAddr = primaryAddress;
                            if ((primAddr != null) && (outboundDataE911Status)) {
                                SettingPersist.putIdentitySetting(SettingItem.OutboundMobileData,
                                        primAddr, String.valueOf(true));
                            }
                            GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                            final String account = MyIDsApplication.getSettingsStore().getAccountId();
                            final String identity = settings.getSipPassword();
                            if (isFinishing()) {
                                return;
                            }
                        }
                    } break;
                    default:
                        return;
                }

                finish();
            } else {
                SecureLog.info(TAG, "E911 response is failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(E911NewAddressActivity.this, E911NewAddressActivity.this.getResources().getString(R.string.enine_status_not_updated), Toast.LENGTH_SHORT).show();
                    }
                });
                // A failed reply resets the stored status to 0. Only a Wi-Fi-only identity then
                // has its outbound flag set, its pending option reset and the screen closed; for
                // any other identity the screen stays open.
                primaryAddress.setE911Status(0);
                primaryAddress.updateById(primaryAddress.getRowId());
                if(!primaryAddress.getWifiOnly())
                    return;
                setFromOutboundMobileData(true);
                SettingUtil.pendingIdentityId = 0;
                if (isFinishing()) {
                    return;
                }

                finish();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "E911 response have exception:" + e.getMessage() );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCallMechanismSetIn(SyncPolicy policy) {
        if (primaryAddress.getWifiOnly() && (policy != null) && policy.enabled && policy.deleteRemote) {
            if ((policy != null) && (TextUtils.equals(policy.account, "0"))) {
                {
                    SecureLog.info(TAG, "Wifi only responce is 0"+ wifiOnlyUpdating);
                    if(!wifiOnlyUpdating){
                        Identity primary = primaryAddress;
                        if ((primary != null) && (outboundDataE911Status)) {
                            // Both call mechanisms get the routing value for option 0, but only
                            // when outboundDataE911Status was passed in.
                            primaryAddress.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));
                            primaryAddress.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            primaryAddress.updateById(primaryAddress.getRowId());
                        }
                        setOutboundMobileDataFlag(true);
                        showToast(R.string.setting_wifi_only_success, Toast.LENGTH_SHORT);
                        if (isFinishing()) {
                            return;
                        }
                    }else{
                        setOutboundMobileDataFlag(true);
                        Identity primary = primaryAddress;
                        if ((primary != null) && (outboundDataE911Status)) {
                            primaryAddress.setCallMechanismOut(SettingPersist.getOutboundRouting().toMechanism(Integer.valueOf("0")));
                            primaryAddress.setCallMechanismIn(SettingPersist.getInboundRouting().toMechanism(Integer.valueOf("0")));
                            primaryAddress.updateById(primaryAddress.getRowId());
                        }
                        showToast(R.string.setting_wifi_only_success, Toast.LENGTH_SHORT);
                        SettingUtil.applyControlChange(settingActivity, SettingItem.E911PersonelInformation, null, false);
                        if (isFinishing()) {
                            return;
                        }
                    }
                }
            } else {
                // On failure a long toast is shown. For a Wi-Fi-only identity the outbound flag is
                // set, the pending option is reset and the screen closes.
                showToast(R.string.setting_wifi_only_failed, Toast.LENGTH_LONG);
                if(!primaryAddress.getWifiOnly()) {
                    return;
                }
                setFromOutboundMobileData(true);
                SettingUtil.pendingIdentityId = 0;
                if (isFinishing()) {
                    return;
                }
            }
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getE911Result(final Account2 event) {
        if(event.realm.equalsIgnoreCase("AddSubscriberE911")){
            if(event.host != null) {
                addSubscriberResponse = stripXmlWrapper(event.host);
                validationErrorMessage = null;
                parseE911Response(addSubscriberResponse);
                SecureLog.info(TAG, "E911Address from AddSubscriber adk: " + lastAddress);
            }
            // Outcomes are checked in a fixed order: valid, then alternative, then the failure
            // kinds. Each flag is cleared when used so that the next response starts clean.
            // progressDialog is created only in showConfirmAddressDialog, which is the path that
            // sends the request answered here.
            if (vdbValidFlag) {
                DeviceUtil.setPreference("NeedToResetComtechAddress", "false");
                progressDialog.dismiss();
                onAddressSaved(addressRecord);
                vdbValidFlag = false;
            }else if(vdbAlternativeFlag){
                vdbAlternativeFlag = false;
                progressDialog.dismiss();
                showAlternativeAddresses();
            }
            else {
                // An invalid result shows the server's own prov:Message text when the parser found
                // one, and the general invalid-address text otherwise.
                if (vdbInvalidFlag) {
                    vdbInvalidFlag = false;

                    if (validationErrorMessage == null) {
                        validationErrorMessage = getValidationErrorMessage("VDBinvalid");
                    }
                } else if (vdbTimeoutFlag) {
                    vdbTimeoutFlag = false;
                    validationErrorMessage = getValidationErrorMessage("VDBtimeout");
                } else if (vdbErrorFlag) {
                    vdbErrorFlag = false;
                    validationErrorMessage = getValidationErrorMessage("VDBerror");
                } else if (vdbNotAttemptedFlag) {
                    vdbNotAttemptedFlag = false;
                    validationErrorMessage = getValidationErrorMessage("VDBnotattempted");
                } else if (vdbNotConfiguredFlag) {
                    vdbNotConfiguredFlag = false;
                    validationErrorMessage = getValidationErrorMessage("VDBnotconfigured");
                } else {
                    validationDetail = getValidationErrorMessage("VDBinvalid");
                    progressDialog.dismiss();
                    showErrorDialog(validationDetail);
                    return;
                }
                progressDialog.dismiss();
                showErrorDialog(validationErrorMessage);
            }
        }
    }

    /**
     * Parses the reply with SAX, ignoring feature errors. startElement raises a flag for each tag
     * it knows, matching the full prefixed tag name without regard to case. The next characters
     * callback uses its text and drops the flag. Fields are filled as text arrives, so the form
     * shows the server's version of the address even when the outcome is not valid.
     */
    void parseE911Response(String msg) {
        SecureLog.info(TAG,"E911Parser");
        final String Country ="country";
        final String A1 ="A1";
        final String RD ="RD";
        final String HNO ="HNO";
        final String LAT ="prov:Latitude";
        final String LONG ="prov:Longitude";
        final String PC ="PC";
        final String PCN ="PCN";
        final String RQSTID ="prov:RqstId";
        final String MSG ="prov:Message";
        final String VDBVALID ="prov:VDBvalid";
        final String VDBNOTATTEMPTED ="prov:VDBnotattempted";
        final String VDBINVALID ="prov:VDBinvalid";
        final String VDBTIMEOUT ="prov:VDBtimeout";
        final String VDBERROR ="prov:VDBerror";
        final String VDBNOTCONFIGURED ="prov:VDBnotconfigured";

        final String SUBSCRID ="prov:SubscriberID";
        final String SUBSCRNAME ="prov:SubscrName";
        final String CBN ="prov:CBN";

        //for Alternative addres
        final String VDBALTERNATIVE = "prov:VDBalternative";
        final String URNA1 = "urn:A1";
        final String URNLOC = "urn:LOC";
        final String URNHNO = "urn:HNO";
        final String URNRD =  "urn:RD";
        final String URNPC = "urn:PC";
        final String URNCN = "urn:PCN";

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Disable DTDs and external entities; features the parser does not know are skipped
            try {
                spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }
            try {
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }
            try {
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }

            final SAXParser sp = spf.newSAXParser();

            // endElement does nothing, so a flag raised for an element with no text stays up and
            // takes the next text chunk, whatever element that belongs to. A SAX parser may also
            // split one text node into several chunks, and only the first chunk is used.
            DefaultHandler dh = new DefaultHandler() {
                boolean rqstId = false;
                boolean message = false;
                boolean subscriberID = false;
                boolean subscrName = false;
                boolean cbn = false;
                boolean country = false;
                boolean a1 = false;
                boolean rd = false;
                boolean hno = false;
                boolean pc = false;
                boolean pcn = false;

                boolean urnA1 = false;
                boolean urnRD = false;
                boolean urnHNO = false;
                boolean urnPC = false;
                boolean urnLOC = false;
                boolean urnPCN = false;


                @Override
                public void characters(char[] ac, int i, int j) throws SAXException {
                    if (rqstId) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ac, i, j));
                        rqstId = false;
                    }
                    if (message) {
                        validationErrorMessage = new String(ac, i, j);
                        message = false;
                    }
                    if (vdbValidFlag) {
                        SecureLog.infoRedacted(TAG, "\n\n vdbValid : " + new String(ac, i, j));
                    }
                    if (subscriberID) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ac, i, j));
                        subscriberID = false;
                    }
                    if (subscrName) {
                        // The name is split on single spaces, so it needs at least two words. A
                        // one-word name such as "X" throws on name[1], and the outer catch then
                        // ends the parse at this point.
                        String[] name = new String(ac, i, j).split(" ");
                        firstNameField.setText(name[0]);
                        lastNameField.setText(name[1]);
                        subscrName = false;
                    }
                    if (hno) {
                        unitNumberField.setText(new String(ac, i, j));
                        hno = false;
                    }
                    if (cbn) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ac, i, j));
                        cbn = false;
                    }
                    if (country) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ac, i, j));
                        country = false;
                    }
                    // The state text is a code. The spinner gets a new adapter and then selects
                    // the label key(code) for the matching entry.
                    if (a1) {

                        String state = new String(ac, i, j);
                        ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter<String>(MyIDsApplication.getContext(),R.layout.e911_spinner_item, stateList);
                        SpinnerArrayAdapter.setDropDownViewResource(R.layout.e911_dropdown_item);
                        stateSpinner.setAdapter(SpinnerArrayAdapter);


                        for (Map.Entry<String, String> entry : states.entrySet()) {


                            if (state.equals(entry.getValue())) {
                                String stateItem = entry.getKey() + "(" + state + ")";
                                int spinnerPosition = SpinnerArrayAdapter.getPosition(stateItem);
                                stateSpinner.setSelection(spinnerPosition);
                            }
                        }
                        a1 = false;
                    }

                    if (rd) {
                        addressField.setText(new String(ac, i, j));
                        rd = false;
                    }
                    if(pc){
                        postalCodeField.setText(new String(ac, i, j));
                        pc = false;
                    }

                    if(pcn){
                        cityField.setText(new String(ac, i, j));
                        pcn = false;
                    }

                    //Set the alternate address field
                    if (urnA1) {
                        urnState = new String(ac, i, j);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnAdd1 " + new String(ac, i, j));
                        urnA1 = false;
                    }
                    if (urnLOC) {
                        urnLocation = new String(ac, i, j);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnLoc " + new String(ac, i, j));
                        urnLOC = false;
                    }
                    if (urnRD) {
                        urnRoad = new String(ac, i, j);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnRoad " + new String(ac, i, j));
                        urnRD = false;
                    }
                    if(urnHNO){
                        urnHouseNumber= new String(ac, i, j);
                        urnHNO = false;
                    }
                    if(urnPC){
                        urnPostalCode = new String(ac, i, j);
                        urnPC = false;
                    }
                    // urn:PCN text completes an alternative, so the other urn parts must come
                    // before it in the reply or the row uses values left over from an earlier
                    // alternative.
                    if(urnPCN){
                        urnCity = new String(ac, i, j);
                        urnPCN = false;


                        if(alternativeInProgress){
                            String newLocation = "";
                            if(!TextUtils.isEmpty(urnLocation)) {
                                newLocation = urnLocation + ", ";
                            }
                            SecureLog.infoRedacted(TAG, "\n\n alternative : SAVED ");
                            // A house number gives the five-part row, for example "7, Oak Rd,
                            // Town, XX, 12345". Without one the row has four parts, "Oak Rd, Town,
                            // XX, 12345". These match the two layouts the suggestion dialog reads.
                            if (!(urnHouseNumber == null) && !urnHouseNumber.isEmpty()) {
                                alternativeSelected = true;
                                alternativeAddresses.add(urnHouseNumber + ", " + urnRoad + ", " + urnCity + ", " + urnState + ", " + urnPostalCode);
                                alternativeDisplayLines.add(urnHouseNumber + " " + urnRoad + ", " + "\n" + urnCity + ", "
                                        + urnState + " " + urnPostalCode);

                            }else{
                                alternativeAddresses.add(urnRoad + ", " + urnCity + ", " + urnState + ", " + urnPostalCode);
                                alternativeDisplayLines.add(urnRoad + " \n" + urnCity + ", "
                                        + urnState + " " + urnPostalCode);
                            }
                            alternativeInProgress = false;
                        }
                    }
                }



                @Override
                public void endElement(String s, String s1, String element)
                        throws SAXException {
                }

                @Override
                public void startElement(String s, String s1, String element, Attributes attributes)throws SAXException {
                    if (element.equalsIgnoreCase(RQSTID))
                        rqstId = true;
                    if (element.equalsIgnoreCase(MSG))
                        message = true;
                    if (element.equalsIgnoreCase(VDBVALID))
                        vdbValidFlag = true;
                    if (element.equalsIgnoreCase(VDBINVALID))
                        vdbInvalidFlag = true;
                    if (element.equalsIgnoreCase(VDBNOTATTEMPTED))
                        vdbNotAttemptedFlag = true;
                    if (element.equalsIgnoreCase(VDBTIMEOUT))
                        vdbTimeoutFlag = true;
                    if (element.equalsIgnoreCase(VDBERROR))
                        vdbErrorFlag = true;
                    if (element.equalsIgnoreCase(VDBNOTCONFIGURED))
                        vdbNotConfiguredFlag = true;

                    if (element.equalsIgnoreCase(VDBALTERNATIVE)) {
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : VDBalternative ");
                        vdbAlternativeFlag = true;
                        alternativeInProgress = true;
                    }
                    if (element.equalsIgnoreCase(SUBSCRID))
                        subscriberID = true;
                    if (element.equalsIgnoreCase(SUBSCRNAME))
                        subscrName = true;
                    if (element.equalsIgnoreCase(CBN))
                        cbn = true;
                    if (element.equalsIgnoreCase(Country))
                        country = true;
                    if (element.equalsIgnoreCase(A1))
                        a1 = true;
                    if (element.equalsIgnoreCase(RD))
                        rd = true;
                    if (element.equalsIgnoreCase(HNO))
                        hno = true;
                    if(element.equalsIgnoreCase(PC))
                        pc = true;
                    if(element.equalsIgnoreCase(PCN))
                        pcn = true;
                    if(element.equalsIgnoreCase(LAT))
                        latitudeFlag = true;
                    if(element.equalsIgnoreCase(LONG))
                        longitudeFlag = true;
                    //Alternative address
                    if(element.equalsIgnoreCase(URNA1))
                        urnA1 = true;
                    if(element.equalsIgnoreCase(URNRD))
                        urnRD = true;
                    if(element.equalsIgnoreCase(URNHNO))
                        urnHNO = true;
                    if(element.equalsIgnoreCase(URNLOC))
                        urnLOC = true;
                    if(element.equalsIgnoreCase(URNPC))
                        urnPC = true;
                    if(element.equalsIgnoreCase(URNCN))
                        urnPCN = true;
                }
            };
            // The reply is parsed as UTF-8 bytes, so a null message throws here and is handled by
            // the catch below.
            sp.parse(new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8)), dh);
        }
        catch (Exception exe)
        {
            SecureLog.error(TAG, "Exception :" + exe.getMessage());
            if(progressDialog!=null)
                progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu_e911_new, menu);
        return true;
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == PermissionManager.RESOLUTION_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                SecureLog.info(TAG, "User agreed to make required location settings changes.");
                if(!firstNameField.getText().toString().isEmpty()) {
                    validateAndSave();
                }

            } else if (resultCode == RESULT_CANCELED) {
                SecureLog.info(TAG, "User chose not to make required location settings changes.");
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        firstNameField = findViewById(R.id.firstname);
        lastNameField = findViewById(R.id.lastname);
        unitNumberField = findViewById(R.id.unitnumber);
        addressField = findViewById(R.id.address1);
        address2Field = findViewById(R.id.address2);
        cityField = findViewById(R.id.city);
        stateSpinner = findViewById(R.id.statespinner);
        states = DeviceUtil.loadStates(states);

        postalCodeField = findViewById(R.id.postalcode);

        identityId = getIntent().getLongExtra("IdentityId", -1L);
        for (Map.Entry<String, String> entry : states.entrySet()) {
            stateList.add(entry.getKey()+"("+entry.getValue()+")");
        }
        settingActivity = this;
        if(!EventBus.getDefault().isRegistered((Object)this)) {
            EventBus.getDefault().register((Object)this);
        }
        ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter<String>(MyIDsApplication.getContext(),R.layout.e911_spinner_item, stateList);
        SpinnerArrayAdapter.setDropDownViewResource(R.layout.e911_dropdown_item);
        stateSpinner.setAdapter(SpinnerArrayAdapter);
        stateSpinner.setFocusable(true);
        stateSpinner.setFocusableInTouchMode(true);

        SecureLog.info(TAG, "Identity id is : " + identityId);

        primaryAddress = new Identity();
        primaryAddress.loadById(identityId);

        // Counts the identity rows and closes the cursor straight away; a null cursor leaves the
        // count at 0.
        Cursor cursor_locations = MAMContentResolverManagement.query(getContentResolver(), IdentitiesContentProvider.IdentitiesContract.identitiesUri,
                null, null, null, null);

        if (cursor_locations != null) {
            myIdsCount = cursor_locations.getCount();
            cursor_locations.close();
        }

        SecureLog.info(TAG,"MyIDs count from database " + myIdsCount);
        secondaryAddress = new Identity();
        outboundDataE911Status = (boolean)getIntent().getBooleanExtra("ObDataE911Status",false);
        SecureLog.info(TAG, "obDatastatus is::: " +outboundDataE911Status);
        primaryAddress = new Identity();
        primaryAddress.loadById(identityId);
        subscriberId = primaryAddress.getNumber();
        identityKey = MyIDsApplication.getMainConfig().getGlobalSettings().getSipPassword();
        accountId = MyIDsApplication.getSettingsStore().getAccountId();
        states = DeviceUtil.loadStates(states);
        String anyAddressPresent = "";
        // Each stored identity id is loaded into secondaryAddress in turn, and the loop stops at
        // the first one with a stored record.
        for(int count=0;count<DeviceUtil.getIdentityIds(this).size();count++) {
            SecureLog.info(TAG, "MyIDs count from database:: " + count);
            long secondaryIdentityId = TypeUtils.parseLong(""+String.valueOf(DeviceUtil.getIdentityIds(this).get(count)));
            secondaryAddress.loadById(secondaryIdentityId);
            anyAddressPresent = secondaryAddress.getE911PersonalInfo();
            SecureLog.info(TAG, "E911Address" + anyAddressPresent);
            if(anyAddressPresent!=null)
                break;
        }
        SecureLog.info(TAG, "anyAddressPresent:: " + anyAddressPresent);
        if (anyAddressPresent != null) {
            // A stored record must split into eight parts in addressRecord order: first name, last
            // name, unit, address, address 2, city, state code, postal code. A record with fewer
            // parts throws here.
            String[] addressRecord = anyAddressPresent.split("@@@");
            firstNameField.setText(addressRecord[0]);
            lastNameField.setText(addressRecord[1]);
            unitNumberField.setText(addressRecord[2]);
            addressField.setText(addressRecord[3]);
            address2Field.setText(addressRecord[4]);
            cityField.setText(addressRecord[5]);
            String state = addressRecord[6];
            // The loop selects the spinner label whose code matches the stored code; a code with
            // no entry leaves the spinner on its first label.
            for (Map.Entry<String, String> entry : states.entrySet()) {
                if (state.equals(entry.getValue())) {
                    String stateItem = entry.getKey() + "(" + state + ")";
                    int spinnerPosition = SpinnerArrayAdapter.getPosition(stateItem);
                    stateSpinner.setSelection(spinnerPosition);
                }
            }
            postalCodeField.setText(addressRecord[7]);

            showExistingAddressDialog(anyAddressPresent);
        }
        locationHelper = PermissionManager.initInstance(E911NewAddressActivity.this);
        if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
            locationHelper.checkLocationSettings(E911NewAddressActivity.this,E911NewAddressActivity.this);
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        if(primaryAddress != null) {
            primaryAddress.close();
        }

        if(secondaryAddress != null) {
            secondaryAddress.close();
        }

        if(EventBus.getDefault().isRegistered((Object)this)) {
            EventBus.getDefault().unregister((Object)this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.e911save) {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            SecureLog.info(TAG, "Location service is Enabled status is: " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if(isNetworkAvailable()) {
                        validateAndSave();
                    }else{
                        SecureLog.info(TAG,"There is no internet connection...!!!");
                    }
            } else {
                locationHelper.checkLocationSettings(E911NewAddressActivity.this,E911NewAddressActivity.this);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The only button just closes the dialog, and the dialog can't be cancelled, so the user must
     * press it.
     */
    void showErrorDialog(String errorMessages) {
        new AlertDialog.Builder(E911NewAddressActivity.this)
                .setTitle(R.string.e911_Information_title)
                .setMessage(errorMessages)
                .setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .show();
    }
    /**
     * Maps a key or server text to a message by substring, and the first match wins: text holding
     * VDBinvalid always gets the general message, whatever else it says. The street, zip and
     * VDBnotattempted branches also move focus to the field to correct. Text that matches nothing
     * returns null.
     */
    String getValidationErrorMessage(String validationErrorMessage) {
        if (validationErrorMessage.contains("VDBinvalid")){
            String  addrNotValid = getString(R.string.e911_addr_not_valid_err_msg);
            // Html.fromHtml turns the resource's markup into plain text for the dialog.
            return String.valueOf(Html.fromHtml(addrNotValid));
        }else if(validationErrorMessage.contains("Street Not Recognized")){
            unitNumberField.requestFocus();
            return getString(R.string.e911_street_not_found_err_msg);
        }else if(validationErrorMessage.contains("City Not Recognized")){
            return getString(R.string.e911_city_not_found_err_msg);
        }else if(validationErrorMessage.contains("Zip Not Recognized")){
            postalCodeField.requestFocus();
            return getString(R.string.e911_zip_not_found_err_msg);
        }else if(validationErrorMessage.contains("VDBnotattempted")){
            unitNumberField.requestFocus();
            return getString(R.string.e911_addr_format_invalid_err_msg);
        }else if(validationErrorMessage.contains("VDBtimeout")){
            return getString(R.string.e911_time_out_attept_to_get_valid_err_msg);
        }else if(validationErrorMessage.contains("VDBerror")){
            return getString(R.string.e911_err_frm_validation_eng_err_msg);
        }else if(validationErrorMessage.contains("VDBnotconfigured")){
            return getString(R.string.e911_valid_eng_not_config_err_msg);
        }
        return null;
    }

    /**
     * Checks the network from the application context. When there is none, it shows the
     * unreachable alert itself, so callers only log.
     */
    protected boolean isNetworkAvailable() {
            final Context context = MyIDsApplication.getContext();

            boolean mNetworkConnected = ConnectivityReceiver.hasNetwork(context);
            SecureLog.info(TAG, "Network connection status: " + mNetworkConnected);

            if(!mNetworkConnected) {
                AlertUtil.showNetworkUnreachableAlert(context);
            }
           return mNetworkConnected;
    }
}
