/*
 * Provides a settings row that deletes an identity after a confirmation dialog, and hides itself
 * while only one identity exists. A tap checks the identity count and the network before the
 * dialog, and confirming shows progress and starts DeleteIdentityAction. Results arrive as
 * EventBus events on the inner handler. That handler dismisses progress and, when the result
 * number is "0", starts DeleteE911SubscriberAction, refreshes visibility and reposts the event
 * with its number changed to "-1". The handler also recounts identities on ContactCard events and
 * reloads the identity on EmptyHolder events.
 */
package com.sydera.myids.ui.setting.control.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DeleteE911SubscriberAction;
import com.sydera.myids.service.actions.DeleteIdentityAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.util.AlertUtil;
import app.contact.Identity;
import app.contacts.events.ContactCard;
import app.contacts.events.EmptyHolder;
import app.contacts.events.MessageEntry;
import app.contacts.events.ScheduledCall;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeleteIdentitySettingItem extends SettingBase
{
	private static final String TAG = "SettingDeleteIdentity";
	/**
	 * Static and shared by all instances; at delete time a non-empty value is used as is, and only
	 * an empty one is filled with the identity's number.
	 */
	public static String pendingDeleteKey = "";
	/**
	 * Created together with the item, so it registers on the default EventBus during construction;
	 * it is unregistered when the item is detached from the window and registered again when attached.
	 */
	private IdentityEventHandler eventHandler = new IdentityEventHandler();

	private LinearLayout deleteLayout;
	
	private long identityId;
	/**
	 * Instantiates a new Delete identity setting item.
	 *
	 * @param context the context
	 * @param settingItem the setting item
	 * @param identityId the identity id
	 */
	public DeleteIdentitySettingItem(Context context, SettingItem settingItem, long identityId) {
		super(context, settingItem, R.layout.setting_delete_identity);
		this.identityId = identityId;
		inflateLayout(context);
	}
	
	/**
	 * Kept so that showNetworkUnreachableDialog does not open a second dialog while one is still
	 * showing.
	 */
	AlertDialog confirmDialog = null;

	@SuppressWarnings("unused")
	private void showNetworkUnreachableDialog(Context context)
	{
		if(confirmDialog != null && confirmDialog.isShowing()) {
			return;
		}
		
		String title = context.getString(R.string.call_network_unreachable);
		String message = context.getString(R.string.network_unreachable);
		
		AlertDialog.Builder builder = new MAMAlertDialogBuilder(context);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		confirmDialog = builder.create();
		// When the onboarding overlay is active, the dialog is given an overlay window type; from
		// API 26 TYPE_APPLICATION_OVERLAY must be used in place of TYPE_SYSTEM_ALERT.
		if(MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);		
			else
			confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		
		confirmDialog.setTitle(title);
		confirmDialog.show();
	}
	
	public class IdentityEventHandler
	{
		/**
		 * Instantiates a new Identity event handler.
		 */
		public IdentityEventHandler()
		{
			EventBus.getDefault().register(this);
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			EventBus.getDefault().unregister(this);
		}
		
		/**
		 * Handlers run on the main thread because they touch views and show toasts.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleIdentityAdd(ContactCard value)
		{	
			updateDeleteVisibility();
		}	
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleIdentityDelete(ScheduledCall call)
		{	
			// Progress is dismissed for every result, whatever its number.
			if(activity != null) activity.dismissProgress();
			if(TextUtils.equals(call.number, "0"))
			{
				if(activity != null)
				{
					
					Identity identity = activity.getIdentity();
					
					try
					{
						identity.loadById(identityId);
						if(identity != null)
						{
							final String address = MyIDsApplication.getSettingsStore().getDeviceNumber();
							final String password = (TextUtils.isEmpty(identity.getSipPassword()) ? "" : identity.getSipPassword());
							if(pendingDeleteKey.isEmpty()){
							pendingDeleteKey = identity.getNumber();
							}
							DeleteE911SubscriberAction.start(pendingDeleteKey, password, address);
							updateDeleteVisibility();
							// Changing the number before reposting means that this handler, when
							// it gets the event again, matches neither "0" nor "23003".
							call.number = "-1";
							MessageEntry message = new MessageEntry();
							message.sender = "0";
							message.body = call.label;
							message.time= call.time;
							EventBus.getDefault().post(call);
						}
					}
					catch(Exception ignore)
					{}
					finally
					{
						if(identity != null)	identity.close();
					}
				}
			}else{
				if(TextUtils.equals(call.number, "23003")){
				
					
					Toast.makeText(activity, R.string.unable_to_delete_identity, Toast.LENGTH_SHORT).show();

					
				}
			}
		}
		
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handleIdentityProfileChange(EmptyHolder msg)
		{	
			refreshIdentity();
		}
	}
	
	/**
	 * creates the main view layout.
	 */
	@Override
	protected void inflateLayout(Context context)
	{
		super.inflateLayout(context);
			
		deleteLayout= (LinearLayout)findViewById(R.id.setting_item_delete_layout);
		// Tapping refuses to delete the last identity before checking the network; the confirm
		// dialog opens only when more than one identity exists and a connection is present.
		deleteLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			Identity identity = new Identity();
		
			int totalIdentities = identity.countWhere(null, null);
		
			if(totalIdentities > 1)
			{
				if(checkNetworkConnection()){
					showDeleteConfirmDialog();
				}
				else
				{
					SecureLog.info(TAG, "There is no internet connection..!!");	
				}
				
			}
			else 
			{
			
				Toast.makeText(activity, com.sydera.emmsdk.R.string.identity_cannot_delete_last_identity, Toast.LENGTH_SHORT).show();
				
			}
			}});
		refreshIdentity();
		updateDeleteVisibility();
	}
	
	protected boolean checkNetworkConnection()
	{
		
		// Uses the application context; with no connection it shows the unreachable alert and
		// returns false, which stops the tap there.
		Context mContext = MyIDsApplication.getContext();
			

		boolean isInternetAvailable = ConnectivityReceiver.isConnected(mContext);
		SecureLog.info(TAG, "Network connection status: " + isInternetAvailable);
		
		if(!isInternetAvailable)
		{
			AlertUtil.showNetworkUnreachableAlert(mContext);
		}
		
		return isInternetAvailable;
	}

	
	private void showDeleteConfirmDialog()
	{
		// Loads the identity only to put its name in the question; it is closed in finally, so the
		// delete button loads it again.
		Identity identity = activity.getIdentity();
		
		try
		{
			identity.loadById(identityId);
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
			builder.setTitle(R.string.id_confirm_delete_title)
				.setMessage(String.format(getResources().getString(R.string.id_confirm_delete_question), identity.getName()))
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { return; } })
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Identity identity = activity.getIdentity();
						
						// Recounts when the user confirms, so the last identity is refused even if
						// the count dropped while the dialog was open.
						if (identity.countWhere(null, null) <= 1)
						{
							Toast.makeText(activity, com.sydera.emmsdk.R.string.identity_cannot_delete_last_identity, Toast.LENGTH_SHORT).show();
						}
						else
						{
							identity.loadById(identityId);
							if(identity != null)
							{
								if(activity != null) activity.showProgress(R.string.loading_wait);
								
								final String address = MyIDsApplication.getSettingsStore().getDeviceNumber();
								final String password = (TextUtils.isEmpty(identity.getSipPassword()) ? "" : identity.getSipPassword());
								// The progress shown above is dismissed by handleIdentityDelete
								// when the result event arrives.
								DeleteIdentityAction.start(identity.getRowId(), identity.getNumber(), address, password);
						
								
							}
						}
					}
				});
			builder.show();
		}
		catch (Exception exception) {}
		finally
		{
			if(identity != null)	identity.close();
		}
	}
	
	
	/**
	 * Loads the identity for the current id.
	 *
	 */
	private void refreshIdentity()
	{
		Identity identity = new Identity();
		
		try
		{
			boolean success = identity.loadById(identityId);
			
			// The identity is refreshed only when loadById reports success; exceptions are
			// ignored.
			if(success)
			{
				identity.loadById(identityId);
			}
		}
		catch (Exception exception) {}
		finally
		{
			identity.close();	
		}
	}
	
	/**
	 * Shows the delete option only while more than one identity exists.
	 *
	 */
	private void updateDeleteVisibility()
	{
		Identity identity = new Identity();
		int totalIdentities = identity.countWhere(null, null);
		
		deleteLayout.setVisibility(totalIdentities > 1 ? VISIBLE : GONE);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registers again only after a detach, and recounts then, because count changes may have
		// been posted while the handler was unregistered.
		if(!EventBus.getDefault().isRegistered(eventHandler))
		{
			EventBus.getDefault().register(eventHandler);
			updateDeleteVisibility();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Unregisters before the base detach so no further events reach a view that has left the
		// window.
		EventBus.getDefault().unregister(eventHandler);
		super.onDetachedFromWindow();
	}

	/**
	 * Sets identity id.
	 *
	 * @param id the identity id
	 */
	public void setIdentityId(long id)
	{
		// Reloads only when the id actually changes; visibility is not recomputed here because it
		// depends on the total count, not on which identity is shown.
		if(identityId != id)
		{
			identityId = id;
			
			refreshIdentity();
		}
	}
}
