/*
 * Searches the Exchange directory and lets the user copy a found entry into the account's own
 * contacts. A title of three or more characters schedules a search after 3000 ms, and the kind of
 * search depends on DeviceUtil.isGoodApp() and the identity's modern-auth flag. Results arrive as
 * EventBus events that reload the list, swap in a preload list or close the spinner. Adding a
 * contact first runs a duplicate check against the account (isDuplicate, isSameContact,
 * hasMatchingField), then marks the row dirty and hands it on according to the build flavor.
 * onTabTitleChanged and updateListState use views bound in onMAMViewCreated, so they depend on
 * that having run.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import com.sydera.myids.util.DeviceUtil;
import app.valritor.ValritorBuildConfig;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.ContentContainer;

import app.calllog.adapter.PreloadContentAdapter;
import app.core.SyncHelper;
import app.contacts.provider.ContactsSource;
import app.contacts.events.EventPoster;
import app.ui.callbacks.ContactCursor;
import app.contact.GenericContact;
import app.contact.RecordWrapper;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Directory search over Exchange contacts. Rows are not selectable; taps and buttons go through
 * onItemAction and onItemClick.
 */
public class ContactsExchangeSearchBCFragment extends ContactsBaseBCFragment {
    private static final String TAG = "ContactsExchangeSearchBCFragment";

    /**
     * At most one dialog is held: showProgress closes any earlier one first, and the StopEvent and
     * ReadyEvent handlers close it.
     */
    private ProgressDialog progressDialog = null;
    private TextView contactLabel;
    /**
     * Second list, shown in place of contactsList after a SelectionEvent and hidden again by
     * onUpdateExchangeContacts.
     */
    private ListView preloadList;
    private PreloadContentAdapter preloadAdapter;

    RecyclerView contactsList;
    /**
     * Set from the last non-empty title and kept unchanged when the title is cleared.
     */
    boolean isPhoneQuery;
    private TextView notSupportedMsg;
    /**
     * Holds the SyncHelper started by the most recent delayed search task.
     */
    SyncHelper searchTask;

    @Override
    public int getTabCount() {
        return R.menu.contacts_exchange_menu;
    }

    /**
     * Returns false when the contact is missing or the account has no row whose source equals its
     * account type and whose sync1 equals its nickname. Otherwise it walks those rows until one
     * has a different contact id and isSameContact returns false; only then does result become
     * false, and the method returns true.
     */
    private boolean isDuplicate(long rowId){
        GenericContact selectedContact = getContact(rowId);
        boolean result = true;
        if (selectedContact != null) {
            // Concatenation turns a null nickname into the text "null", so the query always gets a
            // non-null argument.
            String display_name = "" + selectedContact.getNickname();
            GenericContact profileContacts = GenericContact.ofAccount(settings.getRowId());
            if (profileContacts.queryWith("source=? and sync1=?", new String[]{selectedContact.getAccountTypeName(), display_name}, null)) {
                do {
                    if ((profileContacts.getContactId() == rowId) || isSameContact(selectedContact, profileContacts)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } while (profileContacts.moveToNext() && result == true);
                profileContacts.close();
            }
        }
        return !result;
    }

    /**
     * Any non-empty email shared by both contacts returns false at once. Otherwise the result is
     * true at the first record of contact1 that hasMatchingField cannot match in contact2. For
     * example, name "A" plus phone "1" against name "A" alone is true because the phone has no
     * match. An empty record list for contact1 gives false.
     */
    private boolean isSameContact(GenericContact contact1, GenericContact contact2){
        List<RecordWrapper> dataList1 = ContactsUtil.getContactDataList(contact1);
        List<RecordWrapper> dataList2 = ContactsUtil.getContactDataList(contact2);
        boolean result = false;
        for (RecordWrapper rw1: dataList1) {
            String mimeType = rw1.getMimeType();
            if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                String email = rw1.getEmailAddress();
                if (!TextUtils.isEmpty(email)) {
                    for (RecordWrapper rw2 : dataList2) {
                        if (rw2.getMimeType().equals("vnd.android.cursor.item/email_v2")) {
                            String email2 = rw2.getEmailAddress();
                            if (TextUtils.equals(email2, email)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // The loop stops at the first unmatched record, so result keeps that true value.
        for (RecordWrapper rw1: dataList1){
            result = !hasMatchingField(rw1, dataList2);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Compares one field per mime type: name and postal use getData1, email uses
     * getEmailAddress, phone uses getPhoneNumber. Other mime types never match, and a
     * null mime type returns false.
     */
    private boolean hasMatchingField (RecordWrapper rw1, List<RecordWrapper> rwList){
        String mimeType = rw1.getMimeType();
        if (mimeType != null) {
            for (RecordWrapper rw2:rwList) {
                if (rw2.getMimeType().equals(mimeType)) {
                    if (mimeType.equals("vnd.android.cursor.item/name")) {
                        // This step writes to rwList entries before comparing. A name record with
                        // an empty getData1 gets setData1(getFullName()) and
                        // updateById, whether or not a match follows.
                        if (TextUtils.isEmpty(rw2.getData1())) {
                            rw2.setData1(rw2.getFullName());
                            rw2.updateById(rw2.getRowId());
                        }
                        if (TextUtils.equals(rw2.getData1(), rw1.getData1())) {
                            return true;
                        }
                    } else if (mimeType.equals("vnd.android.cursor.item/postal-address_v2")) {
                        if (TextUtils.equals(rw2.getData1(), rw1.getData1())) {
                            return true;
                        }
                    } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                        if (TextUtils.equals(rw2.getEmailAddress(), rw1.getEmailAddress())) {
                            return true;
                        }
                    } else if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                        if (TextUtils.equals(rw2.getPhoneNumber(), rw1.getPhoneNumber())) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no entry of the same mime type has an equal compared field, including when
        // rwList is empty.
        return false;
    }

    /**
     * Releases the main adapter before the preload adapter takes over; if the views are not bound
     * yet, the adapter is built but not attached.
     */
    private void showPreloadContacts(ArrayList<String> preloadContactIDs) {
        if (adapter != null) {
            adapter.release();
        }
        preloadAdapter = new PreloadContentAdapter(getActivity(), R.layout.contact_list_preload_item, preloadContactIDs);
        if (preloadList != null) {
            preloadList.setAdapter(preloadAdapter);
        }
    }

    @Override
    protected void onContactSelected(View view, long rowId) {

        GenericContact selectedContact = getContact(rowId);
        GenericContact profileContacts = null;

        try {
            if (selectedContact != null) {
                profileContacts = GenericContact.ofAccount(settings.getRowId());
                String display_name = selectedContact.getNickname();
                // sqlEscapeString quotes the pattern and escapes its quotes, so a nickname such as
                // O'Neil becomes a single literal inside %...%.
                boolean matchFound = profileContacts.query("display_name like " + DatabaseUtils.sqlEscapeString("%" + display_name + "%"), null, null, -1, true);
                // isDuplicate runs only when the LIKE query found at least one account contact
                // with a similar display name; otherwise the contact is always added.
                boolean duplicate = matchFound && isDuplicate(rowId);
                if (duplicate) {
                    if (profileContacts != null) {
                        profileContacts.close();
                    }
                    return;
                }
                // Marks the row for sync with sync state 1, gives it a random avatar colour as its
                // sort index, then calls countByRawId with the same row id.
                selectedContact.setDirty(true);
                selectedContact.setSyncState(1);
                selectedContact.setSortIndex(AvatarStyle.SyncMode.getRandomColor());
                selectedContact.countByRawId(rowId);
                // The row is handed on by exactly one path: a StopEvent when isGoodApp is true,
                // FlavorUtils.addContact in the valritor flavor, or else
                // FlavorUtils.onSyncProgress when settings exists.
                if (DeviceUtil.isGoodApp() || DeviceUtil.isGoodApp()) {
                    EventBus.getDefault().post(new EventPoster.StopEvent());
                } else if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                    FlavorUtils.addContact(selectedContact);
                } else if (settings != null) {
                    FlavorUtils.onSyncProgress(getActivity(), settings, rowId);
                }
            }
        } catch (Exception e) {

        } finally {
            // Both objects are closed here on every path, including after an exception, which ends
            // the method without rethrowing.
            if (selectedContact != null) {
                selectedContact.close();
            }
            if (profileContacts != null) {
                profileContacts.close();
            }
        }
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected void updateListState(ContentContainer container) {
        super.updateListState(container);

        contactLabel.setVisibility(TextUtils.isEmpty(filterText) ? View.GONE : View.VISIBLE);
        // The list is hidden for phone queries and for filters of one or two characters. A null
        // filter keeps it visible.
        contactsList.setVisibility((isPhoneQuery || (filterText != null && filterText.length() < 3)) ? View.GONE : View.VISIBLE);
        int counter = 0;
        // The counter follows the same rule as the list: "ab" shows 0, while "abc" with 4 results
        // shows 4 in the directory_contacts label.
        if (!isPhoneQuery && (filterText == null || filterText.length() >= 3)) {
            counter = container.count();
        }
        String label = getActivity().getResources().getString(R.string.directory_contacts);
        contactLabel.setText(Html.fromHtml(String.format(label, Integer.toString(counter))));

    }

    public void showProgress(int id) {
        dismissProgress();

        // The spinner cannot be cancelled by the user, so it stays until dismissProgress runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(id));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void onItemClick(final View view, final long rowId) {
        // callContact always runs. When isGoodApp is false, the same tap also goes through
        // onContactSelected, so the contact is added as well as called.
        callContact(view, rowId);
        if (!DeviceUtil.isGoodApp() && !DeviceUtil.isGoodApp()) {
            onContactSelected(view, rowId);
        }
    }

    @Override
    public void onTabTitleChanged(final String title) {
        super.onTabTitleChanged(title);
        boolean b = !TextUtils.isEmpty(title);
        if (title != null && title.length() > 0) {
            // "5551234" and "+1 555" both count as phone queries, the second because it starts
            // with "+"; "ann" does not.
            isPhoneQuery = TextUtils.isDigitsOnly(title.replace("+", "")) || title.startsWith("+");
        }

        rootView.setVisibility(b ? View.VISIBLE : View.GONE);
        contactLabel.setVisibility(b ? View.VISIBLE : View.GONE);

        // When isGoodApp is true, phone queries show the not-supported message and stop here;
        // other titles hide it.
        if (DeviceUtil.isGoodApp() || DeviceUtil.isGoodApp()) {
            notSupportedMsg.setVisibility(isPhoneQuery ? View.VISIBLE : View.GONE);
            if (isPhoneQuery) {
                return;
            }
        }

        // Titles of one or two characters, and empty ones, stop here. Past this point the title is
        // either null, so b is false and nothing runs, or at least three characters long.
        if (title != null && title.length() < 3) {
            return;
        }

        if (b) {
            if (!DeviceUtil.isGoodApp() && !DeviceUtil.isGoodApp()) {
                if (MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()) {
                    // The runnable reads filterText when it runs, 3000 ms later, so it clears the
                    // cache for whatever filter is current at that time, not the title that
                    // scheduled it.
                    if (filterText != null && filterText.length() > 2) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG, "modern auth enabled testing");
                                FlavorUtils.clearCache(filterText);
                            }
                        }, 3000);
                    }
                } else {
                    SecureLog.info(TAG, "modern auth not enabled testing");
                    if (title != null && title.length() > 2) {
                        // new Handler() binds to the calling thread's looper, so the delayed call
                        // runs on the thread that delivered the title change.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG, "modern auth not enabled");
                                FlavorUtils.onSyncError(settings, title);
                            }
                        }, 3000);
                    }
                }
            } else {
                // searchTask is replaced only when the delayed task runs, so stop() here acts on
                // the task created for an earlier title.
                if (searchTask != null) {
                    searchTask.stop();
                }
                if (title != null && title.length() > 2) {
                    Handler handler = new Handler();
                    // Posted runnables are never removed, so each qualifying title starts its own
                    // SyncHelper after 3000 ms, and searchTask ends up holding the one started
                    // last.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SecureLog.info(TAG, "starting the Bems Search handler");
                            searchTask = new SyncHelper(getActivity(), title);
                            searchTask.start();
                        }
                    }, 3000);
                }
            }
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Registration lasts until onMAMDestroy, where the guarded unregister also closes the base
        // class's settings.
        EventBus.getDefault().register(this);
        sourceType = ContactsSource.Exchange;
        layoutResId = R.layout.fragment_exchange_search_contacts;
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        if (tabButtons != null) {
            tabButtons.addListener(this);
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (settings != null) {
            settings.close();
        }
    }

    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);

        // All four views are looked up without checks, so rootView must exist once the base
        // onMAMViewCreated returns.
        contactLabel = (TextView) rootView.findViewById(R.id.contact_label);
        notSupportedMsg = (TextView) rootView.findViewById(R.id.not_sup_msg);
        contactsList = (RecyclerView) rootView.findViewById(R.id.lvContacts);
        preloadList = (ListView) rootView.findViewById(R.id.lvPreloadContacts);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreloadContacts(EventPoster.SelectionEvent event) {
        // Acts only while Exchange is the current source: it shows the selected ids in the preload
        // list and hides the main list.
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
            showPreloadContacts(event.selected);
            contactsList.setVisibility(View.GONE);
            preloadList.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeContacts (EventPoster.StopEvent event) {
        SecureLog.debug(TAG, "onUpdateExchangeContacts() - reloading exchange search contacts");
        // When BEMS search or lookup is enabled for the active identity, the event is ignored and
        // the spinner and preload list stay as they are.
        if (MyIDsApplication.getSettingsStore().isBemsSearchEnabledFor(MyIDsApplication.getActiveIdentityId()) ||
                MyIDsApplication.getSettingsStore().isBemsLookupEnabledFor(MyIDsApplication.getActiveIdentityId())) {
            return;
        }
        dismissProgress();
        onRefresh();
        // Swaps back from the preload list to the refreshed main list.
        contactsList.setVisibility(View.VISIBLE);
        preloadList.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeNoContacts (EventPoster.ReadyEvent event) {
        SecureLog.debug(TAG, "onUpdateExchangeNoContacts() - dismissing the spinner");
        dismissProgress();
    }

    @Override
    public void onItemAction(View view, int position, ContentContainer container, View sourceView) {
        ContactCursor cursor = (ContactCursor) container;
        // The id of the tapped child view picks the handler. Each one receives
        // cursor.getModifiedAt() at the current position as its rowId, and taps on any other view
        // go to onItemLongClick.
        switch (sourceView.getId()) {
            case R.id.add_contact_layout:
                onContactSelected(view, cursor.getModifiedAt());
                break;

            case R.id.call_layout:
                onItemClick(view, cursor.getModifiedAt());
                break;

            default:
                onItemLongClick(view, cursor.getModifiedAt());
                break;
        }
    }
}
