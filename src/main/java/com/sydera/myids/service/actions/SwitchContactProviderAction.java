/*
 * Switches the contacts provider for an account in the background. startSwitchContactProvider puts
 * the account and ContactsSource into an Intent, registers a handler on first use and queues the
 * Intent. runAction reads both values back and runs SwitchProviderTask on the thread pool. The
 * task records the current provider, performs the switch, posts a Point2 event carrying the
 * previous and new source codes, then triggers a refresh.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.ContactsUtil;

import app.contacts.events.EventPoster;
import app.contacts.events.Point2;
import app.contacts.provider.ContactsSource;

import org.greenrobot.eventbus.EventBus;

public class SwitchContactProviderAction extends BaseServiceAction {
	private static final String ACTION_SWITCH_CONTACT_PROVIDER = "com.sydera.myids.service.action.switchContactProvider";

	class SwitchProviderTask implements Runnable {
		private String account;
		private ContactsSource source;

		public SwitchProviderTask(String account, ContactsSource source) {
			this.account = account;
			this.source = source;
		}

		public void run() {
			// Read before the switch so the event can report the old value alongside the new code.
			int prevUse = MyIDsApplication.getContactsUseCurrent();
			ContactsUtil.switchContactProvider(MyIDsApplication.getContext(), this.account, this.source);
			EventBus.getDefault().post(new Point2(prevUse, this.source.getCode()));
			EventPoster.postRefresh();
		}
	}

	public static void startSwitchContactProvider(String account, ContactsSource source) {
		Context context = MyIDsApplication.getContext();
		Intent intent = new Intent(context, BackProcessorService.class);
		intent.putExtra("com.sydera.myids.service.extra.ID", account);
		// The source travels as a Serializable extra, which runAction reads back with
		// getSerializable and casts, so ContactsSource must stay serializable.
		intent.putExtra("com.sydera.myids.service.extra.CONTACT_SOURCE", source);
		intent.setAction(ACTION_SWITCH_CONTACT_PROVIDER);
		if (!BackProcessorService.hasHandler(ACTION_SWITCH_CONTACT_PROVIDER)) {
			SwitchContactProviderAction action = new SwitchContactProviderAction();
			BackProcessorService.registerHandler(ACTION_SWITCH_CONTACT_PROVIDER, action);
		}
		BackProcessorService.enqueueAction(context, intent);
	}

	private void switchProvider(String account, ContactsSource source) {
		SwitchProviderTask task = new SwitchProviderTask(account, source);
		MyIDsApplication.getThreadPool().execute(task);
	}

	@Override
	public void runAction(Bundle extras) {
		final String account = extras.getString("com.sydera.myids.service.extra.ID");
		// A missing extra yields null here, which the task dereferences when it builds the event.
		final ContactsSource source = (ContactsSource) extras.getSerializable("com.sydera.myids.service.extra.CONTACT_SOURCE");
		switchProvider(account, source);
	}
}
