/*
 * Queues a call-transfer confirmation on the background processor service and, when it runs, sends
 * the transferer number, AMI host and channel to the request helper on the application thread
 * pool. startConfirmCallTransfer packs the three values as intent extras, registers a handler
 * instance the first time the action string is seen, and enqueues the intent. runAction reads back
 * the same extra keys. The reply's status is not returned but delivered to subscribers as a
 * StringPair on the default EventBus.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import org.greenrobot.eventbus.EventBus;

import app.contacts.events.StringPair;

public class ConfirmCallTransferAction extends BaseServiceAction {

   private static final String ACTION_CONFIRM_CALL_TRANSFER = "com.sydera.myids.service.action.confirmCallTransfer";

   /**
    * Starts the action, creating an intent for
    * {@link com.sydera.myids.service.BackProcessorService} with the specified parameter attributes.
    *
    * @param from:    The number of the transferer
    * @param ami:     The AMI host
    * @param channel: The channel value of the call
    */
   public static void startConfirmCallTransfer(
      final String from,
      final String ami,
      final String channel) {
      final Context context = MyIDsApplication.getContext();
      final Intent intent = new Intent(context, BackProcessorService.class);
      intent.putExtra("com.sydera.myids.service.extra.FROM_NUMBER", from);
      intent.putExtra("com.sydera.myids.service.extra.AMI_HOST", ami);
      intent.putExtra("com.sydera.myids.service.extra.CHANNEL_VALUE", channel);
      intent.setAction(ACTION_CONFIRM_CALL_TRANSFER);

      // Registration happens only while no handler exists for this action string, so later calls
      // skip it and only enqueue the intent.
      if (!BackProcessorService.hasHandler(ACTION_CONFIRM_CALL_TRANSFER)) {
         BackProcessorService.
            registerHandler(ACTION_CONFIRM_CALL_TRANSFER,
               new ConfirmCallTransferAction());
      }

      BackProcessorService.enqueueAction(context, intent);
   }

   /**
    * Runs the action with the extras of the queued intent.
    *
    * @param extras the extra parameters set in
    *               {@link android.content.Intent#putExtras(android.os.Bundle)}
    */
   @Override
   public void runAction(final Bundle extras) {
      // Without a connection the queued request is dropped silently, so subscribers get no
      // StringPair for it.
      if (!isConnected()) {
         return;
      }
      transferCall(extras.getString("com.sydera.myids.service.extra.FROM_NUMBER"),
         extras.getString("com.sydera.myids.service.extra.AMI_HOST"),
         extras.getString("com.sydera.myids.service.extra.CHANNEL_VALUE"));
   }

   private void transferCall(final String from, final String ami,
      final String channel) {

      class TransferCallRunnable implements Runnable {

         @Override
         public void run() {
            final Bundle bundle = new Bundle();
            // call_action is always "transfer"; the other three values come from the parameters
            // captured by this local class.
            bundle.putString("call_action", "transfer");
            bundle.putString("transferer", from);
            bundle.putString("ami_server", ami);
            bundle.putString("channel", channel);
            final Bundle bundleData = BackProcessorService.getRequestHelper().confirmCallTransfer(bundle);
            final StringPair stringPair = new StringPair();
            // Only second is set; a missing status[1] becomes "" so subscribers never see null
            // there.
            stringPair.second =
               (bundleData.getString("status[1]") != null) ?
                  bundleData.getString("status[1]") : "";
            EventBus.getDefault().post(stringPair);
         }

      }

      final TransferCallRunnable transferRunnable = new TransferCallRunnable();
      // The request runs off the caller's thread, so runAction returns before the transfer has
      // been confirmed.
      MyIDsApplication.getThreadPool().execute(transferRunnable);
   }

}
