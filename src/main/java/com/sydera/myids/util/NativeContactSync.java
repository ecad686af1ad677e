/*
 * Keeps raw contacts in the device contacts provider, all tagged with account type ACCOUNT_TYPE,
 * so that the app's relationship numbers appear under an identity-based name with custom phone
 * labels. The creation paths (createNativeContacts, createWorkContact, createTempContact) can
 * first delete contacts, then build one batch that inserts a raw contact, its structured name and
 * its phone rows, and apply it through MAMContentResolverManagement. Numbers come either from an
 * identity's numeric range or from getRelationMap, which reads relationship records into a map
 * keyed by international number. The update paths find the existing raw contact with getContactIds
 * and then rewrite its names and labels. Most methods do nothing without contact permission, log
 * and swallow exceptions, and close every identity they fetch from
 * MyIDsApplication.getCurrentIdentity.
 */
package com.sydera.myids.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.RingtoneUtil;
import app.log.SecureLog;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.RelationshipRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that handles creating and deleting native contacts for the user's MyIDs
 */
public class NativeContactSync {
	/**
	 * Serves two roles: it is the raw contact account type that deleteNativeContacts and
	 * getContactIds filter on, and it is the tag for every log line in this class.
	 */
	public final static String ACCOUNT_TYPE = "NativeContactAlias";
	/**
	 * Four spaces written as the phone label, or as the conference label, in place of the computed
	 * text whenever the current identity's getOutboundCallsHideTdm returns true.
	 */
	private final static String INDENT = "    ";

	/**
	 * Value type of getRelationMap. getRelationMap sets only name, to the guest number or null.
	 * Every reader here prefers customLabel over name when customLabel is non-empty.
	 */
	public static class ContactEntry {
		public String name;
		public String customLabel;
	}

	/**
	 * Inserts one raw contact for the numbers relationshipStart through relationshipEnd inclusive,
	 * all in one batch: the raw contact row, its structured name, then one phone row per number.
	 * It does nothing unless contact permission is held and both bounds are positive. For example,
	 * start 15550100 and end 15550102 give the phone rows +15550100 labelled private_number, then
	 * +15550101 and +15550102 labelled with the account name. A matching map entry or the hide
	 * flag replaces a label.
	 */
	private static void addContactRange(long relationshipStart, long relationshipEnd, Identity newId) {
		// Declared outside the try so that the finally block can close the identity fetched in the
		// last loop iteration, even when the batch throws.
		Identity identity = null;
		try {
			if (DeviceUtil.hasContactPermission() && relationshipStart > 0 && relationshipEnd > 0) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<>();
				// This is 0, the index the raw contact insert takes. Each data row back-references
				// it to get the new raw contact id, so the raw contact insert must stay the first
				// operation in the list.
				int rawContactInsertIndex = ops.size();

				Context context = MyIDsApplication.getContext();
				// One string serves as the raw contact account name, the structured display name
				// and the default label for every number after the first.
				String accountName = getAccountName(context, newId); // MyIDs address name

				// Read once before the loop, so each number costs only a map lookup.
				HashMap<String, ContactEntry> numberMap = getRelationMap();
				String customLabel;
				// AGGREGATION_MODE_SUSPENDED stops the provider from merging this raw contact into
				// other contacts that share its numbers.
				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
					.withValue(RawContacts.ACCOUNT_NAME, accountName)
					.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED)
					.build());

				ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, accountName).build());

				// Inclusive count. A start of 100 and an end of 104 give 5 numbers. If end were
				// below start, the count would be zero or negative and the loop would add no phone
				// rows.
				long count = (relationshipEnd + 1 - relationshipStart);
				for(long relationshipIndex = 0; relationshipIndex < count; relationshipIndex++) {
					// The two longs are added before the string concatenation, because evaluation
					// runs left to right. Index 2 with start 15550100 therefore yields "15550102",
					// not "215550100".
					String eachRelationshipNumber = relationshipIndex + relationshipStart + "";
					// The decimal form of a positive long never holds '+', so every number built
					// here gets the prefix. This gives the '+'-prefixed form that the map keys and
					// getContactIds search for.
					if(!TextUtils.isEmpty(eachRelationshipNumber) && !eachRelationshipNumber.contains("+")) {
						eachRelationshipNumber = "+"+eachRelationshipNumber;
					}

					// The range start, at index 0, is the number isPrivateNumber treats as private
					// in its non-ADK mode, so it gets the private_number label.
					if (relationshipIndex == 0) {
						customLabel = context.getString(R.string.private_number);
					}

					else {
						customLabel = accountName;
					}

					SecureLog.infoStrict(ACCOUNT_TYPE, "label :" + customLabel);

					// The map is keyed by E164NumberUtils.toInternational output, so a hit needs that
					// form to equal the '+'-prefixed number built here. A map entry with a null
					// name and no customLabel leaves the label null.
					if(numberMap.containsKey(eachRelationshipNumber)) {
						ContactEntry entry = numberMap.get(eachRelationshipNumber);

						customLabel = entry.name;
						if (!TextUtils.isEmpty(entry.customLabel)) {
							customLabel = entry.customLabel;
						}
					}
					// Closes the identity fetched in the previous iteration before fetching a
					// fresh one. The hide flag is therefore read once per number, and only one
					// identity is open at a time.
					if (identity != null)
						identity.close();
					identity = MyIDsApplication.getCurrentIdentity();
					// The hide flag overrides every other source, including a map entry's
					// customLabel.
					if (identity.getOutboundCallsHideTdm()) {
						SecureLog.infoStrict(ACCOUNT_TYPE, "Hide the Custom Label ");
						customLabel = INDENT;
					}

					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, eachRelationshipNumber)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
						.build());
				}

				// Permission is checked again before the batch is applied. If it has been revoked
				// by now, the built operations are dropped and nothing is logged.
				if (DeviceUtil.hasContactPermission()) {
					// Sends the whole list in one applyBatch call. Any exception it throws is
					// caught below and logged, and the method then returns normally.
					MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), ContactsContract.AUTHORITY, ops);
					SecureLog.infoStrict(ACCOUNT_TYPE, "Added native contact: " + accountName);
				}
			}
		}

		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error adding contact", e);
		}
		finally {
			if (identity != null) {
				identity.close();
			}
		}
	}

	/**
	 * Builds the same kind of single raw contact as addContactRange, but with one phone row for
	 * each key of getRelationMap instead of a numeric range. The default label is the account
	 * name, and no number gets the private label. newId is used only to derive the account name.
	 * With an empty map, only the raw contact row and the name row are inserted.
	 */
	private static void addContactsFromMap(Identity newId){
		SecureLog.info(ACCOUNT_TYPE, "addMyIDsContactNew called");
		Identity identity = null;
		try {
			if (DeviceUtil.hasContactPermission()) {

				ArrayList<ContentProviderOperation> ops = new ArrayList<>();
				int rawContactInsertIndex = ops.size();

				Context context = MyIDsApplication.getContext();
				String accountName = getAccountName(context, newId); // MyIDs address name

				HashMap<String, ContactEntry> numberMap = getRelationMap();
				String customLabel;

				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
					.withValue(RawContacts.ACCOUNT_NAME, accountName)
					.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED)
					.build());

				ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, accountName).build());

				for(final Map.Entry<String, ContactEntry> entry : numberMap.entrySet()) {
					// The keys come from E164NumberUtils.toInternational. The prefix check below
					// adds '+' only to keys that lack it.
					String eachRelationshipNumber = entry.getKey() + "";
					if(!TextUtils.isEmpty(eachRelationshipNumber) && !eachRelationshipNumber.contains("+")) {
						eachRelationshipNumber = "+"+eachRelationshipNumber;
					}
					// The lookup uses the prefixed form. If the key had no '+', this returns null
					// and containsKey below is false, so the null entry is never dereferenced.
					ContactEntry contactEntry = numberMap.get(eachRelationshipNumber);

					// Label priority: the entry's customLabel, then the entry's name (each only
					// when non-empty), then the account name, and finally INDENT when labels are
					// hidden.
					customLabel = accountName;
					if(numberMap.containsKey(eachRelationshipNumber)) {
						if (!TextUtils.isEmpty((contactEntry.name)))
							customLabel = contactEntry.name;
						if (!TextUtils.isEmpty((contactEntry.customLabel)))
							customLabel = contactEntry.customLabel;
					}

					SecureLog.infoStrict(ACCOUNT_TYPE, "label :" + customLabel);
					// Same per-number identity refresh as in addContactRange. The finally block
					// closes the last identity.
					if (identity != null)
						identity.close();
					identity = MyIDsApplication.getCurrentIdentity();
					if (identity.getOutboundCallsHideTdm()) {
						SecureLog.infoStrict(ACCOUNT_TYPE, "Hide the Custom Label ");
						customLabel = INDENT;
					}

					ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, eachRelationshipNumber)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
						.build());
				}

				// Same permission recheck as in addContactRange. If permission was revoked, the
				// batch is skipped without a log line.
				if (DeviceUtil.hasContactPermission()) {
					MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), ContactsContract.AUTHORITY, ops);
					SecureLog.infoStrict(ACCOUNT_TYPE, "Added native contact: " + accountName);
				}
			}

		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error adding contact", e);
		}
		finally {
			if (identity != null) {
				identity.close();
			}
		}
	}

	/**
	 * Adds a separate raw contact that holds a single phone row, callNumber, labelled with
	 * getAppName. Its name comes from getContactDisplayName for the guest number. Nothing is
	 * deleted first; callers that want a replacement call deleteRelationContact beforehand.
	 */
	private static void addContact(Identity newId, final String callNumber, final String guestNumber) {
		try {
			if (DeviceUtil.hasContactPermission()) {

				ArrayList<ContentProviderOperation> ops = new ArrayList<>();
				int rawContactInsertIndex = ops.size();

				Context context = MyIDsApplication.getContext();
				// The result has the form "<guest or contact name> via <account name>". It becomes
				// both the raw contact account name and the structured display name.
				String contactName = getContactDisplayName(context, newId, guestNumber); // MyIDs address name

				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
					.withValue(RawContacts.ACCOUNT_NAME, contactName)
					.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_SUSPENDED)
					.build());

				ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName).build());

				// Unlike the range and map paths, this label ignores the hide flag and the
				// relation map.
				String customLabel = getAppName(context);

				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, callNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
					.build());

				// The batch holds three operations in order: raw contact, name, phone. The two
				// data rows rely on back reference index 0.
				MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), ContactsContract.AUTHORITY, ops);
				SecureLog.infoStrict(ACCOUNT_TYPE, "Added native contact: " + contactName);
			}
		} catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error adding contact", e);
		}
	}

	/*
	Uses the configured device level contact name when it is set,
	otherwise the app name.
	*/
	public static String getAppName(Context context) {
		String appName = context.getResources().getString(R.string.app_name);
		// The global settings are read on every call, so a changed device-level contact name takes
		// effect on the next sync call.
		final GlobalSettings config = MyIDsApplication.getMainConfig().getGlobalSettings();
		if ( !TextUtils.isEmpty(config.getDeviceLevelContactName()) ) {
			appName = config.getDeviceLevelContactName();
		}
		return appName;
	}

	/**
	 * Returns the app name when zero or one identity exists. With two or more identities it
	 * appends "_" and the identity name, for example "App_Work". newId is dereferenced only in
	 * that multi-identity case, so it may be null when at most one identity exists.
	 */
	public static String getAccountName(Context context, Identity newId) {
		String accountName = getAppName(context);
		if (!(MyIDsApplication.countIdentities() <= 1))
			accountName += "_" + newId.getName();
		return accountName;
	}

	/**
	 * Produces "<label> via <account name>". The label is the private_number string when
	 * guestNumber is private, otherwise the overlay display name of a matching contact, otherwise
	 * the formatted guest number. The formatted default and the contact lookup both run before the
	 * private check decides.
	 */
	public static String getContactDisplayName(Context context, Identity newId,  final String guestNumber) {
		String accountName = getAppName(context);
		if (!(MyIDsApplication.countIdentities() <= 1)) {
			accountName += "_" + newId.getName();
		}
		String contactName = E164NumberUtils.formatNumber(guestNumber)+ " via " + accountName;
		Identity currentIdentity = MyIDsApplication.getCurrentIdentity();
		// A result of -1 means no matching contact; any other value selects the overlay name
		// below.
		final long contactId = ContactsUtil.getContactId(currentIdentity.getRowId(), guestNumber, false);
		// The identity fetched here is used only for its row id and is closed at once.
		// isPrivateNumber fetches and closes its own identity.
		currentIdentity.close();

		// The private check takes priority over a contact match for the same number.
		if (isPrivateNumber(guestNumber)){
			contactName = MyIDsApplication.getContext().getResources().getString(R.string.private_number)
				+ " via " + accountName;
		} else if(!(contactId == -1)) {
			contactName = ContactsUtil.getOverlayDisplayName(MyIDsApplication.getContext(), contactId) + " via " + accountName;
		}

		return contactName;
	}

	/**
	 * Returns (rawContactId, contactId) for the first phone row of account type ACCOUNT_TYPE that
	 * matches the identity's lookup number. Both values are 0 when permission is missing, no
	 * number can be chosen, nothing matches, or an exception occurs. Callers treat a rawContactId
	 * of 0 or less as "not found".
	 */
	public static Pair<Long, Long> getContactIds(Identity oldId) {
		Cursor cursor;
		long rawContactId = 0;
		long contactId = 0;

		try {
			if (!DeviceUtil.hasContactPermission()) {
				return new Pair<>(rawContactId, contactId);
			}
			ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
			String callNumber = null;

			// oldId may be null here, and then the map path is used. A positive range start always
			// takes priority over the map.
			if (oldId != null && oldId.getRangeStart() > 0) {
				callNumber = oldId.getRangeStart() + "";
			}
			else {
				HashMap<String, ContactEntry> numberMap = getRelationMap();
				// Scans the whole map. If several entries have the name "Private", the one seen
				// last wins, and HashMap iteration order is unspecified.
				for(final Map.Entry<String, ContactEntry> entry : numberMap.entrySet()) {
					String tempNumber = entry.getKey() + "";
					SecureLog.infoStrict(ACCOUNT_TYPE, "current key : " + tempNumber);

					ContactEntry contactEntry = numberMap.get(tempNumber);
					String name = (contactEntry.name);
					// Only an entry whose name equals "Private", ignoring case, supplies the
					// number to search for.
					if((name != null) && name.equalsIgnoreCase("Private"))
						callNumber = tempNumber;
				}
			}

			if(callNumber == null) {
				SecureLog.info(ACCOUNT_TYPE, "Number is Null - so cannot find contact");
				return new Pair<>(rawContactId, contactId);
			}

			// The stored number may be in any of three textual forms, so all three are searched.
			// For example, callNumber "15550100" gives searchNumber "+15550100", the international
			// form prefixed if needed, and the formatted form.
			String internationalizedNumber = E164NumberUtils.toInternational(callNumber);
			String formatedNumber = E164NumberUtils.formatNumber(callNumber);
			String searchNumber = callNumber + "";

			if(!internationalizedNumber.contains("+")) {
				internationalizedNumber = "+"+internationalizedNumber;
			}
			if(!searchNumber.contains("+")) {
				searchNumber = "+"+searchNumber;
			}
			String testMsg = "Data 1 value getRangeStart :" +callNumber +
				"data 1 - internationalizedNumber : "+internationalizedNumber +
				"data1 - formatedNumber"+formatedNumber;
			SecureLog.infoStrict(ACCOUNT_TYPE,testMsg);
			// only the number matches are grouped, so that the account type applies to all of them
			cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null,
				"(data1 like ? OR data1 like ? OR data1 like ?) and " +
					RawContacts.ACCOUNT_TYPE_AND_DATA_SET + "=?", new String[]{searchNumber, internationalizedNumber,
					formatedNumber, ACCOUNT_TYPE}, null);

			// The LIKE patterns contain no wildcards, so each one acts as a case-insensitive
			// equality test on data1. The account type and data set column restricts matches to
			// this class's raw contacts.
			if (cursor != null) {
				int recordCount = cursor.getCount();
				SecureLog.infoStrict(ACCOUNT_TYPE, "Found " + recordCount + " native records");

				// Only the first matching row is read. Other rows or raw contacts with the same
				// numbers are ignored.
				if (recordCount > 0 && cursor != null && cursor.moveToFirst()) {
					rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
					contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				}
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		catch (Exception ex) {
			// On an exception, the ids keep whatever values they had, and the method still returns
			// a pair.
			SecureLog.error(ACCOUNT_TYPE, "contactExists Exception :" + ex.getMessage());
		}
		return new Pair<>(rawContactId, contactId);

	}

	/**
	 * Sets up the contact for one call. When deleteAll is set, it first deletes the phone rows
	 * holding myIdsNumber and renames the identity's existing raw contact. It then adds a fresh
	 * single-number contact and, if the identity has a ringtone, assigns it to the new contact by
	 * display name. The identity fetched here is closed in the finally block.
	 */
	public static void createTempContact(String myIdsNumber,final String guestNumber, boolean deleteAll, String newMyIdsName ,String contactName){
		if(DeviceUtil.hasContactPermission()) {
			SecureLog.infoStrict(ACCOUNT_TYPE, "contactTempWork - relationshipNo : "+ myIdsNumber + "deleteExisting : "+deleteAll);
			Identity currentIdentity = MyIDsApplication.getCurrentIdentity();
			try {
				if (deleteAll) {
					// The incoming contactName is passed in the guestNumber position, so the
					// lookup and the private check run on that value. The result replaces
					// contactName.
					contactName = getContactDisplayName (MyIDsApplication.getContext(), currentIdentity, contactName);
					deleteRelationContact(myIdsNumber,guestNumber, contactName);
					// newMyIdsName fills the callNumber position, which is checked for privacy.
					// contactName fills the rangeName position, which is used for the lookup and
					// as the fallback name.
					updateOngoingCallContactName(currentIdentity,newMyIdsName,contactName);
				}
				// This must run after deleteRelationContact. That method deletes every data row
				// whose number equals myIdsNumber, and this one inserts a row with that same
				// number, so the reverse order would delete the row just added.
				addContact(currentIdentity, myIdsNumber,guestNumber);

				String rt = currentIdentity.getCallRingtone();
				if (!TextUtils.isEmpty(rt)) {
					// Recomputed from guestNumber so that the name matches the one addContact just
					// gave the new raw contact, which the ringtone lookup needs.
					contactName = getContactDisplayName (MyIDsApplication.getContext(), currentIdentity, guestNumber);
					RingtoneUtil.getInstance().setContactRingtone(contactName, rt);
				}
			}
			finally {
				if (currentIdentity != null)
					currentIdentity.close();
			}
		}
	}

	/**
	 * Needs rangeStart strictly below rangeEnd. A single-number range, where start equals end, is
	 * rejected with a warning, as is a zero or unset range. When deleteExisting is set, every
	 * contact of ACCOUNT_TYPE is removed first, for all identities.
	 */
	public static void createNativeContacts(Identity newId, boolean deleteExisting) {
		if(DeviceUtil.hasContactPermission()) {
			long rangeStart = newId.getRangeStart();
			long rangeEnd = newId.getRangeEnd();
			if (rangeStart < rangeEnd) {
				if (deleteExisting) {
					deleteNativeContacts();
				}
				addContactRange(rangeStart, rangeEnd, newId);

				String rt = newId.getCallRingtone();
				if (!TextUtils.isEmpty(rt)) {
					// The ringtone is keyed by the account name, which is the display name
					// addContactRange gave the new contact.
					RingtoneUtil.getInstance().setContactRingtone(getAccountName(MyIDsApplication.getContext(), newId), rt);
				}
			}
			else {
				SecureLog.warn(ACCOUNT_TYPE, "Relationship range is not properly set to add native Contact numbers aborting.");
			}
		}
	}

	/**
	 * Map-based counterpart of createNativeContacts: it has no range check and adds one phone row
	 * per relationship record. oldId is dereferenced for the ringtone, so it must be non-null even
	 * though addContactsFromMap may tolerate null when only one identity exists.
	 */
	public static void createWorkContact(Identity oldId, boolean deleteExisting) {
		SecureLog.warn(ACCOUNT_TYPE, "createWorkContactNew called.");

		if(DeviceUtil.hasContactPermission()) {
			if (deleteExisting) {
				deleteNativeContacts();
			}
			addContactsFromMap(oldId);

			String rt = oldId.getCallRingtone();
			if (!TextUtils.isEmpty(rt)) {
				RingtoneUtil.getInstance().setContactRingtone(getAccountName(MyIDsApplication.getContext(), oldId), rt);
			}
		}
	}

	/**
	 * Removes every raw contact whose account type is ACCOUNT_TYPE, regardless of which identity
	 * created it.
	 */
	private static void deleteNativeContacts() {
		try {
			if(DeviceUtil.hasContactPermission()) {
				ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
				// With CALLER_IS_SYNCADAPTER set to true, the provider removes the rows outright
				// instead of only marking them deleted for a sync adapter to finish.
				Uri delUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
				// The selection embeds the constant directly, so no selection arguments are
				// passed.
				int rowsDeleted = MAMContentResolverManagement.delete(cr, delUri, ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + ACCOUNT_TYPE + "'", null);
				SecureLog.infoRedacted(ACCOUNT_TYPE, "Deleted " + rowsDeleted + " native contacts for " + MyIDsApplication.getContext().getString(R.string.app_name));
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, e.getMessage());
		}
	}
	/**
	 * Deletes the data rows whose NUMBER exactly equals callNumber. It skips when guestNumber is
	 * empty or when PhoneNumberUtils.compare judges callNumber and guestNumber to be the same
	 * number. The selection has no account type or raw contact condition.
	 */
	private static void deleteRelationContact(final String callNumber, final String guestNumber, final String contactName){
		Context context = MyIDsApplication.getContext();
		try {
			if(DeviceUtil.hasContactPermission()) {
				SecureLog.info(ACCOUNT_TYPE,"deleteRelationNumMyIDsContact - Relationship Number :"+callNumber+ " Guest Number: "+guestNumber);
				if(!TextUtils.isEmpty(guestNumber) && DeviceUtil.hasContactPermission() &&
					!PhoneNumberUtils.compare(context,callNumber,guestNumber)) {
					// The international form of the guest number only appears in the log line
					// below.
					final String FormattedNumber = E164NumberUtils.toInternational(guestNumber);
					final String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
					final String[] selectionArgs = {callNumber};

					ArrayList<ContentProviderOperation> operations = new ArrayList<>();
					operations.add(ContentProviderOperation
						.newDelete(android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection,selectionArgs)
						.build());

					SecureLog.info(ACCOUNT_TYPE,"Delete Relationship Number :"+callNumber+ "with the Guest Number: "
						+FormattedNumber+" in the Native contact database");

					// The batch holds one delete, so the logged length of the result array is 1
					// whenever applyBatch returns.
					SecureLog.info(ACCOUNT_TYPE,"Status of contact label update: " + MAMContentResolverManagement.applyBatch(context.getContentResolver(), android.provider.ContactsContract.AUTHORITY, operations).length);
				}
			}
		} catch (Exception e) {
			SecureLog.error(NativeContactSync.ACCOUNT_TYPE, e.getMessage(),e);
		}
	}


	/**
	 * Maps each relationship number, after E164NumberUtils.toInternational, to an entry named by its
	 * guest number. A later record with the same key replaces an earlier one. On failure, the
	 * entries read so far are returned. The record is closed either way.
	 */
	public static HashMap<String, ContactEntry> getRelationMap() {
		HashMap<String, ContactEntry> relationList =new HashMap<String,ContactEntry>();

		RelationshipRecord record = new RelationshipRecord();
		try {
			// searchSorted starts the scan and next advances it. Each returns false when no record
			// remains, so with no records the map stays empty.
			boolean ok = record.searchSorted(null, null, null);

			while(ok) {
				String callNumber = E164NumberUtils.toInternational(record.getRelationNum());
				String guestNumber = record.getGuestNum();

				SecureLog.infoStrict(ACCOUNT_TYPE, "Found Relation: " +callNumber + " guest: " + guestNumber);
				ContactEntry entry = new ContactEntry();
				// A null guest number leaves entry.name null. The entry is still stored under its
				// relationship number.
				if (guestNumber != null) {
					// Guest numbers for which isKnownType is true are stored as they are; all
					// others pass through formatNumber first.
					if (!RelationshipRecord.isKnownType(guestNumber))
					 guestNumber = E164NumberUtils.formatNumber(guestNumber);

					 entry.name = guestNumber;

				}
				// put replaces any earlier entry for the same international relationship number.
				relationList.put(callNumber, entry);
				ok = record.next();
			}

			SecureLog.infoStrict(ACCOUNT_TYPE, "map count : "+ relationList.size());
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Found Relation exception: " + e.getMessage());
		}
		finally {
			record.close();
		}

		return relationList;
	}

	/**
	 * Decides whether callNumber is the private relationship number. It returns false for empty
	 * input, for a negative parse result and when there is no current identity. With the new
	 * relationship ADK setting it compares against the global private number; otherwise it
	 * compares against the identity's range start. For example, if the digits parse to 15550100
	 * and rangeStart is 15550100, the non-ADK path returns true.
	 */
	public static boolean isPrivateNumber(String callNumber){
		if (TextUtils.isEmpty(callNumber)) {
			return false;
		}

		long parsedNumber = TypeUtils.parseLong(PhoneUtil.digitsOnly(callNumber));
		if (parsedNumber < 0)
			return false;

		Identity currentIdentity = MyIDsApplication.getCurrentIdentity();
		if(currentIdentity==null)
			return false;
		long rangeStart = currentIdentity.getRangeStart();
		// rangeStart is read before the identity is closed. The global settings below do not need
		// the identity.
		currentIdentity.close();
		if(MyIDsApplication.getMainConfig().getGlobalSettings().isUsingNewRelationshipAdk()){
			if(parsedNumber == MyIDsApplication.getMainConfig().getGlobalSettings().getPrivateRelationshipNo()){
				return true;
			}
		}
		else {
            return parsedNumber == rangeStart;
		}
		return false;
	}

	/**
	 * Rewrites the raw contact's structured name and the phone labels of the identity's range in
	 * one batch. It falls back to updateAllContactLabelsSimple when the range start or end is not
	 * positive. Labels follow the same rules as addContactRange, except that contactName replaces
	 * the account name as the default.
	 */
	private static void updateAllContactLabels(String contactName, long rawContactId)
	{
		SecureLog.info(ACCOUNT_TYPE, "updateAllContactLabels ");
		Identity currentIdentity = null;
		try {
			if (DeviceUtil.hasContactPermission()) {
				currentIdentity = MyIDsApplication.getCurrentIdentity();
				long startRange = currentIdentity.getRangeStart();
				long endRange = currentIdentity.getRangeEnd();
				// A positive range uses range-based relabelling. Otherwise the relation map
				// supplies the numbers, in the else branch.
				if(startRange > 0 && endRange > 0) {
					ContentResolver cr = MyIDsApplication.getContext().getContentResolver();

					ArrayList<ContentProviderOperation> operations = new ArrayList<>();
					String customLabel = contactName + " " + MyIDsApplication.getContext().getString(R.string.unknown);
					// Clears family and middle names so that the display name set here is not
					// recombined with older name parts.
					operations.add(ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? and " + android.provider.ContactsContract.Data.MIMETYPE + "=?",
							new String[]{rawContactId + "", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
						.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
						.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
						.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
						.build());

					String appName= getAppName(MyIDsApplication.getContext());
					SecureLog.info(ACCOUNT_TYPE, " appName = "+appName);

					// Inclusive count of range numbers, the same arithmetic as addContactRange.
					// For example, 100 through 102 gives 3.
					long count = (endRange + 1 - startRange);
					HashMap<String, ContactEntry> mRelationMap = getRelationMap();
					for(long i = 0; i < count; i++) {
						String relationshipNo = i + startRange + "";
						if(!TextUtils.isEmpty(relationshipNo) && !relationshipNo.contains("+")) {
							relationshipNo = "+"+relationshipNo;
						}
						if(i==0) {

							customLabel = MyIDsApplication.getContext().getString(R.string.private_number);
						}
						else {
							customLabel = contactName;
						}
						// On a map hit, the label becomes entry.name even when that is null,
						// unless customLabel is non-empty.
						if(mRelationMap.containsKey(relationshipNo)) {
							ContactEntry entry = mRelationMap.get(relationshipNo);
							customLabel = (entry.name);
							if(!TextUtils.isEmpty(entry.customLabel))
								customLabel = (entry.customLabel);

						}
						if (currentIdentity != null)
							currentIdentity.close();
						currentIdentity = MyIDsApplication.getCurrentIdentity();
						if (currentIdentity.getOutboundCallsHideTdm()){
							SecureLog.infoStrict(ACCOUNT_TYPE, "Hide the Custom Label ");
							customLabel = INDENT;
						}

						SecureLog.infoStrict(ACCOUNT_TYPE, "label :" + customLabel);
						// Each update matches rows by NUMBER alone, so it applies to every data
						// row holding that exact number string, not only rows under rawContactId.
						final String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
						final String[] selectionArgs = {relationshipNo};
						operations.add(ContentProviderOperation
							.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(selection,selectionArgs)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, relationshipNo)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
							.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
							.build());
					}

					// A failed batch is logged here and does not reach the outer catch. Both the
					// name change and the label changes are in this same batch.
					try {
						MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), android.provider.ContactsContract.AUTHORITY, operations);
						SecureLog.infoStrict(ACCOUNT_TYPE, "Updated contact label: " + customLabel);
					}
					catch (Exception e) {
						SecureLog.error(ACCOUNT_TYPE, "Error updating contact label", e);
					}


				}
				else {
					SecureLog.info(ACCOUNT_TYPE, "Using new UpdateContactLabel");
					updateAllContactLabelsSimple(contactName,rawContactId);
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error updating contact label" + e.getMessage());
		}
		finally {
			if (currentIdentity != null)
				currentIdentity.close();
		}
	}

	/**
	 * Same structured name update as updateAllContactLabels, but the relabelled numbers are the
	 * keys of getRelationMap. Each label is the entry's customLabel, then its name, then
	 * contactName, or INDENT when hidden. Each update selects data rows by their exact NUMBER
	 * value.
	 */
	private static void updateAllContactLabelsSimple(String contactName, long rawContactId){
		SecureLog.info(ACCOUNT_TYPE, "updateAllContactLabelsNew ");
		Identity currentIdentity = null;
		try {
			if (DeviceUtil.hasContactPermission()) {
				currentIdentity = MyIDsApplication.getCurrentIdentity();
				ContentResolver cr = MyIDsApplication.getContext().getContentResolver();

				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
				String customLabel = contactName + " " + MyIDsApplication.getContext().getString(R.string.unknown);
				operations.add(ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
					.withSelection(android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? and " + android.provider.ContactsContract.Data.MIMETYPE + "=?",
						new String[]{rawContactId + "", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
					.build());

				String appName= getAppName(MyIDsApplication.getContext());
				SecureLog.info(ACCOUNT_TYPE, " appName = "+appName);
				HashMap<String, ContactEntry> numberMap = getRelationMap();
				int maplength = numberMap.size();
				for(final Map.Entry<String, ContactEntry> entry : numberMap.entrySet()) {
					String eachRelationshipNumber = entry.getKey() + "";
					SecureLog.infoStrict(ACCOUNT_TYPE, "current key : " + eachRelationshipNumber);

					// Reassigned from the key again after logging, then given '+' if the key lacks
					// it, as in addContactsFromMap.
					eachRelationshipNumber = entry.getKey() + "";
					if(!TextUtils.isEmpty(eachRelationshipNumber) && !eachRelationshipNumber.contains("+")) {
						eachRelationshipNumber = "+"+eachRelationshipNumber;
					}
					if(numberMap.containsKey(eachRelationshipNumber)) {
						ContactEntry contactEntry = numberMap.get(eachRelationshipNumber);
						customLabel = (contactEntry.name);
						if(!TextUtils.isEmpty((contactEntry.customLabel)))
							customLabel = (contactEntry.customLabel);
						// An entry with neither customLabel nor name falls back to contactName
						// rather than writing an empty label.
						if(TextUtils.isEmpty(customLabel))
							customLabel = contactName;
					}
					// Identity refreshed per key, as in the other loops. The finally block closes
					// the last one.
					if (currentIdentity != null)
						currentIdentity.close();
					currentIdentity = MyIDsApplication.getCurrentIdentity();
					if (currentIdentity.getOutboundCallsHideTdm()){
						SecureLog.infoStrict(ACCOUNT_TYPE, "Hide the Custom Label ");
						customLabel = INDENT;
					}
					SecureLog.infoStrict(ACCOUNT_TYPE, "label :" + customLabel);

					final String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ";
					final String[] selectionArgs = {eachRelationshipNumber};
					operations.add(ContentProviderOperation
						.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(selection,selectionArgs)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, eachRelationshipNumber)
						.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
						.build());

				}
				// The name update and all label updates are applied together in this single batch.
				try {
					MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), android.provider.ContactsContract.AUTHORITY, operations);
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated contact label: " + customLabel);
				}
				catch (Exception e) {
					SecureLog.error(ACCOUNT_TYPE, "Error updating contact label", e);
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error updating contact label" + e.getMessage());
		}
		finally {
			if (currentIdentity != null)
				currentIdentity.close();
		}

	}

	/**
	 * Finds the identity's raw contact and sets its primary display name and account name to
	 * getAccountName. If that update touched a row, it relabels every range or map number through
	 * updateAllContactLabels. It then sets the aggregate contact's display name. Nothing happens
	 * when no raw contact is found.
	 */
	public static void updateCompleteContactName(Identity oldId) {
		SecureLog.info(ACCOUNT_TYPE, "updateCompleteContactName ");
		try {
			if(DeviceUtil.hasContactPermission()) {
				Pair<Long, Long> cursorIds = getContactIds(oldId);

				long rawContactId = cursorIds.first;
				long contactId = cursorIds.second;

				if (rawContactId > 0) {
					int res;
					ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
					ContentValues values = new ContentValues();
					String contactName = getAccountName(MyIDsApplication.getContext(), oldId); // MyIDs address name
					values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contactName);
					values.put(RawContacts.ACCOUNT_NAME, contactName);
					res = MAMContentResolverManagement.update(cr, RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[]{rawContactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Raw Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
					// Relabelling runs only when the raw contact update changed at least one row.
					// The aggregate contact update below runs either way.
					if(res > 0) {
						updateAllContactLabels(contactName, rawContactId);
					}
					values.clear();
					// The Contacts table row is addressed by the contact id from getContactIds,
					// separately from the raw contact.
					values.put(ContactsContract.Contacts.DISPLAY_NAME, contactName);
					res = MAMContentResolverManagement.update(cr, ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "updateCompleteContactName exception :  " + e.getMessage());
		}
	}

	/**
	 * Renames the structured name row, then sets a new label on each custom-type phone row of
	 * rawContactId whose label begins with the app name. The new label is contactName plus the
	 * unknown string, or INDENT when hidden. The batch, including the rename, is applied only when
	 * at least one such row exists.
	 */
	private static void updateContactLabels(String contactName, long rawContactId) {
		Cursor cursor;
		Identity currentIdentity=null;
		try {
			if (DeviceUtil.hasContactPermission()) {
				ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
				String customLabel = contactName + " " + MyIDsApplication.getContext().getString(R.string.unknown);
				operations.add(ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
					.withSelection(android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? and " + android.provider.ContactsContract.Data.MIMETYPE + "=?",
						new String[]{rawContactId + "", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
					.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
					.build());

				// The LIKE pattern is the escaped app name followed by "%". This is a prefix
				// match, so a label such as "<app name> Work" qualifies.
				final String appName = getAppName(MyIDsApplication.getContext());
				SecureLog.info(ACCOUNT_TYPE, " appName = " + appName);
				cursor = MAMContentResolverManagement.query(cr, ContactsContract.Data.CONTENT_URI, null,
					android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? and " + android.provider.ContactsContract.CommonDataKinds.Phone.TYPE + "= ? and " + android.provider.ContactsContract.CommonDataKinds.Phone.LABEL + " like ?",
					new String[]{rawContactId + "", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM + "", LikeEscaper.escapeQuotes(appName) + "%"}, null);

				currentIdentity = MyIDsApplication.getCurrentIdentity();
				if (currentIdentity.getOutboundCallsHideTdm()) {
					SecureLog.infoStrict(ACCOUNT_TYPE, "updateContactLabels Hide the Custom Label ");
					customLabel = INDENT;
				}
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// The variable named label holds the data row's _ID. That id is used
							// to target exactly that row in the update.
							String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
							operations.add(ContentProviderOperation.newUpdate(android.provider.ContactsContract.Data.CONTENT_URI)
								.withSelection(ContactsContract.Data._ID + "=?", new String[]{label})
								.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, customLabel)
								.build());
						} while (cursor.moveToNext());
						cursor.close();

						try {
							MAMContentResolverManagement.applyBatch(MyIDsApplication.getContext().getContentResolver(), android.provider.ContactsContract.AUTHORITY, operations);
							SecureLog.infoStrict(ACCOUNT_TYPE, "Updated contact label: " + customLabel);
						} catch (Exception e) {
							SecureLog.error(ACCOUNT_TYPE, "Error updating contact label", e);
						}
					} else {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "Error updating contact label" + e.getMessage());
		} finally {
			if (currentIdentity != null)
				currentIdentity.close();
		}
	}

	/**
	 * Same flow as updateCompleteContactName, but the relabelling step changes only labels
	 * beginning with the app name, through updateContactLabels, rather than every range or map
	 * number.
	 */
	public static void updateContactName(Identity oldId) {
		try {
			if(DeviceUtil.hasContactPermission()) {
				Pair<Long, Long> cursorIds = getContactIds(oldId);
				long rawContactId = cursorIds.first;
				long contactId = cursorIds.second;
				if (rawContactId > 0) {

					ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
					ContentValues values = new ContentValues();
					String contactName = getAccountName(MyIDsApplication.getContext(), oldId); // MyIDs address name
					values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contactName);
					values.put(RawContacts.ACCOUNT_NAME, contactName);
					int res = MAMContentResolverManagement.update(cr, RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[]{rawContactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Raw Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
					// The relabel step runs only after the raw contact update reports at least one
					// changed row.
					if (res > 0) {
						updateContactLabels(contactName, rawContactId);
					}
					values.clear();
					values.put(ContactsContract.Contacts.DISPLAY_NAME, contactName);

					res = MAMContentResolverManagement.update(cr, ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
				}
			}
		} catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "updateContactName Exception : " + e.getMessage());
		}
	}

	/**
	 * Renames the identity's raw contact for an active call and refreshes the relationship label
	 * through ContactsUtil. With changeCallContact, the name has no " via " suffix, and the
	 * private name needs network connectivity. Without it, the name ends in " via <account>", and
	 * a second contact lookup with the true flag is tried before falling back to the formatted
	 * guest number. The aggregate contact always gets the plain account name. The finally block
	 * closes oldId, so the caller must not use it afterwards.
	 */
	public static void updateContactNameForCall(Identity oldId, final String callNumber, final String guestNumber, boolean changeCallContact) {
		try {
			if(DeviceUtil.hasContactPermission()) {
				Pair<Long, Long> cursorIds = getContactIds(oldId);

				long rawContactId = cursorIds.first;
				long contactId = cursorIds.second;
				int res;
				String contactName;
				if (changeCallContact) {
					final long contactIdFromNumber = ContactsUtil.getContactId(oldId.getRowId(), guestNumber, false);
					SecureLog.info(ACCOUNT_TYPE, "Contact ID: " + contactIdFromNumber);

					String accountName = getAccountName(MyIDsApplication.getContext(), oldId);
					// The private name is chosen only while connected. Offline, a private call
					// number falls through to the contact lookup or the formatted guest number.
					if (isPrivateNumber(callNumber) && ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
						contactName = MyIDsApplication.getContext().getResources().getString(R.string.private_number);
						SecureLog.infoStrict(ACCOUNT_TYPE, "updateContactName " + rawContactId + " with : " + contactName);
					}
					else if(!(-1 == contactIdFromNumber)){
						contactName = ContactsUtil.getOverlayDisplayName(MyIDsApplication.getContext(), contactIdFromNumber);
					}
					else {
						contactName = E164NumberUtils.formatNumber(guestNumber);
					}


					if (rawContactId > 0) {
						ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
						ContentValues values = new ContentValues();

						String contactNameAccount = getAccountName(MyIDsApplication.getContext(), oldId); // MyIDs address name

						values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contactName);
						// The raw contact's account name becomes the per-call name. ACCOUNT_TYPE
						// is unchanged, so getContactIds and deleteNativeContacts still find this
						// row.
						values.put(RawContacts.ACCOUNT_NAME, contactName);
						res = MAMContentResolverManagement.update(cr, RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[]{rawContactId + ""});
						SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Raw Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
						if(res > 0) {
							// In this branch the label default passed on is " via " plus the
							// account name. The other branch passes the bare account name.
							ContactsUtil.updateRelationshipLabelWithDefault(callNumber, "", " via "+ accountName);
						}
						values.clear();
						values.put(ContactsContract.Contacts.DISPLAY_NAME, contactNameAccount);

						res = MAMContentResolverManagement.update(cr, ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""});
						SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
					}
				}
				else {
					final long contactIdFromNumber = ContactsUtil.getContactId(oldId.getRowId(), guestNumber,
						false);
					SecureLog.info(ACCOUNT_TYPE, "Contact ID: " + contactIdFromNumber);
					String accountName = getAccountName(MyIDsApplication.getContext(), oldId);
					if (isPrivateNumber(callNumber)) {
						contactName = MyIDsApplication.getContext().getResources().getString(R.string.private_number)
							+ " via " + accountName;
						SecureLog.infoStrict(ACCOUNT_TYPE, "updateContactName " + rawContactId + " with : " + contactName);
					} else if (!(-1 == contactIdFromNumber)) {
						contactName = ContactsUtil.getOverlayDisplayName(MyIDsApplication.getContext(), contactIdFromNumber)
							+ " via " + accountName;
					} else {
						// A second lookup with the third argument set to true runs only after the
						// first one, with false, returned -1.
						final long contactIdFromNumberElseCondition = ContactsUtil.getContactId(oldId.getRowId(),
							guestNumber, true);
						SecureLog.info(ACCOUNT_TYPE, "Contact ID else condition: " + contactIdFromNumberElseCondition);
						if (-1 == contactIdFromNumberElseCondition)
							contactName = E164NumberUtils.formatNumber(guestNumber) + " via " + accountName;
						else {
							contactName = ContactsUtil.getOverlayDisplayName(MyIDsApplication.getContext(), contactIdFromNumberElseCondition)
								+ " via " + accountName;
						}
					}

					if (rawContactId > 0) {
						ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
						ContentValues values = new ContentValues();
						String contactNameAccount = getAccountName(MyIDsApplication.getContext(), oldId); // MyIDs address name
						values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contactName);
						values.put(RawContacts.ACCOUNT_NAME, contactName);
						res = MAMContentResolverManagement.update(cr, RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[]{rawContactId + ""});
						SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Raw Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
						if(res > 0) {
							// The label refresh runs only when the raw contact update changed a
							// row.
							ContactsUtil.updateRelationshipLabelWithDefault(callNumber, "", accountName);
						}
						values.clear();
						//MyIDs address name
						values.put(ContactsContract.Contacts.DISPLAY_NAME, contactNameAccount);

						res = MAMContentResolverManagement.update(cr, ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""});
						SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
					}
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "updateContactName exception : " + e.getMessage());
		}
		finally {
			// oldId is closed here on every path, including permission failure and exceptions, so
			// this method takes ownership of the identity passed in.
			if (oldId != null)
				oldId.close();
		}
	}

	/**
	 * Adds conferenceNumber as an extra custom phone row on the current identity's raw contact.
	 * This requires a found raw contact, an SDK newer than Android 9 (P), a non-empty number
	 * containing ConferenceDialHelper's separator, and no existing custom row with that number and
	 * a label starting with the app name. Early returns still pass through the finally block,
	 * which closes currentId.
	 */
	public static void updateContactNameWithConference(String conferenceNumber) {
		SecureLog.info(ACCOUNT_TYPE, "updateContactNameWithConference ");
		Identity currentId = null;
		try {
			if(DeviceUtil.hasContactPermission()) {
				currentId = MyIDsApplication.getCurrentIdentity();
				Pair<Long, Long> cursorIds = getContactIds(currentId);
				// Computed before the checks because it also serves as the label of the inserted
				// row.
				String contactName = getAccountName(MyIDsApplication.getContext(), currentId); // MyIDs address name
				long rawContactId = cursorIds.first;
				long contactId = cursorIds.second;
				if (rawContactId > 0) {
					ContentResolver cr = MyIDsApplication.getContext().getContentResolver();

					// Android 9 and earlier return here, as do empty numbers and numbers without a
					// separator, so the duplicate query never runs for them.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || TextUtils.isEmpty(conferenceNumber) ||
						!ConferenceDialHelper.getInstance().containsSeparator(conferenceNumber)) {
						return;
					}

					final String appName = getAppName(MyIDsApplication.getContext());
					Cursor cursor = MAMContentResolverManagement.query(cr,
						android.provider.ContactsContract.Data.CONTENT_URI, null,

						android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=? and " + android.provider.ContactsContract.CommonDataKinds.Phone.TYPE + "= ? and " + android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER + "= ? and " + android.provider.ContactsContract.CommonDataKinds.Phone.LABEL + " like ?",
						new String[]{rawContactId + "", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM + "", conferenceNumber, LikeEscaper.escapeQuotes(appName) + "%"}, null);

					// A matching row counts as an existing conference contact, so nothing is
					// inserted.
					if(cursor != null && cursor.getCount() > 0) {
						SecureLog.infoRedacted(ACCOUNT_TYPE, "we already have a conference contact added");
						cursor.close();
						return;
					} else {
						SecureLog.infoRedacted(ACCOUNT_TYPE, "adding conference contact to native contact");
						if (cursor != null)
							cursor.close();
					}

					if (currentId.getOutboundCallsHideTdm()) {
						SecureLog.infoStrict(ACCOUNT_TYPE, "Hide the confereceNumber Custom Label ");
						contactName = INDENT;
					}
					final ContentValues values = new ContentValues();
					// A direct insert rather than a batch, tied to the known raw contact id
					// instead of a back reference.
					values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId + "");
					values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, conferenceNumber);
					values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
					values.put(ContactsContract.CommonDataKinds.Phone.LABEL, contactName);
					MAMContentResolverManagement.insert(cr, ContactsContract.Data.CONTENT_URI, values);
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "updateContactNameWithConference exception :  " + e.getMessage());
		}
		finally {
			if(currentId != null)
				currentId.close();
		}
	}

	/**
	 * Renames the identity's raw contact for an ongoing call. The name is the private_number
	 * string when callNumber is private, otherwise the overlay name of the contact matching
	 * rangeName, otherwise rangeName itself. The aggregate contact gets the account name. It
	 * changes no labels and does not close oldId; the caller keeps ownership.
	 */
	private static void updateOngoingCallContactName(Identity oldId, String callNumber, String rangeName) {
		try {
			if(DeviceUtil.hasContactPermission()) {
				Pair<Long, Long> cursorIds = getContactIds(oldId);

				long rawContactId = cursorIds.first;
				long contactId = cursorIds.second;
				String contactName;
				// rangeName is the value looked up as a contact, not callNumber.
				final long contactIdFromNumber = ContactsUtil.getContactId(oldId.getRowId(), rangeName, false);
				if (isPrivateNumber(callNumber)){
					contactName = MyIDsApplication.getContext().getResources().getString(R.string.private_number);
				}
				else if (!(-1 == contactIdFromNumber)){
					contactName = ContactsUtil.getOverlayDisplayName(MyIDsApplication.getContext(), contactIdFromNumber);
				}
				else {
					contactName = rangeName;
				}

				if (rawContactId > 0) {
					ContentResolver cr = MyIDsApplication.getContext().getContentResolver();
					ContentValues values = new ContentValues();
					String contactNameAccount = getAccountName(MyIDsApplication.getContext(), oldId); // MyIDs address name
					values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contactName);
					// The per-call name replaces the account name on the raw contact row, but the
					// account type is untouched, so the ACCOUNT_TYPE lookups still match it.
					values.put(RawContacts.ACCOUNT_NAME, contactName);

					int res = MAMContentResolverManagement.update(cr, RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[]{rawContactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Raw Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);

					values.clear();
					// The aggregate contact is reset to the identity's account name, independent
					// of the per-call raw contact name.
					values.put(ContactsContract.Contacts.DISPLAY_NAME, contactNameAccount);
					res = MAMContentResolverManagement.update(cr, ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""});
					SecureLog.infoStrict(ACCOUNT_TYPE, "Updated Contact " + rawContactId + " with : " + contactName + ". Records updated: " + res);
				}
			}
		}
		catch (Exception e) {
			SecureLog.error(ACCOUNT_TYPE, "updateOngoingCallContactName exception: " + e.getMessage());
		}
	}

}

// end of NativeContactSync
