/*
 * A row view for the inbox list whose static helpers fill caller-supplied row views from
 * ThreadModel data. bindView gets a shared instance from getInstance, which is rebuilt when the
 * context differs. populateView then writes the sender label and date into the row, in bold when
 * the thread's read value is not 1. Static fields hold status widgets, a progress dialog and a
 * media player controller that dismissProgress and refreshStatus act on, so those widgets must be
 * assigned elsewhere before refreshStatus runs. downloadAttachments queues an IMAP service job for
 * one message.
 */
package com.sydera.myids_vvm.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;

import app.log.SecureLog;
import app.thread.ThreadModel;
import app.main.VvmApp;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.ProximityManager;
import app.voicemail.VvmUtil;
import app.core.res.AppResources;

import java.text.ParseException;

public class InboxListItemView extends LinearLayout {
	/**
	 * Shared view used only for its context and resources; getInstance replaces it when a
	 * different context is passed.
	 */
	private static InboxListItemView instance;
	private static final String SNIPPET_KEY = "snippet";
	private static final String DISPLAY_KEY = "display";
	private static final String DATE_KEY = "date";
	private static MediaPlayerUtil controller = MediaPlayerUtil.getInstance();
	public static ProgressBar progressBar;
	public static TextView statusText;
	public static TextView contentText;
	public static ProximityManager manager;
	/**
	 * Set elsewhere; refreshStatus acts only while it is true, and clears it.
	 */
	public static Boolean refreshPending = false;
	public static ProgressDialog progressDialog;
	private VvmUtil item;
	private String TAG = "InboxListItem";

	MessageRecord inbox = null;

	/**
	 * dismiss progress indicator.
	 */
	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public InboxListItemView(Context context) {
		super(context);
	}

	public InboxListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InboxListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * download attachments for inbox messages.
	 *
	 */
	private void downloadAttachments(MessageRecord inbox) {

		// Packs the download request into extras: the service selection travels as the enum's
		// ordinal, so the receiving service must map it back with the same enum order. The message
		// uid, the country code and the type "INBOX" go with it.
		Intent imapService = new Intent(getContext(), ImapInterfaceService.class);
		imapService.putExtra("com.sydera.SERVICE_SELECTION",
				Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ATTACHMENTS.ordinal());
		imapService.putExtra("com.movius.ATTACHED_INBOX", inbox.getUid());
		imapService.putExtra("slsNumber", VvmApp.getConfig().getCountryCode());
		imapService.putExtra("com.movius.ATTACHED_TYPE",
				"INBOX");
		SecureLog.infoStrict("..inbox frag..",
				"uid :" + inbox.getUid());

		// The work is enqueued rather than run here, so this method returns before any download
		// happens.
		ImapInterfaceService.enqueueImapWork(getContext(), imapService);

	}

	/**
	 * Rebuilt whenever a different context is passed. Later calls with the same context return
	 * the same instance and skip the ProximityManager lookup.
	 */
	public static InboxListItemView getInstance(Context context) {
		if (instance == null || instance.getContext() != context) {
			instance = new InboxListItemView(context);
			manager = ProximityManager.getInstance(context);
		}
		return instance;
	}

	/**
	 * Fills the given row view. Resource strings come from the shared instance, which getInstance
	 * rebuilds for the context passed here.
	 */
	public static void bindView(Context context, ThreadModel thread, View view) {
		InboxListItemView mView = InboxListItemView.getInstance(context);
		mView.populateView(context, thread, view);
	}

	private View populateView(Context context, ThreadModel thread, View view) {
		// Returns null for a missing row view without reading thread.
		if (null == view) {
			return null;
		}
		int val = thread.getRead();

		TextView senderName = (TextView) view.findViewById(AppResources.IdRes.sender_name);
		String senderNumber = thread.getE164PhoneNumber();
		String displayName = thread.getDisplayName();
		TextView date = (TextView) view.findViewById(AppResources.IdRes.date);
		SecureLog.infoStrict(TAG, "senderName :" + displayName
				+ "senderNumber :" + senderNumber);
		// A display name wins. Without one, the number is shown, replaced by the unknown-number
		// text when it is empty, or by the barred-number text when config marks it as selected.
		// For example, an empty name and an empty number show the unknown-number string.
		if (!TextUtils.isEmpty(displayName)) {
			senderName.setText(displayName);
		} else {
			if (TextUtils.isEmpty(senderNumber)) {
				// getContext() is the shared instance's context, which getInstance has just
				// matched to the caller's context.
				senderNumber = getContext().getResources().getString(
						AppResources.StringRes.unknown_number);
			} else if (VvmApp.getConfig().isSelectedContact(senderNumber)) {
				senderNumber = getContext().getResources().getString(
						AppResources.StringRes.barred_number);
			}
			senderName.setText(senderNumber);
		}
		// A read value of 1 shows sender and date in normal type; any other value, such as 0,
		// shows them in bold.
		if (val == 1) {
			senderName.setTypeface(Typeface.DEFAULT);
			date.setTypeface(Typeface.DEFAULT);

		} else {
			senderName.setTypeface(Typeface.DEFAULT_BOLD);
			date.setTypeface(Typeface.DEFAULT_BOLD);

		}
		long mDuration = thread.getDuration();
		long putDate = thread.getCreatedOn();
		// If formatting throws ParseException, the trace is printed and the date view keeps
		// whatever text it already had, which in a recycled row may belong to another thread.
		try {
			date.setText(Utils.formatShortDateMillis(putDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return view;
	}

	public static void refreshStatus() {
		try {
			// Swaps the content text back in, hides the status text and pauses playback once per
			// pending request. Any exception, such as one from a widget that was never assigned,
			// is printed and ignored.
			if (refreshPending) {
				refreshPending = false;
				contentText.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				controller.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
