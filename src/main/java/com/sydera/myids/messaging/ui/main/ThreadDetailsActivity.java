/*
 * Shows the participants of one message thread as a list in which each number row expands to offer
 * call, contact, and block or unblock actions, followed by one add/delete button row. onMAMCreate
 * reads the identity, thread and participant list from the launching intent and builds
 * ContactsAdapter over the shared participants field. The adapter reads that field on every call,
 * so when OnContactsSuccessfulUpdate reloads it from MessageHelper, a notifyDataSetChanged is
 * enough to refresh the rows. Expansion is tracked by the flagged state of each RecipientContact
 * together with expandedPosition. Blocking runs in two stages: a row action starts a request
 * through BlockListProclet, and handleBlockList, on an AddressDetails event, applies the outcome
 * to the local list through blockListManager and selectedNumbers.
 */
package com.sydera.myids.messaging.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;

import app.branding.BrandResources;
import app.calllog.adapter.ContactPhotoLoader;
import app.contact.BlockedContact;
import app.contact.Identity;
import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.contacts.events.AddressDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreadDetailsActivity extends MoviusAppCompactActivity
{

    private final static String TAG = "ThreadDetailsActivity";
    /**
     * Row id of the identity from the "Identity" extra; it is 0 when absent, and then no list
     * adapter is built.
     */
    private long identityId;
    /**
     * It is -1 when the "ThreadID" extra is missing; the contacts-update handler only reloads
     * participants when this is positive.
     */
    private long threadId;
    /**
     * Read from the "ThreadType" extra; ContactViewHolder hides the add/delete button when it
     * equals 3.
     */
    private int threadType;
    /**
     * Shared by the activity and its adapter; each RecipientContact's flagged flag doubles as that
     * row's expanded state. It stays null if neither the intent nor MessageHelper supplies a list.
     */
    private ArrayList<RecipientContact> participants;
    private ContactsAdapter adapter;
    private ActionBar actionBar;
    /**
     * Written by updateExpandedState for the row most recently bound in expanded state with block
     * options shown, and read by showBlockConfirmation to choose between block and unblock.
     */
    private boolean blocked;
    /**
     * Holds the process-wide default handler seen at creation so onMAMDestroy can put it back.
     */
    private Thread.UncaughtExceptionHandler previousDefaultHandler;

    /**
     * Created by blockSelectedNumbers just before a confirmation is shown; handleBlockList
     * dereferences it, so it expects a block or unblock to have been started first.
     */
    BlockedNumbers blockListManager;
    /**
     * Numbers acted on by block and unblock; rebuilt each time a row is bound expanded, and read
     * again when the result arrives in handleBlockList.
     */
    Set<String> selectedNumbers = new HashSet<>();

    /**
     * Layout and theme are configured before onMAMCreate runs, which later applies theme through
     * setTheme; the subtitle starts disabled and is enabled again once an intent is found.
     */
    public ThreadDetailsActivity()
    {
        super();
        setSubtitleEnabled(false);

        setContentLayoutId(R.layout.thread_details_activity);
        theme = ThemeUtils.getNoActionBarTheme();
    }

    /**
     * Asks for confirmation before opening the ancillary screen with the participant list as it is
     * at click time; the No handler does nothing, so the dialog simply closes.
     */
    private void showDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.add_delete_header));
        builder.setMessage(getResources().getString(R.string.add_delete_message));
        builder.setPositiveButton(getResources().getString(R.string.e911_existed_address_save_confrim_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MessageUtils.openAncillaryActivity(ThreadDetailsActivity.this, participants);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.e911_existed_address_save_confrim_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    /**
     * Runs on the main thread for each contacts FinishEvent. It reloads participants from
     * MessageHelper for the current thread and, when both the list and the adapter exist, redraws
     * every row. The adapter sees the new list because it reads the field, not a copy. Any
     * exception is logged and swallowed so the screen stays up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnContactsSuccessfulUpdate(EventPoster.FinishEvent finishEvent)
    {

        try
        {
            SecureLog.info(TAG, "COnContactsSuccessfulUpdate");
            if (threadId > 0)
            {
                MessageHelper mMessageHelper = MessageHelper.getInstance();
                participants = mMessageHelper.getRecipientsForThread(threadId);
                if (participants != null)
                {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e)
        {
            SecureLog.error(TAG, "onMessagesChange() exception = " + e);
        }
    }

    /**
     * Completes a block or unblock once a result arrives. A street value of "0" counts as success:
     * a country of "block" toggles each selected number in blockListManager under the current
     * identity, and any other country removes each one. Any other street shows the failure toast,
     * and the options menu is rebuilt in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails response)
    {

        SecureLog.debug(TAG, "--- Handle getBlock Lists ---");
        if (TextUtils.equals(response.street, 0 + ""))
        {
            if (response.country.equalsIgnoreCase("block"))
            {
                for (String number : selectedNumbers)
                {
                    blockListManager.toggleNumber(number, MyIDsApplication.getCurrentIdentity().getRowId());
                }
            } else
            {
                for (String number : selectedNumbers)
                {
                    blockListManager.removeNumber(number);
                }
            }
        } else
        {
            AlertUtil.displayToast(getString(R.string.block_unblock_number_fail));
        }
        invalidateOptionsMenu();
    }

    /**
     * used to create the view
     *
     * @param savedInstanceState - Bundle
     */
    @Override
    public void onMAMCreate(final Bundle savedInstanceState)
    {
        // Captured before super.onMAMCreate so the handler in place before this activity started
        // is the one restored on destroy.
        previousDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        super.onMAMCreate(savedInstanceState);

        SecureLog.verbose(TAG, "OnCreate()");

        lockNavigationIcon();
        setThemeLocked(true);

        // The theme must be applied before the toolbar drawable below is resolved from getTheme().
        setTheme(theme);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            // When the theme defines no back drawable, the toolbar keeps its existing navigation
            // icon.
            Drawable navBack = ThemeUtils.getThemedDrawable(this, getTheme(), R.attr.themedNavigationBarBack);

            if (navBack != null)
            {
                toolbar.setNavigationIcon(navBack);
            }

            toolbar.setTitleTextAppearance(context, R.style.ToolbarTitle);

            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setIcon(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                actionBar.setTitle(R.string.thread_details);
                actionBar.show();

            }

            // Title colour contrasts with the theme: black on dark themes, white otherwise.
            toolbar.setTitleTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);


        }

        // Registered here and unregistered in onMAMDestroy; events may arrive before the adapter
        // exists, which is why the contacts handler checks adapter for null.
        EventBus.getDefault().register(this);
        Intent i = getIntent();
        if (i != null)
        {
            setSubtitleEnabled(true);
            // Defaults are identity 0, thread -1 and type 0. An explicit "PhoneNumber" list in the
            // extras takes precedence over looking the recipients up by thread id.
            identityId = i.getLongExtra("Identity", 0L);
            threadId = i.getLongExtra("ThreadID", -1);
            threadType = i.getIntExtra("ThreadType", 0);
            if (i.hasExtra("PhoneNumber"))
            {

                participants = i.getExtras().getParcelableArrayList("PhoneNumber");
            } else
            {
                MessageHelper mMessageHelper = MessageHelper.getInstance();
                participants = mMessageHelper.getRecipientsForThread(threadId);
            }

            // The list is built only for a positive identity and a non-empty participant list;
            // otherwise adapter stays null and the participant count is left unset.
            if (identityId > 0)
            {

                if ((participants != null) && (participants.size() > 0))
                {
                    TextView tv = (TextView) findViewById(R.id.number_of_participents);
                    // For example, three participants give "3 " followed by the participants
                    // string.
                    String text = String.valueOf(participants.size()) + " " + this.getResources().getString(R.string.participants);
                    tv.setText(text);


                    RecyclerView rv = (RecyclerView) findViewById(R.id.thread_details_view);
                    // Row additions do not change the RecyclerView's own size, so layout can skip
                    // re-measuring it.
                    rv.setHasFixedSize(true);
                    LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                    rv.setLayoutManager(llm);
                    adapter = new ContactsAdapter();
                    rv.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * used to destroy the view
     */
    @Override
    public void onMAMDestroy()
    {

        super.onMAMDestroy();
        // Stops delivery of contact and block-list events once the activity is torn down.
        EventBus.getDefault().unregister(this);

        // This restores the default handler that was in place before this activity was created.
        Thread.setDefaultUncaughtExceptionHandler(previousDefaultHandler);
    }

    /**
     * called when menu item is selected
     *
     * @param item - which menu item
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {

        // The toolbar's up arrow behaves like the back button; other items go to the base class.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions 0 to size-1 are participants and the last position is the add/delete button row.
     * One row is meant to be expanded at a time: expandedPosition remembers it, while the flag on
     * each RecipientContact is what onBindViewHolder reads to draw the row's state.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>
    {

        private static final int VIEW_TYPE_CONTACT = 1;
        private static final int VIEW_TYPE_ADD_DELETE = 2;
        /**
         * A value of -1 means no row has been expanded yet.
         */
        private int expandedPosition = -1;

        /**
         * Toggles the flagged (expanded) state of the tapped participant and records it as the
         * expanded position. Tapping an already expanded row therefore collapses it while
         * expandedPosition still points at it. Failures such as an out-of-range index are only
         * logged.
         */
        private void expandCurrentItem(ContactViewHolder holder, int newExpandedPos)
        {

            if (holder != null)
            {

                try
                {


                    expandedPosition = newExpandedPos;
                    participants.get(newExpandedPos).setFlagged(!participants.get(newExpandedPos).isFlagged());
                } catch (Exception e)
                {
                    SecureLog.error(TAG, "expandCurrentListItem  " + e.getMessage());
                }


            }
        }

        ExpandableLayout.OnExpandListener expandListener = new ExpandableLayout.OnExpandListener()
        {
            @Override
            public void onExpandOffset(ExpandableLayout layout, View view, float offset, boolean isExpandOverScreen)
            {

            }

            @Override
            @Deprecated
            public void onToggle(ExpandableLayout layout, View view, boolean isExpanded)
            {
            }
        };

        /**
         * Collects only the selected numbers whose current blocked state differs from the
         * requested one, and joins their forms after TypeUtils.stripNonDigits with "|". For
         * example, with two selected numbers of which one is unblocked, a block request yields
         * just that number and a count of 1. If nothing needs changing, no manager is created and
         * no confirmation appears.
         */
        private void blockSelectedNumbers(boolean isBlock)
        {
            String spaceRemovedNumbers = null;
            BlockedContact blockedContact = new BlockedContact();
            int size = 0;
            for (String selectedNumber : selectedNumbers)
            {
                boolean isNumBlocked = blockedContact.isBlocked(selectedNumber, MyIDsApplication.getCurrentIdentity().getRowId());
                if (isBlock ? !isNumBlocked : isNumBlocked)
                {
                    if (spaceRemovedNumbers == null)
                    {
                        spaceRemovedNumbers = TypeUtils.stripNonDigits(selectedNumber);
                    } else
                    {
                        spaceRemovedNumbers = spaceRemovedNumbers + "|" + TypeUtils.stripNonDigits(selectedNumber);
                    }
                    size++;
                }
            }
            if (spaceRemovedNumbers != null)
            {
                // A fresh manager is created for each request so handleBlockList applies the
                // result to the current identity's list.
                blockListManager = new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getRowId());
                showBlockConfirmation(spaceRemovedNumbers, size);
            }
        }

        /**
         * A long press does the same as a tap and returns true to consume the event.
         */
        private boolean onItemLongClick(int position, ContactViewHolder holder, View view)
        {
            SecureLog.warn(TAG, "onLongClickListener");
            onItemClicked(position, holder);
            return true;
        }

        private void onItemClick(int position, ContactViewHolder holder, View view)
        {
            SecureLog.warn(TAG, "onClickListener position" + position);
            onItemClicked(position, holder);
        }

        /**
         * Passes the number and its contact id (0 or less when the number is not a saved contact)
         * to MessageHelper to place the call.
         */
        private void callNumber(String number, long finalContactId, View view)
        {
            MessageHelper mMessageHelper = MessageHelper.getInstance();
            mMessageHelper.callBackContact(ThreadDetailsActivity.this, number, finalContactId);
        }

        /**
         * Wired to the add-contact row: asks MessageHelper to add the number as a contact, then
         * collapses the row.
         */
        private void onMessageAction(long finalContactId, String number, int position, ContactViewHolder holder, View view)
        {
            MessageHelper mMessageHelper = MessageHelper.getInstance();
            mMessageHelper.addContactFromThread(ThreadDetailsActivity.this, finalContactId, number);
            collapseItem(position, holder);
        }

        /**
         * Wired to the view-details row: opens the saved contact by id, then collapses the row.
         */
        private void onDeleteAction(long finalContactId, int position, ContactViewHolder holder, View view)
        {
            MessageHelper mMessageHelper = MessageHelper.getInstance();
            mMessageHelper.openContact(ThreadDetailsActivity.this, finalContactId);
            collapseItem(position, holder);
        }

        /**
         * Wired to the update-contact row: asks MessageHelper to add the number to an existing
         * contact, then collapses the row.
         */
        private void onSendAction(long finalContactId, String number, int position, ContactViewHolder holder, View view)
        {
            MessageHelper mMessageHelper = MessageHelper.getInstance();
            mMessageHelper.addToExistingContactFromThread(ThreadDetailsActivity.this, finalContactId, number);
            collapseItem(position, holder);
        }

        /**
         * Block and unblock share blockSelectedNumbers; the row collapses at once while any
         * confirmation or request continues.
         */
        private void onBlockAction(int position, ContactViewHolder holder, View view)
        {
            blockSelectedNumbers(true);
            collapseItem(position, holder);
        }

        private void onUnblockAction(int position, ContactViewHolder holder, View view)
        {
            blockSelectedNumbers(false);
            collapseItem(position, holder);
        }

        /**
         * Order matters: the previously expanded row is cleared and redrawn first, then the tapped
         * row is toggled and redrawn, and its rebind runs updateExpandedState. Example: with row 1
         * expanded, tapping row 3 clears row 1's flag, sets row 3's, and leaves expandedPosition
         * at 3.
         */
        private void onItemClicked(int position, ContactViewHolder holder)
        {
            this.collapsePrevious(position);
            this.expandCurrentItem(holder, position);
            notifyItemChanged(position);
        }

        /**
         * Chooses the action from the blocked field, not from the caller's request. For block, a
         * non-cancelable dialog asks first. On confirm, the request is sent only if the remaining
         * quota covers all counter numbers and the network is up, so a quota of 1 with a counter
         * of 2 shows the size toast and sends nothing. Unblock is sent without a dialog when
         * connected.
         */
        public void showBlockConfirmation(final String number, final int counter)
        {

            Identity me = MyIDsApplication.getCurrentIdentity();

            try
            {
                final String user = MyIDsApplication.getSettingsStore().getAccountId();
                final String action = (blocked) ? "unblock" : "block";
                SecureLog.info(TAG, "User confirmation for blcoking or unblocking the number");

                if (action.equalsIgnoreCase("block"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ThreadDetailsActivity.this);
                    builder.setTitle(ThreadDetailsActivity.this.getResources().getString(R.string.block_contacts_questions));
                    builder.setMessage(R.string.block_list_msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.block_contact, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SecureLog.info(TAG, "Yeah, block/unblock selected number(s)");
                            if (BlockedNumbers.getRemainingQuota(me.getRowId()) >= counter)
                            {
                                if (isNetworkConnected())
                                {
                                    BlockListProclet.startSetBlockListForId(me.getNumber(), me.getSipPassword(), user, "block", number, me.getRowId(), null);
                                }
                            } else
                            {
                                Toast.makeText(ThreadDetailsActivity.this, ThreadDetailsActivity.this.getResources().getString(R.string.block_list_size), Toast.LENGTH_LONG).show();
                            }
                            invalidateOptionsMenu();
                        }
                    });
                    builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            SecureLog.info(TAG, "Don't block/unblock selected number");
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if (blocked && isNetworkConnected())
                {
                    BlockListProclet.startSetBlockListForId(me.getNumber(), me.getSipPassword(), user, "unblock", number, me.getRowId(), null);
                }

            } catch (Exception e)
            {
                SecureLog.error(TAG, "blockCallerNumberConfirmation exception : " + e.getMessage());
            } finally
            {
                if (me != null)
                {
                    me.close();
                }
            }

        }

        /**
         * Clears the flag of the previously expanded row and redraws it, unless no row is expanded
         * or it is the row being tapped, which expandCurrentItem toggles instead. The size check
         * covers a list that shrank after a reload.
         */
        void collapsePrevious(int newExpandedPosition)
        {
            if (expandedPosition > -1 && expandedPosition != newExpandedPosition)
            {

                if (participants != null)
                {
                    try
                    {


                        if (expandedPosition < participants.size())
                        {
                            participants.get(expandedPosition).setFlagged(false);
                            notifyItemChanged(expandedPosition);
                        }
                    } catch (Exception ex)
                    {
                        SecureLog.warn(TAG, "toggleExpansionLayout : " + newExpandedPosition + "...." + expandedPosition);
                    }

                }
            }
        }

        /**
         * Collapses a row directly on its holder with animation and resets the arrow, without a
         * rebind. The flag is cleared too so a later rebind keeps the row collapsed. Positions
         * outside the list are ignored.
         */
        void collapseItem(int position, ContactViewHolder holder)
        {
            if (participants.size() > 0 && position < participants.size())
            {
                participants.get(position).setFlagged(false);
                holder.expandableLayout.setExpanded(false, true);
                holder.dropDownImage.setImageResource(R.drawable.other_drawer_drop_down_2x);
            }
        }

        /**
         * Logs the connectivity state each time it is checked; block and unblock requests are only
         * started when it returns true.
         */
        protected boolean isNetworkConnected()
        {
            boolean isConn = ConnectivityReceiver.isConnected();
            SecureLog.info(TAG, "Network connection status: " + isConn);
            return isConn;
        }

        /**
         * used to bind data to the view
         *
         * @param holder   - holder
         * @param position - index
         */
        @Override
        public void onBindViewHolder(final ContactViewHolder holder, final int position)
        {

            boolean isItContact = true;

            // Participant rows take the first branch; the position equal to the list size is the
            // add/delete row.
            if ((position > -1) && (position < participants.size()))
            {
                RecipientContact contact = participants.get(position);
                // A row with a display name shows it above the number; otherwise the number takes
                // the name slot and the number line is hidden.
                if (!TextUtils.isEmpty(contact.getDisplayName()))
                {

                    holder.nameView.setText(contact.getDisplayName());

                    holder.numberView.setText(contact.getE164PhoneNumber());
                    holder.numberView.setVisibility(View.VISIBLE);
                } else
                {
                    holder.nameView.setText(contact.getE164PhoneNumber());
                    holder.numberView.setVisibility(View.GONE);
                }

                final String numberFromSenderinfo = contact.getE164PhoneNumber();
                long contactId;


                // A positive id means the number matches a saved contact for the active identity;
                // this decides which contact actions appear and is passed to the call and
                // open-contact actions.
                contactId = ContactsUtil.getContactId(MyIDsApplication.getActiveIdentityId(), numberFromSenderinfo, false);

                isItContact = (contactId > 0);

                // Drawn from the flag so recycled holders show the correct state; a flagged row
                // also becomes expandedPosition, which restores tracking after a full data
                // refresh.
                holder.updateExpandedState(participants.get(position).isFlagged(), holder, numberFromSenderinfo, isItContact);
                boolean isExpanded = participants.get(position).isFlagged();
                expandedPosition = isExpanded ? position : expandedPosition;

                final String photUri = contact.getProfilePic();
                SecureLog.warn(TAG, "photUri : " + photUri);
                // Without a profile picture URI the default contact icon is set, so a recycled
                // holder never keeps another row's photo.
                if (!TextUtils.isEmpty(photUri))
                {


                    ContactPhotoLoader.setContactPhoto(holder.photoView, photUri);

                } else
                {
                    holder.photoView.setImageResource(R.drawable.empty_default_contact_icon);

                }
                // Copies captured by the listener lambdas; they are rebound on every bind so a
                // recycled holder acts on its new row.
                final int pos = position;
                long finalContactId = contactId;

                holder.detailsLayout.setOnLongClickListener(view -> onItemLongClick(pos, holder, view));
                holder.detailsLayout.setOnClickListener(view -> onItemClick(pos, holder, view));
                holder.callLayout.setOnClickListener(view -> callNumber(numberFromSenderinfo, finalContactId, view));
                holder.addContactLayout.setOnClickListener(view -> onMessageAction(finalContactId, numberFromSenderinfo, pos, holder, view));
                holder.viewDetailsLayout.setOnClickListener(view -> onDeleteAction(finalContactId, pos, holder, view));
                holder.updateContactLayout.setOnClickListener(view -> onSendAction(finalContactId, numberFromSenderinfo, pos, holder, view));
                holder.blockLayout.setOnClickListener(view -> onBlockAction(pos, holder, view));
                holder.unblockLayout.setOnClickListener(view -> onUnblockAction(pos, holder, view));
            } else
            {
                // With group messaging disabled and more than one participant, the button is
                // disabled and dimmed and a toast is shown each time this row is bound.
                if (!MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled()&&(participants != null) && (participants.size() > 1)) {
                    MessageHelper mMessageHelper = new MessageHelper();
                    mMessageHelper.showGroupNotAllowedToast();
                    holder.addDeleteButton.setClickable(false);
                    holder.addDeleteButton.setEnabled(false);
                    holder.addDeleteButton.setAlpha(.5f);
                }

                // A disabled button ignores touches, so this listener only fires when the button
                // is enabled.
                holder.addDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog();
                    }
                });
            }

        }

        /**
         * used to create the holder for the view
         *
         * @param parent   - parent
         * @param viewType - type of the view
         * @return ContactViewHolder
         */
        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            View view;
            ContactViewHolder holder;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Each view type gets its own layout; the boolean tells the holder which set of child
            // views to look up.
            if (viewType == VIEW_TYPE_CONTACT)
            {

                view = inflater.inflate(R.layout.thread_adapter_details, parent, false);


                holder = new ContactViewHolder(view, true);
            } else
            {
                view = inflater.inflate(R.layout.add_delete_btn, parent, false);

                holder = new ContactViewHolder(view, false);
            }

            return holder;
        }

        /**
         * used to get the item count
         *
         * @return - count
         */
        @Override
        public int getItemCount()
        {
            // Adds one trailing add/delete row only when there are participants: 3 participants
            // give 4 items and none gives 0. onMAMCreate creates the adapter only for a non-null
            // list.
            int nCount= participants.size();
            if(nCount>0)
                nCount++;
            return nCount;
        }

        @Override
        public int getItemViewType(int position)
        {
            // With 3 participants, positions 0 to 2 are contacts and position 3 is the button row.
            if (position < participants.size())
            {
                return VIEW_TYPE_CONTACT;
            } else
            {
                return VIEW_TYPE_ADD_DELETE;
            }
        }

        /**
         * Holds either the participant row views or just the add/delete button, depending on the
         * constructor flag. The other group stays null, so callers must match the fields they use
         * to the view type.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder
        {

            public CircularImageView photoView;
            public TextView nameView;
            public TextView numberView;
            private Button addDeleteButton;

            private ExpandableLayout expandableLayout;
            private LinearLayout detailsLayout;
            private LinearLayout dropDownLayout;
            private ImageView dropDownImage;
            private LinearLayout viewDetailsLayout;
            private LinearLayout callLayout;
            private LinearLayout addContactLayout;
            private LinearLayout updateContactLayout;
            private LinearLayout blockLayout;
            private LinearLayout unblockLayout;

            /**
             * fetch child views components and store them within ViewHolder
             *
             * @param view - View
             */
            public ContactViewHolder(View view, boolean isItContact)
            {


                super(view);
                if(isItContact) {
                    nameView = (TextView) view.findViewById(R.id.tvName);
                    numberView = (TextView) view.findViewById(R.id.contactNumber);
                    photoView = (CircularImageView) view.findViewById(R.id.ivPicture);
                    expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandablelayout_parent);
                    dropDownLayout = (LinearLayout) itemView.findViewById(R.id.dropDownImageView);
                    dropDownImage = (ImageView) itemView.findViewById(R.id.dropDownImage);
                    dropDownImage = (ImageView) itemView.findViewById(R.id.dropDownImage);


                    detailsLayout = (LinearLayout) itemView.findViewById(R.id.details_content);
                    callLayout = (LinearLayout) itemView.findViewById(R.id.call_layout);
                    addContactLayout = (LinearLayout) itemView.findViewById(R.id.add_contact_layout);
                    updateContactLayout = (LinearLayout) itemView.findViewById(R.id.updatecontact_layout);
                    viewDetailsLayout = (LinearLayout) itemView.findViewById(R.id.view_details_layout);

                    blockLayout=(LinearLayout) itemView.findViewById(R.id.block_layout);
                    unblockLayout=(LinearLayout) itemView.findViewById(R.id.unblock_layout);

                }else
                {
                    addDeleteButton = (Button) itemView.findViewById(R.id.add_delete_button);
                    // Button visibility is set once at creation from the activity's threadType, so
                    // every button holder shows the same state.
                    if (threadType == 3)
                    {
                        addDeleteButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        addDeleteButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            /**
             * When expanded, decides which action rows show, and later checks override earlier
             * ones, so their order matters. For example, a saved contact hides update and add even
             * when the contact list is non-empty, and a native contacts source without MAM
             * enrolment hides them regardless. When collapsed, only the arrow image changes.
             */
            public void updateExpandedState(boolean isExpand, ContactViewHolder holder, String number   , boolean isItContact)
            {
                expandableLayout.setExpanded(isExpand, true);
                if (isExpand)
                {
                    dropDownImage.setImageResource(R.drawable.other_drawer_drop_down_selected_2x);

                    if (ContactsUtil.isContactListEmpty()) {
                        holder.updateContactLayout.setVisibility(View.GONE);
                    } else {
                        holder.updateContactLayout.setVisibility(View.VISIBLE);
                    }

                    if (isItContact) {
                        holder.updateContactLayout.setVisibility(View.GONE);
                        holder.addContactLayout.setVisibility(View.GONE);
                        holder.viewDetailsLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewDetailsLayout.setVisibility(View.GONE);
                        holder.addContactLayout.setVisibility(View.VISIBLE);
                        holder.updateContactLayout.setVisibility(View.VISIBLE);
                    }

                    if((MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode())&& !FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())){
                        holder.updateContactLayout.setVisibility(View.GONE);
                        holder.addContactLayout.setVisibility(View.GONE);
                    }

                    if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                        holder.callLayout.setVisibility(View.GONE);
                    } else {
                        holder.callLayout.setVisibility(View.VISIBLE);
                    }

                    if (MyIDsApplication.getSettingsStore().isHidden(MyIDsApplication.getActiveIdentityId())) {
                        holder.viewDetailsLayout.setVisibility(View.GONE);
                    }

                    // Resets selectedNumbers to this row's number when a participant carries it,
                    // ignoring case, so block and unblock target only the expanded row.
                    if (participants!=null&&participants.size() > 0)
                    {
                        selectedNumbers.clear();
                        for(RecipientContact contact:participants){
                            if(contact.getE164PhoneNumber().equalsIgnoreCase(number)){
                                selectedNumbers.add(number);
                            }
                        }

                        // Block options appear only if the identity allows a blacklist and
                        // containsAnyBlocked reports false for the selection. allBlocked then
                        // picks unblock or block, and the choice is recorded in blocked for
                        // showBlockConfirmation.
                        if (MyIDsApplication.getCurrentIdentity().getAllowBlacklist()&&!new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getRowId()).containsAnyBlocked(ThreadDetailsActivity.this, selectedNumbers))
                        {
                            if (new BlockedContact().allBlocked(selectedNumbers,MyIDsApplication.getCurrentIdentity().getRowId()))
                            {
                                blocked = true;
                                holder.blockLayout.setVisibility(View.GONE);
                                holder.unblockLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                blocked = false;
                                holder.unblockLayout.setVisibility(View.GONE);
                                holder.blockLayout.setVisibility(View.VISIBLE);
                            }
                        }else{
                            holder.unblockLayout.setVisibility(View.GONE);
                            holder.blockLayout.setVisibility(View.GONE);
                        }
                    }


                } else
                {
                    dropDownImage.setImageResource(R.drawable.other_drawer_drop_down_2x);
                }
            }
        }
    }


}
