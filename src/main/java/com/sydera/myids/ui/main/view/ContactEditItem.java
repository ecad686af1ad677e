/*
 * Builds one row of the contact editor for a phone, email or postal-address record, choosing which
 * widgets to show from the record's MIME type and filling them from that record. Both constructors
 * run initViews once, which raises the loading flag so that the text watchers fired by its own
 * setText calls do not write back or mark the fragment dirty. After that, each ContactTextWatcher
 * and the onItemSelected callback write edits straight into the shared RecordWrapper and call
 * setDirty on the owning ContactEditFragment. In Exchange mode the type spinners offer only types
 * not already used by other records of the same MIME type, and they store a type code looked up
 * from the chosen label; otherwise they store the spinner position itself.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.fragments.ContactEditFragment;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;

import app.contact.RecordWrapper;
import app.contacts.provider.ContactsSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view representing a single phone, email or postal address entry in
 * the {@link ContactEditFragment} editor. Shows a combo box with the entry Type
 * such as Home, Work etc. User can change the Type using the combo box.
 * <p>
 * The view also shows EditText widgets for entering the value of the entry.
 */
public class ContactEditItem extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "ContactEditItem";
    /**
     * Record edited in place by the watchers and spinner callbacks; getContactData hands this same
     * object back to the fragment.
     */
    private final RecordWrapper contactData;
    /**
     * Copied from the record in initViews; it picks which of the three layouts is shown and is
     * what getMimeType returns.
     */
    private String mimeType;
    private boolean needsFocus = false;
    /**
     * Computed once in initViews from the application's current contacts source, so a later change
     * of source does not reach an existing row.
     */
    private boolean isExchange = false;
    /**
     * True only while initViews fills the widgets, so ContactTextWatcher ignores those
     * programmatic text changes.
     */
    private boolean loading = false;
    public EditText phoneField;

    public EditText emailField;
    public EditText addressField;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout addressFieldLayout;
    /**
     * Container for the five address-part fields; it is made visible only for postal addresses.
     */
    private LinearLayout exchangeAddressLayout;
    private EditText exchangeStreetField;
    private EditText exchangeCityField;
    private EditText exchangeStateField;
    private EditText exchangePostalCodeField;
    private EditText exchangeCountryField;
    private Spinner phoneTypeSpinner;
    private Spinner phoneIdentitySpinner;
    private Spinner callUsingSpinner;
    private EditText customPhoneTypeField;
    private EditText customEmailTypeField;
    private EditText customAddressTypeField;
    private Spinner emailTypeSpinner;
    private Spinner addressTypeSpinner;
    private ImageView categoryIcon;
    private ImageView deleteButton;
    /**
     * Owning editor; the delete button, the Exchange type filtering, the dirty marking and the
     * label lookups all go through it.
     */
    private ContactEditFragment fragment;

    /**
     * Constructor without contact data.
     * 
     * @param context
     */
    public ContactEditItem(Context context) {
        super(context);
        contactData = null;
        initViews();
    }

    /**
     * Constructor used for creating and populating a views from the
     * {@link ContactEditFragment}
     */
    public ContactEditItem(Context context, RecordWrapper contactData, ContactEditFragment cef) {
        // Both fields must be assigned before initViews, which reads the record and, in Exchange
        // mode, the fragment.
        super(context);
        this.contactData = contactData;
        fragment = cef;
        initViews();
    }

    /**
     * The fragment removes the row, keyed by the record's row id; this view does not detach
     * itself.
     */
    private void deleteItem() {
        fragment.removeContactView(contactData.getRowId(), this);
    }

    /**
     * @param context
     *            Activity context
     * @param position
     *            Position of the address type
     * @return Label as Home or Work, etc FOR Address
     */
    public static String addressTypeLabel(Context context, String position) {
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric position;
        // "1" gives items[1], and "-1" or a value past the end gives "".
        String[] items = context.getResources().getStringArray(R.array.custom_address_type);

        int type = Integer.parseInt(position);

        return (type < 0 || type >= items.length) ? "" : items[type];
    }

    /**
     * @param context
     *            Activity context
     * @param position
     *            Position of the email type
     * @return Label as Home or Work, etc FOR Email
     */
    public static String emailTypeLabel(Context context, String position) {
        // An empty or non-digit position falls back to index 0, so "" and "-1" (the minus sign is
        // not a digit) both give items[0]; any exception leaves the result "".
        String label = "";
        try {
            String[] items = context.getResources().getStringArray(R.array.custom_exchange_email_type);

            int type = 0;

            if (!TextUtils.isEmpty(position) && TextUtils.isDigitsOnly(position)) {
                type = Integer.parseInt(position);
            }

            label = !(type < 0 || type >= items.length) ? items[type] : "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return label;
    }

    /**
     * Computes the same label as addressTypeLabel from the same array, with the same parsing
     * rules.
     */
    public static String addressTypeLabelAt(Context context, String position) {
        String[] items = context.getResources().getStringArray(R.array.custom_address_type);

        int type = Integer.parseInt(position);

        return (type < 0 || type >= items.length) ? "" : items[type];
    }

    /**
     * @param context
     *            Activity context
     * @param type
     *            Email type label
     * @return Index of the label in the Exchange email types, or -1
     */
    public static int emailTypeIndex(Context context, String type) {
        // Inverse of emailTypeLabel: exact, case-sensitive comparison, the first equal entry wins,
        // and a label not in the array gives -1.
        String[] category_array = context.getResources().getStringArray(R.array.custom_exchange_email_type);

        for (int i = 0; i < category_array.length; i++) {
            if (TextUtils.equals(category_array[i], type)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Same search over the address type array; a label that is absent gives -1.
     */
    public static int addressTypeIndex(Context context, String type) {
        String[] category_array = context.getResources().getStringArray(R.array.custom_address_type);

        for (int i = 0; i < category_array.length; i++) {
            if (TextUtils.equals(category_array[i], type)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An index at or past the end yields null, which the caller then stores in the record.
     */
    private String arrayItem(int id, int index) {
        String[] category_array = this.getContext().getResources().getStringArray(id);
        if (index < category_array.length)
            return category_array[index];
        return null;
    }

    /**
     * A digits-only string is returned as the index itself without a range check; any other text
     * is used as a regular expression by String.matches, which must match a whole entry. For
     * example "3" gives 3, and "Work" gives the index of the entry "Work"; null, empty or no match
     * give 0.
     */
    private int arrayIndexOf(int id, String text) {
        if (text == null || text.length() == 0)
            return 0;
        if (TextUtils.isDigitsOnly(text))
            return Integer.parseInt(text);
        String[] category_array = this.getContext().getResources().getStringArray(id);
        for (int i = 0; i < category_array.length; i++) {
            if (category_array[i].matches(text)) {
                return i;
            }
        }
        return 0;
    }

    private void initViews() {
        // The layout is inflated first because every findViewById below depends on it; loading is
        // raised before any field receives text.
        inflate(getContext(), R.layout.contact_edit_item, this);
        loading = true;

        isExchange = (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode());



        // The three branches use String.matches, so the whole MIME type must match the pattern; a
        // record of any other type keeps all sections as the layout defines them.
        mimeType = contactData.getMimeType();
        exchangeAddressLayout = (LinearLayout) findViewById(R.id.contact_item_exchange_address_layout);
        phoneField = (EditText) findViewById(R.id.contact_item_phone);
        // Each watcher carries its field's view id so that one class can route the edit to the
        // right record column.
        phoneField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_phone));

        customPhoneTypeField = (EditText) findViewById(R.id.contact_item_custom_phonetype);
        customPhoneTypeField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_custom_phonetype));
        emailField = (EditText) findViewById(R.id.contact_item_email);
        emailField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_email));

        addressField = (EditText) findViewById(R.id.contact_item_address);
        addressField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_address));

        (exchangeStreetField = (EditText) findViewById(R.id.contact_item_exchange_street))
                .addTextChangedListener(new ContactTextWatcher(R.id.contact_item_exchange_street));
        (exchangeCityField = (EditText) findViewById(R.id.contact_item_exchange_city))
                .addTextChangedListener(new ContactTextWatcher(R.id.contact_item_exchange_city));
        (exchangeStateField = (EditText) findViewById(R.id.contact_item_exchange_state))
                .addTextChangedListener(new ContactTextWatcher(R.id.contact_item_exchange_state));
        (exchangePostalCodeField = (EditText) findViewById(R.id.contact_item_exchange_postal_code))
                .addTextChangedListener(new ContactTextWatcher(R.id.contact_item_exchange_postal_code));
        (exchangeCountryField = (EditText) findViewById(R.id.contact_item_exchange_country))
                .addTextChangedListener(new ContactTextWatcher(R.id.contact_item_exchange_country));

        phoneLayout = (LinearLayout) findViewById(R.id.contact_item_phone_layout);
        emailLayout = (LinearLayout) findViewById(R.id.contact_item_email_layout);
        addressFieldLayout = (LinearLayout) findViewById(R.id.contact_item_address_field_layout);

        categoryIcon = (ImageView) findViewById(R.id.contact_item_category);

        deleteButton = (ImageView) findViewById(R.id.contact_item_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem();
            }
        });

        // Phone branch: sets up the type, identity and call-using spinners and shows only the
        // phone section.
        if (mimeType.matches("vnd.android.cursor.item/phone_v2")) {

            phoneTypeSpinner = (Spinner) findViewById(R.id.contact_item_phone_type);
            String selValue = contactData.getPhoneType();

            // With no stored type, Exchange mode takes the first type not used elsewhere and
            // writes its code to the record at once; if none remain the record keeps "-1". Other
            // modes default to "1".
            if (TextUtils.isEmpty(selValue)) {
                if (this.isExchange) {

                    contactData.setPhoneType("-1");
                    String[] mNameValues = getAvailablePhoneTypes();
                    if (mNameValues.length > 0) {

                        int ntype = ContactsUtil.getExchangePhoneType(this.fragment.getActivity(),
                                mNameValues[0]);


                        selValue = String.valueOf(ntype);

                        contactData.setPhoneType(String.valueOf(ntype));
                        phoneTypeSpinner.setSelection(0);
                    }

                } else
                    selValue = "1";

            }



            // Fetched again after the type was assigned, so the adapter lists the same filtered
            // choices the default was taken from.
            String[] mNameValues = getAvailablePhoneTypes();

            // The tag is set before the adapter and listener are attached, so it is still present
            // when the first selection callback arrives.
            phoneTypeSpinner.setTag(Boolean.TRUE);

            ArrayAdapter<String> phoneTypeAdapter = new ArrayAdapter<String>(
                    getContext(), android.R.layout.simple_spinner_item, mNameValues);

            phoneTypeAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            phoneTypeSpinner.setAdapter(phoneTypeAdapter);

            // The Exchange list is filtered, so positions do not equal type codes; the position is
            // found by looking up the label in the adapter.
            if (isExchange) {
                int position = phoneTypeAdapter
                        .getPosition(ContactsUtil.getExchangePhoneLabel(fragment
                                .getActivity(), selValue));
                phoneTypeSpinner.setSelection(position);
                customPhoneTypeField.setVisibility(View.GONE);
            } else {
                // Integer.valueOf throws NumberFormatException if the stored type is not numeric.
                // Type 0 means a custom label: the custom field shows it, and the spinner moves to
                // position getPhotoId().
                int nPosition = Integer.valueOf(selValue).intValue();

                if (!isExchange && nPosition == 0) {
                    customPhoneTypeField.setVisibility(View.VISIBLE);

                    customPhoneTypeField.setText(contactData.getPhoneLabel());



                    selValue = String.valueOf(contactData.getPhotoId());

                    nPosition = Integer.valueOf(selValue).intValue();
                    phoneTypeSpinner.setSelection(nPosition);
                } else
                    phoneTypeSpinner.setSelection(Integer.valueOf(selValue).intValue());

            }

            // The listener is attached only after the initial selection has been set.
            phoneTypeSpinner.setOnItemSelectedListener(this);

            phoneIdentitySpinner = (Spinner) findViewById(R.id.contact_item_phone_identity);

            // The identity and call-using columns hold entry text, mapped back to a position by
            // arrayIndexOf.
            int nPos = arrayIndexOf(R.array.phone_custom_identity, contactData.getData5());
            phoneIdentitySpinner.setTag(Boolean.TRUE);
            phoneIdentitySpinner.setSelection(nPos);
            phoneIdentitySpinner.setOnItemSelectedListener(this);

            callUsingSpinner = (Spinner) findViewById(R.id.contact_item_call_using);
            int nCallUsing = arrayIndexOf(R.array.phone_custom_call_using_type, contactData
                    .getData6());
            callUsingSpinner.setTag(Boolean.TRUE);
            callUsingSpinner.setSelection(nCallUsing);
            callUsingSpinner.setOnItemSelectedListener(this);

            // Only the phone section stays visible; the email, address and Exchange-address
            // sections are hidden.
            phoneField.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneField.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);


            addressFieldLayout.setVisibility(View.GONE);



            addressFieldLayout.setVisibility(View.GONE);


            addressField.setVisibility(View.GONE);
            exchangeAddressLayout.setVisibility(View.GONE);



            String phoneNumber = contactData.getPhoneNumber();

            if (!TextUtils.isEmpty(phoneNumber)) {

                // Numbers starting with "+" are normalized before display; others are shown as
                // stored. When the number is empty, the type column (getType) is shown if set.
                if (phoneNumber.startsWith("+"))
                    phoneNumber = PhoneUtil.normalizeNumber(phoneNumber);


                phoneField.setText(phoneNumber);
            } else {
                if (!TextUtils.isEmpty(contactData.getType())) {
                    phoneField.setText(contactData.getType());
                }

            }
            // The category icon marks the row as a phone entry.
            categoryIcon.setImageResource(R.drawable.category_phone);
        } else if (mimeType.matches("vnd.android.cursor.item/email_v2")) {

            // The custom email type field gets its watcher only in this branch, unlike the custom
            // phone type field, which gets one for every record.
            customEmailTypeField = (EditText) findViewById(R.id.contact_item_custom_emailtype);
            customEmailTypeField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_custom_emailtype));

            if (isExchange)
                customEmailTypeField.setVisibility(View.GONE);

            String selValue = contactData.getType();

            int nPosition = 0;

            emailTypeSpinner = (Spinner) findViewById(R.id.contact_item_email_type);
            if (TextUtils.isEmpty(selValue)) {
                // Mirrors the phone default: Exchange takes the code of the first free label, and
                // other modes use "1".
                if (this.isExchange) {

                    contactData.setEmailType("-1");
                    String[] mNameValues = getAvailableEmailTypes();
                    if (mNameValues.length > 0) {

                        int ntype = emailTypeIndex(this.fragment.getActivity(),
                                mNameValues[0]);

                        selValue = String.valueOf(ntype);

                        contactData.setEmailType(String.valueOf(ntype));
                    }

                } else
                    selValue = "1";

            }


            String[] mNameValues = getAvailableEmailTypes();

            emailTypeSpinner.setTag(Boolean.TRUE);



            ArrayAdapter<String> emailTypeAdapter = new ArrayAdapter<String>(
                    getContext(), android.R.layout.simple_spinner_item, mNameValues);

            emailTypeAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The adapter holds the filtered Exchange labels or the full non-Exchange list,
            // depending on the mode.
            emailTypeSpinner.setAdapter(emailTypeAdapter);

            // Type 0 outside Exchange mode is a custom label. It is shown in the custom field, and
            // the spinner moves to position getTimesContacted().
            if (!isExchange && Integer.valueOf(selValue).intValue() == 0) {
                customEmailTypeField.setVisibility(View.VISIBLE);
                customEmailTypeField.setText(contactData.getEmailLabel());

                selValue = String.valueOf(contactData.getTimesContacted());

                nPosition = Integer.valueOf(selValue).intValue();
                emailTypeSpinner.setSelection(nPosition);
            } else {
                // isExchange is tested first, so Exchange values are never parsed with
                // Integer.valueOf; the label from emailTypeLabel is then looked up in the adapter
                // to find its position.
                int position = emailTypeAdapter.getPosition(emailTypeLabel(this.fragment
                        .getActivity(), selValue));
                emailTypeSpinner.setSelection(position);
            }
            emailTypeSpinner.setOnItemSelectedListener(this);
            phoneField.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            // Only the email section is shown and filled with the stored address.
            emailLayout.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
            addressFieldLayout.setVisibility(View.GONE);
            addressField.setVisibility(View.GONE);
            exchangeAddressLayout.setVisibility(View.GONE);
            emailField.setText(contactData.getEmailAddress());
            categoryIcon.setImageResource(R.drawable.category_email);
        } else if (mimeType.matches("vnd.android.cursor.item/postal-address_v2")) {

            // Postal-address branch: same pattern as email, with the custom address type field and
            // the address type array.
            customAddressTypeField = (EditText) findViewById(R.id.contact_item_custom_addresstype);
            customAddressTypeField.addTextChangedListener(new ContactTextWatcher(R.id.contact_item_custom_addresstype));
            if (isExchange)
                customAddressTypeField.setVisibility(View.GONE);
            String selValue = contactData.getType();
            int nPosition = 0;
            addressTypeSpinner = (Spinner) findViewById(R.id.contact_item_address_type);



            if (TextUtils.isEmpty(selValue)) {
                if (this.isExchange) {

                    // Here selValue also becomes "-1", so if no free types remain,
                    // addressTypeLabel gets "-1" and returns "".
                    contactData.setType("-1");
                    selValue = "-1";
                    String[] mNameValues = getAvailableAddressTypes();
                    if (mNameValues.length > 0) {

                        int ntype = addressTypeIndex(this.fragment.getActivity(),
                                mNameValues[0]);

                        selValue = String.valueOf(ntype);

                        contactData.setType(String.valueOf(ntype));
                    }

                } else
                    selValue = "1";

            }




            String[] mNameValues = getAvailableAddressTypes();

            addressTypeSpinner.setTag(Boolean.TRUE);

            ArrayAdapter<String> addressTypeAdapter = new ArrayAdapter<String>(
                    getContext(), android.R.layout.simple_spinner_item, mNameValues);

            addressTypeAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addressTypeSpinner.setAdapter(addressTypeAdapter);

            // Type 0 outside Exchange mode is a custom label. It is shown in the custom field, and
            // the spinner moves to position getStarred().
            if (!isExchange && Integer.valueOf(selValue).intValue() == 0) {
                customAddressTypeField.setVisibility(View.VISIBLE);

                customAddressTypeField.setText(contactData.getLabel());


                selValue = String.valueOf(contactData.getStarred());

                nPosition = Integer.valueOf(selValue).intValue();
                addressTypeSpinner.setSelection(nPosition);
            } else {
                // The stored type number is turned into a label, and the label into the adapter
                // position.
                int position = addressTypeAdapter.getPosition(addressTypeLabel(
                        this.fragment.getActivity(), selValue));
                addressTypeSpinner.setSelection(position);
            }

            addressTypeSpinner.setOnItemSelectedListener(this);
            phoneField.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            // The single multi-line address field is shown; the five part fields below stay hidden
            // even though their container is visible.
            addressFieldLayout.setVisibility(View.VISIBLE);
            addressField.setVisibility(View.VISIBLE);

            exchangeCityField.setVisibility(View.GONE);
            exchangeStreetField.setVisibility(View.GONE);
            exchangePostalCodeField.setVisibility(View.GONE);
            exchangeCountryField.setVisibility(View.GONE);
            exchangeStateField.setVisibility(View.GONE);






            exchangeAddressLayout.setVisibility(View.VISIBLE);



            // Data1 holds the full address text that the visible field edits directly.
            addressField.setText(contactData.getData1());


            categoryIcon.setImageResource(R.drawable.category_address);


        }
        // From here on, the watchers write every edit into the record.
        loading = false;
    }

    // In Exchange mode, types already used by other entries of the contact are left out.
    private String[] getAvailablePhoneTypes() {
        String[] mNames;


        if (isExchange) {
            String[] mExcahngeNamesValues = getResources().getStringArray(
                    R.array.phone_exchange_custom_phone_type);

            ArrayList<String> mphoneTypeList = new ArrayList<String>();
            for (int i = 0; i < mExcahngeNamesValues.length; i++) {
                mphoneTypeList.add(mExcahngeNamesValues[i]);
            }


            // Deleted records are removed from the list returned by getDataItems before the used
            // types are collected.
            List<RecordWrapper> mRecordItems = fragment.getDataItems();
            List<RecordWrapper> mDeletedItems = fragment.getDeletedItems();

            for (RecordWrapper r : mDeletedItems)
                mRecordItems.remove(r);

            for (RecordWrapper record : mRecordItems) {

                if (!record.getMimeType().matches("vnd.android.cursor.item/phone_v2")) {
                    continue;
                }


                // This row's own record is skipped, so its current type stays selectable. For
                // example, with Home, Work and Mobile, and another phone using Work, the list
                // becomes Home and Mobile.
                if (!this.contactData.equals(record)) {

                    String selValue = record.getPhoneType();

                    // List.remove drops only the first equal label; a label that is not listed
                    // removes nothing.
                    mphoneTypeList.remove(ContactsUtil.getExchangePhoneLabel(this.fragment
                            .getActivity(), selValue));
                }
            }

            mNames = mphoneTypeList.toArray(new String[0]);

        } else {
            // The full list is used unfiltered, so a spinner position equals the stored type
            // number.
            mNames = getResources().getStringArray(
                    R.array.phone_custom_phone_type);

        }
        return mNames;
    }

    private String[] getAvailableEmailTypes() {
        String[] mNames;


        if (isExchange) {
            String[] mExchangeNamesValues = getResources().getStringArray(
                    R.array.custom_exchange_email_type);

            ArrayList<String> emailTypeList = new ArrayList<String>();
            for (int i = 0; i < mExchangeNamesValues.length; i++) {
                emailTypeList.add(mExchangeNamesValues[i]);
            }


            List<RecordWrapper> mRecordItems = fragment.getDataItems();
            List<RecordWrapper> mDeletedItems = fragment.getDeletedItems();

            for (RecordWrapper r : mDeletedItems)
                mRecordItems.remove(r);

            for (RecordWrapper record : mRecordItems) {

                if (!record.getMimeType().matches("vnd.android.cursor.item/email_v2")) {
                    continue;
                }


                if (!this.contactData.equals(record)) {

                    String selValue = record.getType();

                    // Labels come from emailTypeLabel, so another record with an empty or
                    // non-numeric type removes the first email label.
                    emailTypeList.remove(emailTypeLabel(this.fragment.getActivity(), selValue));
                }
            }

            mNames = emailTypeList.toArray(new String[0]);


        } else {
            mNames = getResources().getStringArray(
                    R.array.custom_email_type);


        }
        return mNames;
    }



    private String[] getAvailableAddressTypes() {
        String[] mNames;


        if (isExchange) {
            String[] mExchangeNamesValues = getResources().getStringArray(
                    R.array.custom_address_type);

            ArrayList<String> addressTypeList = new ArrayList<String>();
            for (int i = 0; i < mExchangeNamesValues.length; i++) {
                addressTypeList.add(mExchangeNamesValues[i]);
            }


            List<RecordWrapper> mRecordItems = fragment.getDataItems();
            List<RecordWrapper> mDeletedItems = fragment.getDeletedItems();

            for (RecordWrapper r : mDeletedItems)
                mRecordItems.remove(r);

            for (RecordWrapper record : mRecordItems) {

                if (!record.getMimeType().matches("vnd.android.cursor.item/postal-address_v2")) {
                    continue;
                }


                if (!this.contactData.equals(record)) {

                    String selValue = record.getType();

                    // Labels come from addressTypeLabel, which throws NumberFormatException if
                    // another address record's type is not numeric.
                    addressTypeList.remove(addressTypeLabel(this.fragment.getActivity(), selValue));
                }
            }

            mNames = addressTypeList.toArray(new String[0]);


        } else {
            // Outside Exchange mode the full address array is returned, the same one Exchange mode
            // filters.
            mNames = getResources().getStringArray(
                    R.array.custom_address_type);


        }
        return mNames;
    }






    /**
     * Rebuilds the multi-line address from its parts, with each line ending in "\r\n". For
     * example, city "A", region "B" and postal code "C" give the line
     * "A, B C".
     */
    private void composeAddress() {
        // Parts map as set by the watchers: data4 street, data7 city, region state, data9 postal
        // code, data10 country. Street and country each get a line of their own.
        StringBuffer address = new StringBuffer();

        if (!TextUtils.isEmpty(contactData.getData4())) {
            address.append(contactData.getData4());
            address.append("\r\n");
        }

        if (!TextUtils.isEmpty(contactData.getData7())
                || !TextUtils.isEmpty(contactData.getRegion())
                || !TextUtils.isEmpty(contactData.getData9())) {
            String s = new String();


            if (!TextUtils.isEmpty(contactData.getData7()))
                s = (contactData.getData7() + ", ");

            if (!TextUtils.isEmpty(contactData.getRegion()))
                s += (contactData.getRegion() + " ");

            s += contactData.getData9();

            address.append(s);
            address.append("\r\n");
        }

        if (!TextUtils.isEmpty(contactData.getData10())) {
            address.append(contactData.getData10());
            address.append("\r\n");
        }

        contactData.getData1();



        // An empty result leaves data1 unchanged, so clearing every part keeps the previous full
        // address.
        if (!TextUtils.isEmpty(address))
            contactData.setData1(address.toString());


    }

    /**
     * Returns the live record, so the caller sees every edit made through this row.
     */
    public RecordWrapper getContactData() {
        return contactData;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean getNeedsFocus() {
        return this.needsFocus;
    }

    // A TRUE tag marks the initial selection, which does not mark the contact dirty.
    public void onItemSelected(AdapterView<?> adapterView, View arg1, int pos, long id) {



        // Dispatches on the spinner's view id; an unknown id returns without marking the fragment
        // dirty.
        switch (adapterView.getId()) {





            case R.id.contact_item_address_type:



                // In Exchange mode the code is the label's index in the full address array, so a
                // label taken from the filtered list still maps to its original code.
                if (isExchange) {

                    String selValue = addressTypeSpinner
                            .getSelectedItem().toString();


                    int addressTypeInt = (int) addressTypeIndex(this.fragment.getActivity(), selValue);
                    contactData.setType(String.valueOf(addressTypeInt));
                } else {

                    // Outside Exchange mode, the position equal to getStarred() is stored as
                    // type "0" and shows the custom label field. Any other position is stored as
                    // it is. For example, with getStarred() at 5, picking 5 stores "0" and
                    // picking 2 stores "2".
                    int index = Integer.valueOf(String.valueOf(contactData.getStarred())).intValue();
                    customAddressTypeField.setVisibility((index == pos ? View.VISIBLE
                            : View.GONE));
                    contactData
                            .setType(pos == index ? String.valueOf(0) : String
                                    .valueOf(pos));
                }



                // The check comes after the type has been written, so the first tagged callback
                // still stores the type; it only skips setDirty.
                if (adapterView != null && adapterView.getTag() != null
                        && (((Boolean) adapterView.getTag()).booleanValue())) {
                    adapterView.setTag(null);
                    return;
                }

                break;
            case R.id.contact_item_phone_type:

                // Exchange mode stores the type code found from the selected label; otherwise the
                // position equal to getPhotoId() is stored as type "0" and any other as it is.
                if (isExchange) {

                    String selValue = phoneTypeSpinner
                            .getSelectedItem().toString();


                    int phoneTypeInt = ContactsUtil.getExchangePhoneType(this.fragment.getActivity(), selValue);
                    contactData.setPhoneType(String.valueOf(phoneTypeInt));
                } else {

                    // For example, with getPhotoId() at 3, picking 3 stores "0" and shows the
                    // custom field, and picking 1 stores "1" and hides it.
                    int index = contactData.getPhotoId();
                    customPhoneTypeField.setVisibility((index == pos ? View.VISIBLE
                            : View.GONE));
                    contactData
                            .setPhoneType(pos == index ? String.valueOf(0) : String
                                    .valueOf(pos));
                }



                if (adapterView != null && adapterView.getTag() != null
                        && (((Boolean) adapterView.getTag()).booleanValue())) {
                    adapterView.setTag(null);
                    return;
                }

                break;
            // Stores the entry text, not the position; for example, picking position 2 stores the
            // third entry of the identity array, or null if the array is shorter.
            case R.id.contact_item_phone_identity:

                String value = arrayItem(R.array.phone_custom_identity, pos);
                contactData.setData5(value);

                if (adapterView.getTag() != null && ((Boolean) adapterView.getTag()).booleanValue()) {
                    adapterView.setTag(null);

                    return;
                }


                break;
            // The same text-storing rule applies to the call-using column.
            case R.id.contact_item_call_using:
                value = arrayItem(R.array.phone_custom_call_using_type, pos);
                contactData.setData6(value);

                if (adapterView.getTag() != null && ((Boolean) adapterView.getTag()).booleanValue()) {
                    adapterView.setTag(null);

                    return;
                }


                break;
            case R.id.contact_item_email_type:

                // Exchange mode stores the label's index in the full Exchange email array, or -1
                // if the label is absent.
                if (isExchange) {

                    String selValue = emailTypeSpinner
                            .getSelectedItem().toString();


                    int emailTypeInt = emailTypeIndex(this.fragment.getActivity(), selValue);
                    contactData.setEmailType(String.valueOf(emailTypeInt));
                } else {
                    // For example, with getTimesContacted() at 4, picking 4 stores "0" and shows
                    // the custom field, and picking 2 stores "2".
                    int index = Integer.valueOf(String.valueOf(contactData.getTimesContacted())).intValue();
                    customEmailTypeField.setVisibility((index == pos ? View.VISIBLE
                            : View.GONE));

                    contactData
                            .setEmailType(pos == index ? String.valueOf(0) : String
                                    .valueOf(pos));
                }


                if (adapterView != null && adapterView.getTag() != null
                        && (((Boolean) adapterView.getTag()).booleanValue())) {
                    adapterView.setTag(null);
                    return;
                }

                break;
            default:
                return;
        }

        // Reached only through a break, that is, for a recognised spinner after its initial tagged
        // callback has passed.
        this.fragment.setDirty(true);







    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    public void setNeedsFocus(boolean flag) {
        this.needsFocus = flag;


    }

    /**
     * One watcher per field, keyed by view id; only afterTextChanged does any work.
     */
    class ContactTextWatcher implements TextWatcher {

        private final int fieldId;

        ContactTextWatcher(int fId) {
            fieldId = fId;
        }

        public void afterTextChanged(Editable s) {
            // This runs even while loading, and every watcher drives the same delete button, so
            // the field edited last decides its visibility.
            deleteButton.setVisibility((s.toString().length() > 0 ? View.VISIBLE : View.GONE));
            if (loading)
                return;
            switch (fieldId) {
                case R.id.contact_item_phone:
                    // The text is stored here exactly as typed; the processed form goes to
                    // the normalized-number column below.
                    contactData.setData1(s.toString());
                    String phoneNumber = s.toString();
                    // A number containing a separator, as ConferenceDialHelper detects it, is kept
                    // as typed; any other number is normalized and then formatted by
                    // E164NumberUtils.
                    String normalizedPhone = (new ConferenceDialHelper()).containsSeparator(s.toString()) ?
                            phoneNumber : E164NumberUtils.formatNumber(E164NumberUtils.normalizeNumber(s.toString()));

                    // If the result contains a separator, parentheses, spaces and hyphens are
                    // removed and the other characters are kept.
                    if (ConferenceDialHelper.getInstance().containsSeparator(normalizedPhone)
                            && !TextUtils.isEmpty(normalizedPhone)) {
                        normalizedPhone = normalizedPhone.replace("(", "").replace(")", "")
                                .replace(" ", "").replace("-", "");
                    }

                    contactData.setNormalizedNumber(normalizedPhone);
                    break;

                case R.id.contact_item_address:

                    contactData.setData1(s.toString());
                    break;

                // Each part change stores its column and then rebuilds data1 through
                // composeAddress, keeping the full text in step with the parts.
                case R.id.contact_item_exchange_street:

                    contactData.setData4(s.toString());

                    composeAddress();

                    break;
                case R.id.contact_item_exchange_city:

                    contactData.setData7(s.toString());

                    composeAddress();
                    break;
                case R.id.contact_item_exchange_state:

                    contactData.setRegion(s.toString());
                    composeAddress();

                    break;
                case R.id.contact_item_exchange_postal_code:
                    contactData.setData9(s.toString());
                    composeAddress();

                    break;
                case R.id.contact_item_exchange_country:
                    contactData.setData10(s.toString());
                    composeAddress();

                    break;
                // The custom email, phone and address types all write the label column (setLabel); a
                // single item shows only one of these fields.
                case R.id.contact_item_custom_addresstype:
                    contactData.setLabel(s.toString());
                    break;
                case R.id.contact_item_custom_emailtype:
                    contactData.setLabel(s.toString());
                    break;
                // The email text goes to the email address column unchanged.
                case R.id.contact_item_email:
                    contactData.setEmailAddress(s.toString());
                    break;
                case R.id.contact_item_custom_phonetype:
                    contactData.setLabel(s.toString());
                    break;
                default:
                    return;
            }

            // Only the fields matched above mark the contact dirty; the default branch returns
            // first.
            fragment.setDirty(true);

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }




}
