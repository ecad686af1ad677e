/*
 * Defines the Graph people and contact requests as a fixed array of snippet objects, and converts
 * local contacts into Graph create and update bodies. getMeSnippets() returns five anonymous
 * subclasses in a set order: a no-op first entry with a null dialog array, then four that are each
 * tied to a string-array resource. Only some of each one's request overloads do anything, and the
 * others are empty. The create and update snippets cast the passed object to GenericContact, build
 * a body with createContact or updateContact, and enqueue the call for the current identity's
 * Exchange user. When building or enqueueing a call throws, the exception is only logged and the
 * callback is not invoked.
 */
package com.sydera.myids.microsoft.office365.graph.snippet;

import android.text.TextUtils;

import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.RecordWrapper;
import app.contacts.provider.PhoneType;
import app.log.SecureLog;
import app.auth.PeopleApi;

import com.microsoft.office365.microsoftgraphvos.model.AddressType;
import com.microsoft.office365.microsoftgraphvos.model.BusinessAddress;
import com.microsoft.office365.microsoftgraphvos.model.CreateContactBase;
import com.microsoft.office365.microsoftgraphvos.model.EmailAddress;
import com.microsoft.office365.microsoftgraphvos.model.UpdateContactBase;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to define Snippets in the Graph REST APIs.
 */
public abstract class MeSnippets<Result> extends AbstractSnippet<PeopleApi, Result> {

    /**
     * Resource ids of string arrays passed to the superclass as each snippet's dialog array; each
     * id belongs to one snippet in getMeSnippets().
     */
    static final int USERS = R.array.get_me_people_filtered_users;
    static final int CONTACTS = R.array.get_me_contacts;
    static final int CREATE_CONTACT = R.array.create_contact;
    static final int UPDATE_CONTACT = R.array.update_contact;


    /**
     * Passed unchanged as the first argument of searchPeople by the user search snippet.
     */
    private static String headerGAL = "Mailbox,Directory";

    /**
     * Copies the name, emails, phones and addresses of the contact into a new create body. In
     * finally it closes both the name record and the contact itself, so the caller must not use
     * the contact afterwards. Any exception is logged and the partly filled body is returned. For
     * example, a null contact fails at getNameData and yields an empty body.
     */
    public static CreateContactBase createContact(GenericContact msVContact) {
        CreateContactBase createContactBase = null;
        RecordWrapper wrapper = null;
        try {
            createContactBase = new CreateContactBase();
            wrapper = msVContact.getNameData();

            if (wrapper.getGivenName() != null) {
                // Every occurrence of the text "null" is removed, so a given name of "null"
                // becomes "" and "abnullc" becomes "abc".
                createContactBase.setGivenName(wrapper.getGivenName().replace("null", ""));
            }
            if (wrapper.getFamilyName() != null) {
                createContactBase.setSurname(wrapper.getFamilyName().replace("null", ""));
            }


            List<RecordWrapper> listEmails = msVContact.getAllEmailData();
            // Each non-empty address replaces the list set before it with a one-item list, so the
            // body carries only the last non-empty email. data4 is passed as the second
            // EmailAddress argument.
            for (RecordWrapper wr : listEmails) {
                if (!TextUtils.isEmpty(wr.getEmailAddress())) {
                    List<EmailAddress> emailAddresses = new ArrayList<>();
                    EmailAddress emailAddress = new EmailAddress(wr.getEmailAddress(), wr.getData4());
                    emailAddresses.add(emailAddress);
                    createContactBase.setEmailAddresses(emailAddresses);
                }
            }


            // Mobile stays null unless some entry is of Mobile type and has a number; a later such
            // entry overwrites an earlier one.
            createContactBase.setMobilePhone(null);
            List<RecordWrapper> listPhones = msVContact.getAllPhoneData();

            for (RecordWrapper wr : listPhones) {
                String phoneType = wr.getPhoneType();
                if (!TextUtils.isEmpty(phoneType)) {
                    // The type is stored as text. A non-numeric value throws
                    // NumberFormatException, which the outer catch logs, so the copy stops with
                    // only the fields set so far.
                    PhoneType number = PhoneType.fromValue(Integer.parseInt(phoneType));
                    switch (number) {
                        // As with emails, home and business numbers are each replaced by a
                        // one-item list, so only the last matching number of each kind is kept.
                        // Phone types not listed here are skipped.
                        case HomePhone:
                        case HomePhone2:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                List<String> homePhones = new ArrayList<>();
                                homePhones.add(wr.getPhoneNumber());
                                createContactBase.setHomePhones(homePhones);
                            }
                            break;
                        case Mobile:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                createContactBase.setMobilePhone(wr.getPhoneNumber());
                            }
                            break;
                        case BusinessPhone:
                        case BusinessPhone2:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                List<String> businessPhones = new ArrayList<>();
                                businessPhones.add(wr.getPhoneNumber());
                                createContactBase.setBusinessPhones(businessPhones);
                            }
                            break;
                    }
                }
            }

            List<RecordWrapper> listAddress = msVContact.getAddressData();

            // Each record overwrites the business address, so the last record in the list wins
            // whatever its type.
            for (RecordWrapper wr : listAddress) {
                AddressType typ = AddressType.Other;
                String addressType = wr.getType();
                if (!TextUtils.isEmpty(addressType)) {
                    if (addressType.equals("0")) {
                        typ = AddressType.Business;
                    } else if (addressType.equals("1")) {
                        typ = AddressType.Home;
                    }
                }

                wr.getData1(); //labels contains the address here
                BusinessAddress address = new BusinessAddress();
                // If any of the five structured parts is present, all five are copied as they are,
                // empty ones included; otherwise data1 alone goes into the city field.
                if (!TextUtils.isEmpty(wr.getData4())
                        || !TextUtils.isEmpty(wr.getData7())
                        || !TextUtils.isEmpty(wr.getRegion())
                        || !TextUtils.isEmpty(wr.getData10())
                        || !TextUtils.isEmpty(wr.getData9())) {
                    address.setStreet(wr.getData4());
                    address.setCity(wr.getData7());
                    address.setState(wr.getRegion());
                    address.setCountryOrRegion(wr.getData10());
                    address.setPostalCode(wr.getData9());
                } else {
                    address.setCity(wr.getData1());
                }


                createContactBase.setBusinessAddress(address);

            }

        } catch (Exception ex) {
            SecureLog.error(TAG, "createContact  exception : " + ex.getMessage());
        } finally {
            if (wrapper != null) {
                wrapper.close();
            }
            if (msVContact != null) {
                msVContact.close();
            }
        }

        return createContactBase;
    }

    /**
     * Fills emails and phones the same way as createContact. It copies the names without null
     * checks or removal of "null", and from the addresses keeps only data1, as country or region.
     * It also closes the name record and the passed contact in finally, and on an exception it
     * logs and returns the partial body.
     */
    public static UpdateContactBase updateContact(GenericContact msVContact) {

        UpdateContactBase createContactBase = null;
        RecordWrapper w = null;
        try {
            createContactBase = new UpdateContactBase();

            w = msVContact.getNameData();

            createContactBase.setGivenName(w.getGivenName());
            createContactBase.setSurname(w.getFamilyName());


            List<RecordWrapper> listEmails = msVContact.getAllEmailData();
            for (RecordWrapper wr : listEmails) {
                List<EmailAddress> emailAddresses = new ArrayList<>();

                if (!TextUtils.isEmpty(wr.getEmailAddress())) {
                    EmailAddress emailAddress = new EmailAddress(wr.getEmailAddress(), wr.getData4());
                    emailAddresses.add(emailAddress);
                    createContactBase.setEmailAddresses(emailAddresses);
                }

            }


            // As in createContact, mobile stays null unless a Mobile entry with a number is found.
            createContactBase.setMobilePhone(null);
            List<RecordWrapper> listPhones = msVContact.getAllPhoneData();

            for (RecordWrapper wr : listPhones) {
                String phoneType = wr.getPhoneType();
                if (!TextUtils.isEmpty(phoneType)) {
                    PhoneType number = PhoneType.fromValue(Integer.parseInt(phoneType));

                    switch (number) {
                        case HomePhone:
                        case HomePhone2:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                List<String> homePhones = new ArrayList<>();
                                homePhones.add(wr.getPhoneNumber());
                                createContactBase.setHomePhones(homePhones);
                            }
                            break;
                        case Mobile:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                createContactBase.setMobilePhone(wr.getPhoneNumber());
                            }
                            break;
                        case BusinessPhone:
                        case BusinessPhone2:
                            if (!TextUtils.isEmpty(wr.getPhoneNumber())) {
                                List<String> businessPhones = new ArrayList<>();
                                businessPhones.add(wr.getPhoneNumber());
                                createContactBase.setBusinessPhones(businessPhones);
                            }
                            break;
                    }
                }
            }

            List<RecordWrapper> listAddress = msVContact.getAllAddressData();

            for (RecordWrapper wr : listAddress) {

                BusinessAddress address = new BusinessAddress();
                // Records with an empty data1 are skipped; of the rest, the last one sets the
                // address.
                if (!TextUtils.isEmpty(wr.getData1())) {
                    address.setCountryOrRegion(wr.getData1());
                    createContactBase.setBusinessAddress(address);
                }
            }

        } catch (Exception ex) {
            SecureLog.error(TAG, "UpdateContactBase  exception : " + ex.getMessage());
        } finally {
            if (w != null) {
                w.close();
            }
            if (msVContact != null) {
                msVContact.close();
            }

        }
        return createContactBase;
    }


    private static final String TAG = "MeSnippets";

    /**
     * Reading SnippetCategory.meSnippetCategory here first loads that class, which builds the
     * Retrofit client. So building the first snippet also fixes the base URL and the logging
     * choice.
     */
    public MeSnippets(Integer dialogArray) {
        super(SnippetCategory.meSnippetCategory, dialogArray);
    }


    /**
     * The order of this array is the order later seen in SnippetContent.ITEMS, with the no-op
     * entry at index 0. Each call builds new instances.
     */
    static MeSnippets[] getMeSnippets() {
        return new MeSnippets[]{

                // Dummy
                new MeSnippets(null) {

                    @Override
                    public void request(PeopleApi service, Callback userListCallback, Object object) {

                    }

                    @Override
                    public void request(Object mGraphService, Callback objectApiCallback) {

                    }

                    @Override
                    public void request(Object mGraphService, Callback objectApiCallback, Object object) {

                    }

                    @Override
                    public void request(Object mGraphService, Callback objectApiCallback, String folderId, String contactID) {

                    }
                },


                // Get user contacts
                new MeSnippets<ResponseBody>(CONTACTS) {
                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback) {

                    }

                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback, Object object) {

                    }


                    // folderId and contactID are passed straight through as the second and fourth
                    // arguments of listContacts, on either side of the fixed "givenName"; the log
                    // labels them start and end index. The call runs asynchronously and its result
                    // reaches the callback.
                    @Override
                    public void request(PeopleApi mGraphService, Callback<ResponseBody> jsonBodyApiCallback, String folderId, String contactID) {


                        try {
                            SecureLog.info(TAG, "start index: " + folderId + " and End Index : " + contactID);
                            Call<ResponseBody> call = mGraphService.listContacts(getVersion(), folderId, "givenName", contactID);
                            call.enqueue(jsonBodyApiCallback);
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "getMyContacts request exception : " + ex.getMessage());
                        }

                    }
                },

                // Search filtered users
                new MeSnippets<ResponseBody>(USERS) {
                    // Only this overload does work for the user search. It passes the header
                    // value, the API version and getFilter() to searchPeople.
                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback) {
                        try {
                            final Call<ResponseBody> call = service.searchPeople(headerGAL, getVersion(), getFilter());
                            call.enqueue(userListCallback);
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "get_me_people_filtered_users request exception : " + ex.getMessage());
                        }
                    }

                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback, Object object) {

                    }


                    @Override
                    public void request(PeopleApi mGraphService, Callback<ResponseBody> jsonBodyApiCallback, String folderId, String contactID) {

                    }
                },


                // Add contact
                new MeSnippets<ResponseBody>(CREATE_CONTACT) {
                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback) {

                    }

                    // object must be a GenericContact. A failed cast, or a null current identity,
                    // is caught and logged, and the callback is then not invoked.
                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback, Object object) {
                        Identity identity = null;
                        try {
                            identity = MyIDsApplication.getCurrentIdentity();
                            Call<ResponseBody> call = service.createContact(identity.getExchangeUser(), getVersion(),
                                    createContact((GenericContact) object));
                            call.enqueue(userListCallback);
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "create_contact request exception : " + ex.getMessage());
                        } finally {
                            if (identity != null) {
                                identity.close();
                            }
                        }
                    }


                    @Override
                    public void request(PeopleApi mGraphService, Callback<ResponseBody> jsonBodyApiCallback, String folderId, String contactID) {

                    }
                },

                // Update contact
                new MeSnippets<ResponseBody>(UPDATE_CONTACT) {
                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback) {

                    }

                    @Override
                    public void request(PeopleApi service, final Callback<ResponseBody> userListCallback, Object object) {
                        Identity identity = null;
                        try {
                            identity = MyIDsApplication.getCurrentIdentity();
                            // The contact's status, as text, serves as the Graph contact id. It is
                            // read here, before updateContact closes the contact.
                            String id = String.valueOf(((GenericContact) object).getStatus());
                            Call<ResponseBody> call = service.updateContact(identity.getExchangeUser(), getVersion(),
                                    id, updateContact((GenericContact) object));
                            call.enqueue(userListCallback);
                        } catch (Exception ex) {
                            SecureLog.error(TAG, "update_contact request exception : " + ex.getMessage());
                        } finally {
                            if (identity != null) {
                                identity.close();
                            }
                        }
                    }

                    @Override
                    public void request(PeopleApi mGraphService, Callback<ResponseBody> jsonBodyApiCallback, String folderId, String contactID) {

                    }
                },


        };
    }


    /**
     * Redeclared abstract with a callback typed by Result, so every anonymous snippet must supply
     * this three-argument overload.
     */
    @Override
    public abstract void request(final PeopleApi service, final Callback<Result> userListCallback, Object object);

}
