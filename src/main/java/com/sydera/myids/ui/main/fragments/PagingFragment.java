/*
 * Hosts the home screen's swipeable tabs (calls, messages and contacts, or only messages and
 * contacts in an SMS-only configuration) together with a connectivity label that switches outgoing
 * calls between minutes and data. onMAMCreateView builds the pager, adapter and tab views,
 * registers for EventBus events and calls initCallMechSwitch; onMAMResume later re-runs
 * refreshCallMechSwitch, and the label's click handler and handleE911Status change the same state.
 * These paths share the current Identity and persist its minutes flag through updateById. They
 * also share switchPressed, which records that the user touched the label. EventBus events update
 * the tab unread badges and a pair of badge-state flags, and show alerts.
 */
package com.sydera.myids.ui.main.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.E911Activity;
import com.sydera.myids.ui.setting.SettingNavigator;
import com.sydera.myids.ui.setting.SettingTemplate;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids_vvm.ui.view.InboxListItemView;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.calllog.adapter.PagingAdapter;
import app.ui.callbacks.Refreshable;
import app.contacts.events.DisplayName;
import app.contacts.events.MeetingInfo;
import app.contacts.events.SyncRecord;
import app.contacts.events.TimedCount;
import app.contact.Identity;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.branding.BrandResources;
import app.log.SecureLog;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.ProximityManager;
import app.constants.SharedConstants;
import androidx.core.content.ContextCompat;

/**
 * A fragment hosting the home tabs in a view pager.
 */
public class PagingFragment extends MAMFragment {
	private static final String TAG = "PagingFragment";
	/**
	 * The ViewPager, which hosts the actual fragments (tabs)
	 */
	private ViewPager viewPager;
	/**
	 * The tab layout that contains the views associated with the tabs.
	 */
	private TabLayout tabLayout;
	/**
	 * Titles of the tabs
	 */
	private Integer[] allTabTitles = new Integer[] { R.string.tab_calls, R.string.tab_messages, R.string.tab_contacts };
	/**
	 * The reduced list drops the calls tab, so positions shift by one: messages is index 1 in
	 * allTabTitles but index 0 here. This is why the badge code looks up indexes in whichever list
	 * matches the configuration.
	 */
	private Integer[] reducedTabTitles = new Integer[] { R.string.tab_messages, R.string.tab_contacts };

	/**
	 * Position of the page selected last.
	 */
	private int currentTab;
	/**
	 * Created lazily and kept across view recreation, since onMAMCreateView only builds one when
	 * the field is still null.
	 */
	private TabPagerAdapter tabAdapter = null;
	private Refreshable activeFragment = null;

	/**
	 * Identity of the active account. loadSettings reloads it from MyIDsApplication at the start
	 * of most switch operations, and onMAMDestroyView closes it.
	 */
	private Identity identity;
	TextView dialerMechLabel;
	TextView smsOnlySwitchText;
	LinearLayout smsOnlySwitch;
	/**
	 * These views are found in initCallMechSwitch and stay null if the layout lacks them; the
	 * refresh path checks the layout before using the label.
	 */
	public RelativeLayout connectivityTagLayout;
	public LinearLayout dialerMechLayout;
	private TextView connectivityLabel;

	/**
	 * The label's touch listener sets this before the click fires, and it is cleared once the
	 * click handler or handleE911Status has acted on it. handleE911Status uses it to tell a real
	 * tap from a programmatic call.
	 */
	private boolean switchPressed;
	/**
	 * Each Cleared/Active pair forms a two-state flag per badge. A badge leaves the cleared state
	 * when a non-zero count arrives and returns to it on a zero count, and the options menu is
	 * invalidated only on these transitions.
	 */
	private boolean callBadgeCleared = true;
	private boolean threadBadgeCleared = true;
	private boolean callBadgeActive = false;
	private boolean threadBadgeActive = false;
	/**
	 * This class only ever sets both static flags to true. userInteracted is set by a touch on the
	 * connectivity label or by a tap handled in handleE911Status, and locationRequested only by
	 * the latter.
	 */
	static public boolean userInteracted = false;

	static public boolean locationRequested = false;
	/**
	 * Shared player instance, stopped in onPageSelected when a page change happens while
	 * MediaPlayerUtil reports playback.
	 */
	private static MediaPlayerUtil mediaStats = MediaPlayerUtil.getInstance();
	private PopupMenu popupMenu;

	/**
	 * Dims every tab except the one at the given position.
	 * 
	 * @param position
	 *            position of the highlighted tab
	 */
	private void updateTabAlpha(int position) {

		// Relies on the TabLayout's first child being the strip with one view per tab. When called
		// from onPageScrolled, position is the leftmost visible page. So during a swipe from tab 0
		// to tab 1, tab 0 stays highlighted until the pager settles, while a swipe back from tab 1
		// highlights tab 0 as soon as the drag starts.
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

		// Highlight the selected tab and dim the others
		for (int i = 0; i < vg.getChildCount(); i++) {
			vg.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
		}
	}

	/**
	 * Dereferences the pager directly, so it needs onMAMCreateView to have run; getCurrentFragment
	 * is the variant that tolerates a missing pager or adapter.
	 */
	public int getCurrentItem() {
		return viewPager.getCurrentItem();

	}

	public PopupMenu getPopupMenu() {
		return popupMenu;
	}

	public void setPopupMenu(PopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	/**
	 * Looks the fragment up through the adapter, so the position must follow the configuration's
	 * tab list; notifyThreadCount casts the result for the messages tab.
	 */
	public Fragment getFragmentAt(int position) {
		return tabAdapter.getFragment(position);
	}

	/**
	 * Returns the current tab's filter from HomeFragment.currentFilter(), or null when the adapter
	 * has no fragment at that position.
	 */
	public String getCurrentFragmentTitle() {
		String currentOption = null;

		HomeFragment currentFragment = tabAdapter.getFragment(viewPager.getCurrentItem());
		if (currentFragment != null) {
			currentOption = currentFragment.currentFilter();
		}

		return currentOption;
	}

	public Fragment getCurrentFragment() {
		Fragment fragment = null;
		if (viewPager != null) {
			int pos = viewPager.getCurrentItem();
			if (tabAdapter != null) {
				fragment = tabAdapter.getFragment(pos);
			}
		}
		return fragment;
	}

	/**
	 * onMAMCreateView reads the tabPosition argument back and passes it to selectTab, which
	 * ignores negative values.
	 */
	public static PagingFragment newInstance(int tabPosition) {
		SecureLog.infoRedacted(TAG, "newInstance()");
		PagingFragment fragment = new PagingFragment();
		Bundle args = new Bundle();
		args.putInt("tabPosition", tabPosition);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fills one inflated home_tab view with the label in the theme's text color. The count badge
	 * shows the number only for a positive unreadCount and is hidden for zero or negative counts.
	 */
	private void bindTabView(View view, String tabText, int iconId, int unreadCount) {

		if (view != null) {
			TextView tab = (TextView) view.findViewById(R.id.tab_label);
			if (tab != null) {
				tab.setText(tabText);
				tab.setTextColor(ThemeUtils.getTextColor(getActivity(), getActivity().getTheme()));
			}
			TextView unreadCountView = (TextView) view.findViewById(R.id.tab_count);
			unreadCountView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
			if (unreadCount > 0)
				unreadCountView.setText(String.valueOf(unreadCount));
		}
	}

	/**
	 * Inflates the pager with its tabs.
	 */
	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registration here is paired with the unregister in onMAMDestroyView, so the subscriber
		// methods only receive events while this view and its tab views exist.
		EventBus.getDefault().register(this);
		View view = inflater.inflate(R.layout.home_fragment_layout, container, false);

		if (view != null) {
			viewPager = (ViewPager) view.findViewById(R.id.view_pager);
			tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

			setHasOptionsMenu(true);

			if (viewPager != null) {
				// On each page change, by swipe or selectTab, the listener lets the calls tab
				// react to being left and records the new position. It also clears the old page's
				// filter and, unless the configuration is SMS-only, stops the voicemail proximity
				// manager and any playing media.
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						SecureLog.debug(TAG, "onPageSelected(): " + position);
						// currentTab still holds the page being left, so refreshFirstTab must run
						// before the field is overwritten. tabSwitchedFromFirst is consumed by
						// that call and reset for the next change.
						int oldScreenId = currentTab;
						refreshFirstTab();
						tabSwitchedFromFirst = false;
						currentTab = position;

						HomeFragment oldFragment = tabAdapter.getFragment(oldScreenId);
						if (oldFragment != null) {
							oldFragment.consumeFilter();
							if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
								ProximityManager manager = InboxListItemView.manager;
								if (manager != null) {
									manager.stop();
								}
								if (MediaPlayerUtil.isPlaying && mediaStats != null) {
									mediaStats.stopAndReset();
								}
							}
						}
					}

					@Override
					public void onPageScrolled(int position, float alpha, int alphaOffset) {
						// Runs on every scroll frame. So this fragment's popup and HomeFragment's
						// static one are dismissed as soon as a swipe starts, and refresh() is
						// called repeatedly on the current page. A page that is not Refreshable
						// throws a ClassCastException on the cast, which is logged and ignored.
						updateTabAlpha(position);
						if (getPopupMenu() != null) {
							getPopupMenu().dismiss();
							setPopupMenu(null);
						}
						if (HomeFragment.popupMenu != null) {
							HomeFragment.popupMenu.dismiss();
							HomeFragment.popupMenu = null;
						}
						try {
							activeFragment = (Refreshable) getCurrentFragment();
							if (activeFragment != null)
								activeFragment.refresh();
						} catch (Exception e) {
							SecureLog.info(TAG, "Exception :" + e.getMessage());
						}

						getCurrentFragment();
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						SecureLog.debug(TAG, "onPageScrollStateChanged(): " + String.valueOf(state));
					}
				});

				if (tabAdapter == null) {
					tabAdapter = ensureTabAdapter();
				}

				viewPager.setAdapter(tabAdapter);

				// The position requested through newInstance is applied only after the adapter has
				// been attached to the pager.
				Bundle arguments = getArguments();
				if (arguments != null) {
					int tabPosition = arguments.getInt("tabPosition");
					selectTab(tabPosition);
				}

				// Keep 2 fragments as a backup.
				viewPager.setOffscreenPageLimit(2);

				// With three tabs, the offscreen limit of 2 above keeps every page within reach of
				// any position, so the pager never asks the adapter to destroy a page while moving
				// between tabs.
				if (tabLayout != null) {
					tabLayout.setupWithViewPager(viewPager);
				}
			}

			// setupTabs must come before the badge code below, because setNotificationIcon only
			// updates tabs that already have a custom view.
			setupTabs();

			// Only the first slot gets a value, the missed call count; the others stay zero. In
			// the full configuration every pass writes the calls tab's badge, and because the loop
			// runs down to i = 0 the last write uses counts[0]. In the SMS-only configuration each
			// pass writes counts[1], which is zero, to the messages tab, hiding its badge.
			int[] counts = new int[3];

			counts[0] = CallUtil.getMissedCallCount();

			for (int i = tabLayout.getTabCount() - 1; i >= 0; i--) {
				if (tabLayout.getTabAt(i) != null) {
					if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
						setNotificationIcon(Arrays.asList(reducedTabTitles).indexOf(R.string.tab_messages),
								R.drawable.notification_red, counts[Arrays.asList(allTabTitles).indexOf(R.string.tab_messages)]);
					} else {
						setNotificationIcon(Arrays.asList(allTabTitles).indexOf(R.string.tab_calls),
								R.drawable.notification_red, counts[i]);
					}
				}
			}
		}
		/* init call mechanism switch */
		if (isAdded())
			initCallMechSwitch(view);

		return view;
	}

	private void placeholderHook() {

	}

	/**
	 * Applies branding and the theme color to the tab strip, then gives each tab a custom view
	 * from the adapter or invalidates the one it already has. Repeated calls, such as from
	 * gotThemeChange, therefore reuse existing tab views instead of inflating new ones.
	 */
	private void setupTabs() {
		SecureLog.infoRedacted(TAG, "createFragView()");
		if (tabLayout != null && viewPager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				tabLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));

			int tabSelectColor = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());

			tabLayout.setSelectedTabIndicatorColor(tabSelectColor);

			tabAdapter.notifyDataSetChanged();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				tabLayout.setElevation(0);
				viewPager.setElevation(0);
			}

			for (int i = 0; i < tabLayout.getTabCount(); ++i) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (tab.getCustomView() == null) {
					tab.setCustomView(tabAdapter.getTabView(i));
				} else {
					View tabview = tab.getCustomView();
					tabview.invalidate();
				}
			}
		}

	}

	public void setTabBackground(Drawable icon) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			tabLayout.setBackground(icon);
			tabLayout.invalidate();
		}
	}

	/**
	 * Unlike selectTab, this accepts any position without a range check and does not mark a switch
	 * away from the first tab.
	 */
	public void setCurrentPage(int position) {
		SecureLog.infoRedacted(TAG, "Setting current page to " + position);
		viewPager.setCurrentItem(position);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Unregisters from EventBus and closes the identity last loaded, while the adapter field
	 * survives for the next onMAMCreateView.
	 */
	@Override
	public void onMAMDestroyView() {
		super.onMAMDestroyView();
		EventBus.getDefault().unregister(this);
		if (identity != null) {
			identity.close();
		}
	}

	/**
	 * Pager adapter whose titles follow the configuration: allTabTitles normally and
	 * reducedTabTitles for SMS-only. Tab positions therefore depend on the same isSmsOnlyClient
	 * check used throughout the fragment.
	 */
	public class TabPagerAdapter extends PagingAdapter {

		private Integer[] tabTitles = allTabTitles;
		private LayoutInflater inflater;

		public TabPagerAdapter(final Context ctx, final FragmentManager fm) {
			super(ctx, fm);
			inflater = (LayoutInflater) PagingFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
				tabTitles = reducedTabTitles;
			}
		}

		/**
		 * Inflates one tab view without a parent and binds its label with a zero badge. A label
		 * that is empty or the literal text "null" leaves the view unbound. Any exception is
		 * logged and the view is still returned, which is null if inflation itself failed.
		 */
		public View getTabView(int position) {
			View v = null;
			try {
				v = inflater.inflate(R.layout.home_tab, null, false);
				if (v != null) {
					String label = PagingFragment.this.getActivity().getString(tabTitles[position]);
					if (!TextUtils.isEmpty(label) && !label.equalsIgnoreCase("null")) {
						PagingFragment.this.bindTabView(v, label, R.drawable.notification_red, 0);
					}

				}
			} catch (Exception e) {
				SecureLog.error(TAG, "getTabView " + e.getMessage());
			}

			return v;
		}
	}

	/**
	 * selectTab sets this when it moves the pager away from position 0. refreshFirstTab then
	 * passes it to the calls fragment's onSearchStateChanged, and onPageSelected resets it.
	 */
	private boolean tabSwitchedFromFirst = false;
	protected int themeResId = R.style.Theme_NoActionBarTheme;
	public boolean isCallBadgeActive() {
		return callBadgeActive;
	}

	public boolean isThreadBadgeActive() {
		return threadBadgeActive;
	}

	/**
	 * Acts only when currentTab is 0: the tab being left in onPageSelected, or the current tab
	 * when the settings click calls it. It tells that fragment its search state changed, passing
	 * the switched-from-first flag.
	 */
	private void refreshFirstTab() {
		/* refresh calls fragment */
		if (currentTab == 0) {
			tabAdapter.getFragment(currentTab).onSearchStateChanged(true, tabSwitchedFromFirst);
		}
	}

	/**
	 * Uses the platform FragmentManager of the hosting activity, so the tab pages are managed at
	 * activity level rather than as children of this fragment.
	 */
	private TabPagerAdapter ensureTabAdapter() {
		if (tabAdapter == null) {
			tabAdapter = new TabPagerAdapter(getActivity(), getFragmentManager());
		}
		return tabAdapter;
	}

	public boolean isCallBadgeCleared() {
		return callBadgeCleared;
	}

	public boolean isThreadBadgeCleared() {
		return threadBadgeCleared;
	}

	/**
	 * Puts the call badge back into the cleared state, so the next non-zero count in
	 * notifyCallCount again invalidates the options menu.
	 */
	public void resetCallBadge() {
		callBadgeActive = false;
		callBadgeCleared = true;
	}

	public void resetThreadBadge() {
		threadBadgeActive = false;
		threadBadgeCleared = true;
	}

	/**
	 * Handles events on the main thread only when their time field equals the active identity id;
	 * SMS-only configurations are skipped because they have no calls tab. record.state is used as
	 * the badge count: state 4 on a cleared badge shows 4, marks it active and invalidates the
	 * menu, and a later 0 hides it and marks it cleared. Exceptions, such as a missing activity,
	 * are logged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void notifyCallCount(SyncRecord record) {
		try {
			if (record.time == MyIDsApplication.getActiveIdentityId()) {
				if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
					int index = Arrays.asList(allTabTitles).indexOf(R.string.tab_calls);
					updateTabBadge(index, record.state);
					if (callBadgeCleared && record.state != 0) {
						callBadgeCleared = false;
						callBadgeActive = true;
						getActivity().invalidateOptionsMenu();
					} else if (callBadgeActive && record.state == 0) {
						callBadgeActive = false;
						callBadgeCleared = true;
						getActivity().invalidateOptionsMenu();
					}
				}

			}

		} catch (Exception e) {
			SecureLog.error(TAG, "notifyCallCount " + e.getMessage());
		}

	}

	/**
	 * Skips events that arrive while the fragment is detached. The messages tab index is 0 for
	 * SMS-only and 1 otherwise. With counts 3, 5 and 0 arriving in turn, 3 moves the badge to
	 * active and invalidates the menu, 5 only updates the number, and 0 hides it and returns it to
	 * cleared. A page at that index that is not a ThreadListFragment throws on the cast, which is
	 * logged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void notifyThreadCount(TimedCount record) {
		
		if (!isAdded())
			return;
		
		try {
			if (record.timestamp == MyIDsApplication.getActiveIdentityId()) {

				int index = 0;
				if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
					index = Arrays.asList(reducedTabTitles).indexOf(R.string.tab_messages);
				} else {
					index = Arrays.asList(allTabTitles).indexOf(R.string.tab_messages);
				}
			
				updateTabBadge(index, record.count);
				ThreadListFragment hfc = ((ThreadListFragment) getFragmentAt(index));
				
				if (threadBadgeCleared && record.count != 0) {
					threadBadgeCleared = false;
					threadBadgeActive = true;
					if (hfc != null && hfc.getActivity() != null)
						hfc.getActivity().invalidateOptionsMenu();
				} else if (threadBadgeActive && record.count == 0) {
					threadBadgeActive = false;
					threadBadgeCleared = true;
					if (hfc != null) {
						if (hfc.getActivity() != null)
							hfc.getActivity().invalidateOptionsMenu();
					}
					

				}

			}
		} catch (Exception e) {
			SecureLog.error(TAG, "notifyThreadCount " + e.getMessage());
		}
	}

	public void updateTabBadge(int index, int count) {
		setNotificationIcon(index, R.drawable.notification_red, count);
	}

	/**
	 * Looks the tab up by index and changes only its count view. An index without a tab, such as
	 * -1 from a failed indexOf, or a tab without a custom view leaves everything unchanged.
	 */
	public void setNotificationIcon(int index, int resId, int count) {
		SecureLog.infoRedacted(TAG, "setNotificationIcon(" + index + "," + count + ")");
		TabLayout.Tab tab = tabLayout.getTabAt(index);
		if (tab != null) {
			View view = tab.getCustomView();
			if (view != null) {
				TextView unreadCount = (TextView) view.findViewById(R.id.tab_count);
				unreadCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				if (count > 0)
					unreadCount.setText(String.valueOf(count));
			}
		}
	}

	/**
	 * Returns true whenever the pager exists and the position is non-negative, even if that tab is
	 * already selected. The local currentTab shadows the field, which only onPageSelected updates.
	 * Leaving position 0 this way sets tabSwitchedFromFirst before setCurrentItem fires
	 * onPageSelected.
	 */
	public boolean selectTab(int tabPosition) {
		if (tabPosition >= 0 && viewPager != null) {
			int currentTab = viewPager.getCurrentItem();
			if (currentTab != tabPosition) {
				if (viewPager.getCurrentItem() == 0) {
					tabSwitchedFromFirst = true;
				}
				viewPager.setCurrentItem(tabPosition);
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores the reloaded identity in the shared field as well as returning it, so the click
	 * handler and later calls see the same instance.
	 */
	private Identity loadSettings() {
		identity = MyIDsApplication.getCurrentIdentity();
		return identity;
	}

	/**
	 * Runs once per created view and only while the fragment is added. It finds the switch views,
	 * chooses which of them show for the configuration, and installs touch and click listeners on
	 * the connectivity label. It then sets the label from the identity's wifi-only flag, call
	 * mechanism value and E911 status, returning before the listeners if the layout or identity is
	 * missing.
	 */
	protected void initCallMechSwitch(View view) {
		SecureLog.info(TAG, "initCallMechSwitch called");
        identity = loadSettings();
        if (view != null) {
            dialerMechLabel = (TextView) view.findViewById(R.id.dialer_mech_label);

            dialerMechLayout = (LinearLayout) view.findViewById(R.id.dialer_mech);
            connectivityTagLayout = (RelativeLayout) view.findViewById(R.id.parent_connectivity_tag);
            connectivityLabel = (TextView) view.findViewById(R.id.connectivity_tag_label);
            smsOnlySwitch = (LinearLayout) view.findViewById(R.id.dialer_label_switch_forsmsonly);
            smsOnlySwitchText = (TextView) view.findViewById(R.id.dialer_label_switch_forsmsonly_text);

            // In SMS-only mode the dialer label is hidden and the extra switch appears only for a
            // wifi-only identity, showing the message-over-wifi text. In other modes the extra
            // switch and the dialer layout are hidden.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                dialerMechLabel.setVisibility(View.GONE);
                smsOnlySwitch.setVisibility(View.VISIBLE);
                if (identity.getWifiOnly()) {
                    smsOnlySwitchText.setText(getResources().getString(R.string.message_over_wifionly));
                } else {
                    smsOnlySwitch.setVisibility(View.GONE);
                }
            } else {
                smsOnlySwitch.setVisibility(View.GONE);

                dialerMechLayout.setVisibility(View.GONE);
            }

            if (connectivityTagLayout == null || identity == null)
                return;

            connectivityTagLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Returning false leaves the touch unconsumed so the click listener still
                    // fires. switchPressed is set first so that handleE911Status, reached from
                    // that click, knows the change came from a tap.
                    switchPressed = true;
                    SecureLog.debug(TAG, "Switch onTouch");
                    userInteracted = true;

                    return false;
                }
            });
            connectivityTagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle between minutes and data, or open the settings when the switch is locked
                    identity = loadSettings();
                    // hasOngoingCall here is the value stored when the switch was last initialised
                    // or refreshed, not re-read at click time. With call mechanism value 2 and no
                    // recorded call the label toggles; any other value, or a recorded call, opens
                    // the main settings instead.
                    if (identity.getCallMechanismOut() == 2 && !hasOngoingCall) {

                        // When minutes are on and RECORD_AUDIO is denied, the click only requests
                        // the permission and leaves the flag unchanged.
                        if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()
                                && identity.getDialerMinutesOn()
                                && ContextCompat.checkSelfPermission(MyIDsApplication.getContext(),
                                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    RecordAudioPermissions.permissions, 1127);
                        } else if (!MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
                            // With E911 support and minutes on, the toggled state (false) goes to
                            // handleE911Status while switchPressed is still true from the touch.
                            // Otherwise the flag flips directly, the label follows and the
                            // identity is saved.
                            if (MyIDsApplication.getMainConfig().getInitialConfig().isE911Support() && identity.getDialerMinutesOn()) {
                                handleE911Status(!identity.getDialerMinutesOn(), true);
                            } else {
                                identity.setDialerMinutesOn(!identity.getDialerMinutesOn());
                                if (identity.getDialerMinutesOn()) {
                                    connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                                } else {
                                    connectivityLabel.setText(getResources().getString(R.string.label_data));
                                }
                                identity.updateById(identity.getRowId());
                            }
                        }
                        // Cleared after every toggle path, the permission request included, so a
                        // later programmatic handleE911Status call is not taken for a tap.
                        switchPressed = false;

                    } else {
                        SecureLog.info(TAG, "Disable Switch");
                        refreshFirstTab();
                        SettingNavigator.startIdentityTemplate(getActivity(), SettingTemplate.MainSettings, R.string.settings, true);
                    }
                }
            });

            // With Wi-Fi only enabled, the label shows the Wi-Fi only text.

            hasOngoingCall = (com.sydera.myids.service.receivers.SipCallObserver.getCallCount() > 0 ? true
                    : false);
            // Runs after hasOngoingCall is refreshed from the SIP call count, so the label choice
            // below reflects calls active at this moment.
            if (identity.getWifiOnly()) {
                SecureLog.info(TAG, "Wifi Is true setted");
                connectivityLabel.setText(getResources().getString(R.string.dialer_show_wifi_only));
            } else {
                SecureLog.info(TAG, "Wifi is false");
                // For a mechanism value other than 2, or an active call, value 1 with a non-zero
                // E911 status disables the label and forces data, and value 0 forces minutes; both
                // save the identity. With value 2 and no call, E911 support chooses the label from
                // the status; without it the label just mirrors the stored flag.
                if (identity.getCallMechanismOut() != 2 || hasOngoingCall) {
                    SecureLog.info(TAG, "Disable Switch: " + identity.getCallMechanismOut());

                    if (identity.getCallMechanismOut() == 1) {
                        if (identity.getE911Status() != 0) {
                            connectivityTagLayout.setAlpha(1.0f);
                            connectivityTagLayout.setEnabled(false);

                            connectivityLabel.setText(getResources().getString(R.string.label_data));
                            identity.setDialerMinutesOn(false);
                            identity.updateById(identity.getRowId());
                        }

                    } else if (identity.getCallMechanismOut() == 0) {
                        connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                        identity.setDialerMinutesOn(true);
                        identity.updateById(identity.getRowId());
                    }
                    connectivityTagLayout.setAlpha(1.0f);
                } else {
                    if (connectivityTagLayout != null && identity != null) {
                        /* Support for E911 status */
                        if (MyIDsApplication.getMainConfig().getInitialConfig().isE911Support()) {
                            // Status 1 keeps the user's choice, writing data only when minutes are
                            // already off and leaving the label untouched when they are on. Any
                            // other status forces minutes on and saves it.
                            int e911Status = identity.getE911Status();
                            if (e911Status == 1) {

                                if (!identity.getDialerMinutesOn()) {

                                    connectivityLabel.setText(getResources().getString(R.string.label_data));
                                    identity.setDialerMinutesOn(false);
                                    identity.updateById(identity.getRowId());
                                }

                            } else {
                                connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                                identity.setDialerMinutesOn(true);
                                identity.updateById(identity.getRowId());
                            }
                        } else {
                            if (!identity.getDialerMinutesOn()) {

                                connectivityLabel.setText(getResources().getString(R.string.label_data));
                            } else {
                                connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Applies branding on the hosting HomeActivity for every event. It re-themes the activity and
     * rebuilds the tab views only when the event's value is non-empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName data) {
        SecureLog.infoRedacted(TAG, "Theme got changed");
        ((HomeActivity) getActivity()).applyBrandingChanges();
        if (data.value.length() > 0) {
            themeResId = ThemeUtils.getNoActionBarTheme();
            getActivity().setTheme(themeResId);
            setupTabs();
            getActivity().invalidateOptionsMenu();
        }
    }
    private boolean hasOngoingCall;
	/**
	 * Decides what a minutes/data change means for the identity's E911 status, returning at once
	 * for SMS-only configurations. switchState is the new minutes state, and
	 * comesFromParticularScreens lets a caller act as if the user tapped. Status 0 with minutes on
	 * opens E911Activity, and status 2 with minutes on stores the inverse of switchState. Status 1
	 * with minutes off first requests coarse location if it is denied.
	 */
	public void handleE911Status(boolean switchState, boolean comesFromParticularScreens) {
		if (identity == null) {
			identity = MyIDsApplication.getCurrentIdentity();
		}
		if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
			return;
		}
		
		SecureLog.info(TAG, "E911 status of Current Idnetity: " + identity.getE911Status());

		int e911Status = identity.getE911Status();
		SecureLog.info(TAG, "E911 Support feature is enabled");

		if (e911Status == 0 && connectivityLabel != null) {
			// Either a real tap or comesFromParticularScreens is enough to open the E911 screen;
			// the resume refresh passes true for both arguments.
			if ((this.identity.getDialerMinutesOn()) && (switchPressed || comesFromParticularScreens)) {
				switchPressed = false;
				SecureLog.info(TAG, "E911 is Activation is going on.....");
				Intent intent = new Intent(getActivity(), E911Activity.class);
				intent.putExtra("ischecked", switchState);
				intent.putExtra("backaction", true);
				startActivity(intent);
			}
		} else if (e911Status == 2 && connectivityLabel != null && this.identity.getDialerMinutesOn()) {
			SecureLog.info(TAG, "E911 status is in Declined mode");
			if (switchPressed || comesFromParticularScreens) {
				this.identity = loadSettings();
				identity.setDialerMinutesOn(!switchState);
				identity.updateById(identity.getRowId());

				if (switchPressed) {
					// The toast appears only for a real tap, not when a caller forces the change
					// through comesFromParticularScreens.
					Toast.makeText(getActivity(), R.string.e911_service, Toast.LENGTH_SHORT).show();
				}

				switchPressed = false;
			}
		} else if (e911Status == 1 && connectivityLabel != null) {
			if (!this.identity.getDialerMinutesOn()) {
				if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
					ActivityCompat.requestPermissions(getActivity(), LocationPermissions.permissions, 1114);
					return;
				}
			}
		}

		// This second status-1 block requires a real tap, so calls relying only on
		// comesFromParticularScreens never reach the location check. With GPS off the flag follows
		// switchState, and with GPS on it flips from its current value. From the click handler
		// minutes are on and switchState is false, so both cases end on data.
		if (e911Status == 1 && connectivityLabel != null) {
			if ((this.identity.getDialerMinutesOn()) && (switchPressed)) {
				switchPressed = false;
				locationRequested = true;
				userInteracted = true;
				final LocationManager locationManager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				boolean gps_enabled = false;
				try {
					gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception ex) {
					// GPS state unknown, treated as disabled
				}
				if (!gps_enabled) {

					identity = loadSettings();
					if (switchState) {
						connectivityLabel.setText(getResources().getString(R.string.label_minutes));
						identity.setDialerMinutesOn(true);
					} else {
						connectivityLabel.setText(getResources().getString(R.string.label_data));
						identity.setDialerMinutesOn(false);
					}
					identity.updateById(identity.getRowId());

				} else {
					if (!this.identity.getDialerMinutesOn()) {
						connectivityLabel.setText(getResources().getString(R.string.label_minutes));
						identity.setDialerMinutesOn(true);
					} else {
						connectivityLabel.setText(getResources().getString(R.string.label_data));
						identity.setDialerMinutesOn(false);
					}
					identity.updateById(identity.getRowId());
				}

				// Location settings are checked after the flag is saved, whichever GPS branch ran.
				PermissionManager.initInstance(getActivity()).checkLocationSettings(getActivity(), getActivity());
			}
		}
	}

	/**
	 * Runs on the main thread, so the Handlers created here post to the main looper. For allDay
	 * events the alert built from subject and location is shown after a delay and dismissed by a
	 * separate post. Other events show the alert at once if the fragment still has an activity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAlertEvent(MeetingInfo meetInfo) {

		if (meetInfo.allDay) {
			SecureLog.infoRedacted(TAG, "Ongoing call with no network");
			/*
			 * Show the popup after 8 seconds and dismiss it 30 seconds later.
			 */
			final Handler showHandler = new Handler();
			showHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Actions to do after 8 seconds

					if (getActivity() != null) {
						SecureLog.infoRedacted(TAG, "showing the alert - Ongoing call with no network");
						AlertUtil.showTitledAlert(getActivity(), meetInfo.subject, meetInfo.location);
					}
				}
			}, 8000);
			// The dismissal is timed from the event, not from the show, so it fires 30 seconds
			// after the 8000 ms show. It runs whether or not the alert was actually shown.
			final Handler dismissHandler = new Handler();
			dismissHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Actions to do after 38 seconds
					SecureLog.info(TAG, "dismissing the popup after 30 seconds");

					AlertUtil.dismissAlert();

				}
			}, 38000);

		} else {
			SecureLog.infoRedacted(TAG, "Wifi or cellular network is not available." + "got an event");
			if (getActivity() != null) {
				AlertUtil.showTitledAlert(getActivity(), meetInfo.subject, meetInfo.location);
			}
		}
	}

	/**
	 * Posting with a 100 ms delay runs the refresh after onMAMResume has returned, and the refresh
	 * is skipped if the fragment has lost its activity by then. Both branches refresh with
	 * fromOnResume true; the condition only decides whether SharedConstants.enabled is cleared.
	 */
	@Override
	public void onMAMResume() {
		super.onMAMResume();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					if (MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()
							&& !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())
							&& SharedConstants.enabled) {
						refreshCallMechSwitch(true);
						SharedConstants.enabled = false;
					} else {
						refreshCallMechSwitch(true);
					}
				}
			}
		}, 100);
	}

	/**
	 * Re-derives the switch from the reloaded identity in three passes. First come the SMS-only
	 * views, then an E911 pass that sets label and alpha from the minutes flag when an activity is
	 * present. Finally, a wifi-only and call-mechanism pass can override both. The last two passes
	 * save the flag through updateById, and any exception, such as a missing view, is logged and
	 * ends the refresh.
	 */
	public void refreshCallMechSwitch(boolean fromOnResume) {
		try {
			identity = loadSettings();
			SecureLog.info(TAG, "setOutBoundCallsSwitchFunctionality called");

			if (MyIDsApplication.getMainConfig().getInitialConfig().isSmsOnlyClient()) {
				if (dialerMechLabel != null) {
					dialerMechLabel.setVisibility(View.GONE);
				}
				if (smsOnlySwitch != null) {
					smsOnlySwitch.setVisibility(View.VISIBLE);
					if (identity.getWifiOnly()) {
						smsOnlySwitchText.setText(getResources().getString(R.string.message_over_wifionly));
					} else {
						smsOnlySwitch.setVisibility(View.GONE);
					}
				}
			} else {
				if (smsOnlySwitch != null)
					smsOnlySwitch.setVisibility(View.GONE);
			}

			if (connectivityTagLayout == null || identity == null)
				return;

			SecureLog.info(TAG, "Call mechanism swtich status: " + identity.getDialerMinutesOn());

			if (connectivityTagLayout != null && identity != null && getActivity() != null) {
				if (MyIDsApplication.getMainConfig().getInitialConfig().isE911Support()) {

					SecureLog.info(TAG, "E911 status of Current Idnetity is: " + identity.getE911Status());

					int e911Status = identity.getE911Status();

					// With E911 status 0, a minutes flag that is off is turned on and saved; the
					// user email check does not change that outcome.
					if (!TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail()) &&
							e911Status == 0 &&
							!identity.getDialerMinutesOn()) {
						identity.setDialerMinutesOn(true);
						identity.updateById(identity.getRowId());
					} else if (e911Status == 0 &&
							!identity.getDialerMinutesOn()) {
						identity.setDialerMinutesOn(true);
						identity.updateById(identity.getRowId());
					}

					if (identity.getDialerMinutesOn()) {
						connectivityLabel.setText(getResources().getString(R.string.label_minutes));
						identity.setDialerMinutesOn(true);
						identity.updateById(identity.getRowId());
					} else {
						connectivityLabel.setText(getResources().getString(R.string.label_data));
						identity.setDialerMinutesOn(false);
						identity.updateById(identity.getRowId());
					}
					connectivityTagLayout.setAlpha(1.0f);
				} else {
					if (identity.getDialerMinutesOn()) {
						connectivityLabel.setText(getResources().getString(R.string.label_minutes));
						identity.setDialerMinutesOn(true);
						identity.updateById(identity.getRowId());
					} else {
						connectivityLabel.setText(getResources().getString(R.string.label_data));
						identity.setDialerMinutesOn(false);
						identity.updateById(identity.getRowId());
					}

					connectivityTagLayout.setAlpha(1f);
				}
			}

			hasOngoingCall = (com.sydera.myids.service.receivers.SipCallObserver.getCallCount() > 0 ? true
					: false);
			if (identity.getWifiOnly()) {
				SecureLog.info(TAG, "Wifi is only true");
				/* Dim the call mechanism switch */
				if (identity.getCallMechanismOut() == 0) {
					// With wifi-only set, call mechanism 0 clears wifi-only and forces minutes,
					// while any other value shows the wifi-only text; the label is dimmed to 0.5
					// either way.
					connectivityLabel.setText(getResources().getString(R.string.label_minutes));
					identity.setDialerMinutesOn(true);
					identity.setWifiOnly(false);
					identity.updateById(identity.getRowId());
					connectivityTagLayout.setAlpha(0.5f);
				} else {
					connectivityTagLayout.setAlpha(0.5f);
					connectivityLabel.setText(getResources().getString(R.string.dialer_show_wifi_only));
				}
			} else {
				SecureLog.info(TAG, "Wifi is only false");

				// For a mechanism value other than 2, or an active call, value 1 first opens the
				// E911 flow when status is 0 during a resume refresh, then forces data; value 0
				// forces minutes. Both are dimmed to 0.5, and the label leaves this branch enabled
				// whatever the value.
				if (identity.getCallMechanismOut() != 2 || hasOngoingCall) {
					SecureLog.info(TAG, "Disable Switch");
					if (identity.getCallMechanismOut() == 1) {
						if (identity.getE911Status() == 0
								&& fromOnResume) {
							SecureLog.info(TAG, "Go E911 T&C screen");
							handleE911Status(true, true);
						} else {
							connectivityTagLayout.setEnabled(false);
                            connectivityLabel.setText(getResources().getString(R.string.label_data));
                            identity.setDialerMinutesOn(false);
                            identity.updateById(identity.getRowId());
                        }
                        connectivityLabel.setText(getResources().getString(R.string.label_data));
                        identity.setDialerMinutesOn(false);
                        identity.updateById(identity.getRowId());
                        connectivityTagLayout.setAlpha(0.5f);
                    } else if (identity.getCallMechanismOut() == 0) {
                        connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                        identity.setDialerMinutesOn(true);
                        identity.updateById(identity.getRowId());
                        connectivityTagLayout.setAlpha(0.5f);
                    }
                    connectivityTagLayout.setEnabled(true);
                } else {
                    // With mechanism value 2 and no call, a data-only configuration with a stored
                    // user email locks the label on data, dimmed and disabled. Otherwise it is
                    // fully opaque, enabled and mirrors the stored flag.
                    if (connectivityTagLayout != null && identity != null) {
                        if (identity.getDialerMinutesOn()) {
                            connectivityTagLayout.setAlpha(1.0f);
                            connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                            identity.setDialerMinutesOn(true);
                            identity.updateById(identity.getRowId());
                        } else {
                            connectivityTagLayout.setAlpha(1.0f);
                            connectivityLabel.setText(getResources().getString(R.string.label_data));
                            identity.setDialerMinutesOn(false);
                            identity.updateById(identity.getRowId());
                        }
                        if (MyIDsApplication.getMainConfig().getInitialConfig().isDataOnly()
                                && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getUserEmail())) {
                            connectivityTagLayout.setAlpha(0.5f);
                            connectivityTagLayout.setEnabled(false);
                            connectivityLabel.setText(getResources().getString(R.string.label_data));
                            identity.setDialerMinutesOn(false);
                            identity.updateById(identity.getRowId());
                        } else {
                            connectivityTagLayout.setAlpha(1.0f);
                            connectivityTagLayout.setEnabled(true);
                            if (identity.getDialerMinutesOn()) {
                                connectivityLabel.setText(getResources().getString(R.string.label_minutes));
                                identity.setDialerMinutesOn(true);
                                identity.updateById(identity.getRowId());
                            } else {
                                connectivityLabel.setText(getResources().getString(R.string.label_data));
                                identity.setDialerMinutesOn(false);
                                identity.updateById(identity.getRowId());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "Exception  : " + e.getMessage());
        }
    }

}
