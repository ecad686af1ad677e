/*
 * Turns a JSON list of personal contacts from a remote service into local contact rows. Each
 * parsed entry is looked up by its remote id: a known contact is checked for changes and, if any,
 * has its stored records rewritten, while an unknown id gets a new contact row plus name, email,
 * postal address and phone records. parseContactsJSONResponse drives the loop, getExistingContact
 * does the lookup, createContactBase copies an entry into a CreateContactBase, and mergeContact
 * with didRemoteContactChange decides whether and how local rows are replaced.
 * createContactAddress builds the display text stored with each postal record. When parsing ends,
 * the sync flags in the application settings store and PersonalContactsSync are cleared and a stop
 * event is posted.
 */
package com.sydera.myids.microsoft.office365.graph.graph.api.parser;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.Gson;
import com.microsoft.office365.microsoftgraphvos.model.AddressType;
import com.microsoft.office365.microsoftgraphvos.model.BusinessAddress;
import com.microsoft.office365.microsoftgraphvos.model.CreateContactBase;
import com.microsoft.office365.microsoftgraphvos.model.EmailAddress;
import com.microsoft.office365.microsoftgraphvos.model.HomeAddress;
import com.microsoft.office365.microsoftgraphvos.peronalcontacts.model.PersonalContactList;
import com.microsoft.office365.microsoftgraphvos.peronalcontacts.model.Value;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.E164NumberUtils;

import app.log.SecureLog;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.EmailAddressType;
import app.contacts.provider.PostalAddressType;
import app.contacts.provider.PhoneType;
import app.contacts.events.EventPoster;
import app.contact.PersonalContactsSync;
import app.contact.ExchangeContact;
import app.contact.GenericContact;
import app.contact.RecordWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no instance state; the only field is the log tag. The two instance methods,
 * parseContactsJSONResponse and createContactBase, call the static helpers for all database work.
 */
public class PersonalContactHandler {
    /**
     * Tag passed to every SecureLog call in this class.
     */
    private static final String TAG = "PersonalContactHandler";

    /**
     * Parses the personal contacts JSON response and creates new local contacts
     * or merges them into existing ones.
     * @param response the JSON response
     * @return the number of contacts in the response
     */
    public int parseContactsJSONResponse(String response) {
        SecureLog.infoStrict(TAG, "parseContactsJSONResponse() starting.");
        int totalContactCount = 0;

        // An empty or null response returns 0 before the try. The finally block then does not run,
        // and the sync flags are left unchanged.
        if (TextUtils.isEmpty(response)) {
            return totalContactCount;
        }
        // A new Gson instance is built for each call, so nothing from an earlier parse is kept.
        Gson gson = new Gson();
        try {
            // Malformed JSON makes fromJson throw. The catch below handles it, the count stays 0,
            // and the finally block still resets the sync state.
            PersonalContactList personalContactList = gson.fromJson(response, PersonalContactList.class);
            if (personalContactList == null)
                return totalContactCount;
            // If the parsed list has no value array, size() throws on null. The catch then returns
            // 0 and the flags are still reset.
            List<Value> contactsList = personalContactList.getValue();
            // The count is taken from the list size before any contact is handled. Example: with
            // three entries where the second throws, the loop stops after the first, but 3 is
            // returned.
            totalContactCount = contactsList.size();
            SecureLog.infoStrict(TAG, "parseContactsJSONResponse() - contact count: " + totalContactCount);
            String contactId = null;
            for (Value value : personalContactList.getValue()) {
                contactId = value.getId();
                // Looks up the local row whose sync2 column holds this remote id. A hit returns a
                // cursor helper positioned on that row; a miss returns null.
                ExchangeContact contact = getExistingContact(contactId);
                if (null != contact) {
                    // The parsed entry is copied into a CreateContactBase, because mergeContact
                    // and didRemoteContactChange work on that type.
                    CreateContactBase createContactBase = createContactBase(value);
                    // Passing false selects the compare-and-rewrite path. Local records are
                    // replaced only when didRemoteContactChange reports a difference.
                    mergeContact(contact, createContactBase, false);
                    // Closes the helper that getExistingContact left open on a hit. On a miss,
                    // getExistingContact has already closed it.
                    contact.close();
                } else {
                    // No local row carries this remote id, so a new contact is inserted with all
                    // of its child records.
                    createContact(value);
                }
            }

        } catch (Exception e) {
            // Any exception ends the loop, so the remaining entries are not processed in this
            // call.
            e.printStackTrace();

        }finally {
            SecureLog.infoStrict(TAG, "parseContactsJSONResponse() finishing.");
            // Runs for every outcome inside the try, including the early return on a null parse
            // result. It clears the running flag and the identity's contact-sync-running and
            // syncing flags, and posts the stop event.
            PersonalContactsSync.setRunning(false);
            MyIDsApplication.getSettingsStore().setContactSyncRunning(MyIDsApplication.getActiveIdentityId(), false);
            EventPoster.postStop();
            MyIDsApplication.getSettingsStore().setSyncing(MyIDsApplication.getActiveIdentityId(), false);
        }
        // Returns the entry count from the response, or 0 if parsing or reading the list failed
        // first.
        return totalContactCount;
    }

    /**
     * Inserts one Exchange-source contact row for a remote entry. It then inserts a name record
     * and, where the data is present, email, postal address and phone records, each linked by the
     * new row id. A null value does nothing. Each record group has its own try, so a failed email
     * insert still lets the address and phone records be written. An exception before the main row
     * is inserted skips everything.
     */
    private static void createContact(Value value) {
        if (null == value) {
            return;
        }
        try {

            ContactsSource source = ContactsSource.Exchange;
            GenericContact contact = GenericContact.create(source);
            // The cursor helper of the new generic contact fills the main contact row. The cast
            // assumes the Exchange source yields an ExchangeContact.
            ExchangeContact contactdb = (ExchangeContact) contact.getCursorHelper();
            String contactId = value.getId();
            // The current time in milliseconds, as text, is stored through setTitleValue.
            String namingOrder = String.valueOf(System.currentTimeMillis());
            // Holds the entry's created date-time string, which is stored through setEmail below.
            String spName = value.getCreatedDateTime();
            // The remote id is written through updateSync3, setFooter and setDetailsValue.
            // getExistingContact later finds a contact by searching the sync2 column for this id.
            contactdb.updateSync3(contactId);
            // The display name goes through setIconPath. mergeContact uses the same setter when it
            // updates a contact.
            contactdb.setIconPath(value.getDisplayName());
            contactdb.setNote(value.getCompanyName());
            // Each newly created contact is marked starred.
            contactdb.setStarred(true);
            contactdb.setTitleValue(namingOrder);
            contactdb.setEmail(spName);
            contactdb.setFooter(contactId);
            contactdb.setDetailsValue(contactId);
            // A random color from ContactSyncUtil.iconColors is stored through setRank for each
            // new contact.
            contactdb.setRank(ContactSyncUtil.iconColors.getRandomColor());
            // The active identity id is stored through setTimestamp, which ties the row to the
            // identity whose sync is running.
            contactdb.setTimestamp(MyIDsApplication.getActiveIdentityId());

            // Must run before getId, because the child records below need the row id that the
            // insert produces.
            contactdb.insert();

            // Every child record created below uses this id as its contact id.
            long rowId = contactdb.getId();
            // The name record is created for the same source as the main row, so it belongs to the
            // same account type.
            RecordWrapper record = RecordWrapper.forType(source);
            record.setContactId(rowId);
            record.setMimeType("vnd.android.cursor.item/name");
            record.setGivenName(value.getGivenName());
            record.setFamilyName(value.getSurname());
            // The middle name is stored in the suffix field. It is skipped when empty or when it
            // is the literal text "null". Example: a middle name of "null" leaves the suffix
            // unset.
            if (!TextUtils.isEmpty(value.getMiddleName())
                    && !TextUtils.equals(value.getMiddleName(), "null")) {
                record.setSuffix(value.getMiddleName());
            }

            // data1 of the name record holds the remote display name unchanged.
            record.setData1(value.getDisplayName());
            // Inserted before the combined name is built, although the combined name reads only
            // the in-memory getters.
            record.insert();

            // Combines given name, suffix and family name into one string using ContactsUtil's
            // rule.
            String finalDisplayName = ContactsUtil.createDisplayName(
                    record.getGivenName(), record.getSuffix(),
                    record.getFamilyName());
            // The combined name is stored through setNumber and written back with updateById. The
            // row already exists, so an update is needed.
            contactdb.setNumber(finalDisplayName);
            contactdb.updateById(rowId);
            try {
                // A null email list skips this block; an empty list inserts nothing.
                if (null != value.getEmailAddresses()) {
                    Iterator it = value.getEmailAddresses().iterator();
                    // only the first non-empty address is stored
                    while (it.hasNext()) {
                        // The raw Iterator needs a cast; an element of another type throws here
                        // and ends the email block.
                        EmailAddress addressObject = (EmailAddress) it.next();
                        if (!TextUtils.isEmpty(addressObject.getAddress())) {
                            RecordWrapper emailRecord = RecordWrapper
                                    .forType(ContactsSource.Exchange);
                            emailRecord.setMimeType("vnd.android.cursor.item/email_v2");
                            emailRecord.setContactId(rowId);
                            // An address that fails isValidEmail leaves the email field unset, but
                            // the record is still inserted with its type and name. Example: "abc"
                            // is stored with only the type and the name in data4.
                            if (isValidEmail(addressObject.getAddress())) {
                                emailRecord.setEmailAddress(addressObject.getAddress());
                            }
                            // The email type value comes from PostalAddressType.OTHER.
                            // mergeContact uses the same value when it re-inserts email records.
                            PostalAddressType addressType = PostalAddressType.OTHER;
                            emailRecord.setEmailType(String.valueOf(addressType.getValue()));
                            // data4 holds the address's display name. didRemoteContactChange
                            // compares this field with the remote name.
                            emailRecord.setData4(addressObject.getName());
                            emailRecord.insert();
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Only present when the entry carries a home address object. The object's fields
                // can still all be empty, which the text check below catches.
                if (null != value.getHomeAddress()) {
                    HomeAddress homeAddress = value.getHomeAddress();
                    // The record is named emailRecord but holds a postal address. Street, city,
                    // state and postal code map to data4, data7, region and data9.
                    RecordWrapper emailRecord = RecordWrapper.forType(ContactsSource.Exchange);
                    emailRecord.setContactId(rowId);
                    emailRecord.setMimeType("vnd.android.cursor.item/postal-address_v2");
                    emailRecord.setData4(homeAddress.getStreet());
                    emailRecord.setData7(homeAddress.getCity());
                    emailRecord.setRegion(homeAddress.getState());
                    emailRecord.setData9(homeAddress.getPostalCode());
                    // The display text is built from the fields just set. Country is not set on
                    // this record. Example: all four fields empty gives "", and no record is
                    // inserted.
                    String addressValue = createContactAddress(emailRecord);
                    if (!TextUtils.isEmpty(addressValue)) {
                        emailRecord.setData1(addressValue);
                        // Home postal records are typed with EmailAddressType.HOME. The change
                        // check reads this type back as the string "1".
                        EmailAddressType addressType = EmailAddressType.HOME;
                        emailRecord.setType(String.valueOf(addressType.getValue()));
                        emailRecord.insert();
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {

                if (null != value.getBusinessAddress()) {
                    // Business address handling mirrors the home block above. The only difference
                    // is the WORK type, which the change check reads back as "0".
                    BusinessAddress homeAddress = value.getBusinessAddress();
                    RecordWrapper emailRecord = RecordWrapper.forType(ContactsSource.Exchange);
                    emailRecord.setContactId(rowId);
                    emailRecord.setMimeType("vnd.android.cursor.item/postal-address_v2");
                    emailRecord.setData4(homeAddress.getStreet());
                    emailRecord.setData7(homeAddress.getCity());
                    emailRecord.setRegion(homeAddress.getState());
                    emailRecord.setData9(homeAddress.getPostalCode());
                    String addressValue = createContactAddress(emailRecord);
                    if (!TextUtils.isEmpty(addressValue)) {
                        emailRecord.setData1(addressValue);
                        EmailAddressType addressType = EmailAddressType.WORK;
                        emailRecord.setType(String.valueOf(addressType.getValue()));
                        emailRecord.insert();
                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {
                // Every non-empty home phone becomes its own record, so a list of two numbers
                // yields two phone rows.
                if (null != value.getHomePhones()) {
                    Iterator iterator = value.getHomePhones().iterator();
                    while (iterator.hasNext()) {
                        String phoneNumber = (String) iterator.next();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            RecordWrapper phoneRecord = RecordWrapper.forType(ContactsSource.Exchange);
                            phoneRecord.setContactId(rowId);
                            phoneRecord.setMimeType("vnd.android.cursor.item/phone_v2");
                            phoneRecord.setData1(phoneNumber);
                            // The raw text is kept in data1, and the normalized then
                            // formatted form goes into the normalized-number column.
                            String normalizedNumber = E164NumberUtils.normalizeNumber(phoneNumber.toString());
                            String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                            phoneRecord.setNormalizedNumber(formattedNumber);
                            // The HomePhone type value lets didRemoteContactChange and
                            // mergeContact sort this row back into the home list.
                            phoneRecord.setPhoneType(String.valueOf(PhoneType.HomePhone.getValue()));
                            phoneRecord.insert();
                        }
                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {
                // The mobile phone is a single string, not a list, so at most one mobile record is
                // written.
                if (null != value.getMobilePhone()) {
                    String mobilePhone = value.getMobilePhone().toString();
                    if (!TextUtils.isEmpty(mobilePhone)) {
                        RecordWrapper phoneRecord = RecordWrapper.forType(ContactsSource.Exchange);
                        phoneRecord.setContactId(rowId);
                        phoneRecord.setMimeType("vnd.android.cursor.item/phone_v2");
                        phoneRecord.setData1(mobilePhone);
                        String normalizedNumber = E164NumberUtils.normalizeNumber(mobilePhone.toString());
                        String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                        phoneRecord.setNormalizedNumber(formattedNumber);
                        phoneRecord.setPhoneType(String.valueOf(PhoneType.Mobile.getValue()));
                        phoneRecord.insert();

                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {

                // Business phones follow the home phone pattern, tagged with the BusinessPhone
                // type.
                if (null != value.getBusinessPhones()) {
                    Iterator iterator = value.getBusinessPhones().iterator();
                    while (iterator.hasNext()) {
                        String phoneNumber = (String) iterator.next();
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            RecordWrapper phoneRecord = RecordWrapper.forType(ContactsSource.Exchange);
                            phoneRecord.setContactId(rowId);
                            phoneRecord.setMimeType("vnd.android.cursor.item/phone_v2");
                            phoneRecord.setData1(phoneNumber);
                            String normalizedNumber = E164NumberUtils.normalizeNumber(phoneNumber.toString());
                            String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                            phoneRecord.setNormalizedNumber(formattedNumber);
                            phoneRecord.setPhoneType(String.valueOf(PhoneType.BusinessPhone.getValue()));
                            phoneRecord.insert();
                        }
                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }
    /**
     * Builds a display address from the record's fields; all-empty fields give an empty string.
     * Example: street (data4) "a", city (data7) "b", region "c", postcode (data9)
     * "d" and a non-empty country (data10) give "a\r\nb, c d\r\n".
     */
    public static String createContactAddress(RecordWrapper recordWrapper) {
        // Text is appended in a fixed order: street line, city, region, postal code, then a
        // trailing line break.
        String address = new String();
        try {
            // A street is followed by a CRLF, so the city starts on a new line.
            if (!TextUtils.isEmpty(recordWrapper.getData4())) {
                address += recordWrapper.getData4() + "\r\n";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Holds the city when one was added. The region step reads it to decide whether a comma
        // goes between them.
        String stateAlias = null;
        try {
            if (!TextUtils.isEmpty(recordWrapper.getData7())) {
                stateAlias = recordWrapper.getData7();
                address += stateAlias;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(recordWrapper.getRegion())) {
                String firstNameAlias = recordWrapper.getRegion();
                // Example: city empty and region "c" gives "c" with no leading comma.
                if (!TextUtils.isEmpty(stateAlias)) {
                    address += ", ";
                }
                address += firstNameAlias;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The postal code always gets a leading space, even when nothing precedes it. Example:
        // only postal code "d" gives " d". Unlike the other steps, this one has no try.
        if (!TextUtils.isEmpty(recordWrapper.getData9())) {
            address += " " + recordWrapper.getData9();
        }
        try {
            if (!TextUtils.isEmpty(recordWrapper.getData10())) {
                // Only a line break is appended; the country text itself is not added.
                address += "\r\n";
                recordWrapper.getData10();
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return address;
    }

    /**
     * Copies a parsed entry into a new CreateContactBase. Address objects, phone lists and email
     * objects are built fresh, so mergeContact can reassign the base's fields without touching the
     * parsed entry. A null value gives an empty base. Each field group has its own try, so one
     * failing group leaves the others filled.
     */
    private CreateContactBase createContactBase(Value value) {
        CreateContactBase contactBase = new CreateContactBase();
        if (null == value) {
            return contactBase;
        }
        try {
            // The plain name, company and id fields are set first, inside the outer try only. An
            // exception here skips every group below.
            contactBase.setGivenName(value.getGivenName());
            contactBase.setMiddleName(value.getMiddleName());
            contactBase.setSurname(value.getSurname());
            contactBase.setDisplayName(value.getDisplayName());
            contactBase.setCompanyName(value.getCompanyName());
            contactBase.setId(value.getId());
            try {
                if (null != value.getHomeAddress()) {
                    HomeAddress homeAddressResponse = value.getHomeAddress();
                    HomeAddress homeAddress = new HomeAddress();
                    homeAddress.setStreet(homeAddressResponse.getStreet());
                    homeAddress.setCity(homeAddressResponse.getCity());
                    homeAddress.setState(homeAddressResponse.getState());
                    // Country is copied as well. The postal records written by this class never
                    // set it.
                    homeAddress.setCountryOrRegion(homeAddressResponse.getCountryOrRegion());
                    homeAddress.setPostalCode(homeAddressResponse.getPostalCode());
                    contactBase.setHomeAddress(homeAddress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {

                if (null != value.getBusinessAddress()) {
                    BusinessAddress homeAddressResponse = value.getBusinessAddress();
                    BusinessAddress homeAddress = new BusinessAddress();
                    homeAddress.setStreet(homeAddressResponse.getStreet());
                    homeAddress.setCity(homeAddressResponse.getCity());
                    homeAddress.setState(homeAddressResponse.getState());
                    homeAddress.setCountryOrRegion(homeAddressResponse.getCountryOrRegion());
                    homeAddress.setPostalCode(homeAddressResponse.getPostalCode());
                    contactBase.setBusinessAddress(homeAddress);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {
                if (null != value.getHomePhones()) {
                    List<String> homePhoneList = value.getHomePhones();
                    // A new list is filled element by element, so later changes to the base's list
                    // do not alter the parsed entry.
                    List<String> hoemPhones = new ArrayList<String>();

                    for (String phonenumber1 : homePhoneList) {
                        hoemPhones.add(phonenumber1);
                    }
                    contactBase.setHomePhones(hoemPhones);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {

                if (null != value.getBusinessPhones()) {
                    List<String> homePhoneList = value.getBusinessPhones();
                    List<String> businessPhones = new ArrayList<String>();
                    for (String phonenumber : homePhoneList) {
                        businessPhones.add(phonenumber);

                    }
                    contactBase.setBusinessPhones(businessPhones);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
            try {

                // The mobile phone is set before the email null check, so it is kept even when
                // copying the emails throws.
                contactBase.setMobilePhone(value.getMobilePhone());
                if (null != value.getEmailAddresses()) {
                    List<EmailAddress> addressObjectList = value.getEmailAddresses();
                    List<EmailAddress> addressObjects = new ArrayList<EmailAddress>();
                    for (EmailAddress addressObject : addressObjectList) {
                        // Each address is rebuilt with only its address and name.
                        EmailAddress newAddress = new EmailAddress();
                        newAddress.setAddress(addressObject.getAddress());
                        newAddress.setName(addressObject.getName());
                        addressObjects.add(newAddress);
                    }
                    contactBase.setEmailAddresses(addressObjects);
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }


        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return contactBase;
    }

    /**
     * Returns true as soon as a compared group differs between the remote base and the local rows.
     * The order is display name, name record, business address, home address, phones, then emails.
     * It returns false when every group passes or when the raw contact cannot be found. An
     * exception inside a group is printed and the next group is checked. An exception outside the
     * groups is logged, and false is returned. The GenericContact is closed in the finally block
     * on every return path.
     */
    private static boolean didRemoteContactChange(CreateContactBase remoteContact,ExchangeContact localContactdb) {
        // TextUtils.equals counts two nulls as equal, so a missing display name on both sides is
        // no change.
        if (!TextUtils.equals(remoteContact.getDisplayName(), localContactdb.getSubtitle())) {
            return true;
        }
        GenericContact contact = GenericContact.ofCurrentAccount();
        try {
            // The value from getModifiedAt is used as the raw contact id. If it does not resolve,
            // the method returns false without comparing anything else.
            if (contact.moveToRawId(localContactdb.getModifiedAt())) {
                // A null name record skips the three name comparisons rather than counting as a
                // change.
                RecordWrapper nameRecord = contact.getNameData();
                if (null != nameRecord) {
                    if (!TextUtils.equals(remoteContact.getGivenName(), nameRecord.getGivenName())) {
                        return true;
                    }
                    if (!TextUtils.equals(remoteContact.getSurname(), nameRecord.getFamilyName())) {
                        return true;
                    }
                    // The remote middle name is compared with the suffix, the field createContact
                    // stores it in.
                    if (!TextUtils.equals(remoteContact.getMiddleName(), nameRecord.getSuffix())) {
                        return true;
                    }
                    nameRecord.close();
                }
                List<RecordWrapper> addressRecordList = null;

                try {

                    BusinessAddress remoteAddress = remoteContact.getBusinessAddress();
                    addressRecordList = contact.getAddressData();
                    // set when the remote business address matches the local records
                    boolean isAddressSame = false;
                    if (null != addressRecordList) {
                        // A remote business address counts as present only if at least one of its
                        // five fields is non-empty. Example: an object with all fields empty takes
                        // the else branch.
                        if (null != remoteAddress && (!TextUtils.isEmpty(remoteAddress.getCity()) || !TextUtils.isEmpty(remoteAddress.getCountryOrRegion()) || !TextUtils.isEmpty(remoteAddress.getPostalCode()) || !TextUtils.isEmpty(remoteAddress.getState()) || !TextUtils.isEmpty(remoteAddress.getStreet()))) {
                            boolean isAddressDifferent = false;
                            // Only records of type "0" are compared. Other records are just closed
                            // as the loop passes them.
                            for (RecordWrapper addressRecord : addressRecordList) {

                                // Local address records of type "0" are compared with the business
                                // address. Street is checked against data4, city against
                                // data7, state against the region and postal
                                // code against data9. Country is not compared.
                                if (addressRecord.getType().equals("0")) {
                                    if (!TextUtils.equals(addressRecord.getData4(), remoteAddress.getStreet())) {
                                        isAddressDifferent = true;
                                    }
                                    if (!TextUtils.equals(addressRecord.getData7(), remoteAddress.getCity())) {
                                        isAddressDifferent = true;
                                    }
                                    if (!TextUtils.equals(addressRecord.getRegion(), remoteAddress.getState())) {
                                        isAddressDifferent = true;
                                    }
                                    if (!TextUtils.equals(addressRecord.getData9(), remoteAddress.getPostalCode())) {
                                        isAddressDifferent = true;
                                    }
                                }
                                addressRecord.close();
                            }
                            // A mismatch in any single field of any type-"0" record is enough to
                            // report a change.
                            if (isAddressDifferent) {
                                return true;
                            }
                            // Set only when no field differed. The size check below reads it.
                            isAddressSame = true;
                        } else {
                            // The remote side has no usable business address, so any local record
                            // of WORK type counts as a change.
                            boolean hasWork = false;
                            for (RecordWrapper addressRecord : addressRecordList) {

                                if (addressRecord.getType().equals(String.valueOf(EmailAddressType.WORK.getValue()))) {
                                    hasWork = true;
                                }
                                addressRecord.close();
                            }
                            if (hasWork) {
                                return true;
                            }

                        }
                    }

                    // Example: remote street "a" with no local address records gives no mismatch,
                    // so isAddressSame is true and the size is 0, which returns true.
                    if (isAddressSame) {
                        if (null == addressRecordList || addressRecordList.size() == 0) {
                            return true;
                        }
                    } else {
                        // Reached when the remote business address is absent or blank. Any local
                        // type-"0" record then reports a change.
                        boolean hasBusiness = false;
                        for (RecordWrapper addressRecord : addressRecordList) {

                            if (addressRecord.getType().equals("0")) {
                                hasBusiness = true;
                            }
                            addressRecord.close();
                        }
                        if (hasBusiness) {
                            return true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();


                }finally {
                    // Every record in the list is closed whichever branch ran, including the early
                    // returns above.
                    if(null!=addressRecordList){
                        for (RecordWrapper addressRecord : addressRecordList) {

                            addressRecord.close();
                        }
                    }
                }
                try {
                    // The home address check mirrors the business check, using type "1" and HOME.
                    HomeAddress remoteHomeAddress = remoteContact.getHomeAddress();
                    // The address list is fetched again, because the records from the business
                    // check were closed in its finally block.
                    List<RecordWrapper> homeRecordList = contact.getAddressData();
                    // set when the remote home address matches the local records
                    boolean isAddressSame = false;
                    if (null != remoteHomeAddress && (!TextUtils.isEmpty(remoteHomeAddress.getCity()) || !TextUtils.isEmpty(remoteHomeAddress.getCountryOrRegion()) || !TextUtils.isEmpty(remoteHomeAddress.getPostalCode()) || !TextUtils.isEmpty(remoteHomeAddress.getState()) || !TextUtils.isEmpty(remoteHomeAddress.getStreet()))) {
                        boolean isAddressDifferent = false;
                        for (RecordWrapper addressRecord : homeRecordList) {

                            if (addressRecord.getType().equals("1")) {
                                if (!TextUtils.equals(addressRecord.getData4(), remoteHomeAddress.getStreet())) {
                                    isAddressDifferent = true;
                                }
                                if (!TextUtils.equals(addressRecord.getData7(), remoteHomeAddress.getCity())) {
                                    isAddressDifferent = true;
                                }
                                if (!TextUtils.equals(addressRecord.getRegion(), remoteHomeAddress.getState())) {
                                    isAddressDifferent = true;
                                }
                                if (!TextUtils.equals(addressRecord.getData9(), remoteHomeAddress.getPostalCode())) {
                                    isAddressDifferent = true;
                                }
                            }
                            addressRecord.close();
                        }
                        if (isAddressDifferent) {
                            return true;
                        }
                        isAddressSame = true;
                    } else {
                        // With no usable remote home address, the first local HOME-type record
                        // returns true at once.
                        for (RecordWrapper addressRecord : homeRecordList) {

                            if (addressRecord.getType().equals(String.valueOf(EmailAddressType.HOME.getValue()))) {
                                return true;
                            }
                        }
                    }

                    if (isAddressSame) {
                        if (null == homeRecordList || homeRecordList.size() == 0) {
                            return true;
                        }
                    } else {
                        boolean hasHome = false;
                        for (RecordWrapper addressRecord : homeRecordList) {

                            if (addressRecord.getType().equals("1")) {
                                hasHome = true;
                            }
                            addressRecord.close();
                        }
                        if (hasHome) {
                            return true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {


                    // Each local phone record is checked by its type against the matching remote
                    // phone data.
                    List<RecordWrapper> recordList = contact.getAllPhoneData();
                    for (RecordWrapper record : recordList) {


                        // A local business number must appear in the remote business list. The
                        // flag here means "found". An empty or null remote list lets this record
                        // pass. Example: local "123" with remote ["456"] is not found, so true is
                        // returned.
                        if (TextUtils.equals(record.getPhoneType(), String.valueOf(PhoneType.BusinessPhone
                                .getValue()))) {
                            List<String> phoneList = remoteContact
                                    .getBusinessPhones();
                            if (phoneList != null && !phoneList.isEmpty()) {
                                boolean isAddressDifferent = false;
                                for (String phone : phoneList) {
                                    if (TextUtils.equals(phone, record.getPhoneNumber())) {
                                        isAddressDifferent = true;
                                    }
                                }
                                if (!isAddressDifferent) {
                                    return true;
                                }
                            }
                        } else if (TextUtils.equals(
                                record.getPhoneType(),
                                String.valueOf(PhoneType.HomePhone
                                        .getValue()))) {
                            // Home numbers are checked the same way. Here an empty or null remote
                            // list returns true, through the else branch below.
                            List<String> phoneList = remoteContact
                                    .getHomePhones();

                            if (null != phoneList && !phoneList.isEmpty()) {
                                boolean isAddressDifferent = false;
                                for (String phone : phoneList) {
                                    if (TextUtils.equals(phone, record.getPhoneNumber())) {
                                        isAddressDifferent = true;
                                    }
                                }
                                if (!isAddressDifferent) {
                                    return true;
                                }
                            } else {
                                boolean isAddressDifferent = false;

                                if (!isAddressDifferent) {
                                    return true;
                                }
                            }
                        } else if (TextUtils.equals(
                                record.getPhoneType(),
                                String.valueOf(PhoneType.Mobile
                                        .getValue()))) {
                            // The mobile number is compared directly. A null remote mobile against
                            // a non-null local number is a change.
                            String phone = remoteContact
                                    .getMobilePhone();
                            if (!TextUtils.equals(phone, record.getPhoneNumber())) {
                                return true;
                            }
                        }
                        record.close();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                List<RecordWrapper> emailRecordList = null;
                try {
                    // Every local email record is compared with every remote entry, on both
                    // address and name. A mismatch in any pair sets the flag. Example: one local
                    // "a@x"/"A" against remote "a@x"/"A" and "b@x"/"B" differs on the second pair,
                    // so true is returned.
                    List<EmailAddress> addressList = remoteContact.getEmailAddresses();
                    emailRecordList = contact.getAllEmailData();
                    boolean isAddressDifferent = false;
                    for (RecordWrapper recordObj : emailRecordList) {

                        recordObj.getEmailAddress();

                        for (EmailAddress emailAddress : addressList) {
                            String remoteEmail = emailAddress.getAddress();
                            String remoteDisplayName = emailAddress.getName();
                            if (!TextUtils.equals(remoteEmail, recordObj.getEmailAddress())) {
                                isAddressDifferent = true;
                            }
                            if (!TextUtils.equals(remoteDisplayName, recordObj.getData4())) {
                                isAddressDifferent = true;
                            }
                        }
                        recordObj.close();
                    }
                    if (isAddressDifferent) {
                        return true;
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
                // Reached only when the raw contact was found and every group passed.
                return false;
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the method then returns false.
            SecureLog.error(TAG, "didRemoteContactChange exception : " + e.getMessage());
        } finally {
            contact.close();
        }
        return false;
    }

    /**
     * Works in two modes. With isSync true, the local name, email, phone and address records are
     * copied into remoteContact, overwriting its fields; it returns true if the raw contact was
     * found. With isSync false, didRemoteContactChange runs first. On a change, the local name,
     * email, address and phone records are rewritten from remoteContact, and true is returned if
     * the raw contact was found. Every other case returns false.
     */
    private static boolean mergeContact(ExchangeContact localContactdb,CreateContactBase remoteContact, boolean isSync) {
        if (isSync && null != remoteContact && null != localContactdb) {
            // In sync mode the local display name, read through getSubtitle, replaces the remote
            // one.
            remoteContact.setDisplayName(localContactdb.getSubtitle());
            GenericContact contact = GenericContact.ofCurrentAccount();
            if (contact.moveToRawId(localContactdb.getModifiedAt())) {
                try {

                    // A null name record throws when read. The catch leaves remoteContact's names
                    // as they were.
                    RecordWrapper nameRecord = contact.getNameData();
                    remoteContact.setSurname(nameRecord.getFamilyName());
                    remoteContact.setMiddleName(nameRecord.getSuffix());
                    remoteContact.setGivenName(nameRecord.getGivenName());
                } catch (Exception e) {
                    e.printStackTrace();


                }
                try {

                    // The email list is rebuilt from all local email rows and replaces the remote
                    // list entirely.
                    List<RecordWrapper> emailRecordList = contact.getAllEmailData();
                    List<EmailAddress> addressList = new ArrayList<EmailAddress>();
                    for (RecordWrapper recordObj : emailRecordList) {

                        EmailAddress emailAddress = new EmailAddress();
                        emailAddress.setAddress(recordObj.getEmailAddress());
                        emailAddress.setName(recordObj.getData4());
                        addressList.add(emailAddress);
                    }
                    remoteContact.setEmailAddresses(addressList);
                } catch (Exception ex) {


                    ex.printStackTrace();
                }

                try {
                    List<RecordWrapper> recordList = null;
                    // Cleared first, so the result keeps a mobile number only if a local Mobile
                    // record exists.
                    remoteContact.setMobilePhone(null);
                    recordList = contact.getAllPhoneData();
                    for (RecordWrapper recordObj : recordList) {
                        String phoneNumberType = recordObj.getPhoneType();


                        if (!TextUtils.isEmpty(phoneNumberType)) {
                            // The stored type text must be numeric. Only NumberFormatException is
                            // caught here, so any other exception leaves mergeContact.
                            PhoneType phoneType = PhoneType.fromValue(Integer
                                    .parseInt(phoneNumberType));
                            switch (phoneType) {
                                case HomePhone:
                                case HomePhone2:
                                    // Each home record replaces the list with a one-element list.
                                    // Example: local home numbers "1" then "2" give ["2"].
                                    // Business numbers below behave the same way.
                                    List<String> phoneList = new ArrayList<String>();
                                    phoneList.add(recordObj.getPhoneNumber());
                                    remoteContact.setHomePhones(phoneList);
                                    break;
                                case BusinessPhone:
                                case BusinessPhone2:


                                    List<String> phoneList1 = new ArrayList<String>();
                                    phoneList1.add(recordObj.getPhoneNumber());
                                    remoteContact.setBusinessPhones(phoneList1);
                                    break;

                                case Mobile:
                                    remoteContact.setMobilePhone(recordObj.getPhoneNumber());
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();

                }
                try {
                    AddressType addressType = null;
                    List<RecordWrapper> addressRecordList = contact.getAllAddressData();

                    for (RecordWrapper recordObj : addressRecordList) {
                        // Reset for each record. Type "0" maps to Business, "1" to Home, and
                        // anything else stays Other.
                        addressType = AddressType.Other;
                        String type = recordObj.getType();
                        if (!TextUtils.isEmpty(type)) {
                            if (type.equals("0")) {
                                addressType = AddressType.Business;
                            } else if (type.equals("1")) {
                                addressType = AddressType.Home;
                            }
                        }

                        if (AddressType.Home.equals(addressType)) {
                            HomeAddress localHomeAddress = new HomeAddress();
                            localHomeAddress.setStreet(recordObj.getData4());
                            localHomeAddress.setCity(recordObj.getData7());
                            localHomeAddress.setState(recordObj.getRegion());
                            localHomeAddress.setCountryOrRegion(recordObj.getData10());
                            localHomeAddress.setPostalCode(recordObj.getData9());
                            remoteContact.setHomeAddress(localHomeAddress);
                            // Skips the business assignment. Every non-home type, Other included,
                            // falls through to the business branch. Example: type "3" becomes the
                            // business address.
                            continue;
                        }
                        BusinessAddress homeAddress = new BusinessAddress();
                        homeAddress.setStreet(recordObj.getData4());
                        homeAddress.setCity(recordObj.getData7());
                        homeAddress.setState(recordObj.getRegion());
                        homeAddress.setCountryOrRegion(recordObj.getData10());
                        homeAddress.setPostalCode(recordObj.getData9());
                        remoteContact.setBusinessAddress(homeAddress);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();


                }
                contact.close();
                // Returns true in sync mode when the raw contact was found.
                return true;
            }
        } else if (null != remoteContact && null != localContactdb) {
            // Without a detected change, nothing is written and false is returned.
            boolean didChange = didRemoteContactChange(remoteContact,localContactdb);
            if (didChange) {
                // The new display name is set through setIconPath. It reaches storage only through
                // the updateById call made after the name record is updated.
                localContactdb.setIconPath(remoteContact.getDisplayName());

                GenericContact contact = GenericContact.ofCurrentAccount();

                if (contact.moveToRawId(localContactdb.getModifiedAt())) {
                    List<RecordWrapper> recordList = null;
                    try {
                        RecordWrapper nameRecord = contact.getNameData();
                        if (null != nameRecord) {
                            nameRecord.setGivenName(remoteContact.getGivenName());
                            nameRecord.setSuffix(remoteContact.getMiddleName());
                            nameRecord.setFamilyName(remoteContact.getSurname());
                            nameRecord.setData1(remoteContact.getDisplayName());
                            // The name record is updated in place through its own row id.
                            nameRecord.updateById(nameRecord.getRowId());
                            String finalDisplayName = ContactsUtil.createDisplayName(nameRecord.getGivenName(), nameRecord.getSuffix(), nameRecord.getFamilyName());
                            localContactdb.setNumber(finalDisplayName);
                            // The main row is updated with the getModifiedAt value, the same value
                            // that moveToRawId used as the raw id.
                            localContactdb.updateById(localContactdb.getModifiedAt());
                            nameRecord.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    try {
                        recordList = null;
                        recordList = contact.getAllEmailData();
                        if (null != recordList && recordList.size() > 0) {
                            for (RecordWrapper recordObj : recordList) {

                                // Existing email rows are each deleted before the remote
                                // addresses are written below.
                                recordObj.deleteById(recordObj.getRowId());
                            }
                        }
                        // Example: an empty remote list deletes every local email and adds none.
                        // Unlike createContact, addresses are not checked with isValidEmail before
                        // being stored.
                        List<EmailAddress> emailAddressList = remoteContact.getEmailAddresses();
                        if (null != emailAddressList && emailAddressList.size() > 0) {
                            for (EmailAddress emailAddress : emailAddressList) {
                                // Built with RecordWrapper.create() and linked by
                                // contact.getContactId(), while the address and phone records
                                // below use forType(ContactsSource.Exchange).
                                RecordWrapper record = RecordWrapper.create();
                                record.setMimeType("vnd.android.cursor.item/email_v2");
                                record.setContactId(contact.getContactId());
                                record.setEmailAddress(emailAddress.getAddress());
                                record.setData4(emailAddress.getName());
                                PostalAddressType type = PostalAddressType.OTHER;
                                record.setEmailType(String.valueOf(type.getValue()));
                                record.insert();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    // All local address records are deleted here, before either address is
                    // written. The home record inserted in the next block therefore survives.
                    try {
                        RecordWrapper record = null;
                        recordList = contact.getAllAddressData();
                        if (null != recordList && recordList.size() > 0) {
                            for (RecordWrapper recordObj : recordList) {
                                recordObj.deleteById(recordObj.getRowId());
                            }
                        }


                        BusinessAddress remoteAddress = remoteContact.getBusinessAddress();
                        record = RecordWrapper.forType(ContactsSource.Exchange);
                        record.setContactId(contact.getContactId());
                        record.setMimeType("vnd.android.cursor.item/postal-address_v2");
                        // A business record is inserted only when the remote address exists and
                        // its display text is non-empty.
                        if (null != remoteAddress) {
                            record.setData4(remoteAddress.getStreet());
                            record.setData7(remoteAddress.getCity());
                            record.setRegion(remoteAddress.getState());
                            record.setData9(remoteAddress.getPostalCode());
                            String addressValue = createContactAddress(record);
                            if (!TextUtils.isEmpty(addressValue)) {
                                record.setData1(addressValue);
                                EmailAddressType addressType = EmailAddressType.WORK;
                                record.setType(String.valueOf(addressType.getValue()));
                                record.insert();

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    try {
                        RecordWrapper record = null;
                        // No deletion happens here. The block before it already cleared every
                        // address record.
                        HomeAddress remoteAddress1 = remoteContact.getHomeAddress();

                        record = RecordWrapper.forType(ContactsSource.Exchange);
                        record.setContactId(contact.getContactId());
                        record.setMimeType("vnd.android.cursor.item/postal-address_v2");
                        if (null != remoteAddress1) {
                            record.setData4(remoteAddress1.getStreet());
                            record.setData7(remoteAddress1.getCity());
                            record.setRegion(remoteAddress1.getState());
                            record.setData9(remoteAddress1.getPostalCode());
                            String addressValue = createContactAddress(record);
                            if (!TextUtils.isEmpty(addressValue)) {
                                record.setData1(addressValue);
                                EmailAddressType addressType = EmailAddressType.HOME;
                                record.setType(String.valueOf(addressType.getValue()));
                                record.insert();

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    RecordWrapper record = null;

                    // All phone rows are deleted, then home, business and mobile numbers are
                    // inserted in that order.
                    try {
                        recordList = null;
                        recordList = contact.getAllPhoneData();

                        if (null != recordList && recordList.size() > 0) {
                            for (RecordWrapper recordObj : recordList) {
                                recordObj.deleteById(recordObj.getRowId());
                            }
                        }
                        List<String> homePhoneList = remoteContact.getHomePhones();
                        if (null != homePhoneList && homePhoneList.size() > 0) {
                            for (String phone : homePhoneList) {
                                record = RecordWrapper.forType(ContactsSource.Exchange);
                                record.setContactId(contact.getContactId());
                                record.setMimeType("vnd.android.cursor.item/phone_v2");
                                record.setData1(phone);
                                String normalizedNumber = E164NumberUtils.normalizeNumber(phone);
                                String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                                record.setNormalizedNumber(formattedNumber);
                                record.setPhoneType(String.valueOf(PhoneType.HomePhone.getValue()));
                                record.insert();
                            }
                        }
                        List<String> businessPhoneList = remoteContact.getBusinessPhones();
                        if (null != businessPhoneList && businessPhoneList.size() > 0) {
                            for (String phone : businessPhoneList) {
                                record = RecordWrapper.forType(ContactsSource.Exchange);
                                record.setContactId(contact.getContactId());
                                record.setMimeType("vnd.android.cursor.item/phone_v2");
                                record.setData1(phone);
                                String normalizedNumber = E164NumberUtils.normalizeNumber(phone);
                                String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                                record.setNormalizedNumber(formattedNumber);
                                record.setPhoneType(String.valueOf(PhoneType.BusinessPhone.getValue()));
                                record.insert();

                            }
                        }
                        String mobilePhone = remoteContact.getMobilePhone();
                        // An empty or null remote mobile number leaves no mobile record after the
                        // delete.
                        if (!TextUtils.isEmpty(mobilePhone)) {
                            record = RecordWrapper.forType(ContactsSource.Exchange);
                            record.setContactId(contact.getContactId());
                            record.setMimeType("vnd.android.cursor.item/phone_v2");
                            record.setData1(mobilePhone);
                            String normalizedNumber = E164NumberUtils.normalizeNumber(mobilePhone);
                            String formattedNumber = E164NumberUtils.formatNumber(normalizedNumber);
                            record.setNormalizedNumber(formattedNumber);
                            record.setPhoneType(String.valueOf(PhoneType.Mobile.getValue()));
                            record.insert();
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    contact.close();
                    // Returns true after the rewrite whenever the raw contact was found, even if
                    // some groups failed and were caught.
                    return true;
                }
                // The raw contact was not found. The cursor is closed, and control reaches the
                // final return of false.
                contact.close();
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Method to get existing personal contact from local contact database
     */
    private static ExchangeContact getExistingContact(String contactId) {
        // Searches the current account for a row whose sync2 column equals contactId, with no sort
        // order. On a hit, the positioned ExchangeContact helper is returned open for the caller
        // to read and close.
        GenericContact contact = GenericContact.ofCurrentAccount();
        ExchangeContact contactdb = (ExchangeContact) contact.getCursorHelper();
        if (contactdb.searchSorted("sync2=?", new String[]{contactId}, null)) {
            return contactdb;
        } else {
            // On a miss, both the helper and the generic contact are closed before null is
            // returned.
            contactdb.close();
            contact.close();
            return null;
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


}
