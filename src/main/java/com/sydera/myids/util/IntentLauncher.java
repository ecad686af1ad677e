/*
 * Helpers for starting activities and for listening to application-restriction changes.
 * startWithTag and startIntentOrFallback start an activity only when the package manager can
 * resolve the intent; otherwise nothing is started. The restrictions receiver is one static
 * instance shared by the register and unregister methods, so calls to them must be paired.
 */
package com.sydera.myids.util;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Build;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class IntentLauncher {

	public static final String PSTN_CALLING = "pstnCalling";

	private static IntentFilter restrictionsFilter = new IntentFilter(
			Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
	/**
	 * Fetches the application restrictions from RestrictionsManager whenever the
	 * restrictions-changed broadcast arrives, on API levels that have that service.
	 */
	public static BroadcastReceiver restrictionsReceiver = new MAMBroadcastReceiver() {

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onMAMReceive(Context context, Intent intent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((RestrictionsManager) context
						.getSystemService(Context.RESTRICTIONS_SERVICE))
						.getApplicationRestrictions();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean isAllowed(Context context, String action) {
		// Returns true for every action.
		return true;
	}

	/**
	 * A null from resolveActivity means no installed activity handles the intent; calling
	 * startActivity then would throw ActivityNotFoundException.
	 */
	public static boolean canResolve(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	private static void handleUnresolved(final Context context,
			final String action) {
	}

	public static void registerRestrictionsReceiver(Context context) {
		context.registerReceiver(restrictionsReceiver, restrictionsFilter);
	}

	public static void startIntentOrFallback(Context context, Intent intent) {
		if (canResolve(context, intent))
			context.startActivity(intent);
		else
			handleUnresolved(context, intent.getAction());
	}

	public static void startWithTag(Context context, Intent intent, String tag) {
		startIntentOrFallback(context, intent);
	}

	/**
	 * The platform throws IllegalArgumentException if the receiver is not registered on this
	 * context.
	 */
	public static void unregisterRestrictionsReceiver(Context context) {
		context.unregisterReceiver(restrictionsReceiver);
	}

}
