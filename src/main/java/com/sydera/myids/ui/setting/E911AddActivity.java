/*
 * Collects a subscriber name and street address for E911 registration, has a server validate it,
 * then stores it on the current identity and asks for E911 status. onMAMCreate fills the state
 * spinner and prefills the form from a stored "@@@"-joined record. The save menu item checks the
 * GPS provider, then calls validateAndSubmit, which builds that record and starts
 * AddSubscriberE911Action behind a progress dialog. The answer returns as an Account2 event:
 * getE911Result strips the wrapper and SAX-parses it into shared result flags and suggestion
 * lists, then stores the record, offers suggested addresses or shows an error. The status answer
 * arrives as a Session event.
 */
package com.sydera.myids.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.actions.AddSubscriberE911Action;
import com.sydera.myids.service.actions.E911StatusUpdater;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.SuggestedAddressAdapter;
import app.contacts.events.Account2;
import app.contacts.events.Session;
import app.contact.GlobalSettings;
import app.contact.Identity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * <h1>E911AddActivity</h1>
 * Activity that meetings the E911 compliance for sending the register request also subscribing the for
 * E911 notifications
 */
public class E911AddActivity extends MoviusAppCompactActivity {
    private static final String TAG = "E911AddActivity";

    /**
     * Static, so every instance shares it. onMAMCreate sets it from the NEW_ADDRESS_KEY extra. The
     * value "Add" selects the add flow: prefill from any identity's record, clear the current
     * identity's record, and confirm before sending.
     */
    private static String addMode;

    /**
     * Read from the "add" extra. The value "Edit" makes sendE911StatusRequest store the record and
     * open the details screen without a status request. It also makes back and home leave the
     * dialer-minutes flag alone.
     */
    private static String editMode;

    /**
     * Copied from the "ischecked" extra in onMAMCreate. Written as the dialer-minutes flag when
     * the status answer reports 1.
     */
    private static boolean isChecked;

    /**
     * Version string passed unchanged with every status request that sendE911StatusRequest sends.
     */
    private static String statusVersion = "1";

    private static String[] LOCATION_PERMISSIONS = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Form fields bound in onMAMCreate. validateAndSubmit reads them. The XML handler, the
     * suggestion dialog, the existing-address dialog and the prefill code write them.
     */
    private EditText firstNameEdit;

    private EditText lastNameEdit;

    private EditText unitNumberEdit;

    private EditText address1Edit;

    private EditText address2Edit;

    private EditText cityEdit;

    private EditText stateEdit;

    private EditText postalCodeEdit;

    /**
     * Record built by validateAndSubmit: eight trimmed inputs joined by "@@@" in the order first
     * name, last name, unit, address 1, address 2, city, state, postal code. sendE911StatusRequest
     * stores it on the identity, and onMAMCreate splits the same layout back into the fields.
     */
    String e911Info;

    /**
     * Request credentials used by AddSubscriberE911Action. They are loaded from the current
     * identity in onMAMCreate and reloaded by showSaveConfirmDialog; sessionKey holds the device
     * number from the settings store.
     */
    String number;

    String sipPassword;

    String sessionKey;

    /**
     * Response text after stripResponseWrapper has removed the outer XML wrapper; it is the input
     * to parseE911Response.
     */
    String e911Response;

    private SettingItem settingItem = SettingItem.Static;

    private TextView titleView;

    /**
     * Pieces of the alternative address being collected, one per urn: element of the response. The
     * urn:PCN text finishes the set and adds it to the suggestion lists, so the other urn: pieces
     * must arrive before it.
     */
    String altState;

    String altCity;

    String altHouseNumber;

    String altPostalCode;

    String altRoad;

    String altLocation;

    /**
     * Filled by DeviceUtil.loadStates. The spinner shows each entry as key(value), and the stored
     * record keeps only the value. To select a stored state, code finds the entry whose value
     * matches and rebuilds its label to look up the position. Being a TreeMap, its iteration, and
     * so the spinner order, follows sorted keys.
     */
    private TreeMap<String, String> stateMap;

    /**
     * Spinner labels built once in onMAMCreate from stateMap; every adapter rebuilt later reuses
     * this same list, so positions stay consistent.
     */
    private List<String> stateItems;

    /**
     * Reused in add mode to load each identity in turn while searching for a stored E911 record;
     * closed in onMAMDestroy.
     */
    Identity lookupIdentity;

    private int identityCount;

    /**
     * Open identity handle for the active identity. sendE911StatusRequest closes it and opens a
     * fresh one, and onMAMDestroy closes whichever is held.
     */
    Identity currentIdentity;

    protected long rowId;

    boolean saveRequested;

    /**
     * Spinner shown while the subscriber request runs. getE911Result dismisses it on every
     * outcome, and a parse exception dismisses it as well.
     */
    private ProgressDialog progressDialog;

    /**
     * Parallel lists, recreated on each successful form check. Index 0 holds the entered address
     * and later indices hold server alternatives. Entries here are joined with ", " so
     * showSuggestedAddresses can split them back into fields.
     */
    ArrayList<String> suggestedAddresses;

    /**
     * Two-line display text for the same entries, in the same order, shown by the adapter in the
     * suggestion dialog.
     */
    ArrayList<String> suggestedAddressLabels;

    /**
     * Result flags raised by the XML handler when the matching prov: element starts. getE911Result
     * checks them in a fixed order and lowers the one it acts on.
     */
    boolean vdbValid;

    boolean vdbInvalid;

    boolean vdbAlternative;

    boolean vdbNotAttempted;

    boolean vdbTimeout;

    boolean vdbError;

    boolean vdbNotConfigured;

    boolean latitudeReceived;

    boolean longitudeReceived;

    /**
     * Text of the prov:Message element. getE911Result clears it before parsing and shows it for an
     * invalid result, falling back to a fixed message when it is absent.
     */
    String responseMessage;

    String errorMessage;

    /**
     * Raised by prov:VDBalternative and lowered once the following urn:PCN text has added the
     * alternative. Each VDBalternative element therefore adds at most one suggestion entry.
     */
    boolean alternativePending;

    /**
     * Raised when an added alternative had house-number text. showSuggestedAddresses then reads
     * alternatives as five parts instead of four. One flag covers every alternative in the dialog.
     */
    boolean alternativeHasHouseNumber;

    Spinner stateSpinner;

    /**
     * Used to ask the user to turn on location settings when the GPS provider is off at save time.
     */
    private PermissionManager permissionManager;

    /**
     * Default constructor
     */
    public E911AddActivity() {
        // Fields are reset and the layout id and no-action-bar theme are set before onMAMCreate
        // runs, which applies the theme and looks up the views.
        stateMap = new TreeMap<>();
        stateItems = new ArrayList<>();
        identityCount = 0;
        saveRequested = false;
        vdbValid = false;
        vdbInvalid = false;
        vdbAlternative = false;
        vdbNotAttempted = false;
        vdbTimeout = false;
        vdbError = false;
        vdbNotConfigured = false;
        latitudeReceived = false;
        longitudeReceived = false;
        alternativePending = false;
        alternativeHasHouseNumber = false;
        setSubtitleEnabled(false);
        setContentLayoutId(R.layout.e911_personal_information_enter);
        theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * Asks the user to accept calls over Wi-Fi and updates the outbound switch according to the answer.
     */
    private void showWifiCallsDialog() {
        // Both answers save the global settings and close this screen. Reject turns the
        // dialer-minutes flag on through setOutboundSwitch; accept turns it off and opens
        // E911DetailsActivity.
        final GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
        new AlertDialog.Builder(E911AddActivity.this)
                .setTitle(R.string.calls_on_wifi)
                .setMessage(String.format(getResources().getString(R.string.calls_on_wifi_info)))
                .setNegativeButton(R.string.e911_reject,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton) {
                                globalSettings.saveSettings();
                                setOutboundSwitch(true);
                                dialog.dismiss();
                                finish();
                            }
                        }
                ).setPositiveButton(R.string.e911_accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                        globalSettings.saveSettings();
                        SecureLog.info(TAG, "E911 accepted saving data");
                        // settingItem records the accept choice; it is written here only.
                        settingItem = SettingItem.OutboundMobileData;
                        Toast.makeText(
                                E911AddActivity.this,
                                getResources().getString(
                                        R.string.enine_edit_detials_saved), Toast.LENGTH_SHORT).show();
                        setOutboundSwitch(false);
                        Intent intent = new Intent(E911AddActivity.this, E911DetailsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }

    /**
     * Asks the user to confirm before the entered address is sent for validation.
     */
    private void showSaveConfirmDialog(final String e911InfoData) {
        // Credentials are re-read from currentIdentity so the request uses the identity's present
        // number and SIP password.
        MyIDsApplication.getMainConfig().getGlobalSettings();
        number = currentIdentity.getNumber();
        sipPassword = currentIdentity.getSipPassword();
        sessionKey = MyIDsApplication.getSettingsStore().getDeviceNumber();
        new AlertDialog.Builder(E911AddActivity.this)
                .setTitle(R.string.confirm_message_title)
                .setMessage(String.format(getResources().getString(R.string.confirm_message)))
                .setNegativeButton(R.string.e911_reject,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton) {
                                dialog.dismiss();
                            }
                        }
                ).setPositiveButton(R.string.e911_accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                        SecureLog.info(TAG, "E911 accepted");
                        // The address-reset preference is set to "true" before sending.
                        // getE911Result puts it back to "false" only after a valid result.
                        DeviceUtil.setPreference("NeedToResetComtechAddress", "true");
                        // Without a connection nothing is sent and no progress dialog appears, so
                        // the user can press save again later.
                        if (isNetworkAvailable()) {
                            progressDialog = new ProgressDialog(E911AddActivity.this);
                            progressDialog.setMessage(getResources().getString(R.string.e911_address_saving_title));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // The answer arrives later as an Account2 event in getE911Result,
                            // which dismisses this progress dialog.
                            AddSubscriberE911Action.startAddSubscriber(number, sipPassword, sessionKey, e911InfoData);
                        } else
                            SecureLog.debug(TAG, "There is no internet connection");
                    }
                }).setCancelable(false).show();
    }

    /**
     * Method to check the internet connection.
     *
     * @return boolean value.
     */
    protected static boolean isNetworkAvailable() {
        // Reads the connection state kept by ConnectivityReceiver and logs it before returning it.
        boolean connected = ConnectivityReceiver.isConnected();
        SecureLog.info(TAG, "Network connection status: " + connected);
        return connected;
    }

    /**
     * Shown when an E911 address saved for another identity was filled in. Declining clears the fields.
     */
    private void showExistingAddressDialog(final String existedE911Info) {
        // Shown after onMAMCreate has already filled the form from another identity's record. "No"
        // blanks every field and resets the state spinner to its first item. "Yes" keeps the
        // prefilled values.
        new AlertDialog.Builder(E911AddActivity.this)
                .setTitle(R.string.e911_existed_address_save_title)
                .setMessage(String.format(getResources().getString(R.string.e911_existed_address_save_content))).setNegativeButton(R.string.e911_existed_address_save_confrim_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                        firstNameEdit.setText("");
                        lastNameEdit.setText("");
                        unitNumberEdit.setText("");
                        address1Edit.setText("");
                        address2Edit.setText("");
                        cityEdit.setText("");
                        stateSpinner.setSelection(0);
                        postalCodeEdit.setText("");
                        dialog.dismiss();
                    }
                }
        ).setPositiveButton(R.string.e911_existed_address_save_confrim_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                        SecureLog.info(TAG, "E911 accepted");
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Enable or disable the OutboundData flag.
     */
    private void setOutboundSwitch(final boolean enableOutboundFlag) {
        // Opens the current identity and writes the flag to its row. The handle is closed in
        // finally even when the update throws; a failure is only logged.
        Identity tmpIdentity = null;
        try {
            tmpIdentity = MyIDsApplication.getCurrentIdentity();
            tmpIdentity.setDialerMinutesOn(enableOutboundFlag);
            tmpIdentity.updateById(tmpIdentity.getRowId());
        } catch (Exception exception) {
            SecureLog.error(TAG, "updateOutBoundSwitch exception : " + exception.getMessage());
        } finally {
            if (tmpIdentity != null) {
                tmpIdentity.close();
            }
        }
    }

    /**
     * Method for parsing the E911 response from server.
     */
    void parseE911Response(String XMLSource) {
        SecureLog.info(TAG, "E911Parser");
        try {
            // Each feature is set in its own try, so a parser that rejects one still gets the
            // rest. The settings refuse DOCTYPE declarations and turn off external entities and
            // external DTD loading.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }

            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }

            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }

            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            }

            SAXParser saxParser = factory.newSAXParser();
            // One pending flag per element: startElement raises it, and the next characters call
            // reads the text and lowers it. The vdb flags, messages and alternative fields it
            // writes belong to the activity, so getE911Result sees them after parse returns.
            DefaultHandler handler = new DefaultHandler() {
                boolean rqstIdPending = false;
                boolean messagePending = false;
                boolean subscriberIdPending =false;
                boolean subscriberNamePending = false;
                boolean cbnPending = false;
                boolean countryPending = false;
                boolean statePending = false;
                boolean roadPending = false;
                boolean houseNumberPending = false;
                boolean postalCodePending = false;
                boolean cityPending = false;

                boolean urnStatePending = false;
                boolean urnRoadPending = false;
                boolean urnHouseNumberPending = false;
                boolean urnPostalCodePending = false;
                boolean urnCityPending = false;
                boolean urnLocationPending = false;

                public void startElement(String namespaceURI, String localName, String qName,
                                         Attributes attrs) throws SAXException {

                    // Names are matched on qName ignoring case, prefix included. The unprefixed
                    // names such as "country" or "RD" match only elements written without a
                    // prefix, and "urn:RD" is a separate tag.
                    if (qName.equalsIgnoreCase("prov:RqstId")) {
                        rqstIdPending = true;
                    }
                    if (qName.equalsIgnoreCase("prov:Message")) {
                        messagePending = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBvalid")) {
                        vdbValid = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBinvalid")) {
                        vdbInvalid = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBnotattempted")) {
                        vdbNotAttempted = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBtimeout")) {
                        vdbTimeout = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBerror")) {
                        vdbError = true;
                    }
                    if (qName.equalsIgnoreCase("prov:VDBnotconfigured")) {
                        vdbNotConfigured = true;
                    }
                    // Starts collecting a new alternative; it is added to the lists when the
                    // urn:PCN text arrives.
                    if (qName.equalsIgnoreCase("prov:VDBalternative")) {
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : VDBalternative ");
                        vdbAlternative = true;
                        alternativePending = true;

                    }
                    if (qName.equalsIgnoreCase("prov:SubscriberID")) {
                        subscriberIdPending = true;
                    }
                    if (qName.equalsIgnoreCase("prov:SubscrName")) {
                        subscriberNamePending = true;
                    }
                    if (qName.equalsIgnoreCase("prov:CBN")) {
                        cbnPending = true;
                    }
                    if (qName.equalsIgnoreCase("country")) {
                        countryPending = true;
                    }
                    if (qName.equalsIgnoreCase("A1")) {
                        statePending = true;
                    }
                    if (qName.equalsIgnoreCase("RD")) {
                        roadPending = true;
                    }
                    if (qName.equalsIgnoreCase("HNO")) {
                        houseNumberPending = true;
                    }
                    if (qName.equalsIgnoreCase("PC")) {
                        postalCodePending = true;
                    }
                    if (qName.equalsIgnoreCase("PCN")) {
                        cityPending = true;
                    }
                    if (qName.equalsIgnoreCase("prov:Latitude")) {
                        latitudeReceived = true;
                    }
                    if (qName.equalsIgnoreCase("prov:Longitude")) {
                        longitudeReceived = true;
                    }


                    if (qName.equalsIgnoreCase("urn:A1")) {
                        urnStatePending = true;
                    }
                    if (qName.equalsIgnoreCase("urn:RD")) {
                        urnRoadPending = true;
                    }
                    if (qName.equalsIgnoreCase("urn:HNO")) {
                        urnHouseNumberPending = true;
                    }
                    if (qName.equalsIgnoreCase("urn:LOC")) {
                        urnLocationPending = true;
                    }
                    if (qName.equalsIgnoreCase("urn:PC")) {
                        urnPostalCodePending = true;
                    }
                    if (qName.equalsIgnoreCase("urn:PCN")) {
                        urnCityPending = true;
                    }
                }

                // Nothing happens at element end; each pending flag is lowered inside characters
                // once its text is taken.
                public void endElement(String uri, String localName, String qName) throws SAXException {
                }

                // Each pending flag takes the text passed in the first characters call after its
                // start tag, built from ch between start and start+length.
                public void characters(char ch[], int start, int length) throws SAXException {


                    if (rqstIdPending) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ch, start, length));
                        rqstIdPending = false;
                    }
                    if (messagePending) {
                        responseMessage = new String(ch, start, length);
                        messagePending = false;
                    }
                    if (vdbValid) {
                        SecureLog.infoRedacted(TAG, "\n\n vdbValid : " + new String(ch, start, length));
                    }
                    if (subscriberIdPending) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ch, start, length));
                        subscriberIdPending = false;
                    }
                    // The name is split on single spaces: part 0 goes to the first name and part 1
                    // to the last name. For "First Last" the parts are "First" and "Last".
                    if (subscriberNamePending) {
                        String[] parts = new String(ch, start, length).split(" ");
                        firstNameEdit.setText(parts[0]);
                        lastNameEdit.setText(parts[1]);
                        subscriberNamePending = false;
                    }
                    //show info
                    if (houseNumberPending) {
                        // HNO text goes into the unit number field, the same field
                        // validateAndSubmit reads first among the address parts.
                        unitNumberEdit.setText(new String(ch, start, length));
                        houseNumberPending = false;
                    }
                    if (cbnPending) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ch, start, length));
                        cbnPending = false;
                    }
                    if (countryPending) {
                        SecureLog.infoRedacted(TAG, "\n\n RqstId : " + new String(ch, start, length));
                        countryPending = false;
                    }

                    // The spinner gets a fresh adapter over stateItems. The entry whose value
                    // equals the A1 text gives the label key(value), and that label's position is
                    // selected. For entry K -> V and A1 text V, the label is "K(V)".
                    if (statePending) {
                        String stateName = new String(ch, start, length);
                        ArrayAdapter<String> aa = new ArrayAdapter<String>(MyIDsApplication.getContext(),
                                R.layout.e911_spinner_item, stateItems);
                        aa.setDropDownViewResource(R.layout.e911_dropdown_item);
                        stateSpinner.setAdapter(aa);
                        Iterator iterator = stateMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            if (stateName.equals(entry.getValue())) {
                                int spinnerPosition = aa.getPosition(entry.getKey() + "(" + stateName + ")");
                                stateSpinner.setSelection(spinnerPosition);
                            }
                        }
                        statePending = false;
                    }

                    if (roadPending) {
                        address1Edit.setText(new String(ch, start, length));
                        roadPending = false;
                    }
                    if (postalCodePending) {
                        postalCodeEdit.setText(new String(ch, start, length));
                        postalCodePending = false;
                    }
                    if (cityPending) {
                        cityEdit.setText(new String(ch, start, length));
                        cityPending = false;
                    }

                    //Show alternative address

                    if (urnStatePending) {
                        // Alternative pieces are kept in fields across elements; only the urn:PCN
                        // branch below turns them into a list entry.
                        altState = new String(ch, start, length);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnAdd1 " + new String(ch, start, length));
                        urnStatePending = false;
                    }
                    if (urnRoadPending) {
                        altRoad = new String(ch, start, length);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnRoad " + new String(ch, start, length));
                        urnRoadPending = false;
                    }
                    if (urnHouseNumberPending) {
                        altHouseNumber = new String(ch, start, length);
                        urnHouseNumberPending = false;
                    }
                    if (urnLocationPending) {
                        altLocation = new String(ch, start, length);
                        SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : urnLoc " + new String(ch, start, length));
                        urnLocationPending = false;
                    }
                    if (urnPostalCodePending) {
                        altPostalCode = new String(ch, start, length);
                        urnPostalCodePending = false;
                    }
                    if (urnCityPending) {
                        altCity = new String(ch, start, length);
                        urnCityPending = false;

                        // Runs only while an alternative is pending, so a urn:PCN outside a
                        // VDBalternative updates altCity without adding an entry.
                        if (alternativePending) {

                            String line2 = "";

                            if (!TextUtils.isEmpty(altLocation) && !altLocation.equalsIgnoreCase("null")) {

                                line2 = altLocation + ", ";
                            }
                            SecureLog.infoRedacted(TAG, "\n\n alternative : SAVED ");
                            // Without house-number text the entry has four ", "-joined parts:
                            // road, city, state, postal code, as in "Main St, Town, ST, 12345".
                            // With it, five parts start with the house number.
                            // showSuggestedAddresses splits on ", " and picks the layout from
                            // alternativeHasHouseNumber.
                            if (altHouseNumber == null || altHouseNumber.isEmpty()) {
                                suggestedAddresses.add(altRoad + ", " + altCity + ", " + altState + ", " + altPostalCode);
                                suggestedAddressLabels.add(altRoad + " " +
                                        "\n" + altCity + ", " + altState + " " + altPostalCode);
                            } else {
                                alternativeHasHouseNumber = true;
                                suggestedAddresses.add(altHouseNumber + ", " + altRoad + ", " + altCity + ", " + altState + ", " + altPostalCode);
                                suggestedAddressLabels.add(altHouseNumber + " " + altRoad + ", " +
                                        "\n" + altCity + ", " + altState + " " + altPostalCode);
                            }
                            alternativePending = false;
                        }
                    }

                }
            };

            // The response is encoded as UTF-8 bytes before parsing. Any exception from parsing or
            // from the handler lands in the catch below.
            saxParser.parse(new ByteArrayInputStream(XMLSource.getBytes(StandardCharsets.UTF_8)), handler);

        } catch (Exception ex) {
            // On failure the progress dialog is closed here. getE911Result still runs its flag
            // checks afterwards, with whatever flags were raised before the error.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SecureLog.error(TAG, "Exception :" + ex.getMessage());
        }
    }

    /**
     * Method for showing the information in alert dialog.
     */
    void showInfoDialog(String info) {
        // The dialog can't be cancelled by touch or back; its OK button only closes it.
        new AlertDialog.Builder(E911AddActivity.this)
                .setTitle(R.string.e911_Information_title)
                .setMessage(info).setPositiveButton(R.string.settings_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int whichButton) {
                    }
                }).setCancelable(false).show();
    }

    /**
     * Method to display the validation error message.
     */
    String getValidationErrorMessage(String errorMessage) {
        // Looks for tokens in the argument in the order written and uses the first that matches;
        // input matching none returns null. Some branches also move focus to a field. For example,
        // "Street Not Recognized" focuses the unit number field and "Zip Not Recognized" focuses
        // the postal code.
        String validationErrorMsg = null;
        if (errorMessage.contains("VDBinvalid")) {
            // This resource holds HTML, so it is converted with Html.fromHtml and flattened to
            // plain text.
            validationErrorMsg = String
                    .valueOf(Html.fromHtml(getString(R.string.e911_addr_not_valid_err_msg)));

        } else if (errorMessage.contains("Street Not Recognized")) {
            unitNumberEdit.requestFocus();
            validationErrorMsg = getString(R.string.e911_street_not_found_err_msg);

        } else if (errorMessage.contains("City Not Recognized")) {
            validationErrorMsg = getString(R.string.e911_city_not_found_err_msg);

        } else if (errorMessage.contains("Zip Not Recognized")) {
            postalCodeEdit.requestFocus();
            validationErrorMsg = getString(R.string.e911_zip_not_found_err_msg);

        } else if (errorMessage.contains("VDBnotattempted")) {
            unitNumberEdit.requestFocus();
            validationErrorMsg = getString(R.string.e911_addr_format_invalid_err_msg);

        } else if (errorMessage.contains("VDBtimeout")) {
            validationErrorMsg = getString(R.string.e911_time_out_attept_to_get_valid_err_msg);
        } else if (errorMessage.contains("VDBerror")) {
            validationErrorMsg = getString(R.string.e911_err_frm_validation_eng_err_msg);

        } else if (errorMessage.contains("VDBnotconfigured")) {
            validationErrorMsg = getString(R.string.e911_valid_eng_not_config_err_msg);
        }

        return validationErrorMsg;
    }

    /**
     * Remove the XML wrapper of e911 response
     */
    String stripResponseWrapper(String responseE911) {
        // Only this exact header, with a return value of 0, and the exact closing tags are
        // removed. The match is literal, including spacing, so a response with any other header
        // keeps its wrapper.
        String data = responseE911.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><return>0</return><desc>", "");
        data = data.replace("</desc></root>", "");
        return data;
    }

    /**
     * Saves the validated E911 data. When not editing, also sends the request to enable E911, whose answer
     * arrives in e911StatusResponse().
     */
    void sendE911StatusRequest() {

        // Both branches close the old identity handle, open the current identity and store
        // e911Info on its row. Only the non-edit branch goes on to ask for status.
        if (editMode != null && editMode.equals("Edit")) {
            SecureLog.info(TAG, "For edit user dont call E911 status ADK : " + e911Info);
            if (currentIdentity != null) {
                currentIdentity.close();
            }
            currentIdentity = MyIDsApplication.getCurrentIdentity();
            currentIdentity.setE911PersonalInfo(e911Info);
            currentIdentity.updateById(currentIdentity.getRowId());
            startActivity(new Intent(E911AddActivity.this, E911DetailsActivity.class));
            finish();
        } else {
            if (currentIdentity != null) {
                currentIdentity.close();
            }
            currentIdentity = MyIDsApplication.getCurrentIdentity();
            currentIdentity.setE911PersonalInfo(e911Info);
            currentIdentity.updateById(currentIdentity.getRowId());
            final GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();
            String sessionKey = MyIDsApplication.getSettingsStore().getDeviceNumber();
            String msisdn = globalSettings.getSipPassword();
            // Status 1 is stored before the status request is sent. e911StatusResponse later
            // overwrites it with the server's value, or with 0 when the answer reports failure.
            currentIdentity.setE911Status(1);
            currentIdentity.updateById(currentIdentity.getRowId());
            // The timestamp comes from E911Activity. It is sent with statusVersion, the identity's
            // number, the SIP password from global settings and the device number.
            String timeStamp = E911Activity.currentUtcTimestamp();
            String versionNo = statusVersion;
            E911StatusUpdater.startSetE911Status(currentIdentity.getNumber(), msisdn, sessionKey, versionNo, timeStamp);
        }
    }

    /**
     * Receiving the Response for e911 Status subscription request. And Updating DB and Launches the E911DetailsActivity
     * <br>
     * If response return is zero means which will update the Identity(User)
     */
    @Subscribe
    public void e911StatusResponse(Session session) {
        // Runs on the posting thread, EventBus's default mode, so the failure toast is posted to
        // the UI thread. A token of "0" means success, and host then holds the status number. Only
        // 2 and 1 change the row: 2 closes the screen, and 1 also writes isChecked as the
        // dialer-minutes flag and opens the details screen.
        Identity tmpIdentity = null;
        try {
            tmpIdentity = MyIDsApplication.getCurrentIdentity();
            if (session.token.equals("0")) {
                SecureLog.info(TAG, " Updated Successfully");
                // A non-numeric host throws NumberFormatException, which the catch below logs; the
                // identity handle is still closed in finally.
                int e911Response = Integer.parseInt(session.host);
                SecureLog.info(TAG, "E911 responce status is: " + e911Response);
                switch (e911Response) {
                    case 2:
                        tmpIdentity.setE911Status(2);
                        tmpIdentity.updateById(tmpIdentity.getRowId());
                        if (!isFinishing()) {
                            finish();
                        }
                        break;
                    case 1:
                        tmpIdentity.setE911Status(Integer.parseInt(session.host));
                        tmpIdentity.setDialerMinutesOn(isChecked);
                        tmpIdentity.updateById(tmpIdentity.getRowId());
                        startActivity(new Intent(this, E911DetailsActivity.class));
                        if (!isFinishing()) {
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                SecureLog.info(TAG, "E911 responce is failed");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(E911AddActivity.this, getResources().getString(R.string.enine_status_not_updated), Toast.LENGTH_SHORT).show();
                    }
                });
                // On failure the status stored by sendE911StatusRequest is replaced with 0.
                tmpIdentity.setE911Status(0);
                tmpIdentity.updateById(tmpIdentity.getRowId());
            }

        } catch (Exception exception) {
            SecureLog.error(TAG, "Exception in e911StatusResponse : " + exception.getMessage());
        } finally {
            if (tmpIdentity != null) {
                tmpIdentity.close();
            }
        }
    }

    /**
     * <p>
     * Validate and Submit the user contact information to the server.
     *
     */
    public void validateAndSubmit() {
        // Fields are read and trimmed, then checked in a fixed order. The first empty required
        // field gets a toast, and most also get focus; nothing is sent. Address 2 is the only
        // optional field.
        String message = "";

        // Getting Data from editTexts
        String ff = "", fl = "", fu = "", fadd1 = "", fadd2 = "";
        String fc = "", fa = "", fz = "";

        if (firstNameEdit != null) {
            ff = firstNameEdit.getText().toString().trim();
        }
        if (lastNameEdit != null) {
            fl = lastNameEdit.getText().toString().trim();
        }
        if (unitNumberEdit != null) {
            fu = unitNumberEdit.getText().toString().trim();
        }
        if (address1Edit != null) {
            fadd1 = address1Edit.getText().toString().trim();
        }
        if (address2Edit != null) {
            fadd2 = address2Edit.getText().toString().trim();
        }
        if (cityEdit != null) {
            fc = cityEdit.getText().toString().trim();
        }
        if (stateSpinner.getSelectedItem() != null) {
            fa = stateSpinner.getSelectedItem().toString();
        }
        // The state is the text between the parentheses of the selected label; for "Name(XX)" it
        // is "XX", the map value the record keeps.
        fa = fa.substring(fa.indexOf("(") + 1, fa.indexOf(")")).trim();
        if (postalCodeEdit != null) {
            fz = postalCodeEdit.getText().toString().trim();
        }
        // The all-empty check comes first, so a blank form gets one general message instead of the
        // first-name one.
        if (TextUtils.isEmpty(ff) && TextUtils.isEmpty(fl) && TextUtils.isEmpty(fu) && TextUtils.isEmpty(fadd1) && TextUtils.isEmpty(fadd2)
                && TextUtils.isEmpty(fc) && TextUtils.isEmpty(fa) && TextUtils.isEmpty(fz) ) {
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_fields), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(ff)) {
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_first_name), Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(fl)) {
            lastNameEdit.requestFocus();
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_last_name), Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(fu)) {
            unitNumberEdit.requestFocus();
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_unit_number), Toast.LENGTH_SHORT).show();

        } else if ((TextUtils.isEmpty(fadd1) && TextUtils.isEmpty(fadd2)) || TextUtils.isEmpty(fadd1)) {
            address1Edit.requestFocus();
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_address), Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(fc)) {
            cityEdit.requestFocus();
            Toast.makeText(E911AddActivity.this,
                    getResources().getString(
                            R.string.enine_enter_city), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(fa)) {
            SecureLog.debug(TAG, " E911");
            stateSpinner.requestFocus();
            message = getResources().getString(R.string.enine_enter_state);
            Toast.makeText(E911AddActivity.this,
                    message, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(fz)) {
            if (postalCodeEdit != null) {
                postalCodeEdit.requestFocus();
            }
            message = getResources().getString(R.string.enine_enter_postal_code);
            Toast.makeText(E911AddActivity.this,
                    message, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // For inputs A, B, 5, Main St, empty, Town, ST, 12345 the record is "A@@@B@@@5@@@Main
            // St@@@@@@Town@@@ST@@@12345". The empty address 2 leaves two separators side by side,
            // which split("@@@") in onMAMCreate reads back as an empty token.
            e911Info = ff + "@@@" + fl + "@@@" + fu + "@@@" + fadd1 + "@@@" + fadd2 + "@@@" + fc + "@@@" + fa + "@@@" + fz;
            SecureLog.debug(TAG, " E911 information " + e911Info);
            // The lists restart with the entered address at index 0. It is joined as unit, address
            // 1, address 2, city, state, postal code, the six-part layout showSuggestedAddresses
            // expects for index 0.
            suggestedAddresses = new ArrayList<>();
            suggestedAddressLabels = new ArrayList<>();

            String line2 = "";
            if (!TextUtils.isEmpty(fadd2) && !fadd2.equalsIgnoreCase("null")) {
                line2 = fadd2 + ", ";
            }
            suggestedAddresses.add(fu + ", " + fadd1 + ", " + fadd2 + ", " + fc + ", " + fa + ", " + fz);
            suggestedAddressLabels.add(fu + " " + fadd1 + ", " + line2 +
                    "\n" + fc + ", " + fa + " " + fz);

            // Add mode asks for confirmation first. Other modes send at once, using the
            // credentials loaded in onMAMCreate.
            if (addMode != null && addMode.equals("Add")) {
                showSaveConfirmDialog(e911Info);
            } else {
                saveRequested = true;
                DeviceUtil.setPreference("NeedToResetComtechAddress", "true");
                if (isNetworkAvailable()) {

                    progressDialog = new ProgressDialog(E911AddActivity.this);
                    progressDialog.setMessage(getResources().getString(R.string.e911_address_saving_title));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    AddSubscriberE911Action.startAddSubscriber(number, sipPassword, sessionKey, e911Info);
                } else {
                    SecureLog.debug(TAG, "There is no internet connection");
                }

            }
        }
    }

    /**
     * The method which display the suggested address from the E911 subscription response and notice the validation
     * result in custom dialog.Depending on users choice
     * it will update the user data base with the selected address.
     */
    void showSuggestedAddresses() {
        // Lists suggestedAddressLabels with the first row checked. The chosen row is read from
        // DeviceUtil.selectedAddressIndex, and that index is reset to -1 after each button press.
        LayoutInflater inflater = this.getLayoutInflater();
        View settingsView = inflater.inflate(R.layout.custom_addresses_display, null);

        final ListView dialogListView = (ListView) settingsView.findViewById(R.id.levels_list);
        // One-element array so the anonymous click listener can record that an entry was copied
        // into the form.
        final boolean[] h = new boolean[1];
        h[0] = false;

        dialogListView.setAdapter(new SuggestedAddressAdapter(this, suggestedAddressLabels));
        dialogListView.setItemChecked(0, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsView);
        builder.setTitle(R.string.enine_sug_address_title);
        // Cancel resets the shared selection index, and the dialog closes the usual way.
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : NO ");
                DeviceUtil.selectedAddressIndex = -1;

            }
        });
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false);
        final AlertDialog alertdialog = builder.create();
        alertdialog.show();
        // Setting a View listener on the positive button after show() replaces the default click
        // handling that dismisses the dialog. The dialog therefore stays open until an entry has
        // been copied.
        Button theButton = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecureLog.infoRedacted(TAG, "\n\n showAlternativeAddress : YES ");

                if (DeviceUtil.selectedAddressIndex != -1) {

                    /*Filling value to the controls which one is selected form address list */

                    String selectedItem = suggestedAddresses.get(DeviceUtil.selectedAddressIndex);
                    if (selectedItem != null) {
                        h[0] = true;
                        try {
                            String[] y = selectedItem.split(", ");

                            // Index 0 is the entered address in six parts: unit, address 1,
                            // address 2, city, state, postal code. All of them go back into the
                            // form.
                            if (DeviceUtil.selectedAddressIndex == 0) {
                                unitNumberEdit.setText(y[0]);
                                address1Edit.setText(y[1]);
                                address2Edit.setText(y[2]);
                                cityEdit.setText(y[3]);
                                postalCodeEdit.setText(y[5]);
                                ArrayAdapter<String> aa = new ArrayAdapter<String>(MyIDsApplication.getContext(),
                                        R.layout.e911_spinner_item, stateItems);
                                aa.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(aa);
                                for (Map.Entry<String, String> entry_0 : stateMap.entrySet()) {
                                    if (y[4].equals(entry_0.getValue())) {
                                        stateSpinner.setSelection(aa.getPosition(entry_0.getKey() + "(" + y[4] + ")"));
                                        break;
                                    }
                                }
                            } else if (alternativeHasHouseNumber) {
                                unitNumberEdit.setText(y[0]);
                                address1Edit.setText(y[1]);
                                if (!TextUtils.isEmpty(y[2]) && !y[2].equalsIgnoreCase("null")) {

                                    cityEdit.setText(y[2]);
                                }

                                postalCodeEdit.setText(y[4]);

                                ArrayAdapter<String> aa = new ArrayAdapter<String>(MyIDsApplication.getContext(),
                                        R.layout.e911_spinner_item, stateItems);
                                aa.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(aa);

                                Iterator a = stateMap.entrySet().iterator();

                                while (a.hasNext()) {
                                    Map.Entry entry_1 = (Map.Entry) a.next();
                                    // The spinner is rebuilt, and the state is found through the
                                    // map entry whose value equals the chosen entry's state.
                                    if (y[3].equals(entry_1.getValue())) {
                                        int spinnerPosition = aa.getPosition(entry_1.getKey() + "(" + y[3] + ")");
                                        stateSpinner.setSelection(spinnerPosition);
                                        break;
                                    }
                                }
                            } else {
                                unitNumberEdit.setText("");
                                // The text "null" counts as empty, because concatenating a null
                                // alternative field when building the entry writes the word
                                // "null".
                                address1Edit.setText(!TextUtils.isEmpty(y[0]) && !y[0].equalsIgnoreCase("null") ? y[0] : "");
                                if (!TextUtils.isEmpty(y[1]) && !y[1].equalsIgnoreCase("null")) {

                                    cityEdit.setText(y[1]);
                                }
                                postalCodeEdit.setText(y[3]);
                                ArrayAdapter<String> aa = new ArrayAdapter<String>(MyIDsApplication.getContext(),
                                        R.layout.e911_spinner_item, stateItems);
                                aa.setDropDownViewResource(R.layout.e911_dropdown_item);
                                stateSpinner.setAdapter(aa);

                                Iterator b = stateMap.entrySet().iterator();
                                while (b.hasNext()) {
                                    Map.Entry entry_2 = (Map.Entry) b.next();
                                    if (y[2].equals(entry_2.getValue())) {
                                        int spinnerPosition = aa.getPosition(entry_2.getKey() + "(" + y[2] + ")");
                                        stateSpinner.setSelection(spinnerPosition);

                                    }
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException exception) {
                            // An entry shorter than its layout expects throws and is only logged.
                            // h[0] is already true, so the dialog still closes.
                            SecureLog.info(TAG, "Error " + exception.getMessage());
                        }

                    }

                    DeviceUtil.selectedAddressIndex = -1;

                } else {
                    SecureLog.info(TAG, "User is not selcted any suggested address");
                }

                DeviceUtil.selectedAddressIndex = -1;

                // The dialog closes only after a non-null entry was chosen; with no selection it
                // stays open.
                if (h[0]) {
                    alertdialog.dismiss();
                }


            }
        });
    }

    /**
     * The method which will receives the response as a notification when E911 Subscription request sends
     * .The values in notification is retrieve using account2
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getE911Result(Account2 acc) {
        // Runs on the main thread and handles only the AddSubscriberE911 realm. After parsing, the
        // flags are checked in this order: valid, alternative, invalid, timeout, error, not
        // attempted, not configured. The first raised one decides the outcome and is lowered.
        if (acc.realm.equalsIgnoreCase("AddSubscriberE911")) {
            responseMessage = null;
            if (acc.host != null) {
                e911Response = stripResponseWrapper(acc.host);
                parseE911Response(e911Response);
            }
            // A valid result stores the record, asks for status outside edit mode and sets the
            // address-reset preference back to "false".
            if (vdbValid) {
                progressDialog.dismiss();
                sendE911StatusRequest();
                vdbValid = false;
                DeviceUtil.setPreference("NeedToResetComtechAddress", "false");
            } else if (vdbAlternative) {
                vdbAlternative = false;
                progressDialog.dismiss();
                // The dialog uses the lists built by validateAndSubmit and extended during
                // parsing.
                showSuggestedAddresses();
            } else {
                if (vdbInvalid) {
                    vdbInvalid = false;
                    // The server's prov:Message is shown when present; otherwise a fixed
                    // invalid-address text is shown.
                    if (responseMessage == null) {
                        responseMessage = getValidationErrorMessage("VDBinvalid");
                    }
                } else if (vdbTimeout) {
                    vdbTimeout = false;
                    responseMessage = getValidationErrorMessage("VDBtimeout");
                } else if (vdbError) {
                    vdbError = false;
                    responseMessage = getValidationErrorMessage("VDBerror");
                } else if (vdbNotAttempted) {
                    vdbNotAttempted = false;
                    responseMessage = getValidationErrorMessage("VDBnotattempted");
                } else if (vdbNotConfigured) {
                    vdbNotConfigured = false;
                    responseMessage = getValidationErrorMessage("VDBnotconfigured");
                } else {
                    // No flag raised, for example when host was null and nothing was parsed. The
                    // fixed invalid-address text is shown through errorMessage.
                    errorMessage = getValidationErrorMessage("VDBinvalid");
                    progressDialog.dismiss();
                    showInfoDialog(errorMessage);

                    return;

                }
                progressDialog.dismiss();
                showInfoDialog(responseMessage);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Outside edit mode, when initial configuration isn't finished or no primary phone
        // resolves, the dialer-minutes flag is turned on before leaving. The home button in
        // onOptionsItemSelected does the same.
        if (editMode != null && editMode.equals("Edit")) {
            SecureLog.info(TAG, "This is Edit activity ,dont set the value back as data");

        } else if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()
                || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().resolvePrimaryPhone())) {
            Identity tmpIdentity = MyIDsApplication.getCurrentIdentity();
            tmpIdentity.setDialerMinutesOn(true);
            tmpIdentity.updateById(tmpIdentity.getRowId());
            tmpIdentity.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_menu_e911_new, menu);
        return true;
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the location-settings resolution started by permissionManager from the
            // save action.
            case PermissionManager.RESOLUTION_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        SecureLog.info(TAG, "User agreed to make required location settings changes.");
                        // On OK the save that was waiting resumes, but only when the first-name
                        // field has text; otherwise the user must press save again.
                        if(!firstNameEdit.getText().toString().isEmpty())
                        validateAndSubmit();
                        break;
                    case Activity.RESULT_CANCELED:
                        SecureLog.info(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Registering here and unregistering in onMAMDestroy keeps both @Subscribe handlers active
        // for this screen's lifetime. The isRegistered check avoids a second registration, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setThemeLocked(true);
        setTheme(theme);

        // Attempt to set action bar color
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        if (appBarLayout != null) {
            ColorDrawable colorDrawable = (ColorDrawable) BrandResources
                    .getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            if (colorDrawable != null) {
                appBarLayout.setBackground(colorDrawable);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        titleView = (TextView) findViewById(R.id.title_detail);

        // Read the add and edit modes from the intent
        Intent intent = getIntent();
        // Two separate extras: NEW_ADDRESS_KEY carries "Add" and the "add" extra carries "Edit".
        // Later checks compare against these exact strings.
        addMode = intent.getStringExtra(E911Activity.NEW_ADDRESS_KEY);
        editMode = intent.getStringExtra("add");
        if (toolbar != null) {
            updateNavigationIcon();
            toolbar.setBackground(BrandResources
                    .getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            setSupportActionBar(toolbar);
            final int color = ThemeUtils.getTextColor(this, getTheme());
            toolbar.setTitleTextColor(color);
            if (titleView != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false); // titleView names the screen in the bar
                if (addMode != null && addMode.equals("Add")) {
                    titleView.setText(getResources().getString(R.string.e911_new_personal_information));
                    titleView.setTextColor(color);

                } else if (editMode != null && editMode.equals("Edit")) {
                    titleView.setText(getResources().getString(R.string.enine_personal_information));
                    titleView.setTextColor(color);

                }
            }
        }

        isChecked = getIntent().getBooleanExtra("ischecked", false);
        SecureLog.info(TAG, "is check value is" + isChecked);

        firstNameEdit = (EditText) findViewById(R.id.firstname);
        lastNameEdit = (EditText) findViewById(R.id.lastname);
        unitNumberEdit = (EditText) findViewById(R.id.unitnumber);
        address1Edit = (EditText) findViewById(R.id.address1);
        address2Edit = (EditText) findViewById(R.id.address2);
        cityEdit = (EditText) findViewById(R.id.city);

        // Getting address and mapping IDs
        stateSpinner = (Spinner) findViewById(R.id.statespinner);

        // Application of the Array to the Spinner

        stateMap = DeviceUtil.loadStates(stateMap);

        // Labels are built as key(value) in map order. validateAndSubmit later takes the value
        // back out of the parentheses.
        for (Map.Entry<String, String> entry : stateMap.entrySet()) {
            stateItems.add(entry.getKey().toString() + "(" + entry.getValue().toString() + ")");
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(MyIDsApplication.getContext(),
                R.layout.e911_spinner_item, stateItems);
        aa.setDropDownViewResource(R.layout.e911_dropdown_item);
        stateSpinner.setAdapter(aa);
        stateSpinner.setFocusable(true);
        stateSpinner.setFocusableInTouchMode(true);

        postalCodeEdit = (EditText) findViewById(R.id.postalcode);

        currentIdentity = MyIDsApplication.getCurrentIdentity();

        // In add mode the identities are searched in DeviceUtil.getIdentityIds order. The first
        // one with a stored record fills the form, and the user is asked whether to keep it.
        if (addMode != null && addMode.equals("Add")) {

            // Auto fill the E911 details if user enter already enter one u want to enter duplicate
            final Cursor c = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.query(getContentResolver(), IdentitiesContentProvider.IdentitiesContract.identitiesUri, null, null, null, null);
            // The cursor is opened only to count identities for the log, and it is closed at once.
            if (c != null) {
                identityCount = c.getCount();
                c.close();
            }
            SecureLog.info(TAG, "MyIDs count from database " + identityCount);
            String e911Address = null;
            lookupIdentity = new Identity();
            for (int i = 0; i < DeviceUtil.getIdentityIds(this).size(); i++) {
                SecureLog.info(TAG, "MyIDs count from database:: " + i);
                String value = "" + String.valueOf(DeviceUtil.getIdentityIds(this).get(i));
                long id = TypeUtils.parseLong(value);
                // lookupIdentity is reloaded for each id. The loop stops at the first non-null
                // record, so later identities are not read.
                lookupIdentity.loadById(id);
                e911Address = lookupIdentity.getE911PersonalInfo();
                SecureLog.info(TAG, "E911Address" + e911Address);
                if (e911Address != null) {
                    break;
                }
            }
            if (e911Address != null && e911Address != null) {
                String e911Info = e911Address;
                // The record is split on "@@@" into the eight positions written by
                // validateAndSubmit: first, last, unit, address 1, address 2, city, state, postal
                // code.
                String[] tokenInfo = e911Info.split("@@@");
                firstNameEdit.setText(tokenInfo[0]);
                lastNameEdit.setText(tokenInfo[1]);
                unitNumberEdit.setText(tokenInfo[2]);
                address1Edit.setText(tokenInfo[3]);
                address2Edit.setText(tokenInfo[4]);
                cityEdit.setText(tokenInfo[5]);
                String stateInfo = tokenInfo[6];
                Iterator it = stateMap.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry entry = (Map.Entry) it.next();
                    // Selects the entry whose value equals the stored state, rebuilding its
                    // key(value) label to find the spinner position.
                    if (stateInfo.equals(entry.getValue())) {
                        int spinnerPosition = aa.getPosition(entry.getKey() + "(" + stateInfo + ")");
                        stateSpinner.setSelection(spinnerPosition);
                    }
                }
                postalCodeEdit.setText(tokenInfo[7]);
                showExistingAddressDialog(e911Info);
            }

        } else {
            // Outside add mode the form is filled from the current identity's own record, when it
            // has one.
            String e911Address = currentIdentity.getE911PersonalInfo();
            if (!TextUtils.isEmpty(e911Address)) {

                String e911Info = e911Address;
                String[] tokenInfo = e911Info.split("@@@");
                firstNameEdit.setText(tokenInfo[0]);
                lastNameEdit.setText(tokenInfo[1]);
                unitNumberEdit.setText(tokenInfo[2]);
                address1Edit.setText(tokenInfo[3]);
                address2Edit.setText(tokenInfo[4]);
                cityEdit.setText(tokenInfo[5]);
                String stateInfo = tokenInfo[6];
                Iterator it = stateMap.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry entry = (Map.Entry) it.next();
                    if (stateInfo.equals(entry.getValue())) {
                        int spinnerPosition = aa.getPosition(entry.getKey() + "(" + stateInfo + ")");
                        stateSpinner.setSelection(spinnerPosition);
                    }
                }
                postalCodeEdit.setText(tokenInfo[7]);
            }
        }
        // In add mode the current identity's stored E911 info is cleared. Only sendE911StatusRequest
        // writes it back, and that runs after the server reports VDBvalid. An address opened for
        // editing stays stored until a valid save replaces it.
        if (addMode != null && addMode.equals("Add")) {
            currentIdentity.setE911PersonalInfo(null);
            currentIdentity.updateById(currentIdentity.getRowId());
        }

        // The identity is reloaded after the possible update, so number and SIP password come from
        // the stored row.
        currentIdentity.loadById(currentIdentity.getRowId());
        number = currentIdentity.getNumber();
        sipPassword = currentIdentity.getSipPassword();
        sessionKey = MyIDsApplication.getSettingsStore().getDeviceNumber();
        stateMap = DeviceUtil.loadStates(stateMap);
        // Kept for the location-settings check in onOptionsItemSelected and
        // onRequestPermissionsResult.
        permissionManager = PermissionManager.initInstance(this);

    }

    @Override
    public void onMAMDestroy() {
        // Both identity handles are closed and event delivery stops when the screen is destroyed.
        super.onMAMDestroy();
        if (currentIdentity != null) {
            currentIdentity.close();
        }

        if (lookupIdentity != null) {
            lookupIdentity.close();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Save goes on only when the GPS provider is enabled. Otherwise permissionManager asks for
        // the location settings, and onMAMActivityResult resumes the save on RESULT_OK.
        if (item.getItemId() == R.id.e911save) {

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            SecureLog.info(TAG,"Location service is Enabled status is: "+manager.isProviderEnabled( LocationManager.GPS_PROVIDER ));

            if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                validateAndSubmit();
            }
            else {
                permissionManager.checkLocationSettings(this,this);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Home applies the same dialer-minutes rule as onBackPressed, then closes the screen.
            SecureLog.info(TAG, "onOptionsItemSelected");
            if (editMode != null && editMode.equals("Edit")) {
                SecureLog.info(TAG, "This is Edit activity ,dont set the value back as data");

            } else if (!MyIDsApplication.getMainConfig().getInitialConfig().isConfigured()
                    || TextUtils.isEmpty(MyIDsApplication.getSettingsStore().resolvePrimaryPhone())) {
                Identity tmpIdentity = MyIDsApplication.getCurrentIdentity();
                tmpIdentity.setDialerMinutesOn(true);
                tmpIdentity.updateById(tmpIdentity.getRowId());

                tmpIdentity.close();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1114:
                // An interrupted request delivers empty results
                if (grantResults.length > 1 && (grantResults[0] != PackageManager.PERMISSION_DENIED) && (grantResults[1] != PackageManager
                        .PERMISSION_DENIED)) {
                    // Both location results must be other than denied. Even then, settings are
                    // checked again only when global settings report that an upgrade is needed.
                    final GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
                    if (settings.isNeedsUpgrade()) {
                        permissionManager.checkLocationSettings(this, this);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void updateNavigationIcon() {
        // The back icon comes from the current theme's themedNavigationBarBack attribute. When the
        // theme has no such drawable, the existing icon stays.
        if (toolbar != null) {
            Drawable drawable = ThemeUtils.getThemedDrawable(this, getTheme(),
                    R.attr.themedNavigationBarBack);
            if (drawable != null) {
                toolbar.setNavigationIcon(drawable);
            }
        }
    }
}
