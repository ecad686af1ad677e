/*
 * Shows one contact's details screen. It loads the contact and its data rows by id, lays out
 * phone, email and postal rows, and wires taps to calling, messaging, WhatsApp, email and maps.
 * onMAMCreateView calls loadContact, which fills contact and dataItems through
 * loadContactForResult; updateFields then sets the header name, company, picture and star, and
 * populateContactItems builds the rows and refills phoneNumbers. phoneNumbers is shared state read
 * by the options menu and by the block flow: blockSelectedNumbers and confirmBlockOrUnblock start
 * a block-list request, and handleBlockList applies the result when the AddressDetails event
 * arrives. EventBus refresh events reload and rebuild the screen, and read-only contacts are
 * imported into the account after a call or message.
 */
package com.sydera.myids.ui.main.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ThreadListener;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.api.MessageStatus;
import com.sydera.myids.messaging.proclet.WhatsAppThreadHandler;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.view.ContactEditItem;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ImageUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.RawContactIds;
import com.sydera.myids.util.TypeUtils;

import app.log.SecureLog;
import app.calllog.adapter.ContactPhotoLoader;
import app.contacts.events.AddressDetails;
import app.contacts.events.EventPoster;
import app.contacts.events.MeetingInfo;
import app.contacts.events.TimestampHolder;
import app.contacts.provider.ContactsSource;
import app.contact.BlockedContact;
import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contact.RecordWrapper;
import app.permission.PermissionsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Built through newInstance, which puts contactId and readOnly into the arguments bundle;
 * onMAMCreate reads them back, so an instance recreated by the system still knows which contact to
 * show.
 */
public class ContactViewFragment extends MAMFragment {

    /**
     * Log tag passed to every SecureLog call in this class.
     */
    private final static String TAG = "ContactViewFragment";
    /**
     * Created in blockSelectedNumbers just before the confirm step and used later by
     * handleBlockList; it stays null until blockSelectedNumbers finds at least one number to act
     * on.
     */
    BlockedNumbers blockListManager;
    /**
     * Set by newInstance, or from getActivity in onMAMCreate when still null; the delete and edit
     * menu branches pass it to ContactSyncUtil.isLocallyAdded.
     */
    private Context context;
    /**
     * Contact positioned on contactId. It is replaced on each load, closed before it is replaced,
     * in deleteContact and in onMAMDestroy, and set to null by deleteContact whatever the delete
     * result. Several methods lock on it while reading or writing.
     */
    private GenericContact contact;
    /**
     * Copies of the contact's data rows in mimetype order; cleared and refilled by each load and
     * read under its own lock by populateContactItems.
     */
    private List<RecordWrapper> dataItems = new ArrayList();
    private LinearLayout itemLayout;
    /**
     * Raw contact id this screen shows; used to position the contact, query its data rows, open
     * the editor and import read-only contacts.
     */
    private long contactId;
    private TextView nameView;
    private TextView companyView;
    private CircularImageView pictureView;
    private ImageButton favouriteButton;
    private LinearLayout rootLayout;
    /**
     * Turned on by populateContactItems once a phone row is shown; this class never turns it back
     * off. The options menu shows block items only while it is true.
     */
    private boolean blockOptionEnabled;
    private LayoutInflater layoutInflater;
    /**
     * Star state: read from isDirty in updateFields and flipped by the star button.
     */
    private boolean favourite;
    /**
     * When true, edit and delete menu items and the star are hidden, and calling or messaging a
     * number imports the contact through importExchangeContact.
     */
    private boolean readOnly;
    /**
     * Set in onMAMCreateView from the current contacts source; the row inflaters use it to pick
     * string-based label lookups over integer type codes.
     */
    private boolean isExchangeAccount = false;
    /**
     * Numbers as shown in phone rows; being a set, a number shown twice counts once. Cleared and
     * rebuilt by each populateContactItems, and read by the options menu, blockSelectedNumbers and
     * handleBlockList.
     */
    Set<String> phoneNumbers = new HashSet<String>();
    /**
     * Last WhatsApp icon inflated or tapped; disabled while a tap is handled and re-enabled at the
     * end of sendWhatsAppMessage and in onMAMResume.
     */
    private ImageView whatsAppIcon;
    /**
     * Decided in onMAMCreateOptionsMenu from whether every shown number is blocked;
     * confirmBlockOrUnblock uses it to choose between block and unblock.
     */
    private boolean isBlocked;
    /**
     * Current identity, taken once in onMAMCreate and closed in onMAMDestroy; its row id scopes
     * every contact, thread, config and block-list lookup here.
     */
    Identity userData = null;

    /**
     * Guard read by loadContact so a load started while another is running returns false instead
     * of nesting.
     */
    private boolean loadingContact = false;

    /**
     * Places a call for the number through DeviceUtil; any exception is logged rather than thrown,
     * so a failed call does not end the row tap handler.
     */
    private void callNumber(Context context, String str, long contactId) {
        try {
            DeviceUtil.placeCall(context, str, contactId, null, "call", false);
        } catch (Exception e) {
            SecureLog.error(TAG, "callNumber Exception :" + e.getMessage());
        }
    }

    /**
     * Deletes by the contact's id and reports success only when exactly one row is reported
     * deleted. Whatever the outcome, the contact is closed and dropped, and the setting that marks
     * all local contacts as imported is cleared and saved. Any exception gives false.
     */
    private boolean deleteContact() {
        try {
            GenericContact genericContact = this.contact;
            // A count of 0 or 2 both give false; a null contact gives false without a delete.
            boolean deleted = genericContact != null && genericContact.deleteByRawId(genericContact.getContactId()) == 1;
            if (genericContact != null) {
                genericContact.close();
            }
            this.contact = null;
            GlobalSettings plan = MyIDsApplication.getMainConfig().getGlobalSettings();
            plan.setImportedAllLocalContactsLocal(false);
            plan.saveSettings();
            SecureLog.info(TAG, "Import all contact source state: " + plan.isImportedAllLocalContacts());
            return deleted;
        } catch (Exception e) {
            SecureLog.error(TAG, "deleteContact Exception :" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when another raw contact (different id) from the same source, with sync1
     * equal to this contact's nickname, has no data item that differs. noDuplicate flips to false on the
     * first such match and stops the scan. If an exception is thrown, noDuplicate stays true and the result
     * is false, meaning no duplicate.
     */
    private boolean duplicateContactExists(long rawContactId) {
        boolean noDuplicate = true;
        GenericContact genericContact = null;
        GenericContact contactForId = null;
        try {
            contactForId = getContactForId(rawContactId);
            String str;
            if (contactForId != null) {
                // The nickname is turned to text, so a null nickname is searched as the literal
                // text null.
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(contactForId.getNickname());
                str = sb.toString();
                genericContact = GenericContact.ofAccount(userData.getRowId());
                // Finds rows of the identity's account with the same account type in source and
                // that text in sync1; the current contact itself can be among them and is skipped
                // by the id test below.
                if (genericContact.queryWith("source=? and sync1=?", new String[]{contactForId.getAccountTypeName(), str}, null)) {
                    do {
                        // Both contacts are opened afresh by id for each candidate;
                        // duplicateDataIsDifferent closes both in its finally block.
                        if (genericContact.getContactId() != rawContactId && !duplicateDataIsDifferent(getContactForId(rawContactId), getContactForId(genericContact.getContactId()))) {
                            noDuplicate = false;
                        }
                    } while (genericContact.moveToNext() && noDuplicate);
                    genericContact.close();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "duplicateContactExists Exception :" + e.getMessage());
        } finally {
            if (genericContact != null) {
                genericContact.close();
            }
            if (contactForId != null) {
                contactForId.close();
            }
        }
        return !noDuplicate;
    }

    /**
     * Returns false when the two contacts share any non-empty email, or when every data item of
     * the first is found in the second by foundDataItem; returns true as soon as one item of the
     * first has no match. Example: first has name A and phone 1, second has name A only and no
     * email in common, so phone 1 is not found and the result is true. An exception also gives
     * false. Both contacts are closed on return.
     */
    private boolean duplicateDataIsDifferent(GenericContact genericContact, GenericContact genericContact2) {
        RecordWrapper contactData;
        RecordWrapper contactData2;
        List<RecordWrapper> contactDataList;
        List<RecordWrapper> contactDataList2;
        try {

            contactDataList = ContactsUtil.getContactDataList(genericContact);
            contactDataList2 = ContactsUtil.getContactDataList(genericContact2);

            Iterator it = contactDataList.iterator();
            while (it.hasNext()) {
                contactData = (RecordWrapper) it.next();
                // First pass: one shared non-empty email is enough to treat the two as the same
                // contact.
                if (contactData.getMimeType().equals("vnd.android.cursor.item/email_v2")) {
                    String email = contactData.getData1();
                    if (!TextUtils.isEmpty(email)) {
                        Iterator it2 = contactDataList2.iterator();
                        while (it2.hasNext()) {
                            contactData2 = (RecordWrapper) it2.next();
                            if (contactData2.getMimeType().equals("vnd.android.cursor.item/email_v2") && TextUtils.equals(contactData2.getData1(), email)) {
                                return false;
                            }
                        }
                    }
                }
            }


            // Second pass: every item of the first list must appear in the second list.
            Iterator it3 = contactDataList.iterator();
            while (it3.hasNext()) {
                if (!foundDataItem((RecordWrapper) it3.next(), contactDataList2)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            SecureLog.error(TAG, "duplicateDataIsDifferent Exception :" + e.getMessage());
        } finally {
            if (genericContact != null) {
                genericContact.close();
            }
            if (genericContact2 != null) {
                genericContact2.close();
            }
        }
        return false;
    }

    /**
     * Tells populateContactItems whether a data row repeats one already shown. Phones compare
     * their digitsOnly forms, email and postal rows compare data1 exactly, and any other mimetype
     * gives false. Exceptions give false, so the row is shown.
     */
    public static boolean existsInList(List<RecordWrapper> list, RecordWrapper contactData) {
        try {

            if (contactData.getMimeType().matches("vnd.android.cursor.item/phone_v2")) {
                SecureLog.info(TAG, "existsInList - phone Type Match");

                String contactPhoneNo = PhoneUtil.digitsOnly(contactData.getData1());
                // A number that reduces to nothing can never match, so each such row counts as
                // new.
                if (contactPhoneNo == null || contactPhoneNo.length() <= 0) {
                    return false;
                }
                for (RecordWrapper phoneItem : list) {
                    String listPhoneNo = PhoneUtil.digitsOnly(phoneItem.getData1());
                    // matches tests the whole list value against the contact value taken as a
                    // pattern, not a substring.
                    if (!TextUtils.isEmpty(listPhoneNo) && !TextUtils.isEmpty(contactPhoneNo) && listPhoneNo.matches(contactPhoneNo)) {
                        return true;
                    }
                }
                return false;
            } else {
                // The list is not filtered by mimetype here, so any shown entry whose data1 equals
                // this value counts as a match.
                if (contactData.getMimeType().matches("vnd.android.cursor.item/email_v2") || contactData.getMimeType().matches("vnd.android.cursor.item/postal-address_v2")) {
                    String contactEmailAddress = contactData.getData1();
                    SecureLog.infoStrict(TAG, "existsInList - " + contactData.getMimeType() + " Type value :" + contactEmailAddress);
                    for (RecordWrapper phoneItem : list) {
                        String listEmailAddress = phoneItem.getData1();
                        if (!TextUtils.isEmpty(listEmailAddress) && !TextUtils.isEmpty(contactEmailAddress) && listEmailAddress.equals(contactEmailAddress)) {
                            SecureLog.info(TAG, "existsInList - " + contactData.getMimeType() + " Type Match");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "existsInList Exception :" + e.getMessage());
        }
        return false;
    }

    /**
     * Each mimetype is compared on its own field: name, postal and email on data1 (display name, formatted address,
     * address), phone on its number. Any other mimetype never matches.
     * contactData is closed in the finally block, so the caller gives up that item.
     */
    private boolean foundDataItem(RecordWrapper contactData, List<RecordWrapper> list) {
        try {
            String mimeType = contactData.getMimeType();
            if (mimeType != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    RecordWrapper listData = (RecordWrapper) it.next();
                    // Only list entries with the same mimetype are compared; null entries are
                    // skipped.
                    if (listData != null && listData.getMimeType().equals(mimeType)) {
                        if (mimeType.equals("vnd.android.cursor.item/name")) {
                            // Side effect: a name row with an empty display name (data1) is filled from
                            // the full name and written back before the comparison.
                            if (TextUtils.isEmpty(listData.getData1())) {
                                listData.setData1(listData.getFullName());
                                listData.updateById(listData.getRowId());
                            }
                            if (TextUtils.equals(listData.getData1(), contactData.getData1())) {
                                return true;
                            }
                        } else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
                            if (TextUtils.equals(listData.getData1(), contactData.getData1())) {
                                return true;
                            }
                        } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                            if (TextUtils.equals(listData.getData1(), contactData.getData1())) {
                                return true;
                            }
                        } else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                            // Phones compare getPhoneNumber exactly here, while existsInList
                            // compares digit forms.
                            if (TextUtils.equals(listData.getPhoneNumber(), contactData.getPhoneNumber())) {
                                return true;
                            }
                        }
                    }
                    if (listData != null) {
                        listData.close();
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "foundDataItem Exception :" + e.getMessage());
        } finally {
            if (contactData != null) {
                contactData.close();
            }
        }
        return false;
    }

    /**
     * Returns the contact positioned on raw id rawContactId, or null when it is not found. The caller owns
     * the returned object and must close it.
     */
    private GenericContact getContactForId(long rawContactId) {
        GenericContact genericContact = null;
        try {
            genericContact = GenericContact.ofAccount(userData.getRowId());
            if (genericContact.moveToRawId(rawContactId)) {
                return genericContact;
            }
            genericContact.close();
            return null;
        } catch (Exception e) {
            SecureLog.error(TAG, "getContactForId Exception :" + e.getMessage());
        }
        if (genericContact != null) {
            genericContact.close();

        }
        return genericContact;
    }

    /**
     * block true collects the numbers not yet blocked; block false collects those already blocked. They
     * are joined with "|", so two numbers a and b give "a|b" with threshold 2. When nothing
     * qualifies, no dialog is shown.
     */
    private void blockSelectedNumbers(boolean block) {
        String numbers = null;
        int threshold = 0;
        BlockedContact blockedContact = new BlockedContact();
        for (String number : phoneNumbers) {
            boolean isBlocked = blockedContact.isBlocked(number, userData.getRowId());
            if (!block ? isBlocked : !isBlocked) {
                // Digits are stripped before joining, while phoneNumbers keeps the shown text.
                numbers = numbers == null
                        ? TypeUtils.stripNonDigits(number)
                        : numbers + "|" + TypeUtils.stripNonDigits(number);
                threshold++;
            }
        }
        if (numbers != null) {
            // A fresh manager for the identity is kept in the field so handleBlockList can apply
            // the result later.
            blockListManager = new BlockedNumbers(userData.getRowId());
            confirmBlockOrUnblock(numbers, threshold);
        }
    }

    /**
     * Adds a read-only contact shown here to the account unless a duplicate is found. A duplicate
     * needs both a display_name LIKE match on the nickname and duplicateContactExists; then
     * nothing changes. Otherwise the contact gets setDirty true, which updateFields shows as the
     * star, a random colour as sort index and a countByRawId call, and is handed to FlavorUtils:
     * addContact when modern auth is on, onSyncProgress otherwise. Any exception is logged, and
     * both contacts are closed at the end.
     */
    private void importExchangeContact(View view, long rawContactId) {
        GenericContact contactForId = null;
        GenericContact ofAccount = null;
        contactForId = getContactForId(rawContactId);
        if (contactForId != null) {
            try {
                ofAccount = GenericContact.ofAccount(userData.getRowId());
                StringBuilder sb = new StringBuilder();
                sb.append("display_name like '%");
                // Quotes are doubled so the name stays inside the SQL literal
                sb.append(String.valueOf(contactForId.getNickname()).replace("'", "''"));
                sb.append("%'");
                boolean duplicateFound = false;
                // The LIKE query is a broad first filter; duplicateContactExists does the stricter
                // field comparison and runs only when that query finds rows.
                if (ofAccount.query(sb.toString(), null, null, -1, true) && duplicateContactExists(rawContactId)) {
                    ofAccount.close();
                    duplicateFound = true;
                }
                if (!duplicateFound) {
                    contactForId.setDirty(true);
                    contactForId.setSortIndex(AvatarStyle.SyncMode.getRandomColor());
                    contactForId.countByRawId(rawContactId);
                    if (userData != null) {
                        if (MyIDsApplication.getMainConfig().getGlobalSettings().isModernAuthEnabled()) {
                            FlavorUtils.addContact(contactForId);
                        } else {
                            FlavorUtils.onSyncProgress(getActivity(), userData, rawContactId);
                        }
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "importExchangeContact Exception :" + e.getMessage());
            } finally {
                if (contactForId != null) {
                    contactForId.close();
                }
                if (ofAccount != null) {
                    ofAccount.close();
                }
            }
        }
    }

    /**
     * isEmail is true for email rows and false for postal rows. showIcon shows the leading icon on the first
     * row of a section only. Tapping an email row opens a mail chooser; tapping a postal row opens
     * maps with the address as the start point.
     */
    private View inflateEmailView(ViewGroup viewGroup, LayoutInflater layoutInflater, RecordWrapper recordWrapper, boolean isEmail, boolean showIcon) {
        SecureLog.info(TAG, "inflateEmailView");
        // Type used when the row has none; later reused as log text.
        String str = "1";
        View inflate = layoutInflater.inflate(R.layout.custom_contact_view_email, viewGroup, false);
        try {
            TextView textView = inflate.findViewById(R.id.tvCompoundMail);
            ImageView iconEmail = inflate.findViewById(R.id.icon_edit_contact_list);
            textView.setText(recordWrapper.getData1());
            final String address = textView.getText().toString();
            ImageView iconExchangeEmail = inflate.findViewById(R.id.ivIcon);
            if (isEmail) {
                iconExchangeEmail.setVisibility(View.GONE);  //Default set from server side
                if (showIcon) {
                    iconEmail.setImageResource(R.drawable.email_nav);
                } else {
                    iconEmail.setVisibility(View.INVISIBLE);
                }
            } else {
                iconExchangeEmail.setVisibility(View.GONE);  //Default set from server side
                if (showIcon) {
                    iconEmail.setImageResource(R.drawable.right_arrow);
                } else {
                    iconEmail.setVisibility(View.INVISIBLE);
                }
            }
            TextView typeView = inflate.findViewById(R.id.tvEmaiType);
            String type = recordWrapper.getType();
            // type may be replaced by the default below, while rawType keeps the stored value for
            // the address label in the Exchange branch.
            String rawType = recordWrapper.getType();
            if (TextUtils.isEmpty(type)) {
                type = str;
            }
            String typeLabel;
            // Exchange rows look up labels through ContactEditItem from string types; other rows
            // parse the type as an integer.
            if (isExchangeAccount) {
                typeLabel = ContactEditItem.emailTypeLabel(getActivity(), type);
                String exchangeAddressLabel = ContactEditItem.addressTypeLabelAt(getActivity(), rawType);
                if (!isEmail) {
                    typeView.setText(exchangeAddressLabel);
                    str = "This is not email address";
                    SecureLog.info(TAG, str + "" + exchangeAddressLabel);
                } else {
                    typeView.setText(typeLabel);
                    str = "This is Email address";
                    SecureLog.info(TAG, str + typeLabel);
                }
            } else {
                int parseInt = 0;
                // Type 0 means a custom type whose text comes from getLabel. A type that is not a
                // number throws here, which skips the label and the click listener; the row is
                // still returned.
                if (Integer.valueOf(type).intValue() == 0) {
                    String customLabel = recordWrapper.getLabel();
                    if (!isEmail) {
                        typeView.setText(customLabel);
                    } else {
                        typeView.setText(customLabel);
                    }
                } else {
                    if (!TextUtils.isEmpty(type)) {
                        parseInt = Integer.valueOf(type).intValue();
                    }
                    // Both labels are worked out; postal rows show the address label and email
                    // rows the email label.
                    String emailTypeLabel2 = ContactsUtil.getEmailTypeLabel(getActivity(), parseInt);
                    typeLabel = ContactsUtil.getAddressTypeLabel(getActivity(), !TextUtils.isEmpty(type) ? Integer.valueOf(type).intValue() : 0);
                    if (!isEmail) {
                        typeView.setText(typeLabel);
                    } else {
                        typeView.setText(emailTypeLabel2);
                    }
                }
            }
            // The tap uses the shown text, captured above as address, and isEmail picks mail or
            // maps.
            inflate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (isEmail) {
                        sendEmail(view.getContext(), address);
                    } else {
                        navigateTo(view.getContext(), address);
                    }
                }
            });
        } catch (Exception e) {
            SecureLog.error(TAG, "inflateEmailView Exception :" + e.getMessage());
        }
        return inflate;
    }

    /**
     * showCallIcon shows the call icon. INVISIBLE rather than GONE keeps the row's spacing the same as rows
     * that have it. The shown number is added to phoneNumbers, which drives the block and unblock
     * menu.
     */
    private View inflatePhoneView(ViewGroup viewGroup, LayoutInflater layoutInflater, RecordWrapper recordWrapper, boolean showCallIcon) {
        View inflate = layoutInflater.inflate(R.layout.custom_contact_view_phone, viewGroup, false);
        try {
            TextView textView = inflate.findViewById(R.id.tvCompoundPhoneName);
            ImageView iconCall = inflate.findViewById(R.id.ivcalllisticon);
            textView.setText("");
            if (showCallIcon) {
                iconCall.setVisibility(View.VISIBLE);
            } else {
                iconCall.setVisibility(View.INVISIBLE);
            }
            // The normalized number wins over the plain number; with neither, the text stays
            // empty, though populateContactItems already skips such rows.
            if (!TextUtils.isEmpty(recordWrapper.getNormalizedNumber())) {
                textView.setText(recordWrapper.getNormalizedNumber());
            } else if (!TextUtils.isEmpty(recordWrapper.getPhoneNumber())) {
                textView.setText(recordWrapper.getPhoneNumber());
            }
            final String number = textView.getText().toString();
            phoneNumbers.add(number);
            TextView typeView = inflate.findViewById(R.id.tvPhoneType);
            String phoneType = recordWrapper.getPhoneType();
            // Missing type defaults to 1, both for Exchange string lookups and for integer
            // parsing.
            if (TextUtils.isEmpty(phoneType)) {
                phoneType = "1";
            }
            // Exchange types are strings; when no label is found the type itself is shown with its
            // first letter upper-case and the rest lower-case, so MOBILE becomes Mobile.
            if (isExchangeAccount) {
                String exchangePhoneLabel = ContactsUtil.getExchangePhoneLabel(getActivity(), phoneType);
                if (TextUtils.isEmpty(exchangePhoneLabel)) {
                    String substring = phoneType.substring(0, 1);
                    String substring2 = phoneType.substring(1);
                    StringBuilder sb = new StringBuilder();
                    sb.append(substring.toUpperCase());
                    sb.append(substring2.toLowerCase());
                    exchangePhoneLabel = sb.toString();
                }
                typeView.setText(exchangePhoneLabel);
            } else {

                // Other sources parse the type as an integer; 0 means a custom type whose text
                // comes from getLabel.
                int parseInt = !TextUtils.isEmpty(phoneType) ? Integer.parseInt(phoneType) : 0;
                if (parseInt == 0) {
                    typeView.setText(recordWrapper.getLabel());
                } else {
                    typeView.setText(ContactsUtil.getPhoneTypeLabel(getActivity(), parseInt));
                }
            }
            whatsAppIcon = inflate.findViewById(R.id.ivMessageWhatsApp);
            // WhatsApp setup runs only for an identity with a positive row id; otherwise the icon
            // keeps its layout visibility and gets no click handler.
            if (userData.getRowId() > 0) {
                IdentityConfig identityConfig = new IdentityConfig();
                try {
                    // Only when the identity's config row is found is the icon shown or hidden and
                    // given its click handler; the config is closed either way.
                    if (identityConfig.searchSorted(identityConfig.buildIdentitySelection(userData.getRowId()), null, null)) {
                        RecordTag threadForAddress = MessageHelper.getInstance().findThreadForAddress(number, userData.getRowId(), 3);
                        // Type 3 is the WhatsApp thread type. The icon is hidden only when no
                        // thread exists (id 0 or below) and the number is an emergency number or
                        // WhatsApp is off; an existing thread keeps it visible.
                        if ((PhoneUtil.isEmergencyNumber(number) || !identityConfig.isWhatsAppEnabled()) && threadForAddress.getId() <= 0) {
                            whatsAppIcon.setVisibility(View.GONE);
                        } else {
                            whatsAppIcon.setVisibility(View.VISIBLE);
                        }
                        whatsAppIcon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (!ConnectivityReceiver.hasConnection(getActivity())) {
                                    Toast.makeText(getActivity(), R.string.please_verify_internet_connection, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The tapped icon becomes the field and is disabled so a
                                    // second tap does nothing until sendWhatsAppMessage re-enables
                                    // it.
                                    whatsAppIcon = (ImageView) view;
                                    whatsAppIcon.setEnabled(false);
                                    whatsAppIcon.setClickable(false);
                                    sendWhatsAppMessage(view, number, 3);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "" + e.getMessage());
                } finally {
                    identityConfig.close();
                }
            }
            inflate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // SMS-only clients ignore row taps, so no call and no import happen.
                    if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
                        long rawContactId = 0;
                        if (contact != null) {
                            rawContactId = contact.getContactId();
                        }
                        callNumber(view.getContext(), number, rawContactId);
                        // Read-only contacts are imported after the call starts, using the loaded
                        // contact's id or 0 when none is loaded.
                        if (readOnly) {
                            importExchangeContact(view, rawContactId);
                        }
                    }
                }
            });

            inflate.findViewById(R.id.ivMessageIcon).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Type 0 with thread -1 goes through the direct branch of sendMessage, which
                    // opens a new message for the number.
                    sendMessage(view, 0, number, -1);
                }
            });
        } catch (Exception ignored) {
        }

        return inflate;
    }

    /**
     * Any failure reading connectivity is logged and counts as offline, so no block-list request
     * is sent.
     */
    protected static boolean isConnected() {
        boolean connected = false;
        try {
            connected = ConnectivityReceiver.isConnected();
            SecureLog.info(TAG, "Network connection status: " + connected);
        } catch (Exception e) {
            SecureLog.error(TAG, "isConnected Exception :" + e.getMessage());
        }
        return connected;
    }

    /**
     * Replaces contact with one on the current account positioned on contactId, and copies every
     * data row whose contact_id equals contactId into dataItems in mimetype order. Returns false
     * when the contact can't be positioned, has no data rows or throws; dataItems is then empty,
     * and the new contact object is still kept in the field.
     */
    private boolean loadContactForResult() {
        if (contact != null) {
            contact.close();
        }
        contact = GenericContact.ofCurrentAccount();
        RecordWrapper dataItem = RecordWrapper.create();
        try {
            if (dataItems != null) {
                dataItems.clear();
            }

            if (contact == null || !contact.moveToRawId(contactId)
                    || !dataItem.query("contact_id=?", new String[]{String.valueOf(contactId)}, "mimetype")) {
                return false;
            }
            do {
                // Each row is copied because dataItem moves on and is closed once the loop ends.
                RecordWrapper copy = dataItem.copy();
                if (contact != null && dataItems != null) {
                    dataItems.add(copy);
                }
            } while (dataItem.moveToNext());
            dataItem.close();
            return true;
        } catch (Exception e) {
            SecureLog.error(TAG, "loadContactForResult Exception :" + e.getMessage());
        } finally {
            if (dataItem != null) {
                dataItem.close();
            }
        }
        return false;
    }

    /**
     * Opens a maps web request with the encoded address as the start point through ACTION_VIEW; a
     * failure such as no app to handle it is logged.
     */
    private void navigateTo(Context context, String str) {
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://maps.google.com/maps?saddr=" + Uri.encode(str))));
        } catch (Exception e) {
            SecureLog.error(TAG, "navigateTo Exception :" + e.getMessage());
        }
    }

    /**
     * The context lives only in a field of this instance; the id and read-only flag are also kept
     * in the arguments bundle.
     */
    public static ContactViewFragment newInstance(Context context, long contactId, boolean readOnly) {
        ContactViewFragment contactViewFragment = new ContactViewFragment();
        Bundle args = new Bundle();
        args.putLong("contactId", contactId);
        args.putBoolean("readOnly", readOnly);
        contactViewFragment.setArguments(args);
        contactViewFragment.context = context;
        contactViewFragment.contactId = contactId;
        contactViewFragment.readOnly = readOnly;
        return contactViewFragment;
    }

    /**
     * An empty number stops here with a toast. With no known thread (threadId of 0 or below), WhatsApp
     * (type 3) first fetches a thread asynchronously and opens it on success, using the status
     * timestamp as the thread id. Every other case opens the given thread directly.
     */
    private void sendMessage(View view, int type, String number, long threadId) {
        String displayName = "";
        String secondaryName = "";
        long contactId = 0;
        int version = 0;
        if (number.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contacts_please_add_mobile_number, Toast.LENGTH_LONG).show();
            return;
        }
        // Name, secondary name, id and version come from the loaded contact; without one they stay
        // empty or zero, and the local contactId shadows the field.
        GenericContact genericContact = this.contact;
        if (genericContact != null) {
            displayName = genericContact.getNickname();
            secondaryName = contact.getSecondaryName();
            contactId = this.contact.getContactId();
            version = this.contact.getVersion();
        }
        if (threadId <= 0) {
            if (type == 3) {
                WhatsAppThreadHandler whatsAppThreadHandler = new WhatsAppThreadHandler();
                final String threadDisplayName = displayName;
                final String threadSecondaryName = secondaryName;
                final long threadContactId = contactId;
                final int threadVersion = version;
                whatsAppThreadHandler.setListener(new ThreadListener() {
                    public void onThreadEvent(MessageStatus messageStatus) {
                        if (messageStatus != null) {
                            if (messageStatus.isSent()) {
                                SecureLog.infoStrict(TAG, "WhatsAppThreadHandler : longThreadId " + messageStatus.getTimestamp());
                                MessageUtils.sendOrOpenMessage(type, getActivity(), userData.getRowId(), threadDisplayName, number, threadSecondaryName, messageStatus.getTimestamp(), threadContactId, threadVersion);
                                return;
                            }
                            // A failed status whose attempts equal EXPECTED_CODE shows the
                            // chatting-with-another-user message, other failures a generic error;
                            // a null status does nothing.
                            DeviceUtil.showToast(getActivity(), messageStatus.getAttempts() == WhatsAppThreadHandler.EXPECTED_CODE ? R.string.whatsapp_contact_chatting_withother_user : R.string.something_went_wrong);
                        }
                    }
                });
                // The recipient gets this contact's name, id and secondary name only when it has
                // no stored contact id of its own, that is 0.
                RecipientContact recipientContact = new RecipientContact(number, userData.getRowId());
                if (recipientContact.getContactId() == 0) {
                    recipientContact.setDisplayName(displayName);
                    recipientContact.setContactId(contactId);
                    recipientContact.setProfilePic(secondaryName);
                }
                ArrayList arrayList = new ArrayList();
                arrayList.add(recipientContact);
                if (arrayList.size() > 0) {
                    whatsAppThreadHandler.setThreadsAndFetch(arrayList);
                }
            } else {
                MessageUtils.sendOrOpenMessage(type, getActivity(), userData.getRowId(), displayName, number, secondaryName, threadId, contactId, version);
            }
        } else {
            MessageUtils.sendOrOpenMessage(type, getActivity(), userData.getRowId(), displayName, number, secondaryName, threadId, contactId, version);
        }
        // The import runs as soon as the send or fetch has been started, not after the
        // asynchronous result; an empty number returned earlier, so it is not imported.
        if (readOnly) {
            importExchangeContact(view, contactId);
        }
    }

    private void resizeHeaderPicture(int headerHeight) {
        // The picture becomes a square half the header height, cast down: a 201 px header gives
        // 100 by 100, centred both ways and cropped to fill.
        int size = (int) (headerHeight * 0.5d);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pictureView.setLayoutParams(layoutParams);
        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void sendEmail(Context context, String str) {
        try {
            // Sends a mailto SENDTO intent through a chooser titled from resources; a failure is
            // logged.
            context.startActivity(Intent.createChooser(new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", str, null)), context.getString(R.string.send_email_app_chooser)));
        } catch (Exception e) {
            SecureLog.error(TAG, "sendEmail Exception :" + e.getMessage());
        }
    }

    /**
     * With an existing thread it opens it directly, after setting its flag when the state is
     * non-zero. With none it shows a non-cancelable opt-in dialog whose confirm calls sendMessage
     * with the lookup's id of 0 or below, so a new WhatsApp thread is fetched. A missing identity
     * or non-positive row id skips both. The icon is re-enabled at the end, before the dialog is
     * answered.
     */
    private void sendWhatsAppMessage(View view, String number, int type) {
        if (!(userData == null || userData.getRowId() <= 0)) {
            RecordTag findThreadForAddress = MessageHelper.getInstance().findThreadForAddress(number, userData.getRowId(), type);
            if (findThreadForAddress.getId() > 0) {
                if (findThreadForAddress.getState() == 0) {
                    sendMessage(view, 3, number, findThreadForAddress.getId());
                } else {
                    MessageHelper.getInstance().setThreadFlag(findThreadForAddress.getId(), true);
                    sendMessage(view, 3, number, findThreadForAddress.getId());
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.send_opt_in_header));
                builder.setMessage(getString(R.string.send_optin_popup));
                builder.setCancelable(false);
                // Cancel only closes the dialog; nothing is sent.
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendMessage(view, 3, number, findThreadForAddress.getId());
                    }
                });
                builder.create().show();
            }
        }
        if (whatsAppIcon != null) {
            whatsAppIcon.setEnabled(true);
            whatsAppIcon.setClickable(true);
        }
    }

    /**
     * Non-cancelable confirmation. On confirm the delete runs and is logged,
     * RawContactIds.clearContacts runs and the screen goes back, whether or not the delete worked;
     * the other button just cancels the dialog.
     */
    private void showContactDeletedAlert(int itemId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_contacts_question);
            builder.setMessage(R.string.want_to_delete_contact).setCancelable(false).setPositiveButton(com.sydera.emmsdk.R.string.settings_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (deleteContact()) {
                        Toast.makeText(getActivity(), R.string.contact_was_deleted, Toast.LENGTH_LONG).show();
                        SecureLog.debug(TAG, "Contact deleted: " + contactId);
                    } else {
                        SecureLog.error(TAG, "Error deleting contact: " + contactId);
                    }
                    dialogInterface.dismiss();
                    RawContactIds.clearContacts(getActivity());
                    getActivity().onBackPressed();
                }
            }).setNegativeButton(com.sydera.emmsdk.R.string.settings_do_not_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        } catch (Exception e) {
            SecureLog.error(TAG, "showContactDeletedAlert Exception :" + e.getMessage());
        }
    }

    /**
     * Blocking asks for confirmation and checks that the remaining quota covers confirmThreshold
     * numbers. Unblocking is sent without a dialog. In both cases nothing is sent while offline.
     * The outcome comes back through the AddressDetails event.
     */
    public void confirmBlockOrUnblock(final String stripNonDigitNumber, final int confirmThreshold) {


        final String myAlias = MyIDsApplication.getSettingsStore().getDeviceNumber();
        // Direction comes from isBlocked, set in the options menu, not from the block argument
        // given to blockSelectedNumbers.
        final String userConfirmation = isBlocked ? "unblock" : "block";

        SecureLog.info(TAG, "User confirmation for blcoking or unblocking the number");

        if (userConfirmation.equalsIgnoreCase("block")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.block_contacts_questions));
            builder.setMessage(R.string.block_list_msg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.block_contact, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SecureLog.info(TAG, "Yeah, block/unblock selected number(s)");
                    // Quota check: with 1 remaining and a threshold of 2 the list-size toast shows
                    // and nothing is sent. The menu is refreshed in both cases.
                    if (BlockedNumbers.getRemainingQuota(userData.getRowId()) >= confirmThreshold) {
                        if (isConnected()) {
                            BlockListProclet.startSetBlockListForId(userData.getNumber(), userData.getSipPassword(), myAlias, userConfirmation, stripNonDigitNumber, userData.getRowId(), null);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.block_list_size), Toast.LENGTH_LONG).show();
                    }
                    getActivity().invalidateOptionsMenu();
                }
            });
            builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SecureLog.info(TAG, "Don't block/unblock selected number");
                }
            });
            builder.create().show();
        } else {
            if (isBlocked && isConnected()) {
                BlockListProclet.startSetBlockListForId(userData.getNumber(), userData.getSipPassword(), myAlias, "unblock", stripNonDigitNumber, userData.getRowId(), null);
            }
        }
    }

    public boolean getBlockOptionEnabled() {
        return blockOptionEnabled;
    }

    /**
     * Returns true only with contacts permission, no load already running and a successful load;
     * loadingContact is set around the call so a nested call returns false.
     */
    public boolean loadContact() {
        if (PermissionsUtil.hasContactsPermissions(MyIDsApplication.getContext())) {
            if (!loadingContact) {
                this.loadingContact = true;
                boolean loadContactForResult = loadContactForResult();
                this.loadingContact = false;
                if (loadContactForResult) {
                    return true;
                }
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails eventHolder) {
        try {
            SecureLog.debug(TAG, "--- Handle getBlock Lists ---");
            String success = eventHolder.street;
            String action = eventHolder.country;
            if (TextUtils.equals(success, "0")) {
                if (action.equalsIgnoreCase("block")) {
                    for (String number : phoneNumbers) {
                        blockListManager.toggleNumber(number, userData.getRowId());
                    }
                } else {
                    for (String number : phoneNumbers) {
                        blockListManager.removeNumber(number);
                    }
                }
            } else {
                AlertUtil.displayToast(getString(R.string.block_unblock_number_fail));
            }
            getActivity().invalidateOptionsMenu();

        } catch (Exception e) {
            SecureLog.error(TAG, "handleBlockList Exception :" + e.getMessage());
        }
    }

    /**
     * Acts only for identities whose contacts come from Exchange and that can sync: a starred
     * contact goes to onItemDeleted, an unstarred one to onContactUpdated. Called from the star
     * button while the contact lock is held.
     */
    void updateExchangeFavourite(boolean favourite) {
        if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode() && FlavorUtils.canSync(MyIDsApplication.getCurrentIdentity())) {
            if (favourite) {
                FlavorUtils.onItemDeleted(contact);
            } else {
                FlavorUtils.onContactUpdated(contact);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(MeetingInfo event) {
        try {
            AlertUtil.displayToast(event.location);
        } catch (Exception e) {
            SecureLog.error(TAG, "onAlertEvent Exception :" + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactsChange(EventPoster.RefreshEvent event) {
        try {
            SecureLog.debug(TAG, "onContactsChanges() - COMPLETE");
            if (loadContact() && isVisible()) {
                populateContactItems(rootLayout, layoutInflater);
            }
            updateFields();
        } catch (Exception e) {
            SecureLog.error(TAG, "onContactsChange Exception :" + e.getMessage());
        }
    }

    /**
     * Registers here, and onMAMCreateView registers again when needed. The registration is removed
     * in onMAMDestroyView.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The identity is taken once here and closed in onMAMDestroy.
        this.userData = MyIDsApplication.getCurrentIdentity();
        Bundle args = getArguments();
        if (args != null) {
            contactId = args.getLong("contactId");
            readOnly = args.getBoolean("readOnly");
            // Without a context from newInstance, such as after recreation, the activity is used.
            if (context == null) {
                context = getActivity();
            }
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.contacts_view_menu, menu);
        if (readOnly) {
            menu.removeItem(R.id.delete_contact);
            menu.removeItem(R.id.edit_contact);
        }
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode() && !FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
            menu.removeItem(R.id.delete_contact);
            menu.removeItem(R.id.edit_contact);
        }
        if (FlavorUtils.canSync(MyIDsApplication.getCurrentIdentity()) && MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
            MenuItem delete_contactItem = menu.findItem(R.id.delete_contact);
            if (delete_contactItem != null) {
                delete_contactItem.setVisible(false);
            }
        }

        // Block items stay only when the identity allows a blacklist, a phone row has been shown
        // and containsAnyBlocked is false for phoneNumbers. Then all numbers blocked hides block
        // and sets isBlocked, otherwise unblock is hidden and isBlocked is cleared. In every other
        // case both items are removed.
        if (MyIDsApplication.getCurrentIdentity().getAllowBlacklist() && getBlockOptionEnabled()) {
            BlockedNumbers allowed = new BlockedNumbers(userData.getRowId());
            if (!allowed.containsAnyBlocked(getActivity(), phoneNumbers)) {
                MenuItem blockItem = menu.findItem(R.id.block_caller);
                MenuItem unblockItem = menu.findItem(R.id.unblock_caller);
                BlockedContact contact = new BlockedContact();
                if (contact.allBlocked(phoneNumbers, userData.getRowId())) {
                    if (blockItem != null) {
                        isBlocked = true;
                        blockItem.setVisible(false);
                    }
                } else {
                    if (blockItem != null) {
                        isBlocked = false;
                        unblockItem.setVisible(false);
                    }
                }
                return;
            }
        }
        menu.removeItem(R.id.block_caller);
        menu.removeItem(R.id.unblock_caller);
    }

    @Override
    public View onMAMCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        this.rootLayout = (LinearLayout) inflater.inflate(R.layout.contact_view, viewGroup, false);
        this.layoutInflater = inflater;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.contact_details));
        }
        boolean exchange = false;
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
            exchange = true;
        }
        isExchangeAccount = exchange;
        rootLayout.findViewById(R.id.ibEdit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getActivity() != null) {
                    ContactsUtil.startContactNewTask(getActivity(), contactId);
                }
            }
        });
        itemLayout = rootLayout.findViewById(R.id.contact_item_layout);
        final RelativeLayout relativeLayout = rootLayout.findViewById(R.id.contact_header_layout);
        // The listener removes itself on its first call, so the picture is sized once from the
        // measured header height.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int contact_header_height = relativeLayout.getMeasuredHeight();
                resizeHeaderPicture(contact_header_height);
            }
        });
        nameView = rootLayout.findViewById(R.id.tvName);
        companyView = rootLayout.findViewById(R.id.tvCompanyName);
        pictureView = rootLayout.findViewById(R.id.ivPicture);
        favouriteButton = rootLayout.findViewById(R.id.ibFavourite);
        if (!readOnly) {
            // The star shows for editable contacts unless the source is Native without MAM
            // enrollment.
            if (MyIDsApplication.getContactsUseCurrent() != ContactsSource.Native.getCode() || FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
                favouriteButton.setVisibility(View.VISIBLE);
            } else {
                favouriteButton.setVisibility(View.GONE);
            }
        } else {
            favouriteButton.setVisibility(View.GONE);
        }

        // Tapping flips favourite, writes it through setDeleted, calls countByRawId with the
        // contact's id and forwards to updateExchangeFavourite, all under the contact lock; the
        // icon changes even with no contact loaded.
        this.favouriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                favourite = !favourite;
                if (contact != null) {
                    synchronized (contact) {
                        contact.setDeleted(favourite);
                        contact.countByRawId(contact.getContactId());
                        updateExchangeFavourite(favourite);
                    }
                }
                favouriteButton.setImageResource(favourite ? R.drawable.ic_star_selected : R.drawable.list_star);
            }
        });
        // Order matters: updateFields and populateContactItems read the contact and dataItems that
        // loadContact fills; without data the header and rows stay empty.
        if (!loadContact()) {
            SecureLog.warn(TAG, "There are no contact details for this contact ");
        } else {
            updateFields();
            populateContactItems(rootLayout, inflater);
        }
        return rootLayout;
    }

    @Override
    public void onMAMDestroy() {
        // contact and userData are closed in finally, so they are released even when super throws.
        try {
            super.onMAMDestroy();
        } catch (Exception e) {
            SecureLog.error(TAG, "onDestroy Exception :" + e.getMessage());
        } finally {
            if (contact != null) {
                synchronized (contact) {
                    contact.close();
                }
            }
            if (userData != null) {
                userData.close();
            }
        }
    }

    @Override
    public void onMAMDestroyView() {
        // Pairs with the registration in onMAMCreateView; an unregister failure is ignored.
        super.onMAMDestroyView();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // Re-enables the WhatsApp icon in case a tap disabled it and the user left the screen
        // before it was reset.
        if (this.whatsAppIcon != null) {
            this.whatsAppIcon.setEnabled(true);
            this.whatsAppIcon.setClickable(true);
        }
    }

    @Override
    public void onMAMViewCreated(View view, Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.block_caller:
                blockSelectedNumbers(true);
                return true;
            case R.id.delete_contact:
                // Deleting is refused with a toast for Exchange sync contacts not added locally;
                // otherwise the confirmation dialog handles it.
                if (FlavorUtils.canSync(MyIDsApplication.getCurrentIdentity()) && MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode() && !ContactSyncUtil.isLocallyAdded(context, contactId)) {
                    Toast.makeText(getActivity(), R.string.cannot_delete_imported_contacts, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    this.showContactDeletedAlert(itemId);
                    return true;
                }
            case R.id.edit_contact:
                if (FlavorUtils.canSync(MyIDsApplication.getCurrentIdentity()) && MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
                    ContactSyncUtil.isLocallyAdded(context, contactId);
                }
                // Opens the contact editor for contactId.
                ContactsUtil.startContactNewTask(getActivity(), contactId);
                return true;
            case R.id.unblock_caller:
                blockSelectedNumbers(false);
                return true;
            default:
                return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateContacts(TimestampHolder timeStampHolder) {
        try {
            SecureLog.debug(TAG, "onUpdateContacts() - COMPLETE");
            if (loadContact()) {
                populateContactItems(rootLayout, layoutInflater);
            }
            updateFields();
        } catch (Exception e) {
            SecureLog.error(TAG, "onUpdateContacts Exception :" + e.getMessage());
        }
    }

    public void setBlockOptionEnabled(boolean bool) {
        this.blockOptionEnabled = bool;
    }

    /**
     * Builds rows in three passes, phones then emails then postal addresses, each pass walking all
     * of dataItems. removeDuplicates collects shown rows so existsInList hides repeats;
     * showCallIcon, reset each pass, gives the first row of each section its icon. linearLayout is
     * only the inflation parent; rows go into itemLayout. Nothing is added while no contact is
     * loaded.
     */
    public void populateContactItems(LinearLayout linearLayout, LayoutInflater layoutInflater) {
        this.itemLayout.removeAllViews();
        phoneNumbers.clear();
        final String[] dataTypes = new String[]{"vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/postal-address_v2"};
        List<RecordWrapper> removeDuplicates = new ArrayList();

        for (int i = 0; i < dataTypes.length; i++) {
            if (contact != null) {
                synchronized (dataItems) {
                    boolean showCallIcon = true;
                    for (RecordWrapper contactData : dataItems) {
                        String dataType = contactData.getMimeType();
                        if (TextUtils.equals(dataTypes[i], dataType) && !existsInList(removeDuplicates, contactData)) {
                            View view = null;
                            if (i == 0) {
                                // Phone rows with neither a normalized nor a plain number are
                                // skipped. Any shown phone row turns on the block menu option.
                                if (!(TextUtils.isEmpty(contactData.getNormalizedNumber()) && TextUtils.isEmpty(contactData.getPhoneNumber()))) {
                                    if (showCallIcon) {
                                        view = inflatePhoneView(linearLayout, layoutInflater, contactData, true);
                                        showCallIcon = false;
                                    } else {
                                        view = inflatePhoneView(linearLayout, layoutInflater, contactData, false);
                                    }
                                    setBlockOptionEnabled(true);
                                }
                            } else if (!TextUtils.isEmpty(contactData.getData1())) {
                                if (showCallIcon) {
                                    view = inflateEmailView(linearLayout, layoutInflater, contactData, i == 1, true);
                                    showCallIcon = false;
                                } else {
                                    view = inflateEmailView(linearLayout, layoutInflater, contactData, i == 1, false);
                                }
                            }
                            if (view != null) {
                                itemLayout.addView(view);
                                // Only rows that produced a view count as shown for duplicate
                                // checks.
                                removeDuplicates.add(contactData);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the header from the contact: nickname and owner text with the literal text null
     * removed, so Ann null becomes Ann with a trailing space; the company line is hidden when
     * empty. The picture and star follow, and any exception is logged.
     */
    public void updateFields() {
        String letters = null;
        try {

            if (contact != null) {
                synchronized (contact) {
                    String nickname = "";
                    if (TextUtils.isEmpty(contact.getNickname())) {
                        if (nameView != null) {
                            nameView.setText(nickname);
                        }
                    } else if (nameView != null) {
                        nickname = contact.getNickname().replace("null", "");
                        nameView.setText(nickname);
                    }

                    SecureLog.infoStrict(TAG, "Compnay name in contactview : " + contact.getOwnerText());
                    if (TextUtils.isEmpty(contact.getOwnerText())) {
                        if (companyView != null) {
                            companyView.setVisibility(View.GONE);
                        }
                    } else if (companyView != null) {
                        companyView.setVisibility(View.VISIBLE);
                        SecureLog.info(TAG, "companyName : " + contact.getOwnerText());
                        String companyName = contact.getOwnerText();
                        companyView.setText(companyName.replace("null", ""));
                    }
                    // The secondary name is used as a photo location only when it contains
                    // /data/user/ or /display_photo/; otherwise initials from the nickname are
                    // used.
                    letters = contact.getSecondaryName();

                    if (letters != null) {
                        if (!letters.contains("/data/user/") && !letters.contains("/display_photo/")) {
                            letters = ContactsUtil.getPhotoLetters(contact.getNickname());
                        }
                    } else {
                        letters = ContactsUtil.getPhotoLetters(contact.getNickname());
                    }
                }
            }
            // Text of one character or none draws a letter icon with a random colour; longer text
            // is opened as a photo URI, falling back to ContactPhotoLoader when no bitmap comes
            // back.
            if (TextUtils.isEmpty(letters) || letters.length() <= 1) {
                int iconValue = AvatarStyle.SyncMode.getRandomColor();
                CallUtil.setContactIconFromFields(getActivity(), letters, contact.getLastName(), iconValue, pictureView, contact.isNative());
            } else {
                Bitmap photo = ImageUtil.openPhoto(getActivity(), Uri.parse(letters));
                if (photo != null) {
                    pictureView.setImageBitmap(photo);
                } else {
                    ContactPhotoLoader.setContactPhoto(pictureView, letters);
                }
            }
            if (contact != null) {
                synchronized (contact) {
                    // The star is read from isDirty, the same flag importExchangeContact sets.
                    favourite = contact.isDirty();
                }
            }
            this.favouriteButton.setImageResource(favourite ? R.drawable.ic_star_selected : R.drawable.list_star);
        } catch (Exception e) {
            SecureLog.error(TAG, "updateFields Exception : " + e.getMessage());
        }
    }

}
