/*
 * Lists contacts for whichever source the identity profile names as native, and uses an
 * unselected-contacts layout when that code maps to ContactsSource.Unknown. It keeps the base list
 * behaviour, finds its child TabButtonsFragment lazily and adds itself as a listener on each
 * resume. While the Movius source is in use, it adjusts the options menu from the current row
 * count.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.fragments.TabButtonsFragment;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;

import app.contacts.provider.ContactsSource;

public class ContactsMoviusBCFragment extends ContactsBaseBCFragment {
    private static final String TAG = "ContactsMoviusBCFragment";

    @Override
    public int getTabCount() {
        return R.menu.contacts_movius_menu;
    }

    @Override
    protected void updateListState(ContentContainer container) {
        super.updateListState(container);
    }

    @Override
    public TabButtonsFragment getTabButtons () {
        if (tabButtons == null){
            this.tabButtons = (TabButtonsFragment) getChildFragmentManager().findFragmentById(R.id.tab_button_layout);
        }
        return this.tabButtons;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The source code from the identity profile becomes a ContactsSource: Unknown selects
        // fragment_unselected_contacts, and any other source selects fragment_movius_contacts.
        this.sourceType = ContactsSource.fromCode(ContactsListFragment.getIdentityProfile().getContactsUseNative());
        this.layoutResId = sourceType == ContactsSource.Unknown ? R.layout.fragment_unselected_contacts : R.layout.fragment_movius_contacts;
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        if (tabButtons != null) {
            tabButtons.addListener(this);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The check reads settings.getContactsUseNative(), so nothing changes unless that value
        // equals the Movius code.
        if (settings.getContactsUseNative() == ContactsSource.Movius.getCode()) {

            MenuItem menuDeleteContacts = menu.findItem(R.id.menu_delete_contacts);
            MenuItem menuAddContacts = menu.findItem(R.id.menu_add_contacts);
            MenuItem menuUseNative = menu.findItem(R.id.menu_use_native);
            MenuItem menuUseExchange = menu.findItem(R.id.menu_use_exchange);
            MenuItem menuFavContacts = menu.findItem(R.id.menu_fav_contacts);
            MenuItem menuSyncContacts = menu.findItem(R.id.menu_sync_contacts);

            int count = getItemCount();
            // Add is shown when either count is zero, for example 3 rows here with 0 stored. It is
            // never hidden here, so otherwise it keeps the state the base class gave it.
            if (count == 0 || ContactsUtil.getContactsCount() == 0) {
                if (menuAddContacts != null) {
                    menuAddContacts.setVisible(true);
                }
            }
            // The favourites item is touched only when the initial config leaves favourites
            // enabled; it is then visible exactly when rows exist.
            if (!MyIDsApplication.getMainConfig().getInitialConfig().isFavoritesDisabled()) {
                if (menuFavContacts != null) {
                    menuFavContacts.setVisible(getItemCount() != 0);
                }
            }
            if (menuDeleteContacts != null) {
                menuDeleteContacts.setVisible(getItemCount() != 0);
            }
            // The use-exchange, sync and use-native items are always hidden for this source.
            if (menuUseExchange != null) {
                menuUseExchange.setVisible(false);
            }
            if (menuSyncContacts != null) {
                menuSyncContacts.setVisible(false);
            }
            if (menuUseNative != null) {
                menuUseNative.setVisible(false);
            }
        }
    }
}
