/*
 * Gathers UI and service helpers for voicemail messages in the inbox: a per-row popup menu with
 * play, details, edit, heard, delete and transcript actions, a delete confirmation dialog, a
 * number chooser, and intents that queue IMAP sync or attachment download work. setupItemView
 * finds a row's progress bar, status and timer views and hands them to showPopupMenu. That menu's
 * click listener drives MediaPlayerUtil playback, marks the message read in MessageStore, opens
 * DetailsActivity, or goes through showDownloadConfirm to deleteMessage. Flag changes such as
 * delete and markUnheard look the message up by uid and stored account id, then pass it to
 * AttachedMessageController.startFlagsUpdate. Playback state is shared through the static
 * playbackActive and attachmentPlaying fields and InboxListItemView.refreshPending, so every
 * instance sees the same values.
 */
package app.voicemail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.imap.ImapInterfaceServiceForBodyDownload;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.sms.Utils.ServiceSelection;
import com.sydera.myids_vvm.ui.AttachedMessageController;
import com.sydera.myids_vvm.ui.DetailsActivity;
import com.sydera.myids_vvm.ui.view.InboxListItemView;

import app.mail.client.api.FlagType;
import app.audio.ResourcePrefs;
import app.log.SecureLog;
import app.main.VvmApp;
import app.model.Preferences;
import app.model.UserAccount;
import app.core.res.AppResources;
import app.core.res.AppResources.IdRes;
import app.core.res.AppResources.MenuRes;
import app.core.res.AppResources.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VvmUtil {
	/**
	 * Static, so every instance shares it; the second constructor clears it and the third
	 * overwrites it, and the delete action pauses the player only while it is true.
	 */
	private static boolean playbackActive;
	public static final String TAG = "VVMUtil";
	/**
	 * Set true when the play action starts an attachment and false when the same action stops it;
	 * static and public, so other code sees the latest toggle.
	 */
	public static boolean attachmentPlaying;
	/**
	 * Holds the latest delete confirmation so its button listeners can dismiss it; a second call
	 * to showDownloadConfirm replaces the reference.
	 */
	private AlertDialog confirmDialog = null;
	/**
	 * Taken once at construction from the MediaPlayerUtil singleton, so all instances drive the
	 * same player.
	 */
	private MediaPlayerUtil player = MediaPlayerUtil.getInstance();
	/**
	 * Captured from isThreadMuted(person) each time a popup is built; the heard action branches on
	 * this snapshot, not on a fresh lookup.
	 */
	boolean isHeard = false;
	/**
	 * Thread key passed to the config calls and to DetailsActivity as "person"; stays 0 unless the
	 * four-argument constructor sets it.
	 */
	private int person = 0;
	/**
	 * Passed as the title or mailbox argument to setThreadTitle, notifyThreadUpdated and
	 * sendReadReceipt; empty unless the four-argument constructor sets it.
	 */
	private String mailbox = "";
	TextView subjectView = null;
	/**
	 * Set to the folder argument by showPopupMenu and rewritten by the details action when it is
	 * "W", so the replacement persists for later clicks on the same instance.
	 */
	String contactName = null;
	private Context context;

	public VvmUtil(Context mContext) {
		this.context = mContext;
	}

	/**
	 * The uid argument is not stored; this constructor only resets the shared playbackActive flag
	 * to false.
	 */
	public VvmUtil(Context mContext, long uid) {
		this.context = mContext;
		playbackActive = false;
	}

	/**
	 * The only constructor that sets person and mailbox; active becomes the shared playbackActive
	 * value and must not be null, since unboxing it into the static boolean would throw.
	 */
	public VvmUtil(Context mContext, Boolean active, int row, String folder) {
		this.context = mContext;
		playbackActive = active;
		this.person = row;
		this.mailbox = folder;
	}

	/**
	 * Returns true only when number matches one entry of the fixed list exactly, character for
	 * character; no country code or formatting is stripped, so "+911" or "91 1" return false. A
	 * null number returns false, because TextUtils.equals treats null as equal only to null.
	 */
	public static boolean isEmergencyNumber(final String number) {
        // A constant set of emergency numbers,
        // irrespective of the country code.
		
		String EMERGENCY_NUMBERS[] = {
	            "1911911",
	            "119",
	            "129",
	            "17",
	            "911",
	            "112",
	            "113",
	            "102",
	            "000",
	            "999",
	            "211",
	            "117",
	            "110",
	            "122",
	            "190",
	            "993",
	            "132",
	            "133",
	            "123",
				"111",
				"106",
				"11",
				"101",
				"991",
				"1730",
				"22",
				"191",
				"114",
				"199",
				"100",
				"130",
				"103",
				"193",
				"997",
				"18",
				"66",
				"902",
				"1011",
				"118",
				"0000",
				"15",
				"105",
				"995",
				"10111",
				"115",
				"197",
				"155",
				"903",
				"901",
				"192",
				"194",
				"3545702112",
				"108",
				"988"
	    };
		SecureLog.debug(TAG, "checking if Number isEmergencyNumber :" +number);
		boolean bIsEmergencyNumber = false;
		// Linear scan that stops at the first match; the array is rebuilt on every call.
		for(int i = 0; i < EMERGENCY_NUMBERS.length; i++) {
			if(TextUtils.equals(number, EMERGENCY_NUMBERS[i])) {
				bIsEmergencyNumber = true;
				break;
			}
		}
		
		return bIsEmergencyNumber; 
	}

	/**
	 * Function to update Audio Icon.
	 *
	 * @param audioIcon
	 */
	public static void updateAudioIcon(ImageView audioIcon, int speaker, int headset) {
		// Chooses between the two supplied drawable ids: greeting type "0" selects speaker and any
		// other value selects headset, so for example "1" shows the headset icon.
		ResourcePrefs rsPrefs = new ResourcePrefs();
		if (rsPrefs.getGreetingType().equals("0")) {
			SecureLog.info(TAG, "Audio preference is set to speaker");
			audioIcon.setImageResource(speaker);
		} else {
			SecureLog.info(TAG, "Audio preference is set to headphone");
			audioIcon.setImageResource(headset);
		}
	}

	/**
	 * Dialog to confirm deleting a message
	 * 
	 */
	public void showDownloadConfirm(final int pos, final int fromLogs, final long storedId) {
		final Preferences config = VvmApp.getConfig();
		final NetworkState networkState = NetworkState.getInstance();
		
		// The account is looked up once, when the dialog is built, from the configured country
		// code; the OK button later checks its expiry for storedId.
		final UserAccount account = config.getUserSettings(VvmApp.getConfig().getCountryCode());
		AlertDialog.Builder alert = new MAMAlertDialogBuilder(context);
		alert.setTitle(StringRes.delete_confirm_title);
		alert.setMessage(StringRes.delete_confirm_message);
		// Not cancelable, so a back press or outside touch cannot close it; only the two buttons
		// end it.
		alert.setCancelable(false);
		alert.setPositiveButton(StringRes.delete_confirm_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
				// Deletion is refused only when the account is expired for storedId and Wi-Fi is
				// off; a live account proceeds on any network, and an expired one proceeds only on
				// Wi-Fi.
				if (account.isExpired(storedId) && !networkState.isWifiConnected()) {
					SecureLog.info(TAG, "Wifi is not connected");
					Toast.makeText(VvmApp.getContext(), StringRes.wifi_not_connected,
							Toast.LENGTH_SHORT).show();
					confirmDialog.dismiss();
				} else {
					SecureLog.info(TAG, "Wifi/cellular data is connected");
					deleteMessage(context, pos, fromLogs, storedId);
				}
			}
		});

		alert.setNegativeButton(StringRes.delete_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
			}
		});
		// Assigned before show, so the listeners, which run later, find the field already set.
		confirmDialog = alert.create();
		confirmDialog.show();
	}

	/**
	 * delete message
	 */

	public void deleteMessage(Context context, final int pos, int fromLogs, long storedId) {
		// Looks the message up by its uid, given as pos, and storedId, then asks the controller to
		// set the DELETED flag in the inbox folder; fromLogs is passed through unchanged.
		MessageStore storeMail = new MessageStore(context);
		String folderName = Utils.getInstance().getMailBoxInbox();
		AttachedMessageController mController = new AttachedMessageController(context);
		ArrayList<MessageRecord> messageRecords = new ArrayList<MessageRecord>();

		SecureLog.debug(TAG, "getCheckedItemIds - " + pos);
		MessageRecord record = storeMail.getMessageByUid(String.valueOf(pos), storedId);
		// When no record matches, the list stays empty and startFlagsUpdate is still called with
		// it.
		if (record != null) {
			messageRecords.add(record);
		}

		mController.startFlagsUpdate(folderName, messageRecords, FlagType.DELETED, true, TAG, fromLogs);
	}
	
	/**
	 * A uid of 0 is treated as no message: the views are still looked up but no popup is shown.
	 */
	public void setupItemView(FrameLayout view, int uid, String folder, String date,String filePath, String transcript, String senderNumber, int duration, String callbackNumber, TextView subjectView) {
		ProgressBar progressBar = null;
		TextView status = null;
		TextView timer = null;
		
		progressBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
		status = (TextView) view.findViewById(IdRes.playback_status);
		timer = (TextView) view.findViewById(IdRes.playback_timer);

		if (uid != 0) {
			showPopupMenu(view, uid, folder, date, filePath, transcript, progressBar, status, senderNumber, timer, duration, callbackNumber, subjectView);
		}
	}


	/**
	 * show poppup menus
	 */

	public void showPopupMenu(View view, final int pos, final String folder, final String date, final String filePath,
			final String transcript, final ProgressBar progressBar, final TextView status, String senderNumber,
			final TextView timer, final int duration, final String callbackNumber, final TextView subjectView) {

		this.contactName = folder;
		PopupMenu popup = new MAMPopupMenu(context, view);
		// Inflating the Popup using xml file
		popup.getMenuInflater().inflate(MenuRes.inbox_item_popup, popup.getMenu());
		SecureLog.debug("VVMUtil", "senderNumber :" + senderNumber);
		
		// A value is special when it is empty or equals one of the placeholder sender labels
		boolean isSpecial = false;
		boolean isSpecialNumber = false;
		// isSpecial is true when folder is empty or equals either placeholder string ignoring
		// case; any other name makes it false. The repeated emptiness checks do not change the
		// result.
		if( ! TextUtils.isEmpty(folder) && ( ( !TextUtils.isEmpty(folder) && 
				!context.getString(StringRes.sender_placeholder).equalsIgnoreCase(folder) )&&
				( !TextUtils.isEmpty(folder) &&  !context.getString(StringRes.sender_placeholder_alt).equalsIgnoreCase(folder) ))) {
			
			isSpecial = false;
		} else {
			isSpecial = true;
		}
		
		// Same test applied to senderNumber, giving isSpecialNumber.
		if(!TextUtils.isEmpty(senderNumber) && (( !TextUtils.isEmpty(senderNumber) &&
			    !context.getString(StringRes.sender_placeholder).equalsIgnoreCase(senderNumber) )&&
			    ( !TextUtils.isEmpty(senderNumber) &&  !context.getString(StringRes.sender_placeholder_alt).equalsIgnoreCase(senderNumber) ))) {
			isSpecialNumber = false;
		} else {
			isSpecialNumber = true;
		}
		
		// When either value is special and both are non-empty and equal ignoring case, the heard,
		// edit and transcript items are disabled; for example, both set to the placeholder text
		// disables all three, while an empty folder never reaches the comparison.
		if(isSpecial || isSpecialNumber) {
			if(!TextUtils.isEmpty(folder) && !TextUtils.isEmpty(senderNumber)) {
				if(folder.equalsIgnoreCase(senderNumber)) {
					MenuItem view_heard = popup.getMenu().findItem(IdRes.menu_heard);
					MenuItem m_inbox_menu_edit = popup.getMenu().findItem(IdRes.menu_edit);
					MenuItem view_transcript = popup.getMenu().findItem(IdRes.menu_transcript);
					
					view_heard.setEnabled(false);
					m_inbox_menu_edit.setEnabled(false);
					view_transcript.setEnabled(false);
				}
			}
		}
			
		// A muted thread shows the mark-unheard title and hides the transcript item; otherwise the
		// item reads mark-heard.
		isHeard = VvmApp.getConfig().isThreadMuted(person);
		if (!isHeard) {
			MenuItem view_heard = popup.getMenu().findItem(IdRes.menu_heard);
			if (view_heard != null) {
				view_heard.setTitle(StringRes.menu_mark_heard);
			}
		} else {
			MenuItem view_heard = popup.getMenu().findItem(IdRes.menu_heard);
			if (view_heard != null) {
				view_heard.setTitle(StringRes.menu_mark_unheard);
			}
			MenuItem view_transcript = popup.getMenu().findItem(IdRes.menu_transcript);
			view_transcript.setVisible(false);
		}
		
		// With a callback number, the play item is hidden only when no file path exists and
		// otherwise keeps the menu's default title; without one, its title follows
		// InboxListItemView.refreshPending, showing stop while playback is pending.
		if(!TextUtils.isEmpty(callbackNumber)) {
			if (filePath == null || filePath.length() <= 0) {
				MenuItem play_voicemail = popup.getMenu().findItem(IdRes.menu_play);
				if (play_voicemail != null) {
					play_voicemail.setVisible(false);
				}
			}
		} else {
			MenuItem play_voicemail = popup.getMenu().findItem(IdRes.menu_play);
			if (play_voicemail != null) {
				play_voicemail.setTitle(InboxListItemView.refreshPending ? StringRes.menu_stop_playback : StringRes.menu_play_voicemail);
			}
		}
		
		// Registering popup with OnMenuItemClickListener
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				final String countryCode = VvmApp.getConfig().getCountryCode();
				// storedId is read from preferences keyed by the country code on every click, and
				// it scopes each MessageStore lookup and update below.
				final long storedId = VvmApp.getConfig().getLongPref(countryCode);

				final MessageStore storeMail = new MessageStore(VvmApp.getContext());
				if (id == IdRes.menu_play) {

					// Any existing player is paused, its progress bar zeroed, reset and its
					// updates stopped before the toggle, so each click starts from a stopped
					// state.
					if (MediaPlayerUtil.player != null) {
						player.pause();
						progressBar.setProgress(0);
						player.reset();
						player.stopUpdates();
					}
					if (filePath != null) {
						SecureLog.info(TAG, "Audio attachemtn is not null");
						// refreshPending acts as the play/stop toggle: false starts playback
						// below, true runs the stop branch.
						if (!InboxListItemView.refreshPending) {
							// A non-zero count means the row was updated to read, so the subject
							// switches to the default typeface and preferences are reset now and
							// again 1000 ms later through a Handler on the current thread's
							// looper.
							if (storeMail.updateReadInbox(pos + "", true, storedId) != 0) {

								subjectView.setTypeface(Typeface.DEFAULT);
								VvmApp.getConfig().resetPreferences();
								new Handler().postDelayed(new Runnable() {
									public void run() {
										VvmApp.getConfig().resetPreferences();
									}
								}, 1000);
							}

							attachmentPlaying = true;
							InboxListItemView.refreshPending = true;
							timer.setVisibility(View.INVISIBLE);
							status.setVisibility(View.VISIBLE);
							VvmUtil.this.markUnheard(pos, storedId);
							// The stored path is decrypted first; an empty result means no
							// playable file, so playback is skipped and the sizes of files in the
							// voicemail directory are logged instead.
							String finalFilePath = VoicemailFiles.decryptVoicemail(filePath);
							if(!TextUtils.isEmpty(finalFilePath)) {
								player.playWithProgressBar(finalFilePath, context, progressBar, status, timer);
							} else {
								// The logged directory comes from the parent of a freshly
								// generated inbox voicemail file name, not from filePath.
								String folderValue = Utils.getInstance().getMailBoxInbox();
								String fileName = Utils.createVoicemailFileName(folderValue);
								SecureLog.error(TAG, "File not found: " + filePath);
								File file = new File(fileName);
								VoicemailFiles.logFileSizes(file.getParent());
							}								
						} else {
							// Stop branch: clears both flags, shows the timer, hides the status
							// and pauses the player.
							if (MediaPlayerUtil.player == null) {
								progressBar.setProgress(0);
								player.reset();
							}
							attachmentPlaying = false;
							InboxListItemView.refreshPending = false;
							timer.setVisibility(View.VISIBLE);
							status.setVisibility(View.INVISIBLE);											
							player.pause();
						}
					} else {
						SecureLog.info(TAG, "Audio attachemtn is null");
						Toast.makeText(context, context.getString(StringRes.audio_attachment_missing), Toast.LENGTH_SHORT).show();
					}
				} else if (id == IdRes.menu_details) {

					// Opening details sends the UNHEARD flag update and marks the row read, with
					// the same typeface change and delayed preference reset as the play action.
					VvmUtil.this.markUnheard(pos, storedId);

					if (storeMail.updateReadInbox(pos + "", true, storedId) != 0) {

						subjectView.setTypeface(Typeface.DEFAULT);
						VvmApp.getConfig().resetPreferences();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								VvmApp.getConfig().resetPreferences();
							}
						}, 1000);
					}

					// A contact name of "W", after trimming and ignoring case, is replaced by the
					// alternate placeholder before it goes to DetailsActivity.
					if(!TextUtils.isEmpty(contactName)) {							
						if(contactName.trim().equalsIgnoreCase("W")) {									
							contactName = context.getResources().getString(StringRes.sender_placeholder_alt);
						}
					}
					
					Intent intent = new Intent(context, DetailsActivity.class);
					intent.putExtra("contactName", contactName);
					intent.putExtra("messageDate", date);
					intent.putExtra("senderNumber", senderNumber);
					intent.putExtra("callBackNumber", callbackNumber);
					intent.putExtra("person", person);
					intent.putExtra("attachment", filePath);
					intent.putExtra("uid", pos);
					intent.putExtra("folder_type", "inbox");
					context.startActivity(intent);
				} else if (id == IdRes.menu_edit) {

					// Without a callback number the thread title is set to mailbox; with one, the
					// chooser offers senderNumber at index 0 and callbackNumber at index 1.
					if (TextUtils.isEmpty(callbackNumber)) {
						VvmApp.getConfig().setThreadTitle(person, mailbox);
					} else {
						List<String> numberList = new ArrayList<String>();
						numberList.add(senderNumber);
						numberList.add(callbackNumber);
						showNumberChooser(numberList);
					}
				} else if (id == IdRes.menu_heard) {
					// Branches on the isHeard snapshot taken when the menu was built: false calls
					// notifyThreadUpdated, true calls markThreadRead.
					if (!isHeard) {

						VvmApp.getConfig().notifyThreadUpdated(context, person, mailbox, true);
					} else {
						VvmApp.getConfig().markThreadRead(context, person);
					}

				} else if (id == IdRes.menu_delete) {
					// Pauses the shared player only while playbackActive is set, then asks for
					// confirmation with fromLogs 0.
					if (playbackActive) {
						VvmUtil.this.player.pause();
					}
					showDownloadConfirm(pos, 0, storedId);
				} else if (id == IdRes.menu_transcript) {

					VvmApp.getConfig().sendReadReceipt(context, person, mailbox);
				}
				return true;
			}
		});
		// Show the menu
		popup.show();
	}

	/*
	 * To open Details Page 
	 */
	public void openDetails(String folder, int pos, String date, String senderNumber, String filePath, int downloaded, int duration, long storedId, String callbackNumber, String transcript) {
		SecureLog.debug("VVMUtil", "senderName :" + folder + " senderNumber :" +senderNumber);
		String contactName = folder;
		// Unlike the popup's details action, "W" maps here to the primary placeholder, not the
		// alternate one.
		if(!TextUtils.isEmpty(folder)) {
			if(folder.trim().equalsIgnoreCase("W")) {									
				contactName = context.getResources().getString(StringRes.sender_placeholder);
			}
		}
		
		Intent intent = new Intent(context, DetailsActivity.class);
		intent.putExtra("contactName", contactName);
		intent.putExtra("messageDate", date);
		intent.putExtra("senderNumber", senderNumber);
		intent.putExtra("callBackNumber", callbackNumber);
		// voiceToText is added only for a non-empty transcript, so DetailsActivity gets no such
		// extra for null or "".
		if (transcript != null && transcript.length() > 0) {
			intent.putExtra("voiceToText", transcript);
		}
		intent.putExtra("person", person);
		intent.putExtra("attachment", filePath);
		intent.putExtra("duration", duration);
		intent.putExtra("uid", pos);
		intent.putExtra("folder_type", "inbox");
		context.startActivity(intent);
	}


	/**
	 * This method provides options whether to choose the sender number or
	 * the call-back number
	 */
	public void showNumberChooser(final List<String> numbersList) {
		// Expects numbersList to hold at least two entries; both are read before any click, so a
		// shorter list throws on get.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(AppResources.LayoutRes.number_chooser_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		TextView caller1 = (TextView) dialog.findViewById(AppResources.IdRes.number_option_first);
		TextView caller2 = (TextView) dialog.findViewById(AppResources.IdRes.number_option_second);
		TextView cancel = (TextView) dialog.findViewById(AppResources.IdRes.number_option_cancel);

		dialog.show();
		SecureLog.debug("VVMUtil", "List :" + numbersList);
		caller1.setText(numbersList.get(0).toString());
		caller1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (numbersList != null && numbersList.size() > 0) {
					// The chosen number becomes the thread title for person and the dialog closes;
					// cancel closes it without a change.
					VvmApp.getConfig().setThreadTitle(person, numbersList.get(0));
					dialog.dismiss();
				}
			}
		});
		caller2.setText(numbersList.get(1).toString());
		caller2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (numbersList != null && numbersList.size() > 0) {
					VvmApp.getConfig().setThreadTitle(person, numbersList.get(1));
					dialog.dismiss();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * To start body download for the selected mailbox
	 */
	public void startBodyDownload(final String pos) {
		// Queues attachment download for the inbox mailbox; pos travels as the "slsNumber" extra.
		Intent bodyDownloadFirstIntent = new Intent(context, ImapInterfaceServiceForBodyDownload.class);
		bodyDownloadFirstIntent.putExtra("slsNumber", pos);
		bodyDownloadFirstIntent.putExtra("com.movius.ATTACHED_SELECTED_MAILBOX_NAME", Utils.getInstance().getMailBoxInbox());
		// The service selection is sent as an enum ordinal, so its meaning depends on the
		// declaration order of ServiceSelection being the same on both sides.
		bodyDownloadFirstIntent.putExtra(
				"com.sydera.BACKGROUND_DOWNLOAD_SERVICE_SELECTION",
				Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS
						.ordinal());
		ImapInterfaceServiceForBodyDownload.enqueueBodyDownload(context, bodyDownloadFirstIntent);
	}


	/**
	 * To start Greetings Sync
	 */
	public void startGreetingsSync(final String pos) {
		// The three sync helpers differ only in the ServiceSelection ordinal they send; each
		// carries pos as "slsNumber" and queues work on ImapInterfaceService.
		Intent mImapInterfaceServiceintent = new Intent(context, ImapInterfaceService.class);
		mImapInterfaceServiceintent.putExtra("slsNumber", pos);
		mImapInterfaceServiceintent.putExtra(
				"com.sydera.SERVICE_SELECTION",
				ServiceSelection.SERVICE_SELECTION_GREETINGS_FIRST_TIME_SYNC
						.ordinal());

		ImapInterfaceService.enqueueImapWork(context,
				mImapInterfaceServiceintent);
	}	

	/**
	 * To start Inbox Sync
	 */
	public void startInboxSync(final String pos) {
		Intent mImapInterfaceServiceintent = new Intent(context, ImapInterfaceService.class);
		mImapInterfaceServiceintent.putExtra("slsNumber", pos);
		mImapInterfaceServiceintent.putExtra(
				"com.sydera.SERVICE_SELECTION",
				ServiceSelection.SERVICE_SELECTION_INBOX_FIRST_TIME_SYNC
						.ordinal());

		ImapInterfaceService.enqueueImapWork(context,
				mImapInterfaceServiceintent);
	}

	/**
	 * To start Trash Sync 
	 */
	public void startTrashSync(final String pos) {
		Intent mImapInterfaceServiceintent = new Intent(context, ImapInterfaceService.class);
		mImapInterfaceServiceintent.putExtra("slsNumber", pos);
		mImapInterfaceServiceintent
				.putExtra(
						"com.sydera.SERVICE_SELECTION",
						ServiceSelection.SERVICE_SELECTION_TRASH_FIRST_TIME_SYNC
								.ordinal());

		ImapInterfaceService.enqueueImapWork(context,
				mImapInterfaceServiceintent);
	}
	

	/**
	 * To start AttachmentDownload for the alternate mailbox
	 */
	public void startAttachmentDownloadAltMailbox(final String pos) {
		// Same as startBodyDownload, but names the trash mailbox from Utils as the target.
		Intent bodyDownloadFirstIntent = new Intent(context, ImapInterfaceServiceForBodyDownload.class);
		bodyDownloadFirstIntent.putExtra("slsNumber", pos);
		bodyDownloadFirstIntent.putExtra("com.movius.ATTACHED_SELECTED_MAILBOX_NAME", Utils.getInstance().getMailBoxTrash());
		bodyDownloadFirstIntent.putExtra(
				"com.sydera.BACKGROUND_DOWNLOAD_SERVICE_SELECTION",
				Utils.ServiceSelection.SERVICE_SELECTION_DOWNLOAD_ALL_ATTACHMENTS
						.ordinal());
		ImapInterfaceServiceForBodyDownload.enqueueBodyDownload(context, bodyDownloadFirstIntent);
	}
	
	/**
	 * Called to mark the message as Unheard
	 */
	public void markUnheard(final int pos, final long storedId) {
		// Mirrors deleteMessage with FlagType.UNHEARD and a fromLogs of 0; a missing record still
		// yields a call with an empty list.
		MessageStore storeMail = new MessageStore(context);
		String folderName = Utils.getInstance().getMailBoxInbox();
		AttachedMessageController mController = new AttachedMessageController(context);
		ArrayList<MessageRecord> messageRecords = new ArrayList<MessageRecord>();

		SecureLog.debug("-->", "getCheckedItemIds - " + pos);
		MessageRecord record = storeMail.getMessageByUid(String.valueOf(pos), storedId);
		if (record != null) {
			messageRecords.add(record);
		}
		mController.startFlagsUpdate(folderName, messageRecords, FlagType.UNHEARD, true, TAG, 0);
	}
}
