/*
 * Gives an Android voicemail client one IMAP session per instance, for listing folders, fetching
 * message headers and bodies, saving audio and text parts, changing flags, moving messages between
 * inbox and trash, and building greeting messages. Every server call goes through getStore, which
 * on first use (or after a failed attempt) runs connect to read the saved UserAccount and
 * Preferences, build an ImapServerConfig and open the MailStore. Most failures are caught inside
 * each method, printed, and reported to the rest of the app as broadcast Intents rather than
 * thrown. The inbox, greetings and trash mailbox names are shared through the Utils singleton;
 * initMailboxes fills them from the server's folder list, and the delete, move and greeting
 * methods read them back. Inbox/trash moves copy the message, re-read the target folder to learn
 * its new UID, update the local MessageStore record, then flag the original deleted.
 */
package com.sydera.myids_vvm.imap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.sydera.myids_vvm.sms.Utils;

import email.core.Email;
import app.mail.client.api.AttachmentSource;
import app.mail.client.api.BodyPart;
import app.mail.client.api.FetchProfile;
import app.mail.client.api.FlagType;
import app.mail.client.api.ImportTracker;
import app.mail.client.api.MailFolder;
import app.mail.client.api.MailFolder.OpenMode;
import app.mail.client.api.MailStore;
import app.mail.client.api.Multipart;
import app.mail.client.api.RelationBase;
import app.mail.client.api.mime.MimeBodyPart;
import app.mail.client.api.mime.MimeMultipart;
import app.mail.client.api.store.SessionFactory;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.audio.VvmSettings;
import app.transcript.SpeechEncoder;
import app.transcript.SpeechRequest;
import app.transcript.SpeechAlternative;
import app.transcript.SpeechResponse;
import app.transcript.SpeechResult;
import app.voicemail.MessageStore;
import app.voicemail.VvmLogger;
import com.sydera.multilineforintune.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class is to create interface to fetch data from IMAP server.
 * 
 * Connects to IMAP server and does operations like fetch metadata, greetings,
 * attachment, uploading and deleting of greetings from IMAP server.
 *
 */
public class ImapInterface{
	
	/**
	 * Used for resource strings and broadcasts, and passed to SessionFactory.openStore and
	 * Email.setTempDirectory.
	 */
	private Context context;

	private final static VvmLogger                  log = VvmLogger.forClass(ImapInterface.class);
	
	/**
	 * Opened by connect and then reused for every call on this instance; stays null while connect
	 * fails or finds a null username or password.
	 */
	private MailStore 						store;
	/**
	 * Public, static tag shared by all SecureLog calls in this class.
	 */
	public static String 					tag 	  					= "Account_Registration";
	/**
	 * Header names read from fetched messages: importance and sensitivity go into the
	 * fetchAttachment map, the two duration headers are tried in order by saveAudioPart, and the
	 * greeting type header drives getGreetingType.
	 */
	private final String 					importanceHeader 			= "Importance";
	private final String 					sensitivityHeader 			= "Sensitivity";
	private final String 					contentDurationHeader 		= "Content-Duration";
	private final String 					appleDurationHeader 		= "X-AppleVM-Duration";
	private final String 					greetingTypeHeader 			= "X-CNS-Greeting-Type";
	
	
	/**
	 * Created on the first connect call if still null.
	 */
	private VvmSettings                           helper          	= null;
	/**
	 * Rebuilt on each connect that finds a non-null username and password; its toUrl() is what
	 * SessionFactory.openStore receives.
	 */
	private ImapServerConfig                      config				= null;

	/**
	 * Does not touch the network; the first getStore call triggers the connection.
	 */
	public ImapInterface(Context context) {
		this.context = context;
	}
	/**
	 * @param errorMsg to be communicated
	 */
	private void broadcastError(String errorMsg) {
		// The message travels under the "ERROR_MESSAGE" extra with action
		// Utils.appendFailedMessage; fetch, header, upload and append errors all share this one
		// action and differ only in text.
		Intent intent = new Intent();
		intent.putExtra("ERROR_MESSAGE", errorMsg);
		intent.setAction(Utils.appendFailedMessage);
		context.sendBroadcast(intent);
	}

	/**
	 * @param message to be communicated
	 */
	
	private void broadcastFailure(String message) {
		// Unlike broadcastError, uses the loginFailedMessage action and swallows any exception
		// from building or sending the Intent, so a connection failure report can never throw out
		// of connect or initMailboxes.
		try {
			Intent intent = new Intent();
			intent.putExtra("ERROR_MESSAGE", message);
			intent.setAction(Utils.loginFailedMessage);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove normal greeting and voice signature from greeting mailbox based on input mail type
	 * 
	 * @param mailType :- Type of greeting
	 * @param slsNumber :- slsnumber to identify user
	 */
	private void removeGreetings(String mailType,String slsNumber) {
		try {
			// Flags DELETED only the greeting messages whose type equals mailType exactly; a null
			// mailType flags nothing, and every non-matching message just logs.
			String mailBox                = Utils.getInstance().getMailBoxGreetings();
			// Headers come from fetchMessagesPeek, but getGreetingType then fetches each message
			// again by UID, so this costs one extra server fetch per greeting.
			RelationBase message[]     = fetchMessagesPeek(mailBox,slsNumber);

			if (message != null) {
				for (int i = 0; i < message.length; i++) {
							String type  = getGreetingType(message[i],slsNumber);
							if (mailType != null) {
								if (mailType.equals(type)) {
									message[i].setFlag(FlagType.DELETED, true);
								} else {
									log.debug("Could not find greeting of type - " + mailType);
								}
					}
				}
			}
			// Runs even when no message matched or fetchMessagesPeek returned null.
			getStore(slsNumber).getFolder(mailBox).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param file :- File to be read
	 * @return byte[] of file
	 */
	private byte[] readFileBytes(File file) {
		// Reads the file into memory in 8 KB chunks; e.g. a 20,000-byte file is read as 8192 +
		// 8192 + 3616 bytes before read returns -1. Returns null for a null file, or after
		// broadcasting MESSAGE_APPEND_ERROR when reading fails.
		byte[] fileBytes = null;
		if (file != null) {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[8192];
				while ((nRead = is.read(data, 0, data.length)) != -1) {
					baos.write(data, 0, nRead);
				}
				fileBytes = baos.toByteArray();
				baos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				IOUtils.closeQuietly(is);
				broadcastError(context.getResources().getString(R.string.MESSAGE_APPEND_ERROR));
			}
		}
		return fileBytes;
	}
	
	/**
	 * @param bodyFile
	 * @return AttachmentSource
	 */
	private AttachmentSource createAttachmentSource(final File bodyFile) {
		// The file is read once, here, and both callbacks serve that same byte array.
		final byte[] finalByteArray = readFileBytes(bodyFile);
		AttachmentSource attachmentSource = new AttachmentSource() {
			public InputStream getInputStream() {
				// getInputStream hands out the raw bytes, while writeTo emits them Base64-encoded
				// to match the base64 Content-Transfer-Encoding header set on the part.
				return new ByteArrayInputStream(finalByteArray);
			}

			public void writeTo(OutputStream os) throws IOException {
				// Base64.CRLF keeps Android's default line wrapping but ends each encoded line
				// with CRLF, as MIME bodies expect.
				os.write(Base64.encode(finalByteArray, Base64.CRLF));
			}
		};
		return attachmentSource;
	}


	/**
	 * @param message
	 * @param type 
	 */
	private void addVoiceSignatureHeaders(RelationBase message,String type) {
		try {
			// Add the headers - Header name and the value corresponding to it.
			if(context.getString(R.string.NORMAL_GREETING).equals(type)){
				message.addHeader(VvmApp.getContext().getString(R.string.HEADER_FIELD_NAME),VvmApp.getContext().getString(R.string.NORMAL_GREETING));
			}else{
				log.debug("Creating voice sign header");
				message.addHeader(VvmApp.getContext().getString(R.string.HEADER_FIELD_NAME),VvmApp.getContext().getString(R.string.VOICE_SIGNATURE));
			}
			message.addHeader("MIME-Version", "1.0");
			message.addHeader("Content-Transfer-Encoding", "base64");
		} catch (Exception e) {
			e.printStackTrace();
			broadcastError(context.getResources().getString(R.string.HEADER_APPEND_ERROR));
		}
	}

	/**
	 * Transcribes the voice file in the background and saves the transcript
	 * with the highest confidence to the local message.
	 * 
	 * @param voiceName
	 *            - voice file to be transcribed
	 * @param inboxMessageId
	 *            - DB message id for inbox message
	 * @param endPoint
	 *            - mailbox of the message ("inbox" or "trash")
	 * @param uid
	 *            - unique id ( for identifying trash message)
	 */
	private void classifyVoiceAsync(final File voiceName,
			final String inboxMessageId, final String endPoint, final String uid) {
		// doInBackground reads the whole file, Base64-encodes it and gets a JSON string back from
		// SpeechEncoder; onPostExecute then parses it with Gson on the main thread. jsonResponse
		// is the only state passed between the two and stays null on IOException, which makes
		// onPostExecute do nothing.
		new AsyncTask<Void, Void, Void>() {
			String jsonResponse = null;

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					byte[] input = FileUtils.readFileToByteArray(voiceName);
					// Base64.DEFAULT inserts line breaks in the encoded audio, unlike the NO_WRAP
					// flag.
					StringBuffer content = new StringBuffer(Base64.encodeToString(input, Base64.DEFAULT));
					SpeechEncoder encoding = new SpeechEncoder();
					SpeechRequest sr = new SpeechRequest().build(content);
					jsonResponse = encoding.encode(sr);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				super.onPostExecute(param);
				if (jsonResponse != null) {
					try {
						Gson gson = new Gson();
						SpeechResponse speechResponse = gson.fromJson(jsonResponse, SpeechResponse.class);
						// Keeps the alternative with the strictly highest confidence across all
						// results. Example: result one has 0.6 "a" and 0.9 "b", result two has 0.9
						// "c"; "b" wins because 0.9 is not greater than 0.9. Alternatives at
						// confidence 0 or below are never chosen, so nothing is saved for them.
						double maxConf = 0.0;
						String transcript = null;
						if (speechResponse != null
								&& speechResponse.getResults() != null
								&& speechResponse.getResults().size() > 0) {
							for (SpeechResult results : speechResponse
									.getResults()) {
								if (results != null
										&& results.getAlternatives() != null
										&& results.getAlternatives().size() > 0) {
									for (SpeechAlternative speechAlternative : results
											.getAlternatives()) {
										if (speechAlternative != null
												&& speechAlternative
														.getConfidence() > maxConf) {
											maxConf = speechAlternative
													.getConfidence();
											transcript = speechAlternative
													.getTranscript();
										}
									}
								}
							}
						}
						if (maxConf > 0 && transcript != null) {
							// Case-insensitive mapping to the local message type: "inbox" gives 0,
							// "trash" gives 2, and any other or null endpoint leaves -1 and skips
							// the save. These are the same codes deleteMessage (0) and
							// deleteInboxMessage (2) write.
							int type = -1;
							if (endPoint != null
									&& endPoint.equalsIgnoreCase("inbox")) {
								type = 0;

							} else if (endPoint != null
									&& endPoint.equalsIgnoreCase("trash")) {
								type = 2;
							}

							if (type >= 0) {
								// A non-numeric inboxMessageId makes Integer.parseInt throw
								// NumberFormatException, which the surrounding catch absorbs, so
								// no transcript is stored.
								new LocalMailboxSync().saveLocalMessage(
										Integer.parseInt(inboxMessageId), type,
										uid, transcript);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}
	
	/**
	 * @param bodyPart
	 * @param filePath
	 * @param uid
	 * @param mailBox
	 * @param slsNumber
	 * @return HashMap
	 */
	private HashMap<String, String> saveAudioPart(BodyPart bodyPart,String filePath,String uid,String mailBox, String slsNumber) {

		// The result uses the keys "voiceMailDuration" and "voiceMailPath". Content-Duration is
		// read first, and contentDurationHeader is replaced by appleDurationHeader only when the
		// first lookup returns null. With several values the last put wins; with neither header
		// the duration key is still added with a null value, so the map always has at least one
		// entry.
		HashMap<String, String> audioDetails = new HashMap<String, String>(2);
		InputStream inputstream = null;
		FileOutputStream fos = null;

		try {

			// Code for finding duration from the content header.
			String[] headerOfBody = bodyPart.getHeader(contentDurationHeader);
			if(headerOfBody == null) {
				headerOfBody = bodyPart.getHeader(appleDurationHeader);
			}
			
			if (headerOfBody != null) {
				for (int i = 0; i < headerOfBody.length; i++) {
					log.debug("The duration is : "+ headerOfBody[i]);
					audioDetails.put("voiceMailDuration",headerOfBody[i]);
				}
			}

			else {
				log.debug("The header of body is null");
				audioDetails.put("voiceMailDuration", null);
			}

			// The part is written to filePath, replacing any existing file, only if available() is
			// positive at this first check; otherwise no file is written and "voiceMailPath" is
			// never set.
			inputstream = bodyPart.getDataSource().getInputStream();

			if (inputstream.available() > 0) {

				// The buffer is sized by the first available() count and reused until read returns
				// -1, so the whole stream is copied even when more bytes arrive than that first
				// count.
				byte[] byteArray = new byte[inputstream.available()];
				File audioFile = new File(filePath);
				fos = new FileOutputStream(audioFile);

				int nRead;
				while ((nRead = inputstream.read(byteArray)) != -1) {
					fos.write(byteArray, 0, nRead);
				}
				log.debug("The file saved is : " + filePath);
				inputstream.close();
				fos.close();
				log.debug("The filepath is : "+ filePath);

				audioDetails.put("voiceMailPath", filePath);
				VvmApp.getConfig().hasPref(slsNumber);
			}
		} catch (Exception e) {
			// Both streams are closed quietly, and the map is still returned with whatever was
			// added before the failure, typically just the duration.
			e.printStackTrace();
			log.debug("Exception in fetching greeting audio : "+e.getMessage());
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(inputstream);
		}
		return audioDetails;
	}
	
	/**
	 * @param slsNumber
	 */
	private void connect(String slsNumber){
		// Starts from the IMAP port 143 as the fallback value.
		String username = null;
		String password = null;
		String imapAddress = null;
		int port = 143;
		try {
			if (helper == null) {
				helper                      			= new VvmSettings();
			}
			Preferences      				 		preferences			= VvmApp.getConfig();
			UserAccount         					userAccount  		= preferences.getUserSettings(slsNumber);
			if(userAccount != null){
				if(userAccount.getStatusText() != null) {
					// Username comes from getStatusText, the password from getEmail, the host from
					// the preferences' getNotificationSound, and the port from getLastSeenTime.
					username 					= userAccount.getStatusText();
				}
				if(userAccount.getEmail() != null) {
					password 				   	= userAccount.getEmail();
				}
				if(preferences.getNotificationSound() != null) {
					imapAddress                 = preferences.getNotificationSound();
				}
				// Zero selects port 143; any other value is cast to int and used, e.g. 993 gives
				// port 993.
				if(userAccount.getLastSeenTime() == 0){
					port                 = 143;
				} else {
					port = (int)userAccount.getLastSeenTime();
				}
			} else {
				// With no UserAccount for this number, empty strings and port 143 are used, so a
				// store is still opened.
				username = "";
				password = "";
				imapAddress = "";
				port   = 143;
			}
			
			if (SecureLog.isLoggingEnabled()){
				SecureLog.infoStrict(tag, "Received username ::"+(username != null ?username:""));
				// The password itself is never logged, only "****" when it is non-null.
				SecureLog.infoStrict(tag, "Received password ::"+(password != null ?"****":""));
				SecureLog.infoStrict(tag, "Received imapServerIP::"+(imapAddress != null ?imapAddress:""));
				SecureLog.infoStrict(tag, "Received Port ::"+port);
			}

			// Only the username and password are checked; imapAddress may still be null when the
			// config is built.
			if(username != null && password != null) {
				config = new ImapServerConfig(username,password,imapAddress,port,true);
				store = SessionFactory.openStore(config.toUrl(),context,null);
			}
		} catch (Exception e) {
			// store keeps its previous value (null on a first attempt), so getStore will call
			// connect again on its next use.
			SecureLog.debug(tag, e.getMessage());
			broadcastFailure(context.getResources().getString(R.string.IMAP_CONNECTION_ISSUE));
		}
	}
	

	/**
	 * @param uid
	 *            - unique id for message to identify a message
	 * @param mailBox
	 *            - mailbox from which to fetch.	
	 * @param slsNumber
	 * @return RelationBase
	 */
	private RelationBase fetchBody(String uid, String mailBox, String slsNumber) {
		// Opens the folder read-write, points Email's temp directory at the app context, looks the
		// message up by UID and fetches its BODY item in place. Returns that same message object,
		// or null after broadcasting FETCH_ERROR if any step throws.
		RelationBase messageBody = null;
		try {
			SecureLog.debug(tag, "Calling SELECT  " + mailBox + " command ");
			MailFolder mailFolder = getStore(slsNumber).getFolder(mailBox);
			
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			mailFolder.open(OpenMode.READ_WRITE, null);
			Email.setTempDirectory(context);
			RelationBase message = mailFolder.getMessage(uid);
			FetchProfile fetchProfile = new FetchProfile();
			fetchProfile.add(FetchProfile.Item.BODY);
			mailFolder.fetch(new RelationBase[] { message },
					fetchProfile, null);
			messageBody = message;
		} catch (Exception e) {
			broadcastError(context.getResources().getString(R.string.FETCH_ERROR));
			e.printStackTrace();
			SecureLog.debug(tag, "Exception in downloading body  :" + e.getMessage());
		}
		return messageBody;
	}

	/**
	 * @param name
	 *            - mailbox to be opened
	 * @param slsNumber
	 *            - mailaccount holder sls Number
	 * @return MailFolder
	 */
	private MailFolder openFolder(String name,String slsNumber) {
		// Returns an unopened folder handle that callers must open themselves, or null on failure;
		// a null then throws in the caller's open call and lands in that caller's catch block.
		MailFolder mailFolder = null;
		try {
			mailFolder = getStore(slsNumber).getFolder(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailFolder;
	}
	
	/**
	 * Returns store 
	 * @param slsNumber
	 */
	private MailStore getStore(String slsNumber){
		// connect runs whenever store is still null, so a failed connection is retried on the next
		// call; once a store exists it is reused for any slsNumber passed later.
		if(store == null)connect(slsNumber);
		return store;
		
	}

	/**
	 * @param mailBox
	 * @param uid
	 * @param status
	 *            - to set flag of unheard message.
	 * @param slsNumber
	 * @return boolean if flag is set for the message
	 */
	private boolean setUnheardFlag(String mailBox, String uid,
			boolean status, String slsNumber) {
		// Returns true even when no message has this UID; only an exception makes it false.
		boolean opExecuted = true;
		RelationBase message = null;
		try {
			RelationBase unheardMessage;
			MailFolder inboxFolder = openFolder(mailBox,slsNumber);
			inboxFolder.open(OpenMode.READ_WRITE, null);
			unheardMessage = inboxFolder.getMessage(uid);

			if (unheardMessage != null) {
					// UNHEARD and SEEN are always changed together: status true sets both, false
					// clears both.
					if (status) {
						// Set unheard flag to true.
						unheardMessage.setFlag(FlagType.UNHEARD, true);
						unheardMessage.setFlag(FlagType.SEEN,true);
						
					} else {
						// Set unheard flag to false.
						unheardMessage.setFlag(FlagType.UNHEARD, false);
						unheardMessage.setFlag(FlagType.SEEN,false);
					}

			} else {
				log.debug("The message for this UID doesnot exist for UID : "+ uid);
			}

		} catch (Exception e) {
			opExecuted = false;
			e.printStackTrace();
			return opExecuted;
		}
		try {
			log.debug("modidfyUnheardFlag: "+ message);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return opExecuted;
	}

	/**
	 * Sets flag to delete a message. An inbox message is first copied to trash
	 * and its local record is updated with the new UID.
	 * 
	 * @param mailBox
	 * @param uid
	 * @param messageId
	 * @param status
	 *            - to delete a message
	 * @param slsNumber
	 */
	private boolean deleteInboxMessage(String mailBox, String uid, String messageId,
			boolean status, String slsNumber) {
		// Copies inbox messages into trash before flagging them. Returns true when the first
		// attempt or its single retry completes, including when the UID is not found, and false
		// only when both attempts throw.
		boolean opExecuted = true;
		boolean copiedToTrash = false;
		try {
			RelationBase message;
			MailFolder inboxFolder = openFolder(mailBox,slsNumber);
			inboxFolder.open(OpenMode.READ_WRITE, null);
			// The stored long preference for this number, passed unchanged to updateMessage as the
			// record's time value.
			long currentTime                                    = VvmApp.getConfig().getLongPref(slsNumber);
			message = inboxFolder.getMessage(uid);

			if (message != null) {
				
				// Only the mailbox whose name equals the stored inbox name gets the copy-to-trash
				// and local update; any other mailbox just has the DELETED flag set.
				if(Utils.getInstance().getMailBoxInbox().equals(mailBox)){
					MailFolder trashFolder = openFolder(Utils.getInstance().getMailBoxTrash(),slsNumber); 	
					inboxFolder.copyMessages(new RelationBase[]{message}, trashFolder, null);
					copiedToTrash = true;
					LocalMailboxSync localMailboxSync                   = new LocalMailboxSync();
					ImapInterface imapInterface                         = localMailboxSync.createImapClient();
					// The trash folder is re-read through the ImapInterface returned by
					// LocalMailboxSync.createImapClient, because only the copy's new trash UID can
					// be stored in the local record.
					RelationBase[]    trashTempMessages                 = imapInterface.fetchMessagesPeek(Utils.getInstance().getMailBoxTrash(),slsNumber);
					
					if ((trashTempMessages != null) && (trashTempMessages.length > 0)) {

						for (int j = 0; j < trashTempMessages.length; j++) {
							// Matching uses Message-ID, not UID; every trash message with this
							// Message-ID triggers an update, in folder order, writing type 2 and
							// its trash UID.
							if ((trashTempMessages[j].getMessageId().equals(messageId))) {
								MessageStore messageStore                    = new MessageStore(VvmApp.getContext());
								log.debug("old uid :- "+ uid+ " new UID:- "+ trashTempMessages[j].getUid()+ " for messageID :- "	+ trashTempMessages[j].getMessageId());
								// 2: trash message
								messageStore.updateMessage(trashTempMessages[j].getMessageId(), false, 2,trashTempMessages[j].getUid(),currentTime);
							}
						}
					}
				}
				// The original is flagged only after the copy and local update, so a failure
				// before this line leaves it in the inbox for the retry below.
				message.setFlag(FlagType.DELETED, status);
			} else {
				log.debug("The message for this UID doesnot exist for UID : "
						+ uid);
			}

		} catch (Exception e) {
			// Repeats the whole sequence once, but skips the copy if the first attempt already
			// reached it, so the message is not copied to trash twice.
			opExecuted = false;
			e.printStackTrace();
			log.debug("deletion failed.Retrying to delete Inbox message in imap server.");
			try {
				RelationBase message;
				MailFolder inboxFolder = openFolder(mailBox,slsNumber);
				inboxFolder.open(OpenMode.READ_WRITE, null);
				message = inboxFolder.getMessage(uid);
				long currentTime                                    = VvmApp.getConfig().getLongPref(slsNumber);

				if (message != null) {

					if(Utils.getInstance().getMailBoxInbox().equals(mailBox)){
						MailFolder trashFolder = openFolder(Utils.getInstance().getMailBoxTrash(),slsNumber); 	
						if (!copiedToTrash) {
							inboxFolder.copyMessages(new RelationBase[]{message}, trashFolder, null);
						}
						LocalMailboxSync localMailboxSync                   = new LocalMailboxSync();
						ImapInterface imapInterface                         = localMailboxSync.createImapClient();
						RelationBase[]    trashTempMessages                 = imapInterface.fetchMessagesPeek(Utils.getInstance().getMailBoxTrash(),slsNumber);
						
						if ((trashTempMessages != null) && (trashTempMessages.length > 0)) {
							for (int j = 0; j < trashTempMessages.length; j++) {
								if ((trashTempMessages[j].getMessageId().equals(messageId))) {
									MessageStore messageStore                    = new MessageStore(VvmApp.getContext());
									log.debug("old uid :- "+ uid+ " new UID:- "+ trashTempMessages[j].getUid()+ " for messageID :- "	+ trashTempMessages[j].getMessageId());
									// 2: trash message
									messageStore.updateMessage(trashTempMessages[j].getMessageId(), false, 2,trashTempMessages[j].getUid(),currentTime);
								}
							}
						}
					}
					message.setFlag(FlagType.DELETED, status);
				} else {
					log.debug("The message for this UID doesnot exist for UID : "
							+ uid);
				}
				opExecuted = true;

			} catch (Exception ex) {
				opExecuted = false;
				log.debug("deletion failed again.");
				ex.printStackTrace();
			}
		}
		return opExecuted;
	}
	
	/**
	 * Dispatches on the flag type: DELETED goes to deleteInboxMessage, UNHEARD to setUnheardFlag,
	 * and any other type returns false. A null type or null status throws inside the try and also
	 * ends as false.
	 */
	public boolean modifyFlag(String mailBox, String uid,String messageId, FlagType type, Boolean status,
			String slsNumber) {
		boolean opExecuted = false;
		try {
			if (type.equals(FlagType.DELETED)) {
					opExecuted = deleteInboxMessage(mailBox, uid, messageId, status,slsNumber);

			}
			if (type.equals(FlagType.UNHEARD)) {
					opExecuted =  (setUnheardFlag(mailBox, uid, status,slsNumber));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (true == opExecuted) {
				log.debug("Modify flag Succeded");
			} else {
				log.debug("Modify Flag failed");
			}
		}
		return opExecuted;
	}
	
	
	/**
	 * @param mailFolder   - mailfolder from which to be deleted.
	 * @param uid          - unique id of the message deleted permanently.
	 * @return boolean 
	 */
	public boolean permanentDelete(String mailFolder, String uid,String slsNumber) {
		// Flags the one message DELETED and expunges just that message. Returns true only when the
		// message was found and expunged; a missing UID returns false without a retry, while an
		// exception triggers one identical retry.
		RelationBase message        = null;
		MailFolder inboxFolder   = null;		
		boolean opExecuted  = false;
		
		try {
			inboxFolder = getStore(slsNumber).getFolder(mailFolder);
			SecureLog.debug(tag, "Calling OPEN  " + mailFolder + "command ");
			inboxFolder.open(OpenMode.READ_WRITE, null);
			message = inboxFolder.getMessage(uid);
			if(message != null){
	             message.setFlag(FlagType.DELETED, true);
	             List<RelationBase> messages = new ArrayList<RelationBase>();
	             messages.add(message);
	             inboxFolder.expunge(messages, null);
	             opExecuted = true;
			}else {
				log.debug("The message for this UID doesnot exist");
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.debug("deletion failed.Retrying to delete Trash message in imap server.");
			try {
			inboxFolder = getStore(slsNumber).getFolder(mailFolder);
			SecureLog.debug(tag, "Calling OPEN  " + mailFolder + "command ");
			inboxFolder.open(OpenMode.READ_WRITE, null);
			message = inboxFolder.getMessage(uid);
			if(message != null){
	             message.setFlag(FlagType.DELETED, true);
	             List<RelationBase> messages = new ArrayList<RelationBase>();
	             messages.add(message);
	             inboxFolder.expunge(messages, null);
	             opExecuted = true;
			}else {
				log.debug("The message for this UID doesnot exist");
			}
			} catch (Exception e2) {
				log.debug("deletion failed again.");
				e2.printStackTrace();
			}
		} finally {
			if (true == opExecuted) {
				log.debug("Permanent Delete Succeded");
			} else {
				log.debug("Permanent Delete failed");
			}
		}
		
		return opExecuted;
		  	
	}
	
	/** 
	 * Sets flag to delete a message. A trash message is first copied back to
	 * the inbox and its local record is updated with the new UID.
	 * 
	 * @param mailBox
	 * @param uid
	 * @param messageId
	 * @param delStatus - to delete a message
	 * @param slsNumber
	 * @return boolean 
	 */
	
	public boolean deleteMessage(String mailBox, String uid,String messageId,boolean delStatus, String slsNumber) {
		// Mirror of deleteInboxMessage for the trash: a trash message is copied back to the inbox
		// and its local record set to type 0 with the new inbox UID before the original is
		// flagged. Returns true when the first attempt or its single retry completes, including
		// when the UID is not found.
		boolean opExecuted  = false;
		boolean copiedToInbox = false;
		RelationBase message;
		try {
			
			MailFolder inboxFolder 				= openFolder(mailBox,slsNumber);
			inboxFolder.open(OpenMode.READ_WRITE, null);
			message                                             = inboxFolder.getMessage(uid);
			
			if (message != null) {
				
				if(Utils.getInstance().getMailBoxTrash().equals(mailBox)){
					MailFolder inboxMailBox = openFolder(Utils.getInstance().getMailBoxInbox(),slsNumber); 	
					inboxFolder.copyMessages(new RelationBase[]{message}, inboxMailBox, null);
					copiedToInbox = true;
					LocalMailboxSync localMailboxSync                                         = new LocalMailboxSync();
					ImapInterface imapInterface                                                         = localMailboxSync.createImapClient();
					RelationBase[]    trashTempMessages                                               = imapInterface.fetchMessagesPeek(Utils.getInstance().getMailBoxInbox(),slsNumber);
					
				
					if ((trashTempMessages != null) && (trashTempMessages.length > 0)) {

						for (int j = 0; j < trashTempMessages.length; j++) {
							if ((trashTempMessages[j].getMessageId()
									.equals(messageId))) {
								MessageStore messageStore = new MessageStore(
										VvmApp.getContext());
								log.debug("old uid :- "+ uid+ " new UID:- "+ trashTempMessages[j].getUid()+ " for messageID :- "+ trashTempMessages[j].getMessageId());
								// Read once per matching message, inside the loop.
								long currentTime = VvmApp.getConfig().getLongPref(slsNumber);
								// 0: inbox message
								messageStore.updateMessage(
										trashTempMessages[j].getMessageId(),
										false, 0,
										trashTempMessages[j].getUid(),currentTime);
							}
						}
					}
				}
				message.setFlag(FlagType.DELETED, delStatus);
			} else {
				log.debug("The message for this UID doesnot exist for UID : "+ uid);
			}
			opExecuted = true;

		} catch (Exception e) {
			e.printStackTrace();
			log.debug("deletion failed.Retrying to delete Inbox message in imap server.");
			try {
				
				MailFolder inboxFolder 				= openFolder(mailBox,slsNumber);
				inboxFolder.open(OpenMode.READ_WRITE, null);
				message                                             = inboxFolder.getMessage(uid);
				
				if (message != null) {
					
					if(Utils.getInstance().getMailBoxTrash().equals(mailBox)){
						MailFolder inboxMailBox = openFolder(Utils.getInstance().getMailBoxInbox(),slsNumber); 	
						// copiedToInbox stops the retry from copying the message into the inbox a
						// second time.
						if (!copiedToInbox) {
							inboxFolder.copyMessages(new RelationBase[]{message}, inboxMailBox, null);
						}
						LocalMailboxSync localMailboxSync                                         = new LocalMailboxSync();
						ImapInterface imapInterface                                                         = localMailboxSync.createImapClient();
						RelationBase[]    trashTempMessages                                               = imapInterface.fetchMessagesPeek(Utils.getInstance().getMailBoxInbox(),slsNumber);
						
					
						if ((trashTempMessages != null) && (trashTempMessages.length > 0)) {

							for (int j = 0; j < trashTempMessages.length; j++) {
								if ((trashTempMessages[j].getMessageId()
										.equals(messageId))) {
									MessageStore messageStore = new MessageStore(
											VvmApp.getContext());
									log.debug("old uid :- "+ uid+ " new UID:- "+ trashTempMessages[j].getUid()+ " for messageID :- "+ trashTempMessages[j].getMessageId());
									long currentTime = VvmApp.getConfig().getLongPref(slsNumber);
									// 0: inbox message
									messageStore.updateMessage(
											trashTempMessages[j].getMessageId(),
											false, 0,
											trashTempMessages[j].getUid(),currentTime);
								}
							}
						}
					}
					message.setFlag(FlagType.DELETED, delStatus);
				} else {
					log.debug("The message for this UID doesnot exist for UID : "+ uid);
				}
				opExecuted = true;

			} catch (Exception ex) {
				log.debug("deletion failed again.");
				ex.printStackTrace();
			}
		}
		return opExecuted;
	}
	
	
	public void initMailboxes(String slsNumber) {
		// The local store variable shadows the field but is assigned from getStore, so the field
		// is still set by connect.
		MailFolder[] emailFolders 				=  null;
		MailStore store							= null;
		try {
			store                                = getStore(slsNumber);
			if(store != null){
				emailFolders                         = store.listFolders();
				SecureLog.debug(tag, "ImapInterface: Allocate Init");

				// A null folder list returns before the login-done broadcast, as does a null
				// store.
				if (emailFolders == null) {
					return;
				}

				for (int i = 0; i < emailFolders.length; i++) {
					String mailboxName         = emailFolders[i].getName();
					// Names are compared case-insensitively with the resource strings, but the
					// server's own spelling is what Utils keeps; e.g. a server folder "INBOX"
					// against a resource "inbox" stores "INBOX". A mailbox not found leaves its
					// Utils value unchanged.
					if (mailboxName != null && mailboxName.equalsIgnoreCase(
							context.getResources().getString(R.string.inboxMailBox))) {
						Utils.getInstance().setMailBoxInbox(mailboxName);
						log.debug("The inbox mailbox name is : "+mailboxName);
					}
					if (mailboxName != null && mailboxName.equalsIgnoreCase(context.getResources().getString(R.string.greetingMailBox))) {
						Utils.getInstance().setMailBoxGreetings(mailboxName);
						log.debug("The greetings mailbox name is : "+mailboxName);
					}
					if (mailboxName != null && mailboxName.equalsIgnoreCase(context.getResources().getString(R.string.trashMailBox))) {
						Utils.getInstance().setMailBoxTrash(mailboxName);
						log.debug("The trash name is : "+mailboxName);
					}
				}
				SecureLog.debug(tag,"ImapInterface: Allocate Init: before fetchDefaultGreeting");
				Intent in = new Intent();
				in.setAction(Utils.loginDoneMessage);
				in.putExtra("slsNumber", slsNumber);
				// Receivers get the resource id as an int extra, not the resolved string.
				in.putExtra("SUCCESS_MESSAGE", R.string.CONNECTION_ESTABLISHED);
				VvmApp.getContext().sendBroadcast(in);
			}
		} catch (ImportTracker e) {
			e.printStackTrace();
			broadcastFailure(context.getResources().getString(R.string.MESSAGE_APPEND_ERROR));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads Normal Greeting/Voice signature to particular Folder.
	 * 
	 * @param mailBox
	 * @param bodyFile
	 *            - to be uploaded
	 * @param language
	 *            - if it should be normal greeting or signature
	 * @param slsNumber
	 *            - slsnumber to identify user
	 */
	public boolean uploadVoiceGreeting(String mailBox, File bodyFile,String language, String slsNumber) {
		// Builds the greeting as a new message in the given folder: headers from
		// addVoiceSignatureHeaders, then a multipart with one base64 audio/amr part read from
		// bodyFile. language carries the greeting type string, not a language. Returns false,
		// after broadcasting GREETING_UPLOAD_ERROR, when any step throws.
		boolean opExecuted = true;
		RelationBase mailMessage;
		try {
			SecureLog.debug(tag, "Calling SELECT  " + mailBox + "command ");
			MailFolder greetingFolder = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			greetingFolder.open(OpenMode.READ_WRITE, null);

			mailMessage = greetingFolder.newMessage("");

			addVoiceSignatureHeaders(mailMessage,language);
			log.debug("The file name which is getting appended is : "+ bodyFile.getName().toString());
			// For a file named greeting.amr this gives "audio/amr; name=greeting.amr".
			String mimeType = "audio/amr; name=" + bodyFile.getName().toString(); 
			AttachmentSource attachment = createAttachmentSource(bodyFile);
			MimeBodyPart messageBody = new MimeBodyPart(attachment, mimeType);
			messageBody.addHeader("Content-Transfer-Encoding", "base64");

			MimeMultipart multiPart = new MimeMultipart();
			multiPart.addBodyPart(messageBody);

			// The multipart's own boundary must appear in this header so the body can be split
			// back into its parts.
			mailMessage.addHeader("Content-Type", "multipart/mixed;boundary="+ multiPart.getBoundary());

			mailMessage.setContent(multiPart);
			// Greetings of the same type are removed after the new message is built but before it
			// is flagged; a voice signature also removes any normal greeting.
			removeGreetings(language,slsNumber);

			if(language.equals(VvmApp.getContext().getString(R.string.VOICE_SIGNATURE))){
				log.debug("need to remove the active NG on server first before uploading VS");
				removeGreetings(VvmApp.getContext().getString(R.string.NORMAL_GREETING),slsNumber);
			}

			// The built message is passed to setFlags with CNS_Greeting_On, and this is its last
			// server call.
			FlagType[] systemFlags = { FlagType.CNS_Greeting_On };
			greetingFolder.setFlags(new RelationBase[]{ mailMessage }, systemFlags);
		} catch (Exception e) {
			opExecuted = false;
			e.printStackTrace();
			broadcastError(context.getResources().getString(R.string.GREETING_UPLOAD_ERROR));
			return opExecuted;
		}
		// Runs only after the first block succeeds; a failure here broadcasts an error but the
		// method still returns true.
		try {
			Intent intent = new Intent();
			intent.setAction(Utils.appendDoneMessage);
			intent.putExtra("SUCCESS_MESSAGE", "success");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			broadcastError(context.getResources().getString(R.string.GREETING_UPLOAD_ERROR));
		}
		return opExecuted;
	}
	
	 /** This is test connc to see if connection exists.*/
	 public boolean testConnection(String slsNumber) {
	        // May open the store first through getStore; a null store or a failing connectStore is
	        // caught and returns false.
	        boolean opExecuted = false;
	        try {
	        		getStore(slsNumber).connectStore();
	        		   opExecuted = true;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return opExecuted;
	    }


	/**
	 * @param mailBox
	 * @param slsNumber
	 */
	public void deleteAllMessages(String mailBox,String slsNumber) {
		// Flags every message in the mailbox DELETED and closes the folder; no expunge is issued
		// here, and all exceptions are only printed.
		try {
			MailFolder inboxFolder    = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			inboxFolder.open(OpenMode.READ_WRITE, null);
			RelationBase[] message = inboxFolder.getMessages(null);
			for (int i = 0; i < message.length; i++) {
				message[i].setFlag(FlagType.DELETED, true);
			}
			inboxFolder.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes only normal greeting from greetings mailbox;
	 * 
	 * @param slsNumber
	 * @return true if the greetings mailbox was processed
	 */
	public boolean deleteNormalGreetings(String slsNumber) {
		// Classifies each greeting through getGreetingType, one extra fetch per message, and flags
		// only normal greetings DELETED. Returns true once the folder closes, even if none
		// matched.
		boolean status = false;
		try {
			String mailBox = Utils.getInstance().getMailBoxGreetings();
			MailFolder inboxFolder = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			inboxFolder.open(OpenMode.READ_WRITE, null);
			RelationBase[] message = inboxFolder.getMessages(null);
			log.debug("The number of mails in greeting folder is : "+message.length);
			List<RelationBase> messages = new ArrayList<RelationBase>();
			// Loop that deletes only the normal greetings.
			for (int i = 0; i < message.length; i++) {
				String type = getGreetingType(message[i],slsNumber);
				if (type != null
						&& (type.equals(VvmApp.getContext().getString(R.string.NORMAL_GREETING)))) {
					message[i].setFlag(FlagType.DELETED, true);
					messages.add(message[i]);
				}
			}
			inboxFolder.close();
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Deletes only voice signatures from greetings mailbox;
	 * 
	 * @param slsNumber
	 * @return true if the greetings mailbox was processed
	 */
	public boolean deleteVoiceSignatures(String slsNumber) {
		// Same as deleteNormalGreetings but flags only voice signatures.
		boolean status = false;
		try {
			String mailBox = Utils.getInstance().getMailBoxGreetings();
			MailFolder inboxFolder = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			inboxFolder.open(OpenMode.READ_WRITE, null);
			RelationBase[] message = inboxFolder.getMessages(null);
			log.debug("The number of mails in greeting folder is : "+ message.length);
			List<RelationBase> messages = new ArrayList<RelationBase>();
			// Loop that deletes only the signatures.
			for (int i = 0; i < message.length; i++) {
				String type = getGreetingType(message[i],slsNumber);
				if (type != null
						&& (type.equals(VvmApp.getContext().getString(R.string.VOICE_SIGNATURE)))) {
					message[i].setFlag(FlagType.DELETED, true);
					messages.add(message[i]);
				}
			}
			inboxFolder.close();
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return status;
	}
	
	/**
	 * @param uid
	 * @param mailBox
	 * @param dirFilePath
	 * @param slsNumber
	 * @return HashMap 
	 */
	public HashMap<String,String> fetchAttachment(String uid, String mailBox,String dirFilePath, String slsNumber) {
		// Fills a map with "VOICEMAILURGENCY", "VOICEMAIL_SENSITIVITY", "voiceMailPath",
		// "voiceMailDuration" and "textcontent" as they are found. On any exception it broadcasts
		// FETCH_ERROR and returns what was collected so far, e.g. only the importance value if the
		// body turns out not to be multipart.
		log.debug("In function IMAPINTERFACE fetchAttachment");
		
		RelationBase messageBody;
		HashMap<String, String> voiceObject = new HashMap<String, String>(4);
		try {
			SecureLog.debug(tag, "Calling SELECT  " + mailBox + " command ");
			MailFolder mailFolder = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			mailFolder.open(OpenMode.READ_WRITE, null);
			// fetchBody opens the same mailbox again before fetching the body.
			messageBody = fetchBody(uid, mailBox,slsNumber);
			if (messageBody != null) {

				//Urgency and Sensitivity headers
				String[] importance = messageBody.getHeader(importanceHeader);
				if (importance != null) {
					for (int i = 0; i < importance.length; i++) {
						log.debug("The Importance is  : "+ importance[i]);
						// With repeated headers the last value overwrites earlier ones.
						voiceObject.put("VOICEMAILURGENCY",importance[i]);
					}
				} else {
					log.debug("The header of body is null");
				}

				String[] sensitivity = messageBody.getHeader(sensitivityHeader);
				if (sensitivity != null) {
					for (int i = 0; i < sensitivity.length; i++) {
						log.debug("The Sensitivity is  : "+ sensitivity[i]);
						voiceObject.put("VOICEMAIL_SENSITIVITY",sensitivity[i]);
					}
				} else {
					log.debug("The Sensitivity header of body is null");
				}

				Multipart multiPart                                       = (Multipart) messageBody.getContent();
				SecureLog.debug(tag, "Num body parts: " + multiPart.getCount());

				for (int i = 0; i < multiPart.getCount(); i++) {
					log.debug("The multipart content type is : "+multiPart.getContentType());
					BodyPart bodyPart = multiPart.getBodyPart(i);
					// Lowercased so "Audio/AMR" still matches "audio/".
					String mimeType = bodyPart.getContentType().toLowerCase();
					log.debug("bodyPart mime type: " + mimeType);

					if (mimeType.startsWith("audio/")) {
						log.debug("Contains proper audio file");
						String file                                   = dirFilePath;

						// Every audio part is saved to the same dirFilePath, so a later audio part
						// overwrites both the earlier file and its map values.
						HashMap<String, String> voiceMailDetails         = saveAudioPart(bodyPart, file, uid, mailBox,slsNumber);
						// Always true, since saveAudioPart adds the duration key even when empty;
						// "voiceMailPath" can therefore be null if nothing was written.
						if(voiceMailDetails.size() > 0){
							voiceObject.put("voiceMailPath",voiceMailDetails.get("voiceMailPath"));
							voiceObject.put("voiceMailDuration",voiceMailDetails.get("voiceMailDuration"));
						}
					}
					if (mimeType.startsWith("text/plain")) {
						
						log.debug("Contains the text part, will fetch text now");
						String textContent = readTextPart(bodyPart);
						// Empty or null text is skipped, so the last non-empty text/plain part
						// wins.
						if(textContent!=null && !textContent.isEmpty()){
							voiceObject.put("textcontent", textContent);
						}
					}
				}
			}

		} catch (Exception e) {
			broadcastError(context.getResources().getString(R.string.FETCH_ERROR));
			e.printStackTrace();
		}
		return voiceObject;
	}
	
	
	/**
	 * @param name                   - to open mailbox
	 * @param slsNumber              - slsnumber 
	 * @return MailFolder
	 */
	public MailFolder fetchInboxFolder(String name,String slsNumber){
		// Returns the opened folder, or null when lookup or opening fails; the failure is only
		// logged.
		MailFolder inboxFolder          = null;
		try {
			MailFolder mailFolder            = getStore(slsNumber).getFolder(name);
			mailFolder.open(OpenMode.READ_WRITE, null);
			inboxFolder                      = mailFolder;
		} catch (Exception e) {
			SecureLog.debug(tag, "Exception in fetchInboxFolder");
		}
		return inboxFolder;
	}
	
	/**
	 * @param mailBox        -  which needs to be fetched
	 * @param slsNumber      -  mailaccount holders sls number
	 * @return RelationBase[]
	 */
	
	public RelationBase[] fetchMessagesPeek(String mailBox,String slsNumber) {
		// A null or empty slsNumber returns null without contacting the server.
		log.debug("fetchMessagesPEEK:"+mailBox);
		RelationBase[]    messagesList  = null;
		MailFolder        inboxFolder   = null;

		if(slsNumber != null && slsNumber.length() > 0){
			try {
				MailStore store = getStore(slsNumber);

				if(store != null) {
					inboxFolder           = store.getFolder(mailBox);
				}
					SecureLog.debug(tag, "Calling OPEN  " + mailBox+ "command ");
					if(inboxFolder != null){
					inboxFolder.open(OpenMode.READ_WRITE, null);
					Email.setTempDirectory(context);
					RelationBase[] messages             = inboxFolder.getMessages(null);
					log.debug("fetchMessagesPEEK: The number of messages is : "+messages.length);
					FetchProfile fp      = new FetchProfile();
					fp.add(FetchProfile.Item.ENVELOPE);
					fp.add(FetchProfile.Item.FLAGS);
					// Only ENVELOPE and FLAGS are fetched, so bodies are not downloaded. An empty
					// folder yields an empty array, while a failure broadcasts HEADER_FETCH_ERROR
					// and returns null.
					inboxFolder.fetch(messages, fp, null);
					messagesList                        = messages;
					}
			} catch (Exception e) {
				broadcastError(context.getResources().getString(R.string.HEADER_FETCH_ERROR));
				e.printStackTrace();
			}
		}
		return messagesList;
	}
	
	/**
	 * @param bodyPart
	 * @return String   
	 */
	public String readTextPart(BodyPart bodyPart){
		// Reads only if available() is non-zero at the first check, and returns null for an empty
		// part or on any exception.
		String textBody = null;
		try {
			InputStream is = bodyPart.getDataSource().getInputStream();
			log.debug("The input Stream availability is : "+is.available());
			if(is.available() != 0){
				StringWriter ostr = new StringWriter();
				// A null encoding makes Commons IO decode with the platform default charset.
				IOUtils.copy(is, ostr, (String) null);
				textBody = ostr.toString();
				is.close();
				ostr.close();
				log.debug("The text in the mail is : "+textBody);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textBody;
	}
	/**
	 * @param uid
	 * @param mailBox
	 * @param slsNumber
	 * @return String 
	 */
	public String fetchTextContent(String uid, String mailBox,String slsNumber) {
		// Keeps the first text/plain part that yields non-null text, unlike fetchAttachment, which
		// keeps the last non-empty one. A null body from fetchBody ends in the catch, broadcasting
		// FETCH_ERROR and returning null.
		log.debug("In function fetchTextContent");
		RelationBase messageBody;
		String textBody=null;
		try {

			SecureLog.debug(tag, "Calling SELECT  " + mailBox + " command ");
			MailFolder mailFolder = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			mailFolder.open(OpenMode.READ_WRITE, null);
			RelationBase[] message = mailFolder.getMessages(null);

			log.debug("The number of messages is : "+ message.length);
			messageBody = fetchBody(uid, mailBox,slsNumber);
			Multipart multiPart                                       = (Multipart) messageBody.getContent();
			SecureLog.debug(tag, "Num body parts: " + multiPart.getCount());

			for (int i = 0; i < multiPart.getCount(); i++) {
				log.debug("The multipart content type is : "+multiPart.getContentType());
				BodyPart bodyPart = multiPart.getBodyPart(i);
				String mimeType = bodyPart.getContentType().toLowerCase();
				log.debug("bodyPart mime type: " + mimeType);
				
				if (mimeType.startsWith("text/plain")){

					log.debug("Contains the text part, will fetch text now");
					if(textBody == null){
						textBody = readTextPart(bodyPart);
					}
				}
			}
		} catch (Exception e) {
			broadcastError(context.getResources().getString(R.string.FETCH_ERROR));
			e.printStackTrace();
		}
		return textBody;
	}

	/** This message fetches the raw message body to extract the text content
	 * @param uid            - uid of the message	
	 * @param mailBox        -  which needs to be fetched
	 * @param slsNumber      -  mailaccount holders sls number
	 * @return RelationBase
	 */
	
	public RelationBase fetchMessage(String uid,String mailBox,String slsNumber){
		// Fetches the message by UID with the BODY_SANE profile item. Only ImportTracker is caught
		// (broadcasting FETCH_ERROR and returning null), so other runtime exceptions reach the
		// caller.
		RelationBase messageBody  = null;
		try {
			SecureLog.debug(tag, "Calling SELECT  " + mailBox + " command ");
			MailFolder mailFolder    = getStore(slsNumber).getFolder(mailBox);
			SecureLog.debug(tag, "Calling OPEN  " + mailBox + "command ");
			mailFolder.open(OpenMode.READ_WRITE, null);
			RelationBase[] message       = mailFolder.getMessages(null);
			log.debug("The number of messages is : "+ message.length);
			Email.setTempDirectory(context);
			RelationBase fetchedMessage = mailFolder.getMessage(uid);
			FetchProfile fp             = new FetchProfile();
			fp.add(FetchProfile.Item.BODY_SANE);
			mailFolder.fetch(new RelationBase[] { fetchedMessage }, fp, null);
			messageBody = fetchedMessage;
		} catch (ImportTracker e) {
			broadcastError(context.getResources().getString(R.string.FETCH_ERROR));
			e.printStackTrace();
		}
		return messageBody;
	}
	/**
	 * Returns true as soon as CNS_Greeting_On is among the message's flags, and false for a
	 * message with no flags.
	 */
	public boolean isCnsGreetingOn(RelationBase message) {
		boolean isCnsOn = false; 
		FlagType[] systemFlags                       = message.getFlags();
		for (int i = 0; i < message.getFlags().length; i++) {
			if (FlagType.CNS_Greeting_On == systemFlags[i]) {
				isCnsOn = true;
				break;
			}
		}
		return isCnsOn;
	}
	
	/**
	 * Fetches the greeting type(i.e, Voice signature and normal greeting)
	 * @param message
	 * @param slsNumber
	 * @return String
	 */
	public String getGreetingType(RelationBase message,String slsNumber){

		// Looks the UID up again in the greetings folder and reads the first greeting type header
		// value, compared case-sensitively: "normal-greeting" maps to the NORMAL_GREETING string,
		// "voice-signature" to the VOICE_SIGNATURE string, and anything else, a missing header or
		// a failed fetch gives null.
		String msgUid                 = message.getUid();
		String greetingFolder         = Utils.getInstance().getMailBoxGreetings();
		String mailType =null;
		try {
			RelationBase greetingMessage  =    fetchMessage(msgUid,greetingFolder,slsNumber);
			if(greetingMessage == null || greetingMessage.getHeader(greetingTypeHeader).length ==0 ){
			}
			else if(greetingMessage.getHeader(greetingTypeHeader).length > 0){

				SecureLog.debug(tag,"Message type :" +greetingMessage.getHeader(greetingTypeHeader)[0].toString());

				if(("normal-greeting").equals(greetingMessage.getHeader(greetingTypeHeader)[0].toString())){
					log.debug("in if case");
					mailType = VvmApp.getContext().getString(R.string.NORMAL_GREETING);
				}else if("voice-signature".equals(greetingMessage.getHeader(greetingTypeHeader)[0].toString())){
					log.debug("in else if case");
					mailType =  VvmApp.getContext().getString(R.string.VOICE_SIGNATURE);
				}else{
					log.debug("in else case");
				}
			}
		} catch (ImportTracker e) {
			e.printStackTrace();
		}
		return mailType;
	}
	
	
}
