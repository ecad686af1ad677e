/*
 * Sets up the contacts list for the Movius source: onMAMCreate sets the source and layout,
 * getTabButtons finds and caches the tab buttons child fragment, and onMAMResume registers this
 * fragment as its listener. onPrepareOptionsMenu changes the menu only when dataSource reports the
 * Movius code. It then shows add and delete by item count and hides the source-switch and sync
 * items.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;

import app.contacts.provider.ContactsSource;

public class ContactsMoviusFragment extends ContactsBaseFragment {

    private static final String TAG = "ContactsMoviusFragment";
    @Override
    protected void updateEmptyState(ContentContainer m_) {
        super.updateEmptyState(m_);
    }


	@Override
	public TabButtonsFragment getTabButtons() {
		// The fragment is looked up once and cached; if the lookup returns null, it is repeated on
		// the next call.
		if (tabButtonsFragment == null) {
			tabButtonsFragment = (TabButtonsFragment) getChildFragmentManager()
					.findFragmentById(R.id.tab_button_layout);
		}
		return tabButtonsFragment;
	}

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        contactSource = ContactsSource.Movius;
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
		// Every change below applies only while dataSource reports the Movius code; otherwise the
		// menu stays as the base class left it.
		if (dataSource.getContactsUseNative() == ContactsSource.Movius.getCode()) {
			MenuItem delete = menu.findItem(R.id.menu_delete_contacts);
			MenuItem add = menu.findItem(R.id.menu_add_contacts);
			MenuItem useNative = menu.findItem(R.id.menu_use_native);
			MenuItem useExchange = menu.findItem(R.id.menu_use_exchange);
			MenuItem favorite = menu.findItem(R.id.menu_fav_contacts);
			MenuItem sync = menu.findItem(R.id.menu_sync_contacts);

			// Add is only ever turned on here, never off: it shows when either getItemCount() or
			// ContactsUtil.getContactsCount() is 0.
			if ((getItemCount() == 0 || ContactsUtil.getContactsCount() == 0)
                    && add != null) {
                add.setVisible(true);
            }
			// Favorites follow the item count only when settings mark favorites unsupported;
			// otherwise their visibility is left as it was.
			if (!MyIDsApplication.getMainConfig().getSettings()
					.isFavoritesSupported() && favorite != null) {
                favorite.setVisible(getItemCount() != 0);
            }
			if (delete != null) {
                delete.setVisible(getItemCount() != 0);
            }
			if (useExchange != null) {
				useExchange.setVisible(false);
			}
			if (sync != null) {
				sync.setVisible(false);
			}
			if (useNative != null) {
				useNative.setVisible(false);
			}
		}
	}



	/**
	 * Returns the menu resource id contacts_movius_menu.
	 */
	@Override
	public int getTabCount() {
		return R.menu.contacts_movius_menu;
	}

}
