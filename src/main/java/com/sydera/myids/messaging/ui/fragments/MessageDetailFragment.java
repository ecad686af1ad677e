/*
 * Shows one message thread for an identity and lets the user send text, pictures or chosen
 * templates to its recipients. onMAMCreate reads the arguments written by newInstance and finds or
 * creates the thread. onMAMCreateView then builds the recipient bar, the input bar and the list,
 * and HistoryLoadTask pages stored messages into MessageDetailAdapter. New messages arrive through
 * a MessageHelper listener keyed by threadId and are merged on the UI handler by MessageLoadTask,
 * while EventBus events refresh recipients, block state and layout. For threads of type 3, a
 * placeholder message from buildOutgoingMessage sets sendMode, which updateSendState turns into
 * enabled or disabled controls.
 */
package com.sydera.myids.messaging.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.CLinearLayoutManager;
import com.sydera.myids.messaging.MessageListener;
import com.sydera.myids.messaging.RefreshListener;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.codes.MessageTypes;
import com.sydera.myids.messaging.model.Message2;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.MessageRecord2;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.messaging.api.SendResult;
import com.sydera.myids.messaging.api.TemplateParam;
import com.sydera.myids.messaging.picturemessage.main.ImageProcessingActivity;
import com.sydera.myids.messaging.proclet.LastMessagesLoader;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.messaging.ui.main.ThreadDetailsActivity;
import com.sydera.myids.messaging.ui.recipients.RecipientAdapter;
import com.sydera.myids.messaging.detail.adapter.MessageDetailAdapter;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailDeleteListener;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.fragments.AncillaryFragment;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;
import com.sydera.myids.ui.util.HorizontalFlowAdapterView;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.MoviusCopyEditText;
import com.sydera.myids.ui.util.PhotoFileHelper;
import com.sydera.myids.ui.util.TimeUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.Constants;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.service.actions.SendMessageAction;
import com.sydera.myids.messaging.proclet.MultiMediaSender;
import com.sydera.myids.util.NotificationHelper;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;

import app.branding.BrandResources;
import app.model.UpdateListener;
import app.log.SecureLog;
import app.thread.ThreadModel;
import app.contact.BlockedContact;
import app.contact.Identity;
import app.contact.IdentityConfig;
import app.contacts.events.AddressDetails;
import app.contacts.events.CallLogEntry;
import app.contacts.events.ContactDetails2;
import app.contacts.events.EventPoster;
import app.contacts.events.SmsReadStatusEvent;
import app.permission.PermissionsUtil;
import app.permission.dialog.CameraPermissions;
import app.permission.dialog.StoragePermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageDetailFragment extends AncillaryFragment implements View.OnClickListener, RefreshListener {

    private static final String LOG_TAG = "MessageDetailFragment";
    public static String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    /**
     * Static, so isValritorThread and checkStoragePermission read the value stored by the most
     * recently created instance, not necessarily this one.
     */
    private static int threadType = 0;
    /**
     * Comes from the arguments, or is loaded from MessageHelper by threadId when absent, and is
     * replaced on contact updates. sendSms, sendAttachment, openThreadDetails and
     * buildOutgoingMessage read it without a null check, so they need it to be set by the time
     * they run.
     */
    private ArrayList<RecipientContact> recipients;
    /**
     * Zero or negative until a thread exists. It is set by loadOrCreateThread, by
     * linkThreadRecipients on the first send, or from an incoming message when still zero.
     * Listener registration, history loading and thread archiving only act when it is positive.
     */
    private long threadId;
    private Identity identity;
    private View rootView;
    private Context context;
    /**
     * historyLoading keeps HistoryLoadTask runs from overlapping. eventBusRegistered gates
     * MessageLoadTask updates and the one-time registration after the first load. outgoingPending
     * lets the history task build at most one placeholder until a pull refresh clears it.
     */
    private boolean historyLoading, eventBusRegistered, outgoingPending;
    public MessageDetailAdapter threadAdapter;
    private RecyclerView threadRecyclerView;
    private CLinearLayoutManager threadLayoutManager;
    private LinearLayout recipientsLayout, sendLayout;
    private ScrollView recipientsScroll;
    private ExpandableLayout recipientsExpandable;
    private HorizontalFlowAdapterView recipientsView;
    private String searchQuery;
    private MoviusCopyEditText messageInput;
    private ImageView sendIcon;
    ImageView attachIcon;
    /**
     * Gets the first recipient's number each time the options menu is built. Because it is a set,
     * rebuilding the menu adds no duplicate. blockSelectedNumbers and handleBlockList both walk
     * it.
     */
    Set<String> selectedNumbers = new HashSet<String>();
    /**
     * Created in blockSelectedNumbers just before the confirmation dialog, then used by
     * handleBlockList when the reply event arrives, so handleBlockList relies on a block or
     * unblock having been started first.
     */
    BlockedNumbers blockListManager;
    int pageIndex = 0;
    /**
     * Bound to the thread that constructs the fragment. MessageLoadTask runs are posted through
     * it, and onMAMDestroy removes every pending post so none runs after teardown.
     */
    private Handler uiHandler = new Handler();
    // 0: input and attachments enabled, 1: attachments only, 2: everything disabled
    private int sendMode = 2, pendingReplyCount = 0;
    private boolean optedIn = false;
    String imagePath = null;
    private TemplateAdapter templateAdapter;
    /**
     * Paging inputs handed to buildThreadMessagesSelection. loadChatHistory sets both of them
     * before each HistoryLoadTask run.
     */
    long historyOffset = 0;
    int historyCount = 0;
    /**
     * Holds Long.MAX_VALUE once buildOutgoingMessage has returned a placeholder, and zero after
     * MessageLoadTask deletes that placeholder from the adapter by this id. onPostExecute only
     * inserts the placeholder while it is positive.
     */
    private long pendingMessageId = 0;
    /**
     * Set while building the options menu when every selected number is already blocked.
     * confirmBlockNumber uses it to choose between the block dialog and a direct unblock.
     */
    private boolean numberBlocked;

    /**
     * Archives the thread through MessageHelper and leaves the screen only when archiving reports
     * success, so a failed archive keeps the user here. A thread that was never stored (id zero or
     * below) has nothing to archive, so the screen is simply closed.
     */
    private void deleteThread() {
        if (threadId > 0) {
            boolean counter = MessageHelper.getInstance().archiveMessage(threadId);
            if (counter) {
                getActivity().onBackPressed();
            }
        } else {
            SecureLog.info(LOG_TAG, "New thread with no Conversations .");
            getActivity().onBackPressed();
        }
    }

    /**
     * Wires the bottom input bar: click targets, attachment-area width, brand colour, touch and
     * text listeners, and the paste-a-file path. It needs rootView from onMAMCreateView. It must
     * also run before anything calls updateSendState, because that method uses sendIcon and
     * attachIcon, which are found here.
     */
    private void setupInputBar() {
        if (rootView == null) {
            return;
        }
        sendIcon = (ImageView) rootView.findViewById(R.id.send_message_icon);
        sendIcon.setImageResource(R.drawable.icn_send_pm_dark);
        rootView.findViewById(R.id.imagePicLayout).setOnClickListener(this);
        rootView.findViewById(R.id.cameraView).setOnClickListener(this);
        rootView.findViewById(R.id.galleryView).setOnClickListener(this);
        messageInput = (MoviusCopyEditText) rootView.findViewById(R.id.cnm_message_input);
        sendLayout = (LinearLayout) rootView.findViewById(R.id.send_message_layout);
        // The attachment area is squeezed to zero weight and the input takes weight 2.6 when
        // pictures are disabled or MessageUtils is not idle. Type 3 threads keep the normal
        // widths. getIdentityResponse can widen the area again, to 0.4 against 2.2.
        if ((!MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled() && !isValritorThread()) || (!MessageUtils.isIdle() && !isValritorThread())) {
            SecureLog.info(LOG_TAG, "setting imagePic Layout paramters ");
            LinearLayout imagePicLayout = (LinearLayout) rootView.findViewById(R.id.imagePicLayout);
            imagePicLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            messageInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.6f));
        }

        attachIcon = (ImageView) rootView.findViewById(R.id.attachFileImageview);
        // Type 3 threads start with input and send disabled and both icons dimmed. updateSendState
        // enables them later, once the history load has set sendMode.
        if (isValritorThread()) {
            rootView.findViewById(R.id.imagePicLayout).setEnabled(false);
            rootView.findViewById(R.id.imagePicLayout).setClickable(false);
            setInputEnabled(false);
            setSendEnabled(false);
            sendIcon.setAlpha(0.45F);
            attachIcon.setAlpha(0.45F);
            attachIcon.setImageResource(R.drawable.attach_icon_active);
        } else {
            attachIcon.setImageResource(R.drawable.icn_attach_pm_dark);
        }
        // The send icon starts dimmed. The text watcher below brightens it as soon as the input
        // holds at least one character.
        sendIcon.setAlpha(0.45F);
        sendLayout.setOnClickListener(this);
        // The send button's background is cast to GradientDrawable and tinted with the action-bar
        // brand colour, but only when both the background and that colour drawable exist.
        Drawable buttonBackground = sendLayout.getBackground();
        if (buttonBackground != null) {
            ColorDrawable drawable = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
            if (drawable != null) {
                int colorCode = drawable.getColor();
                ((GradientDrawable) buttonBackground).setColor(colorCode);
            }
        }

        // Touching the input while the attachment panel is open closes it. It passes true so the
        // keyboard is left shown, and it returns false so the edit field still handles the touch
        // itself.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ExpandableLayout expandableLayoutBottom = (ExpandableLayout) rootView.findViewById(R.id.expandablelayoutBottom);
                if (expandableLayoutBottom.isExpanded()) {
                    expandAttachments(true);
                }
                return false;
            }
        });
        // Only the icon's alpha reacts to the text length; whether sending is allowed is decided
        // separately by setSendEnabled.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    sendIcon.setAlpha(1.0F);
                } else {
                    sendIcon.setAlpha(0.45F);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // When the edit field reports an update whose trimmed text names a file that exists, the
        // text is cleared. The path is then sent to ImageProcessingActivity as a copy action under
        // request code 1, and onMAMActivityResult picks up the result and sends it.
        messageInput.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdate() {
                String text = messageInput.getText().toString().trim();
                if (new File(text).exists()) {
                    messageInput.setText("");
                    // The pasted file is dropped without sending for groups when group messaging
                    // is disabled, and for type 3 threads.
                    if ((recipients != null) && (recipients.size() > 1) && !(MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled())) {
                        return;
                    }

                    if (isValritorThread()) {
                        return;
                    }

                    if (MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled()) {
                        SecureLog.infoStrict(LOG_TAG, "Copy Path  " + text);
                        Intent intent = new Intent(getActivity(), ImageProcessingActivity.class);
                        intent.putExtra("ACTION", "action-copy");
                        intent.putExtra("image-path", text);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        // The auto-download notice is shown once per install. Its OK button saves the pop-up flag,
        // and this check then skips it on later visits.
        if (!isValritorThread() && MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled()) {
            if (MessageUtils.isIdle()) {
                SecureLog.info(LOG_TAG, "isStoragePermissionsGranted two" + PermissionsUtil.hasStoragePermissions(getActivity()));
                if (!MyIDsApplication.getMainConfig().getSettings().isAutoDownloadPopUpEnable()) {
                    showAutoDownloadDialog();
                }
            } else {
                SecureLog.info(LOG_TAG, "Valritor/Good build so picture messaging is not allowed");
            }
        }
    }

    /**
     * Registers this fragment for EventBus only if it is not already registered, which makes
     * repeated calls harmless. It always refreshes the new-message listener as well.
     */
    private void registerEventBus() {
        eventBusRegistered = true;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerReceiver();
    }

    /**
     * Installs a MessageHelper listener scoped to the current threadId. The listener again
     * compares thread ids, so a message for another thread is ignored. With no thread yet, nothing
     * is installed; sendSms and sendAttachment call this again once linkThreadRecipients has
     * produced an id.
     */
    private void registerReceiver() {
        if (threadId > 0) {
            MessageHelper.getInstance().setNewMessageListener(new MessageListener() {
                @Override
                public void onMessage(MessageRecord msg) {
                    SecureLog.info(LOG_TAG, "registerMessageReceiver onMessage : " + msg.getThreadId() + "....current" + threadId);
                    if (threadId == msg.getThreadId()) {
                        onMessageIndexStatus(msg);
                    }
                }
            }, threadId);
        }
    }

    /**
     * Static helper for the host activity. It asks for storage permission only for threads other
     * than type 3, while MessageUtils is idle, and only when the permission is missing. It reads
     * the static threadType, so it reflects the most recently created fragment.
     */
    public static void checkStoragePermission(Activity mainActivity) {
        if (!isValritorThread() && MessageUtils.isIdle() && !PermissionsUtil.hasStoragePermissions(mainActivity)) {
            StoragePermissions.requestPermissions(mainActivity);
        }
    }

    /**
     * Scrolls the recipient list to its end 500 ms later, on the scroll view's own message queue.
     */
    private void scrollToBottom() {
        recipientsScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                recipientsScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 500);
    }

    /**
     * An empty recipient list shows a toast instead of sending. On the first send of a new
     * conversation the thread is created or linked first, so the listener registered next can
     * match the replies by id. optedIn, set by buildOutgoingMessage, is passed along as the last
     * argument.
     */
    private void sendSms(String message) {
        if (recipients.size() > 0) {
            if (threadId <= 0) {
                threadId = getMessageManager().linkThreadRecipients(threadType, identity.getRowId(), recipients, null, 0, 0, false);
            }
            registerReceiver();
            SendMessageAction.startSendMessage(getActivity(), threadType, identity.getRowId(), threadId, recipients, message, true, optedIn);
        } else {
            Toast.makeText(getActivity(), R.string.enter_number_to_send_sms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors sendSms for pictures, but is gated on the picture-message setting. When that setting
     * is off, MessageHelper shows its own toast and nothing is sent.
     */
    private void sendAttachment(String imagePathNew) {
        if (MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled()) {
            if (recipients.size() > 0) {
                if (threadId <= 0) {
                    threadId = getMessageManager().linkThreadRecipients(threadType, identity.getRowId(), recipients, null, 0, 0, false);
                }
                registerReceiver();
                MultiMediaSender.getInstance().sendMessage(identity.getRowId(), threadId, recipients, imagePathNew, null);
            } else {
                Toast.makeText(getActivity(), R.string.enter_number_to_send_sms, Toast.LENGTH_SHORT).show();
            }
        } else {
            MessageHelper.getInstance().showPictureDisabledToast(getActivity());
        }
    }

    /**
     * Blank or whitespace-only text gives a toast and sends nothing. A non-empty list is scrolled
     * to position 0 before sending. A single emergency number and every other recipient list both
     * end in sendTextMessage; they only differ in whether they pass through onEnterPressed.
     */
    private void onSendClicked() {
        if (messageInput.getText().toString().trim().length() > 0) {
            if (threadRecyclerView != null && threadAdapter != null && threadAdapter.getMessages().size() > 0) {
                threadRecyclerView.smoothScrollToPosition(0);
            }
            if ((recipients != null) && (recipients.size() >= 1)) {
                if (recipients.size() == 1) {
                    String number = recipients.get(0).getPhoneNumber();
                    if (number != null && PhoneUtil.isEmergencyNumber(number)) {
                        sendTextMessage();
                        return;
                    }
                }
                onEnterPressed();
                return;
            }
            Toast.makeText(getActivity(), R.string.enter_number_to_send_sms, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.enter_message_body_to_send_sms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the trimmed text and then clears the input. An input that is still blank after
     * trimming is ignored.
     */
    private void sendTextMessage() {
        if (null != messageInput) {
            String message = messageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(message)) {
                SecureLog.infoStrict(LOG_TAG, "onclick message input :" + message);
                sendSms(message);
                messageInput.setText("");
            }
        }
    }

    private boolean onEnterPressed() {
        sendTextMessage();
        return false;
    }

    /**
     * Puts a template's text into the input. The field itself stays editable only when sendMode is
     * 0, while the send button is always enabled, so a template can be sent even in
     * attachment-only mode.
     */
    private void fillInputText(String text) {
        if (messageInput != null) {
            if (sendMode == 0) {
                setInputEnabled(true);
            } else {
                setInputEnabled(false);
            }
            setSendEnabled(true);
            messageInput.setText(text);
            messageInput.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.black));
        }
    }

    /**
     * Builds the list and its adapter, starts the first page load for existing threads, and
     * applies the group rules. Any notification for this thread is then cancelled, using the id
     * narrowed to int. An image path passed in the arguments is sent right away. Any exception is
     * logged, and the steps after it are skipped.
     */
    private void loadThreadData() {
        try {
            SecureLog.infoStrict(LOG_TAG, " threadId: " + threadId);
            setupThreadList();
            if (threadId > 0) {
                loadChatHistory(false);
            }
            updateInputState();
            NotificationHelper.cancelNotification((int) threadId);
            if (!TextUtils.isEmpty(imagePath)) {
                sendAttachment(imagePath);
            }
        } catch (Exception exception) {
            SecureLog.error(LOG_TAG, "setDataFromDataBase exception" + exception.getMessage());
        }
    }

    private void resetLoading() {
        if (threadAdapter != null) {
            threadAdapter.setLoading(false);
        }
    }

    /**
     * Turns sendMode into control states. Mode 0 enables everything, mode 1 keeps only
     * attachments, and any other value disables all and dims both icons. When isSmsEnabled reads a
     * false flag from the identity config, or finds no config row, the mode is forced to 2 first,
     * whatever the placeholder chose.
     */
    private void updateSendState() {
        if (!isSmsEnabled()) {
            sendMode = 2;
        }
        if (sendMode == 0) {
            rootView.findViewById(R.id.imagePicLayout).setEnabled(true);
            rootView.findViewById(R.id.imagePicLayout).setClickable(true);
            setInputEnabled(true);
            setSendEnabled(true);
        } else if (sendMode == 1) {
            rootView.findViewById(R.id.imagePicLayout).setEnabled(true);
            rootView.findViewById(R.id.imagePicLayout).setClickable(true);
            setInputEnabled(false);
            setSendEnabled(false);
        } else {
            rootView.findViewById(R.id.imagePicLayout).setEnabled(false);
            rootView.findViewById(R.id.imagePicLayout).setClickable(false);
            setInputEnabled(false);
            setSendEnabled(false);
            sendIcon.setAlpha(0.45F);
            attachIcon.setAlpha(0.45F);
            return;
        }
        // In modes 0 and 1 the send icon stays dimmed until text is typed, and the attach icon is
        // shown fully opaque.
        sendIcon.setAlpha(0.45F);
        attachIcon.setAlpha(1.0F);
    }

    /**
     * Uses the stored thread row's display title when one exists, and otherwise a name built from
     * the recipients. Nothing changes if both are empty. Exceptions are swallowed, and the query
     * cursor is always closed.
     */
    private void updateTitle() {
        ThreadListQuery query = new ThreadListQuery();
        String title = null;
        try {
            if ((threadId > 0) && (query.searchSorted(query.buildIdentityMessageSelection(identity.getRowId(), threadId), null, null))) {
                ThreadModel thread = new ThreadModel(query.getCursor());
                title = MessageHelper.getInstance().getDisplayTitle(thread);
            }
            if (TextUtils.isEmpty(title)) {
                title = getMessageManager().getDisplayName(recipients);
            }
            if (!TextUtils.isEmpty(title) && (MessageDetailsActivity) getActivity() != null) {
                ((MessageDetailsActivity) getActivity()).setToolbarTitle(title, threadType);
            }
        } catch (Exception e) {
        } finally {
            query.close();
        }
    }

    /**
     * Besides the recipient bar and title, it invalidates the options menu so the block and
     * unblock items are worked out again for the current recipients.
     */
    private void refreshLayout() {
        setupRecipients();
        updateTitle();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The recipient bar is only set up for groups of two or more. The observer scrolls it to the
     * end whenever the adapter's data changes or becomes invalid.
     */
    private void setupRecipients() {
        if (recipients != null) {
            if (recipients.size() > 1) {
                recipientsExpandable = (ExpandableLayout) rootView.findViewById(R.id.expandablelayout_parent);
                recipientsLayout = (LinearLayout) rootView.findViewById(R.id.cnm_recipients_layout);
                recipientsView = (HorizontalFlowAdapterView) rootView.findViewById(R.id.cnm_recipients_view);
                recipientsScroll = (ScrollView) rootView.findViewById(R.id.cnm_recipients_scroll);
                // set group messaging layout
                recipientsView.setAdapter(new RecipientAdapter(getActivity(), 0, 0, recipients, false, null));
                recipientsView.setObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        scrollToBottom();
                    }

                    @Override
                    public void onInvalidated() {
                        scrollToBottom();
                    }
                });
                setRecipientsVisible(true);
            }
        }
    }

    /**
     * The layout manager is built with reverse layout and stack-from-end, and the adapter is
     * created for this identity and thread type. The listener below is how the adapter asks for
     * more history, deletion or leaving the screen.
     */
    private void setupThreadList() {
        if (rootView != null) {
            threadRecyclerView = (RecyclerView) rootView.findViewById(R.id.thread_details_view);
            threadRecyclerView.setHasFixedSize(true);
            threadLayoutManager = new CLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
            threadLayoutManager.setStackFromEnd(true);
            threadRecyclerView.setLayoutManager(threadLayoutManager);
            threadAdapter = new MessageDetailAdapter(getActivity(), threadRecyclerView, identity.getRowId(), threadType);
            threadRecyclerView.setAdapter(threadAdapter);
            threadAdapter.setPagingListener(new VoicemailDeleteListener() {
                @Override
                public void onCallClick() {
                    // An adapter request for more history only triggers a load when a thread
                    // exists. Otherwise the loading indicator is cleared so it does not spin
                    // forever.
                    if (threadId > 0) {
                        loadChatHistory(false);
                    } else {
                        resetLoading();
                    }
                }

                @Override
                public void onDelete() {
                    deleteThread();
                }

                @Override
                public void onDetailsClick() {
                    getActivity().onBackPressed();
                }

                @Override
                public void onCallbackClick() {
                }
            });
        }
    }

    /**
     * When group messaging is disabled and there are two or more recipients, a toast is shown and
     * the send and picture areas are made unclickable and half transparent. The adapter turns on
     * selection only for groups and always receives the current recipient list.
     */
    private void updateInputState() {
        if (!MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled()) {
            if ((recipients != null) && (recipients.size() > 1)) {
                getMessageManager().showGroupNotAllowedToast();
                LinearLayout sendMessageLayout = (LinearLayout) rootView.findViewById(R.id.send_message_layout);
                sendMessageLayout.setEnabled(false);
                sendMessageLayout.setClickable(false);
                sendMessageLayout.setAlpha(0.5F);
                LinearLayout picMessageLayout = (LinearLayout) rootView.findViewById(R.id.imagePicLayout);
                picMessageLayout.setClickable(false);
                picMessageLayout.setAlpha(0.5F);
            }
        }
        if (threadAdapter != null) {
            threadAdapter.setSelectionEnabled((recipients != null) && (recipients.size() > 1));
            if (recipients != null) {
                threadAdapter.setThreads(recipients);
            }
        }
    }

    private void setRecipientsVisible(boolean visible) {
        if (recipientsLayout != null) {
            recipientsLayout.setVisibility(visible ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
    }

    private void showTemplateView(boolean option) {
        if (option) {
            rootView.findViewById(R.id.pictureMsgAttachmentView).setVisibility(View.GONE);
            rootView.findViewById(R.id.templetView).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.templetView).setVisibility(View.GONE);
            rootView.findViewById(R.id.pictureMsgAttachmentView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the template panel every time, but builds its list only once, because later calls
     * return as soon as templateAdapter exists. No adapter is made when the identity config row or
     * its template settings are missing, so the next call tries again. The config cursor is closed
     * in every case.
     */
    private void loadTemplates() {
        if (rootView != null) {
            showTemplateView(true);
            if (templateAdapter != null) return;
            IdentityConfig config = new IdentityConfig();
            try {
                if (config.searchSorted(config.buildIdentitySelection(identity.getRowId()), null, null)
                        && null != config.getWhatsAppSettings() && null != config.getWhatsAppSettings().getWhatsappConfig()) {
                    RecyclerView templateList = (RecyclerView) rootView.findViewById(R.id.templetRecyclerView);
                    templateAdapter = new TemplateAdapter(config.getWhatsAppSettings().getWhatsappConfig().getTemplates());
                    templateList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    templateList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), 1));
                    templateList.setAdapter(templateAdapter);
                }
            } catch (Exception exception) {
                SecureLog.error(LOG_TAG, "" + exception.getMessage());
            } finally {
                config.close();
            }
        }
    }

    /**
     * Sets PhotoFileHelper.photoCaptured before opening ImageProcessingActivity for the given
     * action. Request code 1 makes the returned image path go through onMAMActivityResult and
     * sendAttachment.
     */
    private void launchImageProcessing(String imageProcessingAction) {
        PhotoFileHelper.photoCaptured = true;
        Intent intent = new Intent(getActivity(), ImageProcessingActivity.class);
        intent.putExtra("ACTION", imageProcessingAction);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the thread details screen with the same keys newInstance uses. It needs a stored
     * identity and at least one recipient; the thread id may still be zero or negative.
     */
    private void openThreadDetails() {
        if (identity != null && identity.getRowId() > 0 && recipients.size() > 0) {
            Intent intent = new Intent(getActivity(), ThreadDetailsActivity.class);
            intent.putExtra("Identity", identity.getRowId());
            intent.putParcelableArrayListExtra("PhoneNumber", recipients);
            intent.putExtra("ThreadID", threadId);
            intent.putExtra("ThreadType", threadType);
            startActivity(intent);
        }
    }

    private void showAutoDownloadDialog() {
        if (MessageUtils.isIdle()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage(R.string.autodownload_disabled_msg)
                    .setTitle(R.string.autodownload_disabled)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    MyIDsApplication.getMainConfig().getSettings().saveAutoDownloadPopUpEnable(true);
                                    SecureLog.info(LOG_TAG, "AutodownloadpopupEnable after set : " + MyIDsApplication.getMainConfig().getSettings().isAutoDownloadPopUpEnable());
                                }
                            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    private boolean isValidThreadAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        return false;
    }

    /**
     * Restarts LastMessagesLoader for this identity. It is skipped when there is no identity or
     * its row id is not positive.
     */
    private void markThreadRead() {
        if (identity != null && identity.getRowId() > 0) {
            LastMessagesLoader.restartFor(identity.getRowId()).execute();
        }
    }

    /**
     * applyDimension returns a float that the cast truncates. For example, 10.5 dp at a density of
     * 1.5 gives 15.75, which becomes 15 px.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds a pinned, already-read placeholder from the newest incoming message and, as a side
     * effect, sets sendMode and optedIn for the input bar. It always sets outgoingPending. It
     * returns null when the chosen case gave the placeholder no body, and then leaves
     * pendingMessageId unchanged. It needs recipients to have at least one entry.
     */
    private Message2 buildOutgoingMessage(Message2 message) {
        Message2 nextMessage = new Message2();
        nextMessage.setThreadId(message.getThreadId());
        nextMessage.setCreatedOn(MessageHelper.getInstance().getCurrentTime());
        nextMessage.setDataType(4L);
        nextMessage.setStatus(1L);
        nextMessage.setRecipientId(recipients.get(0).getRowId());
        nextMessage.setRead(1L);
        nextMessage.setDirection(message.getDirection());
        nextMessage.setSystemType(message.getSystemType());
        nextMessage.setPinned(true);
        // A system type outside MessageTypes' known set falls back to the message direction. For
        // example, a direction of 1 with an unlisted system type takes the case 1 branch.
        int systemType = message.getSystemType();
        if (!MessageTypes.getMessageTypes().contains(systemType)) {
            systemType = message.getDirection();
        }
        // optedIn becomes true only when the source message has a positive creation time and
        // TimeUtils.isExpired reports it expired. The same flag marks the placeholder deleted, and
        // sendSms later passes it on to SendMessageAction as the template flag.
        optedIn = false;
        if (message.getCreatedOn() > 0) {
            optedIn = TimeUtils.isExpired(message.getCreatedOn());
            nextMessage.setDeleted(optedIn);
        }
        // Cases 16, 21 and 26 always end with sendMode 2. Cases 1 and 25 give mode 1 when optedIn
        // is true and mode 0 when it is false. Cases 206 and 207 give mode 0 only when
        // isSmsEnabled holds. Any other value keeps the previous mode. Only some branches set a
        // body, and only those produce a placeholder.
        switch (systemType) {
            case 16:
                sendMode = 2;
                if (optedIn) {
                    nextMessage.setBody(getString(R.string.whatsapp_resend_optin));
                }
                break;

            case 21:
                sendMode = 2;
                break;

            case 1:
            case 25:
                if (optedIn) {
                    nextMessage.setBody(getString(R.string.twenty_four_hours_not_responded));
                    sendMode = 1;
                } else {
                    sendMode = 0;
                }
                break;

            case 26:
                if (optedIn) {
                    nextMessage.setBody(getString(R.string.whatsapp_otp_in_disabled));
                    nextMessage.setDirection(16);
                    nextMessage.setSystemType(16);
                } else {
                    nextMessage.setBody(getString(R.string.no_whatsapp_account));
                }
                sendMode = 2;
                break;

            case 206:
            case 207:
                if (isSmsEnabled()) {
                    sendMode = 0;
                }
                break;
        }
        outgoingPending = true;
        if (TextUtils.isEmpty(nextMessage.getBody())) {
            return null;
        }
        // The placeholder gets id Long.MAX_VALUE so it never equals a stored id. MessageLoadTask
        // later finds and deletes it through pendingMessageId.
        pendingMessageId = Long.MAX_VALUE;
        nextMessage.setMessageId(Long.MAX_VALUE);
        return nextMessage;
    }

    private void setInputEnabled(boolean enabled) {
        if (null != messageInput) {
            messageInput.setEnabled(enabled);
            messageInput.setClickable(enabled);
        }
    }

    private void setSendEnabled(boolean enabled) {
        if (null != sendLayout) {
            sendLayout.setEnabled(enabled);
            sendLayout.setClickable(enabled);
        }
    }

    /**
     * For type 3 threads, opening the panel switches to the selected attach icon. Closing it
     * restores the normal icon, clears the input unless reset is true, and reapplies
     * updateSendState. The panel then flips between open and closed with animation.
     */
    private void togglePanel(boolean reset) {
        if (rootView != null) {
            ExpandableLayout expandableLayout = (ExpandableLayout) rootView.findViewById(R.id.expandablelayoutBottom);
            if (isValritorThread()) {
                if (!expandableLayout.isExpanded()) {
                    attachIcon.setImageResource(R.drawable.attach_selected);
                } else {
                    attachIcon.setImageResource(R.drawable.attach_icon_active);
                    if (null != messageInput && !reset) {
                        messageInput.setText("");
                    }
                    updateSendState();
                }
            }

            expandableLayout.setExpanded(!expandableLayout.isExpanded(), true);
        }
    }

    /**
     * If a positive thread id arrives without recipients, the recipients are read from the thread.
     * If recipients arrive without a thread id, an existing thread for those recipients and this
     * thread type is looked up. A new conversation with no thread registers for events at once,
     * because no history load will do it later.
     */
    private void loadOrCreateThread() {
        if (!(threadId > 0 && recipients != null && recipients.size() > 0)) {
            if (threadId > 0 && recipients == null) {
                recipients = MessageHelper.getRecipientsForThread(threadId);
            }
            if (threadId <= 0 && recipients != null) {
                RecordTag recordTag = getMessageManager().findThreadForRecipients(MyIDsApplication.getActiveIdentityId(), recipients, threadType);
                if (null != recordTag) {
                    threadId = recordTag.getId();
                }
            }
        }
        if (threadId <= 0) {
            registerEventBus();
        }
    }

    /**
     * A pull refresh empties the adapter and loads from offset 0; historyCount is read after the
     * clear, so it is 0 as well. It also clears outgoingPending so a new placeholder can be built.
     * Any other call pages on from the createdOn time of the adapter's last message. An empty
     * adapter or missing thread starts from zero.
     */
    private void loadChatHistory(boolean isPullRefresh) {
        try {
            SecureLog.info(LOG_TAG, "getChatHistoryOnThread started : " + isPullRefresh);
            if (threadId > 0 && threadAdapter != null && threadAdapter.getMessages().size() > 0) {
                if (isPullRefresh) {
                    threadAdapter.getMessages().clear();
                    historyOffset = 0;
                    historyCount = threadAdapter.getMessages().size();
                    threadAdapter.setHasLoadedMessages(false);
                    outgoingPending = false;
                } else {
                    historyCount = 0;
                    historyOffset = threadAdapter.getLastMessage().getCreatedOn();
                }
            } else {
                historyOffset = 0;
                historyCount = 0;
            }
        } catch (Exception exception) {
            SecureLog.error(LOG_TAG, "getChatHistoryOnThread exception :" + exception.getMessage());
        }
        try {
            // executeOnExecutor runs onPreExecute synchronously on this thread, so historyLoading
            // is already true when the call returns. A second call made before onPostExecute is
            // therefore skipped.
            if (!isHistoryLoading()) {
                new MessageDetailFragment.HistoryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception exception) {
            resetLoading();
            SecureLog.error(LOG_TAG, "notifyItemInserted..Cannot call this method in a scroll callback");
        }
    }

    /**
     * A non-empty error code is parsed as JSON, and a parsed code of -1 shows a download-failure
     * toast. A fragment still at thread 0 adopts the message's thread. Processing is posted on
     * uiHandler with a 100 ms delay so it runs in MessageLoadTask on the UI thread.
     */
    private void onMessageIndexStatus(MessageRecord message) {
        SecureLog.infoStrict(LOG_TAG, "onMessageIndexStatus..." + message.getRowId() + "...threadId.." + message.getThreadId());
        if (message != null && message.getRowId() > 0) {
            if (!TextUtils.isEmpty(message.getErrorCode())) {
                SendResult res = MessageHelper.getInstance().parseMessageJson(message.getErrorCode());
                if (res != null && res.getErrorCode() == -1) {
                    Toast.makeText(getActivity(), "Download failed, Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
            // A message for a different thread is not shown here. It only refreshes the
            // last-message loader, and only when its direction is not 2.
            if (threadId > 0 && threadId != message.getThreadId()) {
                if (message.getDirection() != 2) {
                    markThreadRead();
                }
                return;
            } else if (threadId == 0) {
                threadId = message.getThreadId();
            }
            if (null != uiHandler) {
                uiHandler.postDelayed(new MessageLoadTask(message), 100);
            }
        }
    }

    private MessageHelper getMessageManager() {
        return MessageHelper.getInstance();
    }

    /**
     * Collects only the numbers whose state would change. When blocking, numbers already blocked
     * are skipped; when unblocking, numbers not blocked are skipped. Each kept number goes through
     * TypeUtils.stripNonDigits and is joined with '|'. For example, "111" and "222" give "111|222"
     * with size 2. When nothing is left to change, no dialog is shown.
     */
    private void blockSelectedNumbers(boolean isBlock) {
        BlockedContact isBlockListNumber = new BlockedContact();
        String blockListNumbers = null;
        int size = 0;
        for (String number : selectedNumbers) {
            boolean isBlocked = isBlockListNumber.isBlocked(number, MyIDsApplication.getCurrentIdentity().getRowId());
            if (isBlock) {
                if (isBlocked) {
                    continue;
                }
            } else {
                if (!isBlocked) {
                    continue;
                }
            }

            if (blockListNumbers == null) {
                blockListNumbers = TypeUtils.stripNonDigits(number);
            } else {
                blockListNumbers = blockListNumbers + "|" + TypeUtils.stripNonDigits(number);
            }
            size++;
        }
        if (blockListNumbers != null) {
            blockListManager = new BlockedNumbers(MyIDsApplication.getCurrentIdentity().getRowId());
            confirmBlockNumber(blockListNumbers, size);
        }
    }

    protected static boolean isNetworkConnected() {
        boolean connected = ConnectivityReceiver.isConnected();
        SecureLog.info(LOG_TAG, "Network connection status: " + connected);
        return connected;
    }

    /**
     * Reads a flag from this identity's config row and returns false when the row is missing or
     * the query throws. The cursor is closed in every case. updateSendState and the case 206 and
     * 207 branches rely on this result.
     */
    private boolean isSmsEnabled() {
        boolean isEnabled = false;
        IdentityConfig config = new IdentityConfig();
        try {
            if (config.searchSorted(config.buildIdentitySelection(identity.getRowId()), null, null)) {
                isEnabled = config.isWhatsAppEnabled();
            }
        } catch (Exception exception) {
            SecureLog.error(LOG_TAG, "" + exception.getMessage());
        } finally {
            config.close();
        }
        return isEnabled;
    }

    public static boolean isValritorThread() {
        return (threadType == 3);
    }

    /**
     * Packs the launch arguments under the keys that onMAMCreate, and ThreadDetailsActivity's
     * intent, read back. A thread id of zero or below means no stored thread yet.
     */
    public static MessageDetailFragment newInstance(long identity, long thread, int threadtype, int color, ArrayList<RecipientContact> recipients, String searchQuery, String imagePath) {
        MessageDetailFragment threadsFragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("PhoneNumber", recipients);
        args.putLong("Identity", identity);
        args.putLong("ThreadID", thread);
        args.putInt("ThreadType", threadtype);
        args.putString("searchQuery", searchQuery);
        args.putString("image_path", imagePath);
        args.putInt("IconColor", color);
        threadsFragment.setArguments(args);
        return threadsFragment;
    }

    public void openGallery() {
        launchImageProcessing("action-gallery");
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Tapping the toolbar of a group toggles the recipient panel. When the tap opens it, a
     * collapse is also scheduled 3000 ms later, so the panel closes again by itself.
     */
    @Override
    public void onRefresh() {
        if ((recipients != null) && (recipients.size() > 1)) {
            SecureLog.trace(LOG_TAG, "onClick of Toolbar");
            if (recipientsExpandable != null) {
                if (!recipientsExpandable.isExpanded()) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            recipientsExpandable.setExpanded(false, true);
                        }
                    };
                    handler.postDelayed(runnable, 3000);
                }
                recipientsExpandable.setExpanded(!recipientsExpandable.isExpanded(), true);
            }
        }
    }

    public void reloadChatHistory() {
        loadChatHistory(true);
    }

    /**
     * After contacts sync, an existing thread reloads its recipients from storage and rebuilds the
     * recipient bar, title and menu. This runs only when the adapter already exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnContactsSuccessfulUpdate(EventPoster.FinishEvent finishEvent) {
        try {
            SecureLog.info(LOG_TAG, "OnContactsSuccessfulUpdate");
            if (threadId > 0) {
                recipients = MessageHelper.getRecipientsForThread(threadId);
                if (recipients != null && threadAdapter != null) {
                    threadAdapter.setThreads(recipients);
                    refreshLayout();
                }
            }
        } catch (Exception exception) {
            SecureLog.error(LOG_TAG, "onMessagesChange() exception = " + exception);
        }
    }

    /**
     * Told by the hosting activity when a call ends; the tool bar's call item is rebuilt.
     */
    public void updateCallState(boolean disconnected) {
        if (disconnected && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setHistoryLoading(boolean loading) {
        historyLoading = loading;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    /**
     * Runs after returning from another screen. It may show the auto-download notice again if its
     * flag is still unset, and it redraws every row so status changes made elsewhere appear.
     */
    public void refreshAfterResult() {
        if (!isValritorThread()) {
            if (!MyIDsApplication.getMainConfig().getSettings().isAutoDownloadPopUpEnable()) {
                showAutoDownloadDialog();
            }
        }
        if (threadAdapter != null) {
            threadAdapter.notifyDataSetChanged();
            SecureLog.info(LOG_TAG, "onActivityResult updateUI ");
        }
    }

    /**
     * Blocking asks for confirmation first. Confirming sends the request only when the remaining
     * block quota covers blockCount and the network is connected; a short quota shows a toast
     * instead. Unblocking skips the dialog but still needs a connection. The server's answer comes
     * back as an AddressDetails event handled by handleBlockList.
     */
    public void confirmBlockNumber(String telephoneNumber, int blockCount) {
        DialogInterface.OnClickListener onClickListener;
        DialogInterface.OnClickListener onDismissListener;
        final Identity identity = MyIDsApplication.getCurrentIdentity();
        try {
            String token = MyIDsApplication.getMainConfig().getInitialConfig().getMyidToken();
            String text = numberBlocked ? "unblock" : "block";
            SecureLog.info(LOG_TAG, "User confirmation for blcoking or unblocking the number");
            if (text.equalsIgnoreCase("block")) {

                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        SecureLog.info(LOG_TAG, "Yeah, block/unblock selected number(s)");
                        if (BlockedNumbers.getRemainingQuota(identity.getRowId()) >= blockCount) {
                            if (isNetworkConnected()) {
                                BlockListProclet.startSetBlockListForId(identity.getNumber(),
                                        identity.getSipPassword(), token, "block", telephoneNumber, identity.getRowId(), null);
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.block_list_size),
                                    Toast.LENGTH_LONG).show();
                        }
                        getActivity().invalidateOptionsMenu();
                    }
                };
                onDismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        SecureLog.info(LOG_TAG, "Don't block/unblock selected number");
                    }
                };
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getResources().getString(R.string.block_contacts_questions));
                alertDialog.setMessage(R.string.block_list_msg);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.block_contact, onClickListener);
                alertDialog.setNegativeButton(R.string.CANCEL, onDismissListener);
                AlertDialog alert = alertDialog.create();
                alert.show();

            } else {
                if (numberBlocked) {
                    if (isNetworkConnected()) {
                        BlockListProclet.startSetBlockListForId(identity.getNumber(),
                                identity.getSipPassword(), token, "unblock", telephoneNumber, identity.getRowId(), null);
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(LOG_TAG, "blockCallerNumberConfirmation exception : " + e.getMessage());
        } finally {
            if (identity != null) {
                identity.close();
            }
        }
    }

    /**
     * The anonymous Runnable's field initializer runs while the Runnable is created, not when it
     * runs, so rootView must be set when the event arrives. The posted work resizes the attachment
     * area, using the same weights as setupInputBar, for threads other than type 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getIdentityResponse(ContactDetails2 contactDetails2) {
        new Handler().post(new Runnable() {
            LinearLayout imagePicLayout = (LinearLayout) rootView.findViewById(R.id.imagePicLayout);

            @Override
            public void run() {
                if (!isValritorThread()) {
                    if (MyIDsApplication.getMainConfig().getSettings().isPictureMessageEnabled()) {
                        if (MessageUtils.isIdle()) {
                            imagePicLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f));
                            messageInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.2f));
                        } else {
                            SecureLog.info(LOG_TAG, "Good/Valritor Build so hide gallary Image");
                            imagePicLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                            messageInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.6f));
                        }
                    } else {
                        imagePicLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
                        messageInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.6f));
                    }
                }
            }
        });
    }

    /**
     * A non-negative duration may update the thread id from startTime. The values -1001 and -1002
     * each show their own toast, and any other negative value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotSmsAttachedThread(CallLogEntry callLogEntry) {
        if (callLogEntry.duration >= 0) {
            if (isValidThreadAddress(callLogEntry.number)) {
                if (threadId != callLogEntry.startTime) {
                    threadId = callLogEntry.startTime;
                }
                SecureLog.infoStrict(LOG_TAG, "gotSmsAttachedThread: " + callLogEntry.startTime);
            }
        } else if (callLogEntry.duration == -1001L) {
            Toast.makeText(getActivity(), R.string.offline_message, Toast.LENGTH_LONG).show();
        } else if (callLogEntry.duration == -1002L) {
            Toast.makeText(getActivity(), R.string.turn_off_airplane_mode_tdm, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the keyboard unless the caller says it should stay open. It then shows templates for
     * type 3 threads, or the picture options for others, before toggling the panel. Threads other
     * than type 3 do nothing while MessageUtils is not idle.
     */
    public void expandAttachments(boolean isKeyboardVisible) {
        if (!isKeyboardVisible) {
            hideKeyboard();
        }
        if (isValritorThread()) {
            loadTemplates();
        } else {
            if (!MessageUtils.isIdle()) {
                return;
            } else {
                SecureLog.info(LOG_TAG, "isStoragePermissionsGranted one" + PermissionsUtil.hasStoragePermissions(getActivity()));
                showTemplateView(false);
            }
        }
        togglePanel(isKeyboardVisible);
    }

    /**
     * A street value of "0" is treated as success. Then every selected number is toggled in the
     * local list when country is "block", and removed from it otherwise. Any other value shows the
     * failure toast. The menu is rebuilt in both cases so its block and unblock items match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBlockList(AddressDetails addressDetails) {
        SecureLog.debug(LOG_TAG, "--- Handle getBlock Lists ---");
        if (TextUtils.equals(addressDetails.street, "0")) {
            if (addressDetails.country.equalsIgnoreCase("block")) {
                for (String number : selectedNumbers) {
                    blockListManager.toggleNumber(number, MyIDsApplication.getCurrentIdentity().getRowId());
                }
            } else {
                for (String number : selectedNumbers) {
                    blockListManager.removeNumber(number);
                }
            }
        } else {
            AlertUtil.displayToast(getString(R.string.block_unblock_number_fail));
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Only logs; a non-"0" return code changes nothing else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSMSReadStatus(SmsReadStatusEvent status) {
        SecureLog.debug(LOG_TAG, "--- handleSMSReadStatus ---");
        if (!TextUtils.equals(status.returnCode, "0")) {
            SecureLog.debug(LOG_TAG, "--- handleSMSReadStatus exception ---");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cnm_message_input:
                SecureLog.debug(LOG_TAG, "on click message input");
                break;
            case R.id.send_message_layout:
                onSendClicked();
                break;
            case R.id.imagePicLayout:
                expandAttachments(false);
                break;
            // Camera and gallery both launch image processing, close the attachment panel, and
            // re-enable the send area. The closing call passes false, so for type 3 threads the
            // input is also cleared.
            case R.id.cameraView:
                openCamera();
                togglePanel(false);
                sendLayout.setEnabled(true);
                sendIcon.setEnabled(true);
                break;
            case R.id.galleryView:
                openGallery();
                togglePanel(false);
                sendLayout.setEnabled(true);
                sendIcon.setEnabled(true);
                break;
        }
    }

    /**
     * Request code 1 is shared by the camera, gallery and paste paths. On success the returned
     * "image-path" extra is sent as an attachment. Any result other than OK or cancelled shows the
     * "error_msg" extra as a toast, and cancelling is silent.
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    String imagePathNew = data.getStringExtra("image-path");
                    try {
                        SecureLog.error("onActivityResult", "" + imagePathNew);
                        if (!TextUtils.isEmpty(imagePathNew)) {
                            sendAttachment(imagePathNew);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    String error_msg = data.getStringExtra("error_msg");
                    Toast.makeText(getActivity(), error_msg, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Reads the launch arguments, falling back to the active identity when the identity id is zero
     * or below. It writes the static threadType before loadOrCreateThread runs, so static helpers
     * see this fragment's type from here on. The block at the end starts an identity update at
     * most once, guarded by Constants.secureModeEnabled.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        context = getActivity();
        SecureLog.trace(LOG_TAG, "onCreate");
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (getArguments() != null) {
            long identityId = getArguments().getLong("Identity", 0);
            identity = new Identity();
            if (identityId <= 0) {
                identityId = MyIDsApplication.getActiveIdentityId();
            }
            identity.setRowId(identityId);
            threadType = getArguments().getInt("ThreadType");
            threadId = getArguments().getLong("ThreadID");
            setSearchQuery(getArguments().getString("searchQuery"));
            recipients = getArguments().getParcelableArrayList("PhoneNumber");
            imagePath = getArguments().getString("image_path");
        }
        loadOrCreateThread();
        if (!Constants.secureModeEnabled && !MyIDsApplication.getMainConfig().getInitialConfig().isSessionEnabled()) {
            Constants.secureModeEnabled = true;
            AdkServices.startUpdateIdentities(getContext());
        }
    }

    /**
     * In dark theme the call item gets the icon named for the light theme, and the other theme
     * gets the plain icon. Type 3 threads hide the delete item.
     */
    @Override
    public void onMAMCreateOptionsMenu(Menu option, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.new_message, option);
        if (ThemeUtils.isDarkTheme()) {
            MenuItem item = option.findItem(R.id.call_icon);
            item.setIcon(getContext().getDrawable(R.drawable.threads_call_light_theme));
        } else {
            MenuItem item = option.findItem(R.id.call_icon);
            item.setIcon(getContext().getDrawable(R.drawable.threads_call));
        }
        if (isValritorThread()) {
            option.findItem(R.id.delete_thread).setVisible(false);
        } else {
            option.findItem(R.id.delete_thread).setVisible(true);
        }
        // Groups lose the block, unblock and call items. For single recipients, the details item
        // is hidden when group messaging is disabled, and SMS-only clients lose the call item.
        if ((recipients != null) && (recipients.size() > 1)) {
            option.findItem(R.id.block_contact).setVisible(false);
            option.findItem(R.id.unblock_contact).setVisible(false);
            option.findItem(R.id.call_icon).setVisible(false);
        } else {
            if (!MyIDsApplication.getMainConfig().getSettings().isGroupMessageEnabled()) {
                option.findItem(R.id.view_details).setVisible(false);
            }
            if (MyIDsApplication.getMainConfig().getSettings().isSmsOnlyClient()) {
                option.removeItem(R.id.call_icon);
            }
            MenuItem callItem = option.findItem(R.id.call_icon);
            if (callItem != null && threadId == -1) {
                callItem.setTitle(getResources().getString(R.string.cancel));
            } else if (callItem != null) {
                callItem.setTitle(getResources().getString(R.string.menu_delete_contact));
            }
            if ((recipients != null) && (recipients.size() > 0)) {
                selectedNumbers.add(recipients.get(0).getPhoneNumber());
                // Both block items are removed when the identity may not blacklist numbers or
                // BlockedNumbers reports any selected number as contained. Otherwise exactly one
                // of block or unblock stays visible, and numberBlocked records which one.
                if (!MyIDsApplication.getCurrentIdentity().getAllowBlacklist() || new BlockedNumbers(
                        MyIDsApplication.getCurrentIdentity().getRowId()).containsAnyBlocked(getActivity(), selectedNumbers)) {
                    option.removeItem(R.id.block_contact);
                    option.removeItem(R.id.unblock_contact);
                } else {
                    MenuItem blockMenuItem = option.findItem(R.id.block_contact);
                    MenuItem unblockMenuItem = option.findItem(R.id.unblock_contact);
                    if ((new BlockedContact()).allBlocked(selectedNumbers, MyIDsApplication.getCurrentIdentity().getRowId())) {
                        if (blockMenuItem != null) {
                            numberBlocked = true;
                            blockMenuItem.setVisible(false);
                        }
                    } else if (blockMenuItem != null) {
                        numberBlocked = false;
                        unblockMenuItem.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * The order matters. refreshLayout and setupInputBar prepare the views that loadThreadData's
     * first history load later updates through updateSendState and updateInputState.
     */
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SecureLog.trace(LOG_TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        refreshLayout();
        setupInputBar();
        loadThreadData();
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Closes the identity, leaves EventBus and drops queued MessageLoadTask posts, so no queued
     * work touches the views after teardown.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        SecureLog.info(LOG_TAG, "onDestroy");
        if (identity != null) {
            identity.close();
        }
        EventBus.getDefault().unregister(this);
        if (null != uiHandler) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        MessageHelper.getInstance().updateNotificationListener(1);
    }

    /**
     * Re-installs the new-message listener each time the fragment resumes. On a network-connected
     * device with telephony, it also starts the identity update once, using the same
     * secureModeEnabled guard as onMAMCreate.
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        registerReceiver();
        MessageHelper.getInstance().updateNotificationListener(0);
        if (ConnectivityReceiver.isNetworkAvailable(getContext())) {
            if (DeviceUtil.hasTelephony() && AppConfig2.enabled && !Constants.secureModeEnabled) {
                Constants.secureModeEnabled = true;
                AdkServices.startUpdateIdentities(getContext());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.view_details:
                openThreadDetails();
                break;
            // Calls the first recipient's E.164 number. A missing recipient or a null number does
            // nothing. Every item returns true, so each selection is reported as handled here.
            case R.id.call_icon:
                if (recipients == null || recipients.isEmpty()) {
                    break;
                }
                String number = recipients.get(0).getE164PhoneNumber();
                if (number != null) {
                    DeviceUtil.placeCall(context, number,
                            recipients.get(0).getContactId(), null, "call", false);
                }
                break;
            // A thread id of -1, or an item titled with the cancel string, simply leaves the
            // screen. An item titled with the delete string asks for confirmation before
            // deleteThread archives the thread.
            case R.id.delete_thread:
                String menuLable = item.getTitle().toString();
                if (threadId == -1 || (!TextUtils.isEmpty(menuLable) && menuLable.equals(getString(R.string.cancel)))) {
                    getActivity().onBackPressed();
                } else if (!TextUtils.isEmpty(menuLable) && menuLable.equals(getString(R.string.delete))) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.id_confirm_delete_message_title)
                            .setMessage(context.getString(R.string.id_confirm_delete_message))
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteThread();
                                }
                            })
                            .show();
                }
                break;
            case R.id.block_contact:
                blockSelectedNumbers(true);
                break;
            case R.id.unblock_contact:
                blockSelectedNumbers(false);
                break;
        }
        return true;
    }

    /**
     * Request code 1134 matches openCamera's request. A grant opens the camera flow, and a denial
     * or empty result shows the camera-permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1134:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImageProcessing("action-camera");
                } else {
                    CameraPermissions.showPermissionDialog(getActivity());
                }
                break;
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void hideKeyboard() {
        if (messageInput != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    public boolean isHistoryLoading() {
        return historyLoading;
    }

    /**
     * Finds the first message in the adapter whose id matches and removes that row. When no
     * message matches, nothing changes.
     */
    public void scrollToMessage(long messageId) {
        SecureLog.info(LOG_TAG, "onActivityResult clickedItemPosition ");
        if (threadAdapter != null) {
            int position = -1;
            for (int index = 0; index < threadAdapter.getMessages().size(); index++) {
                Message2 item = threadAdapter.getMessages().get(index);
                if (item.getMessageId() == messageId) {
                    position = index;
                    break;
                }
            }
            if (position > -1) {
                threadAdapter.removeMessageAt(position);
            }
        }
    }

    /**
     * A permission result other than 0, the platform's granted value, requests the camera
     * permission with code 1134, and onRequestPermissionsResult then finishes the launch.
     */
    public void openCamera() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") != 0) {
            requestPermissions(new String[]{"android.permission.CAMERA"}, 1134);
        } else {
            launchImageProcessing("action-camera");
        }
    }

    /**
     * Loads one page of the thread on the thread pool and merges it on the UI thread. Its
     * onPostExecute also registers the fragment for events after the first load of an existing
     * thread.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Message2> loadedMessages = new ArrayList<>();
        private Message2 currentMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setHistoryLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MessageRecord2 record = new MessageRecord2();
            try {
                // The selection uses historyOffset, threadId and historyCount as set by
                // loadChatHistory just before this task started.
                boolean found = record.querySorted(record.buildThreadMessagesSelection(historyOffset, threadId, historyCount), null, null, null);
                if (found && record.getCursor() != null) {
                    do {
                        Message2 message = new Message2(record.getCursor());
                        // In type 3 threads, every loaded message whose direction is neither 2 nor
                        // 3 counts toward pendingReplyCount when its system type is 16. The first
                        // such message also becomes the placeholder source, because
                        // outgoingPending blocks any later one.
                        if (MessageDetailFragment.isValritorThread() && message.getDirection() != 2 &&
                                message.getDirection() != 3) {
                            if (message.getSystemType() == 16) {
                                pendingReplyCount++;
                            }
                            if (!outgoingPending) {
                                currentMessage = buildOutgoingMessage(message);
                                outgoingPending = true;
                            }
                        }

                        // Rows with a message id of zero or below are read but not added to the
                        // list.
                        if (message.getMessageId() > 0)
                            loadedMessages.add(message);
                    } while (record.moveToNext());
                }
            } catch (Exception e) {
                resetLoading();
                SecureLog.trace(LOG_TAG, "doInBackground " + e.getMessage());
            } finally {
                record.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setHistoryLoading(false);
            try {
                if (threadAdapter != null) {
                    threadAdapter.appendMessages(loadedMessages);
                    // The placeholder is added only for type 3 threads, while pendingReplyCount is
                    // below 3 and pendingMessageId is still positive. For example, three loaded
                    // rows of system type 16 push the count to 3 and suppress it.
                    if (currentMessage != null && isValritorThread() && pendingReplyCount < 3 && pendingMessageId > 0)
                        threadAdapter.prependMessage(currentMessage);
                    SecureLog.info(LOG_TAG, "onPostExecute   : " + threadAdapter.getMessages().size());
                }
            } catch (Exception exception) {
                SecureLog.trace(LOG_TAG, "" + exception.getMessage());
            } finally {
                // The send controls are only recomputed when a placeholder was attempted. The
                // event registration here runs just once, because registerEventBus sets the flag.
                if (outgoingPending) {
                    updateSendState();
                }
                if (threadAdapter != null) {
                    threadAdapter.setLoading(false);
                }
                resetLoading();
                if (!eventBusRegistered) {
                    registerEventBus();
                }
            }
        }
    }

    /**
     * Lists the identity's configured templates; tapping a row copies its text into the input
     * through fillInputText.
     */
    public class TemplateAdapter extends RecyclerView.Adapter<MessageDetailFragment.TemplateAdapter.TemplateViewHolder> {
        private List<TemplateParam> templates;

        public TemplateAdapter(List<TemplateParam> templates) {
            this.templates = templates;
        }

        @Override
        public MessageDetailFragment.TemplateAdapter.TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.templet_list_item, parent, false);
            return new MessageDetailFragment.TemplateAdapter.TemplateViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(MessageDetailFragment.TemplateAdapter.TemplateViewHolder holder, int position) {
            TemplateParam templateParam = templates.get(position);
            holder.label.setText(templateParam.getValue());
        }

        @Override
        public int getItemCount() {
            // A null template list gives an empty list instead of a failure.
            return null == templates ? 0 : templates.size();
        }

        class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView label;

            public TemplateViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                label = (TextView) itemView.findViewById(R.id.row_item);
            }

            /**
             * Uses the text currently shown in the row, and ignores empty labels so the input is
             * not cleared.
             */
            @Override
            public void onClick(View view) {
                SecureLog.debug("onclick", "onClick " + getLayoutPosition() + " " + label.getText());
                String text = label.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    fillInputText(text);
                }
            }
        }
    }

    /**
     * Merges one new or changed message into the list on the UI thread. Its run method
     * synchronizes on the message record, closes that record when done, and may mark the message
     * read.
     */
    private class MessageLoadTask implements Runnable {
        MessageRecord message;

        public MessageLoadTask(MessageRecord message) {
            this.message = message;
        }

        @Override
        public void run() {
            if (message != null) {
                synchronized (message) {
                    try {
                        SecureLog.info(LOG_TAG, "LoadMessage called");
                        if (threadAdapter != null && eventBusRegistered) {
                            MessageRecord2 messageRecord2 = new MessageRecord2();
                            if (messageRecord2.loadById(message.getRowId())) {
                                Message2 message2 = new Message2(messageRecord2);
                                // An existing row is updated in place, and a message not yet
                                // listed is prepended. All of this is skipped until the first
                                // history load has set eventBusRegistered.
                                int messageIndex = threadAdapter.getMessages().indexOf(message2);
                                if (messageIndex >= 0) {
                                    SecureLog.info(LOG_TAG, "LoadMessage update");
                                    threadAdapter.updateMessage(messageIndex, message2);
                                } else {
                                    SecureLog.info(LOG_TAG, "LoadMessage added");
                                    threadAdapter.prependMessage(message2);
                                }
                                // For type 3 threads, any message whose direction is not 2 first
                                // removes the old placeholder. It then builds a new one, which
                                // sets sendMode again. The new placeholder is shown only when its
                                // system type is 26, and the controls are then refreshed.
                                if (isValritorThread() && message2.getDirection() != 2) {
                                    if (threadAdapter != null && pendingMessageId > 0) {
                                        threadAdapter.deleteMessageById(pendingMessageId);
                                        pendingMessageId = 0;
                                    }
                                    Message2 response = buildOutgoingMessage(message2);
                                    if (response != null && response.getSystemType() == 26) {
                                        threadAdapter.prependMessage(response);
                                    }
                                    updateSendState();
                                }
                            }
                            messageRecord2.close();
                        }
                        // The message is marked read only when MessageHelper reports no notified
                        // thread (id 0), the row id is positive, and its read value is not already
                        // 1.
                        if (threadId > 0) {
                            if ((MessageHelper.getInstance().getNotifiedThreadId() == 0L) && (message.getRowId() > 0) && (message.getRead() != 1)) {
                                SecureLog.info(LOG_TAG, "LoadMessage updated read status of message");
                                message.setRead(1);
                                message.updateById(message.getRowId());
                            }
                        }
                    } catch (Exception exception) {
                        SecureLog.error(LOG_TAG, "LoadMessage : in run :" + exception.getMessage());
                    } finally {
                        if (message != null) {
                            message.close();
                        }
                    }
                }
            }
        }
    }
}
