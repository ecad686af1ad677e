/*
 * Runs an Exchange contacts search driven by the tab title, which onTabTitleChanged treats as the
 * query. After visibility updates, it schedules one of three searches 3 seconds later, chosen by
 * DeviceUtil.isGoodApp() and the identity's modern-auth flag. Tapping a result can add it through
 * onItemLongClickHook, which first runs a duplicate check built from isDuplicateOfExisting,
 * isSameContact and hasMatchingField. EventBus handlers, registered in onMAMCreate, reload the
 * list, show preloaded results and close the progress dialog. The views are fetched in
 * onMAMViewCreated, and later callbacks use them without null checks.
 */
package com.sydera.myids.ui.main.fragments;

import com.sydera.myids.util.DeviceUtil;
import app.valritor.ValritorBuildConfig;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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

import app.log.SecureLog;
import app.calllog.adapter.PreloadContentAdapter;
import app.core.SyncHelper;
import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;
import app.ui.callbacks.ContactCursor;
import app.contact.GenericContact;
import app.contact.RecordWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsExchangeSearchFragment extends ContactsBaseFragment {
    private static final String TAG = "ContactsExchangeSearchFragment";
    private TextView contactLabel;
    private TextView notSupportedView;
    RecyclerView contactsList;
    private ListView preloadList;
    private PreloadContentAdapter preloadAdapter;
    /**
     * Set by onTabTitleChanged from the stripped title and read by updateEmptyState; only a
     * non-empty title reassigns it, so it keeps its last value when the title is cleared.
     */
    boolean m_isNumericQuery;
    /**
     * Replaced inside the delayed runnable of onTabTitleChanged; stopped there and in
     * showPreloadContacts before a new search or preload list takes over.
     */
    SyncHelper searchTask;
    /**
     * Holds the single dialog opened by showProgress; null while none is shown, which
     * dismissProgress relies on.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Looks up rows in the account from dataSource.getRowId() whose source equals the contact's
     * account type name and whose sync1 equals its nickname. Returns true when one of them, other
     * than the contact itself, fails isSameContact. A null contact or a query with no rows gives
     * false.
     */
    private boolean isDuplicateOfExisting(long rawContactId) {
        // Starts true and flips to false at the first qualifying row, which also ends the loop;
        // the method returns its negation.
        boolean releaseDupe = true;
        GenericContact contact = getContact(rawContactId);
        if (contact != null) {
            // The key is the nickname alone; StringBuilder.append turns a null nickname into the
            // text "null".
            StringBuilder key = new StringBuilder();
            key.append(contact.getNickname());
            GenericContact dupeCheck = GenericContact.ofAccount(dataSource.getRowId());
            if (dupeCheck.queryWith("source=? and sync1=?", new String[]{contact.getAccountTypeName(), key.toString()}, null)) {
                // The first pass reads the current row before any moveToNext, so every returned
                // row is checked, including the first.
                do {
                    // Rows whose contact id equals rawContactId are skipped, so the contact is
                    // never compared with itself.
                    if (dupeCheck.getContactId() != rawContactId && !isSameContact(contact, dupeCheck)) {
                        releaseDupe = false;
                    }
                } while (dupeCheck.moveToNext() && releaseDupe);

                dupeCheck.close();
            }
            contact.close();
        }

        return !releaseDupe;
    }

    /**
     * Returns false as soon as a non-empty email of contact1 also appears among contact2's emails.
     * Otherwise it returns true when some entry of contact1 has no counterpart per
     * hasMatchingField, and false when every entry has one or contact1 has none. Example: contact1
     * {name Ann, email e1} and contact2 {email e1} give false in the email pass; with contact2
     * {email e2}, Ann's name row finds no name row and the result is true.
     */
    private boolean isSameContact(GenericContact contact1, GenericContact contact2) {
        List<RecordWrapper> list1ContactData = ContactsUtil.getContactDataList(contact1);
        List<RecordWrapper> list2ContactData = ContactsUtil.getContactDataList(contact2);
        // The first pass walks contact1's entries in order; the break on hasNext is its only exit
        // besides the early return.
        Iterator iterator2 = list1ContactData.iterator();
        do {
            if (!iterator2.hasNext()) break;
            RecordWrapper list1ContactDataSingleEntry = (RecordWrapper) iterator2.next();
            // Picks out the email rows by their MIME type.
            String id = list1ContactDataSingleEntry.getMimeType();
            if (id.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                String emailAddr = list1ContactDataSingleEntry.getEmailAddress();
                // Empty emails are skipped, so blank email rows on both sides never match here.
                if (!TextUtils.isEmpty(emailAddr))
                    for (RecordWrapper list2ContactDataSingleEntry : list2ContactData) {
                        if (list2ContactDataSingleEntry.getMimeType().equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            if (TextUtils.equals(list2ContactDataSingleEntry.getEmailAddress(), emailAddr))
                                return false;
                        }

                    }

            }

        } while (true);

        // In the second pass every entry kind counts, but hasMatchingField handles only name,
        // postal, email and phone; a single entry of any other kind makes the result true.
        for (RecordWrapper list1ContactDataSingleEntry : list1ContactData) {


            if (!hasMatchingField(list1ContactDataSingleEntry, list2ContactData)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true when list2 holds an entry of the same MIME type with an equal key field:
     * getData1() for names and postal addresses, the email address for emails, the phone number
     * for phones. A null MIME type on data1 gives false.
     */
    private boolean hasMatchingField(RecordWrapper data1, List<RecordWrapper> list2) {
        String id = data1.getMimeType();
        if (id != null)
            for (RecordWrapper data2 : list2) {
                if (data2.getMimeType().equals(id))
                    if (id.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        // This writes to data2 before comparing: it is filled from getFullName()
                        // and updateById is called with its row id. The check below then reads
                        // getData1() again.
                        if (TextUtils.isEmpty(data2.getData1())) {
                            data2.setData1(data2.getFullName());
                            data2.updateById(data2.getRowId());
                        }
                        if (TextUtils.equals(data2.getData1(), data1.getData1()))
                            return true;
                    } else if (id.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // Postal rows compare getData1() as stored, without the full-name fallback
                        // the name branch applies.
                        if (TextUtils.equals(data2.getData1(), data1.getData1()))
                            return true;
                    } else if (id.equals(Email.CONTENT_ITEM_TYPE)) {
                        if (TextUtils.equals(data2.getEmailAddress(), data1.getEmailAddress()))
                            return true;
                    } else if (id.equals(Phone.CONTENT_ITEM_TYPE)) {
                        // TextUtils.equals compares exact strings and treats two nulls as equal,
                        // so numbers formatted differently do not match.
                        if (TextUtils.equals(data2.getPhoneNumber(), data1.getPhoneNumber()))
                            return true;
                    }

            }

        return false;
    }


    /**
     * Any running search is cancelled first. If the view is not created yet, the adapter is
     * built but not attached.
     */
    private void showPreloadContacts(ArrayList<String> resultList) {
        if (searchTask != null) {
            searchTask.stop();
        }

        // Each call wraps resultList in a new adapter; the previous adapter is replaced, not
        // updated.
        preloadAdapter = new PreloadContentAdapter(getActivity(),
                R.layout.contact_list_preload_item, resultList);

        if (preloadList != null) {
            preloadList.setAdapter(preloadAdapter);
        }

    }

    @Override
    protected boolean shouldShowAll() {
        return false;
    }


    /**
     * filterText3 (the query the tab hands on) is read here. A numeric query, or one
     * under 3 characters, hides the list and shows a count of 0; "abc" shows the list with
     * m_.count().
     */
    @Override
    protected void updateEmptyState(ContentContainer m_) {
        super.updateEmptyState(m_);
        contactLabel.setVisibility(
                TextUtils.isEmpty(filterText3) ? View.GONE : View.VISIBLE);

        contactsList.setVisibility(
                (m_isNumericQuery || filterText3.length() < 3)
                        ? View.GONE
                        : View.VISIBLE);
        // The count stays 0 in the same cases that hide contactsList, so the label never counts
        // rows that are not shown.
        int count = 0;
        if (!m_isNumericQuery && filterText3.length() >= 3) {
            count = m_.count();
        }
        // The count is formatted into the directory_contacts string, and the result is parsed as
        // HTML before display.
        contactLabel.setText(Html.fromHtml(String.format(getActivity().getResources().getString(
                R.string.directory_contacts), Integer.toString(count))));
    }

    /**
     * Every click first goes to onCallClicked; only when DeviceUtil.isGoodApp() is false does it
     * also run the add path in onItemLongClickHook.
     */
    @Override
    public void onItemClick(View view, long itemId) {
        onCallClicked(view, itemId);
        if (!DeviceUtil.isGoodApp()
                && !DeviceUtil.isGoodApp()) {
            onItemLongClickHook(view, itemId);
        }
    }


    /**
     * Adds the clicked result unless it is judged a duplicate, then hands it off in one of three
     * ways. The contact and dupeCheck cursors are closed in finally on every path.
     */
    @Override
    protected void onItemLongClickHook(View view, long itemId) {
        GenericContact contact = getContact(itemId);
        GenericContact dupeCheck = null;
        try {
            if (contact != null) {
                dupeCheck = GenericContact.ofAccount(dataSource
                        .getRowId());
                // The nickname is wrapped in % wildcards and escaped as a whole by
                // sqlEscapeString, so quotes cannot end the literal; e.g. O'Neil becomes
                // '%O''Neil%'.
                boolean query = dupeCheck.query(
                        ContactsContract.PhoneLookup.DISPLAY_NAME + " like "
                                + DatabaseUtils.sqlEscapeString("%" + contact.getNickname() + "%"),
                        null, null, -1, true);
                boolean dupeFound = false;
                // Only a display-name hit leads to the finer isDuplicateOfExisting check; with no
                // hit, the contact is added without it.
                if (query) {
                    //okay, this may be a dupe
                    dupeFound = isDuplicateOfExisting(itemId);
                    if (dupeFound) {
                        dupeCheck.close();
                    }
                }
                if (!dupeFound) {
                    // Flags the row dirty with sync state 1 and stores a random avatar color as
                    // its sort index, then calls countByRawId with the same item id.
                    contact.setDirty(true);
                    contact.setSyncState(1);
                    contact.setSortIndex(AvatarStyle.DEFAULT.getRandomColor());
                    contact.countByRawId(itemId);
                    // The handoff is tried in order: isGoodApp builds post a StopEvent, which this
                    // fragment also receives in onUpdateExchangeContacts; otherwise the valritor
                    // flavor calls FlavorUtils.addContact; otherwise onSyncProgress runs when
                    // dataSource is set.
                    if (DeviceUtil.isGoodApp()
                            || DeviceUtil.isGoodApp()) {
                        EventBus.getDefault().post(new EventPoster.StopEvent());
                    } else if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                        FlavorUtils.addContact(contact);
                    } else if (dataSource != null) {
                        FlavorUtils.onSyncProgress(getActivity(), dataSource, itemId);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (contact != null) {
                contact.close();
            }
            if (dupeCheck != null) {
                dupeCheck.close();
            }
        }

    }


    /**
     * Dismisses any earlier dialog first, so mProgressDialog holds at most one. The dialog is not
     * cancelable and stays open until dismissProgress runs, as the EventBus handlers do.
     */
    public void showProgress(final int resId) {
        dismissProgress();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(resId));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog is held; clearing the field tells showProgress and later calls
     * that none is open.
     */
    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Takes the tab title as the search query: it updates visibility, then, for a query of 3 or
     * more characters, schedules a search 3 seconds later.
     */
    @Override
    public void onTabTitleChanged(String title) {
        super.onTabTitleChanged(title);

        boolean searchVisible = !TextUtils.isEmpty(title);
        // Plus signs are removed before the digit check, so "+15551234" counts as numeric. A title
        // of only "+" becomes empty, which isDigitsOnly also reports as digits.
        if (title != null && title.length() > 0) {
            title = title.replace("+", "");
            m_isNumericQuery = TextUtils.isDigitsOnly(title);
        }
        rootView.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        contactLabel.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        // In isGoodApp builds numeric queries are not searched: the not-supported message appears
        // and the method returns.
        if (DeviceUtil.isGoodApp()
                || DeviceUtil.isGoodApp()) {
            notSupportedView
                    .setVisibility(m_isNumericQuery ? View
                            .VISIBLE : View.GONE);
            if (m_isNumericQuery)
                return;
        }

        // The check uses the stripped title, so "+12", which is 2 long after stripping, stops here
        // once visibility is updated. A null title passes this check but fails searchVisible
        // below.
        if (title != null && title.length() < 3)
            return;

        // Captured as final for the runnables; it is the stripped title, unlike filterText3, which
        // the modern-auth branch uses.
        final String query = title;

        if (searchVisible) {
            SecureLog.info(TAG, "Search filter :" + query);
            if (!DeviceUtil.isGoodApp()
                    && !DeviceUtil.isGoodApp()) {

                // Each branch waits 3 seconds before acting. Runnables posted earlier are not
                // removed, so every qualifying change runs its own. The modern-auth branch reads
                // filterText3 both when checking and when the runnable runs.
                if (MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()) {
                    if (filterText3 != null && filterText3.length() > 2) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG,"modern auth enabled");
                                FlavorUtils.clearCache(filterText3);
                            }
                        }, 3000);
                    }
                } else {
                    if (query != null && query.length() > 2) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SecureLog.info(TAG,"modern auth not enabled");
                                FlavorUtils.onSyncError(
                                        dataSource, query);
                            }
                        }, 3000);
                    }
                }

            } else {
                // The running task is stopped now, but its replacement is only created when the
                // runnable fires 3 seconds later.
                if (searchTask != null)
                    searchTask.stop();
                if (query != null && query.length() > 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SecureLog.info(TAG,"starting the Bems Search handler");
                            searchTask = new SyncHelper(getActivity(), query);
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

        EventBus.getDefault().register(this);

        contactSource = ContactsSource.Exchange;
        resourceId = R.layout.fragment_exchange_search_contacts;
    }

    /**
     * The isRegistered check keeps unregister from running if registration never happened.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * On each resume, re-adds this fragment as a listener when tabButtonsFragment is set.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (tabButtonsFragment != null) {
            tabButtonsFragment.addListener(this);
        }
    }

    /**
     * Fetches the views that updateEmptyState, onTabTitleChanged and the event handlers use
     * without null checks, so those calls need this to have run first.
     */
    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);
        contactLabel = (TextView) rootView
                .findViewById(R.id.contact_label);
        notSupportedView = (TextView) rootView
                .findViewById(R.id.not_sup_msg);
        contactsList = (RecyclerView) rootView
                .findViewById(R.id.lvContacts);

        preloadList = (ListView) rootView.findViewById(R.id.lvPreloadContacts);

    }

    /**
     * Acts only when the current contacts source code is Exchange; it runs on the main thread as
     * the annotation requests.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreloadContacts(EventPoster.SelectionEvent event) {
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange
                .getCode()) {
            showPreloadContacts(event.selected);
            contactsList.setVisibility(View.VISIBLE);
            preloadList.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeContacts(EventPoster.StopEvent event) {
        SecureLog.debug(TAG, "onUpdateExchangeContacts() - reloading exchange search contacts");
        // While a sync or contact sync runs for the active identity, it returns at once and leaves
        // any progress dialog open for a later StopEvent or ReadyEvent.
        if (MyIDsApplication.getSettingsStore().isSyncing(MyIDsApplication.getActiveIdentityId())
                || MyIDsApplication.getSettingsStore().isContactSyncRunning(MyIDsApplication.getActiveIdentityId())) {
            return;
        }
        dismissProgress();
        onRefresh();
        contactsList.setVisibility(View.VISIBLE);
        preloadList.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeNoContacts(EventPoster.ReadyEvent me) {
        SecureLog.debug(TAG, "onUpdateExchangeNoContacts() - dismissing the spinner");
        dismissProgress();
    }

    /**
     * The clicked view's id selects the call, add or base long-click path; each gets
     * cursor.getModifiedAt() as the item id.
     */
    @Override
    public void onItemAction(View itemView, int position, ContentContainer container, View view) {
        // container must be a ContactCursor; any other type throws ClassCastException here.
        ContactCursor cursor = (ContactCursor) container;
        switch (view.getId()) {
            case R.id.call_layout:
                onItemClick(itemView, cursor.getModifiedAt());
                break;
            case R.id.add_contact_layout:
                onItemLongClickHook(itemView, cursor.getModifiedAt());
                break;
            default:
                onItemLongClick(itemView, cursor.getModifiedAt());
                break;
        }
    }

    /**
     * Returns the menu resource id contacts_exchange_menu.
     */
    @Override
    public int getTabCount() {
        return R.menu.contacts_exchange_menu;
    }
}
