/*
 * Drives a contacts RecyclerView list in one of two modes, chosen by
 * ContactsListFragment.isDefaultRequest(). In the default mode, tapping a row picks one of the
 * contact's phone numbers; the number is either queued as pending or validated and sent to the
 * server as an extension number through AddBcCallExtNumberHandler. In the other mode, tapping
 * toggles the contact in a block selection, capped by the account's remaining block quota.
 * Selections live in static lists shared by every instance, and the constructor clears them only
 * when asked. Rows are bound from the shared dataSource cursor after moveTo, or from a cursor
 * passed as a payload; onCreateViewHolder must run before binding because photo loading uses the
 * parent view it stores.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AddBcCallExtNumberHandler;
import com.sydera.myids.ui.setting.blocklist.ContactCallback;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.calllog.adapter.ContactListAdapter2;
import app.calllog.adapter.ContactPhotoLoader;
import app.country.CountryInfo;
import app.contact.BlockedContact;
import app.contact.ContactExtension;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.NativeContacts;
import app.contact.PhoneNumberEntry;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.ui.callbacks.ContactCursor;
import app.ui.callbacks.OnItemActionListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the list of contacts.
 *
 */
public class BlockContactsAdapter extends ContactListAdapter2 {


    /**
     * Raw contact ids chosen for blocking. The list is static, so the selection survives
     * re-creating the adapter and is shared by all instances until a constructor with clearLists
     * clears it in non-default mode.
     */
    public static ArrayList<Long> blockedIds = new ArrayList<>();
    /**
     * Normalized numbers of blocked contacts; this class only removes entries from it, through
     * unblockContact.
     */
    public static ArrayList<String> blockedNumbers = new ArrayList<>();
    /**
     * Selection state for the default (number-picking) mode. A constructor running in that mode
     * with clearLists clears it together with selectedNumbers, pendingNumbers and pendingIds.
     */
    public static ArrayList<Long> selectedIds = new ArrayList<>();
    public static ArrayList<String> selectedNumbers = new ArrayList<>();
    /**
     * Numbers picked while ContactsListFragment.isDialerActivity() is true; they are only queued
     * here and are neither validated nor sent.
     */
    public static ArrayList<String> pendingNumbers = new ArrayList<>();
    public static ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * Must be set through setBlockList before a block toggle in non-default mode reaches
     * callback.onResult().
     */
    private ContactCallback callback;
    private final String TAG = "ContactsContentBCAdapter";
    private final boolean sortByLastName;
    /**
     * When true, the last row shows a footer with the total contact count.
     */
    private boolean selectingMode;
    private Identity settings;
    private Activity activity;
    /**
     * Remaining block quota, read once at construction. toggleBlock refuses a new block when
     * blockedIds already holds this many ids; for example, quota 3 with 3 ids selected shows the
     * block_list_size toast instead.
     */
    private int maxBlockSize;
    /**
     * Captured in onCreateViewHolder; bindContact uses its context to draw native contact icons,
     * so binding needs a view holder to have been created first.
     */
    private ViewGroup parentView;
    private ContactViewHolder viewHolder;

    public BlockContactsAdapter(ContentContainer dataSource, OnItemActionListener itemActionListener, boolean isSelectingContacts,
            Identity settings, Activity activity, boolean clearLists) {
        super(dataSource, itemActionListener);
        selectingMode = false;
        // Only one group of lists is reset. Non-default mode clears the block selection, default
        // mode clears the picking lists, and the other group keeps its contents.
        if (!ContactsListFragment.isDefaultRequest()) {
            if (clearLists) {
                blockedIds.clear();
                ContactsListFragment.firstState = false;
            }
        } else {
            if (clearLists) {
                selectedIds.clear();
                selectedNumbers.clear();
                pendingNumbers.clear();
                pendingIds.clear();
                ContactsListFragment.firstState = false;
            }
        }
        // Name order follows the identity's display-order setting; when this is true,
        // getDisplayName prefers the alternate name.
        sortByLastName = settings.getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue();
        selectingMode = isSelectingContacts;
        this.settings = settings;
        this.activity = activity;
        // Because this value is captured here, later quota changes reach toggleBlock only through
        // the separate getRemainingQuota check after a toggle.
        maxBlockSize = BlockedNumbers.getRemainingQuota(settings.getRowId());
    }

    /**
     * Flips rawId in blockedIds and returns the new checkbox state. It returns true only when the
     * id was added, and false when the id was removed, refused by the quota, rejected, or not
     * found.
     */
    private boolean toggleBlock(long rawId) {
        boolean checkbox = false;

        //check already containing the contact,if yes,unblock it
        GenericContact contact = GenericContact.ofAccount(settings.getRowId());

        try {
            // If the raw id is not found nothing happens and false is returned, but the finally
            // block still closes the contact.
            if (contact.moveToRawId(rawId)) {
                BlockedContact blockedContact = new BlockedContact();
                // A contact is toggled only when isFavorite() is true and not all of its numbers
                // are already blocked. Otherwise the else branch shows a toast, and isFavorite()
                // being false is reported as the contact having no phone numbers.
                if (contact.isFavorite() &&
                        !blockedContact.allNumbersBlocked(contact.getContactId(), settings.getRowId())) {
                    // rawId is a long, so contains and remove box it to Long and match by value.
                    // remove(int) is not chosen because a long does not narrow to int implicitly.
                    if (blockedIds.contains(rawId)) {
                        blockedIds.remove(rawId);
                        //remove the contact's numbers from the blocked list
                        unblockContact(rawId);
                    } else {
                        if (maxBlockSize > blockedIds.size()) {
                            //select the contact for blocking
                            blockedIds.add(rawId);
                            checkbox = true;
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.block_list_size), Toast.LENGTH_LONG).show();
                        }
                        SecureLog.info(TAG, "BlockContact size :" + blockedIds.size());
                    }

                    // In non-default mode, the menu refresh and the callback happen only while the
                    // stored quota is above zero. This step relies on setBlockList having been
                    // called; any exception here is logged by the catch below, and the current
                    // checkbox value is returned.
                    if (ContactsListFragment.isDefaultRequest()) {
                        activity.invalidateOptionsMenu();
                    } else {
                        if (BlockedNumbers.getRemainingQuota(settings.getRowId()) > 0) {
                            activity.invalidateOptionsMenu();
                            callback.onResult();
                        }
                    }
                } else {
                    Toast toast;
                    if (!contact.isFavorite()) {
                        toast = Toast.makeText(activity, R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(activity, R.string.contact_already_blocked_msg, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "toggleBlock() - exception: " + e.getMessage());
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
        return checkbox;
    }

    /**
     * Opens the contact for rawId and hands off to pickPhoneNumber when isFavorite() is true;
     * otherwise it shows a no-phone-numbers toast. The contact is closed in the finally block on
     * every path.
     */
    private void selectContactNumber(long rawId, View view) {
        //fetch user phone num based on contact id
        SecureLog.info(TAG, "Selecting contact number based on contact ID");
        GenericContact contact = GenericContact.ofAccount(settings.getRowId());

        try {
            if (contact.moveToRawId(rawId)) {
                if (contact.isFavorite()) {
                    pickPhoneNumber(view, rawId);
                } else {
                    SecureLog.info(TAG, "There is no number for the selected contact");
                    Toast toast = Toast.makeText(activity, R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        } catch (Exception e) {
            // the contact is closed in the finally block
            SecureLog.error(TAG, "selectContactNumber() - exception: " + e.getMessage());
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
    }

    /**
     * Fills one row from a cursor that must already point at the row for position; it is shared by
     * both onBindViewHolder overloads.
     */
    private void bindContact(final ContactViewHolder holder, final ContactCursor contact, final int position) {

        String subTitle = getDisplayName(contact);
        String name = subTitle;
        // Strips the text "null" left by missing name parts, so "null, Jane" becomes "Jane" and
        // "Doe, null" becomes "Doe". The cleaned name is then written back through setIconPath and
        // updateById, keyed by getModifiedAt().
        if (!TextUtils.isEmpty(name) && name.contains("null")) {
            name = name.replace("null, ", "").replace(", null", "").replace("null", "");
            if (contact != null) {
                contact.setIconPath(name);
                contact.updateById(contact.getModifiedAt());
            }
        }
        // An empty name falls back to the best display name of the raw contact looked up by
        // getModifiedAt() in the current account, and after that to the No_name_contact string.
        if (TextUtils.isEmpty(name)) {
            GenericContact c = GenericContact.ofCurrentAccount();
            try {
                if (c.moveToRawId(contact.getModifiedAt())) {
                    name = ContactsUtil.getBestDisplayName(c);
                }
            } finally {
                c.close();
            }
            if (TextUtils.isEmpty(name)) {
                name = holder.itemView.getContext().getString(R.string.No_name_contact);
            }
        }
        // Values copied to the holder here feed the photo, favourite and checkbox logic further
        // down.
        holder.photoId = contact.getImageUrl();
        holder.contactType = contact.getColumnIndex();
        holder.isFavourite = contact.isSynced();
        holder.isSelectable = contact.hasPhone();
        holder.isChecked = contact.isDirty();
        // The footer appears only in selecting mode and only on the last row. For example, 12 rows
        // give "12 " followed by contacts_screen_title, while a single row uses contact_text.
        if (selectingMode) {
            if (position == dataSource.count() - 1) { // for last contact of list we add layout
                holder.countLayout.setVisibility(View.VISIBLE);
                String suffix = dataSource.count() > 1 ? holder.itemView.getContext().getString(R.string.contacts_screen_title) : holder.itemView.getContext().getString(R.string.contact_text);
                holder.countText.setText(dataSource.count() + " " + suffix);
            } else {
                holder.countLayout.setVisibility(View.GONE);
            }
        } else {
            holder.countLayout.setVisibility(View.GONE);
        }
        if (holder.nameView != null) {
            holder.nameView.setText(name);
        }
        if (holder.checkBox != null) {
            //Hide the checkbox for contacts without a phone number and when picking numbers
            int visibility = contact == null || !contact.hasPhone() || ContactsListFragment.isDefaultRequest() ? View.GONE : View.VISIBLE;
            // Picking mode hides every checkbox, so only non-default mode lets a tap toggle a
            // block.
            holder.checkBox.setVisibility(visibility);

        }
        //Load a photo for this contact.
        try {
            if (holder.photoView != null) {

                // With the native contact source, the icon is drawn by CallUtil, which is told
                // whether dataSource is NativeContacts; other sources load the photo by photoId.
                // Errors are only logged, so a failed photo does not stop the rest of the binding.
                if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Native.getCode()) {
                    CallUtil.setContactIconFromFields(parentView.getContext(), holder.photoId, name, holder.contactType, holder.photoView, dataSource instanceof NativeContacts);
                } else {
                    ContactPhotoLoader.setContactPhoto(holder.photoView, holder.photoId);

                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getView() - exception: " + e.getMessage());
        }

        //Show the favourite marker
        if (holder.favouriteView != null) {
            int visibility = holder.isFavourite ? View.VISIBLE : View.INVISIBLE;
            holder.favouriteView.setVisibility(visibility);
        }

        // A new listener is set on every bind, replacing the previous one, so it acts on this
        // holder's current contactId.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContactsListFragment.isDefaultRequest()) {
                    selectContactNumber(holder.contactId, v);
                } else {
                    if (holder != null && holder.checkBox != null && holder.checkBox.getVisibility() == View.VISIBLE) {
                        // The box is flipped first for immediate feedback, then replaced by
                        // toggleBlock's result. A block refused by the quota or rejected therefore
                        // ends unchecked.
                        boolean isChecked = !holder.checkBox.isChecked();
                        holder.checkBox.setChecked(isChecked);
                        isChecked = toggleBlock(holder.contactId);
                        holder.checkBox.setChecked(isChecked);
                    } else {
                        return;
                    }
                }

            }

        });
        //Checks the box if the contact id is in the current selection list
        if (ContactsListFragment.isDefaultRequest() ||
           (holder != null && holder.checkBox != null && holder.checkBox.getVisibility() == View.VISIBLE)) {
            // Restores the check state after the row is recycled. Picking mode reads selectedIds,
            // while block mode reads blockedIds and does so only when the box is visible.
            holder.checkBox.setChecked(ContactsListFragment.isDefaultRequest() ? selectedIds.contains(holder.contactId) : blockedIds.contains(holder.contactId));
        }
    }

    /**
     * Returns true when the number, with every '+' removed, equals (ignoring case) an item of the
     * identity's stored extension list, which Gson parses from JSON. For example, "+4930123"
     * matches a stored "4930123". A null or empty list returns false.
     */
    private boolean isDuplicateExtension(String sentIteam) {
        Gson gson;
        String extensionNumber = settings.getExtensionsSequentialNumbers();
        Type type = new TypeToken<List<ContactExtension>>() {
        }.getType();
        gson = new Gson();
        List<ContactExtension> extensionList = gson.fromJson(extensionNumber, type);
        if (extensionList != null && extensionList.size() > 0) {
            if (sentIteam.contains("+")) {
                sentIteam = sentIteam.replace("+", "");
            }

            if (extensionList != null) {
                JSONArray extensionArray = toItemJsonArray(extensionList);
                if (extensionArray != null) {
                    // Items pass through toItemJsonArray, so each entry is read back under the
                    // "iteam" key; if reading an entry fails, currentIteam stays empty for that
                    // comparison.
                    for (int i = 0; i < extensionArray.length(); i++) {
                        String currentIteam = "";
                        try {
                            currentIteam = extensionArray.getJSONObject(i).getString("iteam");
                            if (currentIteam.contains("+")) {
                                currentIteam = currentIteam.replace("+", "");
                            }
                            SecureLog.info(TAG, "Extension list number: " + currentIteam);
                            SecureLog.info(TAG, "Adding new number: " + sentIteam);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (currentIteam.equalsIgnoreCase(sentIteam)) {
                            SecureLog.info(TAG, "Extension number is already added");
                            return true;
                        } else {
                            SecureLog.info(TAG, "Extension number is not added");
                        }

                    }

                }
            }


        }
        return false;
    }

    /**
     * Shows a cancelable dialog listing the phones. The dialog and its adapter are built on
     * MyIDsApplication.getCurrentActivity(), not on the stored activity.
     */
    private void showNumberPicker(ArrayList<PhoneNumberEntry> phones) {
        final Dialog dialog = new Dialog(MyIDsApplication.getCurrentActivity());

        LayoutInflater li = MyIDsApplication.getCurrentActivity().getLayoutInflater();
        View dialogView = li.inflate(R.layout.custom_phone_numbers_list_alertdialog, null);

        ListView listView = (ListView) dialogView.findViewById(R.id.custom_list);
        PhoneNumberAdapter adapter = new PhoneNumberAdapter(MyIDsApplication.getCurrentActivity(), 0, 0, phones);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapter,
                    View view,
                    int position,
                    long id) {

                // Get the Item from ListView
                PhoneNumberEntry item = (PhoneNumberEntry) adapter.getItemAtPosition(position);
                String selectedNumber = item.getNumber();
                SecureLog.info(TAG, "User selected PhoneNumber: " + selectedNumber);
                dialog.dismiss();
                // Uses the same routing as the single-number path in pickPhoneNumber: outside the
                // dialer the number is recorded and validated for sending, inside the dialer it is
                // only queued.
                if (!ContactsListFragment.isDialerActivity()) {
                    selectedNumbers.add(selectedNumber);
                    addExtensionNumber(item.getNumber());
                } else {
                    pendingNumbers.add(selectedNumber);
                }
                activity.invalidateOptionsMenu();
            }
        });
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.show();

    }


    /**
     * Returns getSubtitle(), or getBody() when last-name order is set and getBody() is not empty.
     */
    private String getDisplayName(ContactCursor contact) {
        String subTitle = contact.getSubtitle();
        if (sortByLastName) {
            String alternateSubtitle = contact.getBody();
            if (!TextUtils.isEmpty(alternateSubtitle)) {
                subTitle = alternateSubtitle;
            }
        }
        return subTitle;
    }

    /**
     * Builds an object with the keys "position" and "iteam". It returns null if put throws, and
     * toPositionJsonArray then stores that null as an element.
     */
    private JSONObject toPositionJson(ContactExtension obj) {

        JSONObject categoryObject = new JSONObject();
        try {
            categoryObject.put("position", obj.getPosition());
            categoryObject.put("iteam", obj.getItem());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return categoryObject;
    }


    /**
     * Like toPositionJson but with only the "iteam" key, which is the key isDuplicateExtension
     * reads.
     */
    private JSONObject toItemJson(ContactExtension obj) {

        JSONObject categoryObject = new JSONObject();
        try {
            categoryObject.put("iteam", obj.getItem());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return categoryObject;
    }

    private JSONArray toPositionJsonArray(List<ContactExtension> listOfObj) {

        final JSONArray array = new JSONArray();
        for (ContactExtension obj : listOfObj) {
            array.put(toPositionJson(obj));
        }
        return array;
    }

    /**
     * Any exception during conversion stops the loop and is logged; the entries converted so far
     * are still returned.
     */
    private JSONArray toItemJsonArray(List<ContactExtension> listOfObj) {

        final JSONArray array = new JSONArray();
        try {
            for (ContactExtension obj : listOfObj) {
                array.put(toItemJson(obj));
            }
        } catch (Exception e) {
            SecureLog.info(TAG, e.getMessage() + "");
        }

        return array;
    }

    /**
     * Loads the call-handling numbers for rawId. A null or empty result does nothing, a single
     * number is used directly, and several numbers open the picker.
     */
    private void pickPhoneNumber(View view, long rawId) {
        final ArrayList<PhoneNumberEntry> phones = ViewUtil.getCallHandlingContacts(MyIDsApplication.getCurrentActivity(), rawId, settings);
        if (phones != null && phones.size() > 0) {
            // Contacts contains only one  phone number
            if (phones.size() == 1) {
                String phoneNumber = phones.get(0).getNumber();
                SecureLog.info(TAG, "Selected contact contains only single phone Number");
                SecureLog.info(TAG, "Selected PhoneNumber: " + phoneNumber + " && from the contact ID is: " + rawId);

                if (!ContactsListFragment.isDialerActivity()) {
                    selectedNumbers.add(phoneNumber);
                    addExtensionNumber(phoneNumber);
                } else {
                    pendingNumbers.add(phoneNumber);
                }
                activity.invalidateOptionsMenu();
            } else {
                //if Contact contains multiple phone numbers
                SecureLog.info(TAG, "Selected contact has multiple phone numbers, use should selcted any of one from the list");
                showNumberPicker(phones);

            }
        }
    }

    /**
     * moveTo positions the shared dataSource, which is itself cast to ContactCursor, so
     * bindContact reads the row at position. If moveTo fails, the row keeps only what super bound.
     */
    @Override
    public void onBindViewHolder(app.calllog.adapter.ContactViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (dataSource.moveTo(position)) {
            bindContact((ContactViewHolder) holder, (ContactCursor) dataSource, position);
        }
    }

    @Override
    public app.calllog.adapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for the icon context used in bindContact; the most recent parent replaces any
        // earlier one.
        parentView = parent;


        LinearLayout l = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_display_layout, parent, false);
        ContactViewHolder holder = new ContactViewHolder(l);
        // Tagging the content layout with its holder makes the holder reachable from that view.
        holder.contentLayout.setTag(holder);

        return holder;
    }

    @Override
    public void setBlockList(ContactCallback mCallback) {
        callback = mCallback;
    }


    /**
     * Sends the number, together with the identity number, the passed device number and the SIP
     * password, through AddBcCallExtNumberHandler. Nothing is sent for a null or blank number, and
     * without a network connection a toast is shown instead.
     */
    public void sendExtensionRequest(String blockedIteamToServer, String deviceIteamToServer) {
        String _identity = settings.getNumber();
        String _registeredIdentity = deviceIteamToServer;
        String _password = settings.getSipPassword();
        final String blockedIteam = blockedIteamToServer;
        // Nothing to send for an empty number
        if (blockedIteam == null || blockedIteam.trim().length() <= 0) {
            return;
        }
        if (Utils.isNetworkAvailable()) {
            AddBcCallExtNumberHandler.start(_identity, _registeredIdentity, _password, blockedIteam);
        } else {
            Toast.makeText(activity, R.string.setting_network_unreachable, Toast.LENGTH_SHORT).show();
            SecureLog.info(TAG, "There is no network connection , please check n/w connection");
        }
    }

    /**
     * Partial rebinds take the cursor from the first payload instead of repositioning dataSource;
     * null or empty payloads leave the row as super bound it.
     */
    @Override
    public void onBindViewHolder(app.calllog.adapter.ContactViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (payloads != null && payloads.size() > 0) {
            ContactCursor contact = (ContactCursor) payloads.get(0);
            if (dataSource != null) {
                bindContact((ContactViewHolder) holder, contact, position);
            }
        }

    }


    /**
     * Removes each of the contact's numbers, normalized with BlockedContact.normalizeNumber, from
     * blockedNumbers. ArrayList.remove(Object) drops only the first equal entry for each number.
     */
    public void unblockContact(long rawId) {
        ArrayList<PhoneNumberEntry> phones = ViewUtil.getContactPhones(MyIDsApplication.getContext(), rawId);
        if (phones != null && phones.size() > 0) {
            if (phones != null && phones.size() > 0) {
                for (PhoneNumberEntry phone : phones) {
                    String number = phone.getNumber();
                    number = BlockedContact.normalizeNumber(number);
                    blockedNumbers.remove(number);
                }
            }
        }
        return;
    }

    /**
     * Validates a picked number with checks applied in order and shows one toast for the first
     * check that fails. Only a number that passes every check is sent with sendExtensionRequest,
     * and that path returns before any toast.
     */
    public void addExtensionNumber(String selectedNumber) {
        String deviceIteamString = E164NumberUtils.normalizeNumber(selectedNumber);
        // Builds the bare country prefix; for example, calling code 44 gives "+44", so a number
        // that is only this prefix is rejected.
        String callingCodeString = String.format("+%d", CountryInfo.getCallingCode(E164NumberUtils.getDeviceCountryCode()));
        String meString = MyIDsApplication.getSettingsStore().getDeviceNumber();
        Toast toast;

        if (!E164NumberUtils.isDialable(deviceIteamString)
                || deviceIteamString.equalsIgnoreCase(callingCodeString)
                || deviceIteamString.contains("*")
                || deviceIteamString.contains("#")) {
            toast = Toast.makeText(activity, R.string.not_a_valid_phone_number, Toast.LENGTH_SHORT);
        } else {
            // contains already covers equality, so any number that includes the device number is
            // rejected here, and the next branch does the same for the identity number.
            if (deviceIteamString.contains(meString) || deviceIteamString.equals(meString)) {
                toast = Toast.makeText(activity, R.string.callhandling_same_device_number, Toast.LENGTH_SHORT);
            } else if (deviceIteamString.contains(settings.getNumber()) || deviceIteamString.equals(settings.getNumber())) {
                toast = Toast.makeText(activity, String.format(activity.getResources().getString(R.string.extension_same_identity_number), activity.getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT);
            } else if (isDuplicateExtension(deviceIteamString)) {
                SecureLog.info(TAG, "This is duplicate number we are not allowing to add in list");
                toast = Toast.makeText(activity, R.string.extension_duplicate_num_adding, Toast.LENGTH_SHORT);
            } else {
                SecureLog.info(TAG, "This is new number add into list");
                sendExtensionRequest(deviceIteamString, meString);
                return;
            }

        }
        toast.show();
    }


    /**
     * The row count comes straight from dataSource.count(), which matches the footer count shown
     * in bindContact.
     */
    @Override
    public int getItemCount() {
        return dataSource.count();
    }

    /**
     * Inflates a new row on every call, ignoring convertView, and shows the label followed by "-
     * " and the number.
     */
    public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberEntry> {
        public PhoneNumberAdapter(Context context, int resource, int textViewResourceId, List<PhoneNumberEntry> objects) {
            super(context, resource, textViewResourceId, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneNumberEntry currentItem = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(R.layout.popup_picknumber_item_with_title, parent, false);

            TextView type = (TextView) v.findViewById(R.id.type);
            type.setText(currentItem.getLabel());

            TextView num = (TextView) v.findViewById(R.id.number);
            num.setText("-  " + currentItem.getNumber());
            return v;
        }
    }

    /**
     * Holds all information about a contact item and it's layout-view.
     */
    static class ContactViewHolder extends app.calllog.adapter.ContactViewHolder {

        private static final String TAG = "ContactContentViewHolde";
        public final TextView nameView;
        public final CircularImageView photoView;
        public final ImageView favouriteView;
        LinearLayout contentLayout;
        public RelativeLayout itemLayout;
        public String photoId;
        public int contactType;
        public boolean isFavourite;
        public boolean isSelectable;
        /**
         * Copied from the cursor in bindContact; the box on screen takes its state from the
         * selection lists instead.
         */
        boolean isChecked = false;
        CheckBox checkBox;
        public final LinearLayout countLayout;
        public final TextView countText;

        /**
         * Looks up each row view once. An id missing from contact_display_layout leaves its field
         * null; bindContact checks for that on nameView, photoView, favouriteView and checkBox.
         */
        public ContactViewHolder(LinearLayout l) {
            super(l);
            nameView = (TextView) l.findViewById(R.id.tvName);
            photoView = (CircularImageView) l.findViewById(R.id.ivPicture);
            favouriteView = (ImageView) l.findViewById(R.id.ivFavourite);
            contentLayout = (LinearLayout) (itemView.findViewById(R.id.contact_Content));
            countLayout = (LinearLayout) l.findViewById(R.id.contacts_count_layout);
            countText = (TextView) l.findViewById(R.id.contacts_count_text);
            itemLayout = (RelativeLayout) (itemView.findViewById(R.id.contact_item_layout));
            checkBox = (CheckBox) (itemView.findViewById(R.id.ivCheckBoxContact));
        }

    }

}
