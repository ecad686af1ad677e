/*
 * Renders a labelled checkbox row for one setting and turns user ticks into a saved value plus an
 * action sent to the hosting activity. The loaded string value sets the first state. After that,
 * touch listeners on the box and on the row set userTouched, and the change and click handlers
 * read it and then clear it. A tick can be refused and rolled back: for read-only items when no
 * network is available, and for the OutboundMobileData control according to the identity's E911
 * status and GPS state. Unchecking a non-compact item is normally reverted, with
 * otherCheckBoxStatus and userTouched deciding whether it may stay unchecked.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.IdentityCallSettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids_vvm.sms.Utils;
import app.contact.Identity;
import app.log.SecureLog;

public class CheckBoxSettingItem extends SettingBase
{
	private static final String TAG = "SetCheckSubtitle";
	private final int labelResId;
	/**
	 * Zero means the item has no sublabel, and both inflateLayout and setSubLabelText then leave
	 * the sublabel view alone.
	 */
	private final int subLabelResId;
	private TextView labelView;
	private TextView subLabelView;
	protected CheckBox checkBox;
	
	protected LinearLayout mainLayout;
	
	/**
	 * While false, an uncheck of a non-compact item that did not follow a touch is allowed to
	 * stand; it is set back to true after such an uncheck, after a refused tick in the non-compact
	 * path, and by setOtherCheckBox.
	 */
	public boolean otherCheckBoxStatus = true;
	/**
	 * Set by the touch listeners before the click or change handling runs, and cleared when that
	 * handling finishes without an early return, so it marks a change that came from a finger.
	 */
	public boolean userTouched = false; 
	
	
	public CheckBoxSettingItem(Context context, SettingItem settingItem, int labelResId)
	{
		// The single-label form uses the newer layout and has no sublabel.
		super(context, settingItem, R.layout.setting_checkbox_label_new);	
		this.labelResId = labelResId;
		this.subLabelResId = 0;
		// inflateLayout runs only after both resource ids are stored, because it reads them.
		inflateLayout(context);
	}
	
	public CheckBoxSettingItem(Context context, SettingItem settingItem, int labelResId, int subLabelResId)
	{
		super(context, settingItem, R.layout.setting_checkbox_label);
		this.labelResId = labelResId;
		this.subLabelResId = subLabelResId;
		inflateLayout(context);
	}
	

	@Override
	protected boolean useMessageHandler()
	{
		return true;
	}
	
		
	@Override
	protected void inflateLayout(Context context)
	{
		super.inflateLayout(context);

		// checkBox and mainLayout are used later without null checks, so both layouts must contain
		// these ids.
		checkBox = (CheckBox) findViewById(R.id.setting_item_checkbox);
		mainLayout = (LinearLayout) findViewById(R.id.settings_item_main_layout);
		labelView = (TextView) findViewById(R.id.setting_item_label);
		
		if(labelView != null)
		{
			String label = getResources().getString(labelResId);

			if(labelView != null) {
				labelView.setText(label);
			}
		}
		
		if(subLabelResId != 0)
		{
			// Only looked up when a sublabel id was given, so subLabelView stays null otherwise.
			subLabelView = (TextView) findViewById(R.id.setting_item_sublabel);
			
			if(subLabelView != null && subLabelResId != 0)
			{
				String subLabel = getResources().getString(subLabelResId);

				if(subLabelView != null)
				{
					subLabelView.setText(subLabel);
					subLabelView.setVisibility(VISIBLE);
				}
			}
		}
	}
	
	public boolean getOtherCheckBox()
	{
		SecureLog.info(TAG, "previousCheckboxStatus" + otherCheckBoxStatus);
		// Read by the uncheck guard in both the change and the click handlers.
		return otherCheckBoxStatus;
	}
		
	@Override
	protected void onSettingLoad(String val)
	{
		SecureLog.info(TAG, "onSettingLoad()- " + toString() + "  val: " + val);
		super.onSettingLoad(val);
		boolean flag = false;
		// An empty or null value gives unchecked, and Boolean.parseBoolean is true only for "true"
		// in any case, so "1" or "yes" also give unchecked.
		if(TextUtils.isEmpty(val))
		{
			flag = false;
		}
		else
		{
			flag = Boolean.parseBoolean(val);
		}
		// On the first load the state is set before any listener is installed, so it sends no
		// action; each call installs new listeners in place of earlier ones.
		checkBox.setChecked(flag);
		
		
		// Returning false lets the event go on to the normal check and click handling after the
		// flag is set.
		checkBox.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				userTouched = true;
				return false;
			}
		});
		
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				userTouched = true;
				return false;
			}
		});
		
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				SecureLog.info(TAG, "onCheckedChanged() - " + checkBox.getText() + "  isChecked: " + String.valueOf(isChecked));
				
				SecureLog.info(TAG, "ControllID is ::" + getControlId());
				
				if(isChecked) 
				{
					
					SecureLog.info(TAG, "Changing switch mode");
					
					// Non-compact items go through the network and E911 checks; compact items take
					// the simpler path further down.
					if(!isCompact())
					{
						SecureLog.info(TAG, "Checkbox checked checkBoxesDisableMode() is false");
						if(isReadOnly())
						{
							boolean isNetworkAvailable = Utils.isNetworkAvailable();
							
							// Without network the tick is undone and the handler returns before
							// anything is saved or sent.
							if(!isNetworkAvailable)
							{
								Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_LONG).show();
								checkBox.setChecked(!isChecked);
								otherCheckBoxStatus = true;
								return;
							}
							
							SecureLog.info(TAG, "Checkbox checked required data connection and Utils network avaialable");
						
							saveValue(String.valueOf(isChecked));
							activity.handleAction(getControlId(), String.valueOf(isChecked));
							
						}
						else
						{
							SecureLog.info(TAG, "Checkbox checked not required data conneciton..");
							
							String ctrlId=getControlId().toString();
							SecureLog.info(TAG, "ControllId is for with the string"+ctrlId);
						
							// Only this control consults E911; the identity comes from the
							// activity, or from the active identity when the activity reports -1.
							if(ctrlId.equals("OutboundMobileData")){
								long identityid = activity.getIdentityId();
								if ( identityid == -1)
								{
									identityid =  MyIDsApplication.getActiveIdentityId();
					
								}
								Identity id = new Identity();
								id.loadById(identityid);
								
								int e911_staus =id.getE911Status();
								id.close();
								
							// With E911 support, status 0 sends the action without saving here,
							// status 2 reverts the tick and shows a message, and any other status
							// needs GPS enabled before saving and sending.
							if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support())
							{
								SecureLog.info(TAG, "E911 feature is enabled");
								
								if (e911_staus==0)
								{		
									SecureLog.info(TAG, "E911 is not activated");
							
									activity.handleAction(getControlId(), String.valueOf(isChecked));
								}
								else if(e911_staus == 2)
								{
									SecureLog.info(TAG, "E911 status is in Declined mode");
									checkBox.setChecked(false);
									otherCheckBoxStatus = true;
									Toast.makeText(activity, R.string.e911_service, Toast.LENGTH_SHORT).show();
									return;
								}
								else
								{
									SecureLog.info(TAG, "E911 is activated");
									
									LocationManager locationManager=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
									
									// getting GPS status
							        boolean isGPSEnabled = false;
									// An exception from the provider query leaves GPS treated as
									// disabled, so the location-settings request runs instead of
									// saving.
									try{
										isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
									}catch(Exception e){
									}
									if(isGPSEnabled == true)
									{
										saveValue(String.valueOf(isChecked));
										activity.handleAction(getControlId(), String.valueOf(isChecked));
									}
									else 
									{ 
										SecureLog.info(TAG, "Enable GPS Location");
							
										// Records the outbound setting as the only pending one
										// before asking for location settings; the value is
										// neither saved nor sent here.
										IdentityCallSettingActivity.wifiOnlyPending = false;
										IdentityCallSettingActivity.outboundSettingPending = true;
										IdentityCallSettingActivity.inboundSettingPending = false;
										IdentityCallSettingActivity.outboundMinutesPending = false;
							
										PermissionManager permissonManager = PermissionManager.initInstance(activity);
										permissonManager.checkLocationSettings(activity,activity);							
									}
								}
							}
							else {									
							
								SecureLog.info(TAG, "E911 feature is not enabled");
								
								// Without E911 support the value is saved and sent with no status
								// or GPS check.
								saveValue(String.valueOf(isChecked));
								activity.handleAction(getControlId(), String.valueOf(isChecked));
							}
							}
							else
							{
								SecureLog.info(TAG, "E911 this is not outbound minutes");
								
								saveValue(String.valueOf(isChecked));
								activity.handleAction(getControlId(), String.valueOf(isChecked));
							}
							
						}
						
						
					}
					else
					{
						SecureLog.info(TAG, "Checkbox checked checkBoxesDisableMode() is true");
						// Compact items skip the E911 checks; a failed network check reverts
						// through buttonView and leaves otherCheckBoxStatus unchanged.
						if(isReadOnly())
						{
							boolean isNetworkAvailable = Utils.isNetworkAvailable();
							if(!isNetworkAvailable)
							{
								Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_LONG).show();
								buttonView.setChecked(!isChecked);
								return;
							}
						}
	
						saveValue(String.valueOf(isChecked));
						activity.handleAction(getControlId(), String.valueOf(isChecked));
					}
				}
			    else
			    {
			    	// Compact items accept an uncheck without saving or sending anything;
			    	// non-compact items revert it unless otherCheckBoxStatus is false and no touch
			    	// came before the change.
			    	if(!isCompact())
			    	{
			    		SecureLog.info(TAG, "Switch already checked, unched is not possible");
			    		if(!getOtherCheckBox())
			    		{
			    			if(userTouched)
			    			{
			    				checkBox.setChecked(true);
			    			}
			    			else
			    			{
			    				
			    				checkBox.setChecked(false);
			    				// After one untouched uncheck is allowed, the flag returns to
			    				// true, so the next one is reverted again.
			    				otherCheckBoxStatus = true;
			    			
			    			}
			    		}
			    	
			    		else
				    	{
				    		checkBox.setChecked(true);
				    	}
			    	}
			    }
				userTouched = false;
			}
		});
		
		// Tapping the row mirrors the checkbox listener, but it always targets true and ticks the
		// box itself; where that tick runs the listener's checked path, the listener sends the
		// action. When the box is already checked, the same uncheck guard applies.
		mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SecureLog.info(TAG, "Layout clicked");
				
				// The row acts on the box's current state and always aims for checked.
				if(!checkBox.isChecked())
				{
					
					SecureLog.info(TAG, "Check box is already checked false");
					
					SecureLog.info(TAG, "Changing switch mode");
					
					if(!isCompact())
					{
						if(isReadOnly())
						{
							boolean isNetworkAvailable = Utils.isNetworkAvailable();
							if(!isNetworkAvailable)
							{
								Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_LONG).show();
								checkBox.setChecked(false);
								otherCheckBoxStatus = true;
								return;
							}
							saveValue(String.valueOf(true));
							// setChecked(true) also fires the change listener above, which runs
							// its own checked-path handling and sends the action.
							checkBox.setChecked(true);
						}
						else
						{
							SecureLog.info(TAG, "Checkbox checked not required data conneciton..");
							
							String ctrlId=getControlId().toString();
							SecureLog.info(TAG, "ControllId is for with the string"+ctrlId);
						
							// Unlike the change handler, status 0 sends the action without ticking
							// the box, while other statuses tick the box and leave the GPS check
							// to the change handler.
							if(ctrlId.equals("OutboundMobileData")){
								long identityid=activity.getIdentityId();
								if ( identityid == -1)
								{
									identityid =  MyIDsApplication.getActiveIdentityId();
					
								}
								Identity id = new Identity();
								id.loadById(identityid);
								
							
								int e911_staus =id.getE911Status();
								
								id.close();
								
								if(MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support())
								{
									SecureLog.info(TAG, "E911 feature is enabled");
								
									if (e911_staus==0)
									{
										SecureLog.info(TAG, "E911 is not activated");
									
										activity.handleAction(getControlId(), String.valueOf(true));
									}
									else if(e911_staus == 2)
									{
										SecureLog.info(TAG, "E911 status is in Declined mode");
										checkBox.setChecked(false);
										otherCheckBoxStatus = true;
										Toast.makeText(activity, R.string.e911_service, Toast.LENGTH_SHORT).show();
										return;
									}
									else
									{
										SecureLog.info(TAG, "E911 is activated");
											
										checkBox.setChecked(true);
									}
								}
								else
								{
									SecureLog.info(TAG, "E911 feature is not enabled");
									
									saveValue(String.valueOf(true));
									checkBox.setChecked(true);
								}
							}
							else
							{
								SecureLog.info(TAG, "E911 this is not outbound minutes");
								
								saveValue(String.valueOf(true));
								checkBox.setChecked(true);
							}
						}
					}
					else
					{
						// Compact rows only need network when read-only, then save true and tick
						// the box.
						if(isReadOnly())
						{
							boolean isNetworkAvailable = Utils.isNetworkAvailable();
							if(!isNetworkAvailable)
							{
								Toast.makeText(activity, R.string.setting_network_not_available, Toast.LENGTH_LONG).show();
								checkBox.setChecked(false);
								return;
							}
						}
	
						saveValue(String.valueOf(true));
						checkBox.setChecked(true);
					}
				}
			    else
			    {
			    	
			    	SecureLog.info(TAG, "Check box is already checked true");
			    	// Because the row's touch listener sets userTouched before a finger tap, a
			    	// tapped checked row stays checked; it is unchecked only when the click comes
			    	// without a touch while otherCheckBoxStatus is false.
			    	if(!isCompact())
			    	{
			    		SecureLog.info(TAG, "Switch already checked, unched is not possible");
			    		if(!getOtherCheckBox())
			    		{
			    	
			    			if(userTouched)
			    			{
			    				checkBox.setChecked(true);
			    			}
				    		else
				    		{
				    			checkBox.setChecked(false);
								otherCheckBoxStatus = true;
				    		}
			    		}
			    		else
				    	{
				    		checkBox.setChecked(true);
				    	}
			    	}
			    }
				userTouched = false;
			}
		});
	}
	
	public boolean isChecked()
	{
		return(checkBox.isChecked());
	}
	
	public void setChecked(boolean val)
	{
		// Once onSettingLoad has installed the listener, a change made here runs the same handling
		// with userTouched false.
		checkBox.setChecked(val);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Both the box and the row carry listeners, so both are disabled along with the base view.
		checkBox.setEnabled(enabled);
		mainLayout.setEnabled(enabled);
		
		super.setEnabled(enabled);
	}
	
	public void setOtherCheckBox(boolean otherCheckBoxStatus)
	{
		this.otherCheckBoxStatus = otherCheckBoxStatus;
	}
	
	public void setSubLabelText(String text)
	{
		// Does nothing for items built without a sublabel id.
		if(subLabelResId != 0)
		{
			if(subLabelView != null)
			{
				subLabelView.setText(text);
				subLabelView.setVisibility(VISIBLE);
			}
		}
	}
}
