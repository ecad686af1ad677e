/*
 * Posts progress events for long-running work to the default EventBus, using SyncState as the
 * carrier. sendProgress and postProgress always post failed as false, while postProgressWithFlag
 * lets the caller set it. runAction is empty, so a queued intent for this action does no work.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import app.contacts.events.SyncState;

public class SendProgressAction extends BaseServiceAction {

   @Override
   public void runAction(final Bundle extras) {}

   public static void sendProgress(final Context context,
      final long maximum, final long value, final boolean done,
      final long scope, final String label) {
      new SendProgressAction();
      postProgress(maximum, value, done, scope, label);
   }

   /**
    * Field mapping: maximum goes to nextSync, value to lastSync, done to enabled, scope to retryAt
    * and label to token. For example, postProgress(12, 12, true, 5, label) posts nextSync 12,
    * lastSync 12, enabled true and retryAt 5.
    */
   public static void postProgress(final long maximum, final long value, final boolean done,
      final long scope, final String label) {
      final SyncState event = new SyncState();
      event.nextSync = maximum;
      event.lastSync = value;
      event.enabled = done;
      event.retryAt = scope;
      event.token = label;
      event.failed = false;
      EventBus.getDefault().post(event);
   }

   protected static final String ACTION_SEND_PROGRESS = "com.sydera.myids.service.action.sendProgress";
   private static final String TAG = "SendProgress";


   /**
    * Same mapping as postProgress, except that failed takes the caller's value instead of false.
    */
   public static void postProgressWithFlag(final long maximum, final long value, final boolean done,
      final long scope, final String label, final boolean failed) {
      final SyncState event = new SyncState();
      event.nextSync = maximum;
      event.lastSync = value;
      event.enabled = done;
      event.retryAt = scope;
      event.token = label;
      event.failed = failed;
      EventBus.getDefault().post(event);
   }
}
