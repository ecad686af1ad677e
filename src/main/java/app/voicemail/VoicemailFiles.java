/*
 * Keeps voicemail audio files encrypted at rest and makes temporary decrypted copies for playback,
 * all tracked by file-name prefixes within one folder. encryptVoicemails passes each "Voicemail"
 * file to encryptFile, which replaces the plain file with its ciphertext under the same name and
 * leaves a ".TMP" marker that hasTmpFile later finds so the file is skipped. decryptVoicemail
 * writes a "DEC_" copy next to the source, and clearDecrypted or encryptVoicemails delete such
 * copies afterwards. getLatestVoicemail picks the newest greeting by name, and logFileSizes writes
 * folder contents to the log.
 */
package app.voicemail;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.branding.AppConfig;
import app.constants.GreetingUtils;
import app.crypto.FileEncryptor;
import app.log.SecureLog;

import com.microsoft.intune.mam.client.media.MAMMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

public class VoicemailFiles {

	public static String TAG = "EncryptUtil"; 
	
	/**
	 * Returns the path of the decrypted copy, or null for an empty input, a zero result from
	 * decryptFile or most of the caught exceptions.
	 */
	public static String decryptVoicemail(String voicemail) {
		String fileName = null;
		if(!TextUtils.isEmpty(voicemail)) {
			FileEncryptor encryptor = new FileEncryptor(AppConfig.getApiKey());
			
			File vmFile = new File(voicemail);
			String fileDirectory = vmFile.getParent();
			String vmFileName = vmFile.getName();
			
			// build the decrypted file name
			fileName = fileDirectory + File.separator + "DEC_" + vmFileName;
			// Every "ENC_" in the whole path is dropped, so "dir/ENC_Voicemail_AMR_0005.AMR" gives
			// "dir/DEC_Voicemail_AMR_0005.AMR".
			fileName = fileName.replace("ENC_", "");

			// check if file exists
			File encryptedFile = new File(fileName);
			// A stale copy from an earlier playback is removed first, so decryptFile writes into a
			// file that does not already exist.
			if(encryptedFile.exists()) {
				encryptedFile.delete();
			}
			
			int response=0;
			try {
				response = encryptor.decryptFile(voicemail, fileName);
				
				if(response==0) {
					// bad
					fileName = null;
				}
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				// bad
				fileName = null;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				// bad
				fileName = null;
			} catch (IOException e) {
				e.printStackTrace();
				// bad
				fileName = null;
			}
		}
		
		return fileName;
	}

	/**
	 * Deletes only the "DEC_" playback copies and leaves every other file; sizes are logged only
	 * when the folder had entries.
	 */
	public static void clearDecrypted(String folderName) {
		if(!TextUtils.isEmpty(folderName)) {
			File[] listOfFiles = listFolderFiles(folderName);
			if(listOfFiles != null && listOfFiles.length >0) {
				for (int j = 0; j < listOfFiles.length; j++) {
					if(listOfFiles[j].getName().startsWith("DEC_")) {
						listOfFiles[j].delete();
					}
				}
				logFileSizes(folderName);
			}
		}
	}
	
	/**
	 * Returns how many files were handed to encryptFile, counted whether or not that call
	 * succeeded; an empty path or unreadable folder gives 0.
	 */
	public static int encryptVoicemails(String voiceMailFolder) {
		int fileCount = 0;
		if(!TextUtils.isEmpty(voiceMailFolder)) {
			File voiceMailDir = new File(voiceMailFolder);
			String[] files = voiceMailDir.list();
			if(files != null && files.length > 0) {
				for(int i=0; i< files.length; i++) {
					// Only names starting with "Voicemail" are encrypted, and only when no
					// matching ".TMP" marker exists, since encryptFile leaves that marker after
					// encrypting a file in place.
					if(files[i].startsWith("Voicemail")) {
						String fullPath = voiceMailFolder + File.separator + files[i];
						// check if file has a temp file
						// if so, do nothing
						if(hasTmpFile(fullPath)) {
							
						} else {
							// encrypt file
							// create temp file
							SecureLog.info(TAG, "Encrypting voicemail: " + files[i]);
							encryptFile(fullPath);
							fileCount++;
						}
					} else if(files[i].startsWith("DEC_")) {
						// Leftover "DEC_" playback copies are deleted in the same pass.
						String fullPath = voiceMailFolder + File.separator + files[i];
						File decryptedFile = new File(fullPath);
						if(decryptedFile.exists()) {
							decryptedFile.delete();
						}
					}
				}
			}
		}
		
		return fileCount;
	}
	
	
	/**
	 * Encrypts into an "ENC_" sibling, deletes the original, renames the sibling back to the
	 * original name and then creates the ".TMP" marker, so the file keeps its name but holds
	 * ciphertext. After a successful rename the result is whether the marker was created; a failed
	 * rename or a caught exception gives false.
	 */
	public static boolean encryptFile(String file) {
		boolean result = false;
		if(!TextUtils.isEmpty(file)) {
			FileEncryptor encryptor = new FileEncryptor(AppConfig.getApiKey());
			
			if(TextUtils.isEmpty(file)) return false;
			
			// make the new temp file
			File voiceMailFile = new File(file);
			String fileDirectory = voiceMailFile.getParent();
			String vmFileName = voiceMailFile.getName();
			
			// build the encrypted file name
			String new_file = fileDirectory + File.separator + "ENC_" + vmFileName;
			
			// encrypt the file
			int response=0;
			try {
				response = encryptor.encryptFile(file, new_file);
				// Only a result above 1 from encryptFile counts as success; 0 or 1 leaves the
				// original untouched and the method returns false.
				if(response>1) {
					result = true;
					
					// From here the plain file is gone, so if the rename below fails only the
					// "ENC_" file holds the voicemail.
					File old_voicemail = new File(file);
					if(old_voicemail.exists()) {
						old_voicemail.delete();
					}

					File encryptedFile = new File(new_file);
					boolean renamed = false;
					if(encryptedFile.exists()) {
						renamed = encryptedFile.renameTo(old_voicemail);
						if(renamed) {
							// create temp file
							result = createTmpFile(new_file);
						} else {
							result = false;
							SecureLog.error(TAG, "Encrypted file could not be renamed.  Filename: " + file);
						}
					}

				}
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 return result;
	}
	
	/**
	 * Returns null for an empty path or when listFiles cannot read the directory.
	 */
	private static File[] listFolderFiles(String folderPath) {
		File[] listOfFiles = null;
		
		if(!TextUtils.isEmpty(folderPath)) {
			File voiceMailDirectory = new File(folderPath);
			listOfFiles =  voiceMailDirectory.listFiles();
		}
		 
		return listOfFiles;
	}
	
	/**
	 * Picks the greeting file whose name, with "Voicemail_AMR_" and ".AMR" stripped, is greatest
	 * in string order, skipping ".TMP" markers and "DEC_" copies. Order is character by character,
	 * so "0012" beats "0005" but "9" beats "10". With no candidate it returns the folder path
	 * itself.
	 */
	public static String getLatestVoicemail() {
		String latest_file = null;
		String folder = GreetingUtils.getAppFolderPath(AppConfig.getContext(), "Greetings");
		File voicemailDir = new File(folder);
		String[] files =  voicemailDir.list();
		if(files != null && files.length > 0) {
			for(int i=0; i< files.length; i++) {
				if(files[i].endsWith(".TMP") || files[i].startsWith("DEC_")) {
					// skip temp marker files and decrypted copies
					continue;
				}
				String prev_str = files[i].replace("Voicemail_AMR_", "");
				prev_str = prev_str.replace(".AMR", "");
				if(TextUtils.isEmpty(latest_file)) {
					latest_file = files[i];
				} else {
					String prevFileName = latest_file.replace("Voicemail_AMR_", "");
					prevFileName = prevFileName.replace(".AMR", "");
					
					if(prev_str.compareTo(prevFileName) > 0) {
						latest_file = files[i];
					}
				}
			}
			
			if(!TextUtils.isEmpty(latest_file)) {
				latest_file = folder + File.separator + latest_file;
			} else {
				latest_file = folder;
			}
		} else {
			// no file
			latest_file = folder;
		}
		
		return latest_file;
	}
	
	/**
	 * Returns the directory listing without "DEC_" names; null for an empty path or unreadable
	 * directory, and an empty listing is returned unchanged.
	 */
	private static String[] listNonDecryptedFiles(String folderPath) {
		String files[] = null;
		
		if(!TextUtils.isEmpty(folderPath)) {
			File directory = new File(folderPath);
			files =  directory.list();
			if(files != null && files.length > 0) {
				ArrayList<String> validFiles = new ArrayList<String>();
				for(int i=0; i< files.length; i++) {
					// file must not start with DEC_
					if(!files[i].startsWith("DEC_")) {
						validFiles.add(files[i]);
					}
				}
				
				files = new String[validFiles.size()];
				int j =0;
				for(String file : validFiles) {
					files[j] = file;
					j++;
				}
			}
		}
		return files;
	}
	
	
	/**
	 * Builds the inbox path under the external storage root; the folder is neither checked nor
	 * created here.
	 */
	public static String getVoicemailDir() {
		File sdcard = Environment.getExternalStorageDirectory();
		String vmFolder = "CorvaneVVMINBOX";
		String fullPath = sdcard.toString() + File.separator + vmFolder;
		return fullPath;
	}
	
	private static File[] listVoicemailFiles() {
		return listFolderFiles(getVoicemailDir());
	
	}
	
	/**
	 * Return filenames found from the external storage
	 * @return file names not starting with DEC_, or null
	 */
	private static String[] listVoicemailNames() {
		return listNonDecryptedFiles(getVoicemailDir());
	}
	
	
	/**
	 * Looks in the same directory for a file with the same base name and a ".TMP" extension,
	 * ignoring case: "dir/Voicemail_AMR_0005.AMR" matches "Voicemail_AMR_0005.TMP". The name must
	 * contain a dot, otherwise substring throws.
	 */
	public static boolean hasTmpFile(String file) {
		if(!TextUtils.isEmpty(file)) {
			// get temp file to search
			File amr_file = new File(file);
			String fileDirectory = amr_file.getParent();
			String vmFileName = amr_file.getName();

			vmFileName = vmFileName.substring(0, vmFileName.lastIndexOf("."));
			String tmp_file_name = vmFileName + ".TMP"; 
			File voiceDir = new File(fileDirectory);
			String[] files =  voiceDir.list();
			if(files != null && files.length > 0) {
				for(int i=0; i< files.length; i++) {
					if(files[i].equalsIgnoreCase(tmp_file_name)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Returns true when the file could not be prepared for playback.
	 */
	public static boolean isPlayable(String fileName) {
		// Only returned for an empty name, giving false; otherwise a successful prepare returns
		// false and an IOException returns true.
		boolean playable = false;
		
		if(!TextUtils.isEmpty(fileName)) {
			MediaPlayer mp = new MAMMediaPlayer();
			fileName = "file://" + fileName;
		    Uri soundLocation = Uri.parse(fileName);
		    mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		    try {
		        mp.setDataSource(AppConfig.getContext(), soundLocation);
		        mp.prepare(); // file could be prepared, return false
		        return false;
		    }  catch (IOException e) {
		    	// file could not be prepared
		        return true;
		    } finally {
		        // The player is released on every path, including the early returns, since it is
		        // used only to probe the file.
		        mp.release();
		    }
		}
		
	    return playable;
	}

	
	
	/**
	 * Logs each entry's size under a label taken from the path: "Trash", "Greetings", otherwise
	 * "Inbox". An entry gone by the time of the check is logged with size 0.
	 */
	public static void logFileSizes(String folderName) {
		if(!TextUtils.isEmpty(folderName)) {
			File directory = new File(folderName);
			String[] files =  directory.list();
			if(files != null && files.length > 0) {
				String currentFolder = null;;
				if(folderName.contains("CorvaneVVMTrash")) {
					currentFolder = "Trash";
				} else if(folderName.contains("Greetings")) {
					currentFolder = "Greetings";
				} else {
					currentFolder = "Inbox";
				}
				SecureLog.debug(TAG, "----------------- VOICE MAIL FILES: " + currentFolder + " --------------------");

				// log the size of every file in the folder
				for(int i=0; i< files.length; i++) {
					long length = 0;
					File amrFile = new File(folderName + File.separator + files[i]);
					if(amrFile.exists()) {
						length = amrFile.length();
					} else {
						SecureLog.warn(TAG, "FILE DOES NOT EXIST: " + files[i]);
					}
					
					SecureLog.debug(TAG, files[i] + "  size: " + length);
				}
			}
		}
	}
	
	
	/**
	 * Derives the marker from the given path, so "dir/ENC_Voicemail_AMR_0005.AMR" becomes
	 * "dir/Voicemail_AMR_0005.TMP", the name hasTmpFile looks for beside the renamed file. Returns
	 * false if the marker already exists or cannot be created.
	 */
	public static boolean createTmpFile(String file) {
		boolean tmp_successful = false;
		if(!TextUtils.isEmpty(file)) {
			File amr_file = new File(file);
			String fileDirectory = amr_file.getParent();
			String vmFileName = amr_file.getName();
			// create temp file 
			vmFileName = vmFileName.substring(0, vmFileName.lastIndexOf("."));
			vmFileName = vmFileName + ".TMP"; 
			String tmp_file = fileDirectory + File.separator+ vmFileName;
			
			// remove the ENC from temp file
			tmp_file = tmp_file.replace("ENC_", "");

			File tmpFile = new File(tmp_file);
			try {
				tmp_successful = tmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logFileSizes(new File(file).getParent());
		}
		return tmp_successful;
	}
}
