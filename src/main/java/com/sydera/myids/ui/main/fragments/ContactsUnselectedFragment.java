/*
 * Sets up the screen for the Unknown contacts source. The attach, adapter setup and refresh
 * overrides have empty bodies and call no super, so none of the base class's work for them runs.
 * onMAMCreate sets the Unknown source and the unselected layout. When dataSource reports the
 * Unknown code, onPrepareOptionsMenu offers add and whichever source switches dataSource allows,
 * and hides delete, favorites and sync.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.DeviceUtil;

import app.contacts.provider.ContactsSource;

public class ContactsUnselectedFragment extends ContactsBaseFragment {

   /**
    * Empty body with no super call, so nothing runs on attach; setupAdapter and onRefresh below do
    * the same.
    */
   @Override
   public void onAttach() {
   }

   @Override
   protected void setupAdapter() {
   }

   @Override
   public void onRefresh() {
   }

   @Override
   public void onMAMCreate(Bundle savedInstanceState) {
      super.onMAMCreate(savedInstanceState);

      contactSource = ContactsSource.Unknown;
      resourceId = R.layout.fragment_unselected_contacts;
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      if (dataSource.getContactsUseNative() == ContactsSource.Unknown
            .getCode()) {
         MenuItem delete = menu.findItem(R.id.menu_delete_contacts);
         MenuItem add = menu.findItem(R.id.menu_add_contacts);
         MenuItem useNative = menu.findItem(R.id.menu_use_native);
         MenuItem useExchange = menu.findItem(R.id.menu_use_exchange);
         MenuItem favorite = menu.findItem(R.id.menu_fav_contacts);
         MenuItem sync = menu.findItem(R.id.menu_sync_contacts);
         if (delete != null) {
            delete.setVisible(false);
         }
         if (favorite != null) {
            favorite.setVisible(false);
         }
         if (add != null) {
            add.setVisible(true);
            // When the current source is native and the device is not MAM enrolled, add stays
            // visible but is disabled; the native fragment hides it instead.
            if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
               if (!FlavorUtils
                       .isMamEnrolled(MyIDsApplication.getContext())) {
                  add.setEnabled(false);
               }
            }
         }
         if (useNative != null) {
            // Each source switch's visibility follows its dataSource allow flag.
            if (dataSource.getContactsAllowUseNative()) {
               useNative.setVisible(true);
            } else {
               useNative.setVisible(false);
            }
         }
         if (useExchange != null) {
            // On BlackBerry devices only the title changes; visibility still follows
            // getContactsAllowExchange().
            if (DeviceUtil.isBlackBerryDevice()) {
               useExchange.setTitle(R.string.use_blackberry_exchange_contact);
            }

            if (dataSource.getContactsAllowExchange()) {
               useExchange.setVisible(true);
            } else {
               useExchange.setVisible(false);
            }
         }
         if (sync != null) {
            sync.setVisible(false);
         }
      }
   }
}
