/*
 * Lists Exchange contacts for the blocklist settings screen. It builds on ContactsBaseBCFragment,
 * with the Exchange source and its own layout chosen in onMAMCreate. The current search title
 * decides whether the list, the stored-count label or the tab buttons are visible, and the label
 * is rewritten each time the base class updates list state. While Exchange is the active source,
 * the options menu is reduced to sync and either add or delete. An EventBus StopEvent, received
 * between onMAMCreate and onMAMDestroy, reloads the list.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.fragments.TabButtonsFragment;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;

import app.contacts.provider.ContactsSource;
import app.contacts.events.EventPoster;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsExchangeBCFragment extends ContactsBaseBCFragment {
    private static final String TAG = "ContactsExchangeBCFragment";

    private TextView contactLabel;

    @Override
    public int getTabCount() {
        // The int returned is a menu resource, the same one ContactsMoviusBCFragment returns.
        return R.menu.contacts_movius_menu;
    }

    @Override
    public TabButtonsFragment getTabButtons () {
        // Finds the child TabButtonsFragment on first use and caches it; the result stays null if
        // the layout has no tab_button_layout fragment.
        if (tabButtons == null){
            this.tabButtons = (TabButtonsFragment) getChildFragmentManager().findFragmentById(R.id.tab_button_layout);
        }
        return this.tabButtons;
    }

    @Override
    public void onTabTitleChanged(String title) {
        super.onTabTitleChanged(title);
        // For a title such as "ann" the list and label are shown and the tab buttons hidden; an
        // empty or null title reverses all three.
        boolean b = !TextUtils.isEmpty(title);

        if (rootView != null) {
            rootView.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        if (contactLabel != null) {
            contactLabel.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        if (tabButtons != null) {
            tabButtons.getView().setVisibility(b ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void updateListState(ContentContainer container) {
        super.updateListState(container);

        if (contactLabel != null) {
            // The label appears only while a filter is typed; with twelve rows, "12" is the
            // argument to the stored_contacts format string, and the result is parsed as HTML.
            contactLabel.setVisibility(TextUtils.isEmpty(filterText) ? View.GONE : View.VISIBLE);
            String label = MyIDsApplication.getContext().getResources().getString(R.string.stored_contacts);
            contactLabel.setText(Html.fromHtml(String.format(label, Integer.toString(container.count()))));
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Paired with the guarded unregister in onMAMDestroy, so StopEvent reaches
        // onUpdateExchangeContacts for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
        sourceType = ContactsSource.Exchange;
        layoutResId = R.layout.fragment_exchange_contacts;
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        if (tabButtons != null) {
            tabButtons.addListener(this);
        }
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);

        if (rootView != null) {
            // contactLabel stays null when rootView is missing, and each use above checks for
            // that.
            contactLabel = (TextView) rootView.findViewById(R.id.contact_label);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
            MenuItem menuImportContacts = menu.findItem(R.id.menu_import_contacts);
            MenuItem menuDeleteContacts = menu.findItem(R.id.menu_delete_contacts);
            MenuItem menuAddContacts = menu.findItem(R.id.menu_add_contacts);
            MenuItem menuSyncContacts = menu.findItem(R.id.menu_sync_contacts);
            MenuItem menuFavContacts = menu.findItem(R.id.menu_use_exchange);
            MenuItem menuUseNative = menu.findItem(R.id.menu_use_native);

            if (menuImportContacts != null) {
                menuImportContacts.setVisible(false);
            }

            if (menuSyncContacts != null) {
                menuSyncContacts.setVisible(true);
            }

            // Add is offered only when this list and ContactsUtil.getContactsCount() are both
            // empty; with 0 rows here but 5 stored, delete shows and add hides.
            if (getItemCount() == 0 && ContactsUtil.getContactsCount() == 0) {
                if  (menuDeleteContacts != null) {
                    menuDeleteContacts.setVisible(false);
                }
                if (menuAddContacts != null) {
                    menuAddContacts.setVisible(true);
                }
            } else {
                if  (menuDeleteContacts != null) {
                    menuDeleteContacts.setVisible(true);
                }
                if (menuAddContacts != null) {
                    menuAddContacts.setVisible(false);
                }
            }
            if (menuFavContacts != null) {
                menuFavContacts.setVisible(false);
            }
            if (menuUseNative != null) {
                menuUseNative.setVisible(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateExchangeContacts (EventPoster.StopEvent event) {
        // ContactsExchangeSearchBCFragment.onContactSelected posts StopEvent in one branch; the
        // reload happens only while Exchange is the current source.
        if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
            onRefresh();
        }
    }
}
