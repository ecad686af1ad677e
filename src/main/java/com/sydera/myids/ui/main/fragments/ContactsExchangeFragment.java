/*
 * Shows the Exchange contact list inside the shared contacts base fragment. It sets the list's
 * source and layout at creation and switches visibility between the list, a stored-contacts label
 * and a child tab-button fragment. The label and the tab buttons are found lazily and can be null,
 * so each method that touches them checks for null first. A stop event from the event bus triggers
 * a refresh while Exchange is the selected contacts source, and the options menu is reshaped only
 * in that same case.
 */
package com.sydera.myids.ui.main.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;

import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsExchangeFragment extends ContactsBaseFragment
{
	private static final String TAG = "ContactsExchangeFragment";
	private TextView contactLabel;

	@Override
	public TabButtonsFragment getTabButtons()
	{
		// The child fragment is looked up once and cached in the shared field, so later calls and
		// onMAMResume reuse it; it stays null if no fragment sits in the tab button container.
		if (tabButtonsFragment == null)
		{
			tabButtonsFragment = (TabButtonsFragment) getChildFragmentManager().findFragmentById(R.id.tab_button_layout);
		}
		return tabButtonsFragment;
	}

	@Override
	public void onTabTitleChanged(String name)
	{
		super.onTabTitleChanged(name);

		// A non-empty title shows this list and its label and hides the tab buttons; an empty or
		// null title does the reverse.
		final boolean titleExists = !TextUtils.isEmpty(name);
		if (rootView != null)
		{
			rootView.setVisibility(titleExists ? View.VISIBLE : View.GONE);
		}
		if (contactLabel != null)
		{
			contactLabel.setVisibility(titleExists ? View.VISIBLE : View.GONE);
		}
		if (tabButtonsFragment != null)
		{
			tabButtonsFragment.getView().setVisibility(titleExists ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void updateEmptyState(final ContentContainer cc)
	{
		super.updateEmptyState(cc);
		if (contactLabel != null)
		{
			// The label is visible only while a search filter is set, and it shows the count of
			// the current content container through an HTML-formatted string resource.
			contactLabel.setVisibility(TextUtils.isEmpty(filterText3) ? View.GONE : View.VISIBLE);
			contactLabel.setText(Html.fromHtml(String.format(MyIDsApplication.getContext().getResources().getString(R.string.stored_contacts), Integer.toString(cc.count()))));
			// A search that finds no stored contact leaves their section no more room than its heading.
			boolean noneFound = !TextUtils.isEmpty(filterText3) && cc.count() == 0;
			// With filter "ann" and zero results the root wraps its content at weight 0; in every
			// other case height 0 with weight 1 makes it take its share of the parent
			// LinearLayout's leftover space.
			rootView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, noneFound ? LayoutParams.WRAP_CONTENT : 0, noneFound ? 0 : 1));
		}
	}

	@Override
	public void onMAMCreate(final Bundle savedInstanceState)
	{
		super.onMAMCreate(savedInstanceState);
		// Registration pairs with the guarded unregister in onMAMDestroy and lets StopEvent posts
		// reach onUpdateExchangeContacts.
		EventBus.getDefault().register(this);
		contactSource = ContactsSource.Exchange;
		resourceId = R.layout.fragment_exchange_contacts;
	}

	@Override
	public void onMAMDestroy()
	{
		super.onMAMDestroy();
		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onMAMResume()
	{
		super.onMAMResume();
		// tabButtonsFragment is set only once getTabButtons has run, so until then no listener is
		// added.
		if (tabButtonsFragment != null)
		{
			tabButtonsFragment.addListener(this);
		}
	}

	@Override
	public void onMAMViewCreated(final View view, final @Nullable Bundle savedInstanceState)
	{
		super.onMAMViewCreated(view, savedInstanceState);
		if (rootView != null)
		{
			// Until this runs contactLabel is null, and the null checks in onTabTitleChanged and
			// updateEmptyState depend on that.
			contactLabel = (TextView) rootView.findViewById(R.id.contact_label);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Menu items are changed only while Exchange is the selected contacts source; otherwise
		// the base class's menu stands.
		if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode())
		{
			MenuItem miUpdateNative = menu.findItem(R.id.menu_import_contacts);
			MenuItem miDeleteContacts = menu.findItem(R.id.menu_delete_contacts);
			MenuItem miAddContact = menu.findItem(R.id.menu_add_contacts);
			MenuItem miSync = menu.findItem(R.id.menu_sync_contacts);
			MenuItem miUseExchange = menu.findItem(R.id.menu_use_exchange);
			MenuItem miUseNative = menu.findItem(R.id.menu_use_native);

			if (miUpdateNative != null)
			{
				miUpdateNative.setVisible(false);
			}
			if (miSync != null)
			{
				miSync.setVisible(true);
			}
			// Add is offered only when both this list and the stored contacts are empty; otherwise
			// delete is shown unless the initial config is read-only or managed.
			if (getItemCount() == 0 && ContactsUtil.getContactsCount() == 0)
			{
				if (miDeleteContacts != null)
				{
					miDeleteContacts.setVisible(false);
				}
				if (miAddContact != null)
				{
					miAddContact.setVisible(true);
				}
			}
			else
			{
				if (miDeleteContacts != null)
				{
					miDeleteContacts.setVisible(!MyIDsApplication.getMainConfig().getInitialConfig().isReadOnly() && !MyIDsApplication.getMainConfig().getInitialConfig().isManaged());
				}
				if (miAddContact != null)
				{
					miAddContact.setVisible(false);
				}
			}
			if (miUseExchange != null)
			{
				miUseExchange.setVisible(false);
			}
			if (miUseNative != null)
			{
				miUseNative.setVisible(false);
			}
		}
	}

	/**
	 * Delivered on the main thread; a stop event causes a refresh only while Exchange is the
	 * selected source.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateExchangeContacts(final EventPoster.StopEvent event)
	{
		if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode())
		{
			onRefresh();
		}
	}

	@Override
	public int getTabCount()
	{
		return R.menu.contacts_movius_menu;
	}
}
