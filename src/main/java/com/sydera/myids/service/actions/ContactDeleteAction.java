/*
 * Removes the links between contacts and an identity, either for a chosen set of contacts or for
 * every contact of an identity. The two start methods enqueue an intent with an option code, an
 * identity id string and, for contact deletion, a long array. runAction decodes these, and
 * deleteByOption starts one of two AsyncTasks. DeleteContactsTask removes rows in batches through
 * deleteContacts and reports progress through SendProgressAction, while DeleteIdentityContactsTask
 * removes every row of the identity in one call. Both tasks post a refresh event when done, and
 * for Exchange sources without modern auth they also notify FlavorUtils.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.ui.util.ContactSyncHelper;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.ContactUtils;
import com.sydera.myids.util.ContentContainer;

import java.util.HashSet;
import java.util.Iterator;

import app.contacts.provider.ContactsSource;
import app.contacts.events.EventPoster;
import app.contact.GenericContact;
import app.contact.IdentityContact;
import app.log.SecureLog;

public class ContactDeleteAction
   extends BaseServiceAction {

   /**
    * Picks the task from the option code; with any option other than OPTION_DELETE_IDENTITY, a
    * null or empty id array starts nothing, so no progress or refresh event follows.
    */
   private static void deleteByOption(
      final Context context,
      final int option,
      final long[] contactIds,
      final long identityId){
      switch (option){
         case OPTION_DELETE_IDENTITY:
            // The identity task gets its id as the single execute parameter, while the contact
            // task takes its data through the constructor, so the 0L passed to it is not read.
            new DeleteIdentityContactsTask()
               .execute(identityId);
            break;
         default:
            // every other option deletes the given contacts
            if (contactIds != null && contactIds.length > 0) {
               new DeleteContactsTask(context, identityId, contactIds)
                  .execute(0L);
            }
            break;
      }
   }

   /**
    * Deletes one batch of identity_contact rows and returns the count reported by the content
    * resolver. For an identity whose contact source is Exchange, each raw contact is first located
    * and stripped of this identity; a failure on one contact is logged and the loop continues, and
    * the GenericContact is closed each time.
    */
   private static int deleteContacts(
      final Context context,
      final String identityId,
      final long[] contactIds){
      if(MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode()) {
         for(long contactId : contactIds){
            GenericContact genericContact = GenericContact.ofCurrentAccount();
            try{
               if(genericContact.moveToRawId(contactId)){
                  ContactUtils.removeIdentityFromContact(genericContact.getStatus(), Long.parseLong(identityId));
               }
            } catch (Exception e){
               SecureLog.error(TAG, "ContactDeleterexception : "+e.getMessage());
            }finally{
               if(genericContact != null){
                  genericContact.close();
               }
            }
         }
      }
      Uri uri = ContactsContentProvider.ContactsUris.IDENTITY_CONTACT_URI;
      // The where clause matches every contact id of the batch, limited to this identity through
      // the one bound selection argument.
      final String tempWhere = "contact" + ContactSyncHelper.buildInClause(contactIds);
      final String where = tempWhere + " and identity=?";
      return MAMContentResolverManagement.delete(context.getContentResolver(), uri, where,
         new String[]{String.valueOf(identityId)});
   }

   private long identityId;
   private Context context = null;
   /**
    * Starts the action, creating an intent for
    * {@link BackProcessorService} with the specified parameter attributes.
    *
    * @param id The identity id to delete contacts for
    */
   public static void startDeleteIdentity(final Context context, final String id) {
      final Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_CONTACT_DELETE);
      intent.putExtra("com.sydera.myids.service.extra.ID", id);
      intent.putExtra("com.sydera.myids.service.extra.OPTION", OPTION_DELETE_IDENTITY);

      if (!BackProcessorService.hasHandler(ACTION_CONTACT_DELETE)) {
         BackProcessorService.registerHandler(ACTION_CONTACT_DELETE, new ContactDeleteAction());
      }
      BackProcessorService.enqueueAction(context, intent);
   }

   /**
    * Starts the action, creating an intent for
    * {@link BackProcessorService} with the specified parameter attributes.
    *
    * @param id         The identity id to delete contacts for.
    * @param contactIds Contact ids to delete.
    */
   public static void startDeleteContacts(final Context context, final String id, final long[] contactIds) {
      final Intent intent = new Intent(context, BackProcessorService.class);
      intent.setAction(ACTION_CONTACT_DELETE);
      intent.putExtra("com.sydera.myids.service.extra.ID", id);
      intent.putExtra("com.sydera.myids.service.extra.LIST", contactIds);
      intent.putExtra("com.sydera.myids.service.extra.OPTION", OPTION_DELETE_CONTACTS);

      if (!BackProcessorService.hasHandler(ACTION_CONTACT_DELETE)) {
         BackProcessorService.registerHandler(ACTION_CONTACT_DELETE, new ContactDeleteAction());
      }
      BackProcessorService.enqueueAction(context, intent);
   }

   /**
    * Runs the action with the extras of the queued intent.
    *
    * @param extras the extra parameters set in
    *               {@link android.content.Intent#putExtras(android.os.Bundle)}
    */
   @Override
   public void runAction(final Bundle extras) {
      this.context = MyIDsApplication.getContext();
      // A missing option reads as 0, which equals OPTION_DELETE_CONTACTS.
      final int option = extras.getInt("com.sydera.myids.service.extra.OPTION", 0);
      final long[] contactIds = extras.getLongArray("com.sydera.myids.service.extra.LIST");
      final String identityString = extras.getString("com.sydera.myids.service.extra.ID");
      // A missing or empty id falls back to the active identity; a non-numeric id makes
      // Long.parseLong throw.
      this.identityId = (!TextUtils.isEmpty(identityString))
         ? Long.parseLong(identityString)
         : MyIDsApplication.getActiveIdentityId();
      deleteByOption(context, option, contactIds, identityId);

   }

   private static final String ACTION_CONTACT_DELETE = "com.sydera.myids.service.action.contactDelete";
   private static final String TAG = "ContactDeleter";
   private static final int MAX_BATCH_SIZE = 250;
   public static final int OPTION_DELETE_CONTACTS = 0x0000;
   public static final int OPTION_DELETE_IDENTITY = 0x0001;

   /**
    * Runs the batched deletes off the main thread; progress reaches listeners through
    * onProgressUpdate and the final count through onPostExecute.
    */
   private static class DeleteContactsTask
      extends AsyncTask<Long, Integer, Integer> {

      private Context context = null;
      private long identityId;
      private long[] contactIds = null;

      public DeleteContactsTask(final Context context,
                                final long identityId,
                                final long[] contactIds){

         this.context = context;
         this.identityId = identityId;
         this.contactIds = contactIds;
      }

      @Override
      protected Integer doInBackground(Long... params) {
         // deleteByOption starts this task only for a non-empty array; with length 0, batchCount
         // would be 0, the inner loop would never run and isComplete would never be set.
         final int totalCount = this.contactIds.length;
         // contacts are deleted in batches of at most 100
         int batchCount = Math.min(100, totalCount);
         boolean isComplete = false;
         Integer i = 0;
         int deleted = 0;
         final boolean isExchangeAccount = (MyIDsApplication.getCurrentIdentity()
            .getContactsUseNative() ==
            ContactsSource.Exchange.getCode())?true:false;
         boolean isModernAuth = MyIDsApplication.getCurrentIdentity().getExchangeModernAuth();
         SecureLog.info(TAG, "exchange modren auth enabled : " + isModernAuth);
         this.publishProgress(0, totalCount);
         long[] idArray = null;
         do{
            int index = 0;
            final HashSet<Long> ids = new HashSet<Long>();
            // Completion is detected only once i passes the end. With 250 ids the passes take 100,
            // 100 and 50, and the last pass sets isComplete. With exactly 200 ids a third, empty
            // pass sets it and only publishes progress again.
            while(index < batchCount && !isComplete){
               if(i >= totalCount){
                  isComplete = true;
               }else{
                  ids.add(contactIds[i]);
               }
               ++index;
               ++i;
            }

            // The HashSet drops ids repeated within a batch, so deleted can stay below totalCount
            // when the input has duplicates.
            if(ids.size() > 0){
               idArray = new long[ids.size()];
               index = 0;
               Iterator<Long> idIterator = ids.iterator();
               while(idIterator.hasNext()){
                  idArray[index] = idIterator.next();
                  ++index;
               }
               deleted += deleteContacts(context, String.valueOf(this.identityId), idArray);
            }
            /* report result back to the UI */
            this.publishProgress(deleted, totalCount);

         }while(!isComplete);
         /*IDS will remove from exchange account*/
         if(!isModernAuth && isExchangeAccount && (totalCount == deleted)){
            // Exchange notification happens only with modern auth off and only when the total
            // delete count equals the number of requested ids.
            FlavorUtils.onIdsRemoved(idArray, identityId);
         }
         return deleted;
      }

      @Override
      protected void onPostExecute(Integer result) {
         // On completion, both the maximum and the value slots carry the final delete count and
         // done is true.
         SendProgressAction.sendProgress(context,result,result,
            true, this.identityId, context.getResources().getString(R.string.deleting_contacts));
         EventPoster.postRefresh();
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
         // values[0] is the running delete count and values[1] the requested total, in the order
         // they are published from doInBackground.
         SendProgressAction.
            sendProgress(context,values[0],values[1],false,
               this.identityId, context.getResources().getString(R.string.deleting_contacts));
      }

   }

   /**
    * Removes every identity_contact row of the identity given as params[0] in one deleteWhere call
    * and returns that row count.
    */
   private static class DeleteIdentityContactsTask
      extends AsyncTask<Long, Integer, Integer> {

      @Override
      protected Integer doInBackground(Long... params) {
         final ContentContainer container =
            new IdentityContact();
         final String[] selectionArgs = new String[]{
            params[0]+""
         };
         SecureLog.info(TAG, "identity_contact.delete called ");
         int row = container.deleteWhere("identity=?", selectionArgs);
         final boolean isExchangeAccount =
            (MyIDsApplication.getCurrentIdentity().getContactsUseNative()
               == ContactsSource.Exchange.getCode()) ? true : false;
         boolean isModernAuth = MyIDsApplication.getCurrentIdentity().getExchangeModernAuth();
         // The row count goes to FlavorUtils only for an Exchange source without modern auth, and
         // both checks read the current identity, not params[0].
         if(!isModernAuth && isExchangeAccount) {
            FlavorUtils.onStatusChanged(params[0], row);
         }
         return row;
      }

      @Override
      protected void onPostExecute(Integer result) {
         // Only a refresh is posted here; this task sends no progress events.
         EventPoster.postRefresh();
      }
   }

}
