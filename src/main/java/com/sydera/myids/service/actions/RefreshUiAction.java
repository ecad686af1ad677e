/*
 * Posts a ToggleState event with on set to true so listeners refresh the UI. startRefreshUi queues
 * an Intent and registers the single handler on first use, and runAction posts the event from the
 * application thread pool.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

import app.contacts.events.ToggleState;

import org.greenrobot.eventbus.EventBus;

public class RefreshUiAction extends BaseServiceAction {
	private static final String ACTION_REFRESH_UI_AFTER_UPDATE = "com.sydera.myids.service.action.refreshUIAfterUpdate";

	class PostRefreshTask implements Runnable {
		public void run() {
			ToggleState state = new ToggleState();
			state.on = true;
			EventBus.getDefault().post(state);
		}
	}

	private void postRefreshEvent() {
		PostRefreshTask task = new PostRefreshTask();
		MyIDsApplication.getThreadPool().execute(task);
	}

	public static void startRefreshUi(Context context) {
		Intent intent = new Intent(context, BackProcessorService.class);
		intent.setAction(ACTION_REFRESH_UI_AFTER_UPDATE);
		// Same lazy, one-per-key registration as the other actions. This Intent carries no extras.
		if (!BackProcessorService.hasHandler(ACTION_REFRESH_UI_AFTER_UPDATE)) {
			RefreshUiAction action = new RefreshUiAction();
			BackProcessorService.registerHandler(ACTION_REFRESH_UI_AFTER_UPDATE, action);
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras) {
		postRefreshEvent();
	}
}
