/*
 * Hosts one settings screen. onMAMCreate reads the intent extras (template, layout, title,
 * identity, menu and call-settings flags), picks the scrolling or fixed container, brands the
 * toolbar and hands the control container to AppSettingFactory to fill. Control taps go through
 * handleAction or openSettingForIdentity, which either start a network fetch behind a progress
 * alert or pass the change to SettingUtil.applyControlChange. The instance is registered on the
 * default EventBus from create until destroy. controlLayout is fetched again on resume and set to
 * null on pause, so lookups by control ID return null while paused.
 */
package com.sydera.myids.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AllowAniProclet;
import com.sydera.myids.service.actions.BlockCallerListAction;
import com.sydera.myids.service.actions.DozeFix;
import com.sydera.myids.service.actions.GetDataChannelAction;
import com.sydera.myids.service.actions.GetDndAction;
import com.sydera.myids.service.actions.LookupSubscriberAction;
import com.sydera.myids.service.actions.PutSettingsProclet;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.MoviusAppCompactActivity;
import com.sydera.myids.ui.setting.control.item.SettingBase;
import com.sydera.myids.ui.setting.control.item.SwitchSetting;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.RingtoneUtil;
import com.sydera.myids.ui.util.ScheduleUtil;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.events.MeetingInfo;
import app.contacts.events.Range;
import app.contact.Identity;
import app.permission.event.PermissionResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @class public class SettingActivity extends MoviusAppCompactActivity
 * 
 * @brief Base class for settings activities: builds the setting controls,
 *        loads the identity and handles E911 lookups
 * 
 * 
 */
public class SettingActivity extends MoviusAppCompactActivity {

	private static final String TAG = "SettingActivity";

	/**
	 * Read from the "Menu" intent extra in onMAMCreate, false when absent.
	 */
	private boolean menuEnabled;
	protected Menu menu;
	protected TextView titleDetailView;

	// Context
	protected Identity identity4;
	/**
	 * -1 when the "IdentityId" extra is absent; only values above 0 cause getIdentity4 and
	 * loadIdentity to load from storage.
	 */
	protected long identityId;
	protected String title;
	/**
	 * Resolved from titleResourceId; when non-empty it is shown instead of title.
	 */
	protected String titleText;
	protected int titleResourceId;
	protected LinearLayout controlLayout;

	public static final int REQUEST_CODE = 200;

	/**
	 * Replaced by the "TemplateId" extra in onMAMCreate, which yields null when the extra is
	 * absent; passed to bindLayout and to updateSyncInterval on back.
	 */
	private SettingTemplate templateId = SettingTemplate.Undefined;
	/**
	 * Switched to alt_control_layout for fixed screens in onMAMCreate, and reused on every resume
	 * to fetch controlLayout again.
	 */
	private int controlLayoutId = R.id.control_layout;
	private int layoutResId = R.layout.settings_activity;
	protected boolean busy = false;
	private Toast toast = null;
	private ProgressDialog progressDialog = null;
	/**
	 * True from onMAMResume until the next onMAMPause.
	 */
	public boolean resumed = false;
	/**
	 * Both flags are static, so every instance in the process shares them and they outlive the
	 * activity that set them.
	 */
	private static boolean outboundMobileDataFlag = false;
	private static boolean fromOutboundMobileData = false;

	/**
	 * Runs before onMAMCreate, so the subtitle, profile icon, default content layout and theme are
	 * in place when the base class builds the screen.
	 */
	public SettingActivity() {

		setSubtitleEnabled(false);
		profileIconEnabled = false;

		setContentLayoutId(R.layout.settings_activity);
		theme = ThemeUtils.getNoActionBarTheme();
	}


	/**
	 * openSettingForIdentity starts an E911 address lookup when the identity's
	 * E911 status is neither 0 nor 2, otherwise applies the control change
	 * @param activity - Setting Activity
	 * @param controlId - Current Setting Item
	 * @param params - param
	 * @param refresh - refresh boolean value
	 */
	public void openSettingForIdentity(SettingActivity activity, SettingItem controlId, String params, boolean refresh) {
		long id = activity.getIdentityId();
		SecureLog.info(TAG, "Identity ID :" + id);
		
		// -1 means no identity was passed, so the app's active identity is used instead.
		if (id == -1L) {
			id = MyIDsApplication.getActiveIdentityId();
		}
		Identity slsNumber = new Identity();
		
		// A fresh Identity is loaded on each call, and each path closes it before leaving.
		slsNumber.loadById(id);
		SecureLog.info(TAG, "SLS NUMBER: " + slsNumber.getNumber());
		int status = slsNumber.getE911Status();
		slsNumber.getE911PersonalInfo();
		
		// For example, status 1 while online starts the lookup and returns without applying the
		// change. Status 0 or 2 applies it at once. Offline with status 1 shows a toast and then
		// still applies the change.
		if (status != 0 && status != 2) {
			Context context = MyIDsApplication.getContext();
			
			if (ConnectivityReceiver.isConnected(context)) {
				String sipAuth = slsNumber.getSipPassword();
				String domain = MyIDsApplication.getSettingsStore().getDeviceNumber();
				LookupSubscriberAction.start(slsNumber.getNumber(), sipAuth, domain);
				// Closed here because the early return skips the close further down.
				slsNumber.close();
				AlertUtil.showE911LookupProgress(activity,getResources().getString(R.string.loading_emergency_address));
				return;
			} else {
				Toast.makeText(context, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
				SecureLog.info(TAG, "There is no internet connection , please check the internet connection");
			}
		}
		
		slsNumber.close();
		// The change is applied on this activity, not on the activity argument.
		SettingUtil.applyControlChange(this, controlId, params, refresh);
	}


	/**
	 * Clearing the reference lets showToast replace the toast and keeps a second cancel from
	 * acting on the same one.
	 */
	public void dismissToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}


	/**
	 * findControlInLayout finds the view in the given layout for the control identifier passed
	 * 
	 * @param mLayout
	 *            the layout to search
	 * @param controlId
	 *            the identifier to use to search for the view
	 * @return the view appropriate to the control identifier
	 */
	public View findControlInLayout(LinearLayout mLayout, SettingItem controlId) {
		try {

			// Only LinearLayout children are checked. A LinearLayout child that is not a
			// SettingBase throws on the cast, and the catch returns null without looking at later
			// children.
			for (int n = 0; n < mLayout.getChildCount(); n++) {
				if (mLayout.getChildAt(n) instanceof LinearLayout) {
					SettingBase control = (SettingBase) mLayout.getChildAt(n);
					if (control != null && control.getControlId() == controlId) {
						return control;
					}
				}
			}

		} catch (Exception e) {
			SecureLog.error(TAG, "findViewByControlId2 exception : " + e.getMessage());

		}

		return null;
	}


	public View findControlById(SettingItem controlId) {

		try {
			// controlLayout is null while paused or after destroy, and then nothing is found.
			if (controlLayout != null) {
				for (int n = 0; n < controlLayout.getChildCount(); n++) {
					if (controlLayout.getChildAt(n) instanceof LinearLayout) {
						SettingBase control = (SettingBase) controlLayout.getChildAt(n);
						if (control != null && control.getControlId() == controlId) {
							return control;
						}
					}
				}
			}

		} catch (Exception e) {
			SecureLog.error(TAG, "findViewByControlId1 exception : " + e.getMessage());
		}

		return null;
	}

	public View findControlByTag(SettingItem controlTag) {
		// Unlike the two finders above, there is no try block and no null check: each child is
		// cast to SettingBase, and the tag is compared by reference.
		for (int n = 0; n < controlLayout.getChildCount(); n++) {
			SettingBase control = (SettingBase) controlLayout.getChildAt(n);
			if (control != null && control.getTag() == controlTag) {
				return control;
			}
		}
		return null;
	}


	/**
	 * getIdentity returns the cached identity, reloading it when an identity
	 * ID is set
	 * 
	 * @return the Identity
	 */
	public Identity getIdentity4() {
		// Created lazily, then reloaded on every call when identityId is positive. For example,
		// the ManageCalls branch calls this twice and so loads the identity twice.
		if (identity4 == null) {
			identity4 = new Identity();
		}

		if (identityId > 0L) {
			identity4.loadById(identityId);
		}
		SecureLog.infoRedacted(TAG, "getIdentity() - ID: "+identityId);

		return identity4;
	}

	public long getIdentityId() {
		return identityId;
	}

    public boolean isFromOutboundMobileData() {
        return fromOutboundMobileData;
    }

	public static boolean isOutboundMobileDataSet() {
		return outboundMobileDataFlag;
	}

	protected SettingTemplate getTemplateId() {
		return templateId;
	}

	/**
	 * Passes a setting change with its values on to SettingUtil
	 * @param controlId - Setting item
	 * @param params - Case
	 * @param refresh - Refresh value
	 */
	public void openSettingWithValue(SettingItem controlId, String params, String refresh) {
		// Unlike openSettingForIdentity, the refresh value travels as a String to
		// SettingUtil.handleAction.
		SettingUtil.handleAction(this, controlId, params, refresh);
	}

	
	/**
	 * handleAction - setting action switch cases method
	 */
	public boolean handleAction(SettingItem controlId, String params) {
		String id = controlId.toString();
		boolean connected = ConnectivityReceiver.isConnected(MyIDsApplication.getContext());
		SecureLog.info(TAG, "handleAction() - ID: " + id + "   Value: " + params);
		
		// Each connected case shows a progress alert and starts a fetch; manage calls also opens its
		// screen, the others do not apply the change. The method always returns true.
		switch (controlId) {
			// Only attaches the flavor handler; no setting change is applied.
			case Subscription: {
				FlavorUtils.getInstance().onAttach(this);
				break;
			}
			// These two apply the change with refresh true, whatever the connectivity.
			case OutboundMobileData:
			case WifiOnly:{
				SettingUtil.applyControlChange(this, controlId, params, true);
				break;
			}
			case E911PersonelInformation:{
				openSettingForIdentity(this, controlId, params, false);
				break;
			}
			// With no connection, this case falls through ManageCalls, IdentityText and
			// IdentityBlockCallers into default. Each of those conditions is false offline, so the
			// change is applied with refresh false, with no fetch and no progress.
			case IdentityAvailability:
				if(connected){ 
					ScheduleUtil.syncSchedule(this, getIdentity4());
					AlertUtil.showE911LookupProgress(this,getResources().getString(R.string.loading_business_hours));
					break;
				}
			case ManageCalls:
				if(connected){
					AlertUtil.showE911LookupProgress(this,getResources().getString(R.string.loading_manage_availability));
						String domain = MyIDsApplication.getSettingsStore().getDeviceNumber();
						GetDndAction.start(this, domain, getIdentity4().getSipPassword(), getIdentity4().getNumber());						 
					// the screen opens while its state is fetched; pausing this one ends the progress
					SettingUtil.applyControlChange(this, controlId, params, false);
					break;
				}
			case IdentityText:
				if(connected){
					AlertUtil.showE911LookupProgress(this,getResources().getString(R.string.loading_call_settings));
					GetDataChannelAction.start(this, MyIDsApplication.getSettingsStore().getDeviceNumber(), getIdentityId());
					// The Allow ANI lookup runs only when the initial config does not disable it.
					if (!MyIDsApplication.getMainConfig().getInitialConfig().isAllowAniDisabled()) {
						AllowAniProclet.startGetAllowAni(getIdentity4().getNumber(), getIdentity4().getSipPassword());
					}
					break;
				}
			case IdentityBlockCallers:
				// the block list is fetched and the change is still applied below
				if(connected){
					BlockCallerListAction.start(getIdentity4().getRowId(), getIdentity4().getNumber(), getIdentity4().getSipPassword(), MyIDsApplication.getSettingsStore().getDeviceNumber());
				}				
			// Reached directly by every item not listed above, and by fall-through from the cases
			// above.
			default: {
					SettingUtil.applyControlChange(this, controlId, params, false);
							break;
			}
		}
		return true;
	}


	/**
	 * updateDoNotDisturb
	 * @param controlId - Setting item
	 * @param forceIt - Refresh boolean value
	 */
	public void updateDoNotDisturb(SettingItem controlId, boolean forceIt) {
		// The network-unavailable toast shows on every call, whatever the control.
		Toast.makeText(this, R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
		switch (controlId) {
			case IdentityDoNotDisturb: {
				SwitchSetting control = (SwitchSetting) findControlById(controlId);
				if (control != null) {
					// The switch is set to the opposite of forceIt. For example, forceIt true
					// leaves it unselected. Other control IDs get only the toast.
					control.setSelected(! forceIt);
				}
				break;
			}
		}
	}


	public boolean isBusy() {
		return busy;
	}

	public void loadIdentity(long id) {
		// IDs of 0 or below leave identityId and identity4 unchanged.
		if (id > 0L) {
			identityId = id;
			identity4 = new Identity();
			identity4.loadById(id);
			SecureLog.debug(TAG, "loadIdentity() - name: "+identity4.getName());
		}
	}

	public void setIdentityId(long id) {
		// Stored even when 0 or below, though loadIdentity then leaves identity4 as it was.
		identityId = id;

		loadIdentity(id);
	}

    public void setFromOutboundMobileData(boolean isFromOutboundMobileData) {
        SecureLog.info(TAG, "setIsFromOutboundMobileData() - status: " + isFromOutboundMobileData);
        fromOutboundMobileData = isFromOutboundMobileData;
    }

	public void setOutboundMobileDataFlag(boolean outboundMobileDataFlag) {
		SecureLog.info(TAG, "setIsFromOutboundMobileData() - status: " + outboundMobileDataFlag);
		SettingActivity.outboundMobileDataFlag = outboundMobileDataFlag;
	}

	public void setBusy(boolean mBusy) {
		busy = mBusy;
	}

	public void showToast(int text, int duration) {
		// The previous toast is cancelled first, so at most one toast from this method is on
		// screen.
		dismissToast();
		toast = Toast.makeText(this, text, duration);
		toast.show();
	}

	/**
	 * message is a string resource ID. Any open dialog is cancelled first, so only one is kept.
	 */
	public void showProgress(int message) {
		dismissProgress();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(message));
		progressDialog.show();
	}


	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * saveControlState
	 * @param controlId - Setting item
	 * @param isChecked - new checked state of the control
	 */
	public void saveControlState(SettingItem controlId, boolean isChecked) {
		// The state is sent as "true" or "false", first to the local global-setting notification
		// and then to the server update.
		SettingPersist.notifyGlobalSettingChanged(controlId, String.valueOf(isChecked));
		PutSettingsProclet.startSettingChanged(this, controlId, String.valueOf(isChecked));
	}

	/**
	 * Runs the same two calls as saveControlState.
	 */
	public void saveControlStateAndSync(SettingItem controlId, boolean isChecked) {
		SettingPersist.notifyGlobalSettingChanged(controlId, String.valueOf(isChecked));
		PutSettingsProclet.startSettingChanged(this, controlId, String.valueOf(isChecked));
	}


	/**
	 * Subclasses return true to use the fixed container instead of the scroll view.
	 */
	public boolean hasNoScrollLayout() {
		return false;
	}


	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onAlertEvent(MeetingInfo event) {
		// Clears this activity's own progress dialog before showing the subject as the title and
		// the location as the message.
		dismissProgress();
		AlertUtil.showTitledAlert(this, event.subject, event.location);
	}

	
	@Override
	public void onBackPressed() {
		// Back is ignored entirely while CallUtil reports enabled. Otherwise the sync interval is
		// updated for this template before leaving.
		if (CallUtil.isEnabled()) {
			return;
		}
		SettingUtil.updateSyncInterval(this, templateId);
		super.onBackPressed();
	}


	@Override
	public void onMAMActivityResult(int request, int result, Intent data) {
		// Acts only on request 5532 and only once the app is exempt from battery optimization.
		if (request == 5532 && DozeFix.isWhitelisted(MyIDsApplication.getContext())) {
			SettingItem controlId = SettingItem.BatteryOptimizationCheck;
			// the app is whitelisted now, so hide and remove the battery optimization control
			View v = findControlById(controlId);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			if (controlLayout != null) {
				// Looks the control up again; it is still attached, since it was only hidden
				// above.
				controlLayout.removeView(findControlById(controlId));
			}
		}

		super.onMAMActivityResult(request, result, data);
	}

	
	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);

		// Registered before anything else in setup so the @Subscribe methods receive events from
		// here until onMAMDestroy unregisters.
		EventBus.getDefault().register(this);

		setThemeLocked(true);
		setTheme(theme);

		templateId = (SettingTemplate) getIntent().getSerializableExtra("TemplateId");
		layoutResId = getIntent().getIntExtra("LayoutResId", R.layout.settings_activity);
		title = getIntent().getStringExtra("Title");
		titleResourceId = getIntent().getIntExtra("titleResourceID", 0);
		// A resource ID of 0 means none was passed.
		if (titleResourceId != 0) {
			titleText = getResources().getString(titleResourceId);
			SecureLog.info(TAG, "onCreate() - Screen Title: " + titleText);
		}
		menuEnabled = getIntent().getBooleanExtra("Menu", false);
		identityId = getIntent().getLongExtra("IdentityId", -1L);
		if (identityId != -1L) {
			identity4 = new Identity();
			identity4.loadById(identityId);
			SecureLog.debug(TAG, "onCreate() - Identity Name: "+identity4.getName());
		}

		// jump straight to the call settings screen when requested
		boolean callSetting = getIntent().getBooleanExtra("CallSettings", false);
		
		// finish() does not return, so the rest of setup below still runs for this instance.
		if (callSetting) {			
			SettingUtil.startSettingActivity(this, SettingUtil.controlToTemplate.get(SettingItem.IdentityText), String.valueOf(MyIDsApplication.getActiveIdentityId()), false);
			finish();
		}
		
		// The container swap runs on the constructor's default layout, before any custom layout
		// replaces the content below.
		if (hasNoScrollLayout() || templateId == SettingTemplate.IdentityCallHandling) {
			SecureLog.info(TAG, "onCreate() - NoScrollLayout");
			LinearLayout scrollableLayout = (LinearLayout) findViewById(R.id.scroll_content);
			LinearLayout nonScrollableLayout = (LinearLayout) findViewById(R.id.no_scroll_content);
			scrollableLayout.setVisibility(View.GONE);
			nonScrollableLayout.setVisibility(View.VISIBLE);

			LinearLayout contents = (LinearLayout) findViewById(R.id.content_layout);
			if (null != contents) {
				contents.setPadding(0, 0, 0, 0);
			}

			controlLayoutId = R.id.alt_control_layout;
		}

		if (layoutResId != R.layout.settings_activity) {
			SecureLog.info(TAG, "onCreate() - mLayoutResId != settings_activity");
			setContentView(layoutResId);
		} else {
			SecureLog.info(TAG, "onCreate() - standard settings_activity");
		}

		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		if (appBarLayout != null) {
			// Assumes the brand's action bar drawable is a ColorDrawable; a null drawable keeps
			// the default background.
			ColorDrawable color = (ColorDrawable) BrandResources
					.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
			if (color != null) {
				appBarLayout.setBackground(color);
			}
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleDetailView = findViewById(R.id.title_detail);

		if (toolbar != null) {
			updateNavigationIcon();
			toolbar.setBackground(BrandResources
					.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
			setSupportActionBar(toolbar);

			int titleColor = ThemeUtils.getTextColor(this, getTheme());
			toolbar.setTitleTextColor(titleColor);

			// Set the screen title
			if (!TextUtils.isEmpty(title)) {
				if (titleDetailView != null) {
					titleDetailView.setText(
                            !TextUtils.isEmpty(titleText) ? titleText : title);
					titleDetailView.setTextColor(titleColor);
				} else {
					toolbar.setTitle(!TextUtils.isEmpty(titleText) ? titleText : title);
				}
			}

		}

		// Looked up after the final content view is set, so it comes from the layout actually
		// shown.
		controlLayout = (LinearLayout) findViewById(controlLayoutId);

		// The factory fills the container with controls for this template and identity.
		AppSettingFactory.getInstance().bindLayout(this, controlLayout, templateId, identityId);
	}


	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();
		// The identity opened in onMAMCreate or loadIdentity is closed and dropped here.
		if (identity4 != null) {
			identity4.close();
			identity4 = null;
		}
		controlLayout = null;

		dismissProgress();
		RingtoneUtil.stopRingTone();
		EventBus.getDefault().unregister(this);
	}


	@Override
	public void onMAMPause() {
		super.onMAMPause();

		resumed = false;

		RingtoneUtil.stopRingTone();

		AlertUtil.cancelProgressDialog();

		dismissToast();

		// Null until the next resume, so control lookups and the whitelist removal do nothing in
		// between.
		controlLayout = null;
	}


	@Override
	public void onMAMResume() {
		super.onMAMResume();

		resumed = true;

		// Fetched again because onMAMPause cleared it.
		controlLayout = (LinearLayout) findViewById(controlLayoutId);
	}


	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PermissionResultEvent event) {
		// once the app is whitelisted, hide and remove the battery optimization control
		if (event.getRequestCode() == 1121) {
			if (DozeFix.isWhitelisted(MyIDsApplication.getContext())) {
				SettingItem controlId = SettingItem.BatteryOptimizationCheck;
				View v = findControlById(controlId);
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
				if (controlLayout != null) {
					controlLayout.removeView(findControlById(controlId));
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Sends the home arrow through onBackPressed, so the CallUtil check and the sync
			// interval update apply here too.
			onBackPressed();
			return true;
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	protected void updateNavigationIcon() {
		// The current navigation icon is kept when the theme gives no drawable.
		if (toolbar != null) {
			Drawable navDark = ThemeUtils.getThemedDrawable(this, getTheme(),
					R.attr.themedNavigationBarBack);
			if (navDark != null) {
				toolbar.setNavigationIcon(navDark);
			}
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void showToast(Range range) {
		// Shows range.start as a long toast on the main thread, separate from the toast field used
		// by showToast(int, int).
		Toast
				.makeText(this, range.start, Toast.LENGTH_LONG)
				.show();
	}
}
