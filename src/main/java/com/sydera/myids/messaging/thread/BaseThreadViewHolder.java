/*
 * Binds one conversation in the thread list: its title, a sender prefix for groups, a snippet or
 * media label, the avatar, the date and bold text for unread threads, plus an expandable action
 * panel. The panel's rows depend on the contact link, the number of recipients and the contact
 * source. The constructor looks up the views and sends each tap to one ThreadActionListener
 * method, and it skips all of this for the count row, view type 2. bindThread fills the collapsed
 * row through bindThreadData, while bindExpansion is called separately with the open state.
 */
package com.sydera.myids.messaging.thread;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.thread.ThreadModel;

import java.io.File;
import java.text.ParseException;

public class BaseThreadViewHolder extends AbstractThreadViewHolder {

    private final String TAG = "BaseViewHolder";

    protected LinearLayout callLayout;
    protected LinearLayout viewContactLayout;
    protected LinearLayout addContactLayout;
    protected LinearLayout updateContactLayout;
    protected LinearLayout deleteLayout;
    protected LinearLayout viewDetailsLayout;
    protected ExpandableLayout expandableLayout;
    protected ImageView dropDownIcon;

    protected LinearLayout messageContentLayout;
    protected SimpleDraweeView profileIcon;
    protected TextView personNameView;
    protected TextView senderNameView;
    protected ImageView messageTypeIcon;
    protected ImageView threadTypeIcon;
    protected TextView snippetView;
    protected TextView dateView;

    public BaseThreadViewHolder(View itemView, Activity activity, int viewType) {
        super(itemView, activity, viewType);

        // the count row (view type 2) has none of these views
        if (getViewType() != 2) {
            // The IDs belong to the thread item layout. They are resolved once here and reused on
            // every bind.
            callLayout = (LinearLayout) itemView.findViewById(R.id.call_layout);
            viewContactLayout = (LinearLayout) itemView.findViewById(R.id.viewcontact_layout);
            addContactLayout = (LinearLayout) itemView.findViewById(R.id.add_contact_layout);
            updateContactLayout = (LinearLayout) itemView.findViewById(R.id.updatecontact_layout);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_layout);
            viewDetailsLayout = (LinearLayout) itemView.findViewById(R.id.view_details_layout);
            expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandablelayout_parent);
            dropDownIcon = (ImageView) itemView.findViewById(R.id.drop_down_image);
            messageContentLayout = (LinearLayout) itemView.findViewById(R.id.message_content);
            profileIcon = (SimpleDraweeView) itemView.findViewById(R.id.message_profile_icon);
            senderNameView = (TextView) itemView.findViewById(R.id.sender_name);
            dateView = (TextView) itemView.findViewById(R.id.message_date);
            messageTypeIcon = (ImageView) itemView.findViewById(R.id.message_type_icon);
            threadTypeIcon = (ImageView) itemView.findViewById(R.id.threadTypeIcon);
            snippetView = (TextView) itemView.findViewById(R.id.snippet);
            personNameView = (TextView) itemView.findViewById(R.id.message_person_name);

            // Each tap handler reads listener at click time, so setListener can be called after
            // construction or changed on rebind. Taps made before a listener is set are ignored.
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onCallClick();
                }
            });
            viewContactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onViewContact();
                }
            });
            addContactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddContact();
                }
            });
            updateContactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddToExistingContact();
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDeleteClick();
                }
            });
            viewDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDetailsClick();
                }
            });

            dropDownIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.toggleExpansion();
                }
            });

            messageContentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onOpenThread();
                }
            });
            // Returning true consumes the long press, so the same gesture does not also fire the
            // short-click listener that opens the thread.
            messageContentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onCollapse();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Uses bold for status 0 and normal weight for every other value, both on the default
     * typeface. Callers pass the thread's read value, so 0 gives bold and 1 gives normal.
     */
    private void setBoldStyle(TextView textView, int msgDownloadStatus) {
        if (textView != null) {
            textView.setTypeface(Typeface.create(msgDownloadStatus == 0 ? Typeface.DEFAULT : Typeface.DEFAULT, msgDownloadStatus == 0 ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /**
     * Fills the collapsed row from the thread. An exception is logged and stops the remaining
     * steps, so the views not yet reached keep the values of a previous bind. Returns true in
     * every case.
     */
    private boolean bindThreadData(ThreadModel thread) {
        try {
            String personName;
            if (!TextUtils.isEmpty(thread.getPhoneNumber())) {
                // Thread type 1 with a number that ContactsUtil reports as private shows the
                // private_number string. Every other case, including an empty number, uses
                // MessageHelper's display title.
                if (thread.getThreadType() == 1 && ContactsUtil.isPrivateCall(thread.getPhoneNumber())) {
                    personName = getContext().getResources().getString(R.string.private_number);
                } else {
                    personName = MessageHelper.getInstance().getDisplayTitle(thread);
                }
            } else {
                personName = MessageHelper.getInstance().getDisplayTitle(thread);
            }
            // An empty title falls back to the unknown string.
            if (!TextUtils.isEmpty(personName)) {
                personNameView.setText(personName);
            } else {
                personNameView.setText(getContext().getResources().getString(R.string.unknown));
            }

            // This read value later sets the bolding of the date, snippet and name.
            int downloadStatus = thread.getRead();
            // Only threads with more than one recipient show a sender prefix. It uses the display
            // name, or the E.164 number when the name is empty, so a name X becomes "X :". With
            // neither, the prefix is hidden.
            if (thread.getRcCount() > 1) {
                String sendername = thread.getSenderDisplayName();
                if (TextUtils.isEmpty(sendername)) {
                    sendername = thread.getSenderE164PhoneNumber();
                }
                if (!TextUtils.isEmpty(sendername)) {
                    senderNameView.setText(sendername + " :");
                    senderNameView.setVisibility(View.VISIBLE);
                } else {
                    senderNameView.setVisibility(View.GONE);
                }
            } else {
                senderNameView.setVisibility(View.GONE);
            }

            // The thread type is checked first: type 1 shows the voicemail label with a voice
            // icon, whatever the data type. Otherwise data types 2 and 3 both show the photo label
            // with the attachment icon, and any other data type shows the body text with no icon.
            if (thread.getThreadType() == 1) {
                String msgBody = thread.getMsgBody();
                snippetView.setText(com.sydera.emmsdk.R.string.settings_voicemail);
                messageTypeIcon.setVisibility(View.VISIBLE);
                messageTypeIcon.setImageResource(R.drawable.voice_drawable);
            } else if (thread.getMsgDataType() == 2) {
                snippetView.setText(R.string.photo);
                messageTypeIcon.setVisibility(View.VISIBLE);
                messageTypeIcon.setImageResource(R.drawable.icn_attach_pm_dark);
            } else if (thread.getMsgDataType() == 3){
                snippetView.setText(R.string.photo);
                messageTypeIcon.setVisibility(View.VISIBLE);
                messageTypeIcon.setImageResource(R.drawable.icn_attach_pm_dark);
            } else {
                String msgBody = thread.getMsgBody();
                messageTypeIcon.setVisibility(View.GONE);
                snippetView.setText(msgBody);
            }
            // Thread type 3 shows the type icon and dims delete to half opacity with clicks off.
            // Other types restore full opacity and clicks, which a reused row needs.
            if (thread.getThreadType() == 3) {
                threadTypeIcon.setVisibility(View.VISIBLE);
            } else {
                threadTypeIcon.setVisibility(View.GONE);
            }
            if (thread.getThreadType() == 3) {
                deleteLayout.setClickable(false);
                deleteLayout.setEnabled(false);
                deleteLayout.setAlpha(0.5f);
            } else {
                deleteLayout.setClickable(true);
                deleteLayout.setEnabled(true);
                deleteLayout.setAlpha(1.0f);
            }
            // Group threads get the group icon. Single threads load their profile picture path.
            if (thread.getRcCount() > 1) {
                profileIcon.setImageResource(R.drawable.icn_group_message);
            } else {
                final String imageUrl = thread.getProfilePic();
                if (!TextUtils.isEmpty(imageUrl)) {
                    try {
                        File imgFile = new File(imageUrl);
                        // A path to an existing file is loaded as a file Uri, and a string
                        // starting with "content" is parsed as a content Uri. Anything else,
                        // including a load that throws, gets the default contact icon. Both
                        // requests are resized to the message image maximum dimensions.
                        if (imgFile.exists()) {
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(imgFile))
                                    .setResizeOptions(new ResizeOptions(getMaxImageWidth(), getMaxImageHeight()))
                                    .build();
                            // setOldController hands Fresco the row's current controller, so a
                            // reused row can reuse it instead of starting from scratch.
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(profileIcon.getController())
                                    .setImageRequest(imageRequest)
                                    .build();
                            profileIcon.setController(controller);
                        } else if (imgFile.toString().startsWith("content")) {
                            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                    .setResizeOptions(new ResizeOptions(getMaxImageWidth(), getMaxImageHeight()))
                                    .build();
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(profileIcon.getController())
                                    .setImageRequest(imageRequest)
                                    .build();
                            profileIcon.setController(controller);
                        } else {
                            profileIcon.setImageResource(R.drawable.empty_default_contact_icon);
                        }
                    } catch (Exception e) {
                        profileIcon.setImageResource(R.drawable.empty_default_contact_icon);
                    }
                } else {
                    profileIcon.setImageResource(R.drawable.empty_default_contact_icon);
                }
            }
            long msgCreatedOn = thread.getMsgCreatedOn();
            try {
                // A date parse failure is caught and logged here, so the snippet and name bolding
                // below still run.
                setBoldStyle(dateView, downloadStatus);
                dateView.setText(CallUtil.formatCompactDate(msgCreatedOn));
            } catch (ParseException e) {
                SecureLog.error(TAG, "setThreadViewHolder ParseException : " + e.getMessage());
            }
            setBoldStyle(snippetView, downloadStatus);
            setBoldStyle(personNameView, downloadStatus);
        } catch (Exception e) {
            SecureLog.error(TAG, "setThreadViewHolder Exception : " + e.getMessage());
        }
        return true;
    }

    /**
     * Expansion is bound apart from bindThread. When the panel is open but the thread is null,
     * only the arrow changes and the action rows keep their previous visibility.
     */
    @Override
    public void bindExpansion(boolean isOpen, ThreadModel thread) {
        expandableLayout.setExpanded(isOpen, true);
        if (isOpen) {
            dropDownIcon.setImageResource(R.drawable.up_arrow_icon);
            if (thread != null) {
                // A linked contact (id above 0) gets view contact. Otherwise add and update are
                // offered.
                if (thread.getContactId() > 0) {
                    viewContactLayout.setVisibility(View.VISIBLE);
                    addContactLayout.setVisibility(View.GONE);
                    updateContactLayout.setVisibility(View.GONE);
                } else {
                    viewContactLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.VISIBLE);
                    updateContactLayout.setVisibility(View.VISIBLE);
                }

                // Group threads then override that choice: call and all contact rows are hidden
                // and details is shown. For example, three recipients with a linked contact still
                // show only details and delete.
                if (thread.getRcCount() > 1) {
                    callLayout.setVisibility(View.GONE);
                    addContactLayout.setVisibility(View.GONE);
                    updateContactLayout.setVisibility(View.GONE);
                    viewContactLayout.setVisibility(View.GONE);
                    viewDetailsLayout.setVisibility(View.VISIBLE);
                } else {
                    callLayout.setVisibility(View.VISIBLE);
                    viewDetailsLayout.setVisibility(View.GONE);
                }
                // Last, when contacts come from the native source and the app is not MAM enrolled,
                // add and update are hidden, whatever the earlier steps chose.
                if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()
                        && !FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
                    addContactLayout.setVisibility(View.GONE);
                    updateContactLayout.setVisibility(View.GONE);
                }
                deleteLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Closing only swaps the arrow; the panel itself is collapsed by the setExpanded call
            // above.
            dropDownIcon.setImageResource(R.drawable.down_arrow_icon);
        }
    }

    /**
     * Runs the base no-op, then fills the row. Subclasses call super first and bind their own
     * views afterwards.
     */
    @Override
    public void bindThread(ThreadModel thread) {
        super.bindThread(thread);
        bindThreadData(thread);

    }

    /**
     * Empty here, so CountViewHolder's call to super adds nothing.
     */
    @Override
    public void bindCount(int count) {

    }

    /**
     * Reads the dimension through the weak activity reference, so it needs the activity to still
     * be alive.
     */
    public int getMaxImageHeight() {
        return activityRef.get().getResources().getDimensionPixelSize(R.dimen.message_image_max_height);
    }

    public int getMaxImageWidth() {
        return activityRef.get().getResources().getDimensionPixelSize(R.dimen.message_image_max_width);
    }
}
