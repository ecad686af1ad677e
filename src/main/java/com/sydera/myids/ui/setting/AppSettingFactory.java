/*
 * Builds the rows of each settings screen: populateLayout switches on a SettingTemplate and adds
 * views to the given LinearLayout holder. For per-line screens it loads an Identity and uses its
 * permission flags, plus global flags from the application config, to decide which rows appear and
 * which are disabled and faded to half alpha. After the switch, the filled holder is stored in a
 * static cache keyed by template, and getCachedLayout reads it back. A single eagerly created
 * instance is exposed through getInstance. createSyncIntervalOptions supplies the ordered
 * label-to-interval map for the sync interval list.
 */
package com.sydera.myids.ui.setting;

import com.sydera.myids.util.DeviceUtil;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DozeFix;
import com.sydera.myids.ui.setting.control.CallForwardingCheckbox;
import com.sydera.myids.ui.setting.control.DoNotDisturbCallsSetting;
import com.sydera.myids.ui.setting.control.SlsNumberSpinner;
import com.sydera.myids.ui.setting.control.item.CarouselControl;
import com.sydera.myids.ui.setting.control.item.CheckBoxSettingItem;
import com.sydera.myids.ui.setting.control.item.DeleteIdentitySettingItem;
import com.sydera.myids.ui.setting.control.item.EditTextSetting;
import com.sydera.myids.ui.setting.control.item.EmptyHeadingSettingItem;
import com.sydera.myids.ui.setting.control.item.FaqSetting;
import com.sydera.myids.ui.setting.control.item.GrayHeadingSetting;
import com.sydera.myids.ui.setting.control.item.HeadingSetting;
import com.sydera.myids.ui.setting.control.item.IdentityControl;
import com.sydera.myids.ui.setting.control.item.ImageHeadingControl;
import com.sydera.myids.ui.setting.control.item.ImageLabelControl;
import com.sydera.myids.ui.setting.control.item.ListViewControl;
import com.sydera.myids.ui.setting.control.item.ProfileImageSettingControl;
import com.sydera.myids.ui.setting.control.item.RadioSettingControl;
import com.sydera.myids.ui.setting.control.item.SettingCheckbox;
import com.sydera.myids.ui.setting.control.item.SettingSelectLabel;
import com.sydera.myids.ui.setting.control.item.SettingSelectSubLabel;
import com.sydera.myids.ui.setting.control.item.SpinnerSetting;
import com.sydera.myids.ui.setting.control.item.SwitchSetting;
import com.sydera.myids.ui.setting.control.item.TextInputView;
import com.sydera.myids.ui.setting.control.item.TimeRangeView;
import com.sydera.myids.ui.setting.control.item.TimeZoneTextView;
import com.sydera.myids.ui.util.FaqUtil;
import com.sydera.myids.ui.util.RingtoneUtil;
import com.sydera.myids.util.BlockedNumbers;

import app.log.SecureLog;
import app.contact.Faq;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.contacts.provider.SyncInterval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Only populateLayout is overridden, and it calls the base version first on every call. Static
 * fields are not part of the serialized state, so the instance and the layout cache are never
 * written out with an object of this class.
 */
public class AppSettingFactory extends SettingSection implements Serializable{

    private static final String TAG = "AppSettingFactory";

    /**
     * Created once when the class is loaded; getInstance hands back this same object on every
     * call.
     */
    static AppSettingFactory instance = new AppSettingFactory();

    /**
     * Shared by all instances because it is static. It holds at most one holder per template: the
     * last one populated for it. This code never removes entries, so each cached layout and its
     * views stay reachable until they are replaced.
     */
    private static HashMap<SettingTemplate, LinearLayout> layoutCache = new HashMap<SettingTemplate, LinearLayout>();

    /**
     * Returns null for a template whose layout has not been populated yet.
     */
    public static LinearLayout getCachedLayout(SettingTemplate templateId) {
        return layoutCache.get(templateId);
    }

    
    /**
     * The singleton is returned typed as SettingSection, so callers reach the factory only through
     * the base-class API.
     */
    public static SettingSection getInstance(){
        return instance;
    }
    
    
    /**
     * Keys are localized labels and values are the decimal string of each SyncInterval's
     * milliseconds. A LinkedHashMap keeps insertion order, so the list shows Manual, 1, 4, 12 and
     * 24 hours in that order. If two labels resolved to the same text, the later put would replace
     * the earlier value while keeping the first one's position.
     */
    private LinkedHashMap<String, String> createSyncIntervalOptions(Context context) {
        LinkedHashMap<String, String> optionsMap = new LinkedHashMap<String, String>();
        Resources r = context.getResources();
        optionsMap.put(r.getString(R.string.exchange_manual_sync),
                String.valueOf(SyncInterval.Manual.getIntervalMillis()));
        optionsMap.put(r.getString(R.string.every_one_hour),
                String.valueOf(SyncInterval.Hours1.getIntervalMillis()));
        optionsMap.put(r.getString(R.string.every_four_hours),
                String.valueOf(SyncInterval.Hours4.getIntervalMillis()));
        optionsMap.put(r.getString(R.string.every_tweleve_hours),
                String.valueOf(SyncInterval.Hours12.getIntervalMillis()));
        optionsMap.put(r.getString(R.string.every_twenty_four_hours),
                String.valueOf(SyncInterval.Hours24.getIntervalMillis()));
        return optionsMap;
    }
    
    
    /**
     * Adds the views for one template to holder and then caches holder under that template.
     * Branches that throw are caught and logged, so the method still reaches the cache put with
     * whatever rows were added before the failure.
     */
    @Override
    protected void populateLayout(Context context, LinearLayout holder,
	    SettingTemplate settingTemplateId) {
		// The base implementation runs before any rows are added here, so anything it adds comes
		// ahead of them.
		super.populateLayout(context, holder, settingTemplateId);

		SecureLog.info(TAG, "addComponents() - SettingTemplateId: " + settingTemplateId);

		// Starts as null so each finally block can call close only when an Identity was actually
		// constructed.
		Identity identity = null;
		// Read once for the whole switch, although several branches fetch the same global settings
		// again through MyIDsApplication.
		GlobalSettings globalSettings = MyIDsApplication.getMainConfig().getGlobalSettings();

		switch (settingTemplateId) {
			case MainSettings: 
				// Each line: its row and its own screens; then a new number.
				identity = new Identity();
				// searchSorted with all-null arguments reports whether any line exists. The
				// do/while handles the current row before next() advances. With no lines the loop
				// is skipped and only the global rows below are added.
				if (identity.searchSorted(null, null, null)) {
					do {
						long line = identity.getRowId();
						holder.addView(new IdentityControl(context, SettingItem.Identity, line));
						// Each per-line row carries the line's row id, so the screen it opens is
						// bound to that line.
						holder.addView(new ImageLabelControl(line, R.drawable.ic_person_default, context, SettingItem.IdentityProfile, R.string.settings_personalise_line));
						holder.addView(new ImageLabelControl(line, R.drawable.ic_menu_dnd, context, SettingItem.ManageCalls, R.string.settings_manage_availability));
						holder.addView(new ImageLabelControl(line, R.drawable.ic_volume_up_black_24dp, context, SettingItem.Sounds, R.string.settings_title_sounds));
						holder.addView(new ImageLabelControl(line, R.drawable.add_contact_black, context, SettingItem.IdentityContacts, R.string.settings_contact_settings));
						holder.addView(new ImageLabelControl(line, R.drawable.icon_photo, context, SettingItem.PictureMessaging, R.string.settings_title_picturemessag));
						holder.addView(new ImageLabelControl(line, R.drawable.ic_menu_call_forward, context, SettingItem.IdentityCallHandling, R.string.settings_identity_extension));
						// The E911 and voicemail-greeting rows depend on global flags, so each
						// line gets 7 to 9 views. For example, two lines with both flags on add 18
						// views before the global rows.
						if (globalSettings.isE911Support()) {
							holder.addView(new ImageLabelControl(line, R.drawable.ic_menu_e911, context, SettingItem.E911PersonelInformation, R.string.enine_personal_information));
						}
						if (globalSettings.isEnableVvm()) {
							holder.addView(new ImageLabelControl(line, R.drawable.voicemail_greeting_icon, context, SettingItem.IdentityVMGreetings, R.string.greetings_title));
						}
					} while (identity.next());
				}
				// Closed after the loop on both the found and not-found paths. This branch has no
				// try/finally, so an exception thrown inside the loop would skip this close.
				identity.close();
				// The rows from here on use the constructor without a line id, because they apply
				// to the whole app rather than to one line.
				holder.addView(new ImageLabelControl(R.drawable.ic_plan, context, SettingItem.SelectIdentity, R.string.add_new_number));
				holder.addView(new ImageLabelControl(R.drawable.settings_ic_datausage, context, SettingItem.AppDataUsage, R.string.settings_app_data_usage));
				if (MyIDsApplication.getMainConfig().getInitialConfig().isSubscriptionEnabled()) {
					holder.addView(new ImageLabelControl(R.drawable.settings_subscription, context, SettingItem.Subscription, R.string.subscription));
				}
	
				// The minutes-call row needs both a non-SMS-only client and the onboarding check;
				// either one failing hides it.
				if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
					if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
						holder.addView(new ImageLabelControl(R.drawable.settings_ic_minutes, context, SettingItem.MinutesCallPopup, R.string.settings_minutes_call_group));
					}
				}
				
				// The battery optimization row is shown only while the app is not whitelisted
				// according to DozeFix, so it disappears once whitelisting is in place.
				if (!DozeFix.isWhitelisted(MyIDsApplication.getContext())){
					ImageLabelControl v = new ImageLabelControl(R.drawable.battery, context, SettingItem.BatteryOptimizationCheck, R.string.battery_optimization_title);
					holder.addView(v);
				}
	
				holder.addView(new ImageLabelControl(R.drawable.settings_ic_help, context, SettingItem.Help, R.string.help));
				break;
	
				
			case PersonalProfile: 
				// The profile rows appear in the order name, image, phone, email, password and
				// then the address fields. Each passes its own icon, hint string and InputType to
				// EditTextSetting.
				holder.addView(new EditTextSetting(context, SettingItem.ProfileName, com.sydera.emmsdk.R.drawable.icon_profile_current, -1, R.string.enter_name, InputType.TYPE_CLASS_TEXT));
	
				holder.addView(new ProfileImageSettingControl(context, SettingItem.ProfileImage));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfilePhone, com.sydera.emmsdk.R.drawable.icon_call, -1, R.string.enter_phone_number, InputType.TYPE_CLASS_PHONE));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileEmail, com.sydera.emmsdk.R.drawable.icon_mail, 0, R.string.enter_emal_address, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileEmailPassword, -1, -1, com.sydera.emmsdk.R.string.settings_enter_password, InputType.TYPE_TEXT_VARIATION_PASSWORD, true));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressStreet, com.sydera.emmsdk.R.drawable.icon_navigation, 0, R.string.street_address_1, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressStreet2, -1, 0, R.string.street_address_2, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressCity, -1, 0, R.string.city, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressState, -1, 0, R.string.state, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressCountry, -1, 0, R.string.country, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true));
	
				holder.addView(new EditTextSetting(context, SettingItem.ProfileAddressZip, -1, 0, R.string.zip, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, true));
	
				break;
			
			case IdentityAdd: 
				holder.addView(new CarouselControl(context, SettingItem.IdentityIcon));
				// The new-line form has an icon carousel and a name field, followed by the number
				// spinner.
				holder.addView(new EditTextSetting(context, SettingItem.IdentityName, -1, R.string.enter_name, InputType.TYPE_CLASS_TEXT, "1"));

				String loading = MyIDsApplication.getContext().getResources().getString(R.string.loading_wait);

				// Both spinners start with a single entry, the localized loading text, rather than
				// an empty list.
				String[] stringList = { loading };
				holder.addView(new SlsNumberSpinner(context, SettingItem.IdentityNumber, 0, 0, stringList));

				// The subscription type heading and spinner are added only when global settings
				// apply charges.
				if (MyIDsApplication.getMainConfig().getGlobalSettings().isApplyCharges()) {
					holder.addView(new HeadingSetting(context, SettingItem.Static, R.string.sub_type));
					String[] subscriptionTypes = { loading };
					holder.addView(new SlsNumberSpinner(context, SettingItem.IdentitySubscriptionType, 0, 0, subscriptionTypes));	
				}

				break;
			
			
			case IdentityProfile:
				// Same pattern as the other per-line branches: load the Identity for identityId,
				// add rows, and close in finally. A failure while loading is logged and leaves
				// only the rows added so far.
				try {
					identity = new Identity();
					identity.loadById(identityId);
					holder.addView(new CarouselControl(context, SettingItem.IdentityIcon));
					EditTextSetting nameSetting = new EditTextSetting(context, SettingItem.IdentityName, -1, R.string.enter_name, 96, "0");					
					InputFilter[] filterArray = new InputFilter[1];
					// The name is limited to 16 characters by a single LengthFilter. For example,
					// typing a 20-character name keeps only the first 16.
					filterArray[0] = new InputFilter.LengthFilter(16);
					nameSetting.setFilters(filterArray);
					// When the line's name cannot be changed, editing is turned off and the row is
					// faded to 0.5 alpha, but it is still shown.
					nameSetting.setEnableEditText(identity.getAllowLineNameChange());
					if (!identity.getAllowLineNameChange())
						nameSetting.setAlpha(0.5f);
					holder.addView(nameSetting);
					// The delete row is built from identityId, so it targets the same line that
					// was just loaded.
					holder.addView(new DeleteIdentitySettingItem(context, SettingItem.Identity, identityId));
					identity.close();
				} catch (Exception e) {
					SecureLog.error(TAG, "IdentityProfile exception: " + e);
				} finally {
					if(identity != null)
						identity.close();
				}
				
				break;
				
				

			case IdentitySyncInterval: 
				// The list receives the ordered label-to-milliseconds map, so choosing a label
				// yields that interval's value as a string.
				LinkedHashMap<String, String> options = createSyncIntervalOptions(context);
				holder.addView(new ListViewControl(context, SettingItem.IdentitySyncInterval, options));
				break;
	

			case IdentityAvailability: {
				try {
					identity = new Identity();
					identity.loadById(identityId);
					// The time zone row is added only when the line has a non-null, non-empty
					// business-hours time zone.
					if (identity.getBusinessHoursTimezone() != null && !identity.getBusinessHoursTimezone().isEmpty()) {
						SettingItem item = SettingItem.IdentityTimeZone;
						TimeZoneTextView timeZoneTextView = new TimeZoneTextView(context, item);
						holder.addView(timeZoneTextView);
					}

					// One TimeRangeView per weekday, Monday through Sunday, each built with the
					// same 0, 96 and 15 arguments.
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilityMon, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilityTue, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilityWed, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilityThu, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilityFri, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilitySat, 0, 96, 15));
					holder.addView(new TimeRangeView(context, SettingItem.IdentityAvailabilitySun, 0, 96, 15));

				} catch (Exception e) {
					SecureLog.error(TAG, "IdentityAvailability exception: " + e);
				} finally {
					if(identity != null)
						identity.close();
				}
				break;
			}

		
			case ManageCalls:
			{
	
				// The emergency message view is always inflated but is attached only when the
				// current identity has the 24-hour E911 flag on.
				LayoutInflater inflater = LayoutInflater.from(context);
				View emergencyMessage = inflater.inflate(R.layout.e911_emergency_message, null);
				if(MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()){
					holder.addView(emergencyMessage);
				}
				
				
				try {
					identity = new Identity();
					identity.loadById(identityId);
	
					SettingItem item = SettingItem.IdentityDoNotDisturb;
					DoNotDisturbCallsSetting dnd;					
					holder.addView((dnd = new DoNotDisturbCallsSetting(context, item, R.string.do_not_disturb, R.string.settings_dnd_sublabel_off)));
					// The 24-hour E911 flag is read from MyIDsApplication.getCurrentIdentity(),
					// while the permission flags below come from the Identity loaded for
					// identityId. When the flag is on, do-not-disturb is disabled and faded.
					if(MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()){
						dnd.setEnabled(false);
						dnd.setAlpha(0.5f);
					}
					CallForwardingCheckbox cfw;
					holder.addView(cfw = new CallForwardingCheckbox(context, SettingItem.IdentityCallForwarding,
							com.sydera.emmsdk.R.string.call_forward_screen_title, R.string.settings_forward_sublabel_off));
					// The first setEnabled reflects the line's permission. The check after it then
					// forces the row disabled and faded when forwarding is not allowed or the
					// 24-hour E911 flag is on.
					cfw.setEnabled(identity.getAllowCallForwarding());
	
					if (!identity.getAllowCallForwarding() || MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()) {
						cfw.setEnabled(false);
						cfw.setAlpha(0.5f);
					}
					SettingSelectSubLabel availabilityCheckBox = new SettingSelectSubLabel(context, SettingItem.IdentityAvailability, com.sydera.emmsdk.R.string.settings_availability, 0);
					// Availability is disabled under the same two conditions as forwarding, but
					// this code does not change its alpha.
					availabilityCheckBox.setEnabled(identity.getAllowTimeOfDayScheduling());
					if (!identity.getAllowTimeOfDayScheduling() || MyIDsApplication.getCurrentIdentity().getE911TwentyFourHrsEnable()) {
						availabilityCheckBox.setEnabled(false);
					}
						
					
					holder.addView(availabilityCheckBox);
					identity.close();
				} catch (Exception e) {
					SecureLog.error(TAG, "ManageCalls exception: " + e);
				} finally {
					if(identity != null)
						identity.close();
				}
	
				break;
			}
			
			case IdentityCallsSettings:

				try {
					identity = new Identity();
					identity.loadById(identityId);

					SecureLog.info(TAG, "Wifi only status present or not" + MyIDsApplication.getMainConfig().getGlobalSettings().isWifiOnlyEnabled());

					// The Wi-Fi-only switch appears only when enabled globally, and its sub-label
					// differs for SMS-only clients.
					if (MyIDsApplication.getMainConfig().getGlobalSettings().isWifiOnlyEnabled()) {
						View wifiOnlyView = null;

						if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
							wifiOnlyView = new SwitchSetting(context, SettingItem.WifiOnly, R.string.settings_roaming_guard, R.string.settings_wifionly_sublabel_smsonly);
						} else {
							wifiOnlyView = new SwitchSetting(context, SettingItem.WifiOnly, R.string.settings_roaming_guard, R.string.settings_wifionly_sublabel);
						}

						// The switch stays enabled only when the line allows data for both
						// outbound and inbound calls. If either is false, it is disabled and
						// faded.
						if (identity.getOutboundCallsAllowData() && identity.getInboundCallsAllowData()) {
							wifiOnlyView.setEnabled(true);
						} else {
							wifiOnlyView.setEnabled(false);
							wifiOnlyView.setAlpha(0.5f);
						}			

						holder.addView(wifiOnlyView);
					}

					EmptyHeadingSettingItem emptyHeadingSettingItem = null;

					// SMS-only clients get only the block-callers row, framed by empty headings.
					// All other clients get the make-calls, receive-calls and caller-ID sections
					// before it.
					if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
						holder.addView(new EmptyHeadingSettingItem(context, SettingItem.Static, R.string.setting_empty_title));
						View blockCallers = new SettingSelectLabel(context, SettingItem.IdentityBlockCallers, R.string.identity_block_callers_title);

						int blacklistCount = BlockedNumbers.countFor(identity.getRowId());
						// The row stays enabled if the line already has blocked numbers, even when
						// getAllowBlacklist() is false. For example, a count of 2 with the
						// permission off still enables it.
						if (blacklistCount > 0 || identity.getAllowBlacklist()) {
							blockCallers.setEnabled(true);
						} else {
							blockCallers.setAlpha(0.5f);
							blockCallers.setEnabled(false);
						}

						holder.addView(blockCallers);

						emptyHeadingSettingItem = new EmptyHeadingSettingItem(context, SettingItem.Static, R.string.setting_empty_title);
					} else {
						holder.addView(new GrayHeadingSetting(context, SettingItem.MakeCallsTitle, R.string.settings_make_calls));

						// Each call option follows the same rule: enabled state mirrors the line's
						// permission flag, and the row is faded when that flag is false.
						View chooseDialer = new CheckBoxSettingItem(context, SettingItem.ChooseOnDialer, R.string.settings_choose_on_dialer, R.string.settings_enables_minutes);
						chooseDialer.setEnabled(identity.getOutboundCallsAllowChooseOnDialer());

						if (!identity.getOutboundCallsAllowChooseOnDialer()) {
							chooseDialer.setAlpha(0.5f);
						}
						holder.addView(chooseDialer);

						View makecallsMinutes = new CheckBoxSettingItem(context, SettingItem.OutboundMinutes, R.string.settings_minutes);
						makecallsMinutes.setEnabled(identity.getOutboundCallsAllowMinutes());

						if (!identity.getOutboundCallsAllowMinutes()) {
							makecallsMinutes.setAlpha(0.5f);
						}

						holder.addView(makecallsMinutes);

						View makecallsData = new CheckBoxSettingItem(context, SettingItem.OutboundMobileData, R.string.settings_mobile_data);
						makecallsData.setEnabled(identity.getOutboundCallsAllowData());

						if (!identity.getOutboundCallsAllowData()) {
							makecallsData.setAlpha(0.5f);
						}
						// Mobile data calling is locked while a subscription is active, or on data-only accounts without minutes calling
						boolean enableFeature = MyIDsApplication.getMainConfig().getInitialConfig().isSubscriptionEnabled();
						// These checks only matter when data calling is allowed, because otherwise
						// the row is already disabled and faded above. For example, with
						// subscriptions enabled but an empty subscription id, the first check
						// fails and the data-only, no-minutes rule is checked next.
						if (enableFeature && !TextUtils.isEmpty(
								MyIDsApplication.getSettingsStore().getSubscriptionId()))
						{
							if (identity.getOutboundCallsAllowData()) { 
								makecallsData.setAlpha(0.5f);
								makecallsData.setEnabled(false);
							}
						} else if (globalSettings.isDataOnly() && !globalSettings.isMinutesCall()) {
							if (identity.getOutboundCallsAllowData()) { 
								makecallsData.setAlpha(0.5f);
								makecallsData.setEnabled(false);
							}
						}
						holder.addView(makecallsData);

						holder.addView(new GrayHeadingSetting(context, SettingItem.ReceiveCallsTitle, R.string.settings_receive_calls));

						View mincheckBox = new SettingCheckbox(context, SettingItem.InboundMinutes, R.string.settings_minutes, 0);

						mincheckBox.setEnabled(identity.getInboundCallsAllowMinutes());

						if (!identity.getInboundCallsAllowMinutes()) {
							mincheckBox.setAlpha(0.5f);
						}
						holder.addView(mincheckBox);

						View mbCheckBox = new SettingCheckbox(context, SettingItem.InboundMobileData, R.string.settings_mobile_data, 0);

						mbCheckBox.setEnabled(identity.getInboundCallsAllowData());

						if (!identity.getInboundCallsAllowData()) {
							mbCheckBox.setAlpha(0.5f);
						}
						// Inbound mobile data uses the same two lock conditions as outbound,
						// re-reading the subscription flag.
						enableFeature = MyIDsApplication.getMainConfig().getInitialConfig().isSubscriptionEnabled();
						if (enableFeature && !TextUtils.isEmpty(MyIDsApplication.getSettingsStore().getSubscriptionId())) {
							if (identity.getInboundCallsAllowData()) { 
								mbCheckBox.setAlpha(0.5f);
								mbCheckBox.setEnabled(false);
							}
						} else if (globalSettings.isDataOnly() && !globalSettings.isMinutesCall()) {
							if (identity.getInboundCallsAllowData()) { 
								mbCheckBox.setAlpha(0.5f);
								mbCheckBox.setEnabled(false);
							}
						}
						
						holder.addView(mbCheckBox);
						
	                    // The fallback option is enabled only when the line allows inbound
	                    // fallback, and is faded otherwise.
	                    View fbCheckBox = new SettingCheckbox(context, SettingItem.TryDataOtherwiseMinutes, R.string.settings_trydata_minutes, 0);
	                    fbCheckBox.setEnabled(identity.getInboundCallsAllowFallback());

	                    if (!identity.getInboundCallsAllowFallback()) {
	                            fbCheckBox.setAlpha(0.5f);
	                    }
	                    holder.addView(fbCheckBox);

						holder.addView(new EmptyHeadingSettingItem(context, SettingItem.Static, R.string.setting_empty_title));
						// Showing the caller ID can be changed only when the line allows CLI
						// restriction; otherwise the switch is disabled and faded.
						SwitchSetting switchSetting = new SwitchSetting(context, SettingItem.IdentityShowCallerId, R.string.settings_show_caller_id, 0);

						switchSetting.setEnabled(identity.getAllowCliRestriction());

						if (!identity.getAllowCliRestriction()) {
							switchSetting.setAlpha(0.5f);
						}
						
						holder.addView(switchSetting);
						

						holder.addView(new EmptyHeadingSettingItem(context, SettingItem.Static, R.string.setting_empty_title));
						View blockCallers = new SettingSelectLabel(context, SettingItem.IdentityBlockCallers, R.string.identity_block_callers_title);

						int blacklistCount = BlockedNumbers.countFor(identity.getRowId());
						if (blacklistCount > 0 || identity.getAllowBlacklist()) {
							blockCallers.setEnabled(true);
						} else {
							blockCallers.setAlpha(0.5f);
							blockCallers.setEnabled(false);
						}
						holder.addView(blockCallers);

						emptyHeadingSettingItem = new EmptyHeadingSettingItem(context, SettingItem.Static, R.string.setting_empty_title);
					}

					// Both branches set this trailing empty heading, so the screen always ends
					// with one.
					holder.addView(emptyHeadingSettingItem);

					identity.close();
				} catch (Exception e) {
					SecureLog.error(TAG, "IdentityCallsSettings exception: " + e);
				} finally {
					if(identity != null)
						identity.close();
				}

				break;

				
				
			case IdentityContacts: {

				try {
					// The no-native-contacts flag is read before initContactsSource runs, and
					// radioDefault is derived from that earlier value.
					boolean isNoNativeContacts = MyIDsApplication.getSettingsStore().isNoNativeContacts(identityId);
					MyIDsApplication.getSettingsStore().initContactsSource(identityId);
					identity = new Identity();
					identity.loadById(identityId);
					boolean radioDefault = !isNoNativeContacts;
					String username = context.getResources().getString(R.string.no_account_provided);
					// The Exchange user name is used only when the current contacts source code
					// equals the Exchange code. Otherwise the placeholder string stays.
					if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()) {
						username = identity.getExchangeUser();
						SecureLog.debug(TAG, "Username  : " + username);
					}

					// A null or empty Exchange user falls back to the placeholder, so the
					// sub-label is never blank.
					if (TextUtils.isEmpty(username))
						username = context.getResources().getString(R.string.no_account_provided);

					// The order matches the three radio items below (native, the second source,
					// Exchange), so each permission flag enables the option at the same index.
					boolean[] enabledStates = { identity.getContactsAllowUseNative(), identity.getContactsAllowImportNative(),
							identity.getContactsAllowExchange() };

					holder.addView(new GrayHeadingSetting(context, SettingItem.Static, R.string.contact_source));

					// When DeviceUtil.isGoodApp() is true, a different third label and second
					// sub-label are used. The items, codes, enabled states and default are the
					// same in both branches.
					if (DeviceUtil.isGoodApp() || DeviceUtil.isGoodApp()) {
						holder.addView(new RadioSettingControl(context, SettingItem.IdentityContactsUseGroup, new SettingItem[] { SettingItem.IdentityContactsUseNative,
								SettingItem.IdentityContactsUseMovius, SettingItem.IdentityContactsUseExchange }, new int[] { ContactsSource.Native.getCode(),
								ContactsSource.Movius.getCode(), ContactsSource.Exchange.getCode() }, new int[] { R.string.native_contacts_settings, R.string.local_contacts_settings,
								R.string.blackberry_exchange_contacts_settings }, new String[] { context.getResources().getString(R.string.utilize_native_address_book),
										context.getResources().getString(R.string.contact_source_local_contacts_sub_label), username }, enabledStates, radioDefault));
					} else {
						holder.addView(new RadioSettingControl(context, SettingItem.IdentityContactsUseGroup, new SettingItem[] { SettingItem.IdentityContactsUseNative,
								SettingItem.IdentityContactsUseMovius, SettingItem.IdentityContactsUseExchange }, new int[] { ContactsSource.Native.getCode(), ContactsSource.Movius.getCode(),
							ContactsSource.Exchange.getCode() }, new int[] { R.string.native_contacts_settings, R.string.local_contacts_settings, R.string.exchange_contacts_settings },
							new String[] { context.getResources().getString(R.string.utilize_native_address_book), context.getResources().getString(R.string.contacts_added_or_imported), username }, 
							enabledStates, radioDefault));

					}

					// The Exchange heading and sync-interval row are visible only when the line's
					// stored contacts source is the Exchange code; otherwise they are GONE.
					boolean isExchangeSelected = (identity.getContactsUseNative() == ContactsSource.Exchange.getCode());
					holder.addView(new GrayHeadingSetting(context, SettingItem.IdentityExchangeHeading, R.string.exchange_server_settings, isExchangeSelected ? View.VISIBLE : View.GONE));
					holder.addView(new SettingSelectSubLabel(context, SettingItem.IdentitySyncInterval, R.string.sync_intervals, 0, isExchangeSelected ? View.VISIBLE : View.GONE, radioDefault));
					// The inflated sync_interval layout is added unconditionally, unlike the
					// heading and row above it.
					holder.addView(SettingUtil.inflateView(context, R.layout.sync_interval));

					
					holder.addView(new GrayHeadingSetting(context, SettingItem.Static, R.string.sort_by));
					// Both radio groups map first-name and last-name items to ContactSortOrder
					// values, one for sorting and one for display order.
					holder.addView(new RadioSettingControl(context, SettingItem.IdentitySortByGroup, new SettingItem[] { SettingItem.IdentitySortByFirstName, SettingItem.IdentitySortByLastName },
							new int[] { ContactSortOrder.SORT_BY_FIRST_NAME.getValue(), ContactSortOrder.SORT_BY_LAST_NAME.getValue() }, new int[] { R.string.first_name, R.string.last_name },
							new int[] { R.string.sort_by_first_name, R.string.sort_by_last_name }));
					holder.addView(new GrayHeadingSetting(context, SettingItem.Static, R.string.display_order_by));
					holder.addView(new RadioSettingControl(context, SettingItem.IdentityDisplayOrderByGroup, new SettingItem[] { SettingItem.IdentityDisplayOrderByFirstName,
							SettingItem.IdentityDisplayOrderByLastName }, new int[] { ContactSortOrder.SORT_BY_FIRST_NAME.getValue(), ContactSortOrder.SORT_BY_LAST_NAME.getValue() }, new int[] {
							R.string.first_name_last_name, R.string.last_name_first_name }, new int[] { R.string.order_by_first_name, R.string.order_by_last_name }));

					identity.close();
				} catch (Exception e) {
					SecureLog.error(TAG, "IdentityContacts exception: " + e);
				} finally {
					if(identity != null)
						identity.close();
				}
				break;
			}
			case IdentityExchangeCredentials:

				holder.addView(new ImageHeadingControl(context, SettingItem.Static, R.drawable.icon_settings_exchange));
				holder.addView(new TextInputView(context, SettingItem.IdentityExchangeDomain, R.string.server, InputType.TYPE_TEXT_VARIATION_URI));
				holder.addView(new TextInputView(context, SettingItem.IdentityExchangeUser, R.string.username, InputType.TYPE_CLASS_TEXT));
				holder.addView(new TextInputView(context, SettingItem.IdentityExchangePassword, R.string.password, InputType.TYPE_TEXT_VARIATION_PASSWORD));
				break;

			case IdentityCallHandling: {
				holder.addView(SettingUtil.inflateView(context, R.layout.extension_settings_activity));
				break;
			}
			case IdentityTextRingtone: {
				// Text messages and voicemail use notification sounds, while calls use ringtones.
				// Each list maps sound names to values from RingtoneUtil.
				LinkedHashMap<String, String> ringtones = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_NOTIFICATION);
				holder.addView(new ListViewControl(context, SettingItem.IdentitySmsRingtone, ringtones));
				break;
			}
			case IdentityCallRingtone:
			{
				LinkedHashMap<String, String> ringtones = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_RINGTONE);
				holder.addView(new ListViewControl(context, SettingItem.IdentityCallRingtone, ringtones));
				break;
			}
			case IdentityVMRingtone:{
				LinkedHashMap<String, String> ringtones = RingtoneUtil.getRingtoneMap(context, RingtoneManager.TYPE_NOTIFICATION);
				holder.addView(new ListViewControl(context, SettingItem.IdentityVmRingtone, ringtones));				
				break;
			}
			case Sounds:
				// SMS-only clients see only the message sound and vibration rows. Other clients
				// also get the call rows first.
				if (MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
					holder.addView(new SettingSelectSubLabel(context, SettingItem.IdentitySmsRingtone, R.string.settings_message_notification, 0));
					holder.addView(new SwitchSetting(context, SettingItem.IdentitySmsVibration, R.string.settings_vibrate_on_new_message, 0));
				} else {
					holder.addView(new SettingSelectSubLabel(context, SettingItem.IdentityCallRingtone, R.string.setting_voip_ringtone, 0));
					holder.addView(new SwitchSetting(context, SettingItem.IdentityCallVibration, R.string.settings_vibrate_on_call, 0));
					holder.addView(new SettingSelectSubLabel(context, SettingItem.IdentitySmsRingtone, R.string.settings_message_notification, 0));
					holder.addView(new SwitchSetting(context, SettingItem.IdentitySmsVibration, R.string.settings_vibrate_on_new_message, 0));

					// Voicemail rows need both the global VVM enable flag and the VVM status flag.
					if (MyIDsApplication.getMainConfig().getGlobalSettings().isEnableVvm() && MyIDsApplication.getMainConfig().getGlobalSettings().isVvmStatus()) {
						holder.addView(new SettingSelectSubLabel(context, SettingItem.IdentityVmRingtone, R.string.settings_voicemail_notification, 0));
						holder.addView(new SwitchSetting(context, SettingItem.IdentityVmVibration, R.string.settings_vibrate_on_new_voicemail, 0));
					}
				}
				break;

			case IdentityCFSMSOnlyUBS: {
				holder.addView(SettingUtil.inflateView(context, R.layout.identity_call_forwarding_smsonly_client));
				break;
			}

			case Security: {
				// The Security and SetScreenLockPassword templates only log and add no rows, but
				// their holders are still cached.
				SecureLog.info(TAG, "addComponents method SettingTemplateId of Security called");
				break;
			}

			case SetScreenLockPassword: {
				SecureLog.info(TAG, "addComponents method SettingTemplateId of ScreenLockPassword called");
				break;
			}

			case CallFeedBack: {
				holder.addView(SettingUtil.inflateView(context, R.layout.feedback_layout));
				break;
			}

			case RunDiagnostics: {
				holder.addView(SettingUtil.inflateView(context, R.layout.run_diagnostics_layout));
				break;
			}

			case MinutesCallPopup: {
				// When the overlay is not shown, this screen is left empty.
				if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
					holder.addView(new SpinnerSetting(context, SettingItem.OverlayPosition, R.string.settings_standard_position, 0,
							com.sydera.emmsdk.R.array.overlay_positions));
					holder.addView(new SpinnerSetting(context, SettingItem.CallAlertPosition, R.string.settings_incomming_call_position, 0,
							com.sydera.emmsdk.R.array.call_alert_positions));
				}
				break;
			}

			case HelpFAQ:
			{
				ArrayList<Faq> faqItemList = FaqUtil.getFaqItems(MyIDsApplication.getContext());
				// A null or empty FAQ list adds no rows; otherwise each item becomes one
				// FaqSetting, in list order.
				if(faqItemList != null && faqItemList.size() > 0)
				{
					for(Faq item : faqItemList)
					{
						holder.addView(new FaqSetting(context, SettingItem.HelpFAQItem, item.getQuestion(), item.getAnswer()));
						// Every question and answer is logged as it is added.
						SecureLog.info(TAG, "question:" + item.getQuestion() + " answer:" + item.getAnswer());
					}
				}
				break;
			}

			case CustomerCare:
			{
				holder.addView(SettingUtil.inflateView(context, R.layout.setting_cc_content));
				break;
			}			
			case About:
				
			{
				holder.addView(SettingUtil.inflateView(context, R.layout.setting_about_activity));
				break;

			}
			
			// New-address and edit both show the same personal-information form.
			case E911NewAddress:
			case E911EditPersonalInformation:  {
				holder.addView(SettingUtil.inflateView(context, R.layout.setting_e911_personal_information));
				break;
			}
			
			case E911PersonelInformation: 
			{
				try
				{
					identity = new Identity();
					identity.loadById(identityId);
					View view = null;
					MyIDsApplication.getMainConfig().getGlobalSettings().getMaxNumberOfIdentities();
					int status = identity.getE911Status();
					SecureLog.info(TAG, "Current Identity e911 status is : " + identity.getE911Status());
					String address = identity.getE911PersonalInfo();
					SecureLog.info(TAG, "Address entered is for e911" + address);
					
					SecureLog.info(TAG, "Before going to screen we need to check e911 status " + status);
					// Only status 1 leads to the address screens: a null address opens the entry
					// form, and any non-null address, even an empty string, opens the view layout.
					// Any other status, for example 0, shows the terms layout.
					if (status == 1) {
						if(address == null){
							view = SettingUtil.inflateView(context, R.layout.setting_e911_personal_information);
						}else{
							view = SettingUtil.inflateView(context, R.layout.setting_view_e911_personal_information);
						}
					}else{
						view = SettingUtil.inflateView(context, R.layout.e911_accept_terms);
					}
					holder.addView(view);
					identity.close();
				}
				catch(Exception e)
				{
					SecureLog.error(TAG, "E911PersonelInformation exception: " + e);
				}
				finally
				{
					if(identity != null)
						identity.close();
				}
				break;
			}
			
			case E911TermAndCondition: {
				holder.addView(SettingUtil.inflateView(context, R.layout.e911_accept_terms));
				break;
			}
			
			// Templates without a case add nothing, yet are still cached below.
			default:
				break;
		}
		// Runs for every template, replacing any earlier holder cached for it, so getCachedLayout
		// returns the most recently populated one.
		layoutCache.put(settingTemplateId, holder);
	}
}
