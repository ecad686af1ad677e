/*
 * Keeps the local voicemail store (MessageStore rows, greeting rows and downloaded audio files) in
 * step with the inbox, trash and greetings folders on the IMAP server, using a new ImapInterface
 * from createImapClient for each public operation. The sync entry points that check connectivity
 * fetch server messages with fetchMessagesPeek and then do three things: insert unknown messages
 * through insertInboxMessage or insertTrashMessage, copy flags of known ones, and purge local rows
 * the server no longer lists. Message bodies are fetched either at insert time or later by
 * fetchAndUpdateMessage, fetchTrashMessageBody and refreshMessageBody. Each of these writes the
 * attachment to a freshly named file, encrypts it when it is not playable and updates the row. The
 * one piece of shared state is the lazily created ResourcePrefs in settings, whose
 * preferred-greeting value decides whether bodies are downloaded and whose greeting-enabled switch
 * allows syncing over mobile data.
 */
package com.sydera.myids_vvm.imap;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sydera.branding.provider.MessageRecord;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.sms.Utils;

import app.mail.client.api.FlagType;
import app.mail.client.api.RelationBase;

import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.audio.VvmSettings;
import app.voicemail.GreetingDatabase;
import app.voicemail.GreetingHandler;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmLogger;
import app.voicemail.VvmUtil;
import app.core.res.AppResources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Instances keep no state besides settings, so separate instances behave alike; the synchronized
 * methods only serialize calls made on the same instance.
 */
public class LocalMailboxSync {

	private static final String LOG_TAG = "NewLocalDbCreator";
	private static final VvmLogger LOG = VvmLogger
			.forClass(LocalMailboxSync.class);

	/**
	 * Header whose first value is read as the caller's number when a message is inserted into
	 * either table.
	 */
	private final String FROM_HEADER = "X-MCPFrom";

	/**
	 * Starts out null and is created on first use by whichever method needs it first; every reader
	 * checks for null before use, so any method may be called first.
	 */
	private ResourcePrefs settings;

	/**
	 * Compared case-insensitively in resolveSenderName, so both "Unknown" and "UNKNOWN" map to the
	 * unknown-sender resource.
	 */
	private static final String UNKNOWN_SENDER = "Unknown";


	/**
	 * Inserts every server inbox message as a header-only row (the insert flag is true, so no body
	 * is downloaded) without checking whether the uid is already stored. The result is true when
	 * the fetch returned null or an empty array, and otherwise the outcome of the last message
	 * handled. Example: three messages on an expired account off Wi-Fi stop at the first one and
	 * give false; on Wi-Fi all three are inserted and the result is true.
	 */
	private boolean syncInboxWithDbImplUsingService(String accountType) {

		LOG.debug("syncInboxwithDBUsingService");

		VvmSettings utils = Utils.getInstance();
		String inbox = utils.getMailBoxInbox();

		// The identity id is read from preferences keyed by the account type and is what
		// UserAccount.isExpired is checked against.
		long current_identity = VvmApp.getConfig().getLongPref(accountType);

		Preferences prefs = VvmApp.getConfig();
		NetworkState state = NetworkState.getInstance();
		UserAccount user = prefs.getUserSettings(accountType);

		RelationBase[] serverMessages = null;
		ImapInterface imapInterface = createImapClient();

		serverMessages = imapInterface.fetchMessagesPeek(inbox, accountType);

		boolean status = true;

		if (serverMessages != null) {
			if (serverMessages.length > 0) {
				SecureLog.debug(LOG_TAG, "total number of messages " + serverMessages.length);
				// Set to false before the loop so that stopping at the first message, before
				// anything is inserted, reports failure.
				status = false;

				for (int i = 0; i < serverMessages.length; i++) {

					// An expired account may only sync over Wi-Fi; the check runs before every
					// message, so rows inserted before Wi-Fi dropped are kept.
					if (null != user && user.isExpired(current_identity)
							&& !state.isWifiConnected()) {
						SecureLog.info(LOG_TAG, "Wifi is not connected");
						break;
					}

					SecureLog.info(LOG_TAG, "Wifi/cellular data is connected");

					// The first failed insert ends the sync, so the messages after it are not
					// inserted on this run.
					boolean status1 = insertInboxMessage(inbox, serverMessages[i],
								imapInterface, true, accountType);

					if (!status1) {
						LOG.debug("Returned false breaking here.");
						status = false;
						break;
					}

					status = true;
				}
			}

		} else {
			// A null fetch is logged but still returns true, because status keeps its initial
			// value.
			LOG.debug("syncInboxwithDBFirstTimeUsingService: serverMessages null");
		}

		LOG.debug("issyncInboxwithDBUsingServiceSuccess: " + status);

		return status;
	}


	/**
	 * Trash counterpart of the inbox header-only sync: each server trash message is inserted as a
	 * type 2 row without its body. The result is false when an insert fails or anything throws,
	 * and true otherwise, including when the server returned null or no messages.
	 */
	private boolean syncTrashWithDbImplUsingService(String accountType) {

		boolean status = false;
		LOG.debug("syncTrashWithDbImplUsingService");
		VvmSettings utils = Utils.getInstance();
		String trash = utils.getMailBoxTrash();

		try {
			ImapInterface imapInterface = createImapClient();

			RelationBase[] serverMessages = null;

			serverMessages = imapInterface.fetchMessagesPeek(trash, accountType);

			if (serverMessages != null && serverMessages.length > 0) {
				SecureLog.debug(LOG_TAG, "total number of messages " + serverMessages.length);

				for (int i = 0; i < serverMessages.length; i++) {

					boolean status1 = insertTrashMessage(trash, serverMessages[i],
								imapInterface, true, accountType);

					// Returns the still-false status at once, so later server messages are not
					// inserted on this run.
					if (!status1) {
						LOG.debug("Returned false breaking here.");
						return status;
					}
				}

			}

			// Reached only when every insert succeeded or there was nothing to insert.
			status = true;

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}


	/**
	 * Full reconciliation of the trash folder. Each server message that is not yet stored as type
	 * 2 is deleted on the server when it was deleted locally, purged everywhere when it is a
	 * pending type 6 record, or inserted with its body when no type 6 row has its message id. A
	 * second pass then purges local type 2 rows whose message id the server did not list. Returns
	 * false on an exception or a failed purge, and true otherwise.
	 */
	private boolean syncTrashWithDbFull(String accountType) {

		boolean status = true;

		LOG.debug("syncTrashWithDbImplUsingService");
		VvmSettings utils = Utils.getInstance();
		String trash = utils.getMailBoxTrash();

		long current_identity = VvmApp.getConfig().getLongPref(accountType);
		Preferences prefs = VvmApp.getConfig();
		NetworkState state = NetworkState.getInstance();
		UserAccount user = prefs.getUserSettings(accountType);
		try {

			ImapInterface imapInterface = createImapClient();

			RelationBase[] serverMessages = null;
			serverMessages = imapInterface.fetchMessagesPeek(trash, accountType);
			MessageStore store = new MessageStore(VvmApp.getContext());

			// The lists are matched by message id, except saved, which holds uids and is compared
			// with getUid().
			ArrayList<String> server = null;
			ArrayList<String> locallyDeleted = null;
			ArrayList<String> saved = null;
			ArrayList<String> trashMessages = null;
			ArrayList<String> serverArray = new ArrayList<String>();
			server = store.getType6MessageIds(current_identity);
			locallyDeleted = store.getLocallyDeletedMessageIds(0,
					current_identity);
			saved = store.getPendingUids(current_identity);
			trashMessages = store.getType2MessageIds(current_identity);

			if (serverMessages != null) {
				if (serverMessages.length > 0) {
					SecureLog.debug(LOG_TAG, "total number of messages " + serverMessages.length);

					for (int i = 0; i < serverMessages.length; i++) {

						if (null != user && user.isExpired(current_identity)
								&& !state.isWifiConnected()) {
							SecureLog.info(LOG_TAG, "Wifi is not connected");
							break;
						}

						SecureLog.info(LOG_TAG, "Wifi/cellular data is connected");

						// serverArray collects only the ids visited before an early break; the
						// purge pass below treats it as the full list of what the server holds.
						serverArray.add(serverMessages[i].getMessageId());
						SecureLog.debug("UID : ", serverMessages[i].getUid());

						// Messages already stored as type 2 need no action here; only the unknown
						// ones go through the cases below.
						if (!trashMessages.contains(serverMessages[i].getMessageId())) {

							// A message deleted locally is removed from the server trash folder
							// instead of being inserted again.
							if (null != locallyDeleted
										&& locallyDeleted.contains(serverMessages[i].getMessageId())) {
								imapInterface.deleteMessage(Utils.getInstance().getMailBoxTrash(),
											serverMessages[i].getUid(), serverMessages[i].getMessageId(), true, accountType);

							} else if ((null != saved)
										&& saved.contains(serverMessages[i].getUid())) {

								MessageStore trashStore = new MessageStore(
											VvmApp.getContext());
								MessageRecord record = trashStore
											.getMessageByUid(
													String.valueOf(serverMessages[i].getUid()),
													current_identity);

								// Because of short-circuit evaluation, permanentDelete runs only
								// for type 6 records. The local file and type 6 rows are removed
								// only after the server confirms the delete.
								if (record.getType() == 6
										&& imapInterface.permanentDelete(Utils
												.getInstance().getMailBoxTrash(),
												serverMessages[i].getUid(), accountType)) {
									updateMessageRecord(record.getUid() + "",
											record.getAttachment(), 6,
											current_identity);
								}

							} else if ((null != server)
										&& !server.contains(serverMessages[i].getMessageId())) {

								// Passing false makes insertTrashMessage download the body when
								// the download preference allows it; its result is ignored here.
								insertTrashMessage(trash,
											serverMessages[i], imapInterface, false,
											accountType);
							}

						}

					}
				}

				// The purge pass runs only when the fetch returned an array. A null fetch skips it
				// and falls through to return true, so no local trash rows are removed.
				if (0 != store.countType2Messages(current_identity)) {
					ArrayList<String> trashIds = store
								.getType2MessageIds(current_identity);

					if (settings == null) {
						settings = new ResourcePrefs();
					}

					status = true;
					for (int j = 0; j < trashIds.size(); j++) {

						MessageRecord trashRecord = null;
						// Example: local type 2 ids {a, b} and serverArray {a} purge only b,
						// unless b's record is marked as locally deleted.
						if (!serverArray.contains(trashIds.get(j))) {

							trashRecord = store.getMessageByMessageId(trashIds.get(j), current_identity);

							// A failed purge sets status to false but the loop continues, so the
							// other stale rows are still removed.
							if ((trashRecord != null)
										&& (trashRecord.isLocallyDeleted() == false)
										&& !purgeMessageRecord(
												trashRecord.getMessageId(), trashRecord.getAttachment(),
												current_identity)) {
								status = false;
							}

						}
					}
					return status;
				}
			}

			status = true;
		} catch (Exception e) {

			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
			status = false;

		}

		return status;
	}

	/**
	 * Downloads a greeting from the server and stores it locally, replacing
	 * an existing greeting of the same type.
	 *
	 * @param fetchAttachmentUid
	 *            Uid of the greeting message on the server
	 * @param greetingType
	 *            1 for the voice signature, 2 for the normal greeting
	 * @return True if the greeting was stored
	 */
	private Boolean insertGreeting(String fetchAttachmentUid,
			int greetingType, boolean mUpdateImapForDownload,
			ImapInterface imp, String accountType) {

		Boolean status = true;

		long current_identity = VvmApp.getConfig().getLongPref(accountType);

		SecureLog.info(LOG_TAG, "current_identity is....:" + current_identity);
		SecureLog.info(LOG_TAG, "InsertingGreetingFirstTime UID"
					+ fetchAttachmentUid + " && identity_id "
					+ current_identity);

		Context context = VvmApp.getContext();
		// Reset to false so that every early return or caught exception reports failure; only the
		// update or save calls below can set it to true.
		status = false;
		LocalDbCreator localGreetingDb = null;
		GreetingHandler greetingHandler = null;
		try {
			localGreetingDb = new LocalDbCreator(null);
			String myFile = Utils.createVoicemailFileName(Utils.getInstance()
						.getMailBoxGreetings());
			greetingHandler = new GreetingHandler(VvmApp.getContext());

			VoicemailMessage greeting = null;

			// Type 1 looks up the stored voice greeting and type 2 the custom greeting. Any other
			// value leaves greeting null, which makes the code below save a new row instead of
			// replacing one.
			if ((greetingType == 1)) {
				greeting = greetingHandler.getVoiceGreeting(current_identity);
			} else if ((greetingType == 2)) {
				greeting = greetingHandler.getCustomGreeting(current_identity);
			} else if (greetingType != 0) {
				LOG.debug("Greeting type passed in to insert is neither VS nor NG - "
							+ greetingType);
			}

			// The attachment is fetched from the greetings folder into a freshly named file. A
			// null map would throw on size() and end in the catch with false.
			HashMap<String, String> values = imp.fetchAttachment(
						fetchAttachmentUid, Utils.getInstance().getMailBoxGreetings(), myFile,
						accountType);

			if (values.size() <= 0) {
				LOG.debug("The fetch attachment didnt succeded for message uid :"
							+ fetchAttachmentUid);
				return status;
			}

			VoicemailMessage localGreeting = new VoicemailMessage();

			if (values.containsKey("voiceMailPath")) {
				String myGreetingFile = values.get("voiceMailPath");
				// Files that are not already playable are encrypted in place; the stored path is
				// the same either way.
				if (!TextUtils.isEmpty(myGreetingFile)
							&& !VoicemailFiles.isPlayable(myGreetingFile)) {
					VoicemailFiles.encryptFile(myGreetingFile);
				}
				localGreeting.setAttachment(myGreetingFile);
			}
			if (values.containsKey("voiceMailDuration")) {
				String voicemailduration = values
							.get("voiceMailDuration");
				if (voicemailduration != null && voicemailduration.length() > 0) {
					localGreeting.setDuration(Integer
								.parseInt(voicemailduration));
				}
			}

			// Nothing is stored unless the fetch gave both a path and a positive duration;
			// otherwise the method returns false. A duration that does not parse throws and also
			// gives false.
			if ((localGreeting.getAttachment() != null)
						&& (0 < localGreeting.getDuration())) {

				SimpleDateFormat s = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

				Date date = new Date();

				LOG.debug("The current Date is :" + s.format(date));

				// When no name has been set, the default greeting name resource is used; a
				// replaced greeting takes the old row's name below instead.
				if (localGreeting.getGreetingName() == null) {

					localGreeting.setGreetingName(context
								.getString(AppResources.StringRes.default_greeting_name));

				}

				localGreeting.setCreateTime(System.currentTimeMillis());
				localGreeting.setActive(true);
				localGreeting.setSenderId(current_identity);
				localGreeting.setType(greetingType);
				// The server uid must be numeric; a non-numeric uid throws here and the greeting
				// is not stored.
				localGreeting
							.setUid(Integer.parseInt(fetchAttachmentUid));

				// An existing greeting of the same type keeps its row id and name, so the update
				// overwrites that row instead of adding a second one.
				if (null != greeting) {

					localGreeting.setRowId(greeting.getRowId());
					localGreeting.setGreetingName(greeting.getGreetingName());
					LOG.debug("Replacing existing Greeting of Name = "
								+ localGreeting.getGreetingName());

					status = localGreetingDb
								.updateGreeting(localGreeting);


					if (status) {
						LOG.debug("Replaced active greeting status is ..:"
									+ localGreetingDb.updateGreeting(localGreeting));

						status = true;
					} else {
						LOG.debug("Unable to replace active greeting");
						status = false;
					}
				} else {

					// The loop over existing greetings only logs each greeting's read and active
					// state; it changes no rows before the save below.
					ArrayList<VoicemailMessage> allGreetings = greetingHandler
								.listGreetings(current_identity);

					SecureLog.info(LOG_TAG, "getAllGreeting() status"
								+ allGreetings);
					if ((null != allGreetings && allGreetings.size() > 0)) {

						SecureLog
									.info(LOG_TAG,
												"Deleted Existed activated greeting_ allGreetings is not null");

						for (int i = 0; i < allGreetings.size(); i++) {

							SecureLog
										.info(LOG_TAG,
													"Deleted Existed activated greeting UID Status"
															+ allGreetings.get(i).isRead()
															+ "Active status of all greetings"
															+ allGreetings.get(i).isActive());

							if (allGreetings.get(i).isRead()) {
								if ((allGreetings.get(i).getType() == 2)) {
									SecureLog
												.info(LOG_TAG,
															"Deleted Existed activated greeting");
								} else {
									SecureLog
												.info(LOG_TAG,
															"Not Deleted Existed activated greeting");
								}
							}
						}
					}

					LOG.debug(" Inserting Greeting of Name = "
								+ localGreeting.getGreetingName());
					LOG.debug(" Inserting Greeting of Name = "
								+ localGreeting.isRead());

					// status takes the save result, so it is true only when the new row was
					// written.
					status = localGreetingDb
								.saveGreeting(localGreeting);


					if (status) {
						LOG.debug("add active greeting local is "
									+ status);
						status = true;
					} else {
						LOG.debug("Unable to add active greeting");
						status = false;
					}

				}

			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	/**
	 * Keeps the two greeting kinds from being active together: when a custom greeting is active,
	 * any active voice greeting is deactivated. Failures are only logged.
	 */
	private void ensureVsInactive(long identityId) {

		try {

			GreetingHandler greetingHandler = new GreetingHandler(
					VvmApp.getContext());
			VoicemailMessage activeGreetingNG = greetingHandler
					.getActiveCustomGreeting(identityId);

			// With no active custom greeting, the voice greeting is left as it is.
			if (null != activeGreetingNG) {
				LOG.debug("Found Active NG in DB, Ensure VS is not active");

				VoicemailMessage activeGreetingVS = greetingHandler
						.getActiveVoiceGreeting(identityId);

				if (null != activeGreetingVS) {

					// Deactivate the VS
					greetingHandler.deactivateGreeting(
							(int) activeGreetingVS.getRowId(), false,
							identityId);

				} else {
					LOG.debug("Did not find any active VS in DB");
				}
			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

	}

	/**
	 * Copies the given file to a new file name in the trash folder.
	 *
	 * @return the path of the copy, or null if copying failed
	 */
	private static String copyFileToTemp(final String path, String source) {
		String returnPath = null;
		try {
			File inputfile = new File(path);
			// Each call gets a new file name in the trash folder, so a copy never overwrites an
			// earlier one.
			returnPath = Utils.createVoicemailFileName(Utils.getInstance().getMailBoxTrash());
			File outputfile = new File(returnPath);
			FileUtils.copyFile(inputfile, outputfile);

		} catch (IOException e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
			// Null tells the caller that the copy failed, even though a name was already created.
			returnPath = null;
		}

		return returnPath;
	}

	/**
	 * This Method deletes the saved message file and its database record
	 *
	 * @param uids
	 *            Message Uid
	 * @param filePath
	 *            message file path
	 *
	 * @return True if Successful elsefalse.
	 */
	private synchronized boolean deleteMessageRecord(String uids,
			String filePath, long current_identity) {

		Boolean result = false;
		MessageStore store;
		try {

			store = new MessageStore(VvmApp.getContext());
			// The file is deleted before the row; a null or empty path skips the file and still
			// deletes the row.
			if (filePath != null && filePath.length() > 0) {
				store.deleteFile(filePath);
			}
			// Only the type 2 row with this uid for the identity is removed. The result is true
			// whenever neither call throws.
			store.deleteType2MessageByUid(uids, current_identity);
			result = true;
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return result;
	}

	/**
	 * This Method deletes the saved message file and its database record
	 *
	 * @param uids
	 *            Message Uid
	 * @param filePath
	 *            message file path
	 * @param type
	 *            Type of message
	 *
	 * @return True if Successful elsefalse.
	 */
	private synchronized boolean updateMessageRecord(String uids,
			String filePath, int type, long current_identity) {

		Boolean result = false;
		MessageStore store;

		try {
			store = new MessageStore(VvmApp.getContext());
			if (filePath != null && filePath.length() > 0) {
				store.deleteFile(filePath);
			}

			// Removes the rows with this uid and the given type; callers pass 6, or the record's
			// own type 5 or 6, after a successful permanent delete on the server.
			store.deleteMessagesByType(uids, type, current_identity);

			result = true;
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return result;
	}

	/**
	 * This Method deletes the saved message file and its database record
	 *
	 * @param uids
	 *            Message id
	 * @param filePath
	 *            message file path
	 *
	 * @return True if Successful elsefalse.
	 */
	private synchronized boolean purgeMessageRecord(String uids,
			String filePath, long current_identity) {

		Boolean result = false;
		MessageStore store;

		try {
			store = new MessageStore(VvmApp.getContext());
			if (filePath != null && filePath.length() > 0) {
				store.deleteFile(filePath);
			}

			// Unlike the two methods above, this one deletes by message id, which is why the trash
			// purge passes getMessageId().
			store.deleteMessageById(uids, current_identity);

			result = true;
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return result;

	}

	/**
	 * Fetches message body for the given uid (download attachment)
	 *
	 * @return the fetched values, or null on failure
	 */
	private synchronized HashMap<String, String> fetchMessageBody(
			String uid, String toFolder, String myFile,
			ImapInterface imapInterface, String accountType) {
		// Returns null when the fetch throws; every caller treats null and an empty map alike as
		// "no body", so neither case updates a row.
		HashMap<String, String> values = null;

		try {
			LOG.debug("Now will fetch the BODY of the message from server");
			values = imapInterface.fetchAttachment(uid, toFolder, myFile,
					accountType);
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return values;

	}

	/**
	 * Maps "Unknown" in any case to the unknown-sender resource, null to the no-sender resource,
	 * and returns any other value unchanged. Example: "unknown" gives the unknown-sender text;
	 * "15551234" comes back as is.
	 */
	private String resolveSenderName(String senderName) {
		String res;
		Context context = VvmApp.getContext();
		if (senderName != null && senderName.equalsIgnoreCase(UNKNOWN_SENDER)) {
			res = context.getString(AppResources.StringRes.unknown_sender);
		} else if (senderName != null) {
			res = senderName;
		} else {
			res = context.getString(AppResources.StringRes.no_sender);
		}
		return res;
	}

	/**
	 * Inserts a message into the inbox table
	 *
	 * @param folderSelected
	 *            folder which was selected
	 * @param m1
	 *            relation base object
	 * @param imapInterface
	 *            imapinterface to connect to server
	 * @return status for the successful insertion of message
	 */
	// CHECKSTYLE:OFF
	private synchronized boolean insertInboxMessage(String folderSelected,
			RelationBase m1, ImapInterface imapInterface, Boolean mImapForInsert, String accountType) {

		// Builds a new inbox row from the server message and adds it. With mImapForInsert true
		// only header values are stored; with false the body is downloaded when the preference
		// allows. Returns true only after addMessage returns.
		LOG.debug("In function insertToInboxTable");
		boolean status = false;
		VvmSettings imp = Utils.getInstance();
		try {

			MessageRecord localRecord = new MessageRecord();
			String myInboxFile = Utils.createVoicemailFileName(imp.getMailBoxInbox());

			localRecord.setCreateTime(Utils.getMillisOrNow(m1.getSentDate()));
			localRecord.setMessageId(m1.getMessageId());
			localRecord.setUid(Integer.parseInt(m1.getUid()));

			FlagType[] flags = m1.getFlags();

			// Each flag overwrites the read state, so the last matching flag wins. Example: [SEEN,
			// UNHEARD] leaves the row unread, and [UNHEARD, FLAGGED] leaves it read. RECENT does
			// not change the row.
			for (int i = 0; i < m1.getFlags().length; i++) {

				if (FlagType.UNHEARD == flags[i]) {
					LOG.debug("Setting flag unheard for UID " + m1.getUid());
					localRecord.setRead(false);
				} else if (FlagType.SEEN == flags[i]) {
					LOG.debug("Setting flag Seen for UID " + m1.getUid());
					localRecord.setRead(true);
				} else if (FlagType.RECENT == flags[i]) {
					LOG.debug("Setting flag recent for UID " + m1.getUid());
				} else if (FlagType.DELETED == flags[i]) {
					LOG.debug("Setting flag deleted for UID " + m1.getUid());
					localRecord.setDeleted(false);
				} else if (FlagType.FLAGGED == flags[i]) {
					LOG.debug("Setting flag deleted for UID " + m1.getUid());
					localRecord.setRead(true);
				}

			}

			// Cleared after the loop, so the stored row is never marked deleted, whatever flags
			// the server sent.
			localRecord.setDeleted(false);

			HashMap<String, String> values = null;

			LOG.debug("Now will fetch the BODY of the message from server");

			if (null == settings) {
				settings = new ResourcePrefs();
			}

			// Only the values "0" and "2" take the download branch; any other value stores
			// placeholder values. A null value would throw and the insert would return false.
			String downloadMessage = settings.getPreferredGreeting();
			LOG.debug("Download Full message in setting is : "
					+ downloadMessage);
			if (downloadMessage.equals("0")
					|| downloadMessage
							.equals("2")) {

				// In header-only mode values stays null, so the body block below is skipped and
				// only the header fields are applied.
				if (mImapForInsert) {
					localRecord.setAttachment(null);
					localRecord.setVmToText(null);
					localRecord.setUrgent(false);
					localRecord.setSensitive(false);
				} else {
					values = fetchMessageBody(m1.getUid(), folderSelected,
							myInboxFile, imapInterface, accountType);
				}

				// The header duration must be numeric; a non-numeric value throws and the whole
				// insert returns false.
				if (m1.getHeader("X-MCPDuration") != null
						&& m1.getHeader("X-MCPDuration").length > 0) {
					localRecord.setDuration(Long.parseLong(m1
							.getHeader("X-MCPDuration")[0]));
					LOG.debug("Duration from header :"
							+ localRecord.getDuration());
				}
				// Boolean.parseBoolean gives true only for "true" in any case, so other header
				// values mean not urgent.
				if (m1.getHeader("Importance") != null
						&& m1.getHeader("Importance").length > 0) {
					localRecord.setUrgent(Boolean.parseBoolean(m1
							.getHeader("Importance")[0]));
					LOG.debug("Importance from header :"
							+ localRecord.isUrgent());
				}
				if (m1.getHeader("IMAP_HEADER_SENSITIVITY") != null &&
						m1.getHeader("IMAP_HEADER_SENSITIVITY").length > 0){
					localRecord.setSensitive(Boolean.parseBoolean(m1
							.getHeader("IMAP_HEADER_SENSITIVITY")[0]));
					LOG.debug("Sensitivity from header :"
							+ localRecord.isSensitive());
						}

				// Body values come after the headers, so a downloaded duration, urgency or
				// sensitivity replaces the header value. Urgency and sensitivity become false when
				// their keys are missing.
				if ((values != null) && (values.size() > 0)) {

					String myInboxMessage = values
							.get("voiceMailPath");

					// Not-playable audio is encrypted in place; the same path is stored either
					// way.
					if (!VoicemailFiles.isPlayable(myInboxMessage)) {
						VoicemailFiles.encryptFile(myInboxMessage);
					}

					localRecord.setAttachment(myInboxMessage);

					VoicemailFiles.logFileSizes(new File(
							myInboxMessage).getParent());

					String voicemailduration = values
							.get("voiceMailDuration");
					if (voicemailduration != null
							&& voicemailduration.length() > 0) {
						localRecord.setDuration(Long
								.parseLong(voicemailduration));
					}

					String txt = null;
					if (values.containsKey("textcontent")) {
						txt = values.get("textcontent");
						LOG.debug("The text in the mail is :  "

								+ localRecord.getVmToText());
					}

					// Without a text part the row gets the no-transcription resource text, so the
					// stored text is never null on this branch.
					if (txt == null) {
						txt = VvmApp.getContext().getString(
								AppResources.StringRes.no_transcription_text);
					}
					localRecord.setVmToText(txt);

					LOG.debug("The text in the mail is :  "
							+ localRecord.getVmToText());

					String urgencyLevel = null;
					if (values.containsKey("VOICEMAILURGENCY")) {
						urgencyLevel = values.get("VOICEMAILURGENCY");
					}

					LOG.debug("TH urgency Level is : " + urgencyLevel);

					localRecord.setUrgent(Boolean.parseBoolean(urgencyLevel));

					String sensitivity = null;
					if (values.containsKey("VOICEMAIL_SENSITIVITY")) {
						sensitivity = values.get("VOICEMAIL_SENSITIVITY");
					}
					LOG.debug("TH sensitivity Level is : " + sensitivity);

					localRecord.setSensitive(Boolean.parseBoolean(sensitivity));
				}
			} else {
				// Body is not downloaded: store placeholder values
				String text;
				// Both branches store the same not-downloaded value as attachment, duration and
				// text.
				if (downloadMessage.equals("3")) {
					Context context = VvmApp.getContext();
					localRecord.setAttachment(context
							.getString(AppResources.StringRes.not_downloaded_value));
					// The not-downloaded resource is parsed with Long.parseLong, so it must hold a
					// number; otherwise the insert throws and returns false.
					localRecord.setDuration(Long.parseLong(VvmApp
							.getContext().getString(
									AppResources.StringRes.not_downloaded_value)));
					text = VvmApp.getContext().getString(
							AppResources.StringRes.not_downloaded_value);
				} else {
					Context context = VvmApp.getContext();
					localRecord.setAttachment(context
							.getString(AppResources.StringRes.not_downloaded_value));
					localRecord.setDuration(Long.parseLong(VvmApp
							.getContext().getString(
									AppResources.StringRes.not_downloaded_value)));
					text = VvmApp.getContext().getString(
							AppResources.StringRes.not_downloaded_value);
				}
				localRecord.setVmToText(text);
			}

			if (m1 != null) {

				String senderName = null;

				// A missing or empty header makes the index throw; the catch falls back to the
				// no-sender text.
				try {
					senderName = resolveSenderName(m1
							.getHeader(FROM_HEADER)[0].toString());
				} catch (Exception e1) {
					SecureLog.error(LOG_TAG, "Exception :" + e1.getMessage());
					senderName = resolveSenderName(null);
				}
				// Only real numbers get the "+" prefix; the two placeholder texts are left as they
				// are.
				if (!TextUtils.equals(senderName, VvmApp.getContext()
						.getString(AppResources.StringRes.no_sender))
						&& !TextUtils
								.equals(senderName, VvmApp.getContext()
										.getString(AppResources.StringRes.unknown_sender))) {
					// Example: "15551234" becomes "+15551234", while numbers that already start
					// with "+" or are emergency numbers stay unchanged.
					if (!senderName.startsWith("+") && !VvmUtil.isEmergencyNumber(senderName)) {
						senderName = "+" + senderName;
					}
				}

				// An empty string is stored when the callback header is absent, so the column is
				// never null on this path.
				String callBackNo = "";
				try {
					callBackNo = m1.getHeader("X-MCPCallbackNumber")[0].toString();
				} catch (Exception e1) {
					LOG.debug("Callback number is not available.");
				}

				localRecord.setCallbackNumber(callBackNo);
				LOG.debug("SenderNumber : " + senderName + " &CallBackNo : "
						+ callBackNo);

				long current_identity = VvmApp.getConfig().getLongPref(accountType);

				localRecord.setIdentity(current_identity);

				// The sender name is used only as a preference key for the contact id, falling
				// back to the identity id; the name itself is not stored on the row.
				long contactId = VvmApp.getConfig()
						.getLongPrefOrDefault(senderName, current_identity);
				localRecord.setRecipientContactId(contactId);

				LOG.debug("InsertStatus inside finally = " + true);
				MessageStore store = new MessageStore(VvmApp.getContext());

				// status becomes true only once addMessage returns; an exception from it leaves
				// the result false.
				store.addMessage(localRecord);
				status = true;
			}

		} catch (Exception e) {

			SecureLog.error(LOG_TAG, "Exception :" + e);
		} finally {

			LOG.debug("InsertStatus before return = " + status);
		}

		return status;
	}

	/**
	 * Inserts a message into the trash table
	 *
	 * @param folderSelected
	 * @param m1
	 * @param imapInterface
	 * @param insertForFirstTime
	 * @return status
	 */
	// CHECKSTYLE:OFF
	private synchronized boolean insertTrashMessage(String folderSelected,
			RelationBase m1, ImapInterface imapInterface,
			Boolean insertForFirstTime, String accountType) {

		boolean status = false;
		LOG.debug("In function insertToTrashTable");
		VvmSettings imp = Utils.getInstance();
		try {

			MessageRecord localRecord = new MessageRecord();
			String MyDeletedMessageFile = Utils.createVoicemailFileName(imp
					.getMailBoxTrash());

			localRecord.setCreateTime(Utils.getMillisOrNow(m1.getSentDate()));
			localRecord.setMessageId(m1.getMessageId());
			localRecord.setUid(Integer.parseInt(m1.getUid()));
			// Type 2 marks the row as a trash message; the trash queries elsewhere in this class
			// select on this type.
			localRecord.setType(2);

			FlagType[] flags = m1.getFlags();

			// Same last-flag-wins rule as for the inbox: each matching flag overwrites the read
			// state.
			for (int i = 0; i < m1.getFlags().length; i++) {

				if (FlagType.UNHEARD == flags[i]) {
					LOG.debug("Setting flag unheard for UID " + m1.getUid());
					localRecord.setRead(false);
				} else if (FlagType.SEEN == flags[i]) {
					LOG.debug("Setting flag Seen for UID " + m1.getUid());
					localRecord.setRead(true);
				} else if (FlagType.RECENT == flags[i]) {
					LOG.debug("Setting flag recent for UID " + m1.getUid());
				} else if (FlagType.DELETED == flags[i]) {
					LOG.debug("Setting flag deleted for UID " + m1.getUid());
					localRecord.setDeleted(false);
				} else if (FlagType.FLAGGED == flags[i]) {
					LOG.debug("Setting flag Seen for UID " + m1.getUid());
					localRecord.setRead(true);
				}

			}

			localRecord.setDeleted(false);
			// Both deletion markers are cleared, so a freshly inserted trash row is never treated
			// as locally deleted by the purge pass.
			localRecord.setLocallyDeleted(false);
			HashMap<String, String> values = null;

			LOG.debug("Now will fetch the BODY of the message from server");

			if (null == settings) {
				settings = new ResourcePrefs();
			}

			String downloadMessage = settings.getPreferredGreeting();
			LOG.debug("Download Full message in setting is : "
					+ downloadMessage);
			if (downloadMessage.equals("0")
					|| downloadMessage
							.equals("2")) {

				// insertForFirstTime true stores header values only and leaves the callback number
				// null until it is set again further down.
				if (insertForFirstTime) {
					localRecord.setAttachment(null);
					localRecord.setVmToText(null);
					localRecord.setUrgent(false);
					localRecord.setSensitive(false);
					localRecord.setCallbackNumber(null);

				} else {
					values = fetchMessageBody(m1.getUid(), folderSelected,
							MyDeletedMessageFile, imapInterface, accountType);
				}

				if (m1.getHeader("X-MCPDuration") != null
						&& m1.getHeader("X-MCPDuration").length > 0) {
					localRecord.setDuration(Long.parseLong(m1
							.getHeader("X-MCPDuration")[0]));

				}
				if (m1.getHeader("Importance") != null
						&& m1.getHeader("Importance").length > 0) {
					localRecord.setUrgent(Boolean.parseBoolean(m1
							.getHeader("Importance")[0]));
				}
				// The PhoneReply header sets a callback number here, but the X-MCPCallbackNumber
				// step at the end replaces it.
				if (m1.getHeader("PhoneReply") != null
						&& m1.getHeader("PhoneReply").length > 0) {
					localRecord.setCallbackNumber(m1
							.getHeader("PhoneReply")[0]);
				}


				if (m1.getHeader("MessageReply") != null) {
					int length = m1.getHeader("MessageReply").length;
				}


					if (m1.getHeader("MessageShareReply") != null) {
						int length = m1.getHeader("MessageShareReply").length;
					}

				if (m1.getHeader("IMAP_HEADER_SENSITIVITY") != null &&
						m1.getHeader("IMAP_HEADER_SENSITIVITY").length > 0){
					localRecord.setSensitive(Boolean.parseBoolean(m1
							.getHeader("IMAP_HEADER_SENSITIVITY")[0]));
						}
				LOG.debug("Duration from header :"
						+ localRecord.getDuration());

				// Body values override the header values. The three reply keys below are applied
				// in order, so the last one wins: with only PHONENUMBERREPLY present the number is
				// cleared again to null by the MESSAGEREPLY step.
				if ((values != null) && (values.size() > 0)) {

					String myDeletedMsgAudioFilePath = values
							.get("voiceMailPath");

					if (!VoicemailFiles.isPlayable(myDeletedMsgAudioFilePath)) {
						VoicemailFiles
								.encryptFile(myDeletedMsgAudioFilePath);
					}

					localRecord
							.setAttachment(myDeletedMsgAudioFilePath);

					String voicemailduration = values
							.get("voiceMailDuration");
					if (voicemailduration != null
							&& voicemailduration.length() > 0) {
						localRecord.setDuration(Long
								.parseLong(voicemailduration));
					}
					String txt = null;

					if (values.containsKey("textcontent")) {
						txt = values.get("textcontent");
						LOG.debug("The text in the mail is :  "

								+ localRecord.getVmToText());
					}

					if (txt == null) {

						Context context = VvmApp.getContext();
						txt = context
								.getString(AppResources.StringRes.no_transcription_text);

					}
					localRecord.setVmToText(txt);

					LOG.debug("The text in the mail is :  "
							+ localRecord.getVmToText());

					String urgencyLevel = null;
					if (values.containsKey("VOICEMAILURGENCY")) {
						urgencyLevel = values.get("VOICEMAILURGENCY");
					}

					LOG.debug("The urgency level is : " + urgencyLevel);

					localRecord.setUrgent(Boolean.parseBoolean(urgencyLevel));

					String phoneReply = null;
					if (values.containsKey("PHONENUMBERREPLY")) {
						phoneReply = values.get("PHONENUMBERREPLY");
					}
					LOG.debug("The urgency level is : " + phoneReply);

					localRecord.setCallbackNumber(phoneReply);

					String messageReply = null;
					if (values.containsKey("MESSAGEREPLY")) {
						messageReply = values.get("MESSAGEREPLY");
					}
					LOG.debug("The urgency level is : " + messageReply);

					localRecord.setCallbackNumber(messageReply);

					String messageShareReply = null;
					if (values
							.containsKey("SHAREMESSAGERREPLY")) {
						messageShareReply = values
								.get("SHAREMESSAGERREPLY");
					}
					LOG.debug("The urgency level is : " + messageShareReply);

					localRecord.setCallbackNumber(messageShareReply);

					String sensitivity = "";
					if (values.containsKey("VOICEMAIL_SENSITIVITY")) {
						sensitivity = values.get("VOICEMAIL_SENSITIVITY");
					}
					LOG.debug("The sensitivity level is : " + sensitivity);

					localRecord
							.setSensitive(Boolean.parseBoolean(sensitivity));

				}

			} else {
				// Body is not downloaded: store placeholder values
				String text;
				// Unlike the inbox insert, neither placeholder branch sets a duration; only the
				// attachment and text get the not-downloaded value.
				if (downloadMessage.equals("3")) {
					Context context = VvmApp.getContext();
					localRecord.setAttachment(context
							.getString(AppResources.StringRes.not_downloaded_value));
					text = VvmApp.getContext().getString(
							AppResources.StringRes.not_downloaded_value);
				} else {
					LOG.debug("not always download, NOT ask before download, not ROAMING_HEADERS_DOWNLOAD");
					Context context = VvmApp.getContext();
					localRecord.setAttachment(context
							.getString(AppResources.StringRes.not_downloaded_value));
					text = VvmApp.getContext().getString(
							AppResources.StringRes.not_downloaded_value);
				}
				localRecord.setVmToText(text);
			}

			String senderName = null;

			// A missing header falls back to the no-sender text; real numbers get a "+" unless
			// they already have one or are emergency numbers.
			try {
				senderName = resolveSenderName(m1
						.getHeader(FROM_HEADER)[0].toString());
			} catch (Exception e1) {
				SecureLog.error(LOG_TAG, "Exception :" + e1.getMessage());
				senderName = resolveSenderName(null);
			}

			if (!TextUtils.equals(senderName, VvmApp.getContext().getString(
							AppResources.StringRes.no_sender))
						&& !TextUtils
								.equals(senderName,
								VvmApp.getContext()
								.getString(AppResources.StringRes.unknown_sender))) 
			{

				if (!senderName.startsWith("+") && !VvmUtil.isEmergencyNumber(senderName))
				{
					senderName = "+" + senderName;
				}

			}

			String callBackNo = "";
			try {
				callBackNo = m1.getHeader("X-MCPCallbackNumber")[0].toString();
			} catch (Exception e1) {
				LOG.debug("Callback number is not available.");
			}

			// This always replaces any callback number set above, with the header value or an
			// empty string.
			localRecord.setCallbackNumber(callBackNo);


			long current_identity = VvmApp.getConfig().getLongPref(accountType);

			localRecord.setIdentity(current_identity);

			// Set before addMessage; if the add throws, the catch resets it to false.
			status = true;

			LOG.debug("InsertStatus inside finally = " + status);
			// As for the inbox, the sender name only selects the contact id preference, with the
			// identity id as the default.
			long contactId = VvmApp.getConfig()
					.getLongPrefOrDefault(senderName, current_identity);
			localRecord.setRecipientContactId(contactId);

			MessageStore store = new MessageStore(VvmApp.getContext());
			store.addMessage(localRecord);

		} catch (Exception e) {
			LOG.debug("Got Exception - " + e);
			SecureLog.error(LOG_TAG, "Exception :" + e);
			status = false;
		}

		LOG.debug("InsertStatus before return = " + status);

		return status;
	}

	/**
	 * Sets a flag on a message of the inbox or trash folder on the server.
	 *
	 * @param messages
	 *            message uid
	 * @param flag
	 *            flag to set
	 * @param folder
	 *            folder of the message
	 * @param value
	 *            flag value
	 * @return true if the flag was set
	 */
   // CHECKSTYLE:ON
	private boolean modifyFlagForMessage(Object messages, FlagType flag, String folder,
			boolean value, int type, String accountType) {

		boolean status = false;

		try {
			ImapInterface imapInterface = createImapClient();
			long current_identity = VvmApp.getConfig().getLongPref(accountType);

			// For the inbox only the server flag is changed; the local row is not updated here.
			if (folder.equals(Utils.getInstance().getMailBoxInbox())) {

				MessageStore store = new MessageStore(VvmApp.getContext());

				status = imapInterface.modifyFlag(folder, messages + "", "",
						flag, value, accountType);

			} else if (folder.equals(Utils.getInstance().getMailBoxTrash())) {

				MessageStore store = new MessageStore(VvmApp.getContext());

				// For the trash the local read state follows the server, and only after the server
				// reports success.
				boolean imapTransaction = imapInterface.modifyFlag(folder,
						messages + "", "", flag, value, accountType);

				if (imapTransaction) {
					store.updateReadType(messages + "", value,
							current_identity);
					status = true;
				}

			} else {
				// Any other folder name gives false without contacting the server.
				LOG.debug("modifyFlagForMessage for folder - " + folder + " is not supported");
			}

		} catch (Exception e) {

			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	/**
	 * This Method is used to broadcast intents
	 *
	 * @param path
	 *            saved file path
	 * @param msgUid
	 *            uid of the message
	 *
	 */
	private void broadcastNoMediaFound(final String path, final int msgUid) {
		// Sends an app-wide broadcast carrying the downloaded file path and uid;
		// fetchAndStoreNewMessage calls it after updating a row.
		Intent intent = new Intent("NoMediaFound");

		intent.putExtra("path", path);
		intent.putExtra("uId", msgUid);

		VvmApp.getContext().sendBroadcast(intent);
	};

	/**
	 * This method is used to connect to the imap server and syncs up Greetings
	 * fields on the database with Mailbox of the Imap server
	 *
	 * @param initialSync
	 *            if true, a local active greeting is deactivated when the
	 *            server has no greetings
	 * @return True if successful false otherwise.
	 */
	public boolean syncGreetingsMailbox(boolean initialSync, String accountType) {

		// Returns true on the paths that finish the sync, including when the server holds no
		// greetings, and false when the fetch returns null or an exception occurs.
		Boolean status = false;

		SecureLog.info(LOG_TAG, "syncGreetingsMailbox");

		Context context = VvmApp.getContext();

		long current_identity = VvmApp.getConfig().getLongPref(accountType);

		SecureLog.info(LOG_TAG, "current_identity is....:" + current_identity);

		ImapInterface imapInterface = createImapClient();

		try {

			VoicemailMessage localActiveGreeting = null;
			VoicemailMessage localActiveSpokenName = null;

			// Local DB object
			GreetingHandler greetingHandler = new GreetingHandler(
					VvmApp.getContext());

			// The local active greetings are read before the server fetch, so the decisions below
			// compare the server's contents with the state before the sync.
			localActiveGreeting = greetingHandler
					.getActiveCustomGreeting(current_identity);

			localActiveSpokenName = greetingHandler
					.getActiveVoiceGreeting(current_identity);

			SecureLog.debug(LOG_TAG, "LocalActiveNG & LocalActiveVS"
						+ localActiveGreeting + "..." + localActiveSpokenName);

			RelationBase serverMessages[] = null;
			serverMessages = imapInterface.fetchMessagesPeek(Utils.getInstance().getMailBoxGreetings(), accountType);

			RelationBase vsMsg = null;
			RelationBase ngMsg = null;
			List<Integer> allUid;

			if (null != serverMessages) {
				if (serverMessages.length > 0) {
					SecureLog
					.debug(LOG_TAG, "total number of messages " + serverMessages.length);
				} else {
					LOG.debug("The number of message on server is 0");
					// With no greetings on the server, an active custom greeting takes precedence;
					// the voice greeting is looked at only when no active custom greeting exists.
					if (localActiveGreeting != null) {
						// Only an initial sync deactivates the local greeting; a later sync only
						// logs and keeps it.
						if (initialSync) {
							greetingHandler.deactivateGreeting(
									(int) localActiveGreeting.getRowId(),
									false, localActiveGreeting.getSenderId());
						} else {


							SecureLog.info(LOG_TAG,"Deleted  local active greeting.............!!!!");
						}
					} else if ((localActiveSpokenName != null)
							&& localActiveSpokenName.isActive()) {

						if (initialSync) {

							greetingHandler.deactivateGreeting(
									(int) localActiveSpokenName.getRowId(),
									false,
									localActiveSpokenName.getSenderId());

						} else {


							SecureLog.info(LOG_TAG,
									"Deleted  local active spokenName.............!!!!");
						}
					}

					return true;
				}

				allUid = new ArrayList<Integer>();
				// The scan stops as soon as both kinds have been found, and a later normal
				// greeting replaces an earlier one until then. Example: [NG1, NG2, VS1] ends with
				// ngMsg = NG2 and vsMsg = VS1.
				for (int x = 0; x < serverMessages.length; x++) {
					if ((vsMsg != null) && (ngMsg != null)) {
						LOG.debug("Found both the active greetings. Break");
						break;
					} else {
						int uid = Integer.parseInt(serverMessages[x].getUid());

						// Messages for which isCnsGreetingOn is false are skipped and never become
						// candidates.
						boolean cnsGreetingOn = imapInterface.isCnsGreetingOn(serverMessages[x]);

						if (cnsGreetingOn == true) {
							String greetingType = null;
							greetingType = imapInterface.getGreetingType(serverMessages[x],
									accountType);

							// The type string is compared with the localized resource strings, so
							// it only matches when the server value equals those resources
							// exactly.
							if ((greetingType != null)) {
								if ((greetingType.equals(context
										.getString(AppResources.StringRes.normal_greeting_type)))) {
									allUid.add(uid);
									ngMsg = serverMessages[x];
								} else if (greetingType.equals(context
										.getString(AppResources.StringRes.voice_signature_type))) {
									vsMsg = serverMessages[x];
								} else {
									LOG.debug("Greeting is neither NG nor VS - "
											+ serverMessages[x]);
								}
							}

						} else {
							continue;
						}
					}
				}

				// A voice greeting found on the server is stored locally; whether the insert fails
				// does not change the method's result.
				if (vsMsg != null) {

					boolean downloadAttachment;
					// downloadAttachment is true only when the server has no normal greeting.
					if (null != ngMsg) {
						downloadAttachment = false;
					} else {
						downloadAttachment = true;
					}

					boolean ret = insertGreeting(vsMsg.getUid(), 1,
							downloadAttachment, imapInterface, accountType);

					if (ret) {
						LOG.debug("Inserted VS");
						SecureLog.info(LOG_TAG, "current_identity is.identity_id...:" + current_identity);
					} else {
						LOG.debug("Unable to insert VS");
					}

				} else {
					LOG.debug("Server does not have active VS. Check if VS was active locally");


					LOG.debug("Check Local Active VoiceSignature is"
							+ localActiveSpokenName);

					// A local voice greeting is deactivated when the server no longer has one,
					// whether or not it is the initial sync.
					if (null != localActiveSpokenName) {
						LOG.debug("Deactivating local VS");
						status = greetingHandler.deactivateGreeting(
								(int) localActiveSpokenName.getRowId(), false,
								localActiveSpokenName.getSenderId());
					}
				}

				// Without a normal greeting on the server, the local one is deactivated and the
				// method returns true whatever the deactivation result.
				if (null == ngMsg) {
					LOG.debug("Server does not have active NG");


					LOG.debug("Check Local Active greeting is" + localActiveGreeting);

					if (null != localActiveGreeting) {
						LOG.debug("Deactivating local NG");
						status = greetingHandler.deactivateGreeting(
								(int) localActiveGreeting.getRowId(), false,
								localActiveGreeting.getSenderId());
					}

					return true;
				}

				SecureLog.info(LOG_TAG, "CurrentGreetingUID"
					+ ngMsg.getUid());
				// The normal greeting is inserted last; both branches below set status to true, so
				// a failed insert still reports success.
				status = insertGreeting(ngMsg.getUid(),
						2, true, imapInterface, accountType);

				if (status) {
					LOG.debug("Inserted NG");
					status = true;

					SecureLog.info(LOG_TAG, "current_identity is.identity_id...:" + current_identity);
				} else {
					LOG.debug("Unable to insert NG");
					status = true;
				}

			} else {
				// A null fetch is the only case in the try block that reports false.
				LOG.debug("Fetch peek operation failed ");
				status = false;
			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
			status = false;
		}

		return status;

	}

	/**
	 * This method is used to connect to the Imap server and syncs up Inbox
	 * fields of database with the Inbox Mailbox of the ImapServer.
	 */
	public boolean syncInboxMailbox(String accountType) {
		boolean status = false;
		LOG.debug("syncInboxMailboxUsingService");

		NetworkState networkState = NetworkState.getInstance();

		if (null == settings) {
			settings = new ResourcePrefs();
		}
		// Syncs on Wi-Fi, or on mobile data only while settings.isGreetingEnabled() is true;
		// otherwise it returns false without contacting the server.
		if (true == networkState.isWifiConnected()
				|| (false == networkState.isWifiConnected()
						&& true == settings.isGreetingEnabled() && (true == networkState
						.isMobileConnected()))) {

			LOG.debug("internet connection available");

			// The result of the header-only inbox sync is passed on unchanged.
			boolean error = syncInboxWithDbImplUsingService(accountType);
			if (error == true) {
				status = true;
			} else {
				status = false;
			}

		} else {
			LOG.debug("Unable to sync due to unavailability of wifi and data connection");
		}

		LOG.debug("isSyncInboxMailboxUsingServiceSuccess: " + status);
		return status;
	}

	/**
	 * This method is used to connect to the Imap server and syncs up Inbox
	 * fields of database with the Inbox Mailbox of the ImapServer.
	 *
	 * @return true if the sync succeeded
	 */
	public boolean syncInboxMailboxAndReport(String accountType) {
		boolean status = false;
		LOG.debug("syncInboxMailboxUsingService");

		NetworkState networkState = NetworkState.getInstance();

		if (null == settings) {
			settings = new ResourcePrefs();
		}
		// Uses the same connectivity gate as syncInboxMailbox but runs the full reconciliation in
		// syncInboxWithDbNew.
		if (true == networkState.isWifiConnected()
				|| (false == networkState.isWifiConnected()
						&& true == settings.isGreetingEnabled() && (true == networkState
						.isMobileConnected()))) {

			LOG.debug("internet connection available");

			// The sync result is returned; without a connection this method returns false.
			status = syncInboxWithDbNew(accountType);

		} else {
			LOG.debug("Unable to sync due to unavailability of wifi and data connection");
		}

		LOG.debug("isSyncInboxMailboxUsingServiceSuccess: " + status);
		return status;
	}

	/**
	 * This method is used to connect to the Imap server and syncs up Inbox
	 * fields of database with the Inbox Mailbox of the ImapServer.
	 */
	public boolean syncInboxWithDbNew(String accountType) {

		// status stays true unless an exception is caught, in which case syncStatus is returned.
		// So without an exception the sync reports success even when a purge fails, and a null
		// fetch also returns true.
		boolean status = true;
		Boolean localFlagStatus = false;

		LOG.debug("syncInboxwithDBUsingServiceNew");
		String inbox = Utils.getInstance().getMailBoxInbox();
		long current_identity = VvmApp.getConfig().getLongPref(accountType);
		long current_identity_int = VvmApp.getConfig().getLongPref(accountType);
		Preferences prefs = VvmApp.getConfig();
		NetworkState state = NetworkState.getInstance();
		UserAccount user = prefs.getUserSettings(accountType);
		ImapInterface imapInterface = createImapClient();

		RelationBase serverMessages[] = imapInterface.fetchMessagesPeek(inbox, accountType);

		ArrayList<String> locallyDeleted = null;
		ArrayList<String> saved = null;
		ArrayList<String> serverArray = new ArrayList<String>();

		MessageStore store = new MessageStore(VvmApp.getContext());

		store.getInboxUids(current_identity);
		// Inbox uids marked as locally deleted; a server message with one of these uids gets the
		// DELETED flag instead of being inserted again.
		locallyDeleted = store
					.getLocallyDeletedUids(2,
					current_identity);
		saved = store.getPendingUids(current_identity);

		if (null != serverMessages) {
			// Result reported if the sync below throws
			boolean syncStatus = true;
			// Example: a non-empty server list sets syncStatus to false, so an exception anywhere
			// after that point makes the method return false.
			try {
				if (serverMessages.length > 0) {
					syncStatus = false;
					SecureLog.debug(LOG_TAG, "total number of messages " + serverMessages.length);

					ArrayList<String> uidsServer = store.getInboxMessageUids(
							current_identity);

					for (int i = 0; i < serverMessages.length; i++) {

						// An expired account off Wi-Fi stops the loop; uids not yet visited are
						// missing from serverArray, so the purge pass below treats them as gone
						// from the server.
						if (null != user && user.isExpired(current_identity_int)
								&& !state.isWifiConnected())
						{
							SecureLog.info(LOG_TAG, "Wifi is not connected");
							break;
						}

						SecureLog.info(LOG_TAG, "Wifi/cellular data is connected");

						serverArray.add(serverMessages[i].getUid());
						// Known uids only get their flags copied; their rows are not fetched or
						// rewritten.
						if (uidsServer.contains(serverMessages[i].getUid()))
						{
							LOG.debug("Message Uid " + serverMessages[i].getUid() + "Already Exixt in DB. Syncing its Flag now");
							syncFlagsToDb(inbox, serverMessages[i], current_identity);

						}
						else 
						{
							LOG.debug("Now will fetch the message Uid " + serverMessages[i] + "From server");

							if (locallyDeleted != null
									&& locallyDeleted.contains(serverMessages[i].getUid())) {

								try {
									localFlagStatus = imapInterface.modifyFlag(Utils
										.getInstance().getMailBoxInbox(), serverMessages[i].getUid(), serverMessages[i].getMessageId()
											.toString(), FlagType.DELETED, true,
												accountType);

									// The local deleted mark is cleared only after the server
									// accepts the DELETED flag, so a failed attempt is retried on
									// the next sync.
									if (localFlagStatus) {
										MessageStore ds = new MessageStore(
												VvmApp.getContext());

										ds.updateLocallyDeletedForUid(serverMessages[i].getUid(), false, current_identity);
									}
								} catch (Exception e) {
									LOG.info("Exception:" + e.getMessage());
								}

							} else if ((saved != null && saved.contains(serverMessages[i]
									.getUid())))
							{
								MessageStore trashInbox = new MessageStore(
									VvmApp.getContext());
								MessageRecord record = trashInbox
										.getMessageByUid(String.valueOf(serverMessages[i].getUid()), current_identity);
								// Pending type 6 records are removed from the server trash folder
								// and type 5 records from the server inbox. The local rows of that
								// type are removed only when the server delete succeeds; other
								// types are left alone.
								if (record.getType() == 6) 
								{
									if (imapInterface.permanentDelete(Utils
										.getInstance().getMailBoxTrash(), serverMessages[i].getUid(),
											accountType)) 
									{
										updateMessageRecord(record.getUid() + "",
												record.getAttachment(), record.getType(), current_identity);
									}
								} 
								else if (record.getType() == 5) 
								{
									if (imapInterface.permanentDelete(Utils
													.getInstance().getMailBoxInbox(), serverMessages[i].getUid(),
											accountType)) 
									{
										updateMessageRecord(record.getUid() + "",
												record.getAttachment(), record.getType(), current_identity);
									}
								}
							}
							else 
							{
								// An unknown message is inserted with a body fetch; a failed
								// insert does not change the result.
								insertInboxMessage(inbox, serverMessages[i], imapInterface, false, accountType);
							}
						}
					}
				}

				// The purge pass runs whenever the fetch returned an array, including an empty
				// one, so an empty server inbox removes every local row that getInboxMessageByUid
				// finds.
				ArrayList<String> inboxDbAll = store.getUidsForIdentity(current_identity);
				if (settings == null) 
				{
					settings = new ResourcePrefs();
				}
				for (int k = 0; k < inboxDbAll.size(); k++) 
				{
					MessageRecord msg = null;
					if (!serverArray.contains(inboxDbAll.get(k))) 
					{
						msg = new MessageStore(VvmApp.getContext())
								.getInboxMessageByUid(inboxDbAll.get(k), current_identity);
						// Each stale row's file and row are deleted; a failure sets syncStatus to
						// false but, with no exception, the method still returns true.
						if (null != msg && !deleteInboxMailFromDbWhileSyncing(msg.getUid() + "", msg.getAttachment(), 0, current_identity)) 
						{
							syncStatus = false;
						}
					}
				}
			} catch (Exception e) 
			{
				status = syncStatus;
				LOG.debug("Exception while syncing inbox: " + e.getMessage());
			}

		}

		LOG.debug("issyncInboxwithDBUsingServiceSuccess: " + status);
		return status;
	}

	/**
	 * This method is used to connect to the Imap server and syncs up Trash
	 * fields on the database with Trash Mailbox of the Imap server.
	 *
	 * @return status
	 */
	public boolean syncTrashMailbox(String accountType){
		boolean status = false;
		LOG.debug("syncTrashwithDbUsingService");
		NetworkState networkState = NetworkState.getInstance();

		if (null == settings) {
			settings = new ResourcePrefs();
		}
		// Same Wi-Fi or mobile-data gate as the inbox sync, followed by the header-only trash
		// insert.
		if (true == networkState.isWifiConnected()
				|| (false == networkState.isWifiConnected()
						&& true == settings.isGreetingEnabled() && (true == networkState
						.isMobileConnected()))) 
		{
			LOG.debug("internet connection available");

			status = syncTrashWithDbImplUsingService(accountType);

		} else {
			LOG.debug("Unable to sync due to unavailability of wifi and data connection");
		}

		LOG.debug("isSyncTrashwithDbUsingServiceSuccess: " + status);
		return status;
	}
	
	/**
	 * This method is used to connect to the Imap server and syncs up Trash
	 * fields on the database with Trash Mailbox of the Imap server.
	 *
	 * @return status
	 */
	public boolean syncTrashMailboxWithDb(String accountType){
		boolean status = false;
		LOG.debug("syncTrashwithDbUsingService");
		NetworkState networkState = NetworkState.getInstance();

		if (null == settings) {
			settings = new ResourcePrefs();
		}
		// Same connectivity gate, but runs the full trash reconciliation that also purges local
		// rows.
		if (true == networkState.isWifiConnected()
				|| (false == networkState.isWifiConnected()
						&& true == settings.isGreetingEnabled() && (true == networkState
						.isMobileConnected()))) 
		{
			LOG.debug("internet connection available");

			status = syncTrashWithDbFull(accountType);

		} else {
			LOG.debug("Unable to sync due to unavailability of wifi and data connection");
		}

		LOG.debug("isSyncTrashwithDbUsingServiceSuccess: " + status);
		return status;
	}

	/**
	 * Downloads the body of every local inbox message and updates its row. Per-message results are
	 * ignored and the method always returns true, including when an expired account off Wi-Fi
	 * stops it early.
	 */
	public boolean syncLocalInboxMessages(String fromAddress) {

		long current_identity = VvmApp.getConfig().getLongPref(fromAddress);

		long current_identity_1 = VvmApp.getConfig().getLongPref(fromAddress);

		Preferences prefs = VvmApp.getConfig();
		NetworkState state = NetworkState.getInstance();
		UserAccount user = prefs.getUserSettings(fromAddress);
		MessageStore store = new MessageStore(VvmApp.getContext());
		ArrayList<String> uids = null;

		uids = store.getInboxMessageUids(current_identity);

		if (uids != null && uids.size() > 0) {

			for (int index = 0; index < uids.size(); index++) {

				// The check runs before each download, so bodies fetched before Wi-Fi was lost
				// stay stored.
				if (null != user && user.isExpired(current_identity_1)
						&& !state.isWifiConnected()) {
					SecureLog.info(LOG_TAG, "Wifi is not connected");
					return true;
				}

				MessageRecord record = store.getInboxMessageByUid(
						uids.get(index), current_identity);

				if (null != record) {

					fetchAndUpdateMessage(record, fromAddress);
				}
			}
		}

		return true;

	}

	/**
	 * Trash counterpart: every local type 2 uid gets its body fetched and stored. It always
	 * returns true, stopping early for an expired account off Wi-Fi.
	 */
	public boolean syncLocalTrashMessages(String fromAddress) {

		MessageStore store = new MessageStore(VvmApp.getContext());
		long current_identity = VvmApp.getConfig().getLongPref(fromAddress);

		Preferences preferences = VvmApp.getConfig();
		NetworkState state = NetworkState.getInstance();
		UserAccount userAccount = preferences.getUserSettings(fromAddress);

		ArrayList<String> trashUids = null;

		trashUids = store.getType2Uids(current_identity);

		if (trashUids != null && trashUids.size() > 0) {

			for (int index = 0; index < trashUids.size(); index++) {

				if (null != userAccount && userAccount.isExpired(current_identity)
						&& !state.isWifiConnected()) 
				{
					SecureLog.info(LOG_TAG, "Wifi is not connected");
					return true;
				}

				SecureLog.info(LOG_TAG, "Wifi/cellular data is connected");

				// If the lookup finds no record, fetchTrashMessageBody throws inside its own try
				// and returns false, and the loop continues with the next uid.
				fetchTrashMessageBody(store.getType2MessageByUid(
						trashUids.get(index), current_identity), fromAddress);
			}
		}

		return true;

	}

	/**
	 * Fetching and storing the new availble message locally
	 *
	 * @param message
	 * @param fromAddress
	 * @return true if the message body was fetched and stored
	 */
	public boolean fetchAndStoreNewMessage(MessageRecord message,
			String fromAddress) {
		boolean status = false;

		try {

			ImapInterface imapInterface = createImapClient();

			String myInboxFile = Utils.createVoicemailFileName(Utils
					.getInstance().getMailBoxInbox());
			long current_identity = VvmApp.getConfig().getLongPref(fromAddress);

			HashMap<String, String> values = null;
			// The body goes into a freshly named inbox file; a null or empty result leaves the row
			// untouched and returns false.
			values = fetchMessageBody(String.valueOf(message.getUid()), Utils
						.getInstance().getMailBoxInbox(), myInboxFile, imapInterface,
					fromAddress);

			if ((values != null) && (values.size() > 0)) {

				MessageRecord localRecord = new MessageRecord();

				localRecord.setUid(message.getUid());

				String myInboxMessage = values
						.get("voiceMailPath");

				// Audio that is not playable is encrypted in place; the stored path is the same
				// either way.
				if (!VoicemailFiles.isPlayable(myInboxMessage)) {
					VoicemailFiles.encryptFile(myInboxMessage);
				}

				localRecord.setAttachment(myInboxMessage);

				String voicemailduration = values
						.get("voiceMailDuration");
				if (voicemailduration != null && voicemailduration.length() > 0) {
					localRecord
							.setDuration(Long.parseLong(voicemailduration));
				}

				String txt = null;
				if (values.containsKey("textcontent")) {
					txt = values.get("textcontent");
					LOG.debug("The text in the mail is :  "
							+ localRecord.getVmToText());
				}

				if (txt == null) {
					Context context = VvmApp.getContext();
					txt = context.getString(AppResources.StringRes.no_transcription_text);
				}
				localRecord.setVmToText(txt);

				LOG.debug("The text in the mail is :  "
						+ localRecord.getVmToText());

				String urgencyLevel = null;
				if (values.containsKey("VOICEMAILURGENCY")) {
					urgencyLevel = values.get("VOICEMAILURGENCY");
				}

				LOG.debug("The urgency level is : " + urgencyLevel);

				localRecord.setUrgent(Boolean.parseBoolean(urgencyLevel));

				String sensitivity = null;
				if (values.containsKey("VOICEMAIL_SENSITIVITY")) {
					sensitivity = values.get("VOICEMAIL_SENSITIVITY");
				}

				LOG.debug("The sensitivity level is : " + sensitivity);

				localRecord.setSensitive(Boolean.parseBoolean(sensitivity));

				MessageStore store = new MessageStore(VvmApp.getContext());

				SecureLog.debug("new local......", "uid:" + localRecord.getUid());

				// Both the attachment and the transcription updates run; status becomes true only
				// if neither throws.
				store.updateAttachment(localRecord, current_identity);
				store.updateTranscription(localRecord, current_identity);

				status = true;


				// The broadcast is sent only after a successful update, with the new file path and
				// the uid.
				broadcastNoMediaFound(localRecord.getAttachment(), localRecord.getUid());

			}
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}
			return status;
	}

	/**
	 * Fetches the body of an inbox message and updates its local record.
	 *
	 * @param message
	 * @param fromAddress
	 * @return true if the message was updated
	 */
	public boolean fetchAndUpdateMessage(MessageRecord message,
			String fromAddress) {
		// Like fetchAndStoreNewMessage, but only updateTranscription is called, the read state is
		// copied from the given record, and urgency and sensitivity are not read from the body.
		boolean status = false;

		try {

			ImapInterface imapInterface = createImapClient();
			String myInboxFile = Utils.createVoicemailFileName(Utils
					.getInstance().getMailBoxInbox());
			HashMap<String, String> values = null;

			values = fetchMessageBody("" + message.getUid(), Utils
					.getInstance().getMailBoxInbox(), myInboxFile, imapInterface, fromAddress);

			if ((values != null) && (values.size() > 0)) {

				MessageRecord localRecord = new MessageRecord();

				localRecord.setUid(message.getUid());

				String myInboxMessage = values
						.get("voiceMailPath");
				if (!VoicemailFiles.isPlayable(myInboxMessage)) {
					VoicemailFiles.encryptFile(myInboxMessage);
				}
				localRecord.setAttachment(myInboxMessage);

				String voicemailduration = values
						.get("voiceMailDuration");
				// A duration that does not parse is ignored here, so the update still goes ahead;
				// the other fetch methods fail instead.
				try {
					if (voicemailduration != null
							&& voicemailduration.length() > 0) {
						localRecord.setDuration(Long
								.parseLong(voicemailduration));
					}
				} catch (NumberFormatException e) {
					// ignore
				}
				String txt = null;
				if (values.containsKey("textcontent")) {
					txt = values.get("textcontent");
					LOG.debug("The text in the mail is :  "
							+ localRecord.getVmToText());
				}

				if (txt == null) {
					Context context = VvmApp.getContext();
					txt = context.getString(AppResources.StringRes.no_transcription_text);
				}

				localRecord.setVmToText(txt);

				LOG.debug("The text in the mail is :  "
						+ localRecord.getVmToText());

				// The read state comes from the caller's record, so refreshing the body does not
				// change whether the message counts as heard.
				localRecord.setRead(message.isRead());

				MessageStore store = new MessageStore(VvmApp.getContext());
				long current_identity = VvmApp.getConfig().getLongPref(fromAddress);
				localRecord.setIdentity(current_identity);
				store.updateTranscription(localRecord, current_identity);
				status = true;


			}
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	/**
	 * Returns "OK" when the network is available, even if no body came back, "NO_NETWORK" when it
	 * is not, and an empty string when an exception occurs. The body is fetched from the trash
	 * folder into a new trash file.
	 */
	public String refreshMessageBody(MessageRecord message,
			String fromAddress) {

		String mMessageStatus = "";

		try {

			ImapInterface imapInterface = createImapClient();
			String myDeletedMsgFile = Utils
			.createVoicemailFileName(Utils.getInstance()
					.getMailBoxTrash());

			long current_identity = VvmApp.getConfig().getLongPref(
					fromAddress);

			boolean isNetworkAvailable = Utils.isNetworkAvailable();

			mMessageStatus = "OK";

			// Without a network nothing is fetched and the local row stays as it is.
			if (isNetworkAvailable) {

				HashMap<String, String> values = null;

				values = fetchMessageBody(String.valueOf(message.getUid()),
						Utils.getInstance().getMailBoxTrash(), myDeletedMsgFile,
						imapInterface, fromAddress);

				if ((values != null) && (values.size() > 0)) {

					MessageRecord localRecord = new MessageRecord();

					localRecord.setUid(message.getUid());
					localRecord.setReplied(message.isReplied());

					String myDeletedMsg = values
							.get("voiceMailPath");

					if (!VoicemailFiles.isPlayable(myDeletedMsg)) {
						VoicemailFiles.encryptFile(myDeletedMsg);
					}

					localRecord.setAttachment(myDeletedMsg);
					String voicemailduration = values
							.get("voiceMailDuration");
					if (voicemailduration != null
							&& voicemailduration.length() > 0) {
						localRecord.setDuration(Long
								.parseLong(voicemailduration));
					}
					String txt = null;
					if (values.containsKey("textcontent")) {
						txt = values.get("textcontent");
						LOG.debug("The text in the mail is :  "
								+ localRecord.getVmToText());
					}

					if (txt == null) {

						Context context = VvmApp.getContext();
						txt = context.getString(AppResources.StringRes.no_transcription_text);
					}

					localRecord.setVmToText(txt);

					String urgencyLevel = null;
					if (values.containsKey("VOICEMAILURGENCY")) {
						urgencyLevel = values.get("VOICEMAILURGENCY");
					}

					LOG.debug("The urgency level is : " + urgencyLevel);

					localRecord.setUrgent(Boolean.parseBoolean(urgencyLevel));

					String phoneReply = null;
					if (values.containsKey("PHONENUMBERREPLY")) {
						phoneReply = values.get("PHONENUMBERREPLY");
					}

					LOG.debug("The urgency level is : " + phoneReply);

					localRecord.setCallbackNumber(phoneReply);

					String messageReply = null;
					if (values.containsKey("MESSAGEREPLY")) {
						messageReply = values.get("MESSAGEREPLY");
					}

					LOG.debug("The urgency level is : " + messageReply);

					localRecord.setCallbackNumber(messageReply);

					String messageShareReply = null;
					if (values.containsKey("SHAREMESSAGERREPLY")) {
						messageShareReply = values
								.get("SHAREMESSAGERREPLY");
					}

					LOG.debug("The urgency level is : " + messageShareReply);

					// The three reply keys are applied in order, so the last one wins. Example: a
					// body with PHONENUMBERREPLY but no SHAREMESSAGERREPLY ends with a null
					// callback number.
					localRecord.setCallbackNumber(messageShareReply);

					String sensitivity = null;

					if (values.containsKey("VOICEMAIL_SENSITIVITY")) {
						sensitivity = values.get("VOICEMAIL_SENSITIVITY");
					}

					LOG.debug("The sensitivity level is : " + sensitivity);

					localRecord
							.setSensitive(Boolean.parseBoolean(sensitivity));

					localRecord.setRead(message.isRead());

					MessageStore store = new MessageStore(
							VvmApp.getContext());

					store.updateAttachment(localRecord, current_identity);
				}

			} else {
				mMessageStatus = "NO_NETWORK";
			}
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
			// The empty string separates a failure from the "OK" and "NO_NETWORK" results.
			mMessageStatus = "";
		}

			return mMessageStatus;

	}

	/**
	 * Downloads a trash message body and updates the type 2 row for its uid. Returns true only
	 * when the body was fetched and the row update returned without throwing.
	 */
	public boolean fetchTrashMessageBody(MessageRecord message,
			String fromAddress) {
			boolean status = false;

		try {
			ImapInterface imapInterface = createImapClient();
			String myInboxFile = Utils.createVoicemailFileName(Utils
					.getInstance().getMailBoxTrash());
			HashMap<String, String> values = null;

			values = fetchMessageBody(String.valueOf(message.getUid()), Utils
					.getInstance().getMailBoxTrash(), myInboxFile, imapInterface, fromAddress);

			if ((values != null) && (values.size() > 0)) {

				MessageRecord localRecord = new MessageRecord();

				localRecord.setUid(message.getUid());

				String myInboxMessage = values
						.get("voiceMailPath");

				if (!VoicemailFiles.isPlayable(myInboxMessage)) {
					VoicemailFiles.encryptFile(myInboxMessage);
				}

				localRecord.setAttachment(myInboxMessage);
				localRecord.setType(2);
				// The duration is required here: a missing or non-numeric voiceMailDuration
				// throws, and the catch returns false without updating the row.
				localRecord.setDuration(Long.parseLong(values
						.get("voiceMailDuration")));

				String txt = null;
				if (values.containsKey("textcontent")) {
					txt = values.get("textcontent");
					LOG.debug("The text in the mail is :  "
							+ localRecord.getVmToText());
				}

				if (txt == null) {
					Context context = VvmApp.getContext();
					txt = context.getString(AppResources.StringRes.no_transcription_text);
				}
				localRecord.setVmToText(txt);

				String urgencyLevel = null;
				if (values.containsKey("VOICEMAILURGENCY")) {
					urgencyLevel = values.get("VOICEMAILURGENCY");
				}

				LOG.debug("The urgency level is : " + urgencyLevel);

				localRecord.setUrgent(Boolean.parseBoolean(urgencyLevel));

				String phoneReply = null;
				if (values.containsKey("PHONENUMBERREPLY")) {
					phoneReply = values.get("PHONENUMBERREPLY");
				}

				LOG.debug("The urgency level is : " + phoneReply);

				localRecord.setCallbackNumber(phoneReply);

				String messageReply = null;
				if (values.containsKey("MESSAGEREPLY")) {
					messageReply = values.get("MESSAGEREPLY");
				}

				LOG.debug("The urgency level is : " + messageReply);

				localRecord.setCallbackNumber(messageReply);

				String messageShareReply = null;
				if (values.containsKey("SHAREMESSAGERREPLY")) {
					messageShareReply = values
							.get("SHAREMESSAGERREPLY");
				}

				LOG.debug("The urgency level is : " + messageShareReply);

				localRecord.setCallbackNumber(messageShareReply);

				String sensitivity = null;

				if (values.containsKey("VOICEMAIL_SENSITIVITY")) {
					sensitivity = values.get("VOICEMAIL_SENSITIVITY");
				}

				LOG.debug("The sensitivity level is : " + sensitivity);

				localRecord.setSensitive(Boolean.parseBoolean(sensitivity));

				long current_identity = VvmApp.getConfig().getLongPref(fromAddress);
				localRecord.setIdentity(current_identity);
				LOG.debug("The text in the mail is :  "+ localRecord.getVmToText());

				MessageStore store = new MessageStore(VvmApp.getContext());

				// The type is set to 2 above so that updateAttachmentForType targets the trash row
				// for this uid.
				store.updateAttachmentForType(localRecord, current_identity);
				status = true;
			}
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	/**
	 * Updates the text of a locally stored message.
	 *
	 * @param uid
	 * @param type
	 * @param fromAddress
	 * @param text
	 */
	public void saveLocalMessage(int uid, int type, String fromAddress,
			String text) {

		// Only uid, type and text are set; the transcription update uses them together with the
		// identity stored for fromAddress, and its result is only logged.
		MessageRecord message = new MessageRecord();
		message.setUid(uid);
		message.setType(type);
		message.setVmToText(text);

		LOG.debug("The text in the mail is :  " + message.getVmToText());

		MessageStore store = new MessageStore(VvmApp.getContext());


		SecureLog.debug("new local......", "uid:" + message.getUid());

		SecureLog.debug("updated", "uid:" + store.updateTranscription(message,
				VvmApp.getConfig().getLongPref(fromAddress)));

	}

	// CHECKSTYLE:OFF
	public boolean uploadGreeting(VoicemailMessage newGreeting,
			String accountType) {
		boolean status = false;
		Context context = VvmApp.getContext();

		try {

			// The greeting's attachment path must be set; a null path throws here and the upload
			// returns false.
			File myGreetingFile = new File(newGreeting.getAttachment());
			GreetingHandler greetingHandler = new GreetingHandler(
					VvmApp.getContext());
			ImapInterface imp = createImapClient();

			// Type 1 is uploaded with the voice-signature label; every other type is uploaded as a
			// normal greeting. The local steps below run only after the upload succeeds.
			if (status = imp.uploadVoiceGreeting(Utils.getInstance()
				.getMailBoxGreetings(), myGreetingFile,
					((newGreeting.getType() == 1) ? context
							.getString(AppResources.StringRes.voice_signature_type) : context
							.getString(AppResources.StringRes.normal_greeting_type)), accountType))
			{
				// The deactivation with row 0 and true runs before the new row's status update,
				// and ensureVsInactive runs last so that an active custom greeting never leaves a
				// voice greeting active.
				greetingHandler.deactivateGreeting(0, true, newGreeting.getSenderId());

				greetingHandler.updateGreetingStatus(
						(int) newGreeting.getRowId(), newGreeting.getSenderId());

				ensureVsInactive(newGreeting.getSenderId());
			}

		} catch (Exception e) 
		{
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	/**
	 * This Method is used to establish connection with the server
	 *
	 * @return true if connected successfully
	 */
	public boolean deleteOnServer(String accountType) {
		boolean status = false;

		try {
			ImapInterface imp = createImapClient();

			// Returns the result of ImapInterface.testConnection for the account; no messages are
			// changed, and an exception gives false.
			status = imp.testConnection(accountType);
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;

	}

	/**
	 * Removes the server's greetings of the same type and, only when that succeeds, deactivates
	 * the given local row. Types other than 1 and 2 leave status false and nothing is changed.
	 */
	public boolean setGreetingActive(final VoicemailMessage downloadGreeting,
									 String accountType) {
	
		boolean status = false;
		GreetingHandler greetingHandler = new GreetingHandler(
				VvmApp.getContext());

		try {
			ImapInterface imapInterface = createImapClient();
			status = false;

			if (downloadGreeting.getType() == 1) {
				//Delete existing VS
				status = imapInterface.deleteVoiceSignatures(accountType);
			}
			if (downloadGreeting.getType() == 2) {
				//Delete existing NG
				status = imapInterface.deleteNormalGreetings(accountType);
			}

			// The returned value is the deactivation result, so a successful server delete can
			// still report false.
			if (true == status) {
				status = greetingHandler.deactivateGreeting(
						(int) downloadGreeting.getRowId(), false,
						downloadGreeting.getSenderId());
			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;

	}

	/**
	 * This Method marks the inbox record as locally deleted
	 *
	 * @param uid
	 *            Message Uid
	 *
	 * @return True if Successful else false.
	 */
	public synchronized boolean deleteInboxMailFromDb(Object uid, int type, long current_identity) {
		LOG.debug("In function deleteInboxMailFromDB");
		Boolean success = false;
		MessageStore store;
		try 
		{
			store = new MessageStore(VvmApp.getContext());
			// Only marks the row as locally deleted; the row and its file stay until a sync
			// removes them.
			store.updateLocallyDeletedForType("" + uid, true, type, current_identity);
			success = true;
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return success;
	}

	/**
	 * This Method deletes the inbox record
	 *
	 * @param uid
	 *            Message Uid
	 *
	 * @return True if Successful else false.
	 */
	public synchronized boolean deleteInboxMailFromDbWhileSyncing(String uid,
			String filePath, int type,long current_identity) {
		LOG.debug("In function deleteInboxMailFromDBWhileSyncing");
		Boolean success = false;
		MessageStore store;
		try {

			store = new MessageStore(VvmApp.getContext());

			// A null or empty path skips the file delete but still deletes the row by uid.
			if (filePath != null && filePath.length() > 0) {
				store.deleteFile(filePath);
			}
			store.deleteMessageByUid(uid, current_identity);

			success = true;
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return success;
	}

	/**
	 * Sets the DELETED flag on the server inbox only; the local row is not touched. Without a
	 * network it returns false without trying.
	 */
	public boolean deleteInboxMessageInstantly(Object messages, String uid, int type, String accountType) {
		LOG.debug("deleteInboxMessagesInstantlyUsingService start");

		boolean status = false;
		try {
			ImapInterface imapInterface = createImapClient();
			if (Utils.isNetworkAvailable()) {
				status = imapInterface.modifyFlag( Utils.getInstance().getMailBoxInbox(), 
						messages + "", uid, FlagType.DELETED, true, accountType);

				if (!status) {
					LOG.debug("delete from server failed.");
				} else {
					status = true;
				}

			}
		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		LOG.debug("deleteInboxMessagesInstantlyUsingService end.");
		return status;

	}

	/**
	 * Marks an inbox message as deleted locally and on the server.
	 *
	 * @param messages
	 * @param uid
	 * @param value
	 * @param type
	 * @return status
	 */
	public boolean deleteInboxMessages(Object messages, String uid,
			boolean value, int type, String accountType) {
		LOG.debug("deleteInboxMessagesUsingService");

		boolean status = false;
		long current_identity = VvmApp.getConfig().getLongPref(accountType);

		try {

			ImapInterface imapInterface = createImapClient();

			// The local mark comes first; when it fails the server is never contacted and false is
			// returned.
			status = deleteInboxMailFromDb(messages, type, current_identity);

			if (status) {

				// Preferences are reset and the flag-update broadcast is sent before the server
				// call, so listeners are told even if the server flag fails afterwards.
				VvmApp.getConfig().resetPreferences();
				Intent intent = new Intent("com.sydera.BROADCAST_ACTION_FOR_FLAG_UPDATE");
				VvmApp.getContext().sendBroadcast(intent);

				// The result is the server outcome; a server failure does not undo the local
				// deleted mark.
				status = imapInterface.modifyFlag(Utils.getInstance().getMailBoxInbox(),
						messages + "", uid, FlagType.DELETED, true, accountType);
				if (status) {
					status = true;
				}

			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;

	}

	/**
	 * Deletes the messages of the saved folder.
	 *
	 * @param messages
	 * @param flag
	 * @param folder
	 * @param value
	 * @return status
	 */
	public boolean deleteSavedMessages(Object messages, FlagType flag, String folder,
			boolean value, String accountType) {

		boolean status = false;
		List<Object> objectList;
		boolean allDeleted = true;
		try {

			// Only the "Saved" folder is handled; for any other name nothing is deleted and true
			// is returned, because allDeleted starts true.
			if (folder.equals("Saved")) {

				objectList = (List) messages;
				for (int i = 0; i < objectList.size(); i++) {
					// Records of any type except 2 go through the inbox delete, with an empty
					// message id and type 0; type 2 records go through the trash delete. Other
					// objects are skipped.
					if (MessageRecord.class.isInstance(objectList.get(i))
							&& ((MessageRecord) objectList.get(i)).getType() != 2) {

						List<MessageRecord> msgList = new ArrayList<MessageRecord>();

						msgList.add((MessageRecord) objectList.get(i));
						// The call comes before && allDeleted so that it still runs after an
						// earlier failure.
						allDeleted = deleteInboxMessages(msgList.get(0).getUid(), "", false, 0, accountType) && allDeleted;
					}

					else if (MessageRecord.class.isInstance(objectList.get(i))) {

						List<MessageRecord> msgList = new ArrayList<MessageRecord>();
						msgList.add((MessageRecord) objectList.get(i));
						// deleteTrashMessages always returns true, so trash items never make the
						// result false.
						allDeleted = deleteTrashMessages(msgList.get(0).getUid(), accountType) && allDeleted;
					} else {
						LOG.debug("Neither inbox nor trash type - "
								+ objectList.get(i).getClass());
					}
				}
			}

			status = allDeleted;

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;

	}

	/**
	 * Deletes a trash message on the server and locally.
	 *
	 * @param uid
	 * @return status
	 */
	public boolean  deleteTrashMessages(Object uid, String accountType) {
		LOG.debug("In function deleteTrashMessagesUsingService");
		boolean status = false;

		long current_identity = VvmApp.getConfig().getLongPref(accountType);

		try
		{
			ImapInterface imp = createImapClient();
			MessageStore store = new MessageStore(VvmApp.getContext());
			int newType = 6;
			// A missing type 2 record makes the next line throw; the catch logs it and the method
			// still returns true.
			MessageRecord record = store.getType2MessageByUid(uid + "",
					current_identity);
			LOG.debug("Locally_deleted Value: " + record.isLocallyDeleted());

			// A locally deleted record moves to type 5 and any other to type 6 before the server
			// delete. The type stays changed even when the server delete fails.
			if (record.isLocallyDeleted()) 
			{
				new GreetingDatabase(VvmApp.getContext()).updateGreetingType(
						String.valueOf(uid), 5, current_identity);

				newType = 5;
			} 
			else 
			{

				new GreetingDatabase(VvmApp.getContext()).updateGreetingType(
						String.valueOf(uid), 6, current_identity);
			}
			status = imp.permanentDelete(
					Utils.getInstance().getMailBoxTrash(), uid + "", accountType);

			if (status) {
				// After a successful server delete, the record of the new type is looked up and
				// its file and type 2 row are removed; when no record is found, it returns true at
				// once.
				if (newType == 5) {

					MessageRecord msg = store.getMessageByUidType5(
							String.valueOf(uid), current_identity);

					if (msg == null) {
						return true;
					}

					deleteMessageRecord(String.valueOf(msg.getUid()),
							msg.getAttachment(), current_identity);

				} else if (newType == 6) {

					MessageRecord msg = store.getMessageByUidType6(
							String.valueOf(uid), current_identity);
					if (msg == null) {
						return true;
					}

					deleteMessageRecord(String.valueOf(msg.getUid()), msg.getAttachment(),
							current_identity);

				} else {
					return true;
				}
			}

		} 
		catch (Exception e) 
		{
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		// Every path returns true, so callers cannot detect a failed delete from the result.
		return true;
	}

	// CHECKSTYLE:OFF

	public ImapInterface createImapClient() {
		// Each call returns a new client bound to the application context; one operation may pass
		// its client on to helpers, but separate operations never share one.
		return new ImapInterface(VvmApp.getContext());
	}

	/**
	 * Sets a flag on messages of the inbox, trash or saved folder.
	 *
	 * @param messages
	 * @param flag
	 * @param folder
	 * @param value
	 * @return status
	 */
	public boolean modifyFlagForFolder(Object messages, FlagType flag,
			String folder, boolean value, int type, String accountType) {

		boolean status = false;
		List<Object> msgList;
		try {

			// Inbox and trash names go straight to modifyFlagForMessage with the given object as
			// the uid.
			if (folder.equals(Utils.getInstance().getMailBoxInbox())
					|| folder
							.equals(Utils.getInstance().getMailBoxTrash())) {
				status = modifyFlagForMessage(messages, flag, folder, value,
						type, accountType);
			} else
				if (folder.equals("Saved")) {

				// For "Saved", messages must be a List; each record is sent to the inbox unless it
				// is type 2, which goes to the trash folder.
				msgList = (List) messages;
				for (int i = 0; i < msgList.size(); i++) {

					if (MessageRecord.class.isInstance(msgList.get(i))
							&& ((MessageRecord) msgList.get(i)).getType() != 2) {
						folder = Utils.getInstance().getMailBoxInbox();
					} else if (MessageRecord.class.isInstance(msgList
							.get(i))) {
						folder = Utils.getInstance().getMailBoxTrash();
					} else {
						LOG.debug("Neither inbox nor trash type - "
								+ msgList.get(i).getClass());
						continue;
					}

					// status keeps only the last record's result. Example: an inbox success
					// followed by a trash failure gives false, and the reverse order gives true.
					status = modifyFlagForMessage(((MessageRecord) msgList.get(i)).getUid(), flag, folder,
							value, type, accountType);
				}
			} else {
				LOG.debug("Neither inbox nor trash nor saved type to modifyFlag");
			}

		} catch (Exception e)
		{
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

		return status;
	}

	// CHECKSTYLE:ON

	/**
	 * Restores a trash message on the server.
	 *
	 * @param messages
	 * @param uid
	 * @return always true
	 */
	public boolean restoreTrashMessages(Object messages, String uid, String accountType) 
	{
		LOG.debug("In function restoreTrashMessagesyUsingService");

		try 
		{

			ImapInterface imapInterface = createImapClient();

			// Without a network nothing is sent to the server, and true is still returned.
			if (Utils.isNetworkAvailable())
			{

				MessageStore store = new MessageStore(VvmApp.getContext());
				imapInterface.deleteMessage(
						Utils.getInstance().getMailBoxTrash(), messages + "", uid, true, accountType);
			}
		} catch (Exception e) {

			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());

		}

		// Always true, whether or not the server call ran or succeeded.
		return true;

	}

	/**
	 * Syncs the inbox and then the trash mailbox.
	 *
	 * @return true if both syncs succeeded
	 */
	public boolean syncAllMailboxes(String accountType) {
		LOG.debug("In function syncAllMailboxesUsingService");

		boolean status = false;
		try 
		{

			// The && stops early: when the inbox sync fails, the trash reconciliation does not run
			// and false is returned.
			if (syncInboxMailboxAndReport(accountType)
					&& syncTrashMailboxWithDb(accountType)) 
			{
				status = true;
			}

		} 
		catch (Exception e)
		{

			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());

		}

		return status;
	}

	/**
	 * This Method syncs the flags of a server message to the database
	 *
	 * @param folder
	 *            folder of the message
	 * @param update
	 *            message from the server
	 *
	 */
	public void syncFlagsToDb(String folder, RelationBase update,long current_identity) 
	{
		LOG.debug("In function syncFlagsToDB");
		try 
		{

			// The flags array is read once here; later setFlag calls on update do not change the
			// loop below.
			FlagType[] flags = update.getFlags();
			MessageStore store;

			if (folder != null)
			{

				if (Utils.getInstance().getMailBoxInbox().equals(folder))
				{
					// Inbox

					store = new MessageStore(VvmApp.getContext());

					// An empty flag list gets UNHEARD set on the server message object, but the
					// loop below runs zero times, so the local row's read state is not changed.
					if (flags.length == 0) 
					{
						update.setFlag(FlagType.UNHEARD, true);

						LOG.debug("   after updating flags in Inbox: "
								+ update.getFlags().length);
					}

					// Each flag writes the read state in turn, so the last write wins. Example:
					// [SEEN, UNHEARD] writes read and then unread, leaving the row unread.
					for (int i = 0; i < flags.length; i++)
					{

						if (FlagType.UNHEARD == flags[i]) 
						{
							store.updateReadInbox(update.getUid(),false, current_identity);
						}
						else if (FlagType.SEEN == flags[i])
						{
							store.updateReadInbox(update.getUid(),true, current_identity);
						}
						else if (FlagType.RECENT == flags[i])
						{
							continue;
						}
						else if (FlagType.FLAGGED == flags[i]) 
						{
							// FLAGGED first marks the row unread, then marks it read again if SEEN
							// appears anywhere in the array, so [FLAGGED, SEEN] ends read.
							store.updateReadInbox(update.getUid(),false, current_identity);
							for (int j = 0; j < flags.length; j++) 
							{
								if (FlagType.SEEN == flags[j]) 
								{
									store.updateReadInbox(update.getUid(),true, current_identity);
								}
							}
						}
						else
						{
							LOG.debug("Flags for message uid " + update.getUid()+ "Is upto date .Nothing to sync");
						}
						}
			}

				// Not Inbox, Sync flags
				else {

					LOG.debug("Not Inbox, sync Flags");

					SecureLog.debug("TAG", "not Inbox");

					// Outside the inbox nothing is written to the database; only an empty flag
					// list on a folder named "Trash" (in any case) gets FLAGGED and UNHEARD set on
					// the message object.
					if (flags.length == 0)
					{

						if (folder.equalsIgnoreCase("Trash")) 
						{
							FlagType[] trashFlags = new FlagType[2];

							trashFlags[0] = FlagType.FLAGGED;
							trashFlags[1] = FlagType.UNHEARD;
							update.setFlags(trashFlags, false);
						}
						SecureLog.debug("TAG",
								"   after updating flags in Trash: "
										+ update.getFlags().length);
					}
				}
			}

		} catch (Exception e) {
			SecureLog.error(LOG_TAG, "Exception :" + e.getMessage());
		}

	}

}
