/*
 * Lists the active identities from the identities content provider and lets the user pick one,
 * open settings, or start adding a number. onMAMCreateView builds the adapter and then starts the
 * loader; onCreateLoader queries rows with active=1, and onLoadFinished and onLoaderReset swap the
 * cursor in and out of the SimpleCursorAdapter. A ViewBinder formats the number and icon columns.
 * Tapping a row stores that identity as current, returns its id as "IdentitySelected" with
 * RESULT_OK, and finishes the host activity.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.emmsdk.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.ui.main.MyIDsListActivity;
import com.sydera.myids.ui.setting.SettingNavigator;
import com.sydera.myids.ui.setting.SettingTemplate;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.ui.util.IconDrawables;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.E164NumberUtils;

public class MyIDsListFragment extends MAMFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
	private SimpleCursorAdapter adapter;

	private LinearLayout settingsButton;
	private LinearLayout addButton;
	private LoaderManager loaderManager;
	private ListView listView;
	CursorLoader identitiesLoader;

	@Override
	public void onMAMCreate(Bundle savedInstanceState)
	{
		super.onMAMCreate(savedInstanceState);
	}

	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(com.sydera.multilineforintune.R.layout.fragment_my_ids_list, container, false);

		//modify title
		ActionBar actionBar = ((MyIDsListActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.title_activity_main));
		actionBar.setSubtitle(getResources().getString(com.sydera.multilineforintune.R.string.all_phone_numbers));

		settingsButton = (LinearLayout) rootView.findViewById(com.sydera.multilineforintune.R.id.my_ids_app_settings);
		settingsButton.setOnClickListener(this);

		addButton = (LinearLayout) rootView.findViewById(com.sydera.multilineforintune.R.id.my_ids_add);
		addButton.setOnClickListener(this);

		loaderManager = getLoaderManager();

		listView = (ListView) rootView.findViewById(com.sydera.multilineforintune.R.id.my_ids_list);

		// Columns map by position to the view ids in the array below. "_id" fills the identity
		// view, which the row click listener later reads back, and "name" fills both the item and
		// price views.
		String[] from = {"_id", "icon", "name", "number", "name"};
		int[] to = {com.sydera.multilineforintune.R.id.identity, com.sydera.multilineforintune.R.id.inside,
				com.sydera.multilineforintune.R.id.item, com.sydera.multilineforintune.R.id.number,
				com.sydera.multilineforintune.R.id.price};

		// The adapter starts with no cursor and flags 0, so it shows nothing until onLoadFinished
		// supplies the loader's cursor.
		adapter = new SimpleCursorAdapter(getActivity(), com.sydera.multilineforintune.R.layout.myidlist, null, from, to, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// Returning true means the binder has filled the view itself. Returning false lets
				// SimpleCursorAdapter bind the remaining columns (_id and name) as plain text.
				if (cursor != null)
				{
					int numberColumn = cursor.getColumnIndex("number");
					int iconId = cursor.getColumnIndex("icon");
					if (columnIndex == numberColumn)
					{
						TextView textView = (TextView) view;
						String number = cursor.getString(numberColumn);
						// Numbers without a leading "+" get one added, except emergency numbers,
						// which keep their form. Every number is then normalized and formatted for
						// display.
						if (!number.startsWith("+") && !PhoneUtil.isEmergencyNumber(number))
						{
							number = E164NumberUtils.addPlus(number);
						}

						number = E164NumberUtils.normalizeNumber(number);
						String output = E164NumberUtils.formatNumber(number);
						textView.setText(output);
						return true;
					}
					else if (columnIndex == iconId)
					{
						ImageView imageView = (ImageView) view;
						int profile = cursor.getInt(iconId);
						// A stored icon value of 0 is shown as profile 1.
						if(profile == 0)
						{
							profile = 1;
						}
						imageView.setImageDrawable(IconDrawables.getIconForTheme(getActivity(), PlanProfile.fromValue(profile), true));
						return true;
					}
				}
				return false;
			}
		});

		listView.setAdapter(adapter);

		// Loader id 1 is reused if a loader with that id already exists; otherwise onCreateLoader
		// is called.
		loaderManager.initLoader(1, null, this);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bundle = new Bundle();
				// The identity id is parsed from the hidden identity view's text, not taken from
				// the adapter's id argument.
				TextView itemNumber = (TextView) view.findViewById(com.sydera.multilineforintune.R.id.identity);
				long identityId = TypeUtils.parseLong(itemNumber.getText().toString());
				MyIDsApplication.setCurrentIdentityId(identityId);
				bundle.putLong("IdentitySelected", identityId);
				// The id is placed in the activity's own launching intent, which is then returned
				// as the result.
				Intent intent = getActivity().getIntent();
				intent.putExtras(bundle);
				getActivity().setResult(Activity.RESULT_OK, intent);
				if(getActivity() != null && !getActivity().isFinishing())
				{
					getActivity().finish();
				}
			}
		});

		return rootView;
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection = {"_id", "icon", "name", "number", "name", "active", "sip_password"};
		// Only rows whose active column equals "1" are loaded. The null sort order leaves ordering
		// to the provider.
		String selection = "active=?";
		String[] selectionArgs = new String[]{"1"};
		identitiesLoader = new CursorLoader(getActivity(), IdentitiesContentProvider.IdentitiesContract.identitiesUri, projection, selection, selectionArgs, null);

		return identitiesLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A null cursor is ignored, so the adapter keeps its previous rows.
		if (adapter != null && cursor != null)
		{
			adapter.swapCursor(cursor);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clearing the adapter's cursor on reset stops it from reading a cursor the loader is
		// about to release.
		if (adapter != null)
		{
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onMAMDestroy()
	{
		super.onMAMDestroy();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case com.sydera.multilineforintune.R.id.my_ids_app_settings:
				openSettings(view);
				break;
			case com.sydera.multilineforintune.R.id.my_ids_add:
				checkIdentityLimit(view);
				break;
		}
	}

	/**
	 * Compares the rows currently in the list with the account's allowed number and shows a toast
	 * when the list holds that many or more. Before the first load finishes the list count is 0.
	 */
	private void checkIdentityLimit(View view)
	{
		//Max number of identities allowed for the account.
		int allowedActivities  = MyIDsApplication.getMainConfig().getInitialConfig().getMaxNumberOfIdentities();
		//get number of activities exists in database.
		int idsExistsInDDBB = listView.getCount();
		// With a maximum of 3, a list of 3 rows shows the toast, while 2 rows opens the
		// add-identity template.
		if ( idsExistsInDDBB >= allowedActivities  )
		{
			String notNewIdentity = getResources().getString(R.string.identity_only_num_allowed);
			Toast.makeText(getActivity(), notNewIdentity, Toast.LENGTH_LONG).show();
		}
		else
		{
			SettingNavigator.startTemplate(getActivity(), SettingTemplate.IdentityAdd, com.sydera.multilineforintune.R.string.add_new_number);
		}
	}

	/**
	 * Finishes this activity first, then opens main settings through the application context
	 * rather than the finishing activity.
	 */
	private void openSettings(View view)
	{
		if(!getActivity().isFinishing())
		{
			getActivity().finish();
		}
		SettingNavigator.startTemplate(MyIDsApplication.getContext(), SettingTemplate.MainSettings, com.sydera.multilineforintune.R.string.settings);
	}
}
