/*
 * Migrates stored data after the database version changes. start() records the application
 * context, registers a handler for its action and enqueues an intent carrying the old and new
 * versions. runAction() reads them back and, unless either is 0, calls runUpgrade(). On the thread
 * pool, when the version range spans 28, runUpgrade() rewrites each identity's contacts source and
 * remaps contact data rows to matching entry ids, then clears the application busy flag.
 * upgradeNativeLookups() fills two static maps in order, raw ids first and then contact entries
 * per raw id, and findMatchingEntryId() reads them for each ContactRecord2 row; upgradeDatabase()
 * and encryptVoiceMails() are separate entry points for rebuilding call groups and encrypting
 * voicemail folders.
 */
package com.sydera.myids.service.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ContactsDBHelper;
import com.sydera.myids.service.BackProcessorService;

import app.branding.AppConfig;
import app.log.SecureLog;
import app.contact.CallGroup;
import app.contact.CallRecord;
import app.contact.ContactDataRow2;
import app.contact.ContactRecord;
import app.contact.ContactRecord2;
import app.contact.Identity;
import app.contact.NativeContacts;
import app.contacts.provider.ContactsSource;
import app.voicemail.VoicemailFiles;
import app.constants.GreetingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Performs data migration after the database version changes.
 */
public class DbPostUpgradeService extends
        BaseServiceAction
{

  /**
   * Set by start() and runUpgrade(). findNativeContactId and upgradeNativeLookups need it set
   * first.
   */
  private static Context appContext;

  private static final String ACTION_POST_DB_UPGRADE = "com.sydera.myids.service.action.postDbUpgrader";
  private static final String TAG = "DbPostUpgrader";


  /**
   * Keys are the non-zero sync data4 values from ContactRecord; each value starts at 0 and becomes
   * the NativeContacts version once that key is found there. Being static, entries persist across
   * runs in the same process.
   */
  private static HashMap<Long, Long> rawIdFlags = new HashMap<Long, Long>();
  /**
   * Fields copied from one ContactDataRow2 row, compared later by matchesContact() against a
   * ContactRecord2.
   */
  private static class ContactEntry
  {
    String name;
    String address;
    String lookupKey;
    long   id;
  }

  /**
   * Contact entries grouped by raw contact id, filled only for raw ids already present in
   * rawIdFlags.
   */
  private static HashMap<Long, List<ContactEntry>> contactEntries = new HashMap<Long, List<ContactEntry>>();

  /**
   * Upgrade the call group log if it is empty, will merge call data.
   */
  public static void upgradeDatabase()
  {
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
          CallGroup group = new CallGroup();
          CallRecord call = new CallRecord();
          try
          {
              // Rebuilds only when the group table is empty, so a later run after groups exist
              // does nothing.
              if( group.countWhere(null, null) == 0 ) {
                  // Walks calls ordered by date and merges each into the groups; a false result
                  // means there are no calls and the loop never runs.
                  boolean hasNext = call.searchSorted(null, null, "date");
                  while(hasNext) {
                      group.mergeCall(call);
                      hasNext = call.next();
                  }
              }

          }
          catch (Exception ex) {
              SecureLog.error(TAG, "DbPostUpgraderexception : " + ex.getMessage());
          }
          finally {
              // Closed in finally so both records are released even when counting or merging
              // throws.
              call.close();
              group.close();
          }
      }
    };
    MyIDsApplication.getThreadPool().execute(r);
  }

  /**
   * Requires the entry's lookup key to equal data14, then data1 must equal either the name or the
   * address; empty values never match. Example: the keys are equal, the name is empty and the
   * address equals data1, so the result is true.
   */
  private static boolean matchesContact( ContactEntry one, ContactRecord2 two )
  {
      if( one.lookupKey.equals(two.getData14())) {
          if (!TextUtils.isEmpty(one.name) && !TextUtils.isEmpty(two.getData1()) && one.name.equals(two.getData1()))
              return true;
          else if (!TextUtils.isEmpty(one.address) && !TextUtils.isEmpty(two.getData1()) && one.address.equals(two.getData1()))
              return true;
      }
    return false;
  }

  /**
   * Use a cursor search to find the native Android contact ID.
   *
   * @param contact
   */
  private static int findNativeContactId( ContactRecord2 contact )
  {
      Uri uri = ContactsContract.Data.CONTENT_URI;
      String lookupKey = null;
      String sel = "_did" + "=?";
      String[] selectionArgs = {String.valueOf(contact.getRowId())};

      Cursor cursor = MAMContentResolverManagement.query(appContext.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI, null, sel, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
          int idx = cursor.getColumnIndex("lookup");
          lookupKey = cursor.getString(idx);
          cursor.close();
      }

      if( !TextUtils.isEmpty(lookupKey) ) {
          selectionArgs[0] = lookupKey;
          sel = "lookup" + "=?";
          cursor =  MAMContentResolverManagement.query(appContext.getContentResolver(), uri, null, sel, selectionArgs, null);
          if (cursor != null && cursor.moveToFirst())
          {
              int    idx  = cursor.getColumnIndex("_id");
              int id  = cursor.getInt(idx);
              cursor.close();
              return id;
          }
      }
      return 0;
  }

  /**
   * Lookup the contact by using the raw id
   *
   * @param contact
   * @return
   */
  private static long findMatchingEntryId( ContactRecord2 contact )
  {
    // data15 holds the raw id as decimal text, so "42" selects contactEntries.get(42L); the first
    // matching entry's id is returned, and 0 means no data15 or no match. Non-numeric text makes
    // parseLong throw NumberFormatException.
    Long rawId = 0L;
      if( contact != null ) {
          String r = contact.getData15();
          if( r != null ) {
              rawId = Long.parseLong(r);
              List<ContactEntry> entries = contactEntries.get(rawId);
              if (entries != null) {
                  for (ContactEntry entry : entries) {
                      if (matchesContact(entry, contact))
                          return entry.id;
                  }
              }
          }
      }
    return 0;
  }

  /**
   * Writes the flag for every identity row; with no identities nothing is written.
   */
  private static void  setContactsFlag( boolean enabled )
  {
      Identity id = new Identity();
      if (id.get())
      {
          do
          {
              MyIDsApplication.getSettingsStore().setContactsFlagForIdentity(id.getRowId(), enabled);
          } while (id.next());
          id.close();
      }
  }

  public static void start(final int oldVersion, final int newVersion )
  {
    SecureLog.infoRedacted(TAG, "startAction("+oldVersion+","+newVersion+") ");

    // service action is Handler for this message
    appContext = MyIDsApplication.getContext();
      // appContext is set just above, before enqueueing, because runAction() passes it on to
      // runUpgrade().
      Intent intent = new Intent(appContext, BackProcessorService.class);
      intent.setAction(ACTION_POST_DB_UPGRADE);
    intent.putExtra("com.sydera.myids.service.extra.OLD_VERSION", oldVersion);
    intent.putExtra("com.sydera.myids.service.extra.NEW_VERSION", newVersion);
    // One handler instance is registered on first use and reused by later calls.
    if (!BackProcessorService.hasHandler(ACTION_POST_DB_UPGRADE))
    {
        BackProcessorService.registerHandler(ACTION_POST_DB_UPGRADE, new DbPostUpgradeService());
    }
      BackProcessorService.enqueueAction(appContext, intent);

  }

  /**
   * Update the contact source setting of each identity, mapping the stored
   * value 0, 2 and 1 to the matching contacts source code.
   *
   */
  private static void upgradeContactSource()
  {
    SecureLog.debug(TAG, "upgradeContactSource()");

    Identity id = new Identity();
    if (id.get())
    {
        do
        {
            // Stored values other than 0, 1 and 2 become the code of ContactsSource.Unknown.
            ContactsSource source = ContactsSource.Unknown;
            if (id.getContactsUseNative() == 0)
                source = ContactsSource.Movius;
            else if (id.getContactsUseNative() == 2)
                source = ContactsSource.Exchange;
            else if (id.getContactsUseNative() == 1)
                source = ContactsSource.Native;

            id.setContactsUseNative(source.getCode());
            // Writes the new code back to the same row before moving to the next identity.
            id.updateById(id.getRowId());
        } while (id.next());
        id.close();
    }
  }

  public static void runUpgrade(final Context context, final int oldVersion, final int newVersion)
  {

      Runnable r = new Runnable()
      {
          @Override
          public void run()
          {
              // Runs when the old version is at most 28 and the new one at least 28: 27→30 and
              // 28→28 run it, and 29→30 skips it.
              if (oldVersion <= 28 && newVersion >= 28)
              {
                  // upgradeNativeLookups() builds its database helper from appContext, so it is
                  // set from the passed context first.
                  appContext = context;
                  upgradeContactSource();
                  upgradeNativeLookups(context);
              }
              // Cleared whether or not the upgrade branch ran.
              MyIDsApplication.setBusy(false);
          }
      };

      MyIDsApplication.getThreadPool().execute(r);
  }

  /**
   * Remaps the contacts data rows to matching contact entries when the
   * current contacts source is the app's own one.
   */
  private static void upgradeNativeLookups(final Context context)
  {
      if (MyIDsApplication.getContactsUseCurrent() != ContactsSource.Movius.getCode()) {
          return;
      }

      SecureLog.debug(TAG, "upgradeNativeLookups()");
          setContactsFlag(true);

          ContentValues cv = new ContentValues();
          long now = System.currentTimeMillis();
          cv.put("contact_last_updated_timestamp", now);
          // With a null selection, every contact row gets the current timestamp; rows holds how
          // many changed.
          int rows = MAMContentResolverManagement.update(context.getContentResolver(), ContactsContentProvider.ContactsUris.CONTACTS_URI, cv, null, null);
          SecureLog.debug(TAG, "Set " + rows + " contact records to current time.");

          // collect every non-zero sync data4 value as a raw id key
          ContactRecord cr = new ContactRecord();
          if(cr.get() )
          {
              do {
                  // Raw ids are collected before NativeContacts is read, so the next loop can
                  // filter with containsKey.
                  long data4 = cr.getSyncData4AsLong();
                  if (data4 != 0) {
                      rawIdFlags.put(data4, 0L);
                  }
              } while (cr.next());
              cr.close();
          }

          NativeContacts nc = new NativeContacts();
          if( nc.get() )
          {
              do
              {
                  // getModifiedAt() serves as the raw id key here; only keys already collected get
                  // their version stored.
                  long id = nc.getModifiedAt();
                  if (rawIdFlags.containsKey(id))
                  {
                      long v = nc.getVersion();
                      rawIdFlags.put(id, v);
                  }
              } while (nc.next());
              nc.close();
          }

          // preload the contact entries by rawId
          ContactDataRow2 cdr = new ContactDataRow2();
          StringBuilder b = new StringBuilder();
          // The four mimetypes fill the four placeholders, so only phone, email, postal address
          // and name rows are loaded.
          String[] sels = new String[] {"vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/postal-address_v2", "vnd.android.cursor.item/name"};
          b.append("mimetype").append(" in ").append("(?,?,?,?)");
          if( cdr.searchSorted(b.toString(), sels, null) )
          {
              do {
                  long data4 = cdr.getRawContactId();
                  // Rows whose raw contact id was not collected from ContactRecord are skipped.
                  if (rawIdFlags.containsKey(data4)) {
                      ContactEntry entry = new ContactEntry();
                      entry.name = cdr.getDisplayName();
                      entry.address = cdr.getAttachmentName();
                      entry.lookupKey = cdr.getLookupKey();
                      entry.id = cdr.getId();
                      // Appends to an existing list or starts a new one, so several data rows for
                      // one raw id end up together.
                      if (contactEntries.containsKey(data4)) {
                          contactEntries.get(data4).add(entry);
                      } else {
                          List<ContactEntry> list = new ArrayList<ContactEntry>();
                          list.add(entry);
                          contactEntries.put(cdr.getRawContactId(), list);
                      }
                  }
              } while (cdr.next());
              cdr.close();

          }

      // Updates below go straight to the database from the helper instead of through the content
      // provider.
      ContactsDBHelper cdbh = ContactsDBHelper.getInstance(appContext);
      SQLiteDatabase dbh = cdbh.getDatabase(true);

      ContactRecord2 contact = new ContactRecord2();
      if( contact.get() )
      {
          do
          {

              // A result of 0 means no entry matched, and the row is left unchanged.
              long matchedId = findMatchingEntryId(contact);
              if (matchedId != 0)
              {
                  ContentValues c = new ContentValues();
                  // data14 is cleared and data15 is set to the matched entry id, so the row no
                  // longer carries the lookup key that matchesContact() compared.
                  c.put("data14", "");
                  c.put("data15", matchedId);

                  // The row is chosen by _did equal to this contact's id.
                  dbh.update("contacts_data", c, "_did" + "=?", new String[]{String.valueOf(contact.getId())});
              }

          } while (contact.next());

          contact.close();
      }

      setContactsFlag(false);
      SecureLog.debug(TAG, "Upgrade complete.");

  }

  /*-----------------------------------------------------------------------------------*
   * Encrypts VoiceMail files stored in Voicemail path and Greetings path by retrieving the paths of each and encrypting them.
   *----------------------------------------------------------------------------------*/
  public static void encryptVoiceMails(int oldVersion)
  {
    // Runs only when the old version is 61 or below; for higher versions the method returns
    // without touching any files.
    if(oldVersion <= 61)
    {
      SecureLog.debug(TAG, "----- voiceMailEncryption() Upgrade: encrypting voice mails -----");

      SecureLog.debug(TAG, "------------------ Files before upgrade ----------------------");
      String strUri = com.sydera.myids_vvm.sms.Utils.getInstance().getMailBoxInbox();
      String strPath = com.sydera.myids_vvm.sms.Utils.createVoicemailFileName(strUri);

      if(!TextUtils.isEmpty(strPath))
      {
        /*
         * Get the directory holding the voicemails from the file path,
         * then log and encrypt all files in it.
         */
        File file = new File(strPath);
        strPath = file.getParent();

        VoicemailFiles.logFileSizes(strPath);
        VoicemailFiles.encryptVoicemails(strPath);
      }

      // The same steps apply to the greetings mailbox, and an empty path skips it.
      strUri = com.sydera.myids_vvm.sms.Utils.getInstance().getMailBoxGreetings();
      strPath = com.sydera.myids_vvm.sms.Utils.createVoicemailFileName(strUri);
      if(!TextUtils.isEmpty(strPath))
      {
        File file = new File(strPath);
        strPath = file.getParent();

        VoicemailFiles.logFileSizes(strPath);
        VoicemailFiles.encryptVoicemails(strPath);
      }

      // The app greetings folder is already a directory, so no getParent() step is needed.
      strPath = GreetingUtils.getAppFolderPath(AppConfig.getContext(), "Greetings");
      if(!TextUtils.isEmpty(strPath))
      {
        VoicemailFiles.logFileSizes(strPath);
        VoicemailFiles.encryptVoicemails(strPath);
      }

      // The path lookups are repeated only to log sizes after encryption, for comparison with the
      // earlier log.
      SecureLog.debug(TAG, "------------------ Files after upgrade ----------------------");
      strUri = com.sydera.myids_vvm.sms.Utils.getInstance().getMailBoxInbox();
      strPath = com.sydera.myids_vvm.sms.Utils.createVoicemailFileName(strUri);
      if(!TextUtils.isEmpty(strPath))
      {
        File file1 = new File(strPath);
        strPath = file1.getParent();
        VoicemailFiles.logFileSizes(strPath);
      }

      strUri = com.sydera.myids_vvm.sms.Utils.getInstance().getMailBoxGreetings();
      strPath = com.sydera.myids_vvm.sms.Utils.createVoicemailFileName(strUri);
      if(!TextUtils.isEmpty(strPath))
      {
        File file1 = new File(strPath);
        strPath = file1.getParent();

        VoicemailFiles.logFileSizes(strPath);
      }
      VoicemailFiles.logFileSizes(GreetingUtils.getAppFolderPath(AppConfig.getContext(), "Greetings"));
    }
  }


  @Override
  public void runAction(Bundle rndSeed)
  {
      // A null bundle skips all work.
      if( rndSeed != null ) {
          int oldVersion = rndSeed.getInt("com.sydera.myids.service.extra.OLD_VERSION");
          int newVersion = rndSeed.getInt("com.sydera.myids.service.extra.NEW_VERSION");
          SecureLog.infoRedacted(TAG, "run(" + oldVersion + "," + newVersion + ") ");

          // getInt() returns 0 for a missing key, so an intent without version extras only clears
          // the busy flag.
          if (oldVersion == 0 || newVersion == 0) {
              MyIDsApplication.setBusy(false);
          } else {
              SecureLog.debug(TAG, "Starting database upgrade from version " + oldVersion + " to version " + newVersion);
              // runUpgrade() returns at once, and the busy flag is cleared from the thread pool
              // when it finishes.
              runUpgrade(appContext, oldVersion, newVersion);
          }
      }
  }
}
