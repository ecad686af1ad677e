/*
 * Shows the call history of one call group and lets the user call, message, delete, save the
 * number as a contact, or block and unblock it. onMAMCreate reads the group id, number and contact
 * id from the intent. It starts a RequeryCursorLoader over CallRecord rows of that group, and
 * CallModelListener fills the list and the header on the UI thread when the model arrives. The
 * options menu is rebuilt on every prepare by addMenuOptions, which also sets isBlocked;
 * confirmBlockCaller reads that flag to pick block or unblock. Block results, alerts and call or
 * contact changes arrive as EventBus events between the register in onMAMCreate and the unregister
 * in onMAMDestroy, which also marks the group's calls read.
 */
package com.sydera.myids.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ThreadListener;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.api.MessageStatus;
import com.sydera.myids.messaging.proclet.WhatsAppThreadHandler;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.actions.RequeryCursorLoader;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.CallDetailAdapter;
import app.calllog.adapter.CallGroupRecyclerAdapter;
import app.calllog.adapter.ContactPhotoLoader;
import app.contacts.provider.ContactsSource;
import app.contacts.events.AddressDetails;
import app.contacts.events.EmptyMarker;
import app.contacts.events.EventPoster;
import app.contacts.events.MeetingInfo;
import app.contacts.events.ServerConfig;
import app.ui.callbacks.CursorCallback;
import app.contact.BlockedContact;
import app.contact.CallGroup;
import app.contact.CallRecord;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contact.PhoneNumberEntry;
import app.sip.account.SipManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This Class will be display the dialed or received numbers.
 *
 */
public class CallsDetailActivity extends MoviusAppCompactActivity {

    /**
     * Holds this activity so click listeners can pass it to DeviceUtil.placeCall as their context.
     */
    private Context activityContext;

    TextView nameView;
    TextView phoneView;
    ImageView messageIcon;
    ImageView phoneIcon;
    CircularImageView profileIcon;
    /**
     * Key of the call group on screen, from the "CallGroupId" extra or -1 when it is absent; the
     * loader, the menu, delete and the mark-as-read step in onMAMDestroy all use it.
     */
    private long callGroupId;
    private long contactId;
    /**
     * Number from the "PhoneNumber" extra; the call and message buttons act on it, and it may be
     * null or empty.
     */
    private String phoneNumber;
    private static final String TAG = "CallsDetailActivity";
    /**
     * Selection for the loader and for the read update, with the group id bound as the only
     * argument.
     */
    private static final String SELECTION_CALL_GROUP = "call_group=?";
    private static final String SORT_ORDER = "date desc ";
    /**
     * Model shared with callAdapter; onContactSelected replaces it with the loaded model, and
     * sendMessage reads the name, picture and contact id from it.
     */
    private CallRecord callRecord;
    private ListView listView;
    private CallDetailAdapter callAdapter;
    /**
     * Loader that fills callRecord; the calls-change and contacts-update events make it reload.
     */
    private RequeryCursorLoader callsLoader;
    Identity accountSession;
    String currentUser;
    /**
     * Set by addMenuOptions from the local blocked-contact store; confirmBlockCaller sends
     * "unblock" when it is true and "block" otherwise.
     */
    private boolean isBlocked;
    int pendingCount = 0;
    String pendingTag = null;
    /**
     * Created in prepareBlockList; handleBlockList returns early while it is still null.
     */
    BlockedNumbers blockListManager;//Save the blocked number ids related to the user.
    /**
     * Numbers that block and unblock requests act on, seeded with the intent number in
     * onMAMCreate; being a set, the same normalized number is never sent twice.
     */
    Set<String> selectedNumbers = new HashSet<String>();
    String selectedNumber;
    /**
     * Layout, subtitle flag and theme are set here so they are ready before onMAMCreate applies
     * the theme and locks it.
     */
    public CallsDetailActivity() {
        setContentLayoutId(R.layout.call_details_layout);
        setSubtitleEnabled(false);

        // Set the theme.
        theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * Open existing contact.
     *
     * @param contactID case for existing contact
     * @param mPhone    Number which to be added to the contact.
     */
    private void openExistingContact(long contactID, String mPhone) {
        // The long id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
        ContactsUtil.startAddContactWithNumber(this, (int) contactID, mPhone);
    }

    /**
     * Open Add contact.
     *
     * @param contactID case for New contact
     * @param mPhone    Number which to be added to the contact.
     */
    private void openAddContact(long contactID, String mPhone) {
        // Same int narrowing of the contact id as in openExistingContact.
        ContactsUtil.startContactNewTaskWithNumber(this, (int) contactID, mPhone);
    }

    /**
     * Create options menu for the call details view.
     *
     * @param menu Android options menu
     *
     */
    private void addMenuOptions(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.call_details_menu, menu);

        // Look up call details

        CallGroup call = new CallGroup();
        // The group is read again from storage, so the menu reflects the current contact link and
        // number rather than the intent extras; this local contactId shadows the field.
        try {
            String phone = null;
            long contactId = 0L;
            boolean newContact = false;
            if (call.loadById(callGroupId)) {
                phone = call.getPhoneNumber();
                contactId = call.getContactId();
                // A positive contact id means the group is linked to a contact: the item is then
                // titled view contact; with 0 or a failed load it is titled add contact.
                newContact = contactId > 0;
            }
            // Unknown covers private numbers, empty numbers and a group that failed to load,
            // because phone then stays null.
            boolean privateNumber = isUnknownCaller(call, phone);
            if (!privateNumber) {
                MenuItem contact;
                if (!newContact) {
                    contact = menu.findItem(R.id.call_detail_view_contact);
                    if (null != contact)
                        contact.setTitle(R.string.call_add_contact);
                } else {
                    contact = menu.findItem(R.id.call_detail_view_contact);
                    if (null != contact)
                        contact.setTitle(R.string.view_contact);
                }
            }

            MenuItem blockCaller = menu.findItem(R.id.block_caller);
            MenuItem unBlockCaller = menu.findItem(R.id.unblock_caller);

            BlockedContact blockedContact = new BlockedContact();
            // The store keys numbers without a plus sign, so every "+" is removed after
            // normalizing; for example a normalized "+15551234567" is looked up as "15551234567".
            String contactNUmber = E164NumberUtils.normalizeNumber(phone);
            contactNUmber = contactNUmber.replace("+", "");
            if (blockedContact.isBlocked(contactNUmber, accountSession.getId())) {
                if (blockCaller != null) {
                    isBlocked = true;
                    blockCaller.setVisible(false);
                }
            } else {
                if (blockCaller != null) {
                    isBlocked = false;
                    unBlockCaller.setVisible(false);
                }
            }

            // When the account reads contacts from the Exchange source and the initial config is
            // read-only, opening the contact is disabled here; the step below re-enables it when
            // the group has a contact id.
            boolean isLinphone = accountSession.getContactsUseNative() == ContactsSource.Exchange.getCode() && MyIDsApplication.getMainConfig().getInitialConfig().isReadOnly();
            if (menu != null) {
                MenuItem viewContact = menu.findItem(R.id.call_detail_view_contact);
                if (null != viewContact) {
                    viewContact.setEnabled(!isLinphone);
                }
            }
            /* Hide/disable options not relevant for unknown caller */
            if (privateNumber)
                hideMenuItem(menu, R.id.call_detail_view_contact);
            // Both block items stay only when the identity allows a blacklist, the number is not
            // private and it is not already in the local BlockedNumbers list; in every other case
            // both are removed.
            if (MyIDsApplication.getCurrentIdentity().getAllowBlacklist() &&
                    !privateNumber && !new BlockedNumbers(accountSession.getId()).isBlockedNumber(this, contactNUmber)) {

            } else {
                menu.removeItem(R.id.block_caller);
                menu.removeItem(R.id.unblock_caller);
            }
            // Runs after the read-only disable above, so a linked, non-private contact stays
            // openable either way.
            if (!privateNumber && contactId != 0) {
                setMenuItemEnabled(menu, R.id.call_detail_view_contact, true);
            }

            // Add to existing contact is hidden when the contact list is empty or the group already
            // has a positive contact id.
            if (ContactsUtil.isContactListEmpty() || (newContact)) {
                hideMenuItem(menu, R.id.call_detail_existing_contact);
            }
            if (privateNumber) {
                hideMenuItem(menu, R.id.call_detail_existing_contact);
            }

            // With native contacts and no enrolment, both contact actions are removed whatever the
            // earlier steps chose.
            if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()
                    && !FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
                menu.removeItem(R.id.call_detail_view_contact);
                menu.removeItem(R.id.call_detail_existing_contact);
            }

        } catch (Exception e) {
            // Any exception leaves the menu as far as it got; the finally block still closes the
            // group.
            String TAG = "CallsDetailActivity";
            SecureLog.error(TAG, "addMenuOptions() - exception: " + e.getMessage());
        } finally {
            call.close();
        }
    }

    /**
     * Returns false for a null call; otherwise true when ContactsUtil treats the E.164 number as
     * private or the stored number is the empty string.
     */
    private boolean isPrivateCall(CallGroup call) {

        // Returns true if the call is from a private or empty number
        return call != null && (ContactsUtil.isPrivateCall(call.getE164PhoneNumber())
                || call.getPhoneNumber().equals(""));
    }

    /**
     * Adds the case of a null or empty phone, which is what addMenuOptions sees when loadById
     * fails.
     */
    private boolean isUnknownCaller(CallGroup call, String phone) {
        return isPrivateCall(call) || TextUtils.isEmpty(phone);
    }

    /**
     * Missing menus or items are skipped, so ids that were already removed cause no error.
     */
    private void hideMenuItem(Menu menu, int id) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Disable the specified menu item.
     *
     * @param menu
     *            Call details menu
     * @param id
     *            Menu resource id
     */

    private void disableMenuItem(Menu menu, int id) {
        // Thin wrapper that passes false to setMenuItemEnabled.
        setMenuItemEnabled(menu, id, false);
    }

    /**
     * Enable or disable the specified menu item.
     *
     * @param menu
     *            Call details menu
     * @param id
     *            Menu resource id
     * @param enabled
     *            True to enable, false to disable
     */
    private void setMenuItemEnabled(Menu menu, int id, boolean enabled) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Prepare whatsapp message to send
     */
    private void sendWhatsAppMessage(final int sendType, final long senderId, final String contactName, final String mobileNumber,
                                     final String profileUrl, final long contactId, final int opType) {
        // The handler reports back only through the listener, so the thread is opened in
        // onThreadEvent rather than after setThreadsAndFetch returns.
        WhatsAppThreadHandler whatsAppThreadHandler = new WhatsAppThreadHandler();
        whatsAppThreadHandler.setListener(new ThreadListener() {
            @Override
            public void onThreadEvent(MessageStatus messageStatus) {

                // A null status is ignored. A sent status opens the thread, passing the status
                // timestamp as the thread id; a status whose attempts equal EXPECTED_CODE shows
                // the chatting-with-another-user toast; anything else shows the generic error
                // toast.
                if (messageStatus != null) {
                    if (messageStatus.isSent()) {
                        SecureLog.verbose(TAG, "WhatsAppThreadHandler : longThreadId " + messageStatus.getTimestamp());
                        // Uses the application's current activity, not this one, because the
                        // callback may arrive after this screen has changed.
                        MessageUtils.sendOrOpenMessage(sendType, MyIDsApplication.getCurrentActivity(), senderId, contactName, mobileNumber, profileUrl, messageStatus.getTimestamp(), contactId, opType);

                    } else if (messageStatus.getAttempts() == WhatsAppThreadHandler.EXPECTED_CODE) {
                        DeviceUtil.showToast(MyIDsApplication.getCurrentActivity(), R.string.whatsapp_contact_chatting_withother_user);
                    } else {
                        DeviceUtil.showToast(MyIDsApplication.getCurrentActivity(), R.string.something_went_wrong);

                    }
                }
            }
        });

        // The recipient is looked up by number and identity; an id of 0 means no stored recipient,
        // so name, contact id and picture are filled in from the caller's values.
        RecipientContact contact = new RecipientContact(mobileNumber, accountSession.getId());
        if (contact.getId() == 0) {
            contact.setDisplayName(contactName);
            contact.setContactId(contactId);
            contact.setProfilePic(profileUrl);
        }

        ArrayList<RecipientContact> reciepientList = new ArrayList<RecipientContact>();
        reciepientList.add(contact);
        if (reciepientList.size() > 0) {
            // The list always holds the one recipient built above.
            whatsAppThreadHandler.setThreadsAndFetch(reciepientList);
        }
    }

    /**
     * Confirm delete call
     *
     * @param context Calling context
     * @param callId  call identifier
     */
    private void confirmDeleteCall(final Context context, final long callId) {

        // Cancel does nothing; Delete re-reads the group by id before deleting, so an id that is
        // already gone ends in the failure toast rather than a delete.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.id_confirm_delete_call_title);
        String conversationDeleteMsg = String.format(getResources().getString(R.string.id_confirm_delete_call));
        b.setMessage(conversationDeleteMsg)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                })
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Open the call
                CallGroup call = new CallGroup();
                // The group is closed on both branches before the activity finishes or the toast
                // is shown.
                if (call.loadById(callId)) {
                    call.deleteById(call.getId());
                    call.close();
                    // Return to the previous activity after deleting the call
                    finish();
                } else {
                    call.close();
                    Toast.makeText(context, R.string.call_could_not_delete, Toast.LENGTH_SHORT).show();
                    String TAG = "CallsDetailActivity";
                    SecureLog.error(TAG, "deleteCall() - Call could not be deleted.  callId: " + callId);
                }
            }
        }).show();
    }

    /**
     * Load phoneNumbers from passed contact ID
     *
     * @param contactId Contact Id
     */
    private void loadCallNumbers(long contactId) {
        // -1 is the default onMAMCreate uses when the "ContactID" extra is missing, so there is no
        // contact to read.
        if (contactId == -1)
            return;

        ArrayList<PhoneNumberEntry> list = ViewUtil.getContactPhones(this, contactId);

        if (list != null && list.size() > 0) {
            for (PhoneNumberEntry item : list) {
                if (!TextUtils.isEmpty(item.getNumber())) {
                    // Numbers are trimmed and normalized before going into the set, so the same
                    // number written in two formats is stored once if it normalizes the same way.
                    String mNumber = E164NumberUtils.normalizeNumber(item.getNumber().trim());
                    selectedNumbers.add(mNumber);
                }
            }
        }
    }

    /**
     * Receives the loader's results; only onContactSelected acts, and onCursorLoaded is left
     * empty.
     */
    private class CallModelListener implements CursorCallback {
        // Call adapter
        private final CallDetailAdapter callAdapter;

        // List view
        private final ListView listView;

        /**
         * Call model listener
         */
        public CallModelListener(CallDetailAdapter adapter, ListView listView) {
            this.callAdapter = adapter;
            this.listView = listView;
        }

        @Override
        public void onCursorLoaded(Cursor cursor) {

        }

        /**
         * Database load complete
         *
         * @param model Updated model
         */
        @Override
        public void onContactSelected(final ContentContainer model) {
            // Update the list and the header on the UI thread
            if (listView != null) {
                // View updates are posted with runOnUiThread so they run on the main thread
                // whichever thread delivers the model.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SecureLog.debug(TAG, "loadComplete() - mListView.getCount()"
                                + listView.getCount() + " mCallAdapter.getCount(): "
                                + callAdapter.getCount() + "Model Count" +
                                model.count());
                        // The loaded model replaces the field, so later reads in sendMessage see
                        // the loaded name, picture and contact id.
                        callRecord = (CallRecord) model;
                        int count = model.count();
                        // The adapter is attached again and told the data changed, so the list
                        // redraws from the loaded rows.
                        listView.setAdapter(callAdapter);
                        callAdapter.notifyDataSetChanged();

                        String displayName = callRecord.getDisplayName();
                        String callNumber = callRecord.getPhoneNumber();
                        // A private number replaces any stored name with the private-number string
                        // and keeps the number hidden.
                        if (ContactsUtil.isPrivateCall(callNumber)) {
                            displayName = MyIDsApplication.getCurrentActivity().getResources().getString(R.string.private_number);
                        }
                        if (!TextUtils.isEmpty(displayName)) {
                            nameView.setText(displayName);
                            if (ContactsUtil.isPrivateCall(callNumber)) {
                                phoneView.setVisibility(View.GONE);
                            } else {
                                phoneView.setVisibility(View.VISIBLE);
                                phoneView.setText(callRecord.getPhoneNumber());
                            }
                        } else {
                            phoneView.setVisibility(View.GONE);
                            String alphaCallInfo = CallGroupRecyclerAdapter.stripPlusSign(callRecord.getPhoneNumber());
                            nameView.setText(alphaCallInfo);
                        }

                        // An empty picture address falls back to the default contact icon.
                        String uriString = callRecord.getProfilePic();
                        if (!TextUtils.isEmpty(uriString)) {
                            ContactPhotoLoader.loadPhoto(profileIcon, uriString);
                        } else {
                            profileIcon.setImageResource(R.drawable.empty_default_contact_icon);
                        }
                    }
                });
            }
        }
    }

    /**
     * Static so the dialog click handlers can call it; the result is logged on every call.
     */
    protected static boolean isConnected() {
        boolean mConnectionStatus = ConnectivityReceiver.isConnected();

        String TAG = "CallsDetailActivity";
        SecureLog.info(TAG, "isConnected() - status: " + mConnectionStatus);

        return mConnectionStatus;
    }

    /**
     * The menu is built in onMAMPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown; it stays empty until onMAMPrepareOptionsMenu fills
        // it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action based on the selected menu
        String TAG = "CallsDetailActivity";
        long contactId;
        boolean newContact;
        // The group is re-read on each tap, so every action uses the stored number and contact id,
        // not the intent extras.
        CallGroup call = new CallGroup();
        try {
            String phone = null;
            contactId = 0L;
            newContact = false;

            if (call.loadById(callGroupId)) {
                phone = call.getPhoneNumber();
                contactId = call.getContactId();
                newContact = contactId > 0;
            }
            // When the load fails, selectedNumber is null and the contact actions receive a null
            // number.
            selectedNumber = phone;
            switch (item.getItemId()) {
                case android.R.id.home:

                    onBackPressed();
                    break;
                case R.id.call_detail_view_contact:
                    // A positive contact id opens that contact; otherwise the add-contact screen
                    // opens with the number.
                    if (newContact) {
                        openContactById(contactId);
                    } else {
                        openAddContact(contactId, selectedNumber);
                    }
                    break;
                case R.id.call_detail_existing_contact:
                    openExistingContact(contactId, selectedNumber);
                    break;
                case R.id.call_detail_delete:
                    confirmDeleteCall(this, callGroupId);
                    break;
                // Both block items go through prepareBlockList; whether a block or an unblock is
                // sent depends on isBlocked, not on the argument.
                case R.id.block_caller:
                    prepareBlockList(true);
                    break;
                case R.id.unblock_caller:
                    prepareBlockList(false);
                    break;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onOptionsItemSelected() - exception: " + e.getMessage());
        } finally {
            call.close();
        }

        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateNavigationIcon() {
        if (toolbar != null) {
            // The logo is only changed when the themed back icon resolves.
            Drawable navigationIcon = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);

            if (navigationIcon != null) {
                toolbar.setNavigationIcon(navigationIcon);

                // Pick the toolbar logo
                Drawable drawable;
                int status = ConnectivityReceiver.getConnectionType(MyIDsApplication.getContext());
                // For a Wi-Fi-only identity on a connection type other than 1, the logo is drawn
                // with state 0 instead of the live SIP state.
                if (MyIDsApplication.getCurrentIdentity().getWifiOnly() && status != 1) {
                    drawable = navIconFactory.getIconWithState(getTheme(), MyIDsApplication.getCurrentIdentity(), 0);
                } else {
                    drawable = navIconFactory.getIconWithState(getTheme(), MyIDsApplication.getCurrentIdentity(), SipManager.getSipState());
                }
                if (drawable != null) {
                    toolbar.setLogo(drawable);
                }
            }

            // Setting each image child's own layout params again makes it request a new layout.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                Toolbar.LayoutParams toolBarLayoutParams = (Toolbar.LayoutParams) view.getLayoutParams();
                if (view instanceof ImageView) {
                    view.setLayoutParams(toolBarLayoutParams);
                }
            }
        }
    }


    /**
     * Go to Contacts.
     *
     * @param contactId - Number of contact ID.
     */
    private void openContactById(long contactId) {

        // The long id is narrowed to int before starting the contact view.
        ContactsUtil.startContactView(this, (int) contactId);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // The theme chosen in the constructor is applied and locked.
        setTheme(theme);
        setThemeLocked(true);
        // Do not show subtitle by default on this screen
        setSubtitleEnabled(false);

        activityContext = this;

        Intent intent = getIntent();
        accountSession = MyIDsApplication.getCurrentIdentity();
        // Missing extras default to -1 for both ids and null for the number.
        contactId = intent.getLongExtra("ContactID", -1);
        phoneNumber = intent.getStringExtra("PhoneNumber");
        callGroupId = intent.getLongExtra("CallGroupId", -1);
        String subtitle = getResources().getString(R.string.call_details);
        currentUser = MyIDsApplication.getSettingsStore().getDeviceNumber();

        appBarLayout = findViewById(R.id.appbar);

        if (appBarLayout != null) {
            // The cast assumes the action-bar brand drawable is a ColorDrawable.
            ColorDrawable background = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            if (background != null) {
                appBarLayout.setBackground(background);
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textView = (TextView) findViewById(R.id.title_detail);
        if (toolbar != null) {
            updateNavigationIcon();
            toolbar.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
            setSupportActionBar(toolbar);

            int primaryTextColor = ThemeUtils.getTextColor(this, getTheme());
            toolbar.setTitleTextColor(primaryTextColor);
            // With a title view in the layout it shows the subtitle; otherwise the toolbar title
            // is used and the back arrow is picked to contrast with the theme.
            if (!TextUtils.isEmpty(subtitle)) {
                if (textView != null) {
                    textView.setText(subtitle);
                    textView.setTextColor(primaryTextColor);
                } else {
                    if (toolbar != null) {
                        toolbar.setTitle(subtitle);
                        if (!ThemeUtils.isDarkTheme()) {
                            getSupportActionBar().setHomeAsUpIndicator(getDrawable(R.drawable.navigation_bar_back_dark));
                        } else {
                            getSupportActionBar().setHomeAsUpIndicator(getDrawable(R.drawable.navigation_bar_back_light));
                        }
                    }
                }
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameView = (TextView) findViewById(R.id.tvFirstName);
        profileIcon = (CircularImageView) findViewById(R.id.call_profile_icon);
        phoneView = (TextView) findViewById(R.id.tvPhoneNumber);
        final ImageView ivWhatsApp = (ImageView) findViewById(R.id.ivMessageWhatsApp);

        listView = findViewById(R.id.calls_detail_list);
        callRecord = new CallRecord();
        callAdapter = new CallDetailAdapter(this, callRecord);
        // In a new instance the loader field is still null; the check releases an old loader if
        // one is already set.
        if (callsLoader != null) {
            callsLoader.release();
        }
        callsLoader = new RequeryCursorLoader(callRecord,
                new CallModelListener(callAdapter, listView), null);
        // The group id becomes the only selection argument; for example a group id of 42 queries
        // call_group=?, bound to "42", newest first.
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(callGroupId);

        if (callsLoader != null) {
            callsLoader.loadModel(SELECTION_CALL_GROUP, whereArgs, SORT_ORDER);
        }
        listView.setAdapter(callAdapter);
        // The type-3 message icon is only set up for an identity with a positive id that has a
        // stored config row.
        if (accountSession.getId() > 0) {
            IdentityConfig whatsConfig = new IdentityConfig();
            try {

                if (whatsConfig.searchSorted(whatsConfig.buildIdentitySelection(accountSession.getId()), null, null)) {
                    SecureLog.info(TAG, "whatsConfig : is already there in DB just update");


                    long cId = callRecord.getContactId();
                    // 3 is the WhatsApp message type
                    RecordTag tag = MessageHelper.getInstance().findThreadForAddress(phoneNumber, accountSession.getId(), 3);
                    // The icon shows when the number is not an emergency number and the config
                    // enables type 3, or a type-3 thread already exists; in both cases the number
                    // must not be private and the contact id read from callRecord must be
                    // positive.
                    if (((!(PhoneUtil.isEmergencyNumber(phoneNumber)) && whatsConfig.isWhatsAppEnabled()) || tag.getId() > 0) && !(ContactsUtil.isPrivateCall(phoneNumber)) && cId>0) {
                        ivWhatsApp.setVisibility(View.VISIBLE);
                    }else {
                        ivWhatsApp.setVisibility(View.GONE);
                    }

                    ivWhatsApp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendMessage(3);
                        }
                    });
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "" + e.getMessage());
            } finally {
                // The config is closed on every path, including after an exception.
                whatsConfig.close();
            }
        }
        phoneIcon = (ImageView) findViewById(R.id.call_detail_phone_icon);
        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty numbers get an alert event instead of a call attempt.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    DeviceUtil.placeCall(activityContext, phoneNumber, contactId,  null, "call",false);
                } else {
                    ServerConfig alertEvent = new ServerConfig();
                    alertEvent.number = phoneNumber;
                    alertEvent.message = MyIDsApplication.getContext().getResources().getString(R.string.private_number_toast_message);
                    EventBus.getDefault().post(alertEvent);
                }
            }
        });
        messageIcon = (ImageView) findViewById(R.id.call_detail_message_icon);
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 0 goes through sendMessage without the opt-in step.
                sendMessage(0);
            }
        });
        // register this class for Event Bus.
        EventBus.getDefault().register(this);
        // The intent number seeds the block set, so block requests cover at least this caller's
        // number.
        selectedNumbers.add(phoneNumber);
    }

    /**
     * Sends or opens a conversation with phoneNumber over the given message type, or posts an
     * alert event when the number is empty or the identity looked up by the number is visible.
     */
    private void sendMessage(int type) {
        ServerConfig alertEvent;
        if (!TextUtils.isEmpty(phoneNumber) ) {
            if (Identity.lookupByNumber(phoneNumber).isVisible) {
                alertEvent = new ServerConfig();
                alertEvent.number = phoneNumber;
                alertEvent.message = MyIDsApplication.getContext().getResources().getString(
                        R.string.private_number_toast_message_for_text);
                EventBus.getDefault().post(alertEvent);
            } else {
                // The name, picture and contact id come from the loaded callRecord; an empty name
                // falls back to the number.
                String contactName = callRecord.getDisplayName();
                String mobileNumber = phoneNumber;
                String profileUrl = callRecord.getProfilePic();
                long cId = callRecord.getContactId();
                if (TextUtils.isEmpty(contactName)) {
                    contactName = mobileNumber;
                }

                // An existing thread for this number, identity and type gives a positive id; 0 or
                // less means none exists.
                RecordTag messageTag = MessageHelper.getInstance().findThreadForAddress(mobileNumber, accountSession.getId(), type);
                long longThreadId = messageTag.getId();
                // 3 is the WhatsApp message type
                if(type == 3) {
                    // With no thread yet, type 3 first asks for opt-in confirmation; with a
                    // thread, a state of 1 sets the thread flag before the thread opens.
                    if (longThreadId <= 0) {
                        showOptInDialog(type, accountSession.getId(), contactName, mobileNumber, profileUrl, longThreadId, cId, 0);
                    } else {
                        if (messageTag.getState() == 1) {
                            MessageHelper.getInstance().setThreadFlag(messageTag.getId(), true);
                        }
                        MessageUtils.sendOrOpenMessage(type, MyIDsApplication.getCurrentActivity(), accountSession.getId(), contactName, mobileNumber, profileUrl, longThreadId, cId, 0);
                    }
                }else {
                    // For other types the profile picture is passed only when the record has a
                    // positive contact id; otherwise null is sent.
                    if (cId > 0) {
                        MessageUtils.sendOrOpenMessage(type, MyIDsApplication.getCurrentActivity(), accountSession.getId(), contactName, mobileNumber, profileUrl, longThreadId, cId, 0);
                    } else {
                        MessageUtils.sendOrOpenMessage(type, MyIDsApplication.getCurrentActivity(), accountSession.getId(), contactName, mobileNumber, null, longThreadId, cId, 0);
                    }
                }
            }
        } else {
            alertEvent = new ServerConfig();
            alertEvent.number = phoneNumber;
            alertEvent.message = MyIDsApplication.getContext().getResources().getString(
                    R.string.private_number_toast_message_for_text);
            EventBus.getDefault().post(alertEvent);
        }
    }

    @Override
    public void onMAMDestroy() {
        CallRecord totalMissedCall = null;
        try {
            super.onMAMDestroy();
            EventBus.getDefault().unregister(this);

            // Every call row in the group gets read set to 1 as the screen closes, so they no
            // longer count as unread; a group id of -1 or 0 skips this.
            if (callGroupId > 0) {
                totalMissedCall = new CallRecord();
                totalMissedCall.setRead(1);
                String whereClause = SELECTION_CALL_GROUP;
                String[] whereArgs = new String[1];
                whereArgs[0] = String.valueOf(callGroupId);
                int count = totalMissedCall.updateWhere(whereClause, whereArgs);
                SecureLog.debug(TAG, "onDestroy() - set " + count + " calls read");
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Ondestroy exception : " + e.getMessage());
        } finally {
            // The records and the identity are closed in finally, even when the update throws.
            if (totalMissedCall != null) {
                totalMissedCall.close();
            }
            if (callRecord != null) {
                callRecord.close();
            }
            if (accountSession != null) {
                accountSession.close();
            }
        }
    }

    /**
     * Asks for opt-in before the first type-3 message; the dialog cannot be dismissed without
     * choosing a button.
     */
    private void showOptInDialog(final int sendType, final long senderId, final String contactName, final String mobileNumber,
                                 final String profileUrl, final long longThreadId, final long contactId, final int opType) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.send_opt_in_header));
        builder.setMessage(getString(R.string.send_optin_popup));
        builder.setCancelable(false);
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                //do nothing
            }
        })

                .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only confirmation starts the thread creation; cancel does nothing.
                        sendWhatsAppMessage(sendType, senderId, contactName, mobileNumber, profileUrl, contactId, opType);
                    }
                });
        builder.create().show();
    }

    /**
     * Runs on the main thread after a contacts update and reloads the calls so names and pictures
     * stay current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnContactsSuccessfulUpdate(EventPoster.FinishEvent mEvent) {
        try {
            String TAG = "CallsDetailActivity";
            SecureLog.info(TAG, "OnContactsSuccessfulUpdate");
            if (callsLoader != null) {
                callsLoader.reload();
            }
        } catch (Exception e) {
            String TAG = "CallsDetailActivity";
            SecureLog.error(TAG, "onMessagesChange() exception = " + e);
        }
    }

    /**
     * Joins the digits of every selected number with "|" and counts them; for example "+1
     * 555-0100" and "+1 555-0199" could give "15550100|15550199" with a count of 2, in the order
     * the set returns them.
     */
    private void prepareBlockList(boolean isBlockedNumber) {
        BlockedContact blockedContact = new BlockedContact();
        String blockIDs = null;
        int count = 0;
        for (String mId : selectedNumbers
        ) {
            if (blockIDs == null) {
                blockIDs = TypeUtils.stripNonDigits(mId);
            } else {
                blockIDs = blockIDs + "|" + TypeUtils.stripNonDigits(mId);
            }
            count++;
        }
        // With an empty set nothing is sent; otherwise the block list helper is created before the
        // request so handleBlockList can apply the result.
        if (blockIDs != null) {
            blockListManager = new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getId());
            confirmBlockCaller(blockIDs, count);
        }
    }

    /**
     * Both branches send through BlockListProclet only while connected; when offline, nothing is
     * sent and no message is shown.
     */
    public void confirmBlockCaller(final String numbersToDelete, final int numberslength) {
        final Identity mIdentity = MyIDsApplication.getCurrentIdentity();
        try {
            final String defaultDomain = MyIDsApplication.getSettingsStore().getDeviceNumber();

            // The action comes from isBlocked, which addMenuOptions sets while it builds the
            // menu; block shows a confirmation dialog first, while unblock sends the request
            // straight away.
            final String mAction = isBlocked ? "unblock" : "block";
            final String TAG = "CallsDetailActivity";
            SecureLog.info(TAG, "blockCallerNumberConfirmation() - User confirmation for blcoking or unblocking the number");
            if (mAction.equalsIgnoreCase("block")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.block_contacts_questions));
                builder.setMessage(R.string.block_list_msg);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.block_contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SecureLog.info(TAG, "blockCallerNumberConfirmation() - Yeah, block/unblock selected number(s)");
                        // The block goes ahead only if the remaining quota covers every number in
                        // the request; for example a quota of 1 with 2 numbers shows the size
                        // toast instead.
                        int currentCount = BlockedNumbers.getRemainingQuota(mIdentity.getRowId());
                        if (currentCount >= numberslength) {
                            if (isConnected()) {
                                BlockListProclet.startSetBlockListForId(mIdentity.getNumber(), mIdentity.getSipPassword(), defaultDomain, "block", numbersToDelete, mIdentity.getRowId(), null);
                            }
                        } else {
                            Toast.makeText(CallsDetailActivity.this, getResources().getString(R.string.block_list_size), Toast.LENGTH_LONG).show();
                        }
                        // Rebuilds the menu after either outcome so the block items are evaluated
                        // again.
                        invalidateOptionsMenu();
                    }
                });
                builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SecureLog.info(TAG, "blockCallerNumberConfirmation() - Don't block/unblock selected number");
                    }
                });
                builder.create().show();
            } else {
                if (isConnected()) {
                    BlockListProclet.startSetBlockListForId(mIdentity.getNumber(), mIdentity.getSipPassword(), defaultDomain, "unblock", numbersToDelete, mIdentity.getRowId(), null);
                }
            }
        } catch (Exception e) {
            String TAG = "CallsDetailActivity";
            SecureLog.error(TAG, "blockCallerNumberConfirmation exception : " + e.getMessage());
        } finally {
            // The identity is closed when this method returns, which for block is before the user
            // answers the dialog.
            if (mIdentity != null) {
                mIdentity.close();
            }
        }

    }

    /**
     * Applies a block or unblock result to the local list; a street value of "0" means success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails mAddressDetails) {
        String TAG = "CallsDetailActivity";
        SecureLog.debug(TAG, "handleBlockList() - response: " + mAddressDetails.toString());
        if (TextUtils.equals(mAddressDetails.street, "0")) {
            // A result that arrives before prepareBlockList ran in this instance is ignored.
            if (blockListManager == null) {
                return;
            }
            // On a block result each selected number is toggled for the current account; on any
            // other action each is removed from the list.
            if (mAddressDetails.country.equalsIgnoreCase("block")) {
                for (String mId : selectedNumbers
                ) {
                    blockListManager.toggleNumber(mId, accountSession.getId());
                }
            } else {
                for (String mId : selectedNumbers
                ) {
                    blockListManager.removeNumber(mId);
                }
            }

        } else {
            // On failure the action name from country is put before the failure text.
            AlertUtil.displayToast(mAddressDetails.country + getString(R.string.block_unblock_number_fail));
        }
    }

    /**
     * Display message in toast
     *
     * @param alertEvent event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertEvent(MeetingInfo alertEvent) {
        // Shows the event's location text as a toast.
        AlertUtil.displayToast(alertEvent.location);
    }

    // Requery the call list when the calls change.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallsChange(EmptyMarker mEvent) {
        // Any calls change reloads the list and header for this group through the same loader.
        SecureLog.debug(TAG, "onCallsChange()");

        if (callsLoader != null) {
            callsLoader.reload();
        }
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, because addMenuOptions inflates into
        // it again; without the clear, each invalidateOptionsMenu call would add a second copy of
        // every item.
        menu.clear();
        // Rebuilding the menu here also refreshes isBlocked before the next block tap.
        addMenuOptions(menu);
        return super.onMAMPrepareOptionsMenu(menu);
    }


}
