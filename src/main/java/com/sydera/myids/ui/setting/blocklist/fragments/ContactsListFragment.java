/*
 * Shows a searchable contact list for choosing phone numbers, in one of two modes set by the
 * "requestId" argument. With the default value 1111, the first chosen number goes back to the
 * calling activity through setResult and the activity finishes. With any other value, the done
 * menu item sends the chosen numbers to BlockListProclet as one "|"-joined string. Arguments are
 * copied into static fields in onMAMCreateView, so the static helpers reflect the most recently
 * created instance, while the current selection lives in static collections on
 * BlockContactsAdapter. Child list fragments from the layout are refreshed by search input and by
 * event-bus events received between onMAMCreate and onMAMDestroy.
 */
package com.sydera.myids.ui.setting.blocklist.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.BlockListProclet;
import com.sydera.myids.ui.main.fragments.TabButtonsFragment;
import com.sydera.myids.ui.main.view.TabButtonsView;
import com.sydera.myids.ui.util.ContactFilter;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ViewUtil;

import app.contact.Identity;
import app.contacts.events.AddressDetails;
import app.contacts.events.EventPoster;
import app.contacts.events.Point2;
import app.contacts.events.SyncState;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;
import app.ui.callbacks.ViewCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the ViewCallback listener on each child's tab buttons; its three callbacks do nothing
 * here.
 */
public class ContactsListFragment extends MAMFragment implements ViewCallback {
	private static final String TAG = "ContactsListFragment";

	/**
	 * Starts at 1111 so isDefaultRequest is true until onMAMCreateView overwrites it from the
	 * arguments.
	 */
	private static int requestId = 1111;
	/**
	 * These statics are shared by every instance and the static helpers, and are rewritten each
	 * time a view is created.
	 */
	public static long identityId;
	public static boolean firstState;
	public static String activityTag;

	/**
	 * Only this request code is handled in onMAMActivityResult; others go to the superclass.
	 */
	private static final int REQUEST_CODE_IMPORT = 300;

	MenuItem doneMenuItem;
	private View rootView;
	private ProgressDialog progressDialog;
	private LinearLayout progressLayout;
	private ProgressBar importProgressBar;
	private TextView importProgressText;
	private Animation slideAnimation;

	/**
	 * Child list fragments are looked up in setupChildFragments and stay null until then, or if
	 * the layout holds no fragment at that id.
	 */
	private ContactsBaseBCFragment nativeContactsFragment;

	private ContactsBaseBCFragment exchange_contact_fragment;

	private ContactsBaseBCFragment exchange_search_fragment;
	private ContactsBaseBCFragment movius_contact_fragment;

	/**
	 * Source code taken from the identity, one of the codes that reloadContacts switches on.
	 */
	private int currentSource;
	private boolean searchExpanded;

	/**
	 * Row id of the identity the children were set up for; onMAMResume compares it to spot an
	 * identity change.
	 */
	private long lastIdentityId;
	private ContactFilter.SearchStartListener searchStartListener = null;
	private String searchQuery = "";
	/**
	 * Holds the raw query last passed to filterResults, before quote escaping; setupSearchMenu
	 * puts it back into the search box.
	 */
	private String lastSearchQuery = "";
	/**
	 * Set just before the search text is restored in code, so that the next non-blank text change
	 * is skipped once instead of filtering again.
	 */
	private boolean suppressSearch = false;
	/**
	 * Normalized numbers gathered in blockSelectedContacts and passed along with the block
	 * request.
	 */
	private ArrayList<String> selectedNumbers = new ArrayList<>();

	private SearchView searchView = null;
	private SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String query) {
			// A non-blank query filters the list. An empty query clears the filter only in default
			// mode. A whitespace-only query such as "  " is neither blank-trimmed-nonzero nor
			// empty, so it returns without filtering.
			if (query != null) {
				if (query != null && query.trim().length() > 0) {
					if (suppressSearch) {
						suppressSearch = false;
						return false;
					}
					searchQuery = query;
				} else if (query.isEmpty() && isDefaultRequest()) {
					SecureLog.info(TAG, "Contact search is empty");
					searchQuery= "";
				} else {
					return false;
				}
				filterResults(searchQuery);
			}

			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting does nothing extra, because the list is already filtered on every text
			// change.
			return false;
		}
	};

	public ContactsListFragment(){
	}

	/**
	 * Each call creates a new Identity and loads it from the static identityId, so repeated calls
	 * load it again.
	 */
	public static Identity getIdentityProfile() {
		return createIdentityProfile(identityId);
	}

	public static Identity createIdentityProfile(long identityId){
		Identity identity = new Identity();
		identity.loadById(identityId);
		return(identity);
    }

	/**
	 * Gives the same title for any index.
	 */
	public static String getScreenTitle(Context context, int index) {
		String title = context.getString(R.string.contacts_screen_title);
		return title;
	}

	@Override
	public void onMAMActivityCreated(Bundle savedInstanceState) {
		super.onMAMActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();
		// Pairs with the register call in onMAMCreate so the bus keeps no handle to a destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		SecureLog.infoStrict(TAG, "onCreate()");
		EventBus.getDefault().register(this);
	}

	@Nullable
	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SecureLog.info(TAG, "onCreateView()");
		setHasOptionsMenu(true);

		// getArguments is dereferenced directly, so the fragment must be created through
		// newInstance or given the same keys.
		requestId = getArguments().getInt("requestId");
		identityId = getArguments().getLong("identityId");
		firstState = getArguments().getBoolean("firstState");
		activityTag = getArguments().getString("activityTag");
		createIdentityProfile(identityId);

		rootView = inflater.inflate(R.layout.contacts_list_for_blocked, container, false);
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.tooltip_layout);
		ViewUtil.applyActionBarColor(layout);
		TextView tvButtonTooltip = (TextView) rootView.findViewById(R.id.tvButtonTooltip);
		if (tvButtonTooltip != null) {
			tvButtonTooltip.setText(R.string.empty_contacts_button_tooltip);
			// Picks the tooltip text color against the theme: black on a dark theme, white
			// otherwise.
			tvButtonTooltip.setTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
		}
		
		progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
		// Hidden at first; import results and progress events show it later.
		progressLayout.setVisibility(View.GONE);
		importProgressBar = (ProgressBar) rootView.findViewById(R.id.pbImport);
		importProgressText = (TextView) rootView.findViewById(R.id.tvProgress);

		ViewUtil.applyActionBarColor(rootView.findViewById(R.id.tooltip_layout));

		currentSource = getIdentityProfile().getContactsUseNative();

		View tvNoContactsFound = rootView.findViewById(R.id.tv_no_contacts_found);
		tvNoContactsFound.setVisibility(View.GONE);

		// Only the first list layout is visible at start; updateSourceVisibility picks the real
		// one once the children are set up.
		View contactFragment = rootView.findViewById(R.id.movius_contact_layout);
		contactFragment.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.exchange_section_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.exchange_contact_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.exchange_search_contact_layout).setVisibility(View.GONE);

		return rootView;
	}

	public View getRootView() {
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// The menu is cleared and inflated again on every call, since onMAMResume calls
			// invalidateOptionsMenu and would otherwise add duplicate items.
			menu.clear();
		}
		getActivity().getMenuInflater().inflate(R.menu.menu_search_contact, menu);

		// In default mode a pending pick is returned at once, which finishes the activity, so the
		// done item stays hidden. In other modes done shows only while hasSelectedContacts is
		// true.
		if (isDefaultRequest()){
			if (hasSelectedContacts())
				sendResultToCaller();

			if (menu != null){
				setupSearchMenu(menu);
				doneMenuItem = menu.findItem(R.id.done);
				doneMenuItem.setVisible(false);
			}
		} else {
			if (menu != null) {
				setupSearchMenu(menu);
				doneMenuItem = menu.findItem(R.id.done);
				updateDoneMenuVisibility();
			}
		}

		searchExpanded = false;
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				break;

			case R.id.done:
				blockSelectedContacts();
				break;
		}

		// Returns true for every item, so clicks on ids not handled here are consumed as well.
		return true;
	}

	public void hideKeyboard() {
		try {
			if (getActivity() != null) {
				InputMethodManager inputMethodManager =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				// The keyboard is closed through the focused view's window token; with no focused
				// view nothing is hidden.
				if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With update true the duration is zero, so the bar appears at once. Visibility is switched on
	 * when the animation starts, so the slide is visible.
	 */
	private void showProgressLayout(boolean update) {
		slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		if (update)
			slideAnimation.setDuration(0);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				progressLayout.setVisibility(View.VISIBLE);
			}
		});
		progressLayout.startAnimation(slideAnimation);
	}

	private void hideProgressLayout() {
		// The layout is only set to GONE when the slide-up ends, so the animation stays visible
		// while it plays.
		slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		progressLayout.startAnimation(slideAnimation);
	}

	/**
	 * Must run after the view exists, because the children are found by id in the inflated layout.
	 * It also records the identity row id that onMAMResume checks.
	 */
	private void setupChildFragments() {

		SecureLog.infoStrict(TAG, "onViewCreated function");
		this.lastIdentityId = getIdentityProfile().getRowId();
		this.movius_contact_fragment = (ContactsBaseBCFragment) getChildFragmentManager().findFragmentById(R.id.movius_contact_layout);
		this.exchange_contact_fragment = (ContactsBaseBCFragment) getChildFragmentManager().findFragmentById(R.id.exchange_contact_layout);
		this.exchange_search_fragment = (ContactsBaseBCFragment) getChildFragmentManager().findFragmentById(R.id.exchange_search_contact_layout);
		this.nativeContactsFragment = (ContactsBaseBCFragment) getChildFragmentManager().findFragmentById(R.id.movius_contact_layout);

		// Applies layout visibility for the identity's source before the tab listeners are
		// attached.
		updateSourceVisibility(getIdentityProfile().getContactsUseNative());

		if (movius_contact_fragment != null){
			TabButtonsFragment tabButtons = movius_contact_fragment.getTabButtons();

			if (tabButtons != null)
				tabButtons.addListener(this);
		}

		if (exchange_contact_fragment != null) {
			TabButtonsFragment tabButtons = exchange_contact_fragment.getTabButtons();

			if (tabButtons != null)
				tabButtons.addListener(this);
		}

		if (nativeContactsFragment != null) {
			TabButtonsFragment tabButtons = nativeContactsFragment.getTabButtons();

			if (tabButtons != null)
				tabButtons.addListener(this);
		}
	}

	@Override
	public void onViewDetached() {

	}

	@Override
	public void onViewAttached(View view, TabButtonsView.TabItem tabItem) {

	}

	@Override
	public void onViewRefresh() {

	}

	@Override
	public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_IMPORT: {
				// resultCode is used as the total record count. For example, 250 gives a bar at 0
				// of 250, shown only while the current identity's native contacts are not yet
				// imported; zero or less hides the layout.
				if (resultCode > 0 && !MyIDsApplication.getCurrentIdentity().getNativeContactsImported()) {
					importProgressBar.setProgress(0);
					importProgressBar.setMax(resultCode);
					progressLayout.setVisibility(View.VISIBLE);

					slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
					progressLayout.startAnimation(slideAnimation);
				} else {
					progressLayout.setVisibility(View.GONE);
				}
			}

			break;

			default: {
				super.onMAMActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * In default mode, outside the dialer the check uses selectedNumbers and from the dialer it
	 * uses pendingNumbers. In other modes it uses blockedIds. Null or empty collections count as
	 * no selection.
	 */
	private boolean hasSelectedContacts(){

		if (isDefaultRequest()){
			if (BlockContactsAdapter.selectedNumbers != null && BlockContactsAdapter.selectedNumbers.size() > 0 && !isDialerActivity())
				return true;

			else if (isDialerActivity() && BlockContactsAdapter.pendingNumbers != null && BlockContactsAdapter.pendingNumbers.size() > 0)
				return true;

		} else {
			if (BlockContactsAdapter.blockedIds != null && BlockContactsAdapter.blockedIds.size() > 0)
				return true;
		}

		return false;
	}

	public static boolean isDefaultRequest(){

		return requestId == 1111;
	}

	/**
	 * Matches "DialerActivity" ignoring case; a null tag gives false.
	 */
	public static boolean isDialerActivity(){

		if (activityTag != null)
			return activityTag.equalsIgnoreCase("DialerActivity");

		return false;
	}

	/**
	 * Called only after hasSelectedContacts returned true, so the list read here has at least one
	 * element. Only the first number is sent, and the list is cleared so the same pick is not sent
	 * again on the next menu preparation.
	 */
	private void sendResultToCaller(){

		String selectedNumber;

		if (!isDialerActivity()){
			selectedNumber = BlockContactsAdapter.selectedNumbers.get(0);
			SecureLog.info(TAG, "Sending requested result from current activity PhoneNumber: " + selectedNumber);
			BlockContactsAdapter.selectedNumbers.clear();
		} else {
			selectedNumber = BlockContactsAdapter.pendingNumbers.get(0);
			SecureLog.info(TAG, "Sending requested result from Dialer activity PhoneNumber: " + selectedNumber);
			BlockContactsAdapter.pendingNumbers.clear();
		}

		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectedContactNumber",selectedNumber);
		returnIntent.putExtra("activityTag",activityTag);
		// The result code is requestId itself, which is 1111 on this path since it runs only in
		// default mode.
		getActivity().setResult(requestId,returnIntent);
		getActivity().finish();
	}

	/**
	 * The keys written here are the ones onMAMCreateView reads back.
	 */
	public static ContactsListFragment newInstance(int requestId, long id, boolean firstState, String activityTag){

		ContactsListFragment fragment = new ContactsListFragment();
		Bundle args = new Bundle();
		args.putInt("requestId", requestId);
		args.putLong("identityId", id);
		args.putBoolean("firstState", firstState);
		args.putString("activityTag", activityTag);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The search item is expanded on every menu preparation. When a query already exists,
	 * lastSearchQuery is restored into the box under suppressSearch, so the restore does not
	 * trigger another filter pass.
	 */
	private void setupSearchMenu(Menu menu) {
		hideKeyboard();
		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);

		final MenuItem searchItem = menu.findItem(R.id.menu_search_item);
		searchItem.setVisible(true);
		searchItem.expandActionView();
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {

				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
				searchView.setIconifiedByDefault(true);
				searchView.setOnQueryTextListener(searchQueryListener);
				searchView.setMaxWidth(Integer.MAX_VALUE);
				searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				if (searchQuery.isEmpty()){
					searchView.setQueryHint(getResources().getString(R.string.search_contact_hint));
				}
				hideKeyboard();
				// The close button resets both the stored query and the filter before clearing the
				// box text.
				ImageView iv = ((ImageView)searchView.findViewById (com.sydera.emmsdk.R.id.search_close_btn));
				iv.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						searchQuery = "";
						filterResults("");
						searchView.setQuery("", true);
					}
				});
				ImageView searchGo = (ImageView) searchView.findViewById(com.sydera.emmsdk.R.id.search_go_btn);
				// With an empty query the go button is shown with the close icon.
				if (searchGo != null && searchQuery.isEmpty()) {
					searchGo.setVisibility(View.VISIBLE);
					searchGo.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));
				}
				EditText searchEditView = (EditText) searchView.findViewById (com.sydera.emmsdk.R.id.search_src_text);
				if (searchEditView != null) {
					searchEditView.setCursorVisible(true);
					int color = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
					searchEditView.setHintTextColor(color);
					searchEditView.setTextColor(color);
					if (!searchQuery.isEmpty()) {
						hideKeyboard();
						suppressSearch = true;
						searchEditView.setText(lastSearchQuery);
					}
					hideKeyboard();
				}

				// Search is always expanded here, so collapsing it is treated as leaving the
				// screen.
				searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						getActivity().onBackPressed();
						return true;
					}
				});
			}
		}
	}

	/**
	 * Tracks whether search is expanded and notifies searchStartListener on expand; collapsing
	 * clears the filter with an empty query.
	 */
	private void setupSearchExpandListener(MenuItem searchItem) {
		if (searchItem == null) {
			return;
		}

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				searchExpanded = true;
				if (searchStartListener != null) {
					searchStartListener.onSearchStarted();
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				searchExpanded = false;
				filterResults("");
				return true;
			}
		});
	}

	/**
	 * Colors the search text and hint from the theme. On Lollipop and later it also sets the
	 * cursor drawable through reflection, ignoring any failure.
	 */
	private void styleSearchView(SearchView searchView) {
		EditText searchEditText = (EditText) searchView.findViewById (com.sydera.emmsdk.R.id.search_src_text);
		if (searchEditText != null) {
			searchEditText.setCursorVisible(true);
			int textColor = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
			searchEditText.setHintTextColor(textColor);
			searchEditText.setTextColor(textColor);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// the cursor drawable is only reachable through the hidden TextView field
				try {
					final Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
					if(mCursorDrawableRes != null) {
						mCursorDrawableRes.setAccessible(true);
						mCursorDrawableRes.set(searchEditText, ThemeUtils.getTextColor(getActivity(), getActivity().getTheme()));
						// The last value set is the R.drawable.cursor resource.
						mCursorDrawableRes.set(searchEditText, R.drawable.cursor);
					}
				} catch (Exception e) {
					;
				}
			}
		}
	}

    public void updateDoneMenuVisibility(){
		if (doneMenuItem != null) {

			if (hasSelectedContacts())
				doneMenuItem.setVisible(true);

			else
				doneMenuItem.setVisible(false);
		}
    }

	/**
	 * Hides every list layout, then shows at most one. A source's layout is shown only if its
	 * child has items; for the source with section and search layouts, a non-empty query is
	 * enough. If none matches and the query is empty, the first layout shows an empty-list
	 * message. With a non-empty query and no match, everything stays hidden.
	 */
	public void updateSourceVisibility(int source) {
		try {
			if (rootView == null)
				return;

			LinearLayout movius_contact_layout = (LinearLayout) rootView.findViewById(R.id.movius_contact_layout);
			LinearLayout native_contact_layout = (LinearLayout) rootView.findViewById(R.id.movius_contact_layout);
			LinearLayout exchange_section_layout = (LinearLayout) rootView.findViewById(R.id.exchange_section_layout);
			LinearLayout exchange_contact_layout = (LinearLayout) rootView.findViewById(R.id.exchange_contact_layout);
			LinearLayout exchange_search_layout = (LinearLayout) rootView.findViewById(R.id.exchange_search_contact_layout);

			movius_contact_layout.setVisibility(View.GONE);
			exchange_contact_layout.setVisibility(View.GONE);
			exchange_section_layout.setVisibility(View.GONE);
			exchange_search_layout.setVisibility(View.GONE);
			native_contact_layout.setVisibility(View.GONE);

			if (source == ContactsSource.Movius.getCode() && countContactsForSource(source) > 0) {
				movius_contact_layout.setVisibility(View.VISIBLE);
			} else if (source == ContactsSource.Exchange.getCode() && (!TextUtils.isEmpty(searchQuery) || countContactsForSource(source) > 0)) {
				exchange_section_layout.setVisibility(View.VISIBLE);
				exchange_contact_layout.setVisibility(View.VISIBLE);
				exchange_search_layout.setVisibility(TextUtils.isEmpty(searchQuery) ? View.GONE : View.VISIBLE);
			} else if (source == ContactsSource.Native.getCode() && countContactsForSource(source) > 0) {
				native_contact_layout.setVisibility(View.VISIBLE);
			} else if (searchQuery != null && searchQuery.length() == 0) {
				movius_contact_layout.setVisibility(View.VISIBLE);
				TextView noContact = (TextView) movius_contact_layout.findViewById(R.id.no_contact_text);
				if (noContact != null) {
					// The empty-list message depends on the favourites setting in the initial
					// config.
					if (MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate()) {
						String message = getActivity().getResources().getString(R.string.empty_new_fav_contacts_message);
						noContact.setText(message);
					} else {
						String message = getActivity().getResources().getString(R.string.empty_contacts_message);
						noContact.setText(message);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing layout or a null child, is only logged, leaving
			// visibility as already set.
			SecureLog.debug(TAG, "setSourceFragment() - Exception :" + e.getMessage());
		}
	}

	/**
	 * Stores the query with single quotes doubled, so O'Neil becomes O''Neil; that escaped form is
	 * what the children receive. lastSearchQuery keeps the unescaped text.
	 */
	protected void filterResults(String data) {
		searchQuery = data;
		if (data == null) {
			data = "";
		}
		SecureLog.debug(TAG, "onFilterResults(" + data + ")");
		if (searchQuery != null && searchQuery.length() > 0) {
			searchQuery = searchQuery.replace("'", "''");
		}
		MyIDsApplication.getContactsUseCurrent();
		ContactsSource.Exchange.getCode();

		// The query is pushed to all four children and a reload runs only on the step from an
		// empty to a non-empty query. Later keystrokes just update the tab title of the identity's
		// source.
		if (lastSearchQuery != null && lastSearchQuery.length() == 0 && searchQuery != null && searchQuery.length() > 0) {
			movius_contact_fragment.onTabSelected(searchQuery);
			exchange_contact_fragment.onTabSelected(searchQuery);
			exchange_search_fragment.onTabSelected(searchQuery);
			nativeContactsFragment.onTabSelected(searchQuery);
			reloadContacts();
		} else if (data != null) {
			data.length();
		}

		// Records the raw text so setupSearchMenu can restore it after the menu is rebuilt.
		if (data != null & lastSearchQuery != null && !lastSearchQuery.equals(data)) {
			lastSearchQuery = data;
		}

		ContactsSource identityContactSource = ContactsSource.fromCode(getIdentityProfile().getContactsUseNative());
		switch (identityContactSource) {
			case Movius:
				movius_contact_fragment.onTabTitleChanged(searchQuery);
				break;

			case Native:
				nativeContactsFragment.onTabTitleChanged(searchQuery);
				break;

			case Exchange:
				exchange_contact_fragment.onTabTitleChanged(searchQuery);
				exchange_search_fragment.onTabTitleChanged(searchQuery);
				if (rootView != null) {
					View searchLayout = rootView.findViewById(R.id.exchange_search_contact_layout);
					// The search results layout is shown only while there is query text.
					searchLayout.setVisibility(TextUtils.isEmpty(data) ? View.GONE : View.VISIBLE);

					View sectionLayout = rootView.findViewById(R.id.exchange_section_layout);
					sectionLayout.setVisibility(View.VISIBLE);

					View contactLayout = rootView.findViewById(R.id.exchange_contact_layout);
					contactLayout.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
		}

		// Visibility is recomputed last, after the children have the new query, because it depends
		// on their item counts.
		updateSourceVisibility(getIdentityProfile().getContactsUseNative());

		data.isEmpty();
	}

	/**
	 * Source codes -1 and 0 both refresh the first child; codes other than -1, 0, 1 and 2 refresh
	 * nothing.
	 */
	public void reloadContacts() {
		currentSource = getIdentityProfile().getContactsUseNative();
		SecureLog.info(TAG, "reloading contacts: " + currentSource);

		switch (currentSource) {
			case -1:
			case 0:
				movius_contact_fragment.onRefresh();
				break;

			case 1:
				nativeContactsFragment.onRefresh();
				break;

			case 2:
				exchange_contact_fragment.onRefresh();
				break;
		}
	}

	/**
	 * The event's column field carries the source code whose visibility should be applied.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSourceChange(Point2 location) {
		if (rootView == null) return;

		if ((LinearLayout) rootView.findViewById(R.id.movius_contact_layout) != null) {
			updateSourceVisibility(location.column);
		}
	}

	/**
	 * Ignores the content and only reapplies visibility for the identity's current source.
	 */
	public void onContactSourceEvent(ContentContainer content) {
		updateSourceVisibility(getIdentityProfile().getContactsUseNative());
	}

	/**
	 * nextSync is the imported count, lastSync the total, retryAt the identity row id, enabled
	 * marks completion and token replaces the status text. For example, nextSync 40 and lastSync
	 * 200 set the bar to 40 of 200.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onImportProgress(SyncState update) {
		SecureLog.infoRedacted(TAG, update.nextSync + " of " + update.lastSync + " records imported.");

		if (update.retryAt != getIdentityProfile().getRowId()) {
			// not the current identity, don't display progress
			return;
		}

		// The layout is made visible only while the import is still running.
		if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE && !update.enabled) {
			progressLayout.setVisibility(View.VISIBLE);
		}

		importProgressBar.setMax((int) update.lastSync);
		importProgressBar.setProgress((int) update.nextSync);

		if (update.enabled) {
			SecureLog.infoRedacted(TAG, "Import complete");
			importProgressText.setText(R.string.import_contacts_completed);
			// Clearing both flags lets onUpdateContacts reload the list again.
			MyIDsApplication.getSettingsStore().setImportInProgress(update.retryAt, false);
			MyIDsApplication.getSettingsStore().setSyncing(update.retryAt, false);
			hideProgressLayout();

			// After completion, the list is reloaded here only when failed is set.
			if (update.failed) {
				reloadContacts();
			}
		} else {
			importProgressText.setText(MyIDsApplication.getSettingsStore().isSyncing(update.retryAt) ? R.string.syncing_contacts : R.string.importing_contacts);
		}

		if (!TextUtils.isEmpty(update.token)) {
			importProgressText.setText(update.token);
		}
	}

	/**
	 * Joins the stripped numbers from blockedNumbers with "|", so numbers A and B give "A|B". Any
	 * number that contains the device number or the identity's number stops the whole request with
	 * a toast. The progress dialog stays open until handleBlockList or a rejection closes it.
	 */
	private void blockSelectedContacts() {

		if (hasSelectedContacts()){
			showBlockProgress();

			String selectedContacts = "";
			try {
				selectedNumbers.clear();
				for (String name :BlockContactsAdapter.blockedNumbers) {

					if(name.contains(MyIDsApplication.getSettingsStore().getDeviceNumber())){
						dismissBlockProgress();
						Toast.makeText(getActivity(), R.string.extension_same_device_number, Toast.LENGTH_SHORT).show();
						return;
					}
					else if(name.contains(getIdentityProfile().getNumber())){
						dismissBlockProgress();
						Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.extension_same_identity_number),
								getActivity().getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
						return;
					}
					else if (selectedContacts.equals(""))
						selectedContacts = TypeUtils.stripNonDigits(name);
					else
						selectedContacts = selectedContacts + "|" + TypeUtils.stripNonDigits(name);

					// Each number is also normalized to E.164 form and kept for the block call.
					String uniqueNumber = E164NumberUtils.normalizeNumber(name);
					selectedNumbers.add(uniqueNumber);
				}

				// Cleared so the same numbers are not sent again.
				BlockContactsAdapter.blockedNumbers.clear();
			} catch (Exception e){
				SecureLog.infoStrict(TAG, e.getMessage());
			}

			if (selectedContacts != null) {
				// Any "+" is removed from the joined string before sending.
				selectedContacts = selectedContacts.replace("+", "");
				Identity identity = getIdentityProfile();
				BlockListProclet.startSetBlockListForId(identity.getNumber(), identity.getSipPassword(), MyIDsApplication.getSettingsStore().getDeviceNumber(), "block",
						selectedContacts, identity.getRowId(), selectedNumbers);

				if (identity != null) {
					// The identity loaded for this request is closed once the call has been
					// started.
					identity.close();
				}
			} else
				Toast.makeText(getActivity(), R.string.select_a_contact, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Not cancelable, so the user waits until dismissBlockProgress is called.
	 */
	private void showBlockProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.block_progress_dialog));
		progressDialog.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateContacts(EventPoster.RefreshEvent event) {
		SecureLog.debug(TAG, "onUpdateContacts() - START");
		if (MyIDsApplication.getSettingsStore().isImportInProgress(getIdentityProfile().getRowId()) || MyIDsApplication.getSettingsStore().isSyncing(getIdentityProfile().getRowId())) {
			// import or sync in progress, don't update list
		} else {
			SecureLog.debug(TAG, "onUpdateContacts() - reloading contacts.");
			reloadContacts();
		}

		SecureLog.debug(TAG, "onUpdateContacts() - END");
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleBlockList(AddressDetails addressDetails) {
		SecureLog.debug(TAG, "Handle BlockLists");
		// The screen closes only when street is "0", zip is "AddToBlockCallerList" and country is
		// "block"; the dialog is dismissed in every case.
		if (TextUtils.equals(addressDetails.street, "0") && addressDetails.zip.equalsIgnoreCase("AddToBlockCallerList") && addressDetails.country.equalsIgnoreCase("block")) {
			getActivity().onBackPressed();
		}
		dismissBlockProgress();
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		SecureLog.infoStrict(TAG, "onResume()" + lastIdentityId + "...." + getIdentityProfile().getRowId());
		if (lastIdentityId != getIdentityProfile().getRowId()) {
			// identity has changed
			setupChildFragments();
		}
		boolean doImport = MyIDsApplication.getSettingsStore().isImportInProgress(getIdentityProfile().getRowId());
		if (doImport) {
			boolean updateContacts = MyIDsApplication.getSettingsStore().isSyncing(getIdentityProfile().getRowId());
			if (updateContacts) {
				// The bar is shown instantly only when an import is in progress and the sync flag
				// is also set.
				progressLayout.setVisibility(View.VISIBLE);
				showProgressLayout(true);
			}
		} else {
			if (progressLayout != null){
				progressLayout.setVisibility(View.GONE);
			}
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();
	}

	@Override
	public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onMAMViewCreated(view, savedInstanceState);
		SecureLog.infoStrict(TAG, "onViewCreated()");
		// Children are found only now that the view, and thus the layout's fragments, exist.
		setupChildFragments();
	}

	private void dismissBlockProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Codes 0, 1 and 2 map to their child list; any other code counts as zero contacts.
	 */
	private int countContactsForSource(int source) {
		ContactsBaseBCFragment fragment = null;
		switch (source) {
			case 0:
				fragment = movius_contact_fragment;
				break;

			case 1:
				fragment = nativeContactsFragment;
				break;

			case 2:
				fragment = exchange_contact_fragment;
				break;

			default:
				return 0;
		}
		return fragment.getItemCount();
	}
}
