/*
 * Static helpers for the messaging screens. They build the intents that open a thread, the
 * image-sharing screen, the ancillary screen or the platform SMS composer. They check a number
 * before a thread is opened for it, and convert timestamps to and from a fixed UTC text form.
 * requestDefaultSmsApp records the current default SMS package in the one piece of shared static
 * state, then asks the user to make this app the default.
 */
package com.sydera.myids.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import app.log.SecureLog;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.picturemessage.main.ImageProcessingActivity;
import com.sydera.myids.messaging.ui.main.MessageDetailsActivity;
import com.sydera.myids.service.actions.SmsReadStatusService;
import com.sydera.myids.ui.main.AncillaryActivity;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.PhoneUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MessageUtils {
    private static final String EMPTY_MARKER = "EMPTY";
    /**
     * The default SMS package seen by the last requestDefaultSmsApp call, or null until it runs.
     */
    private static String lastDefaultSmsPackage = null;
    private static final String TAG = "MessagesUtil";

    public static void setSmsReadStatus(String caller, long smsId) {
        // Only a positive id starts the read-status service; zero or negative ids are just logged.
        if (smsId > 0) {
            SecureLog.infoRedacted(TAG, "callSetSmsReadStatus called from : " + caller);
            SmsReadStatusService.start(MyIDsApplication.getContext(), smsId);
            return;
        }
        SecureLog.infoRedacted(TAG, "callSetSmsReadStatus not called tag from " + caller);
    }

    /**
     * The extra keys here are what the details screen reads back; recipients, searchQuery and
     * imagePath may be null.
     */
    public static void openMessageDetails(int threadType, Context context, long identityId, long threadId, ArrayList<RecipientContact> recipients, String searchQuery, String imagePath, boolean fromNotification) {
        Intent intent = new Intent(context, MessageDetailsActivity.class);
        intent.putExtra("Identity", identityId);
        intent.putParcelableArrayListExtra("PhoneNumber", recipients);
        intent.putExtra("ThreadID", threadId);
        intent.putExtra("ThreadType", threadType);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("searchQuery", searchQuery);
        if (fromNotification) {
            intent.putExtra("NotificationClicked", "NotificationTrayClicked");
        }
        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TOP reuses an existing
        // details instance in the task and closes anything stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void sendOrOpenMessage(int threadType, final Context context, long identityId, String displayName, final String number, String profilePic, long threadId, long contactId, int reserved) {
        // Emergency numbers skip all validation and go straight to the platform SMS composer.
        if (PhoneUtil.isEmergencyNumber(number)) {
            sendSms(number);
        } else if ("Private".equalsIgnoreCase(number) || "Unknown".equalsIgnoreCase(number) || isNumberValidToSend(number, context)) {
            if (number.equalsIgnoreCase("Private") || number.equalsIgnoreCase("Unknown")) {
                // The toast is posted to the main looper so this branch works when called from a
                // background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, String.format(context.getString(R.string.private_toast_message_for_text), number), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // -1 is turned into 0 before it goes into the ThreadID extra.
            if (threadId == -1) {
                threadId = 0;
            }
            RecipientContact recipientContact = new RecipientContact(number, identityId);
            // A contact id of 0 means the number matched no stored contact, so the caller's
            // display name, contact id and picture fill in the gaps.
            if (recipientContact.getContactId() == 0) {
                recipientContact.setDisplayName(displayName);
                recipientContact.setContactId(contactId);
                recipientContact.setProfilePic(profilePic);
            }
            ArrayList<RecipientContact> recipients = new ArrayList<>();
            recipients.add(recipientContact);
            openMessageDetails(threadType, context, identityId, threadId, recipients, null, null, false);
        }
    }

    public static String formatTimestamp(long timeMillis) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // SimpleDateFormat's S is milliseconds, so SSSSSS zero-pads them to six digits: 1500 ms
        // formats as "1970-01-01 00:00:01.000500". A new formatter each call means no instance is
        // shared between callers.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(new Date(timeMillis));
    }

    /**
     * Reads the form written by formatTimestamp back into epoch milliseconds. An empty or null
     * string, or any parse failure, yields the current time instead of an error.
     */
    public static long parseTimestamp(String timestamp) {
        Date date;
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                simpleDateFormat.setTimeZone(timeZone);
                Date now = new Date();
                if (!TextUtils.isEmpty(timestamp) || !timestamp.equalsIgnoreCase(EMPTY_MARKER)) {
                    now = simpleDateFormat.parse(timestamp);
                }
                return now.getTime();
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception :" + e.getMessage());
                date = new Date();
            }
        } else {
            date = new Date();
        }
        return date.getTime();
    }

    public static void openAncillaryActivity(Context context, ArrayList<RecipientContact> recipients) {
        Intent intent = new Intent(context, AncillaryActivity.class);
        // SwapFragment 1 selects which content the ancillary screen shows. No
        // FLAG_ACTIVITY_NEW_TASK is added, so this needs an Activity context.
        intent.putExtra("SwapFragment", 1);
        if (recipients != null) {
            intent.putParcelableArrayListExtra("PhoneNumber", recipients);
        }
        context.startActivity(intent);
    }

    /**
     * Each rejection shows its own toast. An exception, for example when no current identity
     * exists, is logged and counts as valid.
     */
    public static boolean isNumberValidToSend(String number, Context context) {
        try {
            if (TextUtils.isEmpty(number)) {
                return false;
            }
            String identityNumber = MyIDsApplication.getCurrentIdentity().getNumber();
            String digitsOnly = PhoneUtil.digitsOnly(number);
            MyIDsApplication.getSettingsStore().resolvePrimaryPhone();
            // Rejects a number that overlaps the user's own identity number in either direction.
            // For example, identity "5551234" and number "+15551234" match because the number
            // contains the identity.
            if (!TextUtils.isEmpty(identityNumber) && (identityNumber.contains(number) || number.contains(identityNumber) || digitsOnly.equalsIgnoreCase(identityNumber))) {
                Toast.makeText(context, String.format(context.getString(R.string.extension_same_identity_number), number), Toast.LENGTH_LONG).show();
                return false;
            } else if (new ConferenceDialHelper().containsSeparator(number)) {
                Toast.makeText(context, context.getResources().getString(R.string.conference_toast_message_for_text), Toast.LENGTH_LONG).show();
                return false;
            } else if (Patterns.PHONE.matcher(number).matches()) {
                return true;
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.not_a_valid_phone_number), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "isNumberValidToSendAMessage exception : " + e.getMessage());
            return true;
        }
    }

    public static boolean isIdle() {
        // Idle means no calls in progress, so a count of zero or less.
        return !(MyIDsApplication.getSettingsStore().getCallsInProgress() > 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void requestDefaultSmsApp(Context context) {
        if (context != null) {
            try {
                lastDefaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                String packageName = context.getPackageName();
                // The system prompt is shown only when this app is not already the default.
                if (!TextUtils.equals(lastDefaultSmsPackage, packageName)) {
                    Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                    intent.putExtra("package", packageName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "requestThisPackageAsDefaultSMS exception : " + e.getMessage());
            }
        }
    }

    public static void openImageProcessing(Context context, long identityId, long threadId, ArrayList<RecipientContact> recipients, String searchQuery, String imageUri, File imageFile) {
        Intent intent = new Intent(context, ImageProcessingActivity.class);
        intent.putExtra("Identity", identityId);
        intent.putParcelableArrayListExtra("PhoneNumber", recipients);
        intent.putExtra("ThreadID", threadId);
        intent.putExtra("searchQuery", searchQuery);
        intent.putExtra("imgUri", imageUri);
        // File is Serializable, so it travels as a Serializable extra; shareImage tells the screen
        // it was opened to share this image.
        intent.putExtra("imageFile", imageFile);
        intent.putExtra("shareImage", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void sendSms(String number) {
        // Hands the number to whichever app handles smsto: URIs. It starts from the Application
        // object, which is why NEW_TASK is required.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("smsto:" + number));
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    public static void sendSmsWithBody(String number, String body) {
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("smsto:" + number));
        // sms_body pre-fills the composer's text; the message is not sent automatically.
        intent.putExtra("sms_body", body);
        MyIDsApplication.getInstanceForUi().startActivity(intent);
    }

    public static void openThread(long threadId, Context context, String searchQuery, ArrayList<RecipientContact> recipients, String imagePath) {
        SecureLog.infoStrict(TAG, "threadId" + threadId);
        // Opens a thread of type 0 for the current identity, as a normal in-app open rather than
        // from a notification.
        openMessageDetails(0, context, MyIDsApplication.getCurrentIdentity().getRowId(), threadId, recipients, searchQuery, imagePath, false);
    }

    public static void viewMessage(long threadId, Context context, boolean fromNotification, int threadType) {
        SecureLog.infoStrict(TAG, "threadId" + threadId);
        // Only positive thread ids open a screen. No recipients are passed, so the details screen
        // works from the thread id alone.
        if (threadId > 0) {
            openMessageDetails(threadType, context, MyIDsApplication.getCurrentIdentity().getRowId(), threadId, null, null, null, fromNotification);
            return;
        }
        SecureLog.error(TAG, "viewMessage() - not found threadId:.. " + threadId);
    }
}
