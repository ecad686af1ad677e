/*
 * Base class for background actions that the service queue runs: subclasses register one instance
 * under an action string with BackProcessorService, put their parameters into an Intent under the
 * shared EXTRA_ keys below, and get those extras back as a Bundle in runAction. The class also
 * keeps three static lookup tables keyed by switch id, filled once in the static initializer and
 * read through getProcessor. A few static helpers give subclasses the device number, connectivity
 * state and token bookkeeping. encodeBase64 turns a string into unpadded URL-safe Base64.
 */
package com.sydera.myids.service.actions;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import app.contact.GlobalSettings;
import app.dispatch.CallStarter;
import app.dispatch.NumberAlgorithm;
import app.dispatch.RelationCallAlgorithm;
import app.dispatch.SipMessageSender;
import app.dispatch.SmsMessageSender;
import app.dispatch.TdmCallStarter;
import app.ui.callbacks.SessionFactory;
import app.ui.callbacks.SyncCallback;
import app.ui.callbacks.ValidationCallback;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Subclasses implement runAction; the static tables and EXTRA_ keys are shared by every subclass
 * because they live on this class, not on instances.
 */
public abstract class BaseServiceAction {
    /**
     * Each EXTRA_ constant is the Bundle key one side writes in an enqueue method and runAction
     * reads back, so the writer and reader must use the same constant and the same value type
     * (putLong with getLong, putInt with getInt), or the read returns the type's default instead
     * of the value.
     */
    protected static final String EXTRA_NUMBER = "com.sydera.myids.service.extra.NUMBER";
    protected static final String EXTRA_GUEST = "com.sydera.myids.service.extra.GUEST";
    protected static final String EXTRA_AMI_HOST = "com.sydera.myids.service.extra.AMI_HOST";
    protected static final String EXTRA_SESSION_ID = "com.sydera.myids.service.extra.SESSION_ID";
    protected static final String EXTRA_URL = "com.sydera.myids.service.extra.URL";
    protected static final String EXTRA_USERNAME = "com.sydera.myids.service.extra.USERNAME";
    protected static final String EXTRA_PASSWORD = "com.sydera.myids.service.extra.PASSWORD";
    protected static final String EXTRA_SIP_PASSWORD = "com.sydera.myids.service.extra.SIP_PASSWORD";
    /**
     * GetAvailabilityScheduleService stores a long row id under this key and reads it with
     * getLong.
     */
    protected static final String EXTRA_IDENTITY = "com.sydera.myids.service.extra.IDENTITY";
    protected static final String EXTRA_DEVICE_NUM = "com.sydera.myids.service.extra.DEVICE_NUM";
    protected static final String EXTRA_REGION = "com.sydera.myids.service.extra.REGION";
    protected static final String EXTRA_APP = "com.sydera.myids.service.extra.APP";
    protected static final String EXTRA_SIGNUP_USERNAME = "com.sydera.myids.service.extra.SIGNUP_USERNAME";
    protected static final String EXTRA_WEB_PASSWORD = "com.sydera.myids.service.extra.WEB_PASSWORD";

    protected static final String EXTRA_ORG = "com.sydera.myids.service.extra.ORG";
    protected static final String EXTRA_CLTOKEN = "com.sydera.myids.service.extra.cltoken";
    protected static final String EXTRA_UUID = "com.sydera.myids.service.extra.UUID";
    /**
     * Switch id to SyncCallback table, public and mutable; entries added at runtime are visible to
     * every caller of getProcessor.
     */
    public static HashMap<Long, SyncCallback> LOCAL_PROCESSORS = new HashMap<>();
    /**
     * Switch id to SessionFactory table, filled only in the static block below.
     */
    protected static HashMap<Long, SessionFactory> QUEUE_PROCESSORS = new HashMap<>();
    /**
     * Switch id to ValidationCallback table, filled only in the static block below.
     */
    protected static HashMap<Long, ValidationCallback> JOB_PROCESSORS = new HashMap<>();
    protected static final String EXTRA_OPTION = "com.sydera.myids.service.extra.OPTION";
    protected static final String EXTRA_TIMEOUT = "com.sydera.myids.service.extra.TIMEOUT";
    protected static final String EXTRA_TODO_ACTION = "com.sydera.myids.service.extra.TODO_ACTION";
    protected static final String EXTRA_CONNECTED_TO = "com.sydera.myids.service.extra.CONNECTED_TO";
    protected static final String EXTRA_USER_ID = "com.sydera.myids.service.extra.USER_ID";
    protected static final String EXTRA_EXTRAGDTOKEN = "com.sydera.myids.service.extra.EXTRAGDTOKEN";
    protected static final String EXTRA_EMAIL = "com.sydera.myids.service.extra.EMAIL";
    protected static final String EXTRA_THREAD_TYPE = "com.sydera.myids.service.extra.THREAD_TYPE";
    protected static final String EXTRA_TYPE = "com.sydera.myids.service.extra.TYPE";
    protected static final String EXTRA_ICON = "com.sydera.myids.service.extra.ICON";
    protected static final String EXTRA_CONTACTID = "com.sydera.myids.service.extra.CONTACTID";
    /*Recipient*/
    protected static final String EXTRA_RECIPIENT = "com.sydera.myids.service.extra.RECIPIENT";
    protected static final String EXTRA_ACTION = "com.sydera.myids.service.extra.ACTION";
    protected static final String EXTRA_MESSAGEID = "com.sydera.myids.service.extra.MESSAGEID";
    protected static final String EXTRA_COMMAND = "com.sydera.myids.service.extra.COMMAND";
    protected static final String EXTRA_MESSAGETIMESTAMP = "com.sydera.myids.service.extra.MESSAGETIMESTAMP";
    protected static final String EXTRA_DEVICE_TYPE = "com.sydera.myids.service.extra.DEVICE_TYPE";
    protected static final String EXTRA_MESSAGE_READ_TIMESTAMP = "com.sydera.myids.service.extra.MESSAGE_READ_TIMESTAMP";
    protected static final String EXTRA_ACKNOWLEDGEMENT = "com.sydera.myids.service.extra.ACKNOWLEDGEMENT";
    protected static final String EXTRA_CONTACT = "com.sydera.myids.service.extra.CONTACT";
    protected static final String EXTRA_POSITION = "com.sydera.myids.service.extra.POSITION";
    protected static final String EXTRA_PHONE = "com.sydera.myids.service.extra.PHONE";
    protected static final String EXTRA_SMSMESSAGE_PUSH = "com.sydera.myids.service.extra.SMSMESSAGE_PUSH";
    protected static final String EXTRA_FAILEDSMS_IDENTITY = "com.sydera.myids.service.extra.FAILEDSMSIdentity";
    protected static final String EXTRA_FAILEDSMS = "com.sydera.myids.service.extra.FAILEDSMS";
    protected static final String EXTRA_USERID = "com.sydera.myids.service.extra.USERID";
    protected static final String EXTRA_CLIENT_PIN = "com.sydera.myids.service.extra.CLIENT_PIN";
    /**
     * The key string ends with a space, so any reader must use this constant rather than a retyped
     * literal.
     */
    protected static final String EXTRA_E911_STATUS = "com.sydera.myids.service.extra.E911_STATUS ";
    protected static final String EXTRA_E911_STATUS_UPDATE_AT = "com.sydera.myids.service.extra.E911_STATUS_UPDATE_AT ";
    protected static final String EXTRA_VIRTUAL_NUMBER = "com.sydera.myids.service.extra.VIRTUAL_NUMBER";
    protected static final String EXTRA_COUNTER_PARTY = "com.sydera.myids.service.extra.COUNTER_PARTY";
    protected static final String EXTRA_THREAD_ID = "com.sydera.myids.service.extra.THREAD_ID";
    protected static final String EXTRA_SETTING_VALUE = "com.sydera.myids.service.extra.SETTING_VALUE";
    protected static final String EXTRA_E911_USERINFO = "com.sydera.myids.service.extra.E911_USERINFO";
    protected static final String EXTRA_TOKEN = "com.sydera.myids.service.extra.TOKEN";
    protected static final String EXTRA_SYNC = "com.sydera.myids.service.extra.SYNC";
    protected static final String EXTRA_CALL = "com.sydera.myids.service.extra.CALL";
    protected static final String EXTRA_PEER = "com.sydera.myids.service.extra.PEER";
    protected static final String EXTRA_VALUE = "com.sydera.myids.service.extra.VALUE";
    protected static final String EXTRA_PURCHASE_DATA = "com.sydera.myids.service.extra.PURCHASE_DATA";
    protected static final String EXTRA_PIN = "com.sydera.myids.service.extra.PIN";
    protected static final String EXTRA_PAYLOAD = "com.sydera.myids.service.extra.PAYLOAD";
    protected static final String EXTRA_IDENTITY_NUM = "com.sydera.myids.service.extra.IDENTITY_NUM";
    protected static final String EXTRA_SORT = "com.sydera.myids.service.extra.SORT";
    protected static final String EXTRA_INBOUND = "com.sydera.myids.service.extra.INBOUND";
    protected static final String EXTRA_INBOUND_MECH = "com.sydera.myids.service.extra.INBOUND_MECH";
    protected static final String EXTRA_SELARGS = "com.sydera.myids.service.extra.SELARGS";
    protected static final String EXTRA_OLD_VERSION = "com.sydera.myids.service.extra.OLD_VERSION";
    protected static final String EXTRA_NEW_VERSION = "com.sydera.myids.service.extra.NEW_VERSION";
    protected static final String EXTRA_MARKET_CODE = "com.sydera.myids.service.extra.MARKET_CODE";
    protected static final String EXTRA_FAR_NUM = "com.sydera.myids.service.extra.FAR_NUM";
    protected static final String EXTRA_FROM_NUMBER = "com.sydera.myids.service.extra.FROM_NUMBER";
    protected static final String EXTRA_UDEV_ID = "com.sydera.myids.service.extra.UDEV_ID";
    protected static final String EXTRA_TO_NUMBER = "com.sydera.myids.service.extra.TO_NUMBER";
    protected static final String EXTRA_TEXT = "com.sydera.myids.service.extra.TEXT";
    /* TRANSFER CALL */
    protected static final String EXTRA_TRANSFER_TO_NUMBER = "com.sydera.myids.service.extra.TRANSFER_TO_NUMBER ";
    /**
     * The key string repeats EXTRA_ after the prefix and ends with a space; use the constant, not
     * a literal.
     */
    protected static final String EXTRA_AFTER_UP = "com.sydera.myids.service.extra.EXTRA_AFTER_UP ";
    /**
     * QueueExchangeContactsService stores an int identity id under this key and reads it back with
     * getInt.
     */
    protected static final String EXTRA_ID = "com.sydera.myids.service.extra.ID";
    protected static final String EXTRA_IP = "com.sydera.myids.service.extra.IP";
    /**
     * Holds the same string as EXTRA_VALUE and EXTRA_VALUE_2, so in one Bundle all three names
     * address a single entry and the last put wins.
     */
    protected static final String EXTRA_VALUE_3 = "com.sydera.myids.service.extra.VALUE";
    protected static final String EXTRA_ADK_ADDRESS = "com.sydera.myids.service.extra.ADK_ADDRESS";
    protected static final String EXTRA_CHANNEL_VALUE = "com.sydera.myids.service.extra.CHANNEL_VALUE";
    /**
     * Same key string as EXTRA_VALUE; see EXTRA_VALUE_3.
     */
    protected static final String EXTRA_VALUE_2 = "com.sydera.myids.service.extra.VALUE";
    protected static final String EXTRA_FROMQUEUE = "com.sydera.myids.service.extra.FROMQUEUE";
    protected static final String EXTRA_ENABLED = "com.sydera.myids.service.extra.ENABLED";
    protected static final String EXTRA_TOTAL = "com.sydera.myids.service.extra.TOTAL";
    protected static final String EXTRA_LIST = "com.sydera.myids.service.extra.LIST";
    protected static final String EXTRA_SCHEDULE_DESC = "com.sydera.myids.service.extra.SCHEDULE_DESC";
    protected static final String EXTRA_COUNT = "com.sydera.myids.service.extra.COUNT";
    protected static final String EXTRA_SCHEDULE_DATE = "com.sydera.myids.service.extra.SCHEDULE_DATE";
    protected static final String EXTRA_APP_NAME = "com.sydera.myids.service.extra.APP_NAME";
    protected static final String EXTRA_PRIMARY_NUMBER = "com.sydera.myids.service.extra.PRIMARY_NUMBER";
    protected static final String EXTRA_COMPLETED = "com.sydera.myids.service.extra.COMPLETED";
    protected static final String EXTRA_PARAMETER = "com.sydera.myids.service.extra.PARAMETER";
    /**
     * Same key string as EXTRA_PASSWORD, so both names read and write the same Bundle entry.
     */
    protected static final String EXTRA_PASSWORD_ALT = "com.sydera.myids.service.extra.PASSWORD";
    protected static final String EXTRA_SLS_NUM = "com.sydera.myids.service.extra.SLS_NUM";
    protected static final String EXTRA_SIPPASSWORD = "com.sydera.myids.service.extra.SIPPASSWORD";
    protected static final String EXTRA_NAME = "com.sydera.myids.service.extra.NAME";
    protected static final String EXTRA_FROMNUMBER = "com.sydera.myids.service.extra.FROMNUMBER";
    protected static final String EXTRA_TONUMBER = "com.sydera.myids.service.extra.TONUMBER";
    protected static final String EXTRA_SMS_CAPABLE = "com.sydera.myids.service.extra.SMS_CAPABLE";
    protected static final String EXTRA_SYSTEM_GEN = "com.sydera.myids.service.extra.SYSTEM_GEN";
    protected static final String EXTRA_WIFI_ONLY = "com.sydera.myids.service.extra.WIFI_ONLY";
    protected static final String EXTRA_SEARCH = "com.sydera.myids.service.extra.SEARCH";
    protected static final String EXTRA_CONTACT_SOURCE = "com.sydera.myids.service.extra.CONTACT_SOURCE";
    protected static final String EXTRA_CONTROLID = "com.sydera.myids.service.extra.CONTROLID";
    protected static final String EXTRA_BLOCKED_NUMBERS = "com.sydera.myids.service.extra.blocked_numbers";
    protected static final String EXTRA_GROUP = "com.sydera.myids.service.extra.GROUP";

    static {
        // Runs once when the class is loaded, before any subclass can be used, so the tables are
        // already filled by the time getProcessor is first called. Switch ids 1 and 2 each get
        // their own SipMessageSender instance, not a shared one.
        LOCAL_PROCESSORS.put(0l, new SmsMessageSender());
        LOCAL_PROCESSORS.put(1l, new SipMessageSender());
        LOCAL_PROCESSORS.put(2l, new SipMessageSender());
        // Ids 0 and 2 map to separate TdmCallStarter instances; only id 1 maps to CallStarter.
        JOB_PROCESSORS.put(0l, new TdmCallStarter());
        JOB_PROCESSORS.put(1l, new CallStarter());
        JOB_PROCESSORS.put(2l, new TdmCallStarter());
        // This table has no entry for id 2, unlike the other two tables.
        QUEUE_PROCESSORS.put(0l, new NumberAlgorithm());
        QUEUE_PROCESSORS.put(1l, new RelationCallAlgorithm());
    }

    public boolean active;

    /**
     * Returns the device number held by the settings store; it is used as the username.
     */
    protected static String getUsername() {
        return MyIDsApplication.getSettingsStore().getDeviceNumber();
    }

    /**
     * Plain HashMap lookup, so any id other than 0, 1 or 2, or one added at runtime, gives null,
     * and callers must check for it. Example: getProcessor(1) returns the SipMessageSender stored
     * at key 1L, getProcessor(5) returns null.
     */
    public static SyncCallback getProcessor(long switchId) {
        return LOCAL_PROCESSORS.get(switchId);
    }

    /**
     * Delegates to ConnectivityReceiver's static connectivity flag.
     */
    protected static boolean isConnected() {
        return ConnectivityReceiver.isConnected();
    }

    /**
     * Compares the token passed in with the one already held in settings. Case one: the stored
     * token is non-empty and differs from the passed one, so the stored value is written back and
     * UpdateUserDeviceProclet is started. Case two: nothing is stored and the passed token is
     * non-empty, so the passed token is saved. When both are empty, or both are equal, nothing is
     * written and nothing is started.
     */
    public static void updateUsername(String token, GlobalSettings settings) {
        String tokenDecoded = settings.getMyidToken();
        if (!TextUtils.isEmpty(tokenDecoded) && !TextUtils.equals(token, tokenDecoded)) {
            // Update token at server only if it has been added to settings store
            settings.setMyidToken(tokenDecoded);
            UpdateUserDeviceProclet.start();
        } else if (TextUtils.isEmpty(tokenDecoded) && !TextUtils.isEmpty(token)) {
            // Store token to settings store
            settings.setMyidToken(token);
        }
    }

    /**
     * Returns null for a null or empty source, and also when the UTF-8 charset lookup throws;
     * callers must handle null.
     */
    public String encodeBase64(String source){
        String base64EncodeStr = null;
        try {
        if(!TextUtils.isEmpty(source)){
            // NO_WRAP drops line breaks, URL_SAFE uses '-' and '_' in place of '+' and '/', and
            // NO_PADDING drops trailing '='. Example: "hi" is bytes 0x68 0x69, which encode to
            // "aGk=" and are returned as "aGk".
            byte[] base64EncodeByte = Base64.encode(source.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            // The output of Base64 is ASCII only, so building the String with the platform default
            // charset gives the same characters.
            base64EncodeStr =  new String(base64EncodeByte);

        }
        }catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return base64EncodeStr;
    }

    /**
     * Called by BackProcessorService with the extras of the queued Intent; implementations read
     * their parameters with the EXTRA_ keys.
     */
    public abstract void runAction(Bundle b);
}
