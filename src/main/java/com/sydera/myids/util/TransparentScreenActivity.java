/*
 * Requests runtime permissions on behalf of other parts of the app and then resumes the work that
 * was waiting for them. The starter passes a "Permission" extra, plus "Mode" or "PermList" in some
 * cases; onMAMCreate reads them, and requestPermissionsForPermission turns the key into a
 * permission set and a request code. onRequestPermissionsResult, onMAMActivityResult and
 * onMessageEvent all branch on those same codes. Each one resumes a call, sends pending SMS or
 * enables an inbound setting and finishes, or else shows a denial dialog or hands over to
 * PermissionsUtil. The two fields are set once at creation and read by later handlers.
 */
package com.sydera.myids.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.BaseServiceAction;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.ui.util.PermissionManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dispatch.SmsMessageSender;
import app.log.SecureLog;
import app.permission.PermissionsUtil;
import app.permission.event.PermissionResultEvent;
import app.permission.dialog.AudioPhonePermissionsDialog;
import app.permission.dialog.AudioLocationPermissionsDialog;
import app.permission.dialog.PhoneStatePermissions;
import app.permission.dialog.SmsPermissions;
import app.sip.account.SipManager;

public class TransparentScreenActivity extends MAMAppCompatActivity {

	private static final String TAG = "TransparentScreen";

	/**
	 * Holds the value of the "Permission" extra. It selects the request and, for code 1112,
	 * decides between a vetted call and a resumed call. If the extra is missing this stays null,
	 * and the first equals call on it throws.
	 */
	private String permission;
	/**
	 * Holds the value of the "Mode" extra, which only the SMS paths read: "Normal" calls
	 * sendPendingIfNeeded and any other value calls sendPending. Those paths need the extra to be
	 * present, because mode.equals on null throws.
	 */
	private String mode;

	/**
	 * RECORD_AUDIO and AudioE911 share code 1112; AudioLocation and AudioFallback take their list
	 * from the "PermList" extra. An unknown key finishes at once, and so does TDMOverlay once
	 * onboarding no longer wants the overlay.
	 */
	private void requestPermissionsForPermission() {

		if (permission.equals("android.permission.RECORD_AUDIO") || permission.equals("AudioE911")) {
			int access_fine_location = ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
			// -1 is PackageManager.PERMISSION_DENIED, so location is requested together with audio
			// only when it is missing. Audio stays first in the array, which is the order
			// getPermissionRationale relies on for two results.
			if (access_fine_location==-1) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1112);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 1112);
			}
		} else if (permission.equals("TDMOverlay")) {
			if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
				PermissionManager.checkDrawOverlayPermission(this);
			} else {
				this.finish();
			}
		} else if (permission.equals("AudioLocation")) {
			ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("PermList"), 1128);
		} else if (permission.equals("AudioFallback")) {
			ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("PermList"), 1129);
		} else if (permission.equals("SMS")) {
			ActivityCompat.requestPermissions(this, SmsPermissions.permissions, 1113);
		} else if (permission.equals("AudioPhone")) {
			ActivityCompat.requestPermissions(this, AudioPhonePermissionsDialog.permissions, 1131);
		} else if (permission.equals("TDMPhone")) {
			ActivityCompat.requestPermissions(this, PhoneStatePermissions.permissions, 1116);
		} else {
			this.finish();
		}
	}

	/**
	 * Picks the denial dialog text from the code 1112 results. With two results, index 0 is audio
	 * and index 1 is location: both denied gives the combined text, audio denied gives the audio
	 * text, and anything else gives the location text. For example, {0, -1} yields the location
	 * title. Any other length falls back to the audio text, and each message is formatted with the
	 * alert string.
	 */
	public static String[] getPermissionRationale(Context context, final int[] grantResults) {

		String title;
		String message;
		if( grantResults.length==2 ) {
			if( grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED ) {
				title = context.getResources().getString(R.string.audioplus_perm_title);
				message = String.format(context.getResources().getString(R.string.audioplus_perm_check), context.getResources().getString(R.string.alert));
			} else if( grantResults[0] == PackageManager.PERMISSION_DENIED ) {
				title = context.getResources().getString(R.string.audio_perm_title);
				message = String.format(context.getResources().getString(R.string.audio_perm_check), context.getResources().getString(R.string.alert));
			} else {
				title = context.getResources().getString(R.string.location_perm_title);
				message = String.format(context.getResources().getString(R.string.location_perm_check), context.getResources().getString(R.string.alert));
			}
		} else {
			title = context.getResources().getString(R.string.audio_perm_title);
			message = String.format(context.getResources().getString(R.string.audio_perm_check), context.getResources().getString(R.string.alert));
		}

		return new String[] {title, message};
	}

	/**
	 * Runs when a launched screen returns. resultCode and data are never read, so the outcome is
	 * judged by checking the permissions again. The 5530, 1128, 1129 and 1131 branches do nothing
	 * while getCallsInProgress() is above zero, which leaves the activity open.
	 */
	@Override
	public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {

		super.onMAMActivityResult(requestCode, resultCode, data);

		if (requestCode == 5530) {
			if(!(MyIDsApplication.getSettingsStore().getCallsInProgress() > 0)) {
				MyIDsApplication.getContactSyncHelper().resumeCall();
				finish();
			}
		}

		if( requestCode==1128 ) {
			if( !(MyIDsApplication.getSettingsStore().getCallsInProgress() > 0) ) {
				// 0 is PERMISSION_GRANTED. Inbound mobile data is enabled only if location was not
				// denied and audio is held; otherwise the denial dialog is shown for the same
				// code.
				if( !MyIDsApplication.isLocationDenied() && ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.RECORD_AUDIO)==0 ) {
					SettingPersist.enableInboundMobileData(MyIDsApplication.getCurrentIdentity());
					finish();
				} else {
					AudioLocationPermissionsDialog.showPermissionDeniedDialog(this, requestCode);
				}
			}
		}
		if( requestCode==1129 ) {
			if( !(MyIDsApplication.getSettingsStore().getCallsInProgress() > 0) ) {
				// This is the same test as for code 1128, but on success it enables inbound calls
				// with fallback instead.
				if( !MyIDsApplication.isLocationDenied() && ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.RECORD_AUDIO)==0 ) {
					SettingPersist.enableInboundCallsWithFallback(MyIDsApplication.getCurrentIdentity());
					finish();
				} else {
					AudioLocationPermissionsDialog.showPermissionDeniedDialog(this, requestCode);
				}
			}
		}
		if (requestCode == 1116) {
			if (ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				MyIDsApplication.getContactSyncHelper().resumeCall();
				finish();
			} else {
				// When READ_PHONE_STATE is still missing, the permission dialog is shown and the
				// activity stays open.
				PhoneStatePermissions.showPermissionDialog(this, requestCode);
			}
		}

		//SMS
		if( requestCode==1113 ) {
			// This branch does not check whether the SMS permissions were granted. The sender
			// comes from getProcessor(0L) and is cast to SmsMessageSender.
			SmsMessageSender sender = (SmsMessageSender)BaseServiceAction.getProcessor(0L);
			if( mode.equals("Normal") )
				sender.sendPendingIfNeeded();
			else
				sender.sendPending();
			finish();
		}

		//Audio/Phone
		if( requestCode==1131 ) {
			if( !(MyIDsApplication.getSettingsStore().getCallsInProgress() > 0) ) {
				// The denial dialog appears when either READ_PHONE_STATE or RECORD_AUDIO is not
				// granted; the identity helper's call resumes only when both are held.
				if( (MyIDsApplication.getSettingsStore().getCallsInProgress() > 0) || ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.READ_PHONE_STATE)!=0 || ContextCompat.checkSelfPermission(MyIDsApplication.getContext(), android.Manifest.permission.RECORD_AUDIO)!=0 ) {
					AudioPhonePermissionsDialog.showPermissionDeniedDialog(this, requestCode);
				} else {
					MyIDsApplication.getIdentityHelper().resumeCall();
					finish();
				}
			}
		}

	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);

		// FLAG_SECURE keeps this window out of screenshots and screen recordings. It is set only
		// while SecureLog is disabled, either when the device blocks screen capture or when it
		// blocks capture for unmanaged apps and this one is not MAM-protected.
		if( SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlocked() ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		if( SecureLog.isDisabled() && DeviceUtil.isScreenCaptureBlockedForUnmanaged() && !FlavorUtils.isMamProtected(this) ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Both extras are read before requestPermissionsForPermission, which needs permission to
		// be set. Because onMAMCreate runs again when the activity is recreated, the request is
		// repeated then.
		permission = getIntent().getStringExtra("Permission");
		mode = getIntent().getStringExtra("Mode");

		requestPermissionsForPermission();
	}

	/**
	 * Runs on the main thread and performs the success action for the event's code without
	 * checking permissions again, then finishes. Unknown codes, including 1112, return early and
	 * leave the activity open.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final PermissionResultEvent event) {
		switch( event.getRequestCode() ) {
			case 1128:
				SettingPersist.enableInboundMobileData(MyIDsApplication.getCurrentIdentity());
				break;
			case 1129:
				SettingPersist.enableInboundCallsWithFallback(MyIDsApplication.getCurrentIdentity());
				break;
			case 1113:
				SmsMessageSender sender = (SmsMessageSender)BaseServiceAction.getProcessor(0L);
				if( mode.equals("Normal") )
					sender.sendPendingIfNeeded();
				else
					sender.sendPending();
				break;
			case 1131:
				MyIDsApplication.getIdentityHelper().resumeCall();
				break;
			case 1116:
				MyIDsApplication.getContactSyncHelper().resumeCall();
				break;
			default:
				return;
		}

		finish();
	}

	/**
	 * Each request code is handled by its own separate if. For every code except 1118, success
	 * needs a non-empty result in which every entry is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean granted;

		if( requestCode==1112 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			// Below API 23 the individual results are not checked.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				// An empty result, as after an interrupted request, counts as not granted.
				for( int j = 0; j < permissions.length; j++ ) {
					// permissions.length bounds the loop that indexes grantResults, so the two
					// arrays are expected to match; for example, results {0, -1} for audio and
					// location set granted to false.
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			if( granted ) {
				// AudioE911 retries the vetted call using the pending dial number and the
				// getPendingSls value; the other audio key resumes the identity helper's call.
				if( permission.equals("AudioE911") )
					SipManager.tryVettedCall(SipManager.getPendingDialNumber(), SipManager.getPendingSls());
				else
					MyIDsApplication.getIdentityHelper().resumeCall();
				finish();
			} else {
				// On denial the activity stays open behind a dialog that cannot be cancelled, and
				// it finishes only when OK is pressed.
				final AlertDialog.Builder builder = new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				final String[] rationale = getPermissionRationale(this, grantResults);
				String message = rationale[1];
				String title = rationale[0];
				builder.setMessage(message)
					.setTitle(title)
					.setCancelable(false)
					.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							TransparentScreenActivity.this.finish();
						}
					});
				builder.create().show();
			}
		}

		// Code 1118 resumes the contact sync helper's call without looking at the results.
		if( requestCode==1118 ) {
			MyIDsApplication.getContactSyncHelper().resumeCall();
			finish();
		}
		// The codes from here on use the same grant test. On denial they pass the results to
		// PermissionsUtil instead of showing a local dialog, and this method does not finish the
		// activity.
		if( requestCode==1128 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				for( int j = 0; j < permissions.length; j++ ) {
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			if( granted ) {
				SettingPersist.enableInboundMobileData(MyIDsApplication.getCurrentIdentity());
				finish();
			} else {
				PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			}
		}

		if( requestCode==1129 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				for( int j = 0; j < permissions.length; j++ ) {
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			if( granted ) {
				SettingPersist.enableInboundCallsWithFallback(MyIDsApplication.getCurrentIdentity());
				finish();
			} else {
				PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			}
		}

		//SMS
		if( requestCode==1113 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				for( int j = 0; j < permissions.length; j++ ) {
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			// Unlike the activity-result path, pending SMS are sent here only if every requested
			// SMS permission was granted.
			if( granted ) {
				SmsMessageSender sender = (SmsMessageSender)BaseServiceAction.getProcessor(0L);
				if( mode.equals("Normal") )
					sender.sendPendingIfNeeded();
				else
					sender.sendPending();
				finish();
			} else {
				PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			}
		}

		//Audio/Phone
		if( requestCode==1131 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				for( int j = 0; j < permissions.length; j++ ) {
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			if( granted ) {
				MyIDsApplication.getIdentityHelper().resumeCall();
				finish();
			} else {
				PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			}
		}

		//TDMPhone
		if( requestCode==1116 ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			granted = grantResults.length > 0;
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				for( int j = 0; j < permissions.length; j++ ) {
					if( grantResults[j] != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
					}
				}
			}
			if( granted ) {
				// Code 1116 resumes the contact sync helper's call, while 1131 above resumes the
				// identity helper's.
				MyIDsApplication.getContactSyncHelper().resumeCall();
				finish();
			} else {
				PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
			}
		}
	}
}
