/*
 * Holds voicemail server settings in a private preferences file named "MyIDsVVMpref", wrapped in a
 * KeyValueStore tied to the configured username. The constructor opens the store only when an
 * application context exists. Nearly every method therefore checks prefs for null and turns into a
 * no-op or returns null or -1. saveDetails copies one provisioning result into fields and writes
 * each value under a key suffixed with the identity id. Global values such as app state, mailbox
 * names and sender number use unsuffixed keys.
 */
package app.audio;

import android.content.Context;

import app.main.VvmApp;
import app.log.SecureLog;
import com.sydera.myids_vvm.sms.VvmEnums;
import app.storage.KeyValueStore;

public class VvmSettings {
    private static final String LOG_TAG = "a";
    private static final String LAUNCHED_FLAG_KEY = "ResponseSharedPref."+"LaunchedAppFirstTime";

    /**
     * Static, so each new instance overwrites the context seen by every instance.
     */
    private static Context appContext;

    private KeyValueStore prefs;
    private String cachedAppState = null;
    private String senderNumber;
    private String beaconNumber;
    private String mailBoxGreetings;
    private String mailBoxInbox;
    private String mailBoxTrash;

    private String provisioningStatus;
    private String statusReturnCode;
    private String resetGreetingOnActivation;
    private String subscriptionUrl;
    private String serverAddress;
    private String tuiAccessNumber;
    private String clientSmsDestinationNumber;
    private String imapPort;
    private String imapUserName;
    private String imapPassword;
    private String smtpPort;
    private String smtpUserName;
    private String smtpPassword;
    private int maxGreetingsLength;
    private int maxVoiceSignatureLength;
    private String extraValue;

    /**
     * Returns "NO_VALUE" when nothing has been saved, but returns null when the store could not be
     * opened.
     */
    public String getAppState() {
        String appState = null;
        if(prefs != null) {
            appState = prefs.getString("AppState", "NO_VALUE");
        }
        return appState;
    }

    public String getBeaconNumber() {
        return prefs.getString("BeaconNumber", "");
    }

    /**
     * Reads the per-identity key written by saveDetails, so the identityId must match the one used
     * when saving.
     */
    public String getImapUserName(long identityId) {
        String imapUsrName = null;
        if(prefs != null) {
            imapUsrName = prefs.getString("ImapUserName" + identityId, null);
        }
        return imapUsrName;
    }

    /**
     * Defaults to "Greetings" when unset; returns null only when the store is missing.
     */
    public String getMailBoxGreetings() {
        String  mailBoxGreetings;
        if (prefs != null) {
            mailBoxGreetings = prefs.getString("MailBoxGreetings", "Greetings");
        } else {
            mailBoxGreetings = null;
        }
        return mailBoxGreetings;
    }

    public String getMailBoxInbox() {
        return this.prefs.getString("MailBoxInbox", "INBOX");
    }

    public String getMailBoxTrash() {
        return this.prefs.getString("MailBoxTrash", "Trash");
    }

    public String getSenderNumber() {
        String sender = null;
        if(prefs != null) {
            sender = prefs.getString("SenderNumber", "915550100000");
        }
        return sender;
    }

    /**
     * Defaults to 5500 when unset; returns -1 only when no store exists.
     */
    public int getVvmActivePort() {
        int vvmPort = -1;
        if(prefs != null) {
            vvmPort = prefs.getInt("VVMActivePort", 5500);
        }
        return vvmPort;
    }

    /**
     * The field assignments happen before the null-store check, so in-memory fields update even
     * when nothing can be persisted.
     */
    public void saveDetails(VvmEnums.ProvisioningStatus provisioningStatus,
                            VvmEnums.StatusReturnCode statusReturnCode,
                            VvmEnums.ResetGreetingOnActivation resetGreetingOnActivation,
                            String subscriptionUrl, String serverAddress, String tuiAccessNumber,
                            String clientSmsDestinationNumber, String imapPort, String imapUserName,
                            String imapPassword, String smtpPort, String smtpUserName,
                            String smtpPassword, int maxGreetingsLength, int maxVvSignatureLength, long identityId) {

        SecureLog.infoStrict(LOG_TAG, "saveDetails");

        // If a save for this identity already exists, clear is called on the store before anything
        // is rewritten, so saving is not a pure merge.
        if (prefs != null && prefs.contains("ImapUserName" + identityId)) {
            SecureLog.infoStrict(LOG_TAG, "Old VVM saveDetails are cleared");
            prefs.clear();
        }

        // A null enum leaves the previous field value in place, and that older value is what gets
        // written below.
        if(provisioningStatus!=null) {
            this.provisioningStatus = provisioningStatus.toString();
        }

        if(statusReturnCode!=null) {
            this.statusReturnCode = statusReturnCode.toString();
        }

        if(resetGreetingOnActivation!=null) {
            this.resetGreetingOnActivation = resetGreetingOnActivation.toString();
        }

        this.subscriptionUrl = subscriptionUrl;
        this.serverAddress = serverAddress;
        this.tuiAccessNumber = tuiAccessNumber;
        this.clientSmsDestinationNumber = clientSmsDestinationNumber;
        this.imapPort = imapPort;
        this.imapUserName = imapUserName;
        this.imapPassword = imapPassword;
        this.smtpPort = smtpPort;
        this.smtpUserName = smtpUserName;
        this.smtpPassword = smtpPassword;
        this.maxGreetingsLength = maxGreetingsLength;
        this.maxVoiceSignatureLength = maxVvSignatureLength;

        // Returns here only after the fields have been set; with no store the values live only in
        // this instance.
        if(prefs == null) {
            SecureLog.warn(LOG_TAG, "ResponseSharedPrefs is null, exiting");
            return;
        }

        // Each key is the name plus the identity id appended as text, for example "ImapPort" with
        // id 42 becomes "ImapPort42".
        prefs.putString("ProvisioningStatus" + identityId, this.provisioningStatus);
        prefs.putString("StatusReturnCode"+identityId, this.statusReturnCode);
        prefs.putString("ResetGreetingOnActivation"+identityId, this.resetGreetingOnActivation);
        prefs.putString("SubscriptionUrl"+identityId, this.subscriptionUrl);
        prefs.putString("ServerAddress"+identityId, this.serverAddress);
        prefs.putString("TuiAccessNumber"+identityId, this.tuiAccessNumber);
        prefs.putString("ClientSmsDestinationNumber"+identityId, this.clientSmsDestinationNumber);
        prefs.putString("ImapPort"+identityId, this.imapPort);
        prefs.putString("ImapUserName"+identityId, this.imapUserName);
        prefs.putString("ImapPassword"+identityId, this.imapPassword);
        prefs.putString("SmtpPort"+identityId, this.smtpPort);
        prefs.putString("SmtpUserName"+identityId, this.smtpUserName);
        prefs.putString("SmtpPassword"+identityId, this.smtpPassword);
        // Stored as ints, unlike the port values, which are kept as strings.
        prefs.putInt("MaxAllowedGreetingsLength"+identityId, this.maxGreetingsLength);
        prefs.putInt("MaxAllowedVoiceSignatureLength"+identityId, this.maxVoiceSignatureLength);
        prefs.putString("ProvisioningStatus"+identityId, this.provisioningStatus);
    }

    public void setAppState(String appState) {

        if(prefs != null) {
            prefs.putString("AppState", appState);
        }
    }

    /**
     * The setters below keep an in-memory copy, but the getters read from the store, never from
     * these fields.
     */
    public void setBeaconNumber(String beaconNumber) {
        this.beaconNumber = beaconNumber;
        if(prefs != null) {
            prefs.putString("BeaconNumber", this.beaconNumber);
        }
    }

    public void setMailBoxGreetings(String mailBoxGreetings) {
        this.mailBoxGreetings = mailBoxGreetings;
        if(prefs != null) {
            prefs.putString("MailBoxGreetings", this.mailBoxGreetings);
        }
    }

    public void setMailBoxInbox(String mailBoxInbox) {
        this.mailBoxInbox = mailBoxInbox;
        if(prefs != null) {
            prefs.putString("MailBoxInbox", this.mailBoxInbox);
        }
    }

    public void setMailBoxTrash(String mailBoxTrash) {
        this.mailBoxTrash = mailBoxTrash;
        if(prefs != null) {
            prefs.putString("MailBoxTrash", this.mailBoxTrash);
        }
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
        if(prefs != null) {
            prefs.putString("SenderNumber", this.senderNumber);
        }
    }

    public void setVvmActivePort(int vvmActivePort){
        if(prefs != null) {
            prefs.putInt("VVMActivePort", vvmActivePort);
        }
    }

    /**
     * Only a writer is provided here; nothing in this class reads "VVMActive" back.
     */
    public void setVvmActive(boolean vvmActive) {
        if(prefs != null) {
            prefs.putBoolean("VVMActive", vvmActive);
        }
    }

    /**
     * If VvmApp has no context yet, prefs stays null for this instance's whole life.
     */
    public VvmSettings(){
        appContext = VvmApp.getContext();
        if (appContext != null) {
            prefs = new KeyValueStore(appContext.getSharedPreferences("MyIDsVVMpref", Context.MODE_PRIVATE), VvmApp.getConfig().getUsername());
        }
    }
}
