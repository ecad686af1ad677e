/*
 * Shows grouped call-log entries from a shared CallGroup cursor as list rows, followed by one
 * footer row that states how many groups there are. onCreateViewHolder inflates each row and wires
 * its click handlers. onBindViewHolder moves the shared cursor to the row's position and fills the
 * views from it. The handlers later reload the group by its row id through a fresh CallGroup
 * instead of reading the cursor. At most one row is expanded at a time: expandedHolder and
 * expandedPosition record it, and every toggle handler closes the open row before doing anything
 * else. Deleting a group and the no-number or private-number tap post events on the default
 * EventBus for other components to act on.
 */
package app.calllog.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.fragments.CallGroupFragment;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.contacts.events.CallsChangedEvent;
import app.contacts.events.ServerConfig;
import app.contacts.provider.ContactsSource;
import app.contact.CallGroup;
import app.contact.Identity;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;

/**
 * Expects the container to be a CallGroup, because binding, getItemId and onCreateViewHolder all
 * cast it; positions 0 to count-1 are call groups and position count is the footer.
 */
public class CallGroupRecyclerAdapter extends ContactListAdapter2 {
    private static final String LOG_TAG = "CallGroupRecyclerAdapter";
    /**
     * View type for call-group rows, which getItemViewType returns for any position below
     * container.count().
     */
    private static final int VIEW_TYPE_ITEM = 0;
    /**
     * View type for the single trailing footer row, returned for any position at or past
     * container.count().
     */
    private static final int VIEW_TYPE_COUNT = 1;

    private int countCache=0;
    /**
     * The same object that is handed to the superclass; since it is one cursor, every bind and
     * getItemId call moves the position that the others read.
     */
    protected ContentContainer container;
    private Context context;
    /**
     * Becomes true once markUnreadMissed meets an unread group and stays true until
     * setUnreadIndicated clears it.
     */
    private boolean unreadIndicated;
    /**
     * Adapter position of the expanded row, or -1 when no row is open; setHolderExpanded sets and
     * clears it.
     */
    private int expandedPosition=-1;
    /**
     * Holder of the open row, or null; the toggle handlers check it first, so a tap while a row is
     * open only closes that row.
     */
    private CallGroupContentViewHolder expandedHolder;

    /**
     * Shared long-press handler for every item row: it closes the open row, or else sets up the
     * pressed row's actions and expands it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            SecureLog.infoStrict(LOG_TAG, "onLongClickListener");
            if (v.getTag() instanceof CallGroupContentViewHolder) {
                // If any row is open, a long press anywhere only closes it and does not open the
                // pressed row.
                if (expandedHolder != null && expandedHolder.expandableLayout.isExpanded()) {
                    expandedHolder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                    collapseExpanded();
                } else {
                    final CallGroupContentViewHolder holder = (CallGroupContentViewHolder) v.getTag();
                    // Opening a row counts as reading it, so the group is marked read and the bold
                    // unread styling is removed at once instead of waiting for the next bind.
                    CallUtil.markCallGroupRead(holder.contactId);
                    holder.nameView.setTypeface(Typeface.DEFAULT);
                    holder.dateView.setTypeface(Typeface.DEFAULT);
                    String phone = null;
                    long contactId = 0;
                    CallGroup callGroup = new CallGroup();
                    try{
                        // The holder's contactId field holds the call group row id, so this
                        // reloads the group; if nothing is found, phone stays null and contactId
                        // 0, which gives the unlinked-number set of actions.
                        if (callGroup.loadById(holder.contactId)) {
                            phone = callGroup.getPhoneNumber();
                            contactId = callGroup.getContactId();
                        }else {
                            contactId = 0;
                        }

                        // All six actions are made visible first and then hidden by rule, so
                        // visibility left from an earlier expansion does not carry over. Example:
                        // a linked contact with a private number keeps only view contact, call
                        // details and delete.
                        holder.viewContactLayout.setVisibility(View.VISIBLE);
                        holder.addContactLayout.setVisibility(View.VISIBLE);
                        holder.updateContactLayout.setVisibility(View.VISIBLE);
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.callDetailsLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setVisibility(View.VISIBLE);
                        if (contactId>0){
                            holder.addContactLayout.setVisibility(View.GONE);
                            holder.updateContactLayout.setVisibility(View.GONE);
                        }
                        else {
                            holder.viewContactLayout.setVisibility(View.GONE);
                        }
                        // For a private call, messaging and both contact-editing actions are
                        // hidden whatever contactId is.
                        if (ContactsUtil.isPrivateCall(phone)){
                            holder.messageLayout.setVisibility(View.GONE);
                            holder.addContactLayout.setVisibility(View.GONE);
                            holder.updateContactLayout.setVisibility(View.GONE);
                        }
                        // When the contacts source in use is the native one and
                        // FlavorUtils.isMamEnrolled is false, adding and updating contacts are
                        // hidden as well.
                        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode() && (!FlavorUtils.isMamEnrolled(MyIDsApplication.getContext()))){
                            holder.addContactLayout.setVisibility(View.GONE);
                            holder.updateContactLayout.setVisibility(View.GONE);

                        }
                        // The previous row is closed before the new one opens, because closing
                        // resets expandedPosition and expandedHolder; in the reverse order the new
                        // row would be wiped from that state.
                        if (expandedHolder != null)
                            setHolderExpanded(expandedHolder, true);
                        setHolderExpanded(holder, false);
                    }catch (Exception e){

                    }finally {
                        // The temporary CallGroup is closed on every path, including when an
                        // exception is caught and dropped above.
                        callGroup.close();
                    }
                }
            }
            // Returning true consumes the long press, so no ordinary click is sent for it.
            return true;
        }
    };

    /**
     * Opens the call-details screen through ContactsUtil.startCallsDetail in the current activity;
     * contactId is narrowed to int for that call.
     */
    private void dialCall(long contactId, String phoneNumber, long identityId) {
        ContactsUtil.startCallsDetail(MyIDsApplication.getCurrentActivity(), (int)contactId, phoneNumber , identityId);
    }

    /**
     * Passes the contact id, narrowed to int, and the number to
     * ContactsUtil.startContactNewTaskWithNumber in the current activity.
     */
    private void sendSms(View v, long contactId, String phoneNumber) {
        ContactsUtil.startContactNewTaskWithNumber(MyIDsApplication.getCurrentActivity(), (int)contactId, phoneNumber);
    }

    /**
     * Used by the update-contact action; passes the contact id and number to
     * ContactsUtil.startAddContactWithNumber.
     */
    private void openContactCard(View v, long contactId, String phoneNumber) {
        ContactsUtil.startAddContactWithNumber(MyIDsApplication.getCurrentActivity(), (int) contactId, phoneNumber);
    }

    /**
     * Asks for confirmation before deleting a call group, using the clicked view's context for the
     * dialog and its strings.
     */
    private void confirmDeleteCall(View v, final long callId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle(R.string.id_confirm_delete_call_title);
        builder.setMessage(String.format(v.getResources().getString(R.string.id_confirm_delete_call)));

        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The group is reloaded by id only after confirmation, so a group that is already
                // gone gets a toast and an error log instead of a delete.
                CallGroup callGroup = new CallGroup();
                try {
                    if (callGroup.loadById(callId)) {
                        callGroup.deleteById(callGroup.getId());
                        callGroup.close();
                        // Posting CallsChangedEvent lets subscribers on the default EventBus
                        // refresh after the delete.
                        postCallsChanged();
                    } else {
                        Toast.makeText(MyIDsApplication.getCurrentActivity(), R.string.call_could_not_delete, Toast.LENGTH_SHORT).show();
                        SecureLog.error(LOG_TAG, "deleteCall() - Call could not be deleted.  callId: " + callId);
                    }
                }catch (Exception e){
                    // failures while deleting are ignored
                }finally {
                    callGroup.close();
                }
            }
        });
        builder.show();
    }

    /**
     * Formats a duration given in milliseconds. Example: 125000 gives sec 125 % 60 = 5 and min 125
     * / 60 = 2, so the text is "2:05" plus the minutes label; 42000 gives "42" plus the seconds
     * label.
     */
    private void setDurationText(Context context, TextView et, int duration) {

        // Math.abs makes a negative duration display like its positive value, so -65000 shows
        // "1:05".
        long sec = ((Math.abs(duration)/1000) % 60);
        long min = Math.abs(duration)/1000 / 60;
        // Under one full minute only the seconds are shown, without a minutes part.
        if (min==0) {
            et.setText(String.valueOf("")+String.valueOf(sec)+" "+context.getResources().getString(R.string.calllog_sec));
        }else {
            et.setText(String.valueOf("")+String.valueOf(min)+":"+String.format("%02d", sec)+" "+context.getResources().getString(R.string.calllog_min));
        }
    }

    /**
     * The flag means collapse: true closes the holder and clears the expanded state, false records
     * the holder as the open row and expands it; a null holder does nothing.
     */
    private void setHolderExpanded(CallGroupContentViewHolder holder, boolean collapse)  {
        try {
            if(holder != null){
                if(collapse){
                    if(holder != null){
                        holder.expandableLayout.setExpanded(false, true);
                        holder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                        expandedPosition = -1;
                        expandedHolder = null;
                        // Closing a row also marks its group read, as opening it does.
                        CallUtil.markCallGroupRead(holder.contactId);
                    }
                }else{
                    // The state is recorded before the animation starts, so the handlers see this
                    // row as open at once.
                    expandedPosition = holder.position;
                    expandedHolder = holder;
                    holder.expandableLayout.setExpanded(true, true);
                    // An open row shows ic_expand_more and a closed row shows ic_expand_less.
                    expandedHolder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_more));
                }
            }
        }catch (Exception e) {
            // Failures are only logged, so a failed toggle leaves whatever state had already been
            // set.
            SecureLog.error(LOG_TAG, "doOnRequestExpandOrCollapse  "+e.getMessage());
        }
    }
    /**
     * Makes the given text bold for an unread group and normal for a read one, and turns on
     * unreadIndicated the first time an unread group is seen.
     */
    private void markUnreadMissed(TextView view, CallGroup callGroup) {
        SecureLog.trace(LOG_TAG, "indicateUnreadMissed");

        boolean isCallRead=callGroup.isRead();
        if (!unreadIndicated && !isCallRead) {
            unreadIndicated = true;
        }

        if (!isCallRead) {
            view.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else {
            view.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
    }
    /**
     * Posts a new CallsChangedEvent on the default EventBus; the delete confirmation calls it
     * after a successful delete.
     */
    private void postCallsChanged(){
        CallsChangedEvent event = new CallsChangedEvent();
        EventBus.getDefault().post(event);
    }
    /**
     * Removes every plus sign, but only from numbers that PhoneUtil reports as emergency numbers;
     * any other number comes back unchanged.
     */
    public static String stripPlusSign(String phoneNumber){
        if (PhoneUtil.isEmergencyNumber(phoneNumber)) {
            if (phoneNumber.contains("+")) {
                phoneNumber = phoneNumber.replace("+", "");
            }
        }
        return phoneNumber ;
    }
    /**
     * Opens the contact view for the given contact id, narrowed to int, through
     * ContactsUtil.startContactView.
     */
    private void openCallHistory(long contactId) {
        ContactsUtil.startContactView(MyIDsApplication.getCurrentActivity(), (int) contactId);
    }

    /**
     * The same container goes to the superclass and to the container field; context is used for
     * drawables, for new holders and for placing calls.
     */
    public CallGroupRecyclerAdapter(ContentContainer cursor, Context context) {
        super(cursor);
        this.context = context;
        this.container = cursor;
    }

    /**
     * Fills one row from the shared cursor: call-group rows get name, count, date, photo,
     * duration, type icon and identity, and the footer gets the total count. Any exception is
     * logged at trace level and the row is left as far as it got.
     */
    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        CallGroupContentViewHolder cholder = (CallGroupContentViewHolder)holder;
        try {
            // Stops only when the cursor has fewer rows than the position, so the footer position,
            // which equals the count, still passes and is handled by the non-DETAIL branch.
            if(container != null && container.getCursor() != null && container.getCursor().getCount() < position) {
                SecureLog.trace(LOG_TAG, "onBindViewHolder() so returned ");
                return;
            }
            // Moves the shared cursor so that the CallGroup getters below read this row.
            container.moveTo(position);
            cholder.position = position;
            // The holder's contactId field receives the call group's row id, not the linked
            // contact id; every click handler reloads the group with it.
            cholder.contactId = (int)((CallGroup) container).getId();
            if(cholder.mode.equals("DETAIL")) {
                CallGroup callGroup = (CallGroup) container;
                String contact = callGroup.getDisplayName();
                if (!TextUtils.isEmpty(contact)) {
                    contact = contact.trim();
                }
                int contactId = (int) callGroup.getContactId();
                // Name choice: the trimmed display name; if that is blank, no contact is linked
                // and the call is not private, the E.164 number; a private call always shows the
                // private-number label. Example: blank name, contactId 0 and +15551234567 gives
                // +15551234567.
                if (TextUtils.isEmpty(contact) && contactId < 1 && !ContactsUtil.isPrivateCall(callGroup.getE164PhoneNumber())) {
                    contact = callGroup.getE164PhoneNumber();
                }
                else if(ContactsUtil.isPrivateCall(callGroup.getE164PhoneNumber())){
                    contact = getContext().getResources().getString(R.string.private_number);
                }

                if (cholder.nameView != null) {
                    if (!TextUtils.isEmpty(contact)) {
                        // Emergency numbers lose their plus sign before display, and an empty
                        // result would show the unknown label.
                        contact = stripPlusSign(contact);
                        cholder.nameView.setText(contact != null && contact.equals("") ? cholder.itemView.getContext().getString(R.string.unknown) : contact);
                    } else {
                        // Fallback when no name was found: the E.164 number, or the unknown label
                        // when that number is an empty string.
                        cholder.nameView.setText(callGroup.getE164PhoneNumber() != null && callGroup.getE164PhoneNumber().equals("") ? cholder.itemView.getContext().getString(R.string.unknown) : callGroup.getE164PhoneNumber());
                    }

                    markUnreadMissed(cholder.nameView, callGroup);
                }
                // The badge shows the total calls in the group, or the missed count when the
                // view-missed-calls setting is on; it appears only above 1, so 5 shows "(5)" and 1
                // shows nothing.
                int count = callGroup.getCount();
                if (MyIDsApplication.getMainConfig().getSettings().isViewMissedCalls()) {
                    count = callGroup.getMissedCount();
                }
                String missedText = "" + "(" + count + ")";
                if (count > 1) {
                    cholder.countView.setText(missedText);
                    cholder.countView.setVisibility(View.VISIBLE);
                } else {
                    cholder.countView.setVisibility(View.GONE);
                }
                if (contactId < 1 ) {
                    cholder.numberView.setVisibility(View.GONE);
                } else {
                    if (cholder.nameView.getText().equals(callGroup.getE164PhoneNumber())) {
                        cholder.numberView.setVisibility(View.GONE);
                    } else if (ContactsUtil.isPrivateCall(callGroup.getPhoneNumber())) {
                        cholder.numberView.setVisibility(View.GONE);
                    } else {
                        String nameFieldText = (String) cholder.nameView.getText();
                        // Dashes, whitespace and plus signs are removed from both the name text
                        // and the number before comparing, so "+1 555-123" and "1555123" count as
                        // equal.
                        nameFieldText = nameFieldText.replaceAll("-", "").replaceAll("\\s", "").replaceAll("\\+", "");
                        String rawPhone = callGroup.getE164PhoneNumber();
                        if (!TextUtils.isEmpty(rawPhone))
                            rawPhone = rawPhone.replaceAll("-", "").replaceAll("\\s", "").replaceAll("\\+", "");

                        if (!nameFieldText.equals(rawPhone)) {
                            cholder.numberView.setVisibility(View.GONE);
                            cholder.numberView.setText(callGroup.getE164PhoneNumber());
                        } else {
                            cholder.numberView.setVisibility(View.GONE);
                        }
                    }
                }

                // A last date of 0 leaves dateView as it was; otherwise it gets the formatted date
                // with a trailing comma and the same bold-if-unread styling as the name.
                long millis = callGroup.getLastDate();
                int duration = callGroup.getLastDuration();
                if (millis != 0) {
                    SecureLog.infoStrict(LOG_TAG, "Date :" + millis + "millis " + duration);
                    try {
                        cholder.dateView.setText(CallUtil.formatLongDate(millis) + ",");
                        markUnreadMissed(cholder.dateView, callGroup);
                    } catch (ParseException e) {
                        SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
                    }
                }
                // Shows the stored profile picture when the group has one, and the default contact
                // icon otherwise.
                String photoId=callGroup.getProfilePic();
                if (!TextUtils.isEmpty(photoId)) {
                    ContactPhotoLoader.setContactPhoto(cholder.profileIcon, photoId);
                } else {
                    cholder.profileIcon.setImageResource(R.drawable.empty_default_contact_icon);
                }
                if(cholder.durationView != null)
                    setDurationText(cholder.itemView.getContext(), cholder.durationView, duration);

                // status1 selects the call-type icon from six known strings, an unknown string
                // leaves the current drawable, and a null status hides the icon; when
                // CallGroupFragment.viewMissedCalls is set, the missed-call icon replaces whatever
                // was chosen.
                if (callGroup.getStatus1() != null) {
                    String status = callGroup.getStatus1();
                    SecureLog.debug(LOG_TAG, "Status 1 -" + status);

                    if (status != null) {
                        if (status.equals("missedcall_icon")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_missed_call));
                        } else if (status.equals("incoming_icon")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_arrow_spout));
                        } else if (status.equals("outgoing_icon")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_arrow_spin));
                        } else if (status.equals("tdm_incoming_icon")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_call_in_cellular));
                        } else if (status.equals("tdm_outgoing_icon")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_call_out_cellular));
                        } else if (status.equals("icon_call_transfer")) {
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_call_transfer));
                        }
                        if(CallGroupFragment.viewMissedCalls){
                            cholder.typeIcon.setImageDrawable(CallUtil.getDrawableById(cholder.itemView.getContext(), R.drawable.ic_missed_call));
                        }
                    }

                } else {
                    cholder.typeIcon.setVisibility(View.GONE);
                }
                // The identity label comes from CallUtil.getNameForIdentity for the group's
                // identity value.
                long identity = callGroup.getIdentity();
                String identityName = CallUtil.getNameForIdentity(cholder.itemView.getContext(), identity);
                cholder.identityView.setText(identityName);
                callGroup.getId();
                // Every bind leaves the row closed with the expand_less icon; the row at
                // expandedPosition closes without animation and every other row closes with
                // animation.
                if (expandedPosition >= 0 && expandedPosition == position) {
                    cholder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                    cholder.expandableLayout.setExpanded(false, false);
                } else {
                    cholder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                    cholder.expandableLayout.setExpanded(false, true);
                }
            }else {
                // Footer row: the group count with the singular title for 0 or 1 and the plural
                // title above 1, so 5 gives "5 " followed by the plural string.
                TextView countView = cholder.countText;
                if(countView != null){
                    int count = container.count();
                    int title_res_id = R.string.call;
                    if(count > 1){
                        title_res_id = R.string.calls_screen_title; //Plural Calls
                    }
                    StringBuilder txt = new StringBuilder();
                    txt.append(count);
                    txt.append(" ");
                    txt.append(cholder.itemView.getContext().getString(title_res_id));
                    countView.setText(txt.toString());
                }
            }
        }catch (Exception e){
            SecureLog.trace(LOG_TAG, "onBindViewHolder() - Exception."+e.getMessage());
        }
    }
    /**
     * Closes the open row, marks it read and resets its icon; unlike setHolderExpanded it clears
     * expandedHolder but leaves expandedPosition unchanged.
     */
    public void collapseExpanded()  {
        if(expandedHolder != null) {
            CallUtil.markCallGroupRead(expandedHolder.contactId);
            expandedHolder.expandableLayout.setExpanded(false);
            expandedHolder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
            expandedHolder = null;
        }
    }
    public Context getContext() {
        return this.context;
    }
    @Override
    public int getItemViewType(int position) {
        // With 3 groups, positions 0 to 2 are items and position 3 is the footer.
        if(position < container.count()){
            return VIEW_TYPE_ITEM;
        }else{
            return VIEW_TYPE_COUNT;
        }
    }
    @Override
    public int getItemCount() {
        // An empty container gives no rows, not even the footer; n groups give n + 1 rows.
        int ret = 0;
        int count = container.count();
        if(count <= 0) {
            countCache = 0;
        }
        if(count > 0){
            ret = count + 1;
        }
        return ret;
    }
    @Override
    public long getItemId(int position){
        long id = -1;
        // Moves the shared cursor as a side effect; returns the group's row id, or -1 when the
        // cursor cannot move to that position.
        if(container.moveTo(position)) {
            id = ((CallGroup) container).getId();
        }
        return id;
    }
    /** Inflates the row for the given view type. */
    @Override
    public CallGroupContentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // An unknown view type leaves holder null, and null is returned.
        CallGroupContentViewHolder holder = null;
        View itemView = null;
        LayoutInflater lif = LayoutInflater.from(parent.getContext());
        switch (viewType){
            case VIEW_TYPE_ITEM:
                itemView = lif.inflate(R.layout.fragment_tab_calls_item, parent, false);
                // The id passed here is whatever the shared cursor points at now; onBindViewHolder
                // overwrites it on every bind.
                final CallGroupContentViewHolder itemHolder = new CallGroupContentViewHolder(itemView, ((CallGroup)container).getId(), VIEW_TYPE_ITEM, context);
                holder = itemHolder;

                itemHolder.contentLayout.setOnLongClickListener(longClickListener);
                // Tagging these views with their holder lets the shared long-click listener and
                // the drop-down handler get the holder back from the clicked view.
                itemHolder.contentLayout.setTag(itemHolder);
                itemHolder.dropDownLayout.setTag(itemHolder);
                itemHolder.expandableLayout.setTag(itemHolder);
                itemHolder.expandableLayout.setOnExpandListener(itemHolder.expandListener);


                // Each action handler reads itemHolder.contactId when clicked, so it uses the
                // group bound most recently, not the one present when the row was created. This
                // one marks the group read and hands its E.164 number and contact id to sendSms.
                itemHolder.addContactLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallUtil.markCallGroupRead(itemHolder.contactId);
                        long contactId = 0;
                        String phone = null;
                        CallGroup callGroup = new CallGroup();
                        if (callGroup.loadById(itemHolder.contactId)) {
                            phone = callGroup.getE164PhoneNumber();
                            contactId = callGroup.getContactId();
                        }
                        sendSms(v,contactId, phone);
                    }});
                // Opens or starts a message thread for the group's number under the current
                // identity.
                itemHolder.messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Identity myId = null;
                        try {
                            CallUtil.markCallGroupRead(itemHolder.contactId);
                            long contactId = 0;
                            String phone = null;
                            CallGroup callGroup = new CallGroup();
                            if (callGroup.loadById(itemHolder.contactId)) {

                                phone = callGroup.getPhoneNumber();
                                contactId = callGroup.getContactId();
                            }
                            myId = MyIDsApplication.getCurrentIdentity();

                            String name = callGroup.getDisplayName();
                            String photoId = callGroup.getProfilePic();
                            // With no display name, the number with emergency plus signs removed
                            // is used both as the name and as the number passed on.
                            if(TextUtils.isEmpty(name)){
                                name = stripPlusSign(phone);
                                phone = name;
                            }

                            // A linked contact passes its photo id; an unlinked number is sent
                            // without one, and a group with no number only shows a toast.
                            if (contactId > 0){
                                MessageUtils.sendOrOpenMessage(0,MyIDsApplication.getCurrentActivity(), myId.getRowId(), name, phone, photoId, -1, contactId, 0);
                            }
                            else {
                                if(phone != null && phone.length()>0 ) {
                                    MessageUtils.sendOrOpenMessage(0, MyIDsApplication.getCurrentActivity(), myId.getRowId(), name, phone, null, -1, contactId, 0);
                                }
                                else {
                                    Toast.makeText(MyIDsApplication.getCurrentActivity(), R.string.cannot_find_number, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            SecureLog.error(LOG_TAG, "Exception in mMessageLayout onclick : "+e.getMessage());
                        }finally {
                            // The current identity is closed in finally, whether or not sending
                            // succeeded.
                            if (myId!=null){
                                myId.close();
                            }
                        }
                    }});
                // Opens call details with the group's number, contact id and row id; a failed load
                // passes 0 and null.
                itemHolder.callDetailsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallUtil.markCallGroupRead(itemHolder.contactId);
                        long contactId = 0;
                        String phone = null;
                        CallGroup callGroup = new CallGroup();
                        if (callGroup.loadById(itemHolder.contactId)) {
                            phone = callGroup.getPhoneNumber();
                            contactId = callGroup.getContactId();
                        }
                        dialCall(contactId,phone, callGroup.getId());
                    }});
                // Opens the contact view for the linked contact id, which is 0 when the load
                // fails.
                itemHolder.viewContactLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallUtil.markCallGroupRead(itemHolder.contactId);
                        long contactId = 0;
                        String phone = null;
                        CallGroup callGroup = new CallGroup();
                        if (callGroup.loadById(itemHolder.contactId)) {
                            phone = callGroup.getPhoneNumber();
                            contactId = callGroup.getContactId();
                        }
                        openCallHistory(contactId);
                    }});
                // Deletion needs only the group id, because the confirmation dialog reloads the
                // group itself.
                itemHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallUtil.markCallGroupRead(itemHolder.contactId);
                        String phone = null;
                        long contactId = 0;
                        CallGroup callGroup = new CallGroup();
                        if (callGroup.loadById(itemHolder.contactId)) {
                            phone = callGroup.getPhoneNumber();
                            contactId = callGroup.getContactId();
                        }
                        confirmDeleteCall(v,itemHolder.contactId);
                    }});
                // Opens the add-contact screen prefilled with the group's number and contact id.
                itemHolder.updateContactLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CallUtil.markCallGroupRead(itemHolder.contactId);
                        long contactId = 0;
                        String phone = null;
                        CallGroup callGroup = new CallGroup();
                        if (callGroup.loadById(itemHolder.contactId)) {

                            phone = callGroup.getPhoneNumber();
                            contactId = callGroup.getContactId();
                        }
                        openContactCard(v,contactId, phone);
                    }});
                // A plain tap closes the open row if there is one; otherwise it calls back the
                // group's number.
                itemHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        String errorLog = "";
                        if (expandedHolder != null && expandedHolder.expandableLayout.isExpanded()) {
                            expandedHolder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                            collapseExpanded();
                        } else {
                            CallUtil.markCallGroupRead(itemHolder.contactId);
                            long contactId = 0;
                            String phone = null;
                            CallGroup callGroup = new CallGroup();
                            if (callGroup.loadById(itemHolder.contactId)) {
                                phone = callGroup.getPhoneNumber();
                                contactId = callGroup.getContactId();
                            }
                            // Private numbers are never dialled; they post a ServerConfig event
                            // carrying the private-number message and log an error.
                            if (!ContactsUtil.isPrivateCall(phone)) {
                                CallUtil.markCallGroupRead(itemHolder.contactId);
                                try {
                                    if (!TextUtils.isEmpty(phone)) {
                                        phone = stripPlusSign(phone);
                                        // Emergency numbers have plus signs removed before
                                        // dialling; returning here skips the error log below.
                                        DeviceUtil.placeCall(context, phone, contactId, null, "call", false);
                                        return;
                                    } else {
                                        // A non-private group with an empty number gets the same
                                        // private-number event, but without an error log.
                                        ServerConfig serverConfig = new ServerConfig();
                                        serverConfig.number = phone;
                                        serverConfig.message = MyIDsApplication.getContext().getResources().getString(R.string.private_number_toast_message);
                                        EventBus.getDefault().post(serverConfig);
                                        return;
                                    }
                                } catch (Exception e) {
                                    errorLog = "Exception : " + e.getMessage();
                                }
                            }
                            else {
                                ServerConfig serverConfig = new ServerConfig();
                                serverConfig.number = phone;
                                serverConfig.message = MyIDsApplication.getContext().getResources().getString(R.string.private_number_toast_message);
                                EventBus.getDefault().post(serverConfig);
                                errorLog = "Private number, can't call back";
                            }
                            // Reached only for private numbers or when placing the call threw an
                            // exception.
                            SecureLog.error(LOG_TAG, errorLog);

                        }
                    }});

                // Same toggle as the long-press listener, but it ignores views whose tag is not a
                // holder and logs exceptions instead of dropping them.
                itemHolder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SecureLog.info(LOG_TAG, "DropDownImageView clicked");
                        if (!(v.getTag() instanceof CallGroupContentViewHolder)) {
                            return;
                        }
                        if (expandedHolder != null && expandedHolder.expandableLayout.isExpanded()) {
                            expandedHolder.dropDownImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_expand_less));
                            collapseExpanded();
                        } else {
                            CallGroupContentViewHolder holder = (CallGroupContentViewHolder) v.getTag();

                            String phone = null;
                            long contactId = 0;
                            CallGroup callGroup = new CallGroup();
                            try {
                                if (callGroup.loadById(holder.contactId)) {

                                    phone = callGroup.getPhoneNumber();
                                    contactId = callGroup.getContactId();
                                }

                                holder.viewContactLayout.setVisibility(View.VISIBLE);
                                holder.addContactLayout.setVisibility(View.VISIBLE);
                                holder.updateContactLayout.setVisibility(View.VISIBLE);
                                holder.messageLayout.setVisibility(View.VISIBLE);
                                holder.callDetailsLayout.setVisibility(View.VISIBLE);
                                holder.deleteLayout.setVisibility(View.VISIBLE);
                                if (contactId > 0) {
                                    holder.addContactLayout.setVisibility(View.GONE);
                                    holder.updateContactLayout.setVisibility(View.GONE);
                                } else {
                                    holder.viewContactLayout.setVisibility(View.GONE);
                                }
                                if (ContactsUtil.isPrivateCall(phone)) {
                                    holder.messageLayout.setVisibility(View.GONE);
                                    holder.addContactLayout.setVisibility(View.GONE);
                                    holder.updateContactLayout.setVisibility(View.GONE);
                                }
                                if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode() && (!FlavorUtils.isMamEnrolled(MyIDsApplication.getContext()))) {
                                    holder.addContactLayout.setVisibility(View.GONE);
                                    holder.updateContactLayout.setVisibility(View.GONE);

                                }
                                if (expandedHolder != null)
                                    setHolderExpanded(expandedHolder, true);

                                setHolderExpanded(holder, false);
                            } catch (Exception e) {
                                SecureLog.info(LOG_TAG, "EXCEPTION :" + e.getMessage());
                            } finally {
                                callGroup.close();
                            }
                        }
                    }
                });
                break;
            // The footer row uses its own layout; the id passed is -1 because it stands for no
            // call group.
            case VIEW_TYPE_COUNT:
                itemView = lif.inflate(R.layout.calls_count_item, parent, false);
                holder = new CallGroupContentViewHolder(itemView, VIEW_TYPE_COUNT, -1, context);
                break;
            default:
                SecureLog.trace(LOG_TAG, "onCreateViewHolder() - INVALID view type.");
                break;
        }
        return holder;
    }
    /**
     * Reports whether any unread group has been bound since the flag was last cleared.
     */
    public boolean getUnreadIndicated() {
        return unreadIndicated;
    }
    /**
     * Lets the caller reset the unread latch, for example to false before a fresh pass of binds.
     */
    public void setUnreadIndicated(boolean unreadIndicated) {
        this.unreadIndicated = unreadIndicated;
    }
}
