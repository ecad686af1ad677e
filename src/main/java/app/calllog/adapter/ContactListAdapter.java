/*
 * Binds contact rows from a shared data source into expandable list items that offer call,
 * message, favourite, delete and add-contact actions. Rows are created in onCreateViewHolder,
 * where every action view is wired to notifyEndEvent, which reloads the contact by its raw id and
 * hands a cursor container to the item listener. A long press reveals the actions that fit the
 * contacts source and configuration, then expands that row. Only one row is expanded at a time:
 * expandedHolder and expandedPosition record it, and bindData reads them when views are recycled.
 * Names are resolved from the row cursor, with a stored-contact fallback.
 */
package app.calllog.adapter;

import app.valritor.ValritorBuildConfig;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.PickNumberPopup;
import app.contacts.provider.SyncMode;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ViewUtil;

import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.NativeContacts;
import app.contact.PhoneNumberEntry;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.ui.callbacks.ContactCursor;
import app.ui.callbacks.OnItemActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display contact lists with expandable layout.
 */
public class ContactListAdapter extends ContactListAdapter2 {

    /**
     * Set in onCreateViewHolder and later used only for its context when drawing the contact icon,
     * so binding relies on a holder having been created first.
     */
    private ViewGroup parent;
    private final String logTag = "ContactContentAdapter";
    private boolean showFooter = false;
    /**
     * -1 means no row is expanded; otherwise it holds the holder position recorded by
     * setExpandedState.
     */
    private int expandedPosition = -1;
    private ContactContentViewHolder expandedHolder;
    /**
     * Read once from the current identity in the constructor, so a later change of display order
     * takes effect only in a new adapter.
     */
    private final boolean sortByLastName;

    /**
     * This constructor initializes adapter
     *
     * @param showFooterCount decides whether to show footer that displays contacts count.
     */
    public ContactListAdapter(ContentContainer cursor, OnItemActionListener clickListener, boolean showFooterCount) {
        super(cursor, clickListener);
        sortByLastName = MyIDsApplication.getCurrentIdentity().getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue();
        showFooter = showFooterCount;
    }


    private void syncContact(View view, Identity identity, long rawId) {
        // Nothing is synced from here.
    }

    /**
     * This method binds data to views
     */
    private void bindData(ContactContentViewHolder holder, ContactCursor contactCursor, int position) {
        // Any failure while binding is caught and logged, which can leave the row partly bound.
        try {

            boolean isSendIconPath = false;

            String subtitle = getDisplayName(contactCursor);
            // The holder's displayName field first receives the cursor's image URL and may be
            // replaced by initials below.
            holder.displayName = contactCursor.getImageUrl();

            // A URL without "/data/user/" or "/display_photo/" is replaced by letters derived from
            // the name. The flag records that swap so the letters can be written back to the
            // cursor.
            if (holder.displayName != null && !holder.displayName.contains("/data/user/")
                    && !holder.displayName.contains("/display_photo/")) {
                String photoLetters = ContactsUtil.getPhotoLetters(subtitle);
                if (!TextUtils.isEmpty(photoLetters)) {
                    holder.displayName = photoLetters;
                    isSendIconPath = true;
                }
            }

            // For example, a subtitle "null, Smith" becomes "Smith". The cleaned name is then
            // passed to setIconPath, and the letters go to setAddressValue only when they replaced
            // the URL.
            if (!TextUtils.isEmpty(subtitle) && subtitle.contains("null")) {

                subtitle = subtitle.replace("null, ", "");
                if (contactCursor != null) {
                    if (isSendIconPath) {
                        contactCursor.setAddressValue(holder.displayName);
                    }
                    contactCursor.setIconPath(subtitle);
                }
            } else {
                if (isSendIconPath) {
                    contactCursor.setAddressValue(holder.displayName);
                }
            }
            //if the name is empty, take the best display name of the stored contact
            if (TextUtils.isEmpty(subtitle)) {
                // The raw id used for this lookup is the value returned by getModifiedAt on the
                // row cursor. The query contact is closed whether or not the move succeeds.
                GenericContact queryContact = GenericContact.ofCurrentAccount();
                if (queryContact.moveToRawId(contactCursor.getModifiedAt())) {
                    subtitle = ContactsUtil.getBestDisplayName(queryContact);
                }
                queryContact.close();
                //if it is still empty then set to no name
                if (TextUtils.isEmpty(subtitle)) {
                    subtitle = holder.itemView.getContext().getString(R.string.No_name_contact);
                }
            }

            // These holder fields are filled from the cursor as named here. The comment on
            // expanded shows it stands for the favourite flag, and checked later decides which
            // actions a long press reveals.
            holder.position2 = contactCursor.getColumnIndex();
            holder.expanded = contactCursor.isSynced(); //using it for favorite
            holder.selected = contactCursor.hasPhone();
            holder.checked = contactCursor.isDirty();

            // The footer appears only on the last row. For 5 rows it reads "5 " plus the
            // contacts_screen_title string; for 1 row it uses contact_text instead.
            if (showFooter && position == dataSource.count() - 1) {
                holder.countLayout.setVisibility(View.VISIBLE);
                holder.countText.setText(new StringBuilder().append(dataSource.count()).append(" ").append(holder.itemView.getContext().getString(dataSource.count() > 1 ? R.string.contacts_screen_title : R.string.contact_text)).toString());
            } else {
                holder.countLayout.setVisibility(View.GONE);
            }
            if (holder.nameText != null) {
                holder.nameText.setText(subtitle);
            }

            try {
                if (holder.pictureView != null) {
                    if (holder.pictureView != null) {
                        // The last argument tells the icon helper whether the data source is a
                        // NativeContacts instance.
                        CallUtil.setContactIconFromFields(parent.getContext(), holder.displayName, subtitle, holder.position2, holder.pictureView, dataSource instanceof NativeContacts);
                    }

                }
            } catch (Exception e) {
                SecureLog.error(logTag, "getView() - exception: " + e.getMessage());
            }

            if (holder.favouriteIcon != null) {
                holder.favouriteIcon.setVisibility(holder.expanded ? View.VISIBLE : View.INVISIBLE);
            }

            // The favourite action in the expanded panel shows a filled or outline star and the
            // matching mark or unmark label.
            if (holder.expanded) {
                holder.favIcon.setImageResource(R.drawable.ic_star_filled);
                holder.favText.setText(R.string.unmark_favorite);
            } else {
                holder.favIcon.setImageResource(R.drawable.ic_star_outline);
                holder.favText.setText(R.string.mark_favorite);
            }

            // Both branches collapse the recycled layout; only the second argument differs,
            // depending on whether this position is the one recorded as expanded.
            if (expandedPosition >= 0 && expandedPosition == position) {
                holder.expandableLayout.setExpanded(false, false);
            } else {
                holder.expandableLayout.setExpanded(false, true);
            }

        } catch (Exception e) {
            SecureLog.error(logTag, "BindData exception : " + e.getMessage());
        }
    }

    /**
     * Places a call for a contact id. With one number it dials at once, with several it shows a
     * picker first, and with none or a null id it shows a toast.
     */
    private void onCallClicked(final View view, final Integer contactId) {
        SecureLog.info(logTag, "Contact list call button clicked");

        if (contactId == null) {
            Toast.makeText(view.getContext(),
                    R.string.cannot_find_contact,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<PhoneNumberEntry> phoneNumbers = ViewUtil.getContactPhones(view.getContext(), contactId);
        if (phoneNumbers != null && phoneNumbers.size() > 0) {
            if (phoneNumbers.size() == 1) {
                String number = phoneNumbers.get(0).getNumber();

                if (number != null) {
                    boolean alreadyUpdated = false;
                    DeviceUtil.placeCall(view.getContext(), number, contactId, null, "call", false);

                    // For the Exchange contacts source, after dialing, the contact is marked for
                    // sync unless a row for the active identity already has a sync1 value starting
                    // with its display label.
                    if (MyIDsApplication.getContactsUseCurrent()
                            == ContactsSource.Exchange.getCode()) {

                        GenericContact addressContact = getContactForId(contactId);
                        if (addressContact != null) {
                            GenericContact queryContact = GenericContact.ofCurrentAccount();
                            if (queryContact.queryWith(
                                    "identity=? AND sync1 like ?",
                                    new String[]{String.valueOf(MyIDsApplication.getActiveIdentityId()), new String(addressContact.getDisplayLabel() + "%")}, null)) {
                                alreadyUpdated = true;
                            }
                            queryContact.close();

                            if (!alreadyUpdated) {
                                // The contact is marked dirty with the default sync mode as its
                                // sort index, then handed to the flavour helper on the "valritor"
                                // build flavour or to syncContact otherwise.
                                addressContact.setDirty(true);
                                addressContact.setSortIndex(SyncMode.Default.getValue());

                                addressContact.countByRawId(contactId);

                                if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                                    FlavorUtils.addContact(addressContact);
                                } else {
                                    syncContact(view, MyIDsApplication.getCurrentIdentity(), contactId);
                                }

                            }
                        }
                    }
                }
            } else if (phoneNumbers.size() > 1) {
                // The picker repeats the single-number flow for the chosen entry and dismisses
                // itself after the call and any sync marking.
                final PickNumberPopup popup = new PickNumberPopup(view.getContext());
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        PhoneNumberEntry item = (PhoneNumberEntry) parent.getItemAtPosition(position);
                        String number = item.getNumber();
                        DeviceUtil.placeCall(itemView.getContext(), number, contactId, null, "call", false);

                        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
                            boolean alreadyUpdated = false;
                            GenericContact addressContact = getContactForId(contactId);
                            if (addressContact != null) {
                                GenericContact queryContact = GenericContact.ofCurrentAccount();
                                if (queryContact.queryWith(
                                        "identity=? AND sync1 like ?",
                                        new String[]{String.valueOf(MyIDsApplication.getActiveIdentityId()), new String(addressContact.getDisplayLabel() + "%")}, null)) {
                                    alreadyUpdated = true;
                                }
                                queryContact.close();

                                if (!alreadyUpdated) {
                                    addressContact.setDirty(true);
                                    addressContact.setSortIndex(SyncMode.Default.getValue());

                                    addressContact.countByRawId(contactId);

                                    if ("valritor".equals(ValritorBuildConfig.FLAVOR)) {
                                        FlavorUtils.addContact(addressContact);
                                    } else {
                                        syncContact(itemView, MyIDsApplication.getCurrentIdentity(), contactId);
                                    }

                                }
                            }
                        }
                        popup.dismiss();

                    }
                });
                popup.showPopup(view, phoneNumbers);
            }
        } else {
            Toast.makeText(view.getContext(),
                    R.string.contact_has_no_number,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implementation of View.OnLongClickListener
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        // The clicked view carries its holder as a tag, set in onCreateViewHolder; views without
        // one are ignored.
        @Override
        public boolean onLongClick(View view) {
            SecureLog.verbose(logTag, "onLongClickListener");
            try {
                if (view != null && view.getTag() instanceof ContactContentViewHolder) {
                    ContactContentViewHolder holder = (ContactContentViewHolder) view.getTag();
                    holder.callLayout.setVisibility(View.VISIBLE);
                    // Rows with checked set show messaging, and delete and favourite appear unless
                    // the source is native and the device is not MAM enrolled. Other rows show
                    // only add-contact beside the call action.
                    if (holder.checked) {
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        if ((MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) && (!FlavorUtils.isMamEnrolled(MyIDsApplication.getContext()))) {
                            holder.deleteLayout.setVisibility(View.GONE);
                            holder.markFavoriteLayout.setVisibility(View.GONE);
                        } else {
                            holder.deleteLayout.setVisibility(View.VISIBLE);
                            holder.markFavoriteLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.addContactLayout.setVisibility(View.VISIBLE);
                    }
                    // On Exchange, delete is hidden again when the configuration is read-only or
                    // does not allow deleting on the server. This overrides the choice made above.
                    if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode() && (MyIDsApplication.getMainConfig().getInitialConfig().isReadOnly() || !MyIDsApplication.getMainConfig().getInitialConfig().isExchangeDeleteOnServer())) {
                        holder.deleteLayout.setVisibility(View.GONE);
                    }

                    // Any previously expanded row is collapsed first, so at most one row stays
                    // open.
                    if (expandedHolder != null) {
                        ContactListAdapter.this.setExpandedState(expandedHolder, true);
                    }
                    ContactListAdapter.this.setExpandedState(holder, false);
                }
            } catch (Exception e) {
                SecureLog.error(logTag, "OnLongClickListener exception  " + e.getMessage());
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        }
    };

    /**
     * Collapses the given holder when onRequestExpand is true, otherwise expands it and remembers it.
     */
    private void setExpandedState(ContactContentViewHolder contactViewHolder, boolean onRequestExpand) {
        if (contactViewHolder != null) {
            if (onRequestExpand) {
                try {
                    if (contactViewHolder != null) {
                        contactViewHolder.expandableLayout.setExpanded(false, true);
                        expandedPosition = -1;
                        expandedHolder = null;
                    }
                } catch (Exception e) {
                    SecureLog.error(logTag, "doOnRequestExpandOrCollapse  exception" + e.getMessage());
                }
            } else {
                try {
                    expandedPosition = contactViewHolder.position;
                    expandedHolder = contactViewHolder;
                    contactViewHolder.expandableLayout.setExpanded(true, true);
                } catch (Exception e) {
                    SecureLog.error(logTag, "doOnRequestExpandOrCollapse  exception" + e.getMessage());
                }
            }
        }
    }


    /**
     * Reloads the contact by the holder's raw id and passes its cursor helper, the row view, the
     * holder position and the tapped view to the listener. The query contact is closed in finally,
     * after the listener returns.
     */
    private void notifyEndEvent(ContactContentViewHolder holder, View view, View buttonView) {
        if (clickListener != null) {
            GenericContact queryContact = null;
            ContentContainer container = null;
            try {
                queryContact = GenericContact.ofCurrentAccount();
                queryContact.moveToRawId(holder.contactId);
                container = queryContact != null ? queryContact.getCursorHelper() : null;
                clickListener.onItemAction(view, holder.position, container, buttonView);
            } catch (Exception e) {
                SecureLog.error(logTag, "endEventToBaseFragment exception : " + e.getMessage());
            } finally {
                if (queryContact != null) {
                    queryContact.close();
                }
            }
        }
    }

    /**
     * Returns null when no contact matches the raw id.
     */
    private GenericContact getContactForId(long contactId) {
        GenericContact contactData = null;
        try {
            contactData = GenericContact.ofCurrentAccount();
            if (!contactData.moveToRawId(contactId)) {
                contactData = null;
            }
        } catch (Exception e) {
            SecureLog.error(logTag, "getContactForId Exception: " + e.getMessage());
        } finally {
            if (contactData != null) {
                contactData.close();
            }
        }
        return contactData;
    }

    /**
     * A helper method that returns the name to show according to the sort order
     */
    private   String getDisplayName(ContactCursor cursor) {
        String subtitle = null;
        try
        {
            subtitle = cursor.getSubtitle();

            if (sortByLastName) {
                String bodyValue = cursor.getBody();
                if (!TextUtils.isEmpty(bodyValue)) {
                    subtitle = bodyValue;
                }
            }
        }
        catch (Exception ex){
            SecureLog.error(logTag, "onBindViewHolder Exception: " + ex.getMessage());
        }
        return subtitle;
    }

    /**
     * Implementation of bind view holder method
     */
    @Override
    public void onBindViewHolder(ContactViewHolder contactListItemHolder, int position) {
        // The base class binds first, then the shared data source is moved to the row and bound as
        // a ContactCursor. If it is not one, the cast fails and the exception is logged.
        super.onBindViewHolder(contactListItemHolder, position);
        try {
            if (dataSource != null && dataSource.moveTo(position)) {
                bindData((ContactContentViewHolder) contactListItemHolder, (ContactCursor) dataSource, position);
            }

        } catch (Exception ex) {
            SecureLog.error(logTag, "onBindViewHolder exception : " + ex.getMessage());
        }
    }

    /**
     * This method creates view holder for the contact list view
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every action view routes through notifyEndEvent, which the listener tells apart by the
        // view passed in.
        this.parent = parent;
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        final ContactContentViewHolder holder = new ContactContentViewHolder(view);
        try {
            holder.contactContent.setOnLongClickListener(longClickListener);
            holder.contactContent.setTag(holder);

            holder.expandableLayout.setTag(holder);
            holder.expandableLayout.setOnExpandListener(holder.expandListener);

            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                }
            });

            holder.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                }
            });

            holder.markFavoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                }
            });

            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                }
            });

            holder.contactContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the row body while another row is open only collapses that row; the
                    // item event fires on a later tap.
                    if ((expandedHolder != null) && (expandedHolder.expandableLayout.isExpanded()))
                        ContactListAdapter.this.collapseExpanded();
                    else
                        ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                }
            });

            holder.addContactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactListAdapter.this.notifyEndEvent(holder, holder.contactItemLayout, view);
                    ContactListAdapter.this.collapseExpanded();
                }
            });
        } catch (Exception e) {
            SecureLog.error(logTag, "onCreateViewHolder exception : " + e.getMessage());
        }


        return holder;
    }

    /**
     * Collapses the open row and forgets its holder, but leaves expandedPosition unchanged.
     */
    public void collapseExpanded() {
        if (expandedHolder != null) {
            if (expandedHolder.expandableLayout != null)
                expandedHolder.expandableLayout.setExpanded(false);
            this.expandedHolder = null;
        }
    }

    /**
     * Implementation of onBind view holder method with payload list
     */
    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
        // When a payload is present, its first element is used as the row cursor instead of the
        // data source. Any further payloads are ignored.
        super.onBindViewHolder(holder, position, payloads);
        if (payloads != null) {
            try {
                if (payloads.size() > 0) {
                    ContactCursor cursor = (ContactCursor) payloads.get(0);
                    if (dataSource != null)
                        bindData((ContactContentViewHolder) holder, cursor, position);
                }
            } catch (Exception ex) {
                SecureLog.error(logTag, "onBindViewHolder Exception: "+ex.getMessage());
            }
        }
    }

    /**
     * Implementation of get item count method
     */
    @Override
    public int getItemCount() {
        // The count comes from the data source, so it must be non-null before RecyclerView queries
        // the adapter.
        return dataSource.count();
    }

}
