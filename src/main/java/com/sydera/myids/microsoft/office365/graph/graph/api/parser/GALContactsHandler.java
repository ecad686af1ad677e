/*
 * Turns a Microsoft Graph people-search JSON reply into Exchange contact rows.
 * parseGALJSONResponse parses the reply with Gson on a background AsyncTask. It keeps people whose
 * person type is absent or belongs to an organization user, gathers their names into one map per
 * person, and passes that map to addContact. addContact inserts a ContactRecord unless a matching
 * Exchange contact already exists. The row id it returns is then used to link phone rows from
 * addPhone and at most one email row from addEmail. When parsing ends, one of two events is
 * posted, chosen by how many people were kept. The instance fields number, email and contactsAdded
 * are written by the background loop.
 */
package com.sydera.myids.microsoft.office365.graph.graph.api.parser;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.microsoft.office365.microsoftgraphvos.galcontacts.model.model.GALContactList;
import com.microsoft.office365.microsoftgraphvos.galcontacts.model.model.PersonType;
import com.microsoft.office365.microsoftgraphvos.galcontacts.model.model.Phone;
import com.microsoft.office365.microsoftgraphvos.galcontacts.model.model.ScoredEmailAddress;
import com.microsoft.office365.microsoftgraphvos.galcontacts.model.model.Value;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.util.E164NumberUtils;

import app.log.SecureLog;
import app.contacts.provider.ContactsSource;
import app.contacts.events.EventPoster;
import app.contact.Identity;
import app.contact.ContactRecord;
import app.contact.RecordWrapper;
import app.contact.ExchangeContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GALContactsHandler {
    public static final String TAG = "GALContactsHandler";
    private static final String TAG_ID = "id";
    private static final String TAG_DISPLAY_NAME = "displayName";
    private static final String TAG_COMPANY_NAME = "companyName";
    private static final String TAG_FULL_NAME = "FullName";
    private static final String TAG_GIVEN_NAME = "givenName";
    private static final String TAG_SUR_NAME = "surname";
    private static final String TAG_EMAIL_ADDRESSES = "scoredEmailAddresses";
    private static final String TAG_EMAIL_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "number";
    private static final String TAG_PHONE_TYPE = "type";
    private static final String TAG_PHONE_NUMBERS = "phones";
    private static final String TAG_EMAIL_ADDRESS3 = "EmailAddress3";
    private static final String TAG_HOME_PHONE = "HomePhone";
    private static final String TAG_VALUE = "value";
    private static final String TAG_ADDRESSES_STREET= "street";
    private static final String TAG_ADDRESSES_CITY = "city";
    private static final String TAG_ADDRESSES_STATE = "state";
    private static final String TAG_ADDRESSES_COUNTRY = "countryOrRegion";
    private static final String TAG_ADDRESSES_POSTALCODE = "postalCode";
    /**
     * The source name written on every inserted record, and the source value matched in both
     * duplicate queries.
     */
    public final String SOURCE = ContactsSource.Exchange.getName();
    /**
     * Static, so it is shared by every handler instance. It is replaced with a new list on each
     * non-empty parse and receives every kept person's map.
     */
    private static ArrayList<HashMap<String, String>> contactList;
    private static AvatarStyle mColorGenerator = AvatarStyle.DEFAULT;
    /**
     * Counts kept people, not successful inserts. It is never reset, so a second parse on the same
     * instance adds to the earlier total.
     */
    int contactsAdded = 0;
    String number;
    String email;

    /**
     * Returns the new row id, or -1 when nothing was inserted. That happens when the subtitle is
     * empty, when a matching contact is kept as a duplicate, or when a visible match remains after
     * the hidden one was deleted. lastSyncTime is stored as the record's title value.
     */
    private long addContact(HashMap contact, long lastSyncTime, boolean isBackgroundSync) {

        String displayName = (String) contact.get(TAG_DISPLAY_NAME);
        String email = (String) contact.get(TAG_EMAIL_ADDRESS);
        String companyName = (String) contact.get(TAG_COMPANY_NAME);
        long rowId = -1;
        ContactRecord contactRecord = new ContactRecord();
        contactRecord.setTitleValue(String.valueOf(lastSyncTime));
        Identity identity = MyIDsApplication.getCurrentIdentity();
        // The sort preference is read once and the identity is closed right away. Only the int is
        // passed on to the duplicate queries.
        int sort = identity.getContactsSortMethod();
        identity.close();

        if (email != null) {
            contactRecord.setIconPath(email);
        }

        // Runs after the email setter, so when both values are present the display name is the
        // last value passed to setIconPath.
        if (displayName != null) {
            try {
                contactRecord.setIconPath(displayName);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Only records whose subtitle is non-empty after the setters above are stored. The
        // subtitle is also copied into the footer as the sync key.
        if(!TextUtils.isEmpty(contactRecord.getSubtitle())) {
            final String syncKey = "" + contactRecord.getSubtitle();
            contactRecord.setFooter(syncKey);
            contactRecord.setPhoto(SOURCE);
            contactRecord.setStarred(false);
            contactRecord.setTimestamp(MyIDsApplication.getActiveIdentityId());
            if (companyName != null) {
                contactRecord.setCompany(companyName);
            }
            contactRecord.setRank(mColorGenerator.getRandomColor());

            boolean isSourceDup = false;
            // A match is any Exchange-source contact whose display_name equals this person's
            // display name. An empty name never matches, so such a person is always treated as
            // new.
            ExchangeContact existingNonVisibleContact = getExistingNonVisibleExchangeContact(displayName, sort);

            if(existingNonVisibleContact!=null) {
                isSourceDup = true;
            }

            // Worked case: during a background sync with a matching hidden contact of priority 0,
            // that contact is deleted by the value from getModifiedAt. If a visible contact with
            // the same name exists, -1 is returned. Otherwise the person is inserted as new. In a
            // foreground sync, or with a non-zero priority, the match is kept and nothing is
            // inserted.
            if (isSourceDup && isBackgroundSync && existingNonVisibleContact.getPriority() == 0) {
                long contactID = existingNonVisibleContact.getModifiedAt();
                existingNonVisibleContact.deleteById(contactID);
                ExchangeContact existingVisibleContact = getExistingVisibleExchangeContact(displayName, sort);

                if (existingVisibleContact != null) {
                    return -1;
                }
                isSourceDup = false;
            }

            if (!isSourceDup) {
                SecureLog.infoRedacted(TAG, "EXCHANGE_INSERT! Couldn't find exchange contact ");
                SecureLog.infoStrict(TAG, "EXCHANGE_INSERT! Couldn't find exchange contact " +  contactRecord.getSubtitle()  + " so adding: " + SOURCE + " syncKey: " + syncKey);
                // Name parts are written only after a successful insert, because they need the new
                // row id.
                if(contactRecord.insert()) {
                    rowId = contactRecord.getId();
                    ContactSyncUtil.updateContactName(rowId, contactRecord.getSubtitle(), String.valueOf(contact.get(TAG_GIVEN_NAME)), " ", String.valueOf(contact.get(TAG_SUR_NAME)));
                }

            } else {
                SecureLog.infoRedacted(TAG, "EXCHANGE_DUP! Found exchange contact ");
                SecureLog.infoStrict(TAG, "EXCHANGE_DUP! Found exchange contact " + contactRecord.getSubtitle()  + ": " + SOURCE + " syncKey: " + syncKey);
            }
        }

        return rowId;
    }

    private void addEmail(long contactId, String label, String email) {
        // Empty input and addresses that fail isValidEmail are dropped without any row. The label
        // parameter does not affect the stored row.
        if (!TextUtils.isEmpty(email)) {
            if (email.contains(":")) {
                String[] strings = email.split(":");
                if (strings.length == 2) {
                    email = strings[1];
                }
            }

            if (ContactSyncUtil.isValidEmail(email)) {
                RecordWrapper contactData = RecordWrapper.forType(ContactsSource.Exchange);
                contactData.setContactId(contactId);
                contactData.setEmailAddress(email);
                contactData.setEmailType("2");
                contactData.setMimeType(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                contactData.insert();
            }
        }
    }

    private void addPhone(long contactId, String type, String phone, String region) {
        // A null or empty number, such as one reset by the parse loop, adds no row.
        if (!TextUtils.isEmpty(phone)) {
            String cleanNumber = PhoneNumberUtils.stripSeparators(phone);
            // The stored number is first stripped of separators and normalized for the caller's
            // region. The normalized-number column is then normalized again and formatted.
            cleanNumber = E164NumberUtils.normalizeNumberForRegion(cleanNumber, region);
            RecordWrapper contactData = RecordWrapper.forType(ContactsSource.Exchange);
            contactData.setContactId(contactId);
            contactData.setPhoneType(type);
            contactData.setPhoneNumber(cleanNumber);
            String formattedCleanNumber = E164NumberUtils.normalizeNumber(cleanNumber);
            formattedCleanNumber = E164NumberUtils.formatNumber(formattedCleanNumber);
            contactData.setNormalizedNumber(formattedCleanNumber);
            contactData.setMimeType(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            contactData.insert();
        }
    }

    /**
     * Differs from getExistingVisibleExchangeContact only in the fifth queryGroup argument: false
     * here, true there. Returns the ExchangeContact when queryGroup reports true, and null for an
     * empty name, no match or an exception.
     */
    private ExchangeContact getExistingNonVisibleExchangeContact(String displayName, int mUserSortPref) {
        ExchangeContact exchangeContacts = new ExchangeContact();
        ArrayList<ContactRecord> contacts = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(displayName)) {
                return null;
            }

            boolean cursorReturned = exchangeContacts.queryGroup("source=? and display_name=?", new String[]{SOURCE, displayName}, null, mUserSortPref, false, false);
            if (cursorReturned) {
                return exchangeContacts;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "GALContactsHandlerexception : " + e.getMessage());
        } finally {
            exchangeContacts.close();
        }
        return null;
    }

    private ExchangeContact getExistingVisibleExchangeContact(String displayName, int mUserSortPref) {
        ExchangeContact exchangeContacts = new ExchangeContact();
        ArrayList<ContactRecord> contacts = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(displayName)) {
                return null;
            }

            boolean cursorReturned = exchangeContacts.queryGroup("source=? and display_name=?", new String[]{SOURCE, displayName}, null, mUserSortPref, true, false);
            if (cursorReturned) {
                return exchangeContacts;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "GALContactsHandlerexception : " + e.getMessage());
        } finally {
            exchangeContacts.close();
        }
        return null;
    }

    /**
     * Returns at once and does all work on an AsyncTask. The lint suppression covers the anonymous
     * task, which holds a reference to this handler.
     */
    @SuppressLint("StaticFieldLeak")
    public void parseGALJSONResponse(String jsonResponse) {

        final String jsonString = jsonResponse;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A null or empty reply skips all parsing, so contactsAdded stays as it was.
                    if (!TextUtils.isEmpty(jsonString)) {
                        contactList = new ArrayList<>();
                        Identity currentIdentity = MyIDsApplication.getCurrentIdentity();
                        // The region comes from the current identity's own number and is used to
                        // normalize every phone in this reply.
                        String regionId = E164NumberUtils.getRegionCode(currentIdentity.getNumber());
                        currentIdentity.close();
                        HashMap<String, String> contact = new HashMap<>();
                        GALContactList galContactList = new Gson().fromJson(jsonString, GALContactList.class);
                        if (galContactList != null){
                            for (Value value : galContactList.getValue()) {
                                contact = new HashMap<>();
                                SecureLog.infoStrict("New contacts id = ", value.getId());

                                if(value.getPersonType()!=null) {
                                    PersonType personType = value.getPersonType();

                                    SecureLog.infoStrict(TAG, "Get Subclass= "  + personType.getSubclass());
                                    // A person is skipped only when a subclass is present,
                                    // non-empty and not "OrganizationUser" (case-insensitive). A
                                    // missing person type or an empty subclass keeps the person.
                                    if (personType != null && !TextUtils.isEmpty(personType.getSubclass())
                                            && !personType.getSubclass().equalsIgnoreCase("OrganizationUser")) {
                                        SecureLog.infoStrict("Not org user ", personType.getSubclass());
                                        continue;
                                    }
                                }

                                if (!TextUtils.isEmpty(value.getDisplayName())) {
                                    contact.put(TAG_DISPLAY_NAME, value.getDisplayName());
                                    SecureLog.infoStrict("displayName = ", value.getDisplayName());
                                }
                                if (!TextUtils.isEmpty(value.getCompanyName())) {
                                    contact.put(TAG_COMPANY_NAME, value.getCompanyName());
                                    SecureLog.infoStrict("companyname = ", value.getCompanyName());
                                }
                                if (!TextUtils.isEmpty(value.getSurname())) {
                                    contact.put(TAG_SUR_NAME, value.getSurname());
                                    SecureLog.infoStrict("getSurname = ", value.getSurname());
                                }
                                if (!TextUtils.isEmpty(value.getGivenName())) {
                                    contact.put(TAG_GIVEN_NAME, value.getGivenName());
                                    SecureLog.infoStrict("getGivenName = ", value.getGivenName());
                                }

                                // The map is added to the list before any insert, so it is listed
                                // even when addContact inserts nothing.
                                contactList.add(contact);

                                // Passes the current time as the sync time and true for background
                                // sync, so a hidden priority-0 duplicate is replaced rather than
                                // kept.
                                long rowId = addContact(contact, System.currentTimeMillis(), true);

                                if(value.getPhones()!=null) {
                                    for (Phone phone : value.getPhones()) {
                                        // Reset for each phone, so a phone without a number is not
                                        // stored under the previous phone's number. The map keeps
                                        // only the last phone's type and number.
                                        number = null;
                                        if (phone != null) {
                                            if (!TextUtils.isEmpty(phone.getType())) {
                                                contact.put(TAG_PHONE_TYPE, phone.getType());
                                                SecureLog.infoStrict("getType = ", phone.getType());
                                            }
                                            if (!TextUtils.isEmpty(phone.getNumber())) {
                                                contact.put(TAG_PHONE_NUMBER, phone.getNumber());
                                                number = phone.getNumber();
                                                SecureLog.infoStrict("getNumber = ", phone.getNumber());
                                            }
                                        }
                                        // Phone and email rows are written only when addContact
                                        // returned a positive row id, so they are always linked to
                                        // a new record.
                                        if(rowId > 0) {
                                            addPhone(rowId, phone.getType(), number, regionId);
                                        }
                                    }
                                }

                                if(value.getScoredEmailAddresses()!=null) {
                                    // An empty label is passed for each email row.
                                    String emailType = "";
                                    // Only the first listed address is used
                                    Iterator<ScoredEmailAddress> emailIterator = value.getScoredEmailAddresses().iterator();
                                    if (emailIterator.hasNext()) {
                                        ScoredEmailAddress email = emailIterator.next();
                                        if (email != null && !TextUtils.isEmpty(email.getAddress())) {
                                            contact.put(TAG_EMAIL_ADDRESS, email.getAddress());
                                            GALContactsHandler.this.email = email.getAddress();
                                            SecureLog.infoStrict("getAddress = ", email.getAddress());
                                            if (rowId > 0) {
                                                addEmail(rowId, emailType, GALContactsHandler.this.email);
                                            }
                                        }
                                    }
                                }

                                // Counted for every kept person, whether or not a row was
                                // inserted.
                                contactsAdded++;
                            }
                        }
                    }

                } catch (Exception e){
                    SecureLog.error(TAG, "Exception in parsing GAL contacts :" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void results) {
                super.onPostExecute(results);
                SecureLog.debug(TAG, "modern auth Lookup contactList parsing done");
                if (contactsAdded > 0) {
                    EventPoster.postStop();
                } else {
                    EventPoster.postReady();
                }
            }

        }.execute();
    }

}
