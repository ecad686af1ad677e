/*
 * Runs the contacts screen. It finds the child contact-list fragments in its layout and shows at
 * most one source's list, or an empty-state panel, based on the current identity's contact-source
 * code. It also passes search text down to those lists. Menu handling switches the identity's
 * contact source, starts the import, delete and sync flows, and toggles a favourites-only flag
 * kept in the shared initial config. EventBus handlers drive reloads, source changes, theme
 * updates and the import progress banner; they are registered in onMAMCreate and unregistered in
 * onMAMDestroy. bindChildFragments must run before any method that uses the child fragment fields,
 * and onPrepareOptionsMenu must run before any method that uses the cached menu.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.MasterContactFixUp;
import com.sydera.myids.service.actions.SwitchContactProviderAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.ImportContactsActivity;
import com.sydera.myids.ui.main.view.TabButtonsView;
import com.sydera.myids.ui.setting.SettingExchangeActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.setting.SettingTemplate;
import com.sydera.myids.ui.setting.SettingUtil;
import com.sydera.myids.ui.util.ContactFilter;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.ContactSyncHelper;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AppConfig2;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.TransparentScreenActivity;
import com.sydera.myids.util.ViewUtil;

import app.branding.AppConfig;
import app.log.SecureLog;
import app.ui.callbacks.Refreshable;
import app.ui.callbacks.ViewCallback;
import app.contacts.events.EventPoster;
import app.contacts.events.Point2;
import app.contacts.events.SyncState;
import app.contacts.events.DisplayName;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contacts.provider.ContactsSource;
import app.core.ContactEditor;

import java.lang.reflect.Field;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a ViewCallback and a Refreshable. bindChildFragments registers it as a listener on each
 * child list's TabButtonsFragment, so the callbacks at the bottom of the class come from those tab
 * buttons.
 */
public class ContactsFragment extends HomeFragment implements ViewCallback, Refreshable {
    private static final String TAG = "ContactsFragment";
    public static final int TAB_MOVIUS = 0;
    public static final int TAB_EXCHANGE = 1;
    public static final int TAB_NATIVE = 2;
    /**
     * Request code given to startActivityForResult when ImportContactsActivity is launched.
     * onMAMActivityResult handles results with this code itself and passes every other code to the
     * superclass.
     */
    private static final int IMPORT_REQUEST_CODE = 300;
    private View rootView;
    /**
     * The five child list fields are found by layout id in bindChildFragments and may be null if
     * the layout has no such fragment. applyFilter and reloadContacts use them directly, so
     * binding must happen first.
     */
    private ContactsBaseFragment moviusFragment;
    private ContactsBaseFragment exchangeFragment;
    private ContactsBaseFragment exchangeSearchFragment;
    private ContactsBaseFragment unselectedFragment;
    private ContactsBaseFragment nativeFragment;
    private LinearLayout tooltipLayout;
    private LinearLayout progressLayout;
    private FloatingActionButton addContactButton;
    private ProgressBar importProgressBar;
    private TextView progressText;
    private RelativeLayout callOverLayout;
    /**
     * Holds the clear-confirmation dialog built by showClearConfirmDialog.
     */
    private AlertDialog dialog;
    /**
     * Each slide call replaces this with a newly loaded animation, so it always refers to the most
     * recent banner animation.
     */
    private Animation slideAnimation;
    /**
     * These three items are fetched again on every onPrepareOptionsMenu, because that method
     * clears and re-inflates the menu. updateMenuVisibility needs them to be non-null.
     */
    private MenuItem callForwardMenuItem;
    private MenuItem dndMenuItem;
    private MenuItem e911MenuItem;
    /**
     * The last menu prepared in onPrepareOptionsMenu. switchContactSource calls findItem on it
     * without a null check, so it only works after the menu has been prepared once.
     */
    private Menu menu;
    private int sourceType;
    /**
     * Row id of the identity that was current when the children were last bound. onMAMResume
     * compares it with the current identity and rebinds when they differ.
     */
    private long lastIdentityId;
    /**
     * True while the search action view is expanded. The query listener filters only while this is
     * true, and each onPrepareOptionsMenu resets it to false.
     */
    private boolean isSearchExpanded;
    /**
     * The current query with single quotes doubled. updateSourceVisibility reads only whether it
     * is empty or non-empty.
     */
    private String filterText4 = "";
    /**
     * The previous raw (unescaped) query. applyFilter uses it to detect the step from an empty
     * query to a non-empty one.
     */
    private String lastFilterText = "";

    /**
     * Notified from onMenuItemActionExpand when search opens, but only if it is non-null.
     */
    private ContactFilter.SearchStartListener filterCallback = null;

    /**
     * @return Identity
     * Returns the current identity.
     */
    private Identity getIdentity() {
        return MyIDsApplication.getCurrentIdentity();
    }

    /**
     * @param activity
     * @param type
     * @return String
     * Called to return current page title
     */
    public static String getScreenTitle(Context activity, int type) {
        // Ignores type and returns the same title string for every value.
        return activity.getString(R.string.contacts_screen_title);
    }

    /**
     * Called to show tooltipview
     *
     * @param viewItemID provide view id shows specific view used tooltip
     */
    private void scheduleTooltip(final int viewItemID) {
        // The Runnable is posted to a Handler on the calling thread's Looper, so the tooltip
        // appears 150 ms later on that thread, after the menu click handler has returned.
        new Handler().postDelayed(() -> showTooltip(viewItemID), 150);
    }

    /**
     * @param tabIndex contact source code
     * @return int
     * Returns the contact count of the list for the given source.
     */
    private int getTabItemCount(int tabIndex) {
        // Maps 0 to moviusFragment, 1 to nativeFragment and 2 to exchangeFragment; any other value
        // returns 0 without touching a fragment (for example -1 gives 0). updateSourceVisibility
        // passes source codes here, so this mapping must use the same numbering as ContactsSource
        // codes. If the chosen field is null the call throws, and updateSourceVisibility catches
        // that.
        ContactsBaseFragment fragment;
        switch (tabIndex) {
            case 0: {
                fragment = moviusFragment;
                break;
            }
            case 1: {
                fragment = nativeFragment;
                break;
            }
            case 2: {
                fragment = exchangeFragment;
                break;
            }
            default:
                return 0;
        }
        return fragment.getItemCount();
    }

    /**
     * @param source   provide [Contactsource] such as Movius, Native, Exchange
     * @param tabIndex provide selected [tabindex]
     */
    private void updateTooltipVisibility(ContactsSource source, int tabIndex) {
        // Only the ContactsSource.Movius case changes the tooltip: it is shown when tabIndex is 0
        // and hidden otherwise. Every other source leaves the tooltip's visibility as it was.
        switch (source) {
            case Movius: {
                tooltipLayout.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
            }
            break;
            case Native:
            case Exchange:
            case Unknown:
            default: {
            }
            break;
        }
    }

    /**
     * Called to show tooltipview
     *
     * @param item provide view id shows specific view used tooltip
     */
    private void showTooltip(int item) {
        // Picks the anchor view in the activity and the message by menu item id, then shows the
        // tooltip below the anchor. Ids other than the three menu items return without showing
        // anything.
        View toolTipView;
        CharSequence message;
        switch (item) {
            case R.id.call_forward:
                toolTipView = getActivity().findViewById(R.id.call_forward);
                // The identity's forwarded number is normalized by PhoneUtil and inserted into the
                // format string, and the result is rendered as HTML text by DeviceUtil.fromHtml.
                message = DeviceUtil.fromHtml(String.format(getActivity().getResources()
                        .getString(R.string.tooltip_call_fwd_msg), PhoneUtil
                        .normalizeNumber(getIdentity().getForwardedNumber())));
                break;
            case R.id.dnd_enabled:
                toolTipView = getActivity().findViewById(R.id.dnd_enabled);
                message = DeviceUtil.fromHtml(String.format(getResources()
                        .getString(R.string.tooltip_dnd_msg)));
                break;
            case R.id.e911_24hours_enabled:
                toolTipView = getActivity().findViewById(R.id.e911_24hours_enabled);
                message = getResources().getString(R.string.e911_24hrs_msg);
                break;
            default:
                return;
        }
        DeviceUtil.showTooltip(toolTipView, Gravity.BOTTOM, message, getActivity());
    }

    /**
     * Attaches an empty arguments Bundle. onMAMPause writes the filter into getArguments() without
     * a null check, so instances need to be created here.
     */
    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records the current identity's row id, looks up the five children through the child fragment
     * manager, sets which list is visible, and registers this fragment with each child's tab
     * buttons. Called from onMAMViewCreated and again from onMAMResume when the identity changes.
     */
    private void bindChildFragments() {
        SecureLog.info(TAG, "onViewCreated function");
        // Storing the row id here is what lets onMAMResume detect a later identity switch.
        lastIdentityId = getIdentity().getRowId();
        moviusFragment = (ContactsBaseFragment) getChildFragmentManager().findFragmentById(R.id.movius_contact_layout);
        exchangeFragment = (ContactsBaseFragment) getChildFragmentManager().findFragmentById(R.id.exchange_contact_layout);
        exchangeSearchFragment = (ContactsBaseFragment) getChildFragmentManager().findFragmentById(R.id.exchange_search_contact_layout);
        unselectedFragment = (ContactsBaseFragment) getChildFragmentManager().findFragmentById(R.id.unselected_contact_layout);
        nativeFragment = (ContactsBaseFragment) getChildFragmentManager().findFragmentById(R.id.native_contact_layout);
        // Called only after all five fields are assigned, because updateSourceVisibility reads
        // item counts through getTabItemCount.
        updateSourceVisibility(getIdentity().getContactsUseNative());
        if (moviusFragment != null) {
            final TabButtonsFragment movius = moviusFragment.getTabButtons();
            if (movius != null) {
                movius.addListener(this);
            }
        }
        if (exchangeFragment != null) {
            final TabButtonsFragment exchange = exchangeFragment.getTabButtons();
            if (exchange != null) {
                exchange.addListener(this);
            }
        }
        if (nativeFragment != null) {
            final TabButtonsFragment localContacts = nativeFragment.getTabButtons();
            if (localContacts != null) {
                localContacts.addListener(this);
            }
        }
        if (unselectedFragment != null) {
            final TabButtonsFragment unSelected = unselectedFragment.getTabButtons();
            if (unSelected != null) {
                unSelected.addListener(this);
            }
        }
    }

    /**
     * Both callbacks return true, so the action view always expands or collapses as requested.
     */
    private void setSearchExpandListener(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearchExpanded = false;
                // Collapsing the search clears the filter, so the lists go back to showing every
                // contact.
                applyFilter("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearchExpanded = true;
                if (filterCallback != null) {
                    filterCallback.onSearchStarted();
                }
                return true;
            }
        });
    }

    /**
     * Finds the search text field by an id from the emmsdk resources and gives its text and hint
     * the theme's text colour. On API 21 and later it writes TextView's private mCursorDrawableRes
     * field through reflection; the second set leaves R.drawable.cursor in that field. If the
     * field is missing, the exception is swallowed and the default cursor stays.
     */
    private void styleSearchCursor(SearchView searchView) {
        EditText searchText = (EditText) searchView.findViewById(com.sydera.emmsdk.R.id.search_src_text);
        if (searchText != null) {
            searchText.setCursorVisible(true);
            int color = ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
            searchText.setHintTextColor(color);
            searchText.setTextColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Field cursorCacheField = TextView.class.getDeclaredField("mCursorDrawableRes");
                    if (cursorCacheField != null) {
                        cursorCacheField.setAccessible(true);
                        cursorCacheField.set(searchText, ThemeUtils.getTextColor(getActivity(), getActivity().getTheme()));
                        cursorCacheField.set(searchText, R.drawable.cursor);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Has no body; onMAMViewCreated calls it after bindChildFragments.
     */
    private void setUpViews() {
    }

    /**
     * Hides the call-over/add-contact area only when the current source is Native and the app is
     * not MAM-enrolled; every other case shows it. It does nothing until onMAMCreateView has set
     * callOverLayout.
     */
    private void updateCallOverVisibility() {
        if (callOverLayout != null) {
            int i = MyIDsApplication.getContactsUseCurrent();
            if (i == ContactsSource.Native.getCode() && !(FlavorUtils.isMamEnrolled(MyIDsApplication.getContext()))) {
                callOverLayout.setVisibility(View.GONE);
            } else {
                callOverLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With isQuick the duration is 0, so the banner appears at once; onMAMResume uses this while a
     * sync is already in progress. The banner becomes VISIBLE in onAnimationStart only when the
     * identity does not use Exchange modern auth, so for such identities the animation runs on a
     * view whose visibility it does not change.
     */
    private void slideDownProgress(boolean isQuick) {
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        if (isQuick) {
            slideAnimation.setDuration(0);
        }
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Identity identity = MyIDsApplication.getCurrentIdentity();
                if (!identity.getExchangeModernAuth()) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        progressLayout.startAnimation(slideAnimation);
    }

    /**
     * The banner is set to GONE only in onAnimationEnd, so it stays laid out while it slides away.
     */
    private void slideUpProgress() {
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        progressLayout.startAnimation(slideAnimation);
    }

    /**
     * Handles three kinds of source name. Native or ContactsSource.Movius persists the source code
     * and starts the provider switch. Exchange goes down a device-specific or auth-specific path.
     * Any other name only shows an error toast, and only when showToast is true. It calls
     * menu.findItem, so onPrepareOptionsMenu must have stored the menu first.
     */
    private void switchContactSource(String contactSourceName, boolean showToast) {
        int msgRes = 0;
        // Turns off the favourites-only view and resets the menu title, so the new source opens
        // with all contacts and the title matches.
        MyIDsApplication.getMainConfig().getInitialConfig().setViewFavourate(false);
        MenuItem allContacts = menu.findItem(R.id.menu_fav_contacts);
        if (allContacts != null) {
            allContacts.setTitle(R.string.fav_contacts);
        }
        // Picks the toast text: the Native message for Native; otherwise one of two local-contacts
        // messages, chosen by isBlackBerryDevice().
        if (contactSourceName.equals(ContactsSource.Native.getName()) || contactSourceName.equals(ContactsSource.Movius.getName())) {
            if (contactSourceName.equals(ContactsSource.Native.getName())) {
                msgRes = R.string.use_native_contacts;
            } else {
                if (DeviceUtil.isBlackBerryDevice()) {
                    msgRes = R.string.using_local_contacts;
                } else {
                    msgRes = R.string.settings_local_contacts;
                }
            }
            ContactsSource contactsSource = ContactsSource.fromName(contactSourceName);
            // Persists the source code as the IdentityContactsUseGroup setting, then asks
            // SwitchContactProviderAction to switch providers for this identity's row id.
            SettingPersist.putIdentitySetting(SettingItem.IdentityContactsUseGroup, getIdentity(), String.valueOf(contactsSource.getCode()));
            SwitchContactProviderAction.startSwitchContactProvider(String.valueOf(getIdentity().getRowId()), contactsSource);
            if (contactSourceName.equals(ContactsSource.Native.getName())) {
                // For Native only, this recomputes the call-over area, clears the stored Exchange
                // data and refreshes the list for the new source.
                updateCallOverVisibility();
                getIdentity().clearExchangeData();
                reloadContacts();
            }
            if (showToast) {
                Toast.makeText(getActivity(), msgRes, Toast.LENGTH_SHORT).show();
            }
        } else if (contactSourceName.equals(ContactsSource.Exchange.getName())) {
            // On isBlackBerryDevice() devices this path acts only when emmSdkEnabled is set and no
            // Exchange user is stored; with a stored user it just logs.
            if (DeviceUtil.isBlackBerryDevice()) {
                if (AppConfig2.emmSdkEnabled) {
                    if (TextUtils.isEmpty(getIdentity().getExchangeUser())) {
                        SecureLog.debug(TAG, "Syncing contact after onboarding from Contact screen...");
                        MyIDsApplication.setVvmActive(false);
                        // Loads a separate Identity by row id and writes the Exchange source code
                        // only when loadById returns true. The ContactEditor is then built from
                        // that reloaded object.
                        Identity identity = new Identity();
                        boolean isOnboarding = identity.loadById(getIdentity().getRowId());
                        if (isOnboarding) {
                            identity.setContactsUseNative(ContactsSource.Exchange.getCode());
                            identity.updateById(getIdentity().getRowId());
                        }
                        ContactEditor contactEditor = new ContactEditor(getActivity(), identity, 1);
                        contactEditor.dismiss();
                    } else {
                        SecureLog.debug(TAG, "GoodEmmSdkProxy not authorized");
                    }
                }
            } else if (!MyIDsApplication.getMainConfig().getInitialConfig().isModernAuthEnabled()) {
                // When modern auth is off, this sets the source on the in-memory identity,
                // persists it and starts the provider switch before it checks credentials.
                ContactsSource contactsSource = ContactsSource.fromName(contactSourceName);
                getIdentity().setContactsUseNative(contactsSource.getCode());
                SettingPersist.putIdentitySetting(SettingItem.IdentityContactsUseGroup, getIdentity(), String.valueOf(contactsSource.getCode()));
                SwitchContactProviderAction.startSwitchContactProvider(String.valueOf(getIdentity().getRowId()), contactsSource);
                // The branch is empty when user, password and server URL are all stored. If any of
                // them is empty, the Exchange credentials settings screen is opened instead.
                if (!TextUtils.isEmpty(getIdentity().getExchangeUser()) && !TextUtils.isEmpty(getIdentity().getExchangePassword()) && !TextUtils.isEmpty(getIdentity().getExchangeServerUrl())) {
                    // Exchange credentials are already stored
                } else {
                    Log.i(TAG, "startSettingActivity( caller " + getActivity().getLocalClassName() + ", val " + String.valueOf(getIdentity().getRowId()) + " )");
                    SettingTemplate id = SettingTemplate.IdentityExchangeCredentials;
                    String title = SettingUtil.getTitle(id);
                    Log.i(TAG, "Setting screen title, resource id: " + id);
                    Integer titleResourceID = SettingUtil.getTitleResId(id);
                    // The intent is created for TransparentScreenActivity, but setClass then
                    // retargets it to SettingExchangeActivity, which is what actually starts. The
                    // extras carry the template id, the title, its resource id and the identity
                    // row id.
                    Intent intent = new Intent(getActivity(), TransparentScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TemplateId", id);
                    intent.putExtra("Title", title);
                    intent.putExtra("titleResourceID", titleResourceID);
                    intent.setClass(getActivity(), SettingExchangeActivity.class);
                    intent.putExtra("IdentityId", getIdentity().getRowId());
                    getActivity().startActivity(intent);
                }
            } else {
                // With modern auth enabled, a network connection is required: offline, only a
                // toast appears and no setting is written. Online, the setting is persisted and
                // the Exchange sync is started.
                if (ConnectivityReceiver.isConnected(getContext())) {
                    ContactsSource contactsSource = ContactsSource.fromName(contactSourceName);
                    SettingPersist.putIdentitySetting(SettingItem.IdentityContactsUseGroup, getIdentity(), String.valueOf(contactsSource.getCode()));
                    FlavorUtils.startExchangeSync(Boolean.TRUE);
                } else {
                    Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                }
            }
        } else if (showToast) {
            Toast.makeText(getActivity(), R.string.invalid_contact_source, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void applyFilter(String queryString) {
        super.applyFilter(queryString);
        // filterText4 is assigned before the null check below, so a null query leaves it null. In
        // that case updateSourceVisibility treats it as neither empty nor non-empty, and the
        // empty-state panel is not shown.
        filterText4 = queryString;
        if (queryString == null) {
            queryString = "";
        }
        SecureLog.debug(TAG, "onFilterResults(" + queryString + ")");
        // Escape single quotes for the contact queries
        if (filterText4 != null && filterText4.length() > 0) {
            // Doubles single quotes for the contact queries. For example, the query O'Neil becomes
            // O''Neil in filterText4, while queryString keeps the raw text.
            filterText4 = filterText4.replace("'", "''");
        }
        boolean isExchange = MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode();
        // Reacts only to the step from an empty previous query to a non-empty one. With
        // lastFilterText "" and query "a", all four lists get onTabSelected("a"). Typing "ab" next
        // skips this block, because lastFilterText is then "a". Clearing back to "" takes the else
        // branch and restores the call-over area.
        if (lastFilterText != null && lastFilterText.length() == 0 && filterText4 != null && filterText4.length() > 0) {
            moviusFragment.onTabSelected(filterText4);
            exchangeFragment.onTabSelected(filterText4);
            exchangeSearchFragment.onTabSelected(filterText4);
            nativeFragment.onTabSelected(filterText4);
            if (isExchange) {
                callOverLayout.setVisibility(View.GONE);
            }
        } else if (queryString != null && queryString.length() == 0) {
            updateCallOverVisibility();
        }
        // Saves the raw, unescaped query, so the next call compares against what the user typed.
        if (lastFilterText != null && !lastFilterText.equals(queryString)) {
            lastFilterText = queryString;
        }
        // Passes the escaped query to the lists of the identity's current source; an Unknown
        // source leaves every list unchanged.
        switch (ContactsSource.fromCode(getIdentity().getContactsUseNative())) {
            case Movius:
                moviusFragment.onTabTitleChanged(filterText4);
                break;
            case Exchange:
                exchangeFragment.onTabTitleChanged(filterText4);
                exchangeSearchFragment.onTabTitleChanged(filterText4);
                if (rootView != null) {
                    // These direct visibility changes are followed by updateSourceVisibility
                    // below, which hides every list and sets the layouts again, so the final state
                    // comes from that call.
                    rootView.findViewById(R.id.exchange_search_contact_layout).setVisibility(!TextUtils.isEmpty(queryString)
                            ? View.VISIBLE : View.GONE);
                    rootView.findViewById(R.id.exchange_section_layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.exchange_contact_layout).setVisibility(View.VISIBLE);
                }
                break;
            case Native:
                nativeFragment.onTabTitleChanged(filterText4);
                break;
            case Unknown:
            default:
                break;
        }
        updateSourceVisibility(getIdentity().getContactsUseNative());
    }

    @Override
    public void onFilterCleared() {
        super.onFilterCleared();
    }

    /**
     * Re-applies the theme colors to the add contact button.
     */
    public void refreshAddButton() {
        // Applies the dialer colour first. When the configured string is non-empty, it is parsed
        // as a colour and used to tint the button background; when it is empty, the dark
        // add-contact icon is set. If parsing fails, the exception is swallowed and the dialer
        // colour remains.
        if (addContactButton != null) {
            ViewUtil.applyDialerColor(addContactButton);
            String color = AppConfig.getCredentials().getPackageName();
            try {
                if (!TextUtils.isEmpty(color)) {
                    int addContactColor = Color.parseColor(color);
                    addContactButton.setBackgroundTintList(ColorStateList.valueOf(addContactColor));
                }
                if (TextUtils.isEmpty(color)) {
                    addContactButton.setImageResource(R.drawable.add_contact_dark);
                } else {
                    int addContactColor = Color.parseColor(color);
                    addContactButton.setBackgroundTintList(ColorStateList.valueOf(addContactColor));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null until onMAMCreateView has run.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Ignores the container and recomputes visibility from the identity's stored source code.
     */
    public void onSourceRefresh(ContentContainer c) {
        updateSourceVisibility(getIdentity().getContactsUseNative());
    }

    /**
     * Toggles the favorites-only filter and reloads the contacts.
     */
    public void toggleFavoriteFilter() {
        // Flips the favourites-only flag in the shared initial config and reloads the current
        // list. The menu title only follows the new state at the next prepareMenuItems call.
        boolean fav = !MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate();
        MyIDsApplication.getMainConfig().getInitialConfig().setViewFavourate(fav);
        SecureLog.trace(TAG, "onViewMissedCallsChange() - checked: " + fav);
        reloadContacts();
    }

    /**
     * Returns early for a null menu, which can happen when onSourceChange arrives before any menu
     * was prepared. It then sets the visibility, enabled state and titles of the contact menu
     * items for the current config and identity.
     */
    public void prepareMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }
        if (MyIDsApplication.isOverlayShown()) {
            // The overlay flag is cleared before acting on it, so the Exchange clear and the
            // confirmation dialog happen once each time the flag is set.
            MyIDsApplication.setOverlayShown(false);
            clearExchangeContacts();
            showClearConfirmDialog();
        }
        MenuItem importButton = menu.findItem(R.id.menu_import_contacts);
        MenuItem syncButton = menu.findItem(R.id.menu_sync_contacts);
        MenuItem deleteButton = menu.findItem(R.id.menu_delete_contacts);
        MenuItem addButton = menu.findItem(R.id.menu_add_contacts);
        MenuItem nativeButton = menu.findItem(R.id.menu_use_native);
        MenuItem exchangeButton = menu.findItem(R.id.menu_use_exchange);
        MenuItem allContacts = menu.findItem(R.id.menu_fav_contacts);
        if (importButton != null) {
            // Import is hidden for managed configs or when modern auth is enabled. Otherwise the
            // check near the end of this method decides visibility.
            if (MyIDsApplication.getMainConfig().getInitialConfig().isManaged() || MyIDsApplication.getMainConfig().getInitialConfig().isModernAuthEnabled()) {
                importButton.setVisible(false);
            } else {
                importButton.setVisible(true);
            }
        }
        if (syncButton != null) {
            syncButton.setVisible(true);
        }
        if (deleteButton != null) {
            deleteButton.setVisible(true);
        }
        if (addButton != null) {
            addButton.setVisible(true);
            int contactsUseCurrent = MyIDsApplication.getContactsUseCurrent();
            // The add item is disabled, not hidden, for Native without MAM enrollment. It is never
            // re-enabled here; it starts enabled again only when onPrepareOptionsMenu re-inflates
            // the menu.
            if (contactsUseCurrent == ContactsSource.Native.getCode() && !FlavorUtils.isMamEnrolled(MyIDsApplication.getContext())) {
                addButton.setEnabled(false);
            }
        }
        if (nativeButton != null) {
            nativeButton.setVisible(true);
        }
        if (exchangeButton != null) {
            exchangeButton.setVisible(true);
        }
        if (allContacts != null) {
            allContacts.setVisible(true);
        }
        try {
            boolean bool = MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate();
            // The favourites item shows the action the user can switch to: "all contacts" while
            // favourites-only is on, and "favourites" otherwise.
            if (bool) {
                if (allContacts != null) {
                    allContacts.setTitle(R.string.all_contacts);
                }
            } else if (allContacts != null) {
                allContacts.setTitle(R.string.fav_contacts);
            }
        } catch (Exception e) {
            SecureLog.debug(TAG, "prepareOptionsMenu() - Exception : " + e.getMessage());
        }
        if (importButton != null) {
            // Overrides the earlier setVisible(true): for unmanaged configs without modern auth,
            // import visibility follows the identity's allow-import flag.
            if (!(MyIDsApplication.getMainConfig().getInitialConfig().isManaged() || MyIDsApplication.getMainConfig().getInitialConfig().isModernAuthEnabled())) {
                importButton.setVisible(getIdentity().getContactsAllowImportNative());
            }
        }
    }

    /**
     * Pushes locally added contacts that are not yet queued.
     */
    void loadLocallyAddedContacts() {
        // Runs on every resume. It logs the accounts, then reads the contacts cursor row by row.
        // Each row whose out_queued value is non-empty and not "1" triggers the one-time push
        // alert and, when online, a sync prompt for that contact. For example, "0" prompts, while
        // "1", "" or null are skipped. When offline, a toast is shown for each such row.
        List<?> list = FlavorUtils.getAllAccounts();
        if (list != null) {
            SecureLog.info(TAG, "ContactDataForLocallyAdded = " + list.toString());
        }
        Cursor cursor = FlavorUtils.queryContacts(getActivity());
        // DatabaseUtils.dumpCursorToString walks the cursor. The loop below starts with
        // moveToFirst, so the cursor's position after dumping does not affect it.
        DatabaseUtils.dumpCursorToString(cursor);
        SecureLog.info(TAG, "ContactDataForLocallyAdded = " + DatabaseUtils.dumpCursorToString(cursor));
        try {
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // If the cursor lacks either column, getColumnIndex returns -1 and getString
                    // throws. A non-numeric contact id makes Long.parseLong throw. In both cases
                    // the finally block still closes the cursor, and onMAMResume catches the
                    // exception.
                    String contactId = cursor.getString(cursor.getColumnIndex("contact"));
                    String isInQueue = cursor.getString(cursor.getColumnIndex("out_queued"));
                    SecureLog.info(TAG, "ContactDataForLocallyAdded = isInQueue =  " + isInQueue);
                    GenericContact contact = FlavorUtils.getContactById(Long.parseLong(contactId));
                    if (!TextUtils.isEmpty(isInQueue) && !isInQueue.equalsIgnoreCase("1")) {
                        ensureLocalContactPush();
                        if (ConnectivityReceiver.isConnected(getContext())) {
                            // Before the prompt, the contact is marked visible and its group id is
                            // set to its own contact id.
                            contact.setVisible(true);
                            contact.setGroupId(contact.getContactId());
                            FlavorUtils.showSyncPrompt(getActivity(), contact);
                        } else {
                            Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        } finally {
            // The cursor is closed on every path, including exceptions thrown in the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void openAddContact() {
        ContactsUtil.startContactNewTask(getActivity(), 0L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotThemeChange(DisplayName event) {
        View view = getView();
        SecureLog.verbose(TAG, "gotThemeChange Contact group frag");
        int iconRes = R.drawable.add_contact_dark;
        if (view != null) {
            ViewUtil.applyDialerColor(view.findViewById(R.id.btContactsImport));
            String color = AppConfig.getCredentials().getPackageName();
            if (TextUtils.isEmpty(color)) {
                addContactButton.setImageResource(R.drawable.add_contact_dark);
            } else {
                int addContactColor = Color.parseColor(color);
                addContactButton.setBackgroundTintList(ColorStateList.valueOf(addContactColor));
            }
            ViewUtil.applyActionBarColor(view.findViewById(R.id.tooltip_layout));
        }
        if (ThemeUtils.isDarkTheme()) {
            iconRes = R.drawable.add_contact_light;
        }
        addContactButton.setImageResource(iconRes);
        // Invalidating the options menu triggers onPrepareOptionsMenu, which re-inflates the menu
        // with the theme's search icon.
        getActivity().invalidateOptionsMenu();
    }

    public void reloadContacts() {
        // Reads the identity's source code, caches it in sourceType, and refreshes only the
        // matching child. For example, code 2 refreshes exchangeFragment, and an unlisted code
        // refreshes nothing.
        sourceType = getIdentity().getContactsUseNative();
        SecureLog.verbose(TAG, "reloading contacts: " + sourceType);
        // -1 unselected, 0 Movius, 1 native, 2 Exchange
        switch (sourceType) {
            case 0:
                moviusFragment.onRefresh();
                break;
            case 1:
                nativeFragment.onRefresh();
                break;
            case 2:
                exchangeFragment.onRefresh();
                break;
            case -1:
                unselectedFragment.onRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * @param visible marked visibility for contacts menu icon (dnd, callforward,e911)
     */
    void updateMenuVisibility(boolean visible) {
        if (visible) {
            if (MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()) {
                e911MenuItem.setVisible(true);
                callForwardMenuItem.setVisible(false);
                dndMenuItem.setVisible(false);
            } else {
                if (MyIDsApplication.getCurrentIdentity().getDoNotDisturb()) {
                    callForwardMenuItem.setVisible(false);
                    dndMenuItem.setVisible(true);
                } else {
                    if (getIdentity().getForwardedNumber() != null) {
                        callForwardMenuItem.setVisible(true);
                    } else {
                        callForwardMenuItem.setVisible(false);
                    }
                    dndMenuItem.setVisible(false);
                }
                e911MenuItem.setVisible(false);
            }
        } else {
            callForwardMenuItem.setVisible(false);
            dndMenuItem.setVisible(false);
            e911MenuItem.setVisible(false);
        }
    }

    void ensureLocalContactPush() {
        // The shown flag is kept in the initial config, so the local-contact push alert appears
        // only once, however many rows loadLocallyAddedContacts matches.
        if (!MyIDsApplication.getMainConfig().getInitialConfig().isLocalContactPushShown()) {
            AlertUtil.showAlert(getActivity(), getString(R.string.local_contact_push_bems));
            MyIDsApplication.getMainConfig().getInitialConfig().setLocalContactPushShown(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImportProgress(SyncState sp) {
        SecureLog.trace(TAG, sp.nextSync + " of " + sp.lastSync + " records imported.");
        // Events for any identity other than the active one are ignored.
        if (sp.retryAt != MyIDsApplication.getActiveIdentityId()) {
            return;
        }
        // Shows the banner for an ongoing event (sp.enabled false) if it is not already visible,
        // except for Exchange modern-auth identities.
        if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE && !sp.enabled) {
            if (!MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()) {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
        importProgressBar.setMax((int) sp.lastSync);
        importProgressBar.setProgress((int) sp.nextSync);
        // With sp.enabled true, the code treats the run as finished. It shows the completed text,
        // clears the updating and syncing flags for that identity, and slides the banner away. It
        // reloads the list only when sp.failed is also true.
        if (sp.enabled) {
            SecureLog.trace(TAG, "Import complete");
            progressText.setText(R.string.import_contacts_completed);
            MyIDsApplication.getSettingsStore().setUpdating(sp.retryAt, false);
            MyIDsApplication.getSettingsStore().setSyncing(sp.retryAt, false);
            slideUpProgress();
            if (sp.failed) {
                reloadContacts();
            }
        } else if (MyIDsApplication.getSettingsStore().isSyncing(sp.retryAt)) {
            progressText.setText(R.string.syncing_contacts);
        } else {
            progressText.setText(R.string.importing_contacts);
        }
        // A non-empty sp.token replaces whatever progress text was set above.
        if (!TextUtils.isEmpty(sp.token)) {
            progressText.setText(sp.token);
        }
    }

    @Override
    public void onMAMActivityCreated(Bundle savedInstanceState) {
        // Clears any filter and turns on the options menu once the host activity exists.
        super.onMAMActivityCreated(savedInstanceState);
        onFilterCleared();
        setHasOptionsMenu(true);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMPORT_REQUEST_CODE) {
            if (resultCode > 0) {
                importProgressBar.setProgress(0);
                importProgressBar.setMax(resultCode);
                tooltipLayout.setVisibility(View.GONE);
                Identity identity = MyIDsApplication.getCurrentIdentity();
                if (!identity.getExchangeModernAuth()) {
                    progressLayout.setVisibility(View.VISIBLE);
                    slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    progressLayout.startAnimation(slideAnimation);
                }
            } else {
                progressLayout.setVisibility(View.GONE);
            }
        } else {
            super.onMAMActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(TAG, "onCreate()");
        // Registering in onMAMCreate rather than when the view is created means events can arrive
        // while no view exists. onSourceChange and updateSourceVisibility check rootView for that
        // reason.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SecureLog.verbose(TAG, "onCreateView()");
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        tooltipLayout = (LinearLayout) rootView.findViewById(R.id.layout_tooltip);
        ViewUtil.applyActionBarColor((LinearLayout) rootView.findViewById(R.id.tooltip_layout));
        TextView tvTooltip = (TextView) rootView.findViewById(R.id.tvButtonTooltip);
        if (tvTooltip != null) {
            tvTooltip.setText(R.string.empty_contacts_button_tooltip);
            tvTooltip.setTextColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);
        }
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
        // The banner starts hidden and is shown only by the import result, import progress events
        // or a sync found on resume.
        progressLayout.setVisibility(View.GONE);
        importProgressBar = (ProgressBar) rootView.findViewById(R.id.pbImport);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        callOverLayout = (RelativeLayout) rootView.findViewById(R.id.callOverAndAddContactLayout);
        updateCallOverVisibility();
        // Setup the add contact button
        addContactButton = (FloatingActionButton) rootView.findViewById(R.id.btContactsImport);
        ViewUtil.applyDialerColor(addContactButton);
        // An empty configured colour string selects the dark icon. Otherwise the string is parsed
        // as a colour for the background tint, and a parse failure is logged.
        String addColor = AppConfig.getCredentials().getPackageName();
        try {
            if (TextUtils.isEmpty(addColor)) {
                addContactButton.setImageResource(R.drawable.add_message_dark);
            } else {
                int addMessageColor = Color.parseColor(addColor);
                addContactButton.setBackgroundTintList(ColorStateList.valueOf(addMessageColor));
            }
        } catch (Exception addMessageEx) {
            SecureLog.error(TAG, "Add contact Layout exception : " + addMessageEx.getMessage());
        }
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddContact();
            }
        });
        ViewUtil.applyActionBarColor(rootView.findViewById(R.id.tooltip_layout));
        sourceType = getIdentity().getContactsUseNative();
        rootView.findViewById(R.id.unselected_contact_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_no_contacts_found).setVisibility(View.GONE);
        rootView.findViewById(R.id.movius_contact_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.native_contact_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.exchange_section_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.exchange_contact_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.exchange_search_contact_layout).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Unregisters in the mirror callback of onMAMCreate, so no event reaches a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        String filter = currentFilter();
        if (TextUtils.isEmpty(filter)) {
            Bundle args = getArguments();
            String oldFilter = args.getString("filter");
            if (!TextUtils.isEmpty(oldFilter)) {
                filter = oldFilter;
            }
        }
        getArguments().putString("filter", filter);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        try {
            updateCallOverVisibility();
            SecureLog.info(TAG, "onResume()" +  lastIdentityId + "...." + getIdentity().getRowId());
            // A different identity since the last bind means the lists and listeners are bound
            // again for the new identity.
            if (lastIdentityId != getIdentity().getRowId()) {
                bindChildFragments();
            }
            // Not updating hides the banner. Updating and syncing slides it in immediately, except
            // for Exchange modern-auth identities. Updating without syncing leaves the banner as
            // it was.
            if (!MyIDsApplication.getSettingsStore().isUpdating(MyIDsApplication.getActiveIdentityId())) {
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                }
            } else {
                if (MyIDsApplication.getSettingsStore().isSyncing(MyIDsApplication.getActiveIdentityId())) {
                    Identity identity = MyIDsApplication.getCurrentIdentity();
                    if (!identity.getExchangeModernAuth()) {
                        progressLayout.setVisibility(View.VISIBLE);
                        slideDownProgress(true);
                    }
                }
            }
            getActivity().invalidateOptionsMenu();
            // When the settings screen reports a modern-auth account, the flag is written to the
            // identity row if it is not already set.
            if (SettingExchangeActivity.isModernAuthAccount()) {
                Identity identity = MyIDsApplication.getCurrentIdentity();
                if (!identity.getExchangeModernAuth()) {
                    identity.setExchangeModernAuth(true);
                    identity.updateById(identity.getRowId());
                }
                identity.close();
            }
            long identityId = MyIDsApplication.getActiveIdentityId();
            int sourceNative = getIdentity().getContactsUseNative();
            // MasterContactFixUp starts only for the Native source, and only while no update or
            // contact sync is running for the active identity.
            if (sourceNative == ContactsSource.Native.getCode() && !MyIDsApplication.getSettingsStore().isUpdating(identityId) && !MyIDsApplication.getSettingsStore().isContactSyncRunning(identityId)) {
                MasterContactFixUp.getInstance().start(getActivity());
            }
            loadLocallyAddedContacts();
        } catch (Exception exResume) {
            SecureLog.error(TAG, "OnResume Exception : "+exResume.getMessage());
        }
    }

    @Override
    public void onMAMViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onMAMViewCreated(view, savedInstanceState);
        SecureLog.info(TAG, "onViewCreated()");
        bindChildFragments();
        setUpViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SecureLog.info(TAG, "onOptionsItemSelected() - itemID: " + item.getItemId());
        try {
            switch (item.getItemId()) {
                case R.id.call_forward:
                case R.id.dnd_enabled:
                case R.id.e911_24hours_enabled:
                    scheduleTooltip(item.getItemId());
                    return true;
                case R.id.menu_fav_contacts: {
                    toggleFavoriteFilter();
                }
                return true;
                case R.id.menu_use_native: {
                    switchContactSource(ContactsSource.Native.getName(), true);
                }
                return true;
                case R.id.menu_use_exchange: {
                    switchContactSource(ContactsSource.Exchange.getName(), true);
                }
                return true;
                case R.id.menu_import_contacts: {
                    if (MyIDsApplication.getSettingsStore().isUpdating(MyIDsApplication.getActiveIdentityId())) {
                        Toast.makeText(getActivity(), R.string.updating_contacts_please_wait, Toast.LENGTH_LONG).show();
                    } else {
                        // Import is only run for the ContactsSource.Movius source, so the identity
                        // is switched to it first when needed, and the import activity then starts
                        // for a result.
                        if (getIdentity().getContactsUseNative() != ContactsSource.Movius.getCode()) {
                            switchContactSource(ContactsSource.Movius.getName(), true);
                        }
                        Intent intent = new Intent(getActivity(), ImportContactsActivity.class);
                        startActivityForResult(intent, IMPORT_REQUEST_CODE);
                    }
                }
                return true;
                case R.id.menu_delete_contacts: {
                    if (MyIDsApplication.getSettingsStore().isUpdating(MyIDsApplication.getActiveIdentityId())) {
                        Toast.makeText(getActivity(), R.string.updating_contacts_please_wait, Toast.LENGTH_LONG).show();
                    } else {
                        ContactSyncHelper.openSwapFragment(getActivity(), MyIDsApplication.getActiveIdentityId());
                    }
                }
                return true;
                case R.id.search: {
                    // Marks search as expanded, so the query listener starts filtering even if the
                    // expand callback has not fired yet.
                    isSearchExpanded = true;
                }
                return true;
                case R.id.menu_add_contacts: {
                    // An Unknown source is switched to ContactsSource.Movius before adding, but
                    // only when the identity allows importing native contacts.
                    if (getIdentity().getContactsUseNative() == ContactsSource.Unknown.getCode() && getIdentity().getContactsAllowImportNative()) {
                        switchContactSource(ContactsSource.Movius.getName(), true);
                    }
                    openAddContact();
                }
                return true;
                case R.id.menu_sync_contacts: {
                    if (getIdentity() != null) {
                        // Sync needs a network connection; offline it only shows a toast.
                        if (!ConnectivityReceiver.isConnected(getActivity())) {
                            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // For unmanaged configs where no sync is flagged as needed, the order is
                        // as follows. A modern-auth identity without an Exchange user is sent to
                        // sign-in. A non-empty Exchange list starts or restarts the sync service,
                        // depending on whether modern auth is enabled. An empty list runs
                        // startSync for modern-auth identities and startSyncService for the rest.
                        // For example, modern auth with a user set and 0 Exchange items calls
                        // FlavorUtils.startSync().
                        if (!MyIDsApplication.getMainConfig().getInitialConfig().isManaged()
                                && !MyIDsApplication.getMainConfig().getInitialConfig().isSyncNeeded()) {
                            Identity identity = getIdentity();
                            boolean modernAuth;
                            if (identity != null) {
                                modernAuth = identity.getExchangeModernAuth();
                            } else {
                                modernAuth = false;
                            }
                            if (modernAuth && TextUtils.isEmpty(identity.getExchangeUser())) {
                                FlavorUtils.startSignIn(getActivity(), getContext());
                                return true;
                            }
                            if (exchangeFragment.getItemCount() > 0) {
                                SecureLog.verbose(TAG, "modern auth getContactCount >0");
                                if (MyIDsApplication.getMainConfig().getInitialConfig().isModernAuthEnabled()) {
                                    FlavorUtils.startSyncService(getActivity(), getIdentity());
                                } else {
                                    FlavorUtils.restartSyncService(getActivity(), getIdentity());
                                }
                            } else if (modernAuth) {
                                SecureLog.verbose(TAG, "modern auth true");
                                FlavorUtils.startSync();
                            } else {
                                SecureLog.verbose(TAG, "modern auth false");
                                FlavorUtils.startSyncService(getActivity(), getIdentity());
                            }
                        } else if (!MyIDsApplication.getSettingsStore().isSyncing(getIdentity().getRowId())) {
                            Identity identity = getIdentity();
                            long rowId = identity.getRowId();
                            identity.setExchangeSyncState("0");
                            identity.updateById(rowId);
                            MyIDsApplication.getSettingsStore().setSyncing(rowId, false);
                            MyIDsApplication.getSettingsStore().setUpdating(rowId, false);
                            new ContactEditor(getActivity(), identity, 2).dismiss();
                        }
                    }
                }
                return true;
                default:
                    break;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            SecureLog.error(TAG, "onOptionsItemSelected exception : "+ex.getMessage());
        }
        return false;
    }

    /**
     * @param menu clear options menu if not null
     *             and rebuild the contacts menu and search view
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            try {
                menu.clear();
                getActivity().getMenuInflater().inflate(R.menu.contacts_menu_list, menu);
                dndMenuItem = menu.findItem(R.id.dnd_enabled);
                callForwardMenuItem = menu.findItem(R.id.call_forward);
                e911MenuItem = menu.findItem(R.id.e911_24hours_enabled);
                updateMenuVisibility(true);
                MenuItem item = menu.findItem(R.id.search);
                if (ThemeUtils.isDarkTheme()) {
                    item.setIcon(R.drawable.navigation_search_icon);
                } else {
                    item.setIcon(R.drawable.navigation_search_icon_dark);
                }
                final SearchView searchView = (SearchView) item.getActionView();
                searchView.setQueryHint(getString(R.string.search_hint_contacts));
                styleSearchCursor(searchView);
                searchView.setOnQueryTextListener(searchQueryListener);
                ImageView closeButton = (ImageView) searchView.findViewById(com.sydera.emmsdk.R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setImageResource(ThemeUtils.getAttrResourceId(getActivity(), getActivity().getTheme(), R.attr.themedIconClose));
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecureLog.trace(TAG, "onPrepareOptionsMenu() - Search clear clicked.");
                            // The close button clears the filter directly, then empties and
                            // submits the query text.
                            applyFilter("");
                            searchView.setQuery("", true);
                        }
                    });
                }
                // Resets to false because search has not been expanded through the listener on
                // this prepared menu, so typing is ignored until the expand callback or the
                // R.id.search click sets it true again.
                isSearchExpanded = false;
                // Stored before prepareMenuItems, so switchContactSource, reached through
                // clearExchangeContacts, finds a menu.
                this.menu = menu;
                prepareMenuItems(menu);
                setSearchExpandListener(item);
                super.onPrepareOptionsMenu(menu);
            } catch (Exception ex) {
                SecureLog.error(TAG, "onPrepareOptionsMenu() - Exception: " + ex.getMessage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSourceChange(Point2 point) {
        if (rootView == null) {
            return;
        }
        consumeFilter();
        LinearLayout unselectedLayout = (LinearLayout) rootView.findViewById(R.id.unselected_contact_layout);
        if ((LinearLayout) rootView.findViewById(R.id.movius_contact_layout) == null || unselectedLayout == null) {
            return;
        }
        updateSourceVisibility(point.column);
        prepareMenuItems(menu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateContacts(EventPoster.RefreshEvent event) {
        SecureLog.debug(TAG, "onUpdateContacts() - START");
        if (!MyIDsApplication.getSettingsStore().isUpdating(MyIDsApplication.getActiveIdentityId())
                && !MyIDsApplication.getSettingsStore().isSyncing(MyIDsApplication.getActiveIdentityId())) {
            SecureLog.debug(TAG, "onUpdateContacts() - reloading contacts.");
            reloadContacts();
        }
        SecureLog.debug(TAG, "onUpdateContacts() - END");
    }

    /**
     * Passes a tab change on to every child contact list.
     */
    @Override
    public void refresh() {
        SecureLog.verbose(TAG, "onTabChange got called");
        if (moviusFragment != null) {
            moviusFragment.refreshAdapter();
            SecureLog.verbose(TAG, "mMoviusFragment.onTabChange()");
        }
        if (exchangeFragment != null) {
            exchangeFragment.refreshAdapter();
            SecureLog.verbose(TAG, "mExchangeFragment.onTabChange()");
        }
        if (nativeFragment != null) {
            nativeFragment.refreshAdapter();
            SecureLog.verbose(TAG, "mNativeFragment.onTabChange()");
        }
        if (unselectedFragment != null) {
            unselectedFragment.refreshAdapter();
            SecureLog.verbose(TAG, "mUnselectedFragment.onTabChange()");
        }
    }

    /**
     * @param sourceType contact source code
     *                   Shows the list of the given source, or the empty state.
     */
    public void updateSourceVisibility(int sourceType) {
        try {
            if (rootView == null) {
                return;
            }
            LinearLayout unselectedView = (LinearLayout) rootView.findViewById(R.id.unselected_contact_layout);
            LinearLayout moviusView = (LinearLayout) rootView.findViewById(R.id.movius_contact_layout);
            LinearLayout nativeView = (LinearLayout) rootView.findViewById(R.id.native_contact_layout);
            LinearLayout exchangeMainLayout = (LinearLayout) rootView.findViewById(R.id.exchange_section_layout);
            LinearLayout exchangeView = (LinearLayout) rootView.findViewById(R.id.exchange_contact_layout);
            LinearLayout exchangeSearchView = (LinearLayout) rootView.findViewById(R.id.exchange_search_contact_layout);
            moviusView.setVisibility(View.GONE);
            exchangeView.setVisibility(View.GONE);
            exchangeMainLayout.setVisibility(View.GONE);
            exchangeSearchView.setVisibility(View.GONE);
            unselectedView.setVisibility(View.GONE);
            nativeView.setVisibility(View.GONE);
            // The source code is passed straight to getTabItemCount, so the item count comes from
            // the child that method maps that number to.
            if (sourceType == ContactsSource.Movius.getCode() && getTabItemCount(sourceType) > 0) {
                moviusView.setVisibility(View.VISIBLE);
                return;
            }
            if (sourceType == ContactsSource.Exchange.getCode() && (!TextUtils.isEmpty(filterText4) || getTabItemCount(sourceType) > 0)) {
                exchangeMainLayout.setVisibility(View.VISIBLE);
                exchangeView.setVisibility(View.VISIBLE);
                exchangeSearchView.setVisibility(!TextUtils.isEmpty(filterText4) ? View.VISIBLE : View.GONE);
                return;
            }
            if (sourceType == ContactsSource.Native.getCode() && getTabItemCount(sourceType) > 0) {
                nativeView.setVisibility(View.VISIBLE);
                return;
            }
            if (filterText4 != null && filterText4.length() == 0) {
                TextView mNoContactTxt = (TextView) unselectedView.findViewById(R.id.no_contact_text);
                ImageView mNoContactArrow = (ImageView) unselectedView.findViewById(R.id.no_contact_arrow);
                ImageView mNoContactImage = (ImageView) unselectedView.findViewById(R.id.no_contact_image);
                // The empty-state text depends on the favourites flag, so a favourites-only view
                // with no favourites gets its own message.
                String contactsListStatus = MyIDsApplication.getMainConfig().getInitialConfig().isViewFavourate() ? getActivity().getResources().getString(R.string.empty_new_fav_contacts_message) :
                        getActivity().getResources().getString(R.string.empty_new_contacts_message);
                mNoContactTxt.setText(contactsListStatus);
                unselectedView.setVisibility(View.VISIBLE);
                mNoContactArrow.setVisibility(View.VISIBLE);
                mNoContactImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            SecureLog.debug(TAG, "setSourceFragment() - Exception :"+ex.getMessage());
        }
    }

    @Override
    public void onViewAttached(View view, TabButtonsView.TabItem item) {
    }

    @Override
    public void onViewRefresh() {
        updateCallOverVisibility();
    }

    @Override
    public void onViewDetached() {
        updateCallOverVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Clears the stored Exchange data. When the current source is ContactsSource.Movius, it also
     * silently repeats the switch to that source, which persists the code again and restarts the
     * provider switch. prepareMenuItems calls it, and so does the confirmation dialog's yes
     * button, so confirming clears a second time.
     */
    private void clearExchangeContacts() {
        getIdentity().clearExchangeData();
        SecureLog.verbose(TAG, "Clear Exchange Contacts1");
        int currentTab = MyIDsApplication.getContactsUseCurrent();
        if (currentTab == ContactsSource.Movius.getCode()) {
            switchContactSource(ContactsSource.Movius.getName(), false);
        }
    }

    private void showClearConfirmDialog() {
        // The dialog cannot be cancelled and has only a positive button, so it closes only through
        // that button, which clears the Exchange contacts again.
        AlertDialog.Builder alertDialogBuilder = new MAMAlertDialogBuilder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setMessage(getResources().getString(R.string.alert_create));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.yes_confirm_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SecureLog.verbose(TAG, "Clear Exchange Contacts2");
                clearExchangeContacts();
            }
        });
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Filters only while search is expanded and the text is non-null. Returning false from
     * onQueryTextChange leaves the SearchView's own handling of text changes in place. Submitting
     * hides the soft keyboard for the focused window, and returning true marks the submit as
     * handled.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            if (isSearchExpanded && newText != null) {
                applyFilter(newText);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            return true;
        }
    };
}
