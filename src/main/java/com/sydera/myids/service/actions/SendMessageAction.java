/*
 * Sends a text message from an identity to one or more recipients, either as SMS or over the data
 * connection. startSendMessage packs the sender, recipients, text, thread id, type and two flags
 * into an intent. runAction reads them back, and dispatchMessage picks the route. A single
 * emergency recipient always goes by SMS; otherwise the sender's outgoing call mechanism and the
 * config's SMS capability choose between sendViaSms and sendViaAutoCall. Both routes hand the
 * message to a SyncCallback from LOCAL_PROCESSORS, keyed 0L for SMS and 1L for the data route, and
 * save a MessageRecord through MessageHelper.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.model.MessageRecord;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.model.RecordTag;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.PhoneNumberFormatter;
import com.sydera.myids.util.PhoneUtil;

import java.util.ArrayList;

import app.contact.Identity;
import app.sip.account.SipManager;
import app.ui.callbacks.SyncCallback;
import app.log.SecureLog;

public class SendMessageAction extends BaseServiceAction {

   /**
    * Routing example: mechanism 1 goes to sendViaAutoCall; mechanism 0 goes to sendViaSms only
    * when the initial config is SMS capable and otherwise to sendViaAutoCall; any other value also
    * goes to sendViaAutoCall.
    */
   private void dispatchMessage(final long senderId, final int threadType,
      final long threadId, ArrayList<RecipientContact> toUsers,
      final String message, final boolean threadUpdate,
      final boolean isTemplateEnabled) {

      // touch the thread's status before sending
      if (threadUpdate && threadId > 0) {
         // The status update is skipped for a thread id of 0, the value passed when the thread is
         // not yet known.
         MessageHelper.getInstance()
            .updateMessageStatus(threadId,
               MyIDsApplication.getActiveIdentityId(), 0L);
      }

      // if only one toUser,
      // and if it's an emergency number...
      // force custom SMS...
      if (toUsers != null && toUsers.size() == 1
         && PhoneUtil.isEmergencyNumber(toUsers.get(0)
            .getPhoneNumber())) {
         // The emergency check runs before recipients are filled from the thread, so it applies
         // only to one explicitly given recipient, and isForceSend is true on this path.
         sendViaSms(senderId, threadId, toUsers, message, true,
            isTemplateEnabled);
      } else {

         // get missing recipients if any
         if (toUsers == null && threadId > 0) {
            // Recipients are taken from the stored thread only when none were given and a thread
            // id exists.
            toUsers = MessageHelper.getInstance()
               .getRecipientsForThread(threadId);
         }

         // load the sending identity
         final Identity modelIdentity = new Identity();

         try {
            // If the sender identity cannot be loaded, nothing is sent or saved.
            if (modelIdentity.loadById(senderId)) {

               final long callMechVal = modelIdentity.getCallMechanismOut();
               SecureLog.info(SEND_MESSAGE_TAG,
                  "callMechVal..initially to send message through "
                     + callMechVal);

               if (callMechVal == 1) {
                  sendViaAutoCall(threadType, modelIdentity, threadId,
                     toUsers, message, isTemplateEnabled);
               } else if (callMechVal == 0
                  && MyIDsApplication.getMainConfig().getInitialConfig().isSmsCapable()) {

                  sendViaSms(senderId, threadId, toUsers, message, false,
                     isTemplateEnabled);

               } else {
                  sendViaAutoCall(threadType, modelIdentity, threadId,
                     toUsers, message, isTemplateEnabled);
               }
            }
         } catch (final Exception se) {
            // Failures on either route are logged and not rethrown; the identity is closed in
            // finally in every case.
            SecureLog.error(SEND_MESSAGE_TAG,
               "SendMessageexception : " + se.getMessage());
         } finally {
            modelIdentity.close();
         }
      }
   }

   /**
    * Saves the message and, when the network rules allow, asks the 1L processor to send it. A
    * processor must exist under the identity's mechanism key; otherwise only a log line is written
    * and no record is saved.
    */
   private void sendViaAutoCall(final int threadType,
      final Identity modelIdentity, final long threadId,
      final ArrayList<RecipientContact> toUsers, final String message,
      final boolean isTemplateEnabled) {

      if (LOCAL_PROCESSORS.containsKey(modelIdentity.getCallMechanismOut())) {
         final SyncCallback syncCallback =
            LOCAL_PROCESSORS.get(1L);


         boolean isNetworkConnected =
            ConnectivityReceiver.isConnected(MyIDsApplication
               .getContext());

         // The network rules below apply only to mechanism 1, so any other mechanism that reaches
         // here keeps the plain connectivity result.
         if (modelIdentity.getCallMechanismOut() == 1) {
            // check is it wifi connection

            final int networkType =
               ConnectivityReceiver.getNetworkType(MyIDsApplication.getContext());

            // A wifi-only identity on a non-wifi network counts as offline even while connected.
            if (modelIdentity.getWifiOnly()
               && networkType != ConnectivityManager.TYPE_WIFI) {

               // communication over internet is restricted.
               isNetworkConnected = false;

            } else if (!isNetworkConnected) {
               final String logMessage = "Network is not connected";
               SecureLog.info(SEND_MESSAGE_TAG, logMessage);
               // communication over internet is restricted.
               isNetworkConnected = false;

            } else if (isNetworkConnected) {
               final int registerStatus = SipManager.getSipState();

               // A SIP state of 0 also makes a connected device count as offline.
               if (registerStatus == 0) {
                  final String logMessage = "Internet connection is available but Astricks are down";
                  SecureLog.info(SEND_MESSAGE_TAG, logMessage);
                  // communication over intenet is restricted.
                  isNetworkConnected = false;
               }

            }
         }

         // without a usable network the message is stored with status 2.
         final MessageRecord messageRecord =
            new MessageHelper().saveMessage(threadType,
               modelIdentity, (isNetworkConnected) ? 0
                  : 2,
               threadId, message, toUsers, isTemplateEnabled);

         // A null record from saveMessage yields a null tag and blocks the send below.
         final RecordTag tag = (messageRecord != null)
            ? MessageHelper.buildRecordTag(messageRecord.getThreadId(),
               messageRecord) : null;

         // if the allowed network stats are fulfilled then initiate
         // we send.
         if (isNetworkConnected && messageRecord != null
            && messageRecord.getRowId() > 0) {
            // Sending needs a usable network and a record with a positive row id, so a message
            // saved as offline with status 2 stays stored and is not sent here.
            syncCallback.onSyncRequested(modelIdentity, tag,
               messageRecord);
         }

      } else {
         SecureLog.info(SEND_MESSAGE_TAG,
            "AutoCallMechanismOut not found");
      }
   }

   /**
    * Hands the message to the 0L processor for the first recipient only, formatted by
    * formatMexicanNumber, then saves it in thread type 0 with status 1. toUsers must be non-null
    * and non-empty, because get(0) is read before the identity is loaded.
    */
   private void sendViaSms(final long senderId, final long threadId,
      final ArrayList<RecipientContact> toUsers, final String message,
      final boolean isForceSend, final boolean isTemplateEnabled) {
      final SyncCallback syncCallback =
         LOCAL_PROCESSORS.get(0L);

      final Identity modelIdentity = new Identity();
      try {
      final String recipient =
         PhoneNumberFormatter.
            formatMexicanNumber(toUsers.get(0).getPhoneNumber());
      if (modelIdentity.loadById(senderId)) {
         syncCallback.onSyncCompleted(modelIdentity, recipient, message,
            senderId, isForceSend);

         MessageHelper
            .getInstance().saveMessage(0,
            modelIdentity,
            1, threadId, message,
            toUsers, isTemplateEnabled);
      }
      } finally {
         // The identity is closed even when formatting or the callback throws.
         modelIdentity.close();
      }

   }

   protected static final String ACTION_SEND_MESSAGE =
      "com.sydera.myids.service.action.sendMessage";
   private static final String SEND_MESSAGE_TAG =
      "SendMessage";

   protected static final String EXTRA_THREAD_UPDATE =
      "com.sydera.myids.service.extra.THREAD_UPDATE";
   protected static final String EXTRA_THREAD_TEMPLATE_MESSAGE =
      "com.sydera.myids.service.extra.THREAD_TEMPLATE_MESSAGE";


   /**
    * Starts the action, creating an intent for
    * {@link BackProcessorService} with the specified parameter attributes.
    *
    * @param context       the current context
    * @param type          the thread type
    * @param senderId      the id of the user representing the source identity
    * @param threadId      the thread id, if known, otherwise '0'
    * @param recipients    list of recipients to send this message to (can be
    *                      null if thread is specified)
    * @param message       the message to send
    * @param threadUpdate  if true, the status of the related thread record is
    *                      updated before the message is sent
    * @param isTemplateMsg true if the message is template
    */
   public static void startSendMessage(final Context context,
      final int type,
      final long senderId,
      final long threadId,
      final ArrayList<RecipientContact> recipients,
      final String message,
      final boolean threadUpdate,
      final boolean isTemplateMsg) {

      final Intent intent =
         new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_SEND_MESSAGE);
      intent.putExtra("com.sydera.myids.service.extra.ID",
         senderId);
      // Recipients travel as a parcelable list, so runAction gets null back when null was passed
      // in.
      intent.putParcelableArrayListExtra("com.sydera.myids.service.extra.FAR_NUM",
         recipients);
      intent.putExtra("com.sydera.myids.service.extra.TEXT", message);
      intent.putExtra("com.sydera.myids.service.extra.THREAD_ID", threadId);
      intent.putExtra("com.sydera.myids.service.extra.THREAD_TYPE", type);
      intent.putExtra(SendMessageAction.EXTRA_THREAD_UPDATE,
         threadUpdate);

      intent.putExtra(SendMessageAction.EXTRA_THREAD_TEMPLATE_MESSAGE,
         isTemplateMsg);

      if (!BackProcessorService
         .hasHandler(SendMessageAction.ACTION_SEND_MESSAGE)) {
         BackProcessorService
            .registerHandler(SendMessageAction.ACTION_SEND_MESSAGE,
               new SendMessageAction());
      }

      BackProcessorService.enqueueAction(context, intent);
   }

   @Override
   public void runAction(final Bundle extras) {
      // Missing extras read as 0, null or false, so a missing thread id behaves like an unknown
      // thread.
      final long senderId = extras.getLong("com.sydera.myids.service.extra.ID");
      final ArrayList<RecipientContact> recipients =
         extras
            .getParcelableArrayList("com.sydera.myids.service.extra.FAR_NUM");
      final String message = extras.getString("com.sydera.myids.service.extra.TEXT");
      final long threadId = extras.getLong("com.sydera.myids.service.extra.THREAD_ID");
      final int type = extras.getInt("com.sydera.myids.service.extra.THREAD_TYPE");
      final boolean threadUpdate =
         extras.getBoolean(SendMessageAction.EXTRA_THREAD_UPDATE);
      final boolean isTemplateMessage =
         extras.getBoolean(SendMessageAction.EXTRA_THREAD_TEMPLATE_MESSAGE);

      dispatchMessage(senderId, type, threadId, recipients, message,
         threadUpdate, isTemplateMessage);
   }
}
