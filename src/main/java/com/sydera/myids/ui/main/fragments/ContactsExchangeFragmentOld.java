/*
 * Older Exchange contacts screen that loads contacts by display-name search. When an entry is
 * clicked or selected, or its header is clicked, it marks the contact dirty and reports sync
 * progress, unless a matching native contact already exists. onItemLongClickHook drives that
 * check: it runs a name query against the native account, then isDuplicate scans rows sharing the
 * contact's source and nickname, and isDifferentFrom with hasMatchingField compares their data
 * rows field by field. The GenericContact cursors opened in these methods are closed in finally
 * blocks. A refresh event re-runs onAttach, which issues the filtered load, and a popup menu built
 * per list row routes its items back to the same click handlers.
 */
package com.sydera.myids.ui.main.fragments;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;

import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.RecordWrapper;
import app.contacts.events.EventPoster;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.ui.callbacks.TabListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsExchangeFragmentOld extends ContactsBaseFragment implements TabListener
{
	private static final String TAG = "ContactsExchangeFragment";

	@Override
	protected void onItemLongClickHook(View v, final long id)
	{
		// With no contact for this id the method does nothing.
		GenericContact contact = getContact(id);
		if (contact != null)
		{
			GenericContact nativeContact = null;
			try
			{
				nativeContact = GenericContact.ofAccount(dataSource.getRowId());
				// The nickname is wrapped in % wildcards and quoted by sqlEscapeString, so "Ann"
				// becomes DISPLAY_NAME like '%Ann%' and a quote inside the name cannot end the
				// literal.
				boolean result = nativeContact.query(ContactsContract.Data.DISPLAY_NAME + " like " + DatabaseUtils.sqlEscapeString("%" + contact.getNickname() + "%"), null, null, -1, true);
				// The contact is left alone only when the name query finds rows and isDuplicate
				// also reports a match; isDuplicate opens and closes its own copy of the contact.
				if (result && isDuplicate(id))
				{
					nativeContact.close();
					return;
				}

				// Otherwise the contact is flagged dirty, given a random avatar color as its sort
				// index, and counted by raw id before sync progress is reported.
				contact.setDirty(true);
				contact.setSortIndex(AvatarStyle.SyncMode.getRandomColor());
				contact.countByRawId(id);

				if (dataSource != null)
				{
					FlavorUtils.onSyncProgress(getActivity(), dataSource, id);
				}
			}
			catch (Exception ex)
			{
				// the contact is left unchanged
				SecureLog.error(TAG, "onItemLongClickHook exception : " + ex.getMessage());
			}
			finally
			{
				// The finally block runs on the early return and after a caught exception as well.
				if (contact != null)
				{
					contact.close();
				}
				if (nativeContact != null)
				{
					nativeContact.close();
				}
			}
		}
	}

	protected boolean isDuplicate(final long rawId)
	{
		boolean isUnique = true;
		GenericContact contact = getContact(rawId);
		if (contact != null)
		{
			GenericContact nativeContact = null;
			try
			{
				// Prefixing "" turns a null nickname into the text "null" instead of passing null
				// as a query argument.
				String contactName = "" + contact.getNickname();
				nativeContact = GenericContact.ofAccount(dataSource.getRowId());
				// Candidate rows are those whose source equals the contact's account type name and
				// whose sync1 equals its nickname; the do-while checks the first returned row
				// before advancing.
				if (nativeContact.queryWith("source=? and sync1=?",
					new String[] { contact.getAccountTypeName(), contactName }, null))
				{
					do
					{
						// A candidate with another id that isDifferentFrom does not tell apart
						// clears isUnique, and the loop stops at its next condition check.
						if (nativeContact.getContactId() != rawId && !isDifferentFrom(contact, nativeContact))
						{
							isUnique = false;
						}
					}
					while (nativeContact.moveToNext() && isUnique);
				}
			}
			finally
			{
				if (nativeContact != null)
				{
					nativeContact.close();
				}
				contact.close();
			}
		}
		// True means a matching row was found.
		return !isUnique;
	}

	/**
	 * Two contacts count as the same if they share any non-empty email address.
	 * Otherwise they differ as soon as one source field has no match. An empty source list gives
	 * false.
	 */
	private boolean isDifferentFrom(final GenericContact sourceContact, final GenericContact nativeContact)
	{
		List<RecordWrapper> sourceFields = ContactsUtil.getContactDataList(sourceContact);
		List<RecordWrapper> nativeFields = ContactsUtil.getContactDataList(nativeContact);

		for (RecordWrapper sourceField : sourceFields)
		{
			if (sourceField.getMimeType().equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
			{
				String extId = sourceField.getEmailAddress();
				if (!TextUtils.isEmpty(extId))
				{
					for (RecordWrapper nativeField : nativeFields)
					{
						if (nativeField.getMimeType().equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
						{
							if (TextUtils.equals(nativeField.getEmailAddress(), extId))
							{
								return false;
							}
						}
					}
				}
			}
		}

		// Each source field must find a partner in the native list, and hasMatchingField compares
		// only structured name, postal, email and phone rows. So a source field of any other type
		// ends the check with true.
		for (RecordWrapper sourceField : sourceFields)
		{
			boolean found = hasMatchingField(sourceField, nativeFields);
			if (!found)
			{
				return true;
			}
		}

		return false;
	}

	private boolean hasMatchingField(final RecordWrapper field, final List<RecordWrapper> fields)
	{
		boolean hasField = false;

		String contentType = field.getMimeType();
		// A field with a null MIME type matches nothing.
		if (contentType != null)
		{
			for (RecordWrapper f : fields)
			{
				if (f.getMimeType().equals(contentType))
				{
					if (contentType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
					{
						// If a native structured-name row has an empty display name (data1), it is
						// filled from the full name and written back before the comparison runs.
						if (TextUtils.isEmpty(f.getData1()))
						{
							f.setData1(f.getFullName());
							f.updateById(f.getRowId());
						}
						String s1 = f.getData1();
						String s2 = field.getData1();
						if (TextUtils.equals(s1, s2))
						{
							hasField = true;
							break;
						}
					}
					else if (contentType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
					{
						// For postal rows data1 is the formatted address column of the
						// StructuredPostal kind.
						String s1 = f.getData1();
						String s2 = field.getData1();
						if (TextUtils.equals(s1, s2))
						{
							hasField = true;
							break;
						}
					}
					else if (contentType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
					{
						String s1 = f.getEmailAddress();
						String s2 = field.getEmailAddress();
						if (TextUtils.equals(s1, s2))
						{
							hasField = true;
							break;
						}
					}
					else if (contentType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
					{
						String s1 = f.getPhoneNumber();
						String s2 = field.getPhoneNumber();
						if (TextUtils.equals(s1, s2))
						{
							hasField = true;
							break;
						}
					}
				}
			}
		}
		return hasField;
	}

	@Override
	public void onItemClick(final View view, final long id)
	{
		// This handler and the two below it each run the sync check first; the header click has no
		// base-class call after it.
		onItemLongClickHook(view, id);
		super.onItemClick(view, id);
	}

	@Override
	public void onSelectionChanged(View view, long id)
	{
		onItemLongClickHook(view, id);
		super.onSelectionChanged(view, id);
	}

	@Override
	public void onHeaderClick(View view, long id)
	{
		onItemLongClickHook(view, id);
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View anchor, final int position, final long id)
	{
		// The popup is inflated from the menu resource that getTabCount returns and handed to the
		// paging fragment of the host activity, which must be a HomeActivity or the cast throws.
		popupMenu2 = new MAMPopupMenu(getActivity(), anchor);
		popupMenu2.getMenuInflater().inflate(getTabCount(), popupMenu2.getMenu());
		((HomeActivity) getActivity()).getPagingFragment().setPopupMenu(popupMenu2);
		GenericContact sourceCalls = GenericContact.ofAccount(dataSource.getRowId());
		try
		{
			if (sourceCalls.moveToRawId(id))
			{
				Menu menu;
				// The callback item is removed for a non-favorite contact, and for a favorite one
				// on an SMS-only client, so it stays only for favorites on other clients. If the
				// raw id is not found, the full menu is shown.
				if (!sourceCalls.isFavorite())
				{
					menu = popupMenu2.getMenu();
					menu.removeItem(R.id.contact_callback);
				}
				else if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient())
				{
					menu = popupMenu2.getMenu();
					menu.removeItem(R.id.contact_callback);
				}
			}
			popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Add maps to the header handler, callback to the view click handler and view
					// to the long-click handler; every item reports the click as consumed.
					int itemId = item.getItemId();
					if (itemId == R.id.contact_add)
					{
						onHeaderClick(anchor, id);
					}
					else if (itemId == R.id.contact_callback)
					{
						onItemClick(anchor, id);
					}
					else if (itemId == R.id.contact_view)
					{
						onItemLongClick(anchor, id);
					}
					return true;
				}
			});
			if (popupMenu2 != null)
			{
				popupMenu2.show();
			}
		}
		catch (Exception ex)
		{
			// the popup is left as far as it was built
		}
		finally
		{
			if (sourceCalls != null)
			{
				sourceCalls.close();
			}
		}
	}

	@Override
	public void onMAMCreate(final Bundle savedInstanceState)
	{
		super.onMAMCreate(savedInstanceState);
		contactSource = ContactsSource.Exchange;
		resourceId = R.layout.fragment_old_exchange_contacts;
		EventBus.getDefault().register(this);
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
	public void onMAMViewCreated(final View view, final @Nullable Bundle savedInstanceState)
	{
		super.onMAMViewCreated(view, savedInstanceState);
		// The empty view is made visible as soon as the view exists.
		emptyView.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateContacts(final EventPoster.RefreshEvent event)
	{
		SecureLog.debug(TAG, "onUpdateContacts() - reloading contacts.");
		// A refresh event re-runs the overridden onAttach, which reloads only if a filter is set.
		onAttach();
	}

	@Override
	public void onAttach()
	{
		Identity identity = null;
		try
		{
			identity = MyIDsApplication.getCurrentIdentity();
			// Both orders come from the current identity, which is closed in finally whether or
			// not loading throws.
			sortOrder = identity.getContactsSortMethod();
			sortOrderSaved = identity.getContactsDisplayOrderMethod();
			// With no filter text no load is issued; with filter "ann" the selection becomes
			// DISPLAY_NAME like '%ann%'.
			if (!TextUtils.isEmpty(filterText3))
			{
				String selection = ContactsContract.Data.DISPLAY_NAME + " like " + DatabaseUtils.sqlEscapeString("%" + filterText3 + "%");
				SecureLog.debug(TAG, "Searching for exchange contacts: " + selection);
				contactsLoader.loadContacts(selection, null, filterText3, sortOrder, false);
			}
		}
		catch (final Exception ex)
		{
			// Load failures are only logged, and the list keeps whatever it showed before.
			SecureLog.error(TAG, "loadContacts exception : " + ex.getMessage());
		}
		finally
		{
			if (identity != null)
			{
				identity.close();
			}
		}
	}

	@Override
	public int getTabCount()
	{
		// The menu resource used to inflate each row's popup in onItemClick.
		return R.menu.contacts_exchange_menu;
	}
}
