/*
 * Shows one contact source's contacts in a RecyclerView and turns each row's actions (call,
 * message, star, delete, group) into calls to that contact. The source and the layout come from
 * the fragment arguments, and onMAMCreateView turns the source into contactStore. On resume,
 * onRefresh checks that the store's account type matches the identity's configured source. If it
 * does, setupAdapter builds a new adapter and ContactModelLoader over the store's cursor helper,
 * and onAttach starts a query. The loader then hands its results back through onContactSelected,
 * which swaps the adapter's cursor on the UI thread and updates the parent ContactsListFragment.
 * Filter text from the tab callbacks narrows the query, and subclasses can change it through
 * getSelection, getSelectionArgs and isSelectable.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.app.MAMFragment;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.ContactModelLoader;
import com.sydera.myids.service.actions.ContactSync;
import com.sydera.myids.service.actions.MasterContactFixUp;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.main.fragments.TabButtonsFragment;
import com.sydera.myids.ui.main.view.LabeledValue;
import com.sydera.myids.ui.main.view.TabButtonsView;
import com.sydera.myids.ui.setting.blocklist.ContactCallback;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.ContactListAdapter2;
import app.ui.callbacks.ContactCursor;
import app.ui.callbacks.CursorCallback;
import app.ui.callbacks.OnItemActionListener;
import app.ui.callbacks.TabListener;
import app.ui.callbacks.ViewCallback;
import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;

import java.util.ArrayList;
import java.util.List;

public class ContactsBaseBCFragment extends MAMFragment
        implements AdapterView.OnItemClickListener, com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener, CursorCallback, TabListener,
        OnItemActionListener, ViewCallback {

    private static final String TAG = "ContactsBaseBCFragment";
    /**
     * Keys shared by newInstance, which writes the arguments bundle, and onMAMCreateView, which
     * reads it back.
     */
    private static final String KEY_RESOURCE_ID = "ResourceId";
    private static final String KEY_CONTACT_SOURCE = "ContactSource";

    /**
     * Replaced by the argument value whenever arguments exist; Bundle.getInt returns 0 for a
     * missing key.
     */
    protected int layoutResId = R.layout.fragment_movius_contacts;
    protected View rootView;
    /**
     * Stays Unknown until onMAMCreateView reads the arguments, and contactStore is created from
     * whatever value it holds then.
     */
    protected ContactsSource sourceType = ContactsSource.Unknown;

    ContactListAdapter2 adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    protected Identity settings;
    /**
     * Set in onRefresh from the store's account type name. When that name is empty it keeps its
     * previous value.
     */
    private ContactsSource pendingSourceType;
    /**
     * Created in setupAdapter and released there before each replacement, so only one loader holds
     * the cursor helper's resources at a time.
     */
    ContactModelLoader contactsLoader = null;

    protected GenericContact contactStore;

    public PopupMenu popupMenu = null;

    protected TabButtonsFragment tabButtons;

    /**
     * Empty means unfiltered. Both tab callbacks set it, but only onTabTitleChanged reloads
     * afterwards.
     */
    protected String filterText = "";

    /**
     * Re-read from the current identity in onMAMResume and onAttach. Only the primary order is
     * passed to the loader.
     */
    protected int primarySortOrder = ContactSortOrder.SORT_DEFAULT.getValue();
    protected int secondarySortOrder = ContactSortOrder.SORT_DEFAULT.getValue();

    /**
     * First visible row, captured in onMAMPause and restored in updateListState when it is still
     * inside the new result.
     */
    private int savedScrollPosition;
    /**
     * -1 means nothing pending. Child clicks and tab jumps set it, and a runnable posted in
     * onMAMResume clears it.
     */
    private int pendingScrollPosition = -1;
    /**
     * Copied from pendingScrollPosition when the delete dialog opens.
     */
    protected int savedPendingPosition = -1;

    /**
     * Cached from the adapter after each cursor swap so getItemCount can answer without touching
     * the adapter.
     */
    protected int itemCount = 0;

    /**
     * Hook for subclasses. Null here means the query carries no extra WHERE clause.
     */
    protected String getSelection() {
        return null;
    }

    /**
     * Only consulted by onAttach when getSelection returns a non-empty clause.
     */
    protected List<String> getSelectionArgs() {
        return null;
    }

    /**
     * Passed to the loader on every load in onAttach.
     */
    protected boolean isSelectable() {
        return true;
    }

    protected void updateListState(ContentContainer cursor) {

        // The parent must be a ContactsListFragment; any other parent type makes this cast throw
        // ClassCastException.
        ContactsListFragment f = (ContactsListFragment) getParentFragment();

        boolean isSearch = this instanceof ContactsExchangeSearchBCFragment;

        if (null != f) {
            // The parent only receives unfiltered, non-search results, so what it sees for the
            // source reflects the full list rather than a narrowed one.
            if (TextUtils.isEmpty(filterText) && !isSearch) {
                f.onContactSourceEvent(cursor);

            }

            TextView empty;
            // Exchange and search subclasses always hide the empty label. Other lists show it only
            // for a filtered query with zero rows: filter "zz" with count 0 shows it, while an
            // empty filter with count 0 hides it.
            if (this instanceof ContactsExchangeBCFragment || isSearch) {
                empty = (TextView) f.getRootView().findViewById(R.id.tv_no_contacts_found);
                if (null != empty)
                    empty.setVisibility(View.GONE);

            } else {
                empty = (TextView) f.getRootView().findViewById(R.id.tv_no_contacts_found);
                if (null != empty)
                    if (cursor.count() == 0 && null != filterText && filterText.length() > 0)
                        empty.setVisibility(View.VISIBLE);
                    else
                        empty.setVisibility(View.GONE);
            }

        }

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // Guards against scrolling past the new end. A saved position of 12 with 10 rows is
        // skipped, and position 3 with 10 rows scrolls to row 3.
        if (null != lm && savedScrollPosition != -1 && savedScrollPosition < cursor.count()) {
            lm.scrollToPosition(savedScrollPosition);
        }
    }


    protected void setupAdapter() {
        // Releases the previous loader first because a new one is built below over the same cursor
        // helper.
        if (null != contactsLoader) {
            //close resources
            contactsLoader.release();
        }

        // The adapter gets whether the list is unfiltered, the current identity and the parent's
        // firstState. These are read only at construction, so a filter change needs a new adapter.
        adapter = new BlockContactsAdapter(contactStore.getCursorHelper(), this, TextUtils.isEmpty(filterText),
                MyIDsApplication.getCurrentIdentity(), getActivity(), ContactsListFragment.firstState);

        if (null != recyclerView) {
            // set the adapter to the RecyclerView

            recyclerView.setAdapter(adapter);
        }

        // Passes this fragment as the callback, so loaded results arrive in onContactSelected.
        contactsLoader = new ContactModelLoader(contactStore.getCursorHelper(), this, null);
        if (adapter != null) {
            adapter.setBlockList(new ContactCallback() {
                @Override
                public void onResult() {
                }
            });
        }

    }

    /**
     * Strips only parentheses and hyphens before PhoneUtil.isNumeric, so spaces are kept. For
     * example "(555)-123" is tested as "555123". The caller must pass a non-null string.
     */
    private boolean isPhoneNumber(String s) {
        boolean isNumber = false;
        s = s.replace("(", "");
        s = s.replace(")", "");
        s = s.replace("-", "");

        isNumber = PhoneUtil.isNumeric(s);

        return isNumber;

    }

    @Override
    public void onCursorLoaded(Cursor cursor) {

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        return false;
    }



    /**
     * A row tap places a call.
     */
    @Override
    public void onItemClick(View view, long id) {

        callContact(view, id);
    }

    @Override
    public void onItemLongClick(View view, long id) {

        // The id is narrowed from long to int. The flag tells ContactsUtil whether this is the
        // search subclass.
        if (null != recyclerView) {
            ContactsUtil.setContactInVisibleGroup(getActivity(), (int) id,
                    this instanceof ContactsExchangeSearchBCFragment);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {

    }

    protected void onContactSelected(View view, long id) {

    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onChildClick(View view, long id, int childPosition, View v) {
        // Records the tapped row so onMAMResume can see a pending position, then toggles the star.
        pendingScrollPosition = childPosition;
        markFavourite(view, id, childPosition, v);

    }

    @Override
    public void onChildLongClick(View view, long id, int childPosition) {

        // When the configuration is read-only or server delete is off, and the identity uses the
        // Exchange source, only locally added contacts may be deleted. In every other combination
        // the confirmation dialog is shown.
        if ((MyIDsApplication.getMainConfig().getInitialConfig().isReadOnly()
                || !MyIDsApplication.getMainConfig().getInitialConfig().isExchangeDeleteOnServer())
                && MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {

            boolean isLocallyAdded = ContactSyncUtil.isLocallyAdded(getActivity(), id);
            if (isLocallyAdded) {
                showDeleteAlertDialog(view, id, childPosition);

            } else {
                // Contacts that were not added locally get this toast instead of a dialog.
                Toast.makeText(getActivity(), R.string.cannot_delete_imported_contacts, Toast.LENGTH_SHORT).show();
            }

        } else {
            showDeleteAlertDialog(view, id, childPosition);

        }

    }

    @Override
    public void onSelectionChanged(View view, long id) {
        // Requires the host activity to be a HomeActivity. This local variable shadows the
        // settings field and is closed in the finally block, while the field stays open.
        Identity settings = ((HomeActivity) getActivity()).getIdentity();
        GenericContact contact = getContact(id);

        try {

            if (null != contact) {

                // These values are effectively final so the popup listener below can capture them.
                String nickName = contact.getNickname();
                String fileAs = contact.getDisplayLabel();
                int version = contact.getVersion();

                ArrayList<PhoneNumberEntry> numbers = ViewUtil.getContactPhones(getActivity(), id);

                // The branches mirror callContact: one number messages directly, several open a
                // picker, and none shows a toast.
                if (numbers != null && numbers.size() > 0) {

                    if (numbers.size() == 1) {
                        String number = numbers.get(0).getNumber();

                        if (null != number) {
                            MessageUtils.sendOrOpenMessage(0, getActivity(), settings.getRowId(), nickName, number,
                                    fileAs, -1L, id, version);
                        }

                    } else if (numbers.size() > 1) {

                        // The chosen number is read from the picker's adapter at the clicked
                        // position, and the popup is dismissed after sending.
                        final PickNumberPopup popup = new PickNumberPopup(getActivity());

                        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long pos) {
                                PhoneNumberEntry pe = (PhoneNumberEntry) parent.getItemAtPosition(position);

                                MessageUtils.sendOrOpenMessage(0, getActivity(), settings.getRowId(), nickName,
                                        pe.getNumber(), fileAs, -1L, id, version);

                                popup.dismiss();

                            }
                        });

                        popup.showPopup(view, numbers);

                    }

                } else {

                    Toast.makeText(getActivity(), R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the finally block still closes both resources.
            SecureLog.error(TAG, "Exception :" + e.getMessage());
        } finally {
            if (null != contact)
                contact.close();
            if (null != settings)
                settings.close();
        }
    }

    /**
     * Rebuilds and requeries only when the store's account source equals the identity's configured
     * source. For example, an Exchange store while the identity is set to Native reloads nothing.
     * Any exception, including one from a still-null pendingSourceType, is logged and swallowed.
     */
    @Override
    public void onRefresh() {
        SecureLog.info(TAG, "reloadContacts");

        try {
            String type = contactStore.getAccountTypeName();

            if (!TextUtils.isEmpty(type)) {
                pendingSourceType = ContactsSource.fromName(type);
            }

            if (pendingSourceType.getCode() == (settings.getContactsUseNative())) {
                setupAdapter();

                // Runs after setupAdapter because the query goes through the loader that
                // setupAdapter just created.
                onAttach();
            }

        } catch (Exception e) {
            SecureLog.error(TAG, "reloadContacts exception :  " + e.getMessage());

        }

    }

    @Override
    public void onTabSelected(String value) {
        // Only stores the filter; the next onRefresh applies it.
        filterText = value;
    }

    @Override
    public void onHeaderClick(View view, long id) {

    }

    @Override
    public TabButtonsFragment getTabButtons() {
        return null;
    }

    @Override
    public void onTabTitleChanged(String value) {
        SecureLog.debug(TAG, "filterResults(" + value + ")");
        // Stores the filter and reloads at once, so each title change issues a new query.
        filterText = value;
        if (TextUtils.isEmpty(value)) {

        }
        onRefresh();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(TAG, "onCreate()");
        // Held for the fragment's life. onAttach, getContact and onRefresh read its row id and
        // source.
        settings = MyIDsApplication.getCurrentIdentity();
    }

    @Override
    public @Nullable
    View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SecureLog.info(TAG, "onCreateView()");
        // The arguments are read here, not in onMAMCreate, so contactStore exists before
        // onMAMResume calls onRefresh.
        Bundle arguments = getArguments();
        if (arguments != null) {
            layoutResId = arguments.getInt(KEY_RESOURCE_ID);
            sourceType = ContactsSource.fromCode(arguments.getInt(KEY_CONTACT_SOURCE));
        }
        contactStore = GenericContact.create(sourceType);

        SecureLog.info(TAG, "onCreate()");

        setHasOptionsMenu(true);

        rootView = inflater.inflate(layoutResId, container, false);

        // The cast requires BrandResources to return a ColorDrawable. The alpha of 128 is about
        // half of the 0 to 255 Drawable range.
        ColorDrawable background = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
        background.setAlpha(128);

        return rootView;
    }

    @Override
    public void onMAMPause() {

        super.onMAMPause();

        // The cast assumes the LinearLayoutManager installed in onMAMViewCreated.
        if (null != recyclerView && recyclerView.getLayoutManager() != null) {
            savedScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        SecureLog.info(TAG, "onResume()");

        // Reloads before re-reading the sort settings. onAttach reads primarySortOrder from the
        // identity itself, so the query already uses the current value.
        onRefresh();

        primarySortOrder = MyIDsApplication.getCurrentIdentity().getContactsSortMethod();
        secondarySortOrder = MyIDsApplication.getCurrentIdentity().getContactsDisplayOrderMethod();

        if (null != recyclerView) {
            recyclerView.setVisibility(View.VISIBLE);

            if (pendingScrollPosition != -1) {

                // The pending position is cleared on the next message-queue pass, after any layout
                // already queued.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingScrollPosition = -1;

                    }
                });

            }
        }

    }

    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);

        // If the layout has no lvContacts view, recyclerView stays null and the list-related steps
        // elsewhere are skipped.
        recyclerView = (RecyclerView) view.findViewById(R.id.lvContacts);

        if (null != recyclerView) {

            // use this setting to improve performance
            recyclerView.setHasFixedSize(true);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

        }

    }


    @Override
    public void onContactSelected(final ContentContainer container) {

        // The loader may deliver results off the main thread, so the cursor swap and view updates
        // are posted to the UI thread. getActivity() must still be non-null at that point.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.changeCursor(container);
                    // The count is taken right after the swap, before updateListState uses the new
                    // container.
                    itemCount = adapter.getItemCount();
                }

                updateListState(container);

                ContactsListFragment f = (ContactsListFragment) getParentFragment();
                if (null != f) {
                    // Lets the parent adjust its source controls to the identity's configured
                    // source.
                    f.updateSourceVisibility(settings.getContactsUseNative());
                }
            }
        });

    }

    private void showDeleteAlertDialog(final View cv, final long id, final int pos) {

        try {
            if (null != recyclerView)
                savedPendingPosition = pendingScrollPosition;
            savedPendingPosition = pendingScrollPosition;
            // The dialog cannot be cancelled by touching outside it, so only the two buttons close
            // it, and only the positive one deletes.
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.delete_contacts_question);
            builder.setMessage(R.string.want_to_delete_contact).setCancelable(false).setPositiveButton(com.sydera.emmsdk.R.string.settings_delete,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            removeContact(cv, id, pos);

                            dialog.dismiss();

                        }
                    }).setNegativeButton(com.sydera.emmsdk.R.string.settings_do_not_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex) {
            SecureLog.error(TAG, "showDeleteAlertDialog exception : " + ex.getMessage());
        }
    }

    /**
     * Opens the store for the identity's row id and positions it on the raw contact id. Returns
     * null when the id is not found. The caller owns the result and must close it.
     */
    protected GenericContact getContact(long id) {
        GenericContact contact = GenericContact.ofAccount(settings.getRowId());

        if (!contact.moveToRawId(id)) {
            return null;
        }

        return contact;
    }

    /**
     * Order of steps: sync to Exchange only when Exchange is writable, then delete, run the master
     * fix-up, reset the import tracker, and save the cleared imported-all-local flag. Exceptions
     * are logged and reported with a toast, and the contact is always closed.
     */
    private void removeContact(View cView, long id, int position) {
        GenericContact contact = getContact(id);
        try {
            if (null != contact) {
                if (!MyIDsApplication.getMainConfig().getInitialConfig().isReadOnly()
                        && MyIDsApplication.getMainConfig().getInitialConfig().isExchangeDeleteOnServer()) {

                    // Runs before the local delete, using the same open contact.
                    FlavorUtils.syncExchangeItem(contact, id);

                }
                deleteContact(contact, position);

                // The master fix-up starts only after the local row has been deleted.
                MasterContactFixUp.getInstance().start(getActivity());

                ContactSync.resetImportState();

                GlobalSettings globalSetting = MyIDsApplication.getMainConfig().getGlobalSettings();

                globalSetting.setImportedAllLocalContactsLocal(false);

                globalSetting.saveSettings();

                SecureLog.info(TAG, "Import all contact source state: " + globalSetting.isImportedAllLocalContacts());

                Toast.makeText(getActivity(), R.string.contact_was_deleted, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            SecureLog.error(TAG, "removeContact exception : " + ex.getMessage());
            Toast.makeText(getActivity(), R.string.error_deleting_contact, Toast.LENGTH_SHORT).show();
        } finally {
            if (null != contact)
                contact.close();
        }

    }

    private boolean deleteContact(GenericContact contact, int position) {
        SecureLog.info(TAG, "deleteContact ");
        boolean success = false;

        if (null == contact) {
            return false;
        }
        // Deletes by the contact's raw id, not by the list id. Only exactly one removed row counts
        // as success, so 0 or 2 rows show the error toast.
        int rowsDeleted = contact.deleteRow(contact.getRawContactId(), false);
        success = (rowsDeleted == 1);

        // On success the list reloads here, before removeContact goes on to the fix-up and
        // settings changes.
        if (success)
            onRefresh();
        else
            Toast.makeText(getActivity(), R.string.error_deleting_contact, Toast.LENGTH_SHORT).show();

        return success;
    }

    protected void callContact(final View view, final long id) {
        SecureLog.info(TAG, "Contact list call button clicked");
        final GenericContact contact = getContact(id);
        try {
            if (null == contact) {
                // A missing contact gets a toast and an early return; the finally block still
                // runs.
                Toast.makeText(view.getContext(), R.string.cannot_find_contact, Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<PhoneNumberEntry> numbers = ViewUtil.getContactPhones(getActivity(), id);

            if (numbers != null && numbers.size() > 0) {
                if (numbers.size() == 1) {
                    String number = numbers.get(0).getNumber();
                    // A single entry with a null number places no call and shows nothing.
                    if (null != number)
                        DeviceUtil.placeCall(getActivity(), number, id, null, "call", false);

                } else if (numbers.size() > 1) {
                    // The picker places the call with the chosen entry's number and the same
                    // contact id, then dismisses itself.
                    final PickNumberPopup popup = new PickNumberPopup(getActivity());

                    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                            PhoneNumberEntry pe = (PhoneNumberEntry) parent.getItemAtPosition(position);
                            DeviceUtil.placeCall(getActivity(), pe.getNumber(), id, null, "call", false);

                            popup.dismiss();
                        }
                    });

                    popup.showPopup(view, numbers);
                }
            } else {
                Toast.makeText(view.getContext(), R.string.contact_has_no_number, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ignore) {
        } finally {
            if (null != contact)
                contact.close();

        }
    }


    @Override
    public void onItemAction(View view, int position, ContentContainer containernner, View v) {
        ContactCursor cursor = (ContactCursor) containernner;

        if (null != cursor) {
            // Takes the row's id from getModifiedAt(). Only values above 0 are dispatched, and
            // only when a view is given.
            boolean updated = cursor.getModifiedAt() > 0 ? true : false;

            if (updated && view != null) {

                // Dispatches on the tapped control's id, so v must be non-null. Any control not
                // listed falls through to the long-click handler.
                switch (v.getId()) {
                    case R.id.mark_favorite_layout:
                        onChildClick(view, cursor.getModifiedAt(), position, v);
                        break;
                    case R.id.call_layout:
                        onItemClick(view, cursor.getModifiedAt());
                        break;
                    case R.id.delete_layout:
                        onChildLongClick(view, cursor.getModifiedAt(), position);
                        break;
                    case R.id.message_layout:
                        onSelectionChanged(view, cursor.getModifiedAt());
                        break;

                    default:
                        onItemLongClick(view, cursor.getModifiedAt());
                        break;
                }
            }
        }
    }

    @Override
    public void onAttach() {
        List<String> args = null;
        String sortOrder = null;

        // Re-read on every load so a sort change in settings applies to the next query.
        primarySortOrder = MyIDsApplication.getCurrentIdentity().getContactsSortMethod();

        String selection = getSelection();
        if (!TextUtils.isEmpty(selection))
            args = getSelectionArgs();

        boolean isFilter = !TextUtils.isEmpty(filterText);

        if (isFilter) {
            // sqlEscapeString quotes the pattern and doubles single quotes. For example, filter
            // O'Neil becomes display_name like '%O''Neil%'.
            String filterSelection = "display_name like " + DatabaseUtils.sqlEscapeString("%" + filterText + "%");
            // A subclass clause is ANDed after the name match, so both must hold.
            if (!TextUtils.isEmpty(selection))
                filterSelection += (" AND " + selection);

            String[] selectionArgs = null;
            if (args != null) {
                selectionArgs = new String[args.size()];
                for (int i = 0; i < args.size(); i++)
                    selectionArgs[i] = args.get(i);
            }

            // When the filter looks numeric, the name clause and the selection arguments are not
            // used; the query goes through a filter URI instead.
            if (isPhoneNumber(filterText)) {

                // The provider URI gets only plus signs and digits. For example, "(555)-12" is
                // appended as "55512".
                String numbers = PhoneUtil.keepPlusAndDigits(filterText);

                Uri uri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.PHONES_FILTER_URI, numbers);

                // native contacts are searched through the platform's filter URI
                if (settings.getContactsUseNative() == ContactsSource.Native.getCode()) {

                    // The Native source's URI gets the raw filter text, punctuation included.
                    uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, filterText);
                }

                // The selection, its arguments and the sort string are passed as null here.
                contactsLoader.loadContactsByUri(null, null, null, primarySortOrder, isSelectable(), uri);

            } else {

                contactsLoader.loadContacts(filterSelection, selectionArgs, sortOrder, primarySortOrder, isSelectable());
            }

        } else {
            String[] selectionArgs = null;

            // An empty argument list gives null here, while the filtered branch above would build
            // a zero-length array.
            if (args != null && args.size() > 0) {
                selectionArgs = new String[args.size()];
                for (int i = 0; i < args.size(); i++)
                    selectionArgs[i] = args.get(i);
            }

            // sortOrder is always null in this method, so ordering comes from primarySortOrder
            // alone.
            contactsLoader.loadContacts(selection, selectionArgs,

                    sortOrder, primarySortOrder, isSelectable());
        }

    }

    @Override
    public void onViewDetached() {
    }

    @Override
    public void onViewAttached(View v, TabButtonsView.TabItem item) {
        SecureLog.debug(TAG, "handleTabClicked: " + item.label);

        // Looks up a stored value by the identity's row id and the tab's label, and uses its count
        // as the row index to jump to.
        LabeledValue lv = MyIDsApplication.getSettingsStore().findRequestByName(settings.getRowId(), item.label);
        if (lv != null) {
            int pos = lv.getCount();
            SecureLog.debug(TAG, "handleTabClicked: moving to position " + pos);
            // An offset of 0 puts that row at the top. layoutManager must already have been set in
            // onMAMViewCreated.
            layoutManager.scrollToPositionWithOffset(pos, 0);
            pendingScrollPosition = pos;
        }
    }

    @Override
    public int getTabCount() {
        // Returns the contacts menu resource id, not a count of tabs.
        return R.menu.contacts_menu;
    }

    @Override
    public void onViewRefresh() {

    }

    /**
     * Returns one character per name, in list order; for example ["Ann","bob"] gives ['A','b'].
     * Every name must be non-empty, or charAt(0) throws.
     */
    private char[] firstCharsOf(List<String> names) {
        char[] keys = new char[names.size()];
        int k = 0;
        for (String name : names) {
            keys[k++] = name.charAt(0);
        }
        return keys;
    }

    /**
     * The first argument is stored as the layout resource id, and the source is stored by its
     * code.
     */
    public static ContactsBaseBCFragment newInstance(int type, ContactsSource source) {
        ContactsBaseBCFragment f = new ContactsBaseBCFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(KEY_RESOURCE_ID, type);
        args.putInt(KEY_CONTACT_SOURCE, source.getCode());
        f.setArguments(args);

        return f;
    }

    private void markFavourite(View v, long id, int position, View markFav) {
        ContentValues cv = new ContentValues();
        ImageView imgFav = (ImageView) v.findViewById(R.id.ivFavourite);
        if (null != imgFav) {
            // Writes the opposite of what the row shows: a visible star writes "0", anything else
            // writes "1". Without an ivFavourite view nothing is written.
            cv.put("starred", imgFav.getVisibility() == View.VISIBLE ? String.valueOf(0) : String.valueOf(1));

            String selections = "_id =? ";

            String ids[] = {String.valueOf(id) + ""};

            Uri contentUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;

            // Uses the source returned by getContactsUseCurrent, not the settings field, to decide
            // whether to update the platform Contacts table.
            if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
                contentUri = ContactsContract.Contacts.CONTENT_URI;
            }

            int result = MAMContentResolverManagement.update(getActivity().getContentResolver(), contentUri, cv,
                    selections, ids);

            // Only exactly one updated row counts as success. The list reloads only while the
            // favourite view setting is on.
            if (result == 1) {
                if (MyIDsApplication.getMainConfig().getGlobalSettings().isViewFavourate()) {
                    onAttach();
                }
                updateFavouriteIcon(v, id, markFav);

            } else {
                Toast.makeText(getActivity(), R.string.contact_error_marking_favourite, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateFavouriteIcon(View v, long id, View markFav) {

        if (null != v) {
            GenericContact contact = GenericContact.ofCurrentAccount();

            try {
                // The flag comes from isDirty on the contact found by raw id. True shows the row's
                // star and sets the menu to unmark; false does the reverse.
                if (contact.moveToRawId(id)) {
                    boolean flag = contact.isDirty();

                    // markFav must contain both the mark_fav_icon and mark_fav_text views.
                    ImageView favIcon = (ImageView) markFav.findViewById(R.id.mark_fav_icon);
                    TextView favText = (TextView) markFav.findViewById(R.id.mark_fav_text);

                    ImageView favContactIcon = (ImageView) v.findViewById(R.id.ivFavourite);

                    if (null != favContactIcon)
                        favContactIcon.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);

                    if (flag) {
                        favIcon.setImageResource(R.drawable.contact_menu_favorite_off);
                        favText.setText(R.string.unmark_favorite);
                    } else {
                        favIcon.setImageResource(R.drawable.contact_menu_favorite);
                        favText.setText(R.string.mark_favorite);
                    }
                }

            } catch (Exception e) {
                // Failures are dropped silently; the finally block below still closes the contact.
                return;

            } finally {
                if (null != contact) {
                    contact.close();
                }
            }

        }
    }

}
