/*
 * Provides the encrypted SQLCipher helper for the "multiIdentities" database at schema version 72,
 * along with the column-name constants for its Identities and Identity_Config tables. Callers get
 * one process-wide instance from getInstance and open connections through getDatabase, which
 * always passes the key from SchemaManager. When the stored version differs, the base helper calls
 * onCreate or onUpgrade during that open, and both hand the work to SchemaManager. The static
 * createIdentitiesTable and upgradeDatabase take the database as an argument: the first builds the
 * current Identities table and then its config table, and the second adds columns step by step for
 * each version boundary crossed. Two maintenance methods drop every table in the catalog or delete
 * identities that share a number.
 */
package com.sydera.myids.provider;

import android.content.Context;
import android.database.Cursor;

import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.contact.Identity;
import app.log.SecureLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so the database file is encrypted and each open must
 * supply the key. The base class calls onCreate or onUpgrade inside that open whenever the stored
 * user_version is not 72.
 */
public class IdentitiesDbHelper extends SQLiteOpenHelper {

	/**
	 * Every SecureLog call in this class passes this string as its tag. Its capital "DB" differs
	 * from the class name, so log searches must use this exact text.
	 */
	private static final String TAG = "IdentitiesDBHelper";
	
	/**
	 * This singleton is created lazily and kept for the life of the process. It is assigned only
	 * inside the synchronized getInstance, so it is never replaced once set.
	 */
	private static IdentitiesDbHelper instance=null;

	public interface TableNames {
		public static final String IDENTITIES_TABLE = "Identities";
		public static final String IDENTITY_CONFIG_TABLE = "Identity_Config";

		/**
		 * This list holds only IDENTITIES_TABLE; IDENTITY_CONFIG_TABLE is not in it, so code that
		 * walks this list will not see the config table.
		 */
		public static final String[] TABLE_NAME_LIST = {IDENTITIES_TABLE};
	}
	/**
	 * Each constant's value is the stored column name used by createIdentitiesTable. The ALTER
	 * statements in upgradeDatabase spell the same names as literals rather than using these
	 * constants, so renaming a value here also requires changing the matching ALTER text.
	 */
	public interface IdentitiesColumns {
		public static final String ID = "_id";
		public static final String ICON = "icon";
		public static final String COLOR = "color";
		public static final String NAME = "name";
		public static final String NUMBER = "number";
		public static final String CALL_MECHANISM_IN = "call_mechanism_in";
		public static final String CALL_MECHANISM_OUT = "call_mechanism_out";
		public static final String ALGORITHM = "algorithm";
		public static final String DATA_CHANNEL = "data_channel";
		public static final String RANGE_START = "range_start";
		public static final String RANGE_END = "range_end";
		public static final String FULL_INDICATOR = "full_indicator";
		public static final String RESERVED_COUNT = "reserved_count";
		public static final String LOW_WATER_MARK = "low_water_mark";
		public static final String HIGH_WATER_MARK = "high_water_mark";
		public static final String SERVER_IP = "server_ip";
		public static final String ORG_ID = "org_id";
		public static final String SMS_ENABLED = "sms_enabled";
		public static final String SIP_USERNAME = "sip_username";
		public static final String SIP_PASSWORD = "sip_password";
		public static final String SIP_REG_INTERVAL = "sip_reg_interval";
		public static final String SIP_ADDRESS = "sip_address";
		public static final String MYID_VM_ACCESS_NUMBER = "myid_vm_access_number";
		public static final String INBOUND_PATH = "inbound_path";
		public static final String OUTBOUND_PATH = "outbound_path";
		public static final String TUI_PASSWORD = "tui_password";
		public static final String SMS_CAPABLE = "sms_capable";
		public static final String MYID_TOKEN = "myid_token";
		public static final String VVM_TOKEN = "vvm_token";
		public static final String CALL_WAITING = "call_waiting";
		public static final String CALL_RECORDING = "call_recording";
		public static final String CALL_CONFERENCING = "call_conferencing";
		public static final String CALL_RINGTONE = "call_ringtone";
		public static final String CALL_VIBRATION = "call_vibration";
		public static final String BLOCK_CALLER_ID = "block_caller_id";
		public static final String VM_TO_TEXT = "vm_to_text";
		public static final String VM_RINGTONE = "vm_ringtone";
		public static final String VM_VIBRATION = "vm_vibration";
		public static final String SMS_RINGTONE = "sms_ringtone";
		public static final String SMS_VIBRATION = "sms_vibration";
		public static final String CALL_TRANSFER = "call_transfer";
		public static final String VM_ACTIVE = "vm_active";
		public static final String VM_SOUND = "vm_sound";
		public static final String VM_GREETING = "vm_greeting";
		public static final String WIFI_CALLING = "wifi_calling";
		public static final String ROUTING_FALLBACK = "routing_fallback";
		public static final String VM_SYNC_WHEN_MOBILE = "vm_sync_when_mobile";
		public static final String VM_DOWNLOAD_WHEN_ROAMING = "vm_download_when_roaming";
		public static final String VM_DOWNLOAD_WHEN_WIFI = "vm_download_when_wifi";
		public static final String VM_DOWNLOAD_WHEN_MOBILE = "vm_download_when_mobile";
		public static final String CALL_FORWARD = "call_forward";
		public static final String DO_NOT_DISTURB = "do_not_disturb";
		public static final String FORWARDED_NUMBER = "forwarded_number";
		public static final String NETWORK_FALLBACK = "network_fallback";
		public static final String PROFILE_PHOTO = "profile_photo";
		public static final String ACTIVE = "active";
		public static final String WIFI_ONLY = "wifi_only";
		public static final String VOICEMAIL_ALLOWED ="voicemail_allowed";
		public static final String VVM_ENABLED = "vvm_enabled";
		public static final String NATIVE_CONTACTS_IMPORTED = "native_contacts_imported";
		public static final String DIALER_MINUTES_ON = "dialer_minutes_on";
		public static final String IMAP_USER_NAME = "imap_user_name";
		public static final String IMAP_PASSWORD = "imap_password";
		public static final String VVM_SERVER_ADDRESS = "vvm_server_address";
		public static final String VVM_APP_STATE = "vvm_app_state";
		public static final String VVM_SYNC_FIRST_TIME = "vvm_sync_first_time";
		public static final String VVM_SMS_FIRST_TIME = "vvm_sms_first_time";
		public static final String VVM_SENDER_NUMBER = "vvm_sender_number";
		public static final String IMAP_PORT = "imap_port";
		public static final String ENABLE_TDM_SMS = "enable_tdm_sms";
		public static final String CONTACTS_USE_NATIVE = "contacts_use_native";
		public static final String CONTACTS_SORT_METHOD = "contacts_sort_method";
		public static final String CONTACTS_DISPLAY_ORDER_METHOD = "contacts_display_order_method";
		public static final String EXCHANGE_SERVER = "exchange_server";
		public static final String EXCHANGE_USER = "exchange_user";
		public static final String EXCHANGE_PASSWORD = "exchange_password";
		public static final String E911_STATUS = "e911_status";
		public static final String E911_PERSONAL_INFO = "e911_personal_info";
		public static final String E911_24HRS_ENABLE = "e911_24hrs_enable";
		public static final String EXCHANGE_SYNC_INTERVAL = "exchange_sync_interval";
		public static final String AVAILABILITY_SCHEDULE = "availability_schedule";
		public static final String EXCHANGE_SYNC_STATE = "exchange_sync_state";
		public static final String EXCHANGE_SYNC_TIME = "exchange_sync_time";
		public static final String INBOUND_CALLS_ALLOW_DATA = "inbound_calls_allow_data";
		public static final String INBOUND_CALLS_ALLOW_MINUTES = "inbound_calls_allow_minutes";
		public static final String INBOUND_CALLS_ALLOW_FALLBACK = "inbound_calls_allow_fallback";
		/**
		 * The "oubound" spelling is the actual column name in existing databases, for both create
		 * and upgrade. Correcting it here alone would make queries name a column that installed
		 * databases do not have.
		 */
		public static final String OUBOUND_CALLS_ALLOW_DATA = "oubound_calls_allow_data";
		public static final String OUBOUND_CALLS_ALLOW_MINUTES = "oubound_calls_allow_minutes";
		public static final String OUBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER = "oubound_calls_allow_choose_on_dialer";
		public static final String CONTACTS_ALLOW_USE_NATIVE = "contacts_allow_use_native";
		public static final String CONTACTS_ALLOW_IMPORT_NATIVE = "contacts_allow_import_native";
		public static final String CONTACTS_ALLOW_EXCHANGE = "contacts_allow_exchange";
		public static final String ALLOW_LINE_NAME_CHANGE = "allow_line_name_change";
		public static final String ALLOW_CALL_FORWARDING = "allow_call_forwarding";
		public static final String ALLOW_TIME_OF_DAY_SCHEDULING = "allow_time_of_day_scheduling";
		public static final String ALLOW_CLI_RESTRICTION = "allow_cli_restriction";
		public static final String ALLOW_BROADCAST_CALLING = "allow_broadcast_calling";
		public static final String VVM_ALLOW_SPOKEN_NAME_RECORDING = "vvm_allow_spoken_name_recording";
		public static final String VVM_ALLOW_CUSTOM_GREETING_RECORDING = "vvm_allow_custom_greeting_recording";
		public static final String V2T_ALLOW = "v2t_allow";
		public static final String NUMBER_OF_SMS_RECIPIENTS = "number_of_sms_recipients";
		public static final String ALLOW_ZOMBIE_WIFI = "allow_zombie_wifi";
		public static final String ALLOW_BLACKLIST = "allow_blacklist";
		public static final String BROADCAST_EXTENSION = "broadcast_extension";
		public static final String EXTENSION_SEQUENTIAL_NUMBERS = "extension_sequential_numbers";
		public static final String LAST_MESSAGE_TIME = "last_message_time";
		public static final String DEFAULT_OUTBOUND_CALLING = "default_outbound_calling";
		public static final String DEFAULT_INBOUND_CALLING = "default_inbound_calling";
		public static final String BUSINESS_HOURS_TIME_ZONE = "business_hours_time_zone";
		public static final String IS_PICTURE_MESSAGE_ENABLED = "is_picture_message_enabled";
		public static final String OUTBOUND_CALLS_HIDE_TDM = "outbound_calls_hide_tdm";
		public static final String SUSPENDED = "suspended";
		public static final String EXCHANGE_MODERN_AUTH = "exchange_modern_auth";

	}
	public interface IdentityColumns {

		/**
		 * Cursor column indexes follow the order of this array, not the table's order. The array
		 * leaves out EXCHANGE_SYNC_TIME and EXCHANGE_MODERN_AUTH, so a cursor built from this
		 * projection has no values for those two columns.
		 */
		public static final String[] COLUMN_NAMES = new String[]
				{
						IdentitiesColumns.ID, 
						IdentitiesColumns.ICON, 
						IdentitiesColumns.COLOR, 
						IdentitiesColumns.NAME, 
						IdentitiesColumns.NUMBER,
						IdentitiesColumns.CALL_MECHANISM_IN,
						IdentitiesColumns.CALL_MECHANISM_OUT,
						IdentitiesColumns.ALGORITHM ,
						IdentitiesColumns.DATA_CHANNEL ,
						IdentitiesColumns.RANGE_START,
						IdentitiesColumns.RANGE_END,
						IdentitiesColumns.FULL_INDICATOR,
						IdentitiesColumns.RESERVED_COUNT,
						IdentitiesColumns.LOW_WATER_MARK,
						IdentitiesColumns.HIGH_WATER_MARK,
						IdentitiesColumns.SERVER_IP,
						IdentitiesColumns.ORG_ID,
						IdentitiesColumns.SMS_ENABLED,
						IdentitiesColumns.SIP_USERNAME,
						IdentitiesColumns.SIP_PASSWORD,
						IdentitiesColumns.SIP_REG_INTERVAL,
						IdentitiesColumns.SIP_ADDRESS,
						IdentitiesColumns.MYID_VM_ACCESS_NUMBER,
						IdentitiesColumns.INBOUND_PATH,
						IdentitiesColumns.OUTBOUND_PATH,
						IdentitiesColumns.TUI_PASSWORD,
						IdentitiesColumns.SMS_CAPABLE,
						IdentitiesColumns.MYID_TOKEN,
						IdentitiesColumns.VVM_TOKEN,
						IdentitiesColumns.CALL_WAITING,
						IdentitiesColumns.CALL_RECORDING,
						IdentitiesColumns.CALL_CONFERENCING,
						IdentitiesColumns.CALL_RINGTONE,
						IdentitiesColumns.CALL_VIBRATION,
						IdentitiesColumns.BLOCK_CALLER_ID,
						IdentitiesColumns.VM_TO_TEXT,
						IdentitiesColumns.VM_RINGTONE,
						IdentitiesColumns.VM_VIBRATION,
						IdentitiesColumns.SMS_RINGTONE,
						IdentitiesColumns.SMS_VIBRATION,
						IdentitiesColumns.CALL_TRANSFER,
						IdentitiesColumns.VM_ACTIVE,
						IdentitiesColumns.VM_SOUND,
						IdentitiesColumns.VM_GREETING,
						IdentitiesColumns.WIFI_CALLING,
						IdentitiesColumns.ROUTING_FALLBACK,
						IdentitiesColumns.VM_SYNC_WHEN_MOBILE,
						IdentitiesColumns.VM_DOWNLOAD_WHEN_ROAMING,
						IdentitiesColumns.VM_DOWNLOAD_WHEN_WIFI,
						IdentitiesColumns.VM_DOWNLOAD_WHEN_MOBILE,
						IdentitiesColumns.CALL_FORWARD,
						IdentitiesColumns.DO_NOT_DISTURB,
						IdentitiesColumns.FORWARDED_NUMBER,
						IdentitiesColumns.NETWORK_FALLBACK,
						IdentitiesColumns.PROFILE_PHOTO,
						IdentitiesColumns.ACTIVE,
						IdentitiesColumns.WIFI_ONLY,
						IdentitiesColumns.VOICEMAIL_ALLOWED,
						IdentitiesColumns.VVM_ENABLED,
						IdentitiesColumns.NATIVE_CONTACTS_IMPORTED,
						IdentitiesColumns.DIALER_MINUTES_ON,
						IdentitiesColumns.IMAP_USER_NAME,
						IdentitiesColumns.IMAP_PASSWORD,
						IdentitiesColumns.VVM_SERVER_ADDRESS,
						IdentitiesColumns.VVM_APP_STATE,
						IdentitiesColumns.VVM_SYNC_FIRST_TIME,
						IdentitiesColumns.VVM_SMS_FIRST_TIME,
						IdentitiesColumns.VVM_SENDER_NUMBER,
						IdentitiesColumns.IMAP_PORT,
						IdentitiesColumns.ENABLE_TDM_SMS,
						IdentitiesColumns.CONTACTS_USE_NATIVE,
						IdentitiesColumns.CONTACTS_SORT_METHOD,
						IdentitiesColumns.CONTACTS_DISPLAY_ORDER_METHOD,
						IdentitiesColumns.EXCHANGE_SERVER,
						IdentitiesColumns.EXCHANGE_USER,
						IdentitiesColumns.EXCHANGE_PASSWORD,
						IdentitiesColumns.E911_STATUS,
						IdentitiesColumns.E911_PERSONAL_INFO,
						IdentitiesColumns.EXCHANGE_SYNC_INTERVAL,
						IdentitiesColumns.AVAILABILITY_SCHEDULE,
						IdentitiesColumns.EXCHANGE_SYNC_STATE,
						IdentitiesColumns.INBOUND_CALLS_ALLOW_DATA,
						IdentitiesColumns.INBOUND_CALLS_ALLOW_MINUTES,
						IdentitiesColumns.INBOUND_CALLS_ALLOW_FALLBACK,
						IdentitiesColumns.OUBOUND_CALLS_ALLOW_DATA,
						IdentitiesColumns.OUBOUND_CALLS_ALLOW_MINUTES,
						IdentitiesColumns.OUBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER,
						IdentitiesColumns.CONTACTS_ALLOW_USE_NATIVE,
						IdentitiesColumns.CONTACTS_ALLOW_IMPORT_NATIVE,
						IdentitiesColumns.CONTACTS_ALLOW_EXCHANGE,
						IdentitiesColumns.ALLOW_LINE_NAME_CHANGE,
						IdentitiesColumns.ALLOW_CALL_FORWARDING,
						IdentitiesColumns.ALLOW_TIME_OF_DAY_SCHEDULING,
						IdentitiesColumns.ALLOW_CLI_RESTRICTION,
						IdentitiesColumns.ALLOW_BROADCAST_CALLING,
						IdentitiesColumns.VVM_ALLOW_SPOKEN_NAME_RECORDING,
						IdentitiesColumns.VVM_ALLOW_CUSTOM_GREETING_RECORDING,
						IdentitiesColumns.V2T_ALLOW,
						IdentitiesColumns.NUMBER_OF_SMS_RECIPIENTS,
						IdentitiesColumns.ALLOW_ZOMBIE_WIFI,
						IdentitiesColumns.ALLOW_BLACKLIST,
						IdentitiesColumns.BROADCAST_EXTENSION,
						IdentitiesColumns.EXTENSION_SEQUENTIAL_NUMBERS,
						IdentitiesColumns.LAST_MESSAGE_TIME,
						IdentitiesColumns.DEFAULT_OUTBOUND_CALLING,
						IdentitiesColumns.DEFAULT_INBOUND_CALLING,
						IdentitiesColumns.BUSINESS_HOURS_TIME_ZONE,
						IdentitiesColumns.IS_PICTURE_MESSAGE_ENABLED,
						IdentitiesColumns.OUTBOUND_CALLS_HIDE_TDM,
						IdentitiesColumns.SUSPENDED,
						IdentitiesColumns.E911_24HRS_ENABLE
				};
	}

	/**
	 * The names here match the Identity_Config DDL in createIdentityConfigTable. IDENTITY_ID is
	 * declared there as a foreign key to Identities._id.
	 */
	public interface IdentityConfigColumns {
		public static final String ID = "_id";
		public static final String IDENTITY_ID = "identity_id";
		public static final String ENABLE_WHATSAPP_MESSAGING = "enable_whatsapp_messaging";
		public static final String WHATSAPP_CONFIG = "whatsapp_config";
		public static final String WHATSAPP_ALERT = "whatsapp_alert";
		public static final String CREATED_ON = "created_on";

	}

	/**
	 * The method builds one CREATE TABLE statement by concatenation and runs it, then creates the
	 * config table. The statement has no IF NOT EXISTS, so calling this on a database that already
	 * has Identities throws before the config table is reached. The version 72 in the log text
	 * matches the version passed to the superclass constructor.
	 */
	public static void createIdentitiesTable(SQLiteDatabase database){

		SecureLog.info(TAG,"create() - Identities Bootstrapping database version: 72");

		// Both sort columns take their default from SORT_DEFAULT.getValue(), written into the SQL
		// as a literal. This is the same default the version-22 and version-24 upgrade steps use,
		// so new and upgraded databases fill these columns the same way.
		ContactSortOrder defaultSort = ContactSortOrder.SORT_DEFAULT;
		// Column order here differs from the order the upgrade steps append columns. For example,
		// IS_PICTURE_MESSAGE_ENABLED comes before SUSPENDED here, while the version-63 step adds
		// suspended first. Code must therefore read columns by name, not by position. Columns
		// declared "boolean" get NUMERIC affinity in SQLite.
		database.execSQL("CREATE TABLE Identities ( "
				+ IdentitiesDbHelper.IdentitiesColumns.ID+" integer primary key "
				+ ", " + IdentitiesColumns.ICON+" integer "
				+ ", " + IdentitiesColumns.COLOR+" integer "
				+ ", " + IdentitiesColumns.NAME+" text "
				+ ", " + IdentitiesColumns.NUMBER+" text "
				+ ", " + IdentitiesColumns.CALL_MECHANISM_IN+" integer "
				+ ", " + IdentitiesColumns.CALL_MECHANISM_OUT+" integer "
				+ ", " + IdentitiesColumns.ALGORITHM+" integer "
				+ ", " + IdentitiesColumns.DATA_CHANNEL+" integer "
				+ ", " + IdentitiesColumns.RANGE_START+" integer "
				+ ", " + IdentitiesColumns.RANGE_END+" integer "
				+ ", " + IdentitiesColumns.FULL_INDICATOR+" integer "
				+ ", " + IdentitiesColumns.RESERVED_COUNT+" integer "
				+ ", " + IdentitiesColumns.LOW_WATER_MARK+" integer "
				+ ", " + IdentitiesColumns.HIGH_WATER_MARK+" integer"
				+ ", " + IdentitiesColumns.SERVER_IP +" text "
				+ ", " + IdentitiesColumns.ORG_ID+" integer "
				+ ", " + IdentitiesColumns.SMS_ENABLED+" boolean "
				+ ", " + IdentitiesColumns.SIP_USERNAME+" text "
				+ "," + IdentitiesColumns.SIP_PASSWORD +" text "
				+ "," + IdentitiesColumns.SIP_REG_INTERVAL+" integer "
				+ "," + IdentitiesColumns.SIP_ADDRESS+" text "
				+ "," + IdentitiesColumns.MYID_VM_ACCESS_NUMBER+" text "
				+ ", " + IdentitiesColumns.INBOUND_PATH+" text "
				+ ", " + IdentitiesColumns.OUTBOUND_PATH+" text "
				+ ", " + IdentitiesColumns.TUI_PASSWORD+" text "
				+ ", " + IdentitiesColumns.SMS_CAPABLE+" boolean "
				+ ", " + IdentitiesColumns.MYID_TOKEN+" text "
				+ ", " + IdentitiesColumns.VVM_TOKEN+" text "
				+ ", " + IdentitiesColumns.CALL_WAITING+" boolean "
				+ ", " + IdentitiesColumns.CALL_RECORDING+" boolean "
				+ "," + IdentitiesColumns.CALL_CONFERENCING+" boolean "
				+ ", " + IdentitiesColumns.CALL_RINGTONE+" text "
				+ ", " + IdentitiesColumns.CALL_VIBRATION+" boolean "
				+ ", " + IdentitiesColumns.BLOCK_CALLER_ID+" boolean "
				+ ", " + IdentitiesColumns.VM_TO_TEXT+" boolean "
				+ ", " + IdentitiesColumns.VM_RINGTONE+" text "
				+ ", " + IdentitiesColumns.VM_VIBRATION+" boolean "
				+ ", " + IdentitiesColumns.SMS_RINGTONE+" text "
				+ "," + IdentitiesColumns.SMS_VIBRATION+" boolean "
				+ ", " + IdentitiesColumns.CALL_TRANSFER+" text "
				+ ", " + IdentitiesColumns.VM_ACTIVE+" boolean "
				+ ", " + IdentitiesColumns.VM_SOUND+" text "
				+ "," + IdentitiesColumns.VM_GREETING +" text "
				+ ", " + IdentitiesColumns.WIFI_CALLING+" boolean "
				+ ", " + IdentitiesColumns.ROUTING_FALLBACK+" text "
				+ ", " + IdentitiesColumns.VM_SYNC_WHEN_MOBILE+" boolean "
				+ ", " + IdentitiesColumns.VM_DOWNLOAD_WHEN_ROAMING+" boolean "
				+ ", " + IdentitiesColumns.VM_DOWNLOAD_WHEN_WIFI+" boolean "
				+ ", " + IdentitiesColumns.VM_DOWNLOAD_WHEN_MOBILE+" boolean "
				+ ", " + IdentitiesColumns.CALL_FORWARD+" boolean "
				+ ", " + IdentitiesColumns.DO_NOT_DISTURB+" boolean "
				+ ", " + IdentitiesColumns.FORWARDED_NUMBER+" text "
				+ ", " + IdentitiesColumns.NETWORK_FALLBACK+" boolean "
				+ ", " + IdentitiesColumns.PROFILE_PHOTO +" text "
				+ ", " + IdentitiesColumns.ACTIVE +" boolean "
				+ ", " + IdentitiesColumns.WIFI_ONLY +" boolean "
				+ ", " + IdentitiesColumns.VOICEMAIL_ALLOWED +" boolean "
				+ ", " + IdentitiesColumns.VVM_ENABLED +" boolean "
				+ ", " + IdentitiesColumns.NATIVE_CONTACTS_IMPORTED +" boolean "
				+ ", " + IdentitiesColumns.DIALER_MINUTES_ON +" boolean "
				+ ", " + IdentitiesColumns.IMAP_USER_NAME +" text "
				+ ", " + IdentitiesColumns.IMAP_PASSWORD +" text "
				+ ", " + IdentitiesColumns.VVM_SERVER_ADDRESS +" text "
				+ ", " + IdentitiesColumns.VVM_APP_STATE +" text "
				+ ", " + IdentitiesColumns.VVM_SYNC_FIRST_TIME +" boolean "
				+ ", " + IdentitiesColumns.VVM_SMS_FIRST_TIME +" boolean "
				+ ", " + IdentitiesColumns.VVM_SENDER_NUMBER +" text "
				+ ", " + IdentitiesColumns.IMAP_PORT +" integer "
				+ ", " + IdentitiesColumns.ENABLE_TDM_SMS +" boolean "
				+ ", " + IdentitiesColumns.CONTACTS_USE_NATIVE +" integer"
				+ ", " + IdentitiesColumns.CONTACTS_SORT_METHOD +" integer default "+defaultSort.getValue()
				+ ", " + IdentitiesColumns.CONTACTS_DISPLAY_ORDER_METHOD +" integer default "+defaultSort.getValue()
				+ ", " + IdentitiesColumns.EXCHANGE_SERVER +" text "
				+ ", " + IdentitiesColumns.EXCHANGE_USER +" text "
				+ ", " + IdentitiesColumns.EXCHANGE_PASSWORD +" text "
				+ ", " + IdentitiesColumns.E911_STATUS +" integer "
				+ ", " + IdentitiesColumns.E911_PERSONAL_INFO +" text"
				+ ", " + IdentitiesColumns.EXCHANGE_SYNC_INTERVAL +" integer "
				+ "," + IdentitiesColumns.AVAILABILITY_SCHEDULE +" text "
				+ "," + IdentitiesColumns.EXCHANGE_SYNC_STATE +" text "
				+ ", " + IdentitiesColumns.EXCHANGE_SYNC_TIME +" text "
				+ "," + IdentitiesColumns.INBOUND_CALLS_ALLOW_DATA +" boolean "
				+ "," + IdentitiesColumns.INBOUND_CALLS_ALLOW_MINUTES +" boolean "
				+ "," + IdentitiesColumns.INBOUND_CALLS_ALLOW_FALLBACK +" boolean "
				+ "," + IdentitiesColumns.OUBOUND_CALLS_ALLOW_DATA +" boolean "
				+ "," + IdentitiesColumns.OUBOUND_CALLS_ALLOW_MINUTES +" boolean "
				+ "," + IdentitiesColumns.OUBOUND_CALLS_ALLOW_CHOOSE_ON_DIALER +" boolean "
				+ "," + IdentitiesColumns.CONTACTS_ALLOW_USE_NATIVE +" boolean "
				+ "," + IdentitiesColumns.CONTACTS_ALLOW_IMPORT_NATIVE +" boolean "
				+ "," + IdentitiesColumns.CONTACTS_ALLOW_EXCHANGE +" boolean "
				+ "," + IdentitiesColumns.ALLOW_LINE_NAME_CHANGE +" boolean "
				+ "," + IdentitiesColumns.ALLOW_CALL_FORWARDING +" boolean "
				+ "," + IdentitiesColumns.ALLOW_TIME_OF_DAY_SCHEDULING +" boolean "
				+ "," + IdentitiesColumns.ALLOW_CLI_RESTRICTION +" boolean "
				+ "," + IdentitiesColumns.ALLOW_BROADCAST_CALLING +" boolean "
				+ "," + IdentitiesColumns.VVM_ALLOW_SPOKEN_NAME_RECORDING +" boolean "
				+ "," + IdentitiesColumns.VVM_ALLOW_CUSTOM_GREETING_RECORDING +" boolean "
				+ "," + IdentitiesColumns.V2T_ALLOW +" boolean "
				+ "," + IdentitiesColumns.NUMBER_OF_SMS_RECIPIENTS +" text "
				+ "," + IdentitiesColumns.ALLOW_ZOMBIE_WIFI +" boolean "
				+ "," + IdentitiesColumns.ALLOW_BLACKLIST +" boolean "
				+ "," + IdentitiesColumns.BROADCAST_EXTENSION + " text "
				+ "," + IdentitiesColumns.EXTENSION_SEQUENTIAL_NUMBERS + " text "
				+ "," + IdentitiesColumns.LAST_MESSAGE_TIME + " text "
				+ "," + IdentitiesColumns.DEFAULT_OUTBOUND_CALLING + " text "
				+ "," + IdentitiesColumns.DEFAULT_INBOUND_CALLING + " text "
				+ "," + IdentitiesColumns.BUSINESS_HOURS_TIME_ZONE + " text "
				+ "," + IdentitiesColumns.IS_PICTURE_MESSAGE_ENABLED + " boolean "
				+ "," + IdentitiesColumns.SUSPENDED + " boolean "
				+ "," + IdentitiesColumns.EXCHANGE_MODERN_AUTH + " boolean "
				+ "," + IdentitiesColumns.OUTBOUND_CALLS_HIDE_TDM + " boolean "
				+ "," + IdentitiesColumns.E911_24HRS_ENABLE +" boolean "

				+ ");");

		// no matter what schema version we're on, bootstrap the config table

		createIdentityConfigTable(database);
	}

	private static void createIdentityConfigTable(SQLiteDatabase database) {
		String strConfigRow = "CREATE TABLE IF NOT EXISTS Identity_Config ( "
				+ IdentityConfigColumns.ID +" integer primary key NOT NULL "
				+ "," + IdentityConfigColumns.IDENTITY_ID+" integer "
				+ "," + IdentityConfigColumns.ENABLE_WHATSAPP_MESSAGING+" boolean "
				+ "," + IdentityConfigColumns.WHATSAPP_ALERT+" boolean "
				+ "," + IdentityConfigColumns.WHATSAPP_CONFIG +" text "
				+ "," + IdentityConfigColumns.CREATED_ON+" integer "
				+ ",FOREIGN KEY (identity_id) REFERENCES Identities (_id) ON DELETE CASCADE ON UPDATE NO ACTION "

				+ ");";

		// A null database makes this a no-op instead of throwing. The statement string is still
		// built, but it is not logged.
		if (database != null)
		{
			// The full DDL text is logged through infoStrict before it runs, so a failing
			// statement can be matched against the log.
			SecureLog.infoStrict(TAG, strConfigRow);
			database.execSQL(strConfigRow);
		}

	}

	/**
	 * For each identity whose contacts source is Exchange, this strips the scheme and EWS path
	 * from the stored server value and writes the row back by id. It first polls every 2.5 seconds
	 * until no thread holds the database lock. That wait is why upgradeDatabase runs it on its own
	 * thread.
	 */
	private static void fixupExchangeServers(SQLiteDatabase database) {
		// wait until no thread holds the database lock
		while (database.isDbLockedByCurrentThread() || database.isDbLockedByOtherThreads()) {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				// Catching the exception clears the interrupted status, so this call sets it
				// again. The loop then keeps waiting until the lock test fails.
				Thread.currentThread().interrupt();
				SecureLog.error(TAG, "InterruptedException value : " + e.getMessage());
			}
		}
		// The Identity object is used as a row iterator here. get() is expected to report whether
		// there is a row to read, next() moves to the following row and ends the loop when it
		// returns false, and close() must run afterwards.
		Identity identity = new Identity();
		try {
			if(identity.get()){
				do {
					// Rows whose getContactsUseNative value is not ContactsSource.Exchange's code
					// are left unchanged.
					if(identity.getContactsUseNative() == ContactsSource.Exchange.getCode()) {
						String server = identity.getExchangeServer();
						SecureLog.infoStrict(TAG,"fixupExchangeServers() - Exchange server: " + server);
						// keep only the host part of the stored server URL
						server = server.replace("https://", "").replace("/ews/exchange.asmx", "");
						identity.getExchangeUser();
						identity.getExchangePassword();
						identity.setExchangeServer(server);
						// The update uses the identity's own id, so only the current row is
						// written.
						identity.updateById(identity.getId());
					}
				} while (identity.next());
			}
		} catch (Exception e) {
			SecureLog.error(TAG,"Exception :"+ e.getMessage());
		} finally {
			identity.close();
		}
	}

	/**
	 * The method is synchronized so that two threads calling at once cannot build two helpers.
	 * Only the first caller's Context is kept; Contexts passed on later calls are ignored.
	 */
	public static synchronized IdentitiesDbHelper getInstance(Context context) {
		if(instance == null)
			instance = new IdentitiesDbHelper(context);
		return instance;

	}

	private IdentitiesDbHelper(Context context) {
		// Opens "multiIdentities" with the default cursor factory at version 72. Raising this
		// number makes the next open call onUpgrade with the stored version as oldVersion.
		super(context, "multiIdentities", null, 72);
	}


	/**
	 * Each block runs when the old-to-new span crosses its boundary, so a large jump runs every
	 * block in between, in order. For example, upgrading 48 to 72 runs the 70 config step and then
	 * the blocks for 49, 50, 51, 52, 55, 58, 63, 67, 68 and 69, skipping every block at 33 or
	 * below. The bounds come in two styles: "<= N && > N" means crossing into N+1, and "< N && >=
	 * N" means crossing into N.
	 */
	public static void upgradeDatabase(final SQLiteDatabase database, int oldVersion, int newVersion) {
		// An exception from any step not wrapped in its own try skips all later steps, is logged and
		// rethrown. The open then fails and the helper does not record the new version, so the
		// steps run again on a later open.
		try {

			SecureLog.infoRedacted(TAG, "upgrade()" + oldVersion + "...." + newVersion);

			// A database created at version 70 or later already has the config table from
			// createIdentitiesTable. This step covers older databases, and IF NOT EXISTS makes
			// running it again harmless.
			if(oldVersion < 70 && newVersion >= 70)
			{
				createIdentityConfigTable(database);
			}

			if (oldVersion <= 6 && newVersion > 6){
				SecureLog.infoRedacted(TAG, "upgrade() - Adding 'VVM enablement' columns");
				database.execSQL("alter table Identities add column voicemail_allowed boolean ;");
				database.execSQL("alter table Identities add column vvm_enabled boolean ;");
			}

			if (oldVersion <= 8 && newVersion > 8){
				database.execSQL("alter table Identities add column native_contacts_imported boolean;");
			}

			if (oldVersion <= 10 && newVersion > 10){
				database.execSQL("alter table Identities add column dialer_minutes_on boolean");
				database.execSQL("alter table Identities add column imap_user_name text");
				database.execSQL("alter table Identities add column imap_password text");
				database.execSQL("alter table Identities add column vvm_server_address text");
				database.execSQL("alter table Identities add column vvm_app_state text");
				database.execSQL("alter table Identities add column vvm_sync_first_time boolean");
				database.execSQL("alter table Identities add column vvm_sms_first_time boolean");
				database.execSQL("alter table Identities add column vvm_sender_number text");
				// "int" here and "integer" in createIdentitiesTable both give the column INTEGER
				// affinity in SQLite, so old and new databases store imap_port the same way.
				database.execSQL("alter table Identities add column imap_port int");


			}

			if(oldVersion <= 11 && newVersion > 11) {
				database.execSQL("alter table Identities add column enable_tdm_sms boolean ");
			}

			// Because both bounds include 21, this block also runs when oldVersion is 21, when the
			// column may already exist. Any exception is dropped without a log line, and the
			// upgrade continues either way.
			if(oldVersion <=21 && newVersion >=21){
				try {
					database.execSQL("alter table Identities add column contacts_use_native int default  " + ContactsSource.Unknown);
				} catch (Exception e) {

				}
			}

			// The default here matches the one in createIdentitiesTable, so existing rows get the
			// same sort value as rows in a fresh install.
			if(oldVersion < 22 && newVersion >= 22){
				ContactSortOrder defaultSort = ContactSortOrder.SORT_DEFAULT;
				database.execSQL("alter table Identities add column contacts_sort_method int default "+defaultSort.getValue());
			}

			if(oldVersion < 24 && newVersion >= 24){
				ContactSortOrder defaultSort = ContactSortOrder.SORT_DEFAULT;
				database.execSQL("alter table Identities add column contacts_display_order_method int default " + defaultSort.getValue());
			}

			if(oldVersion < 27 && newVersion >= 27){
				database.execSQL("alter table Identities add column exchange_server text ");
				database.execSQL("alter table Identities add column exchange_user text ");
				database.execSQL("alter table Identities add column exchange_password text ");
			}

			if(oldVersion < 30 && newVersion >= 30){
				database.execSQL("alter table Identities add column e911_status integer ");
			}

			if(oldVersion < 31 && newVersion >= 31){
				database.execSQL("alter table Identities add column e911_personal_info text ");
			}

			if(oldVersion < 32 && newVersion >= 32){
				// The default of 0 fills the new column for all existing rows.
				database.execSQL("alter table Identities add column exchange_sync_interval integer default 0");
				// The server rewrite is run on a separate thread because fixupExchangeServers
				// waits until no thread holds the database lock. On this thread, which is inside
				// the upgrade, that wait would not end. The rewrite therefore runs only after the
				// upgrade has released the database.
				final SQLiteDatabase db = database;
				// The thread starts and is never joined, so upgradeDatabase returns before the
				// rewrite runs. The thread uses the same database object that the upgrade
				// received.
				Thread t = (new Thread(new Runnable() {
					@Override
					public void run() {
						IdentitiesDbHelper.fixupExchangeServers(db);
					}
				}));
				t.start();
			}

			if(oldVersion < 33 && newVersion >= 33){
				database.execSQL("alter table Identities add column availability_schedule text ");
			}

			// Versions with no block here, such as 34 through 48, made no change to the Identities
			// table.
			if(oldVersion < 49 && newVersion >= 49){
				database.execSQL("alter table Identities add column exchange_sync_state text ");
			}

			// This block adds 21 columns one after another. A failure partway stops at the failing
			// statement, and the outer catch then ends the whole upgrade.
			if(oldVersion < 50 && newVersion >= 50){
				database.execSQL("alter table Identities add column exchange_sync_time text ");

				database.execSQL("alter table Identities add column inbound_calls_allow_data boolean ");
				database.execSQL("alter table Identities add column inbound_calls_allow_minutes boolean ");
				database.execSQL("alter table Identities add column inbound_calls_allow_fallback boolean ");

				database.execSQL("alter table Identities add column oubound_calls_allow_data boolean ");
				database.execSQL("alter table Identities add column oubound_calls_allow_minutes boolean ");
				database.execSQL("alter table Identities add column oubound_calls_allow_choose_on_dialer boolean ");

				database.execSQL("alter table Identities add column contacts_allow_use_native boolean ");
				database.execSQL("alter table Identities add column contacts_allow_import_native boolean ");
				database.execSQL("alter table Identities add column contacts_allow_exchange boolean ");

				database.execSQL("alter table Identities add column allow_line_name_change boolean ");
				database.execSQL("alter table Identities add column allow_call_forwarding boolean ");
				database.execSQL("alter table Identities add column allow_time_of_day_scheduling boolean ");
				database.execSQL("alter table Identities add column allow_cli_restriction boolean ");
				database.execSQL("alter table Identities add column allow_broadcast_calling boolean ");

				database.execSQL("alter table Identities add column vvm_allow_spoken_name_recording boolean ");
				database.execSQL("alter table Identities add column vvm_allow_custom_greeting_recording boolean ");
				database.execSQL("alter table Identities add column v2t_allow boolean ");

				database.execSQL("alter table Identities add column number_of_sms_recipients text ");
				database.execSQL("alter table Identities add column allow_zombie_wifi boolean ");
				database.execSQL("alter table Identities add column allow_blacklist boolean ");
			}
			if(oldVersion < 51 && newVersion >= 51){
				database.execSQL("alter table Identities add column broadcast_extension text ");
				database.execSQL("alter table Identities add column extension_sequential_numbers text ");
			}
			if(oldVersion < 52 && newVersion >= 52){
				database.execSQL("alter table Identities add column last_message_time text ");
			}
			if(oldVersion < 55 && newVersion >= 55){
				database.execSQL("alter table Identities add column default_outbound_calling text ");
				database.execSQL("alter table Identities add column default_inbound_calling text ");
			}
			//BUSINESS_HOURS_TIME_ZONE
			if(oldVersion < 58 && newVersion >= 58){
				database.execSQL("alter table Identities add column business_hours_time_zone text ");
			}
			//SUSPENDED, IS_PICTURE_MESSAGE_ENABLED
			if(oldVersion < 63 && newVersion >= 63){
				// suspended is added before is_picture_message_enabled, the reverse of their order
				// in createIdentitiesTable.
				database.execSQL("alter table Identities add column suspended boolean ");
				database.execSQL("alter table Identities add column is_picture_message_enabled boolean ");
			}

			//EXCHANGE_MODERN_AUTH
			if(oldVersion < 67 && newVersion >= 67){
				database.execSQL("alter table Identities add column exchange_modern_auth boolean ");
			}

			if(oldVersion < 68 && newVersion >= 68){
				database.execSQL("alter table Identities add column outbound_calls_hide_tdm boolean ");
			}
			if(oldVersion < 69 && newVersion >= 69){
				// Unlike the version-21 step, a failure here is logged. The upgrade is still
				// treated as complete.
				try {
					SecureLog.infoRedacted(TAG, "upgrade()add column e911_24hrs_enable");
					database.execSQL("alter table Identities add column e911_24hrs_enable boolean ");
				}catch (Exception e){
					SecureLog.error(TAG, ""+ e.getMessage());
				}
			}
		} catch(Exception e) {
			SecureLog.error(TAG, "upgrade exception: "+e.getMessage());
			// This compiles without a throws clause because the try body throws only unchecked
			// exceptions. Java's precise rethrow therefore passes on e as an unchecked exception.
			throw e;
		}
	}

	/**
	 * The method reads every table name from sqlite_master into a list, closes the cursor, and
	 * only then drops the tables, so the catalog is not changed while it is still being read. It
	 * returns true only if every drop succeeds. On an exception it returns false, and any tables
	 * already dropped stay dropped.
	 */
	public boolean deleteAllTables(){
		// enumerate the tables listed in the catalog and drop each of them
		try {
			SecureLog.info(TAG, "CleanUpIdentity > clearApplicationUserData not cleared everything, So deleteALLTables");

			Cursor cursor = getDatabase(true).rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			List<String> list_name_table = new ArrayList<String>();
			try {
				while(cursor.moveToNext()) {
					list_name_table.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
			for (String name_table : list_name_table) {
				StringBuilder sb = new StringBuilder("DROP TABLE IF EXISTS ");
				sb.append(name_table);
				// Each drop gets its database from getDatabase(true), which opens with the
				// SchemaManager key every time.
				getDatabase(true).execSQL(sb.toString());
			}
			return true;
		}catch(Exception ex){
			SecureLog.error(TAG,"deleteALLTables() - Exception: "+ex.getMessage());
		}
		return false;
	}

	/**
	 * Both branches pass SchemaManager.getKey(), because SQLCipher cannot open the file without
	 * the key. The first call in a process can trigger onCreate or onUpgrade.
	 */
	public SQLiteDatabase getDatabase(boolean readWriteDataBase) {
		if(readWriteDataBase)
			return getWritableDatabase(SchemaManager.getKey());
		else
			return getReadableDatabase(SchemaManager.getKey());
	}

	// removes duplicate identities, keeping the row with the lowest _id per number
	public boolean keepDistinctIdentity()
	{
		// Keeps only the lowest _id for each number. For example, rows 1 and 2 with number A and
		// row 3 with number B keep rows 1 and 3 and delete row 2. Rows whose number is NULL form
		// one group in SQLite, so only the lowest-id one of them survives.
		String query = "delete from "+IdentitiesDbHelper.TableNames.IDENTITIES_TABLE +" where _id not in (SELECT MIN(_id) FROM "+IdentitiesDbHelper.TableNames.IDENTITIES_TABLE+" GROUP BY number)";
		try {
			// execSQL runs the delete; a rawQuery cursor that is never read would not.
			getDatabase(true).execSQL(query);
			SecureLog.infoStrict(TAG,"keepDistinctIdentity(): where: "+query);

		} catch (Exception e) {
			SecureLog.error(TAG,"keepDistinctIdentity() - Exception: "+e.getMessage());
		}

		// Returns true whether or not the delete succeeded, so a failure shows up only in the log.
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The base helper calls this the first time the file is opened, and then stores version
		// 72.
		SchemaManager.createSchema(database);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldDbVersion, int newDbVersion) {
		try {
			// Only IOException is caught and logged. The base helper then goes on to record the
			// new version even though the schema change failed. Unchecked exceptions pass through
			// and fail the open.
			SchemaManager.upgradeSchema(database, oldDbVersion, newDbVersion);

		} catch (IOException e) {
			SecureLog.error(TAG,"onUpgrade exception :"+e);
		}
	}
	public interface IdentityHooks {}
	public interface ConfigHooks {}
	public interface IdentityCallbacks {}
	public interface ConfigCallbacks {}
}
