/*
 * Copies chosen device contacts and their detail rows from the Android contacts provider into the
 * app's own contacts provider, for one identity. startSync puts the request on
 * BackProcessorService; runAction then sets the shared context and accountId fields, which the
 * query helpers read. syncRawContacts walks the RawContactsEntity rows sorted by contact id and
 * calls copyContact once for each new id. Only when that refreshes the local contact row does
 * copyData copy that contact's data rows. A single change notification on the local contacts URI
 * follows the whole batch.
 */
package com.sydera.myids.service.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.contact.ContactRecord;
import app.contact.ContactRecord2;
import app.log.SecureLog;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ContactsDBHelper;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.ContactSyncHelper;
import com.sydera.myids.ui.util.PhotoFileHelper;
import com.sydera.myids.util.LikeEscaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * startSync registers an instance only when no handler exists for the action, and runAction
 * overwrites both instance fields at the start of each run.
 */
public class ContactSynchronizer extends BaseServiceAction
{
   private static final String ACTION_CONTACT_SYNC = "com.sydera.myids.service.action.contactSync";
   
   private static final String TAG = "ContactSynchronizer";
   
   private static final int BATCH_SIZE = 250;
   
   /**
    * Set from the application context in runAction; every provider query and update in this class
    * goes through this field.
    */
   private Context context = null;
   
   /**
    * Identity id used as the "identity" selection argument in every local lookup, so rows of
    * different identities never match each other.
    */
   private long accountId;
   
   /**
    * Returns true at the first non-null field of the stored record that differs from the matching
    * device column: data1 to data12 map to DATA1 to DATA12, and the note maps to DATA13. A null
    * record field is skipped and never counts as a change. If the record holds "555" in data1 and
    * the cursor holds "556", the result is true; a null cursor value against a non-null field also
    * counts as a change.
    */
   private boolean isChanged(final ContactRecord2 record, final Cursor cursor)
   {
      if (record.getData1() != null && !record.getData1().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))))
      {
         return true;
      }
      
      if (record.getData2() != null && !record.getData2().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2))))
      {
         return true;
      }
      
      if (record.getData3() != null && !record.getData3().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3))))
      {
         return true;
      }
      
      if (record.getData4() != null && !record.getData4().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4))))
      {
         return true;
      }
      
      if (record.getData5() != null && !record.getData5().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5))))
      {
         return true;
      }
      
      if (record.getData6() != null && !record.getData6().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6))))
      {
         return true;
      }
      
      if (record.getData7() != null && !record.getData7().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7))))
      {
         return true;
      }
      
      if (record.getData8() != null && !record.getData8().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8))))
      {
         return true;
      }
      
      if (record.getData9() != null && !record.getData9().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9))))
      {
         return true;
      }
      
      if (record.getData10() != null && !record.getData10().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA10))))
      {
         return true;
      }
      
      if (record.getData11() != null && !record.getData11().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA11))))
      {
         return true;
      }
      
      if (record.getData12() != null && !record.getData12().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA12))))
      {
         return true;
      }
      
      if (record.getNote() != null && !record.getNote().equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA13))))
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * Returns one "?" per element, joined by commas, and appends each value as a string to list in
    * the same order. For example, [7, 12] gives "?,?" and adds "7" and "12". Because the arguments
    * are appended, list must already hold the arguments for any placeholders that come earlier in
    * the selection.
    */
   private String buildPlaceholders(final int[] array, final List<String> list)
   {
      String placeholders = new String();
      for (int i = 0; i < array.length; i++)
      {
         if (i > 0)
         {
            placeholders += ",";
         }
         placeholders += "?";
         list.add("" + array[i]);
      }
      
      return placeholders;
   }
   
   /**
    * Writes a one-character initial into PHOTO_URI and PHOTO_THUMBNAIL_URI, but only into the ones
    * that are empty. "Ada Lovelace" first yields "A"; the split gives two parts, so the last part
    * makes it "L". A name that doesn't start with an ASCII letter, such as "42 Street", keeps "#".
    */
   private void fillPhotoDefaults(final ContentValues values)
   {
      String photo_uri = values.getAsString(ContactsContract.Contacts.PHOTO_URI);
      String photo_thumb_uri = values.getAsString(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
      String name = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);
      String default_photo = "#";
      
      if (!TextUtils.isEmpty(name) && name.matches("^[A-Za-z].*"))
      {
         default_photo = name.substring(0, 1).toUpperCase();
         String[] parts = TextUtils.split(name, " ");
         if (parts.length > 1)
         {
            // A last part can come back empty, as a trailing space may cause; the code then logs a
            // warning and keeps the first letter.
            if (TextUtils.isEmpty(parts[parts.length - 1]))
            {
               SecureLog.warn(TAG, "TextUtils.split returned zero length array element! On: [" + name + "]");
            }
            else
            {
               default_photo = parts[parts.length - 1].substring(0, 1).toUpperCase();
            }
         }
      }
      
      if (TextUtils.isEmpty(photo_uri))
      {
         values.put(ContactsContract.Contacts.PHOTO_URI, default_photo);
      }
      
      if (TextUtils.isEmpty(photo_thumb_uri))
      {
         values.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, default_photo);
      }
   }
   
   /**
    * Fills in the derived columns the local row needs: sort_key, a lookup key and the photo
    * defaults. Each is filled only when it is missing, so values already copied from the device
    * are kept.
    */
   private void prepareValues(final ContentValues values)
   {
      if (values.containsKey(ContactsContract.Contacts.DISPLAY_NAME) && !values.containsKey("sort_key"))
      {
         String name = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);
         
         if (!TextUtils.isEmpty(name))
         {
            // Locale.US keeps the upper-casing the same whatever the device language, so sort keys
            // compare consistently.
            values.put("sort_key", name.toUpperCase(Locale.US));
         }
      }
      
      if (!values.containsKey(ContactsContract.Contacts.LOOKUP_KEY))
      {
         // A fresh UUID with its dashes removed gives a 32-character key.
         values.put(ContactsContract.Contacts.LOOKUP_KEY, PhotoFileHelper.generateUuid().replaceAll("-", ""));
      }
      
      fillPhotoDefaults(values);
   }
   
   /**
    * The contactIds string goes into the ID extra, and runAction parses it as the identity id; an
    * empty string falls back to the active identity. The int array goes into the LIST extra and
    * names the device contacts to copy. The handler is registered before the intent is enqueued,
    * so it exists when the service dispatches the action.
    */
   public static void startSync(final Context context, final String contactIds, final int[] contactId)
   {
      Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_CONTACT_SYNC);
      intent.putExtra("com.sydera.myids.service.extra.ID", contactIds);
      intent.putExtra("com.sydera.myids.service.extra.LIST", contactId);
      
      if (!BackProcessorService.hasHandler(ACTION_CONTACT_SYNC))
      {
         BackProcessorService.registerHandler(ACTION_CONTACT_SYNC, new ContactSynchronizer());
      }
      
      BackProcessorService.enqueueAction(context, intent);
   }
   
   /**
    * Returns how many ids were requested, not how many were copied.
    */
   private long syncContacts(final int[] contactIds)
   {
      syncRawContacts(context, String.valueOf(accountId), contactIds);
      return contactIds.length;
   }
   
   /**
    * Refreshes an existing local contact from the device Contacts row. The local row is found
    * where sync4 equals the device contact id and identity equals accountId; no local row is ever
    * inserted here. Returns true only when the update changes a row. A missing local match, a
    * missing device row or an update exception all give false, and syncRawContacts then skips this
    * contact's data rows.
    */
   private boolean copyContact(final Cursor cursor)
   {
      ContentValues values = new ContentValues();
      
      // getLongColumn yields -1 when the column is absent, which the contactId > -1 check below
      // screens out.
      long contactId = getLongColumn(cursor, ContactsContract.RawContacts.CONTACT_ID);
      
      int affected = 0;
      String selection = "sync4=? AND identity=?";
      String[] selectionArgs = new String[] { contactId + "", accountId + "" };
      ContactRecord record = new ContactRecord();
      if (record.queryGroup(selection, selectionArgs, null, 0, true, false))
      {
         if (contactId > -1)
         {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String where = ContactsContract.Contacts._ID + "=?";
            String[] whereArgs = new String[] { String.valueOf(contactId) };
            
            Cursor c = MAMContentResolverManagement.query(context.getContentResolver(), uri, null, where, whereArgs, null);
            
            if (c != null)
            {
               if (c.moveToFirst())
               {
                  values.put(ContactsContract.Contacts.LOOKUP_KEY, getStringColumn(c, ContactsContract.Contacts.LOOKUP_KEY));
                  values.put(ContactsContract.Contacts.DISPLAY_NAME, getStringColumn(c, ContactsContract.Contacts.DISPLAY_NAME));
                  values.put("sort_key", getStringColumn(c, "sort_key"));
                  values.put(ContactsContract.Contacts.PHOTO_URI, getStringColumn(c, ContactsContract.Contacts.PHOTO_URI));
                  values.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, getStringColumn(c, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                  values.put(ContactsContract.Contacts.PHOTO_ID, getLongColumn(c, ContactsContract.Contacts.PHOTO_ID));
                  values.put(ContactsContract.Contacts.PHOTO_FILE_ID, getStringColumn(c, ContactsContract.Contacts.PHOTO_FILE_ID));
                  // Marked visible in every case, whatever the device row holds.
                  values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, "1");
                  values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, getIntColumn(c, ContactsContract.Contacts.HAS_PHONE_NUMBER));
                  values.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, getLongColumn(c, ContactsContract.Contacts.LAST_TIME_CONTACTED));
                  values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getStringColumn(c, ContactsContract.Contacts.CUSTOM_RINGTONE));
                  values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, getIntColumn(c, ContactsContract.Contacts.SEND_TO_VOICEMAIL));
                  values.put(ContactsContract.Contacts.CONTACT_PRESENCE, getStringColumn(c, ContactsContract.Contacts.CONTACT_PRESENCE));
                  values.put(ContactsContract.Contacts.CONTACT_STATUS, getStringColumn(c, ContactsContract.Contacts.CONTACT_STATUS));
                  values.put("contact_status_ts", getStringColumn(c, ContactsContract.Contacts.CONTACT_STATUS_TIMESTAMP));
                  values.put(ContactsContract.Contacts.CONTACT_STATUS_RES_PACKAGE, getStringColumn(c, ContactsContract.Contacts.CONTACT_STATUS_RES_PACKAGE));
                  values.put(ContactsContract.Contacts.CONTACT_STATUS_LABEL, getStringColumn(c, ContactsContract.Contacts.CONTACT_STATUS_LABEL));
                  values.put(ContactsContract.Contacts.CONTACT_STATUS_ICON, getStringColumn(c, ContactsContract.Contacts.CONTACT_STATUS_ICON));
                  // The device DATA_VERSION is stored in sync1.
                  values.put("sync1", getIntColumn(c, ContactsContract.Data.DATA_VERSION));
                  values.put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, getStringColumn(c, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)); // Set
                                                                                                                                                            // update
                                                                                                                                                            // time
                  
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                  {
                     // The PINNED column exists only from API 21, hence the version check.
                     values.put(ContactsContract.Contacts.PINNED, c.getString(c.getColumnIndex(ContactsContract.Contacts.PINNED)));
                  }
                  
                  prepareValues(values);
                  
                  try
                  {
                     // The local row is chosen by the value queryGroup left in getModifiedAt(),
                     // not by the device id.
                     affected = MAMContentResolverManagement.update(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, values, "_id=?", new String[] { record.getModifiedAt() + "" });
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                     // An exception leaves affected at 0, so the contact counts as not updated and
                     // its data rows are skipped.
                     affected = 0;
                  }
               }
               c.close();
            }
         }
      }
      // Closed on every path, including when no match was found.
      record.close();
      
      return affected != 0;
   }
   
   /**
    * Mirrors one device data row into the local data table under the local contact id contactId.
    * The local copy is found where data15 equals the device data_id. If no copy exists, or
    * isChanged finds a difference, the row is written. An existing StructuredName row is updated
    * in place. Every other changed or missing row is inserted fresh; when an old copy existed, its
    * record gets row id -1 and is saved through updateById. Unchanged rows cause no writes.
    */
   private void copyData(final Cursor cursor, final long contactId)
   {
      String selection = "data15=? AND identity=?";
      String[] selectionArgs = new String[] { getIntColumn(cursor, "data_id") + "", accountId + "" };
      ContactRecord2 record = new ContactRecord2();
      boolean exists = record.searchSorted(selection, selectionArgs, null);
      // Captured before a later setRowId(-1L) can overwrite it, because the in-place update below
      // addresses the row by this id.
      long modifiedAt = record.getRowId();
      boolean isChanged = !exists || isChanged(record, cursor);
      if (isChanged)
      {
         ContentValues values = new ContentValues();
         String mimeType = getStringColumn(cursor, ContactsContract.Data.MIMETYPE);
         
         values.put(ContactsContract.Data.MIMETYPE, mimeType);
         values.put(ContactsContract.Data.IS_PRIMARY, getIntColumn(cursor, ContactsContract.Data.IS_PRIMARY));
         values.put(ContactsContract.Data.DATA_VERSION, getIntColumn(cursor, ContactsContract.Data.DATA_VERSION));
         values.put(ContactsContract.Data.DATA1, getStringColumn(cursor, ContactsContract.Data.DATA1));
         values.put(ContactsContract.Data.DATA2, getStringColumn(cursor, ContactsContract.Data.DATA2));
         values.put(ContactsContract.Data.DATA3, getStringColumn(cursor, ContactsContract.Data.DATA3));
         values.put(ContactsContract.Data.DATA4, getStringColumn(cursor, ContactsContract.Data.DATA4));
         values.put(ContactsContract.Data.DATA5, getStringColumn(cursor, ContactsContract.Data.DATA5));
         values.put(ContactsContract.Data.DATA6, getStringColumn(cursor, ContactsContract.Data.DATA6));
         values.put(ContactsContract.Data.DATA7, getStringColumn(cursor, ContactsContract.Data.DATA7));
         values.put(ContactsContract.Data.DATA8, getStringColumn(cursor, ContactsContract.Data.DATA8));
         values.put(ContactsContract.Data.DATA9, getStringColumn(cursor, ContactsContract.Data.DATA9));
         values.put(ContactsContract.Data.DATA10, getStringColumn(cursor, ContactsContract.Data.DATA10));
         values.put(ContactsContract.Data.DATA11, getStringColumn(cursor, ContactsContract.Data.DATA11));
         values.put(ContactsContract.Data.DATA12, getStringColumn(cursor, ContactsContract.Data.DATA12));
         
         // Only name rows that already exist are updated in place; every other changed kind takes
         // the insert path.
         boolean updated = exists && mimeType.matches(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
         
         if (updated)
         {
            try
            {
               String where = "_did=?";
               
               MAMContentResolverManagement.update(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, values, where, new String[] { modifiedAt + "" });
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
         else
         {
            // data15 links the local row back to the device data_id, so the lookup at the top of
            // this method finds it on the next sync.
            values.put("data15", getIntColumn(cursor, "data_id"));
            values.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
            
            MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, values);
            
            if (exists)
            {
               record.setRowId(-1L);
               record.updateById(record.getId());
            }
         }
      }
      
      record.close();
   }
   
   private void syncRawContacts(final Context context, final String organization, final int[] contactId)
   {
      // Parses the identity id from its string form; syncContacts passes the current accountId, so
      // the value is the same.
      accountId = Long.parseLong(organization);
      
      List<String> list = new ArrayList<String>();
      
      // The MIME-type arguments must be added to list before buildPlaceholders appends the contact
      // ids, so that the argument order matches the placeholder order.
      String selection = ContactsContract.Data.MIMETYPE + " IN (" + ContactSyncHelper.buildMimePlaceholders(list) + ") AND ";
      
      selection += ContactsContract.RawContacts.CONTACT_ID + " IN(" + buildPlaceholders(contactId, list) + ")";
      
      Uri uri = ContactsContract.RawContactsEntity.CONTENT_URI;
      ContentResolver resolver = this.context.getContentResolver();
      
      // Sorted by CONTACT_ID, so all rows of one contact are adjacent, which the change check in
      // the loop relies on.
      Cursor cursor = MAMContentResolverManagement.query(resolver, uri, null, selection, LikeEscaper.toArray(list), ContactsContract.RawContacts.CONTACT_ID);
      
      if (cursor != null)
      {
         ContactsDBHelper.getInstance(this.context).getDatabase(true);
         // Starts at -1 so the first row with a real id triggers copyContact.
         long currentId = -1;
         boolean result = cursor.moveToFirst();
         ContactRecord contactRecord = new ContactRecord();
         // Carries across the rows of one contact. For contacts 5, 5, 9, copyContact runs for 5
         // and then for 9, and both rows of 5 go to copyData only if 5 was updated.
         boolean updated = false;
         
         while (result)
         {
            long contactIdColumn = getLongColumn(cursor, ContactsContract.RawContacts.CONTACT_ID);
            
            if (currentId != contactIdColumn)
            {
               updated = copyContact(cursor);
               if (updated)
               {
                  String selection2 = "sync4=? AND identity=?";
                  String[] selectionArgs = new String[] { getLongColumn(cursor, ContactsContract.RawContacts.CONTACT_ID) + "", accountId + "" };
                  // Reloads the local contact so that getModifiedAt() supplies the local id that
                  // copyData stores as CONTACT_ID.
                  contactRecord.queryGroup(selection2, selectionArgs, null, 0, true, false);
               }
               currentId = contactIdColumn;
            }
            
            if (updated)
            {
               copyData(cursor, contactRecord.getModifiedAt());
            }
            
            result = cursor.moveToNext();
         }
         
         cursor.close();
         contactRecord.close();
         
         // One notification after the whole cursor is processed, rather than one per row.
         resolver.notifyChange(ContactsContentProvider.ContactsUris.CONTACTS_URI, null);
      }
   }
   
   @Override
   public void runAction(final Bundle params)
   {
      context = MyIDsApplication.getContext();
      String contactIds = params.getString("com.sydera.myids.service.extra.ID");
      int[] contactId = params.getIntArray("com.sydera.myids.service.extra.LIST");
      
      // For example, "12" gives identity 12, while a null or empty string uses the active
      // identity.
      accountId = !TextUtils.isEmpty(contactIds) ? Long.parseLong(contactIds) : MyIDsApplication.getActiveIdentityId();
      
      syncContacts(contactId);
   }
   
   /**
    * Returns -1 when the column is absent or the read throws. Callers treat -1 as missing, as with
    * the contactId > -1 check in copyContact.
    */
   int getIntColumn(final Cursor cursor, final String columnName)
   {
      int value = -1;
      
      try
      {
         int index = cursor.getColumnIndex(columnName);
         if (index > -1)
         {
            value = cursor.getInt(index);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return value;
   }
   
   long getLongColumn(final Cursor cursor, final String columnName)
   {
      long value = -1;
      
      try
      {
         int index = cursor.getColumnIndex(columnName);
         if (index > -1)
         {
            value = cursor.getLong(index);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return value;
   }
   
   /**
    * Returns "" when the column is absent or the read fails; a column that is present but holds
    * null still comes back as null.
    */
   String getStringColumn(final Cursor cursor, final String columnName)
   {
      String value = "";
      
      try
      {
         int index = cursor.getColumnIndex(columnName);
         if (index > -1)
         {
            value = cursor.getString(index);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return value;
   }
}
