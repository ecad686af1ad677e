/*
 * Routes a theme name through BackProcessorService's action queue and back out as a string event.
 * start puts the name in an intent, registers one handler for the action if none exists and
 * enqueues the intent. runAction reads the name and passes it to postStringEvent.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.myids.service.BackProcessorService;

public class SetThemeAction extends BaseServiceAction
{
	private static final String ACTION_SET_THEME = "com.sydera.myids.service.action.startSetTheme";

	public static void start(final Context context,
							 final String themeName)
	{
		Intent intent = new Intent(context, BackProcessorService.class);

		intent.setAction(ACTION_SET_THEME);
		intent.putExtra("com.sydera.myids.service.extra.NAME", themeName);

		if (!BackProcessorService.hasHandler(ACTION_SET_THEME))
		{
			BackProcessorService.registerHandler(ACTION_SET_THEME, new SetThemeAction());
		}

		BackProcessorService.enqueueAction(context, intent);
	}

	@Override
	public void runAction(Bundle extras)
	{
		// A missing extra reads as null, which is passed on unchanged.
		String name = extras.getString("com.sydera.myids.service.extra.NAME");
		BackProcessorService.postStringEvent(name);
	}
}
