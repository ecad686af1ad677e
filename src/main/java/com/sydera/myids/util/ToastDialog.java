/*
 * Shows a title-less, centred dialog with one text resource. The constructor shows it at once, and
 * it dismisses itself 2.5 seconds later. The user can close it sooner by tapping outside or
 * pressing back.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMDialog;
import com.sydera.multilineforintune.R;

public class ToastDialog extends MAMDialog {

	public ToastDialog(Context context, int textResource) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast, null);
		TextView text = (TextView) view.findViewById(R.id.toastText);
		text.setText(textResource);
		setContentView(view);
		show();

		setCanceledOnTouchOutside(true);

		setCancelable(true);

		final Window myWindow = this.getWindow();
		myWindow.setGravity(Gravity.CENTER);

		final int MAKE_TEXT_SHOW_TIME = 2500;

		// new Handler() binds to the constructing thread's looper, so the dialog must be built on
		// a thread with one, such as the UI thread. The delayed dismiss runs even if the user
		// already closed the dialog.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				dismiss();
			}
		}, MAKE_TEXT_SHOW_TIME);

	}
}
