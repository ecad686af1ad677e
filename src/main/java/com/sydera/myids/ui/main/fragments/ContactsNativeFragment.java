/*
 * Sets up the contacts list for the native source, reusing the Movius layout and menu resource
 * ids. getTabButtons finds and caches the tab buttons child fragment, and onMAMResume registers
 * this fragment as its listener. onPrepareOptionsMenu acts only when dataSource reports the native
 * code. It then hides import, delete, the source switches and sync, and decides whether add is
 * shown.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;

import app.contacts.provider.ContactsSource;

public class ContactsNativeFragment extends ContactsBaseFragment
{
   private static final String TAG = "ContactsNativeFragment";

   @Override
   public TabButtonsFragment getTabButtons() {
      // The fragment is looked up once in the child fragment manager and cached; a null result is
      // looked up again on the next call.
      if (tabButtonsFragment == null) {
         tabButtonsFragment = (TabButtonsFragment) getChildFragmentManager()
               .findFragmentById(R.id.tab_button_layout);
      }
      return tabButtonsFragment;
   }

   @Override
   public void onMAMCreate(Bundle savedInstanceState) {
      super.onMAMCreate(savedInstanceState);

      contactSource = ContactsSource.Native;
      // Uses the same layout id as the Movius fragment.
      resourceId = R.layout.fragment_movius_contacts;
   }

   @Override
   public void onMAMDestroy() {
      super.onMAMDestroy();
   }

   @Override
   public void onMAMResume() {
      super.onMAMResume();
      if (tabButtonsFragment != null) {
         tabButtonsFragment.addListener(this);
      }
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      if (dataSource.getContactsUseNative() == ContactsSource.Native
            .getCode()) {
         MenuItem delete = menu.findItem(R.id.menu_delete_contacts);
         MenuItem importItem = menu.findItem(R.id.menu_import_contacts);
         MenuItem add = menu.findItem(R.id.menu_add_contacts);
         MenuItem useNative = menu.findItem(R.id.menu_use_native);
         MenuItem sync = menu.findItem(R.id.menu_sync_contacts);
         MenuItem useExchange = menu.findItem(R.id.menu_use_exchange);
         if (importItem != null) {
            importItem.setVisible(false);
         }
         if (delete != null) {
            delete.setVisible(false);
         }
         if (add != null) {
            // Add shows only when both counts are 0: itemCount 0 and getContactsCount() 0 show it,
            // and either count above 0 hides it.
            add.setVisible(itemCount == 0 && ContactsUtil.getContactsCount() == 0);
            // When the current contacts source is native and the device is not MAM enrolled, add
            // is hidden and disabled whatever the counts gave.
            if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native
                  .getCode()) {
               if (!FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
                  add.setVisible(false);
                  add.setEnabled(false);
               }
            }
         }
         if (useNative != null) {
            useNative.setVisible(false);
         }
         if (useExchange != null) {
            useExchange.setVisible(false);
         }
         if (sync != null) {
            sync.setVisible(false);
         }
      }
   }

   /**
    * Returns the same menu resource id as the Movius fragment.
    */
   @Override
   public int getTabCount() {
      return R.menu.contacts_movius_menu;
   }
}
