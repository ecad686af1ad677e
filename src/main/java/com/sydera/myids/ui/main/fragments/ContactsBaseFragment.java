/*
 * Shows one contact source's contacts in a RecyclerView and turns row actions into calls,
 * messages, favourite toggles, deletions and contact views. On create the current identity is kept
 * as dataSource; on view creation the layout and source come from the arguments and a
 * GenericContact repository is built for that source. Each resume calls onRefresh, which rebuilds
 * the adapter and ContactModelLoader and then, through onAttach, starts a query from the filter
 * text, the subclass selection hooks and the identity's sort method. Loaded rows arrive in
 * onContactSelected, get a first-letter section index, and are handed to the adapter on the UI
 * thread along with the parent ContactsFragment's empty-text and source updates. Each row action
 * opens its own repository positioned on the row and closes it when done.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.MasterContactFixUp;
import com.sydera.myids.service.actions.ContactSync;
import com.sydera.myids.service.actions.ContactModelLoader;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.main.view.LabeledValue;
import com.sydera.myids.ui.main.view.TabButtonsView;
import com.sydera.myids.ui.util.ContactSyncUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.MessageUtils;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ViewUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.calllog.adapter.ContactListAdapter;
import app.contact.GenericContact;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.ui.callbacks.ContactCursor;
import app.ui.callbacks.CursorCallback;
import app.ui.callbacks.OnItemActionListener;
import app.ui.callbacks.TabListener;
import app.ui.callbacks.ViewCallback;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as the listener for the adapter's row callbacks, the tab bar and the loader; subclasses
 * narrow the query through getSelection, getSelectionArgs and shouldShowAll.
 */
public class ContactsBaseFragment extends HomeFragment implements
		AdapterView.OnItemClickListener,
		NavigationView.OnNavigationItemSelectedListener, CursorCallback, TabListener, OnItemActionListener,
		ViewCallback
{
	private static final String TAG = "ContactsBaseFragment";

	/**
	 * Bundle keys written by newInstance and read back in onMAMCreateView.
	 */
	private static final String RESOURCE_ID_KEY = "ResourceId";
	private static final String CONTACT_SOURCE_KEY = "ContactSource";

	/**
	 * Default layout, replaced by the argument value when arguments are present.
	 */
	protected int resourceId = R.layout.fragment_movius_contacts;

	/**
	 * Decides which repository GenericContact.create builds in onMAMCreateView; stays Unknown when
	 * the fragment has no arguments.
	 */
	protected ContactsSource contactSource;
	protected GenericContact contactsRepository;
	/**
	 * Set in onRefresh from the repository's account type name; an empty name keeps the previous
	 * value, which is null before the first success, so the comparison there throws and is only
	 * logged.
	 */
	private ContactsSource contactSourceType;

	protected View rootView;

	/**
	 * Replaced on every setupAdapter; receives each loaded container in onContactSelected.
	 */
	ContactListAdapter contactsAdapter;
	/**
	 * Identity taken in onMAMCreate and closed in onMAMDestroy; its row id scopes repository
	 * lookups and the stored letter positions.
	 */
	protected Identity dataSource;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TextView emptyView;
	/**
	 * First visible row saved in onMAMPause and restored by updateEmptyState when it still lies
	 * inside the new result.
	 */
	private int savedScrollPosition;
	protected TabButtonsFragment tabButtonsFragment;
	/**
	 * Null until the first setupAdapter; onAttach uses it without a check, so onRefresh builds it
	 * before calling onAttach.
	 */
	ContactModelLoader contactsLoader = null;
	public PopupMenu popupMenu2=null;
	/**
	 * Empty means no filter; a phone-number filter loses its leading plus inside onAttach, and
	 * that change stays in this field.
	 */
	protected String filterText3 = "";

	/**
	 * Re-read from the current identity in onAttach and onMAMResume before it reaches the loader.
	 */
	protected int sortOrder  = ContactSortOrder.SORT_DEFAULT.getValue();
	protected int sortOrderSaved = ContactSortOrder.SORT_DEFAULT.getValue();
	/**
	 * One character per loaded row; rows with an empty subtitle keep the default zero character.
	 */
	private char[] sectionIndex;

	/**
	 * Minus one means no row is pending; set by a favourite toggle or a letter-tab jump, copied
	 * into lastPosition when the delete dialog opens, and cleared after resume.
	 */
	private int pendingPosition = -1;
	protected int lastPosition= -1;

	/**
	 * Adapter item count after the last cursor swap; zero before any load.
	 */
	protected int itemCount = 0;
	private ArrayList<String> sectionList = new ArrayList<>();

	public ContactsBaseFragment()
	{
		this.contactSource = ContactsSource.Unknown;
	}

	/**
	 * Deletes the row the repository points at; exactly one deleted row counts as success and
	 * reloads the list through onRefresh, any other count only shows the error toast. The position
	 * argument is not used here.
	 */
	private void deleteContact(GenericContact repo, int position)
	{
		SecureLog.info(TAG, "deleteContact ");
		if (repo != null)
		{
			int deleted = repo.deleteRow(repo.getContactId(), false);
			if (deleted == 1)
			{
				onRefresh();
				Toast.makeText(getActivity(), R.string.contact_was_deleted, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), R.string.error_deleting_contact, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private char[] toFirstCharArray(List<String> tokens) {
		char[] out = new char[tokens.size()];
		int i = 0;
		for (String s : tokens) {
			out[i] = s.charAt(0);
			i++;
		}

		return out;
	}
	private void deleteContactAndRefresh(View v, long id, int position)
	{
		// Null when the id is not in the identity's account; then nothing else runs and no toast
		// is shown.
		GenericContact contactRepo = getContact(id);
		// Exceptions are logged and reported; the repository is still closed in finally.
		try
		{
			if (contactRepo != null)
			{
				// The Exchange item sync runs only when the session is registered or pending.
				if(MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() || MyIDsApplication.isRegistrationPending())
				{
					// Runs while the repository still points at the row, before deleteContact
					// removes it.
					FlavorUtils.syncExchangeItem(contactRepo, id);
				}
				deleteContact(contactRepo, position);
				// These follow-up steps run whether or not deleteRow reported one row, since
				// deleteContact reports its outcome only by toast.
				MasterContactFixUp.getInstance().start(getActivity());
				ContactSync.resetImportState();
				GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
				settings.setImportedAllLocalContactsLocal(false);
				settings.saveSettings();
				SecureLog.info(TAG, "Import all contact source state: " + settings.isImportedAllLocalContacts());
			}
		}
		catch (Exception ex)
		{
			SecureLog.error(TAG, "deleteContactAndRefresh exception : " + ex.getMessage());
			Toast.makeText(getActivity(), R.string.error_deleting_contact, Toast.LENGTH_SHORT).show();
		}
		finally
		{
			if (contactRepo != null)
			{
				contactRepo.close();
			}
		}
	}

	private boolean isPhoneNumber(String value)
	{
		// Strips parentheses and dashes before the check, so "(555)-0100" is tested as "5550100";
		// spaces and a leading plus stay, and PhoneUtil.isNumeric decides whether they pass.
		String filter = value.replace("(", "").replace(")", "").replace("-", "");
		return PhoneUtil.isNumeric(filter);
	}

	/**
	 * Reads the current state from the row's star icon: visible means starred, so zero is written,
	 * otherwise one. A row without that icon is left unchanged. Exactly one updated row counts as
	 * success; then a reload runs when the view-favourites setting is on, and updateFavouriteIcon
	 * re-reads the stored state. groupPosition is not used.
	 */
	private void toggleFavourite(View parentView, long id, int groupPosition, View popupView)
	{
		ContentValues args = new ContentValues();
		ImageView favView = (ImageView) parentView.findViewById(R.id.ivFavourite);
		if (favView != null)
		{
			// Fetched only to pass to the Exchange notifications below.
			GenericContact contact = FlavorUtils.getContactById(id);

			if (favView.getVisibility() == View.VISIBLE)
			{
				args.put(ContactsContract.Contacts.STARRED, String.valueOf(0));

				// The Exchange side is notified only when the identity uses Exchange and
				// registration is configured or pending.
				if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode())
				{
					if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() || MyIDsApplication.isRegistrationPending())
					{
						FlavorUtils.onContactUpdated(contact);
					}
				}
			}
			else
			{
				args.put(ContactsContract.Contacts.STARRED, String.valueOf(1));

				if (MyIDsApplication.getCurrentIdentity().getContactsUseNative() == ContactsSource.Exchange.getCode())
				{
					if (MyIDsApplication.getMainConfig().getInitialConfig().isConfigured() || MyIDsApplication.isRegistrationPending())
					{
						FlavorUtils.onItemDeleted(contact);
					}
				}
			}

			// The id is bound as a string to the "_ID =? " placeholder of the update.
			String[] args2 = {"" + id};
			Uri cUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;

			// This choice follows MyIDsApplication.getContactsUseCurrent, while the Exchange
			// checks above use the identity's getContactsUseNative.
			if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode())
				cUri = ContactsContract.Contacts.CONTENT_URI;

			int rows = MAMContentResolverManagement.update(getActivity().getContentResolver(), cUri, args, ContactsContract.Contacts._ID+" =? ", args2);

			if (rows == 1)
			{
				GlobalSettings settings = MyIDsApplication.getMainConfig().getSettings();
				if (settings.isViewFavourate())
				{
					onAttach();
				}
				updateFavouriteIcon(parentView, id, popupView);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.contact_error_marking_favourite, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Puts the layout id and the source code into the fragment arguments, which onMAMCreateView
	 * reads back and which Android restores when it re-creates the fragment.
	 */
	public static ContactsBaseFragment newInstance(final int resourceId, final ContactsSource source)
	{
		ContactsBaseFragment fragment = new ContactsBaseFragment();
		Bundle data = new Bundle();
		data.putInt(RESOURCE_ID_KEY, resourceId);
		data.putInt(CONTACT_SOURCE_KEY, source.getCode());
		fragment.setArguments(data);

		return(fragment);
	}


	/**
	 * Opens a non-cancelable confirmation; the positive button deletes using the captured id and
	 * position, the negative one only cancels. lastPosition records pendingPosition as it is when
	 * the dialog opens. Failures while building or showing are only logged.
	 */
	private void showDeleteAlertDialog(View view,final long id, final int position)
	{
		try
		{
			final View v=view;
			if (recyclerView !=null){
				lastPosition = pendingPosition;
			}
			lastPosition = pendingPosition;
			AlertDialog.Builder alert_box = new MAMAlertDialogBuilder(getActivity());
			alert_box.setTitle(R.string.delete_contacts_question);
			alert_box.setMessage(R.string.want_to_delete_contact)
					.setCancelable(false)
					.setPositiveButton(com.sydera.emmsdk.R.string.settings_delete, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id2)
						{
							deleteContactAndRefresh(v,id,position);
							dialog.dismiss();

						}
					})
					.setNegativeButton(com.sydera.emmsdk.R.string.settings_do_not_delete, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id2)
						{
							dialog.cancel();
						}
					});

			AlertDialog alert = alert_box.create();
			alert.show();
		}
		catch (Exception e)
		{
			SecureLog.error(TAG,"showDeleteAlertDialog exception : "+e.getMessage());
		}
	}

	/**
	 * Opens a repository on the current account, not on dataSource's account, and takes isDirty()
	 * as the favourite flag for the row's star and the popup's icon and label. INVISIBLE keeps the
	 * star's space in the row layout. Any exception, including missing popup views, is swallowed,
	 * and the repository is always closed.
	 */
	private void updateFavouriteIcon(View parentView, long contactID, View popupView)
	{
		if (parentView != null)
		{
			GenericContact contactRepo = GenericContact.ofCurrentAccount();
			try
			{
				if (contactRepo.moveToRawId(contactID))
				{
					boolean isFavourite = contactRepo.isDirty();

					ImageView ivFav = (ImageView) popupView.findViewById(R.id.mark_fav_icon);
					TextView tvFav = (TextView) popupView.findViewById(R.id.mark_fav_text);
					ImageView ivFav1 = (ImageView) parentView.findViewById(R.id.ivFavourite);
					if (ivFav1 != null)
					{
						ivFav1.setVisibility(isFavourite ? View.VISIBLE : View.INVISIBLE);
					}

					if (isFavourite)
					{
						ivFav.setImageResource(R.drawable.ic_action_fav_full);
						tvFav.setText(R.string.unmark_favorite);
					}
					else
					{
						ivFav.setImageResource(R.drawable.ic_action_fav_default);
						tvFav.setText(R.string.mark_favorite);
					}
				}
			}
			catch (Exception ignored)
			{
			}
			finally
			{
				if (contactRepo != null)
				{
					contactRepo.close();
				}
			}
		}
	}

	protected void onCallClicked(final View view, final long id)
	{
		SecureLog.info(TAG, "Contact list call button clicked");
		// Used only to check that the contact exists; the popup callback below needs only the id,
		// so closing the repository in finally does not affect it.
		GenericContact contactRepo = getContact(id);
		try
		{
			if (contactRepo == null)
			{
				Toast.makeText(view.getContext(), R.string.cannot_find_contact, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Get the contact's phone numbers and place a call if the
				// contact has a phone number. Otherwise pop a toast.
				ArrayList<PhoneNumberEntry> entries = ViewUtil.getContactPhones(this.getActivity(), id);
				// No numbers gives a toast, one number calls at once, and several numbers open a
				// picker anchored to the tapped view; a null single number does nothing.
				if (entries == null || entries.size() <= 0)
				{
					Toast.makeText(view.getContext(), R.string.contact_has_no_number, Toast.LENGTH_SHORT).show();
				}
				else if (entries.size() == 1)
				{
					String number = entries.get(0).getNumber();
					if (number != null)
					{
						DeviceUtil.placeCall(this.getActivity(), number, id, null, "call", false);
					}
				}
				else if (entries.size() > 1)
				{
					final PickNumberPopup popup = new PickNumberPopup(this.getActivity());
					popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id2)
						{
							PhoneNumberEntry entry = (PhoneNumberEntry) parent.getItemAtPosition(position);
							DeviceUtil.placeCall(ContactsBaseFragment.this.getActivity(), entry.getNumber(), id, null, "call", false);
							popup.dismiss();
						}
					});
					popup.showPopup(view, entries);
				}
			}
		}
		catch (Exception ignored)
		{
		}
		finally
		{
			if (contactRepo != null)
			{
				contactRepo.close();
			}
		}
	}

	/**
	 * Count as of the last onContactSelected.
	 */
	public int getItemCount(){
		return this.itemCount;
	}
	/**
	 * The caller owns a returned repository and must close it; when the id is not found it is
	 * closed here and null is returned. Needs dataSource, so it only works after onMAMCreate.
	 */
	protected GenericContact getContact(long id)
	{
		boolean found = false;
		GenericContact contactRepo = GenericContact.ofAccount(dataSource.getRowId());
		found = contactRepo.moveToRawId(id);
		if (!found)
		{
			contactRepo.close();
		}
		return(found ? contactRepo : null);
	}

	/**
	 * Null means no extra where clause; onAttach asks for getSelectionArgs only when this is
	 * non-empty.
	 */
	protected String getSelection()
	{
		return null;
	}

	protected List<String> getSelectionArgs()
	{
		return null;
	}

	protected void onItemLongClickHook(View view, long id)
	{
	}

	/**
	 * Passed unchanged to every loader call in onAttach.
	 */
	protected boolean shouldShowAll()
	{
		return true;
	}

	/**
	 * The parent must be a ContactsFragment or null because of the cast. For an unfiltered,
	 * non-search list the parent gets the cursor through onSourceRefresh. The parent's "no
	 * contacts" text is always hidden for the Exchange and Exchange-search fragments; elsewhere it
	 * shows only for an empty result under a filter, so filter "zz" with zero rows shows it and an
	 * empty filter with zero rows hides it.
	 */
	protected void updateEmptyState(ContentContainer cursor)
	{
		ContactsFragment fragment = (ContactsFragment) getParentFragment();
		boolean isSearch = this instanceof ContactsExchangeSearchFragment;
		if (fragment != null)
		{
			if (TextUtils.isEmpty(filterText3) && !isSearch)
			{
				fragment.onSourceRefresh(cursor);
			}
			TextView emptyText;
			if ((this instanceof ContactsExchangeFragment) || isSearch)
			{
				emptyText = (TextView) fragment.getRootView().findViewById(R.id.tv_no_contacts_found);
				if (emptyText != null)
					emptyText.setVisibility(View.GONE);
			}
			else
			{
				emptyText = (TextView) fragment.getRootView().findViewById(R.id.tv_no_contacts_found);
				if (emptyText != null && cursor.count() == 0 && filterText3.length() > 0)
				{
					emptyText.setVisibility(View.VISIBLE);
				}
				else if (emptyText != null)
				{
					emptyText.setVisibility(View.GONE);
				}
			}

		}

		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm != null)
		{
			// Minus one is what findFirstVisibleItemPosition gives when nothing was visible; a
			// saved row 40 against a new count of 25 is skipped.
			if (savedScrollPosition != -1 && savedScrollPosition < cursor.count())
			{
			    lm.scrollToPosition(savedScrollPosition);
			}
		}
	}

	/**
	 * Releases the previous loader before replacing it, then builds both the adapter and the new
	 * loader on the repository's cursor helper. The adapter's third argument is true only when no
	 * filter is set. The loader is created even when there is no RecyclerView to attach the
	 * adapter to.
	 */
	protected void setupAdapter()
	{
		if(contactsLoader != null)
		{
			contactsLoader.release();
		}

		contactsAdapter = new ContactListAdapter(contactsRepository.getCursorHelper(), this, TextUtils.isEmpty(filterText3));
		if(recyclerView != null)
		{
			recyclerView.setAdapter(contactsAdapter);
		}
		contactsLoader = new ContactModelLoader(contactsRepository.getCursorHelper(), this, null);
	}

	@Override
	public void onCursorLoaded(Cursor contactsCursor)
	{
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		return(false);
	}

	/**
	 * A row tap places a call.
	 */
	@Override
	public void onItemClick(View view, long contactId)
	{
		onCallClicked(view, contactId);
	}

	/**
	 * Opens the contact view with the id narrowed to int, flagged as a search result when this is
	 * the Exchange search fragment.
	 */
	@Override
	public void onItemLongClick(View view, long id)
	{

		if (recyclerView != null)
        {
            Context cxt = getActivity();
            ContactsUtil.startExchangeContactView(cxt, (int) id, this instanceof ContactsExchangeSearchFragment);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{

	}

	@Override
	public void onHeaderClick(View view, long id)
	{

	}

	/**
	 * popupView is the action menu whose icon and label updateFavouriteIcon rewrites after the
	 * toggle.
	 */
	@Override
	public void onChildClick(View parentView, long id, int groupPosition, View popupView)
	{
		pendingPosition = groupPosition;
		toggleFavourite(parentView, id, groupPosition, popupView);
	}

	@Override
	public void onChildLongClick(View parentView,long id, int groupPosition)
	{
		// Deletion is offered when registration is neither configured nor pending, when the
		// identity does not use Exchange, or when the contact was added locally; Exchange contacts
		// of a registered identity get a toast instead.
		if (!((MyIDsApplication.getMainConfig().getInitialConfig().isConfigured())||(MyIDsApplication.isRegistrationPending())) ||  // no registration.
				MyIDsApplication.getCurrentIdentity().getContactsUseNative() != ContactsSource.Exchange.getCode() ||  // No Exchange
				ContactSyncUtil.isLocallyAdded(getActivity(), id)) // locally added
		{
			showDeleteAlertDialog(parentView,id,groupPosition);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.cannot_delete_imported_contacts, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSelectionChanged(View parentView, long id)
	{
		// Assumes the host activity is a HomeActivity; the identity it returns is closed in
		// finally.
		HomeActivity activity = (HomeActivity) getActivity();
		Identity identity = activity.getIdentity();
		GenericContact contactRepo = this.getContact(id);
		try
		{
			if (contactRepo != null)
			{
				// Name, secondary name and version are copied into locals before finally closes
				// the repository, so the picker's later callback reads only these locals, the id
				// and the identity's row id.
				String displayName = contactRepo.getNickname();
				String primaryNumber = contactRepo.getSecondaryName();
				int timeStamp = contactRepo.getVersion();
				ArrayList<PhoneNumberEntry> entries = ViewUtil.getContactPhones(this.getActivity(), id);
				if (entries == null || entries.size() <= 0)
				{
					Toast.makeText(getActivity(), R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT).show();
				}
				else if (entries.size() == 1)
				{
					String number = entries.get(0).getNumber();
					if (number != null)
					{
						MessageUtils.sendOrOpenMessage(0, this.getActivity(), identity.getRowId(), displayName, number, primaryNumber, -1L, id, timeStamp);
					}
				}
				else
				{
					final PickNumberPopup popup = new PickNumberPopup(this.getActivity());
					popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id2)
						{
							PhoneNumberEntry entry = (PhoneNumberEntry) parent.getItemAtPosition(position);
							MessageUtils.sendOrOpenMessage(0, ContactsBaseFragment.this.getActivity(), identity.getRowId(), displayName, entry.getNumber(), primaryNumber, -1L, id, timeStamp);
							popup.dismiss();
						}
					});

					popup.showPopup(parentView, entries);
				}
			}
		}
		catch (Exception e)
		{
			SecureLog.error(TAG,"Exception :"+e.getMessage());
		}
		finally
		{
			if (contactRepo!= null)
			{
				contactRepo.close();
			}
			if (identity!= null)
				identity.close();
		}
	}


	/**
	 * Reloads only when the repository's account type matches the identity's contacts source; for
	 * example a Native repository under an Exchange identity leaves the list as it is.
	 * setupAdapter must come first because onAttach uses the new loader. Any exception is logged
	 * and stops the reload.
	 */
	@Override
	public void onRefresh()
	{
		SecureLog.info(TAG, "reloadContacts");
		try
		{
			String DisplayOrderMethod = contactsRepository.getAccountTypeName();
			if (!TextUtils.isEmpty(DisplayOrderMethod))
			{
				contactSourceType = ContactsSource.fromName(DisplayOrderMethod);
			}
			if (contactSourceType.getCode() == dataSource.getContactsUseNative())
			{
				setupAdapter();
				onAttach();
			}
		}
		catch (Exception e)
		{
			SecureLog.error(TAG,"reloadContacts exception :  "+e.getMessage());
		}
	}

	/**
	 * Only stores the filter; no reload starts until onRefresh runs.
	 */
	@Override
	public void onTabSelected(String title)
	{
		filterText3 = title;
	}

	@Override
	public TabButtonsFragment getTabButtons()
	{
		return(null);
	}

	/**
	 * Stores the filter and reloads at once through onRefresh.
	 */
	@Override
	public void onTabTitleChanged(String filterText)
	{
		SecureLog.debug(TAG, "filterResults(" + filterText + ")");
		filterText3 = filterText;

		if (TextUtils.isEmpty(filterText))
		{
		}
		else
		{

		}
		onRefresh();
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState)
	{
		super.onMAMCreate(savedInstanceState);

		SecureLog.info(TAG, "onCreate()");
		// Kept for the fragment's lifetime and closed in onMAMDestroy.
		dataSource = MyIDsApplication.getCurrentIdentity();
	}

	@Nullable
	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SecureLog.info(TAG, "onCreateView()");

		Bundle arguments = getArguments();
		if(arguments != null)
		{
			// Arguments are read before the repository is built so that it matches the requested
			// source.
			this.resourceId = arguments.getInt(RESOURCE_ID_KEY);
			this.contactSource = ContactsSource.fromCode(arguments.getInt(CONTACT_SOURCE_KEY));
		}
		contactsRepository = GenericContact.create(contactSource);

		SecureLog.info(TAG, "onCreate()");
		setHasOptionsMenu(true);

		rootView = inflater.inflate(this.resourceId, container, false);

		ColorDrawable drawable = (ColorDrawable)BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
		// Alpha 128 out of 255 sets the action bar drawable to about half opacity; the cast
		// assumes BrandResources returns a ColorDrawable.
		drawable.setAlpha(128);
		return rootView;
	}

	@Override
	public void onMAMDestroy()
	{
		super.onMAMDestroy();

		if(dataSource != null)
		{
			dataSource.close();
		}
	}

	@Override
	public void onMAMPause()
	{
		super.onMAMPause();

		if (recyclerView != null)
		{
			if (recyclerView.getLayoutManager() != null)
			{
				// The cast holds because onMAMViewCreated installs a LinearLayoutManager.
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				savedScrollPosition = llm.findFirstVisibleItemPosition();
			}
		}
	}

	@Override
	public void onMAMResume()
	{
		super.onMAMResume();
		SecureLog.info(TAG, "onResume()");
		Identity identitty=null;
		try
		{
			// Reloads first, so this load uses the sort order onAttach reads itself; the fields
			// below are refreshed afterwards from a separate identity that finally closes.
			onRefresh();

			identitty = MyIDsApplication.getCurrentIdentity();
			sortOrder = identitty.getContactsSortMethod();
			sortOrderSaved = identitty.getContactsDisplayOrderMethod();

			if (recyclerView !=null)
			{
				recyclerView.setVisibility(View.VISIBLE);
			}

			if (recyclerView != null && pendingPosition != -1 )
			{
				// Posting clears the pending row on the UI thread only after the work already
				// queued on the RecyclerView.
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						pendingPosition = -1;
					}
				});

			}
		}
		catch (Exception exc)
		{
			SecureLog.error(TAG,"OnResume Exception : "+exc.getMessage());
		}finally {
			if(identitty!=null)
				identitty.close();
		}


	}

	@Override
	public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onMAMViewCreated(view, savedInstanceState);

		// A layout without lvContacts leaves both recyclerView and layoutManager null, and the
		// null checks elsewhere then skip the list work.
		recyclerView = (RecyclerView) view.findViewById(R.id.lvContacts);

		if (recyclerView != null)
		{
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
		}
	}



	@Override
	public void onContactSelected(final ContentContainer container)
	{
		if (container != null){
			// Section letter per row: upper-cased first letter of the subtitle, '#' for non-letters;
			// a list shown beside the letters stores each letter's first row as the count its tab scrolls to
			final boolean besideLetters = getTabButtons() != null;
			if (besideLetters)
			{
				// Clearing first drops the letter positions of the previous load before the new
				// ones are stored.
				MyIDsApplication.getSettingsStore().clearContactRequests(dataSource.getRowId());
			}
			// Example: subtitles "alice", "Bob", "3com" and "Émile" give 'A', 'B', '#' and '#',
			// since the pattern accepts only ASCII letters; if rows 0 and 1 both start with 'A',
			// only row 0 is stored for 'A'.
			sectionIndex = new char[container.count()];
			for (int i=0;i <container.count();i++)
			{
				if (container.moveTo(i))
				{
					ContactCursor cursor = (ContactCursor) container;
					try
					{
						if (!TextUtils.isEmpty(cursor.getSubtitle()) && cursor.getSubtitle().length() > 0)
						{
							sectionIndex[i] = Character.toUpperCase(cursor.getSubtitle().charAt(0));

							if (Pattern.matches("[a-zA-Z]", String.valueOf(sectionIndex[i])))
							{
								sectionIndex[i] = sectionIndex[i];
							}
							else{
								sectionIndex[i] = '#';
							}
							if (besideLetters && MyIDsApplication.getSettingsStore().findRequestByName(dataSource.getRowId(), String.valueOf(sectionIndex[i])) == null)
							{
								MyIDsApplication.getSettingsStore().addContactRequestWithType(dataSource.getRowId(), String.valueOf(sectionIndex[i]), i, i);
							}
						}
					}
					catch (StringIndexOutOfBoundsException e)
					{
						SecureLog.error(TAG,"Exception :"+e.getMessage());
					}
				}
			}

			// Adapter, empty-state and parent updates run on the UI thread; runOnUiThread runs
			// them at once when already on that thread.
			getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (ContactsBaseFragment.this.contactsAdapter != null)
					{
						ContactsBaseFragment.this.contactsAdapter.changeCursor(container);
						ContactsBaseFragment.this.itemCount = contactsAdapter.getItemCount();
					}
					updateEmptyState(container);

					ContactsFragment fragment = (ContactsFragment) ContactsBaseFragment.this.getParentFragment();
					if (fragment != null)
					{
						// Tells the parent which contacts source the identity uses after each
						// load.
						fragment.updateSourceVisibility(dataSource.getContactsUseNative());
					}
				}
			});
		}
	}


	/**
	 * Acts only when the container sits on a row with an id above zero and a row view exists; the
	 * tapped menu view's id picks the action, and any unlisted id opens the contact view.
	 */
	@Override
	public void onItemAction(View view, int position, ContentContainer container, View menuView)
	{
		ContactCursor cursor = (ContactCursor) container;
		if (cursor != null && cursor.getRowId() > 0 && view != null)
		{
			switch (menuView.getId())
			{
				case R.id.delete_layout:
					// Goes through the deletion permission check before any dialog appears.
					onChildLongClick(view,cursor.getRowId(), position);
					break;
				case R.id.call_layout:
					onItemClick(view,cursor.getRowId());
					break;
				case R.id.mark_favorite_layout:
					onChildClick(view, cursor.getRowId(), position, menuView);
					break;
				case R.id.message_layout:
					onSelectionChanged(view, cursor.getRowId());
					break;

				default:
					onItemLongClick(view,cursor.getRowId());
					break;
			}


		}
	}


	protected void refreshAdapter()
	{
		if (contactsAdapter != null)
		{
			// Collapses whichever row the adapter currently shows expanded.
			contactsAdapter.collapseExpanded();
		}
	}

	@Override
	public void onAttach()
	{
		sortOrder = MyIDsApplication.getCurrentIdentity().getContactsSortMethod();
		String selection = this.getSelection();
		// Selection arguments are fetched only when the subclass supplies a selection.
		List<String> selectionArgs = TextUtils.isEmpty(selection) ? null : this.getSelectionArgs();
		if (TextUtils.isEmpty(filterText3))
		{
			String[] selectionArgs2 = null;
			// An empty argument list becomes null, the same as no arguments.
			if (selectionArgs != null && selectionArgs.size() > 0)
			{
				selectionArgs2 = new String[selectionArgs.size()];
				for (int i = 0; i < selectionArgs.size(); i++)
				{
					selectionArgs2[i] = selectionArgs.get(i);
				}
			}

			contactsLoader.loadContacts(selection, selectionArgs2, null, sortOrder, this.shouldShowAll());
		}
		else
		{
			// The filter text is bound as the first argument, ahead of the selection's own arguments
			String likeStr = "display_name like ?";
			String filter = likeStr;
			if (!TextUtils.isEmpty(selection))
			{
				filter += " AND " + selection;
			}

			// Example: filter "ann" with selection "starred = ?" and arguments ["1"] gives
			// "display_name like ? AND starred = ?" with ["%ann%", "1"].
			int argCount = selectionArgs != null ? selectionArgs.size() : 0;
			String[] selectionArgs2 = new String[argCount + 1];
			selectionArgs2[0] = "%" + filterText3 + "%";
			for (int i = 0; i < argCount; i++)
			{
				selectionArgs2[i + 1] = selectionArgs.get(i);
			}
			Uri baseUri = ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI;
			// A numeric-looking filter ignores both the like clause and the subclass selection and
			// searches by URI instead.
			boolean isPhone =isPhoneNumber(filterText3);
			if(isPhone)
			{
				if (filterText3.startsWith("+"))
				{
					filterText3 = filterText3.substring(1);
				}
				String mobFilter = PhoneUtil.digitsOnly(filterText3);
				Uri contactsUri = Uri.withAppendedPath(baseUri, mobFilter);
				// A Native identity searches Android's contact filter URI with the plus-stripped
				// text as typed, for example "(555)-0100", instead of PhoneUtil.digitsOnly's
				// result.
				if (dataSource.getContactsUseNative() == ContactsSource.Native.getCode()) {
					contactsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, filterText3);
				}
				contactsLoader.loadContactsByUri(null, null, null, sortOrder, this.shouldShowAll(), contactsUri);
			}else {
				contactsLoader.loadContacts(filter, selectionArgs2, null, sortOrder, this.shouldShowAll());
			}
		}
	}

	@Override
	public void onViewDetached()
	{
	}

	/**
	 * Looks up the row stored for the tab's letter by onContactSelected, scrolls it to the top
	 * with no offset and records it as pending; a letter with no stored row does nothing.
	 */
	@Override
	public void onViewAttached(View tabView, TabButtonsView.TabItem tabItem)
	{
		SecureLog.debug(TAG, "handleTabClicked: " + tabItem.label);
		LabeledValue label = MyIDsApplication.getSettingsStore().findRequestByName(dataSource.getRowId(), tabItem.label);

		if(label != null)
		{
			final int position = label.getCount();
			SecureLog.debug(TAG, "handleTabClicked: moving to position " + position);

			layoutManager.scrollToPositionWithOffset(position,0);
			pendingPosition = position;
		}
	}

	@Override
	public int getTabCount()
	{
		return R.menu.contacts_menu;
	}

	@Override
	public void onViewRefresh()
	{
	}


}
