/*
 * Helpers for a contact sync pass and for contact rows in the app's own provider. Sync input
 * arrives as one list of ContentValues tagged by a "Type" key. The filter methods split that list
 * by type and strip the tag, while the sync3-keyed maps from buildSync3Map or mapContactIdsBySync3
 * turn each data15 reference into a contact_id or data1 value. The build...ContactValues methods
 * produce "Contact"-tagged rows for that pipeline, taking the photo from getLetterThumbnail and
 * the color from the shared iconColors style. Lookup helpers find existing contacts by sync3,
 * sync2 or display name, and small utilities cover network state, email checks and batch updates.
 */
package com.sydera.myids.ui.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import app.contact.ContactRecord2;
import app.contact.ExchangeContact;
import app.contact.GenericContact;
import app.log.SecureLog;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSyncUtil {
  private static final String TAG = "EwsUtil";
  public static final String CONTACT_UUID_KEY = "MoviusContactUUID";

  /**
   * Shared by both contact-row builders: each build calls getRandomColor once for the row's
   * icon_color, and reassigning this field changes the palette for every later build.
   */
  public static AvatarStyle iconColors = AvatarStyle.DEFAULT;

  /**
   * Inserts a name data row for the contact. When either data2 or data3 is null, both come from
   * fullName split on single spaces: "Mary Ann Smith" gives data2 "Mary" and data3 "Smith", while
   * "Cher" sets only data2. A null fullName then leaves both unset. data5 is written only when
   * non-null.
   */
  public static void updateContactName(long contactId, String fullName, String data2, String data5, String data3) {
    ContactRecord2 contactData = new ContactRecord2();
    contactData.setSentAt(contactId);
    contactData.assignData1(fullName);
    if (data2 == null || data3 == null) {
      if (fullName != null) {
        String[] parts = fullName.split(" ");
        contactData.setData2Copy(parts[0]);
        int count = parts.length;
        if (count > 1) contactData.setData3Again(parts[count - 1]);
      }
    } else {
      contactData.setData2Copy(data2);
      contactData.setData3Again(data3);
    }
    if (data5 != null)
      contactData.setData5(data5);
    contactData.setPreview("vnd.android.cursor.item/name");
    contactData.insert();
  }

  /**
   * Returns true only when the first row with this _id has locally_added equal to 1; no row, a
   * null cursor or any exception (which is logged) yields false.
   */
  public static boolean isLocallyAdded(Context context, long contactId) {
    boolean contactItem = false;
    Cursor cursor = null;
    try {
      // The id is a long, so concatenating it gives a plain numeric comparison without bind
      // arguments.
      String mSelectionClause = "_id = " + contactId;
      cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, null, mSelectionClause, null, null);
      if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
        String fullName = cursor.getString(cursor.getColumnIndex("display_name"));
        contactItem = cursor.getInt(cursor.getColumnIndex("locally_added")) == 1;
      }
    } catch (Exception e) {
      SecureLog.error(TAG, "Exception :" + e.getMessage());
    } finally {
      if (cursor != null)
        cursor.close();
    }

    return contactItem;
  }

  /**
   * Returns the ContactData entries, with data15 replaced by the mapped contact_id.
   *
   * @param contentValuesList
   * @return
   */
  public static ArrayList<ContentValues> resolveContactData(ArrayList<ContentValues> contentValuesList, Map<String, Long> sync3Map) {
    // Entries with Type "ContactData" are edited in place: the tag is dropped, and data15, used as
    // a sync3 key, is swapped for the contact_id mapped to it. A key missing from sync3Map stores
    // a null contact_id.
    ArrayList<ContentValues> contactDataUpserts = new ArrayList<>();
    for (ContentValues values : contentValuesList) {
      if (TextUtils.equals(values.getAsString("Type"), "ContactData")) {
        // Like every filter here, this removes Type from the caller's own ContentValues, so
        // running any filter a second time over the same list matches nothing.
        values.remove("Type");
        values.put("contact_id", sync3Map.get(values.getAsString("data15")));
        values.remove("data15");
        contactDataUpserts.add(values);
      }
    }
    return contactDataUpserts;
  }

  /**
   * Returns the ContactDataDelete entries.
   *
   * @param contentValuesList
   * @return
   */
  public static ArrayList<ContentValues> filterContactDataDeletes(ArrayList<ContentValues> contentValuesList) {
    ArrayList<ContentValues> contactDataDeletes = new ArrayList<>();
    for (ContentValues values : contentValuesList) {
      if (TextUtils.equals(values.getAsString("Type"), "ContactDataDelete")) {
        values.remove("Type");
        contactDataDeletes.add(values);
      }
    }
    return contactDataDeletes;
  }

  /**
   * Returns the Contact entries.
   *
   * @param contentValuesList
   * @return
   */
  public static ArrayList<ContentValues> filterContacts(ArrayList<ContentValues> contentValuesList) {
    ArrayList<ContentValues> contactInserts = new ArrayList<>();
    for (ContentValues values : contentValuesList) {
      if (TextUtils.equals(values.getAsString("Type"), "Contact")) {
        values.remove("Type");
        contactInserts.add(values);
      }
    }
    return contactInserts;
  }

  /**
   * Returns the Scratch entries, with data15 replaced by the mapped id in data1.
   *
   * @param contentValuesList
   * @return
   */
  public static ArrayList<ContentValues> filterScratchData(ArrayList<ContentValues> contentValuesList, Map<String, Long> sync3Map) {
    ArrayList<ContentValues> contactScratchEntries = new ArrayList<>();
    for (ContentValues values : contentValuesList) {
      if (TextUtils.equals(values.getAsString("Type"), "Scratch")) {
        values.remove("Type");
        // Here the mapped id goes under data1 rather than contact_id; a missing key stores null.
        values.put("data1", sync3Map.get(values.getAsString("data15")));
        values.remove("data15");
        contactScratchEntries.add(values);
      }
    }
    return contactScratchEntries;
  }

  public static ArrayList<ContentValues> filterContactUpdates(ArrayList<ContentValues> contentValuesList) {
    ArrayList<ContentValues> contactUpdates = new ArrayList<>();
    for (ContentValues values : contentValuesList) {
      if (TextUtils.equals(values.getAsString("Type"), "ContactUpdate")) {
        values.remove("Type");
        contactUpdates.add(values);
      }
    }
    return contactUpdates;
  }

  /**
   * IN_VISIBLE_GROUP is written as 1 here and as 0 in buildHiddenContactValues; the rows differ in
   * nothing else. Null note and nameLastFirstAccount are stored as "".
   */
  public static ContentValues buildVisibleContactValues(String nameLastFirstAccount, String displayName, String note, String uuid) {
    // A null photoUri always sends getLetterThumbnail down the letter path: "Ann Lee" puts "L" in
    // both photo columns, and an empty name puts "#".
    String photo = null;
    photo = getLetterThumbnail(photo, displayName);
    String timeStamp = String.valueOf(System.currentTimeMillis());
    ContentValues values = new ContentValues();
    values.put("Type", "Contact");
    values.put("contact_last_updated_timestamp", timeStamp);
    values.put("sync3", uuid);
    values.put("sync1", displayName);
    values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
    values.put("icon_color", iconColors.getRandomColor());
    values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 1);
    values.put("sync2", TextUtils.isEmpty(nameLastFirstAccount) ? "" : nameLastFirstAccount);
    values.put(ContactsContract.Contacts.PHOTO_URI, photo);
    values.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, photo);
    values.put(ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE, (TextUtils.isEmpty(note) ? "" : note));
    values.put("identity", MyIDsApplication.getActiveIdentityId());
    return values;
  }

  public static ContentValues buildHiddenContactValues(String nameLastFirstAccount, String displayName, String note, String uuid) {
    String photo = null;
    photo = getLetterThumbnail(photo, displayName);
    String timeStamp = String.valueOf(System.currentTimeMillis());
    ContentValues values = new ContentValues();
    values.put("Type", "Contact");
    values.put("contact_last_updated_timestamp", timeStamp);
    values.put("sync3", uuid);
    values.put("sync1", displayName);
    values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
    values.put("icon_color", iconColors.getRandomColor());
    values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, 0);
    values.put("sync2", TextUtils.isEmpty(nameLastFirstAccount) ? "" : nameLastFirstAccount);
    values.put(ContactsContract.Contacts.PHOTO_URI, photo);
    values.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, photo);
    values.put(ContactsContract.RawContacts.DISPLAY_NAME_ALTERNATIVE, (TextUtils.isEmpty(note) ? "" : note));
    values.put("identity", MyIDsApplication.getActiveIdentityId());
    return values;
  }

  /**
   * Builds a map of contact ids by querying the contacts whose sync3 is in the given entries.
   * @param ewsContactData
   * @return
   */
  public static Map<String, Long> mapContactIdsBySync3(ArrayList<ContentValues> ewsContactData) {
    // One query covers every entry; the result is keyed by each matching row's getProfileId value
    // and holds its contact id.
    Map<String, Long> contactIdBySync3 = new HashMap<>();
    String mSelectionClause;
    String[] mSelectionArgs = null;
    {
      boolean first = true;
      String selection = "sync3 IN(";
      // One quoted literal per entry: sync3 values 7 and O'Neil give sync3 IN('7','O''Neil'). A
      // null sync3 becomes the text 'null' through String.valueOf.
      for (ContentValues entry : ewsContactData) {
        if (!first)
          selection += ",";
        else
          first = false;
        // quotes are doubled so the value stays inside its SQL literal
        selection += "'" + String.valueOf(entry.getAsString("sync3")).replace("'", "''") + "'";
      }
      selection += ")";
      mSelectionClause = selection;
    }

    // mSelectionArgs stays null because every value is inlined in the clause.
    GenericContact contact = GenericContact.ofCurrentAccount();
    if (contact.queryWith(mSelectionClause, mSelectionArgs, null)) {
      do {
          // A later row with the same key overwrites the earlier contact id.
          contactIdBySync3.put(contact.getProfileId(), contact.getContactId());
      } while (contact.moveToNext());
      contact.close();
    }
    return contactIdBySync3;
  }

  /**
   * Maps each entry's sync3 to its numeric value plus one.
   * @param contacts
   * @return
   */
  public static Map<String, Long> buildSync3Map(ArrayList<ContentValues> contacts) {
    // Each sync3 must parse as a long, or Long.parseLong throws NumberFormatException; "41" maps
    // to 42.
    Map<String, Long> sync3Map = new HashMap<>();
    for (int i = 0; i < contacts.size(); i++)
      sync3Map.put(contacts.get(i).getAsString("sync3"), Long.parseLong(contacts.get(i).getAsString("sync3")) + 1);
    return sync3Map;
  }

  /**
   * Finds the contact whose sync3 matches, or null.
   * @param sync3
   * @return
   */
  public static ExchangeContact findContactBySync3(String sync3) {
    // Returns null without querying when sync3 is null or empty. The value is passed as the whole
    // LIKE pattern with no wildcards added, and the same ExchangeContact, positioned by
    // queryGroup, is returned when the query succeeds.
    ExchangeContact contact = new ExchangeContact();
    return !TextUtils.isEmpty(sync3) && contact.queryGroup("sync3 like ?", new String[]{sync3}, null, 0, true, false)
            ? contact : null;
  }

  /**
   * Tries three lookups in order and returns the first hit. The first is by sync3. The second is
   * by sync2, accepted only when title equals nameLastFirstAccount and subtitle equals displayName
   * exactly. The last is by display name. A lookup is skipped when its argument is empty, and the
   * one ExchangeContact is reused and returned positioned on the match.
   */
  public static ExchangeContact findContact(String displayName, String nameLastFirstAccount, String sync3) {
    ExchangeContact contact = new ExchangeContact();
    //search by sync3 first
    if (!TextUtils.isEmpty(sync3) && contact.searchSorted("sync3 like ?", new String[]{sync3}, null))
      return contact;

    //then by sync2
    if (!TextUtils.isEmpty(nameLastFirstAccount) && contact.searchSorted("sync2 like ?", new String[]{nameLastFirstAccount}, null)) {
      //with several matches take the one whose title and subtitle both match
      if (contact.count() > 1) {
        // With several sync2 rows, next() walks them until one matches; if none does, control
        // falls through to the display name search.
        do {
          if (contact.getTitle().equals(nameLastFirstAccount) && contact.getSubtitle().equals(displayName))
            return contact;
        } while (contact.next());
      } else if (contact.getTitle().equals(nameLastFirstAccount) && contact.getSubtitle().equals(displayName))
        return contact;
    }
    //last, search by display name
    if (!TextUtils.isEmpty(displayName) && contact.searchSorted("display_name like ?", new String[]{displayName}, null))
      return contact;
    return null;
  }

  /**
   * Determines whether a Wi-Fi or mobile network is connected.
   * This requires the ACCESS_NETWORK_STATE permission.
   *
   * @param context to use
   * @return true if a network is connected, or false if the device is offline
   */
  public static boolean isNetworkAvailable(final Context context) {
    final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // Only Wi-Fi and mobile count; any other connected network type returns false.
    return	info != null
			        && info.isConnected()
			        && (info.getType() == ConnectivityManager.TYPE_WIFI
					        || info.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  /**
   * @see android.util.Patterns
   */
  public static boolean isValidEmail(CharSequence target) {
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  /**
   * Copies the list into a ContentValues array.
   * @param values
   * @return
   */
  public static ContentValues[] toContentValuesArray(ArrayList<ContentValues> values) {
    // The array holds the same ContentValues references as the list, so later edits through either
    // are seen by both.
    ContentValues[] result = new ContentValues[values.size()];
    for (int i = 0; i < values.size(); i++)
      result[i] = values.get(i);
    return result;
  }

  /**
   * @param photoUri kept when it points to a user photo thumbnail; otherwise a letter
   *                 taken from the display name (second word preferred) or '#' is returned
   * @return
   */
  public static String getLetterThumbnail(String photoUri, String displayName) {
    // Example: photoUri "A" with displayName "Ann Lee" returns "A" unchanged, because it already
    // equals the first letter; photoUri null with the same name returns "L".
    String newLetter = null;
    // A URI containing UserPhotoThumb is returned untouched; any other value is replaced by a
    // letter unless it already equals one.
    if (TextUtils.isEmpty(photoUri) || !photoUri.contains("UserPhotoThumb")) {
      if (!TextUtils.isEmpty(displayName))
        newLetter = displayName.substring(0, 1).toUpperCase();
      else
        newLetter = "#";
      if (TextUtils.isEmpty(photoUri) || photoUri.equals("#") || newLetter.equals("#") || !photoUri.equals(newLetter)) {
        //prefer the first letter of the second word
        if (!TextUtils.isEmpty(displayName) && displayName.matches("^[A-Za-z0-9].*")) {
          // Names starting with an ASCII letter or digit use the second word's initial when there
          // is one; other names, such as "Émile", keep the first character computed above.
          newLetter = displayName.substring(0, 1).toUpperCase();
          // Splitting on a single space gives an empty second part for "Ann  Lee" (two spaces), so
          // the first initial "A" stays.
          String[] splitName = TextUtils.split(displayName, " ");
          if (splitName.length > 1 && !TextUtils.isEmpty(splitName[1]))
            newLetter = splitName[1].substring(0, 1).toUpperCase();
        }
        photoUri = newLetter;
      }
    }
    return photoUri;
  }

  /**
   * Builds an update of has_phone_number for the contact whose id comes from the given back reference.
   * @param hasPhoneNumber
   * @param batchRefIndex
   * @return
   */
  public static ContentProviderOperation buildHasPhoneNumberUpdate(boolean hasPhoneNumber, int batchRefIndex) {
    // The "0" selection argument is a placeholder: withSelectionBackReference replaces argument 0
    // with the id produced by the operation at batchRefIndex in the same batch, so that operation
    // must come earlier in it.
    return ContentProviderOperation.newUpdate(ContactsContentProvider.ContactsUris.CONTACTS_URI)
            .withSelection("_id=? ", new String[]{0 + ""})
            .withValue(ContactsContract.Contacts.HAS_PHONE_NUMBER, hasPhoneNumber)
            .withSelectionBackReference(0, batchRefIndex)
            .withYieldAllowed(true)
            .build();
  }
}
