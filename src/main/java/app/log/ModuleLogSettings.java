/*
 * Keeps a per-module on/off switch for logging in the app's private preferences, keyed by group or
 * class name, with any name never set counting as on. Seven group names are paired by position
 * with seven class-name arrays; an eighth name serves only as a header before the classes. The
 * preferences are opened lazily, and only once an app context exists; that first opening also
 * builds the group map and the flat module list. Until then, every module reads as enabled and
 * writes are ignored.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;

import app.branding.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleLogSettings {

	/**
	 * Stays null until a context is available; every public read or write goes through getPrefs so
	 * a later call can still open it.
	 */
	private SharedPreferences prefs;
	/**
	 * The last entry is a header label, not a group; the loops below stop at length-1 to skip it,
	 * so the first seven names must stay in the same order as classGroups.
	 */
	private static String[] groupNames = {"Content Providers", "Calls", "Dialer", "Messages", "Contacts", "Permissions", "Services" , "---- Classes -----"};
	private static String[] storageClasses = {"CallsContentProvider", "CallsDBHelper", "ContactsContentProvider", "ContactsDBHelper",
		"GeoServerContentProvider", "GeoServerDBHelper", "IdentitiesContentProvider", "IdentitiesDBHelper", "MessagesContentProvider",
		"MessagesDBHelper", "RelationshipsContentProvider", "RelationshipsDBHelper", "SchedulesContentProvider", "SchedulesDBHelper",
		"ScratchContentProvider", "ScratchDBHelper"};
	private static String[] callClasses = {"CallScreenActivity", "CallsDetailActivity", "CallScreenFragment", "CallGroupFragment"};
	private static String[] dialerClasses = {"DialerActivity", "DialerFragment"};
    private static String[] messagingClasses = {"MessagesFragment", "MessageDetailFragment"};
	private static String[] contactClasses = {"ContactsFragment", "ContactsBaseFragment", "ContactsExchangeFragment", "ContactsModelFragment",
		"ContactsMoviusFragment", "ContactsNativeFragment", "ContactsUnselectedFragment", "ContactViewFragment", "ContactEditFragment"};
	private static String[] permissionClasses = {"AllPermissions", "AllWithOutSmSPermissions", "AudioLocationPermissions",
		"AudioPhonePermissions", "ContactsPermissions", "LocationPermissions", "PhoneStatePermissions",
		"RecordAudioPermissions", "SMSLocationPermissions", "SMSPermissions", "StartupPermissions", "StoragePermissions", "PermissionEvent"
		};
	private static String[] serviceClasses = {"SipService", "Sip","BaseProclet","AddToBlockCallerList","CallDetailModelLoader","CallGroupsCursorLoader",
		"CallGroupsModelLoader","CallVoicemail","CheckCallContactLinks", "CheckContactIndexer","CheckMsgContactLinks", "CheckRelationRange",
		"ConfirmCallTransferService", "ContactDeleter", "ContactImporter", "ContactModelLoader", "ContactSynchronizer", "CreateIdentityService",
        "CursorLoader", "DeleteIdentityAction", "DozeFix", "EvaluateOrgId", "EwsService", "ExchangeService", "FixDataChannel", "GetAllowAni",
        "GetBlockCallerList", "GetContactNotList", "GetCycleUsage", "GetDataChannel", "GetDNDForCalls",
        "GetExchangeContacts", "GetIdentitiesAction" , "GetSLSCallForwardingNumber", "GetSLSNumbersService",
        "LogCallService", "ModelLoader", "PutExchangeContact", "PutSettingsService", "QueueExchangeContacts",
        "RegisterVVMAction", "StartOverlayService", "StopOverlayService", "SyncExchangeContacts" ,
        "SyncGuestsService", "SyncRelationsService", "UpdateExchangeContactLinks", "UpdateLocalContactPhotos",
        "UpdateUserDevice" };

	/**
	 * Index g here belongs to groupNames[g]; adding a group means adding both a name before the
	 * header and an array at the same position.
	 */
	private static String[][] classGroups = { storageClasses, callClasses, dialerClasses, messagingClasses, contactClasses, permissionClasses, serviceClasses };

	/**
	 * Null until getPrefs first opens the preferences, since buildAllModules runs only there.
	 */
	private static String[] allModules;
	private static final String PREFS_NAME = "Log.Modules";

	/**
	 * Group name to its class names, used by setModuleEnabled to switch a whole group at once.
	 */
	private static Map<String, List<String>> moduleGroups;

    public static String[] getAllModules() {
    	return allModules;
    }

	/**
	 * Without a context the preferences stay unset here and are retried on the next getPrefs call.
	 */
	public ModuleLogSettings(  ) {
		if ( AppConfig.getContext() != null )
			prefs = getPrefs(  );
	}

	/**
	 * Opens the preferences once, on the first call that finds a context, and builds both lookup
	 * structures at that moment; if the context is still null it returns null.
	 */
	private SharedPreferences getPrefs() {
		if ( prefs == null && AppConfig.getContext() != null ) {
			prefs = AppConfig.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			buildGroupMap(  );
			buildAllModules(  );
		}

		return prefs;
	}

	/**
	 * First pass sizes the array: the 8 group names plus the length of every class array.
	 */
	private void buildAllModules(  ) {
		int count = 0;
		count = groupNames.length;
		for ( int g=0; g<classGroups.length; g++ ) {
			count += classGroups[g].length;
		}

		allModules = new String[ count ];

		// Fills group names first, header included, then each group's classes in group order, so
		// the header sits between the groups and the classes.
		count = 0;
		for ( int i=0; i<groupNames.length; i++ ) {
			allModules[ count ] = groupNames[i];
			count++;
		}

		for ( int g=0; g<classGroups.length; g++ ) {
			for ( int i=0; i<classGroups[g].length; i++ ) {
				allModules[ count ] = classGroups[g][i];
				count++;
			}
		}
	}

	/**
	 * Builds a fresh map on each call; since it runs only when prefs is first opened, that happens
	 * once per opening.
	 */
	private void buildGroupMap() {
		int gidx;

		moduleGroups = new HashMap<String, List<String>>();

		for ( gidx=0; gidx<groupNames.length-1; gidx++ ) { // -1 to exclude the ---Classes---
			String [] classList = classGroups[ gidx ];
			List<String> classes = new ArrayList<String>();
			for ( int i=0; i<classList.length; i++ ) {
				classes.add( classList[i] );
			}

			moduleGroups.put( groupNames[gidx], classes );
		}
	}

	/**
	 * Gives the shared static array itself, not a copy; an unknown name gives an empty array.
	 */
	public String[] getClassesForGroup( String groupName ) {
		for ( int g=0; g<ModuleLogSettings.groupNames.length-1; g++ ) { // -1 to exclude the ---Classes---
			// matches treats the group name as a regular expression over the whole tag, so "Calls"
			// matches only "Calls" itself.
			if ( groupName.matches( ModuleLogSettings.groupNames[ g ] ) ) {
				return( ModuleLogSettings.classGroups[g] );
			}
		}
		return( new String[0] );
	}

	/**
	 * With no preferences available every module is treated as enabled, and a name never stored
	 * defaults to true as well.
	 */
	public boolean isModuleEnabled(String name) {
		SharedPreferences prefs = getPrefs();

		if ( prefs == null ) {
			return true; // if prefs is null, then log all classes
		}

		synchronized ( prefs ) {
			return prefs.getBoolean(name, true);
		}
	}

	public boolean isGroupName( String tag ) {

		for ( int g=0; g<ModuleLogSettings.groupNames.length-1; g++ ) {  // -1 to exclude the ---Classes---
			if ( tag.matches( ModuleLogSettings.groupNames[ g ] ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only for the header label stored as the last group name.
	 */
	public boolean isClassesHeader(String tag) {
		return ( tag.equals( ModuleLogSettings.groupNames[ groupNames.length-1 ] ) );
	}


	/**
	 * For a group name, each of its classes is set first and then the group key itself; a class
	 * name sets just its own key. Each put is committed separately and synchronously.
	 */
	public void setModuleEnabled(String name, boolean enabled) {
		SharedPreferences prefs = getPrefs();

		if ( prefs == null ) {
			return;
		}

		synchronized ( prefs ) {
			// A name not in the map, such as a single class, skips this loop and only its own key
			// is written.
			if ( moduleGroups.containsKey ( name ) ) {
				List<String> classes = moduleGroups.get ( name );
				for ( String className : classes ) {
					prefs.edit().putBoolean ( className, enabled ).commit ();
				}
			}
			prefs.edit().putBoolean(name, enabled).commit();
		}
	}

}
