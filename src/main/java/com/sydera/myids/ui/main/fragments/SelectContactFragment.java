/*
 * Runs a contact picker screen that either builds a list of message recipients or picks a contact
 * to update with a new phone number. Contacts are filtered through loader 10001, whose query is
 * rebuilt from the text typed in the recipients search field. A favorites spinner is filled by
 * loader 402. Both lists are swapped for a "loading" adapter while a contacts import runs, and
 * restored when an import event reports completion. Picks from the list, the spinner, the number
 * popup or typed text all go through selectContact. That method either starts editing a contact or
 * appends to the shared recipients list, which drives the recipients view, the thread lookup and
 * the Done menu item.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.ui.recipients.RecipientAdapter;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailCloseListener;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.ui.main.AncillaryActivity;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.HorizontalFlowAdapterView;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneNumberFormatter;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ViewUtil;

import app.log.SecureLog;
import app.calllog.adapter.ContactCursorAdapter2;
import app.contacts.events.SyncState;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contact.GenericContact;
import app.contact.RecordWrapper;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.loaders.MessagesCursorLoader;
import app.permission.PermissionsUtil;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own item-click, spinner-selection and contacts-loader callback, so loader 10001
 * always calls back into this instance's onCreateLoader, onLoadFinished and onLoaderReset.
 */
public class SelectContactFragment extends AncillaryFragment implements
        AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    private static final String TAG = SelectContactFragment.class.getSimpleName();

    /**
     * True from creation until an import event reports it finished. While true, the contacts
     * loader is not started and both lists show the loading adapter.
     */
    private boolean importInProgress;

    /**
     * Recipients picked so far. The same list object is handed to the recipients adapter, to the
     * thread lookup and to the conversation openers, so adding to it here changes what all of them
     * see.
     */
    private ArrayList<RecipientContact> recipients;
    private ContactCursorAdapter2 contactsAdapter;
    private SimpleCursorAdapter favoritesAdapter;

    private RecipientAdapter recipientsAdapter;
    private HorizontalFlowAdapterView recipientsView;

    private TextView noContactsView;
    private TextView foundContactsView;
    private LinearLayout frequentLayout;
    private ListView contactsList;
    private ScrollView recipientsScrollView;
    private Spinner frequentSpinner;
    private View rootView;

    /**
     * Starts at -1 and is replaced by the active identity in onMAMCreate. loadGroupId only looks
     * up a thread when it is above zero.
     */
    long identityId;
    /**
     * Id of the existing thread for the current recipients, or 0 when there are no recipients. It
     * is passed to the conversation openers.
     */
    private long groupId;

    private String newPhoneNumber = null;
    private boolean addExistingContact = false;
    /**
     * Static, so the text and file set by the last newMessageInstance call are seen by every later
     * instance, including ones made by newContactInstance. A non-null text hides nothing here, but
     * it chooses the attachment flow and leaves the spinner at its layout visibility.
     */
    private static String messageText;
    private static File attachmentFile;

    /**
     * Starts true so that the first selection event the spinner reports after its adapter is set
     * is ignored rather than treated as a user pick.
     */
    private boolean skipSpinnerSelection = true;
    /**
     * Contacts source code read at view creation. It picks the query URI and the id column in
     * onCreateLoader.
     */
    int contactSource;

    /**
     * Last query passed to filterContacts. onCreateLoader reads it when loader 10001 is
     * (re)created, and the Done item is shown while it is non-empty.
     */
    private String filterText;
    private LoaderManager.LoaderCallbacks<Cursor> favoritesLoaderCallbacks;

    /**
     * Upper bound on recipients, exclusive, used by addRecipient. It defaults to 10 and is
     * overridden from configuration in onMAMCreate.
     */
    private int maxRecipients;
    private boolean searchPending = false;

    public SelectContactFragment() {
        importInProgress = false;
        identityId = -1;
        maxRecipients = 10;
        groupId = 0;
        recipients = new ArrayList<>();
    }

    /**
     * Builds the update-contact variant. contactAdd is stored in the arguments but is not read
     * anywhere in this class; the phone number becomes newPhoneNumber for the edit screen.
     */
    public static SelectContactFragment newContactInstance(long contactId, boolean contactAdd, boolean addExistingContact, String phoneNumber) {
        SelectContactFragment fragment = new SelectContactFragment();

        Bundle args = new Bundle();
        args.putLong("ContactID", contactId);
        args.putBoolean("ContactAdd", contactAdd);
        args.putBoolean("AddExistingContact", addExistingContact);
        args.putString("NewPhoneNumber", phoneNumber);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the new-message variant. The text and file go into static fields rather than the
     * arguments, and the recipients list (when given) becomes the initial recipients in
     * onMAMCreate.
     */
    public static SelectContactFragment newMessageInstance(ArrayList<RecipientContact> recipients, String messageText,
                                                           File file) {
        SelectContactFragment fragment = new SelectContactFragment();
        SelectContactFragment.messageText=messageText;
        SelectContactFragment.attachmentFile=file;
        Bundle args = new Bundle();
        if (recipients != null)
            args.putParcelableArrayList("PhoneNumber", recipients);
        args.putBoolean("AddExistingContact", false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Registration is paired with the unregister call in onMAMDestroy, so import events reach
        // onImportProgress for the fragment's whole life.
        EventBus.getDefault().register(this);

        identityId = MyIDsApplication.getActiveIdentityId();
        // Read once here, so an import that started earlier shows the loading adapter at once
        // instead of waiting for the first event.
        importInProgress = MyIDsApplication.getSettingsStore().isImportInProgress(MyIDsApplication.getActiveIdentityId());

        if (getArguments() != null) {
            if (getArguments().containsKey("AddExistingContact")) {
                addExistingContact = getArguments().getBoolean("AddExistingContact");
            }
            if (getArguments().containsKey("NewPhoneNumber")) {
                newPhoneNumber = getArguments().getString("NewPhoneNumber");
            }

            // The parcelled list replaces the empty list made in the constructor. Because the same
            // object is later given to the recipients adapter, pre-filled recipients appear
            // straight away.
            if (getArguments() != null && getArguments().containsKey("PhoneNumber")) {
                recipients = getArguments().getParcelableArrayList("PhoneNumber");
            }
        }

        // The configured participant count is reduced by one. For example, 5 participants gives
        // maxRecipients = 4. A configured value of 1 or less leaves the default of 10 in place.
        int maxRecipients = MyIDsApplication.getMainConfig().getSettings().getNumberOfParticipants();
        if (maxRecipients > 1) {
            this.maxRecipients = maxRecipients - 1;
        }
    }

    /**
     * Final step for every pick. With update true it opens the edit screen with both the chosen
     * number and newPhoneNumber, then closes this screen. Otherwise the contact is appended as a
     * recipient. The version argument is accepted but not used here.
     */
    private void selectContact(long contactId, String number, String name, String pictureNormalizedUri, int version, boolean update) {

        if (update) {
            ContactsUtil.startEditContactWithNumber(getActivity(), (int) contactId, number, newPhoneNumber, name);
            getActivity().onBackPressed();
        } else {

            addRecipient((int) contactId, number, pictureNormalizedUri);
        }
    }

    private void updateTitle() {
        String title;
        if (addExistingContact) {
            title = getResources().getString(R.string.update_contact);
            ((AncillaryActivity) getActivity()).setActionBarTitle2(title);
        } else {
            title = getResources().getString(R.string.new_message);
            ((AncillaryActivity) getActivity()).setActionBarTitle2(title);
        }
    }

    /**
     * Wires the lists before the recipients view. setupContactsAdapter may start loader 10001, and
     * its results are shown through contactsAdapter and the search field that initRecipientsView
     * creates.
     */
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opened only to read the display-order setting, and closed in the finally block even when
        // a lookup or view setup throws.
        Identity identity = new Identity();
        setHasOptionsMenu(true);
        updateTitle();

        rootView = inflater.inflate(R.layout.fragment_select_contact, container, false);
        try {
            contactSource = MyIDsApplication.getContactsUseCurrent();
            frequentLayout = (LinearLayout) rootView.findViewById(R.id.cnm_frequent_layout);
            contactsList = (ListView) rootView.findViewById(R.id.cnm_contacts_list);
            contactsList.setDivider(this.getResources().getDrawable(R.drawable.transperent_color));
            contactsList.setDividerHeight(10);
            contactsList.setOnItemClickListener(this);

            noContactsView = (TextView) rootView.findViewById(R.id.cnm_no_contacts);
            frequentSpinner = (Spinner) rootView.findViewById(R.id.cnm_frequent_spinner);
            foundContactsView = (TextView) rootView.findViewById(R.id.found_contacts);

            identity.loadById(identityId);
            // With last-name display order the favorites show display_name_alt.
            // FavoritesViewBinder handles either column name.
            String fieldName = "display_name";
            if (identity.getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) {
                fieldName = "display_name_alt";
            }
            favoritesAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.favorite_list,
                    null,
                    new String[]{"photo_thumb_uri", fieldName},
                    new int[]{R.id.ficon, R.id.fname}, 0
            );
            frequentSpinner.setAdapter(favoritesAdapter);
            if (messageText == null)
                frequentSpinner.setVisibility(View.VISIBLE);
            // The binder draws the thumbnail column as an icon and the name column as text,
            // instead of the adapter's default binding.
            favoritesAdapter.setViewBinder(new FavoritesViewBinder());

            frequentSpinner.setOnItemSelectedListener(this);

            setupContactsAdapter();

            // Replaces both adapters just set, so nothing but the loading row shows until
            // onImportProgress sees the import finish.
            if (importInProgress)
                showImportLoadingAdapter();

        } catch (Exception ex) {
            SecureLog.error(TAG, "onCreateView() - exception: " + ex.getMessage());
        } finally {
            identity.close();
        }

        // Runs outside the try block, so the recipients view is set up even if contact list setup
        // failed.
        initRecipientsView();

        return rootView;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returns true when there was nothing to submit or the number was taken in, which tells
     * callers to clear the field or open the conversation. It returns false when the adapter has
     * no search field, and in the emergency branch after closing the screen. Example: typing "555
     * 0100" with no number passed in reads the field, normalizes the text and looks up a contact
     * for it, then empties the field and hands the number on to selectContact.
     */
    private boolean submitTypedNumber(String phoneNumber) {
        //If there is no EditText, nothing to submit
        if (recipientsAdapter != null && recipientsAdapter.searchHolder.searchField == null) {
            return false;
        }

        //If phone number is not provided, attempt to get it from EditText
        if (TextUtils.isEmpty(phoneNumber)) {
            // A null or empty argument falls back to the field's trimmed text. This is how the
            // Done menu item, which passes null, submits whatever is typed.
            if (recipientsAdapter != null) {
                EditText editText = recipientsAdapter.searchHolder.searchField;
                if (editText != null) {
                    phoneNumber = editText.getText().toString().trim();
                }
            }
        }

        //If phone number is still empty, nothing to do
        if (TextUtils.isEmpty(phoneNumber)) {
            return true;
        }

        // The normal path runs unless the list exists, is still empty and the number is an
        // emergency number. Only that case takes the else branch below.
        if (recipients == null || recipients.size() > 0 || !PhoneUtil.isEmergencyNumber(phoneNumber)) {

            // Normalization can reduce text with no usable digits to empty. That case is treated
            // as handled, so nothing is added.
            phoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);

            if (TextUtils.isEmpty(phoneNumber)) {
                return true;
            }

            if (phoneNumber != null && phoneNumber.length() > 0) {
                SecureLog.debug("SelectContactFragment", "setOnEditorActionListener(): phoneNumber=" + phoneNumber);

                long id = -1;
                String name = null;
                String avatar = null;
                // The contact is only used to fill the id, name and picture. If it is missing or
                // reading it throws, the number is still submitted with id -1 and null name and
                // picture.
                GenericContact contact = ContactsUtil.getContactFromNumber(phoneNumber, identityId);
                try {
                    if (contact != null) {
                        id = contact.getContactId();
                        name = contact.getNickname();
                        avatar = contact.getSecondaryName();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (contact != null) {
                        contact.close();
                    }
                }

                // The field is emptied before selectContact. The query listener then refilters
                // with an empty query and the full list comes back.
                if (recipientsAdapter != null) recipientsAdapter.searchHolder.searchField.setText("");

                selectContact(id, phoneNumber, name, avatar, 0, addExistingContact);

                return true;

            }

        } else {
            // Hands the formatted number to the local processor stored under key 0 for the current
            // identity, then leaves the screen. The method returns false, so callers do not also
            // open a conversation.
            BaseServiceAction.LOCAL_PROCESSORS.get(0L).onSyncCompleted(MyIDsApplication.getCurrentIdentity(), PhoneNumberFormatter.formatMexicanNumber(phoneNumber), "", 1L, true);
            getActivity().onBackPressed();
        }

        return false;
    }

    /**
     * Uses PhoneNumberUtils.compare, so differently formatted forms of the same number count as
     * duplicates, not just identical strings. An empty number is never a duplicate.
     */
    private boolean isDuplicateRecipient(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (recipientsAdapter != null) {
            for (RecipientContact info: recipientsAdapter.getRecipients()) {
                if (PhoneNumberUtils.compare(number, info.getPhoneNumber())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * filterContacts("") runs whenever the field exists, even if it was already empty, so loader
     * 10001 is always restarted with no filter.
     */
    private void clearFilterText() {
        if (recipientsAdapter != null) {
            EditText editText = recipientsAdapter.searchHolder.searchField;
            if (editText != null) {
                String text = editText.getText().toString().trim();
                if (text.length() > 0){
                    recipientsAdapter.searchHolder.searchField.setText("");
                }

                filterContacts("");
            }
        }
    }

    /**
     * The flag works in reverse: passing true hides the frequent layout and false shows it.
     */
    private void setFrequentVisibility(boolean showFavorites) {
        int visible = View.VISIBLE;
        if (showFavorites) {
            visible = View.GONE;
        }

        frequentLayout.setVisibility(visible);
    }

    /**
     * Converts density-independent pixels using the display metrics. For example, 83 dp at density
     * 2.0 gives 166 px.
     */
    private int dpToPixels(float dip) {
        Resources r = getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Called after every add or removal and once at setup. It resizes the recipients area,
     * refreshes groupId and invalidates the menu so the Done item is re-evaluated.
     */
    private void updateRecipientsLayout() {
        SecureLog.info("SelectContactFragment", "@@onEventShowOrHideListView: ");
        if (recipients != null && recipients.size() > 0) {
            // The listener removes itself on its first call, so the height is measured once per
            // call of this method, after the next layout pass.
            recipientsScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recipientsScrollView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                    int height;

                    SecureLog.info("SelectContactFragment", "@@onEventShowOrHideListView:mRecipientsScrollView.getHeight()" + recipientsScrollView.getHeight() + "convertToDIP(80) " + dpToPixels(83.0f));

                    // Caps the recipients area at 83 dp. At density 2.0 a measured height of 120
                    // px stays wrap_content, while 300 px is fixed to 166 px and the rest is
                    // reached by scrolling.
                    if(recipientsScrollView.getHeight()<dpToPixels(83.0f)) height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    else height = dpToPixels(83.0f);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            height
                    );

                    SecureLog.info("SelectContactFragment", "@@onEventShowOrHideListView: onGlobalLayout height" + height);

                    recipientsScrollView.setLayoutParams(layoutParams);

                }
            });
        }

        if (recipients != null && recipients.size() > 0) {
            // Searches for a thread matching the current recipients. If none is found, groupId
            // keeps its previous value.
            loadGroupId();

        } else {
            groupId = 0;
        }

        recipientsScrollView.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();

    }

    private void loadGroupId() {
        if (identityId > 0 && recipients != null) {
            // The last argument is passed as 0 and its meaning lies in MessageHelper. A null tag
            // leaves groupId unchanged.
            RecordTag tag = MessageHelper.getInstance().findThreadForRecipients(identityId, recipients, 0);

            if (tag != null) {
                groupId = tag.getId();
            }
        }
    }

    /**
     * Opens the message screen for the current recipients and thread, then closes this picker.
     * With no recipients it does nothing.
     */
    private void openConversation() {
        if (recipients != null && recipients.size() > 0) {
            MessageUtils.openMessageDetails(0,getActivity(), identityId, groupId, recipients, null, null, false);
            getActivity().onBackPressed();
        }
    }

    /**
     * Same as openConversation but goes to the image flow with the static messageText and
     * attachmentFile.
     */
    private void openConversationWithAttachment() {
        if (recipients != null && recipients.size() > 0) {
            MessageUtils.openImageProcessing(getActivity(), identityId, groupId, recipients, null, messageText, attachmentFile);
            getActivity().onBackPressed();
        }
    }

    /**
     * Checks run in order: duplicate, group-messaging rule, empty number, limit, emergency number,
     * validity for sending. Each failed check stops with a toast or a silent return, and only a
     * full pass changes the list. Once an item is built, the finally block refreshes the layout
     * even if building it threw.
     */
    public void addRecipient(long id, String phoneNumber, String picture) {
        if (isDuplicateRecipient(phoneNumber)) {
            Toast.makeText(getActivity(), R.string.duplicate_recipient, Toast.LENGTH_SHORT).show();
            return;
        }

        // With group messaging off and one recipient already present, a second one is refused. A
        // missing recipients adapter skips this rule.
        if (MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled() || recipientsAdapter == null || recipients.size() != 1) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                // The limit is exclusive. With maxRecipients 4, a fifth pick with 4 already
                // present shows the limit toast. A missing adapter also lands in that toast.
                if (recipientsAdapter != null && recipients.size() < maxRecipients) {
                    // An emergency number may only be the first recipient. It can never join an
                    // existing list.
                    if (recipients.size() > 0 && PhoneUtil.isEmergencyNumber(phoneNumber)) {
                        Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.cannot_add_emergency_number), phoneNumber), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!MessageUtils.isNumberValidToSend(phoneNumber, getActivity())) {
                        return;
                    }

                    GenericContact contact = GenericContact.ofCurrentAccount();

                    try {
                        RecipientContact item = new RecipientContact(phoneNumber, MyIDsApplication.getActiveIdentityId());

                        // Name, id and picture are copied only when the raw contact is found.
                        // Otherwise the item shows the bare number.
                        if (contact.moveToRawId(id)) {
                            if (contact != null && contact.getContactId() > 0) {

                                if (!TextUtils.isEmpty(contact.getNickname())) {
                                    item.setDisplayName(contact.getNickname());
                                }

                                item.setContactId(id);
                                item.setProfilePic(picture);

                            }
                        }

                        // New items go before the current last one. For example, [A, B] plus C
                        // becomes [A, C, B], and an empty list simply takes C at index 0.
                        int size = recipients.size();
                        if (size > 0) {
                            recipients.add(size - 1, item);
                        } else {
                            recipients.add(size, item);
                        }

                        recipientsView.resetAdapter();

                    } catch (Exception ignored) {
                        // The recipients view is still refreshed below
                    } finally {
                        if (contact != null)
                            contact.close();
                        // The search text is cleared and the contacts list refiltered after each
                        // add attempt that got past the checks.
                        clearFilterText();
                        updateRecipientsLayout();

                        // Without group messaging only one recipient is allowed, so the
                        // conversation opens as soon as it is added. The attachment flow is used
                        // when a message text was given.
                        if (!MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled()) {
                            if (messageText == null)
                                openConversation();
                            else
                                openConversationWithAttachment();
                        }
                    }


                } else {
                    Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.group_message_limit_error), maxRecipients), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.not_a_valid_phone_number), Toast.LENGTH_LONG).show();
            }
        } else {
            MessageHelper.getInstance().showGroupNotAllowedToast();
        }
    }

    /**
     * The popup lists every number of a contact with several. Tapping one submits that number with
     * the contact's id, name and picture and then closes the popup.
     */
    private void showNumberPicker(View view, final int id, ArrayList<PhoneNumberEntry> phones, final String name, final String avatar, final int version) {
        final PickNumberPopup popup = new PickNumberPopup(getActivity());
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id1) {
                PhoneNumberEntry entry = (PhoneNumberEntry) parent.getItemAtPosition(position);
                selectContact(id, entry.getNumber(), name, avatar, version, addExistingContact);

                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        popup.showPopup(view, phones);
    }

    protected String getFilterText() {
        return filterText;
    }

    /**
     * Saves the query and restarts loader 10001 with this fragment as callbacks, so onCreateLoader
     * rebuilds the selection from the new filterText. The menu is invalidated first because the
     * Done item depends on filterText.
     */
    public void filterContacts(String query) {
        try {

            getActivity().invalidateOptionsMenu();

            filterText = query;

            SecureLog.debug("SelectContactFragment", "onFilterResults(): " + query);
            getActivity().getLoaderManager().restartLoader(10001, null, this);


        } catch (Exception e) {
            SecureLog.error("SelectContactFragment", "Exception " + e.getMessage());
        }

    }

    /**
     * The count text comes from the list's adapter after the swap. For example, typing "an" with 3
     * matching rows shows "3 Results found", and an empty search field shows the all-contacts
     * label.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if ((data != null) && (data.getCount() > 0)) {
            noContactsView.setVisibility(View.GONE);
        } else {
            noContactsView.setVisibility(View.VISIBLE);
        }

        contactsAdapter.swapCursor(data);

        if (recipientsAdapter != null && recipientsAdapter.searchHolder.searchField != null
                && recipientsAdapter.searchHolder.searchField.getText().toString().isEmpty()) {
            foundContactsView.setText(getResources().getString(R.string.all_contacts));
        } else {
            foundContactsView.setAllCaps(false);
            foundContactsView.setText(contactsList.getAdapter().getCount() + " Results found");
        }

    }

    /**
     * Builds one of three queries: number-like text, name text, or no text. The addExistingContact
     * flag and the Exchange setting change what each one requires. On any exception it returns a
     * null loader after logging.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> currentLoader = null;
        Uri uri = null;
        String selection = null;
        String[] selectionArgs = null;

        String query = getFilterText();
        Identity identity = new Identity();
        try {

            identity.loadById(identityId);
            String fieldName = "display_name";
            // Display order and sort order are separate identity settings. Value 2 selects the
            // alternate name column for display here and for sorting below.
            if (identity.getContactsDisplayOrderMethod() == 2) {
                fieldName = "display_name_alt";
            }

            // The fourth column depends on the source: _id for the device contacts, _did for the
            // app's own provider.
            String[] projectionFields = new String[]{"_id", fieldName, "photo_thumb_uri", (contactSource == ContactsSource.Native.getCode() ? "_id" : "_did"), "contact_id", "data1", "data2", "data3", "in_visible_group"};
            String sortOrder = "display_name COLLATE NOCASE";

            if (identity.getContactsSortMethod() == 2) {
                sortOrder = "display_name_alt COLLATE NOCASE";
            }

            uri = ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;

            // The device Data table is used only when the source is native and contacts permission
            // is granted. Otherwise the app's provider is queried even for native.
            if (contactSource == ContactsSource.Native.getCode() && PermissionsUtil.hasContactsPermissions(MyIDsApplication.getContext())) {
                uri = ContactsContract.Data.CONTENT_URI;
            }

            // The pattern allows digits and '+', optional spaces, then digits and '-'. "+1
            // 555-0100" and "5550" count as numbers, while "Ann" does not. Because all parts are
            // optional, the extra length check keeps "" out of this branch.
            if (query != null && query.matches("^[+\\d]*[\\s]*[\\d\\-\\d]*") && query.length() > 0) {

                if (DeviceUtil.isExchangeContactsEnabled(identity) && addExistingContact) {
                    // Spaces and hyphens are stripped from the stored data4 and data1 values
                    // before matching. A query of "5550" becomes "%5550%" and finds "555 0100".
                    // The query itself is left unstripped.
                    selection = "((" + fieldName + " NOTNULL) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND (REPLACE(REPLACE(data4,' ',''),'-','') LIKE ? OR REPLACE(REPLACE(data1" + ",' ',''), '-', '') LIKE ?) AND (in_visible_group= ?) AND (locally_added!=?))";

                    // In update mode, rows of the name mimetype are matched, one per contact
                    // rather than one per number. Rows with locally_added equal to 2 are left out.
                    selectionArgs = new String[]{"vnd.android.cursor.item/name", "%" + query + "%", "%" + query + "%", "1", "2"};
                } else {
                    selection = "((" + fieldName + " NOTNULL) AND (has_phone_number=?) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND (REPLACE(REPLACE(data4,' ',''),'-','') LIKE ? OR REPLACE(REPLACE(data1" + ",' ',''), '-', '') LIKE ?) AND (in_visible_group= ?))";

                    // Message mode matches phone rows of visible contacts that have a phone
                    // number, so each number of a contact is a separate row.
                    selectionArgs = new String[]{"1", "vnd.android.cursor.item/phone_v2", "%" + query + "%", "%" + query + "%", "1"};
                }

            } else if (!TextUtils.isEmpty(query)) {

                // Name search uses display_name LIKE "%query%" whatever display order is chosen.
                // The chosen field only has to be non-empty.
                if (DeviceUtil.isExchangeContactsEnabled(identity) && addExistingContact) {
                    selection = "((display_name NOTNULL) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND ("
                            + "display_name like ? ) AND (in_visible_group= ?) AND (locally_added!=?))";

                    selectionArgs = new String[]{"vnd.android.cursor.item/name", "%" + query + "%", "1", "2"};
                } else {
                    // Update mode without Exchange drops the has_phone_number condition, so
                    // contacts with no number can also be picked for the update.
                    if (addExistingContact)
                        selection = "((display_name NOTNULL) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND ("
                                + "display_name like ? ) AND (in_visible_group= ?))";
                    else
                        selection = "((display_name NOTNULL) AND (has_phone_number=?) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND ("
                                + "display_name like ? ) AND (in_visible_group= ?))";

                    // The argument arrays follow the placeholder order of the matching selection
                    // above. Changing one without the other shifts every argument.
                    if (addExistingContact)
                        selectionArgs = new String[]{"vnd.android.cursor.item/name", "%" + query + "%", "1"};
                    else
                        selectionArgs = new String[]{"1", "vnd.android.cursor.item/phone_v2", "%" + query + "%", "1"};
                }
            } else {
                // With no query every visible contact is listed, under the same mimetype and phone
                // rules as the name search.
                if (DeviceUtil.isExchangeContactsEnabled(identity) && addExistingContact) {
                    selection = "((" + fieldName + " NOTNULL) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND (in_visible_group= ?) AND (locally_added!=?))";

                    selectionArgs = new String[]{"vnd.android.cursor.item/name", "1", "2"};
                } else {
                    if (addExistingContact)
                        selection = "((" + fieldName + " NOTNULL) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND (in_visible_group= ?))";
                    else
                        selection = "((" + fieldName + " NOTNULL) AND (has_phone_number=?) AND (" + fieldName + " != '' ) AND (mimetype=?)" + (contactSource == ContactsSource.Native.getCode() ? "" : " AND (identity=" + identityId + ")") + " AND (in_visible_group= ?))";

                    if (addExistingContact)
                        selectionArgs = new String[]{"vnd.android.cursor.item/name", "1"};
                    else
                        selectionArgs = new String[]{"1", "vnd.android.cursor.item/phone_v2", "1"};
                }

            }

            // For non-native sources the identity id is inlined into the selection text rather
            // than passed as an argument.
            currentLoader = new CursorLoader(getActivity(), uri, projectionFields, selection, selectionArgs, sortOrder);

        } catch (Exception ex) {
            SecureLog.error("SelectContactFragment", "onCreateLoader() - exception: " + ex.getMessage());
        } finally {
            identity.close();
        }

        return currentLoader;
    }

    /**
     * Binds columns to the row views. Update mode shows only id, name and picture; message mode
     * adds the number and its type. It then starts loader 10001 unless an import is running.
     */
    private void setupContactsAdapter() {
        Identity identity = new Identity();
        try {
            identity.loadById(identityId);
            boolean isLastNameFirst = false;
            String fieldName = "display_name";
            if (identity.getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) {
                isLastNameFirst = true;
                fieldName = "display_name_alt";
            }

            String[] dataFileds;
            int[] views;
            if (addExistingContact) {
                dataFileds = new String[]{
                        "_id",
                        fieldName,
                        "photo_thumb_uri"};

                views = new int[]{
                        R.id.tvTag,
                        R.id.tvName,
                        R.id.ivPicture};
            } else {
                dataFileds = new String[]{
                        "_id",
                        fieldName,
                        "photo_thumb_uri",
                        "data1",
                        "data2"};

                views = new int[]{
                        R.id.tvTag,
                        R.id.tvName,
                        R.id.ivPicture,
                        R.id.tvNumber,
                        R.id.tvType};
            }

            contactsAdapter = new ContactCursorAdapter2(
                    getActivity(),
                    R.layout.fragment_select_contact_item,
                    null,
                    dataFileds,
                    views, 0, addExistingContact, isLastNameFirst, identity, true);

            contactsList.setAdapter(contactsAdapter);

            if (!importInProgress) {
                // An existing, active loader is restarted so it picks up the current filter and
                // mode. Otherwise it is created fresh through initLoader.
                Loader<Cursor> currentLoader = getLoaderManager().getLoader(10001);
                if (currentLoader != null && !currentLoader.isReset()) {
                    getLoaderManager().restartLoader(10001, null, this);
                } else {
                    getLoaderManager().initLoader(10001, null, this);
                }
            }


        } catch (Exception ex) {
            SecureLog.error("SelectContactFragment", "setupContactsCursorAdapter() - exception: " + ex.getMessage());
        } finally {
            identity.close();
        }

    }

    /**
     * Destroys loader 10001 and puts a single "loading contacts" row in both the spinner and the
     * list. The real adapters stay in their fields for onImportProgress to restore.
     */
    private void showImportLoadingAdapter() {

        //Destroy the Contacts loader
        getActivity().getLoaderManager().destroyLoader(10001);

        String[] strings = new String[]{
                getActivity().getString(R.string.dialer_loading_contacts)
        };

        ArrayAdapter<String> loadingAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, strings);

        frequentSpinner.setAdapter(loadingAdapter);
        contactsList.setAdapter(loadingAdapter);
    }

    /**
     * Drops the cursor from the contacts adapter when loader 10001 is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        contactsAdapter.swapCursor(null);
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it swaps adapters. The first event while idle switches to
     * the loading view. An event with enabled set marks the import finished. An event that is both
     * first and finished shows the loading view and restores the lists in the same call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportProgress(SyncState state) {
        SecureLog.debug("SelectContactFragment", "onImportProgress() - total: "+state.lastSync+"   count: "+state.nextSync);
        if (!importInProgress ) {
            SecureLog.debug("SelectContactFragment", "onImportProgress() - Import starting...");
            importInProgress = true;

            showImportLoadingAdapter();
        }

        if (state.enabled) {
            importInProgress = false;
            SecureLog.debug("SelectContactFragment","onImportProgress() - DONE.  Refreshing spinner.");
            //Fill the spinner with favorites

            frequentSpinner.setAdapter(favoritesAdapter);

            // The spinner's adapter, binder and listener are set up again, and the favorites
            // loader is re-initialized, because the loading adapter had replaced them.
            favoritesAdapter.setViewBinder(new FavoritesViewBinder());
            frequentSpinner.setOnItemSelectedListener(this);

            initFavoritesLoader();

            //Restore the contacts list
            contactsList.setOnItemClickListener(this);
            // setupContactsAdapter below builds a new contacts adapter and restarts loader 10001
            // now that importInProgress is false.
            contactsList.setAdapter(contactsAdapter);

            setupContactsAdapter();
        }
    }

    /**
     * Looks up the contact's phone numbers. A contact with none is ignored, and a single empty
     * number is ignored too. In update mode, a contact with several numbers is submitted with a
     * null number, since only the new number matters there.
     */
    private void handleContactClick(View view, long id, String name, String avatar, int version) {

        ArrayList<PhoneNumberEntry> phones = ViewUtil.getContactPhones(getActivity(), id);
        if (phones != null && phones.size() > 0) {
            if (phones.size() == 1) {
                String number = phones.get(0).getNumber();
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                selectContact((int)id, number, name, avatar, version, addExistingContact);
            } else {
                if (addExistingContact) {
                    selectContact((int)id, null, name, avatar ,version, true);
                } else {
                        showNumberPicker(view, (int)id, phones, name, avatar, version);
                }
            }
        }
    }

    /**
     * The row's tag, read as a Long, is used as the id instead of the position or row id. Both the
     * record and contact are closed in the finally block, and any exception is only logged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Long tag = (Long) view.getTag();
        RecordWrapper record = RecordWrapper.create();
        GenericContact contact = GenericContact.ofCurrentAccount();
        try {
            if (addExistingContact) {
                String name;
                String pictureNormalizedUri;
                int version;

                // The tag is tried first as a raw contact id. If that fails, it is tried as a
                // record, whose raw contact id replaces it. The record's name and "#"
                // are used when the second contact lookup also fails.
                if (contact.moveToRawId(tag)) {
                    name = contact.getNickname();
                    pictureNormalizedUri = contact.getSecondaryName();
                    version = contact.getVersion();
                    selectContact(tag,newPhoneNumber,name,pictureNormalizedUri,version,true);
                } else if (record.loadById(tag)) {
                        name = record.getPhoneNumber();
                        pictureNormalizedUri = "#";
                        version = 0;

                    // The record's raw contact id replaces the tag, so selectContact gets the
                    // contact's id rather than the record's.
                    tag = record.getRawContactId();
                    if (contact.moveToRawId(tag)) {
                        name = contact.getNickname();
                        pictureNormalizedUri = contact.getSecondaryName();
                        version = contact.getVersion();
                    }
                    selectContact(tag,newPhoneNumber,name,pictureNormalizedUri,version,true);
                }

            } else {
                // Message mode needs a record for the tag. A tag with no record leaves the tap
                // unhandled.
                if (record.loadById(tag)) {

                    String pictureNormalizedUri = "#";
                    int version = 0;

                    // The number shown falls back to the plain number when the normalized number is
                    // empty. It also serves as the name unless a contact is found.
                    String number = !TextUtils.isEmpty(record.getNormalizedNumber()) ? record.getNormalizedNumber() : record.getPhoneNumber();
                    String name = number;

                    // If no contact has this raw id, the number itself is used as the name and "#"
                    // as the picture.
                    tag = record.getRawContactId();

                    if(contact.moveToRawId(tag)) {
                        name = contact.getNickname();
                        pictureNormalizedUri = contact.getSecondaryName();
                        version = contact.getVersion();
                    }

                    selectContact(tag,number,name,pictureNormalizedUri,version,false);
                }
            }
        } catch (Exception e) {
            SecureLog.error("SelectContactFragment", "onItemClick() - exception: " + e.getMessage());
        } finally {
            if (record != null)
                record.close();

            if (contact != null)
                contact.close();
        }
    }

    /**
     * Setting the selection back to 0 fires this method again. The flag is raised first so that
     * repeat call is skipped, and the spinner keeps showing its first item after every pick.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (skipSpinnerSelection) {
            skipSpinnerSelection = false;
            return;
        }

        if (position != 0) {
            skipSpinnerSelection = true;
            frequentSpinner.setSelection(0);
        }

        // The cursor row is read for name, picture and icon colour. The contact id comes from the
        // spinner's row id, which is the _id column.
        Cursor cursor = (Cursor) favoritesAdapter.getItem(position);
        String name = "";
        String pictureUri = null;
        int version = 0;

        if (cursor != null) {
            String fieldName = "display_name";

            if (MyIDsApplication.getCurrentIdentity().getContactsDisplayOrderMethod() == 2) {
                fieldName = "display_name_alt";
            }

            try {
                name = cursor.getString(cursor.getColumnIndex(fieldName));
                pictureUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));

                // The icon_color column may not be present, so version stays 0 when it is missing.
                if( cursor.getColumnIndex("icon_color") != -1) {
                    version = cursor.getInt(cursor.getColumnIndex("icon_color"));
                }
            } catch (Exception e) {
                SecureLog.error("SelectContactFragment", "exception :" + e.getMessage());
            }
        }

        handleContactClick(view, id, name, pictureUri, version);
    }

    /**
     * Re-arms the skip flag before the spinner gets data, so the selection event that follows
     * loading is not taken as a pick. initLoader with an existing id 402 reuses that loader and
     * switches it to the new callbacks.
     */
    private void initFavoritesLoader() {
        skipSpinnerSelection = true;

        favoritesLoaderCallbacks = new FavoritesLoaderCallbacks();
        getActivity().getLoaderManager().initLoader(402, new Bundle(), favoritesLoaderCallbacks);
    }

    /**
     * Drops the last character. It is only called on text ending in ",", so for example "5550100,"
     * becomes "5550100", and the length is at least one.
     */
    private static String removeTrailingComma(String text) {
        return text.substring(0, text.length() - 1);
    }

    /**
     * With one or two recipients the area is set back to wrap_content. In every case it scrolls to
     * the bottom after 500 ms, so the newest chip and the search field stay in view once layout
     * has settled.
     */
    private void scrollRecipientsToBottom() {

        if (recipients != null && recipients.size() > 0 && recipients.size() < 3) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            SecureLog.info("SelectContactFragment", "@@scrollRecipientsToBottom");
            recipientsScrollView.setLayoutParams(layoutParams);
        }

        recipientsScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recipientsScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 500);
    }

    private void initRecipientsView() {
        recipientsView = (HorizontalFlowAdapterView) rootView.findViewById(R.id.cnm_recipients_view);
        recipientsScrollView = (ScrollView) rootView.findViewById(R.id.cnm_recipients_scroll);

        // The adapter gets the same recipients list and this fragment. It owns the search field
        // that the other methods read through searchHolder.
        recipientsAdapter = new RecipientAdapter(getActivity(), 0, 0, recipients, true, this);
        recipientsView.setAdapter(recipientsAdapter);
        recipientsAdapter.setQueryListener(new RecipientAdapter.OnQueryChangeListener() {
            @Override
            public void onQueryChanged(Editable s) {
                if (s != null) {
                    String query = s.toString();
                    // A trailing comma submits the typed number
                    if (query.endsWith(",")) {
                        // The comma is stripped and what is left is submitted. A lone "," leaves
                        // an empty string, which is ignored.
                        String phoneNumber = removeTrailingComma(query);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            submitTypedNumber(phoneNumber);
                        }
                    } else {
                        filterContacts(s.toString().trim());
                    }
                }
            }

            @Override
            public boolean onSubmitQuery(int action, String query) {
                // Only the keyboard Done action submits. Other actions return false and the typed
                // text stays in place.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    boolean accepted = submitTypedNumber(query);
                    if (accepted) {
                        clearFilterText();
                    }

                    return accepted;
                }

                return false;
            }
        });

        // Any change to the recipients view's data scrolls the recipients area down.
        recipientsView.setObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                scrollRecipientsToBottom();
            }

            @Override
            public void onInvalidated() {
                scrollRecipientsToBottom();
            }
        });

        // Removing a recipient through the adapter reruns the layout update, so groupId, the
        // height and the menu follow the shorter list.
        recipientsAdapter.setRemovalListener(new VoicemailCloseListener() {
            @Override
            public void onClose() {
                updateRecipientsLayout();
            }
        });

        updateRecipientsLayout();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {

            // The menu is cleared and inflated again on every prepare, so the Done item's state
            // comes only from the checks below.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_select_contact, menu);

            MenuItem item = menu.findItem(R.id.done);
            // Done shows while a filter is typed. The next check also shows it in message mode
            // whenever recipients exist.
            if (filterText != null && !filterText.equals("")) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }

            // In update mode, or with no recipients, the item is made non-checkable but keeps the
            // visibility set above.
            if (addExistingContact || recipients.size() == 0) {
                item.setCheckable(false);
            } else {
                item.setVisible(true);
                item.setCheckable(true);
            }

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.infoStrict("SelectContactFragment", "onOptionsItemSelected" + item.getItemId());

        // Submits any typed number first. The conversation opens only when submitTypedNumber
        // reports success, which includes the case where nothing was typed.
        if (item.getItemId() == R.id.done) {
            if (submitTypedNumber(null)) {
                clearFilterText();

                if (messageText == null)
                    openConversation();
                else
                    openConversationWithAttachment();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for columns it draws itself and false for any other column, so the adapter
     * falls back to its default binding.
     */
    private class FavoritesViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // The thumbnail URI is drawn through CallUtil with 0 as its last argument. A null URI
            // is passed on as is.
            if (cursor != null && columnIndex == cursor.getColumnIndex("photo_thumb_uri")) {
                String pictureUri = cursor.getString(columnIndex);
                CallUtil.setMessageUriIcon(getActivity(), view, pictureUri, 0);
                return true;
            } else if (cursor != null && (columnIndex == cursor.getColumnIndex("display_name") || columnIndex == cursor.getColumnIndex("display_name_alt"))) {
                String name = cursor.getString(columnIndex);
                TextView displayNameTV = (TextView) view;
                displayNameTV.setText(name);
                return true;
            }

            return false;
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        // The favorites loader is re-initialized on every resume, and the skip flag is re-armed
        // with it.
        initFavoritesLoader();
    }

    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        super.onMAMActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Callbacks for favorites loader 402, kept separate from the contacts loader so the two
     * cursors go to their own adapters.
     */
    class FavoritesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            try {
                // A closed cursor is not swapped in, and any swap error is only logged.
                if (cursor != null && !cursor.isClosed()) {
                    favoritesAdapter.swapCursor(cursor);
                }
            } catch (Exception e) {
                SecureLog.error("SelectContactFragment", ""+e.getMessage());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            favoritesAdapter.swapCursor(null);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            long currentIdentityId = MyIDsApplication.getActiveIdentityId();
            String[] selectionArgs = new String[]{"1", String.valueOf(currentIdentityId)};
            String[] exchangeSelectionArgs = new String[]{"1", String.valueOf(currentIdentityId), "2"};
            // For the app provider the rows must have a phone number and belong to the active
            // identity. In update mode with Exchange enabled, rows with locally_added equal to 2
            // are also left out.
            String selection = DeviceUtil.isExchangeContactsEnabled(MyIDsApplication.getCurrentIdentity()) && addExistingContact
                    ? "has_phone_number=? AND identity=? AND locally_added!=?" : "has_phone_number=? AND identity=?";

            Uri data = ContactsContentProvider.ContactsUris.CONTACTS_URI;
            // Native contacts with permission come from the device Contacts table, filtered to
            // starred contacts with a phone number instead of by identity.
            if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Native.getCode() && PermissionsUtil.hasContactsPermissions(MyIDsApplication.getContext())) {
                data = ContactsContract.Contacts.CONTENT_URI;
                selectionArgs = new String[]{"1", "1"};
                selection = "has_phone_number=? AND starred=?";
            }

            String fieldname = "display_name";

            if (MyIDsApplication.getCurrentIdentity().getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) {
                fieldname = "display_name_alt";
            }

            // Sorting uses display_name_alt only when the sort setting is last-name order, and
            // display_name for any other value. The sort is case-insensitive through COLLATE
            // NOCASE.
            String sortOrder = "display_name_alt";

            if (MyIDsApplication.getCurrentIdentity().getContactsSortMethod() != ContactSortOrder.SORT_BY_LAST_NAME.getValue()) {
                sortOrder = "display_name";
            }

            String projection[] = new String[]{"_id", "photo_thumb_uri", fieldname, "has_phone_number"};

            // The Exchange update case uses the three-value argument array built for the
            // locally_added condition.
            if (DeviceUtil.isExchangeContactsEnabled(MyIDsApplication.getCurrentIdentity()) && addExistingContact) {
                return new MessagesCursorLoader(getActivity(), data,
                        projection, selection, exchangeSelectionArgs, sortOrder + " COLLATE NOCASE");
            }

            return new MessagesCursorLoader(getActivity(), data,
                    projection, selection, selectionArgs, sortOrder + " COLLATE NOCASE");
        }
    }
}
