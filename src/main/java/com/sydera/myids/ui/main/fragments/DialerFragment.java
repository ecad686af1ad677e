/*
 * Drives the dialer screen: keypad presses edit a formatted number field, and each edit restarts
 * contact loader 303 so matching contacts appear below the keypad. onCreateLoader builds that
 * query from searchFilter and the active identity, and the ContactViewBinder draws the rows. The
 * call button strips trunk and exit prefixes, adds the country code prefix, and then either places
 * the call or starts a transfer. Text that begins with "##" is kept unformatted and is checked
 * against a table of special codes that open screens, toggle logging or reporting, or show
 * diagnostics. A minutes/data switch stores the identity's choice and may send the user through
 * audio permission or E911 checks. onMAMCreate must run before onMAMCreateView, since the view
 * setup reads the loaded identity and ends with readArguments, which needs the number field.
 */
package com.sydera.myids.ui.main.fragments;

import android.app.Dialog;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer.DrawableContainerState;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.service.actions.CallVoicemailProclet;
import com.sydera.myids.service.network.NetworkBindHelper;
import com.sydera.myids.service.receivers.GPSTracker;
import com.sydera.myids.service.receivers.SipCallObserver;
import com.sydera.myids.ui.main.AncillaryActivity;
import com.sydera.myids.ui.main.MyIDsListActivity;
import com.sydera.myids.ui.main.view.DialerButtonView;
import com.sydera.myids.ui.setting.E911Activity;
import com.sydera.myids.ui.util.AutoTextSizer;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.IconDrawables;
import com.sydera.myids.ui.util.MoviusCopyEditText;
import com.sydera.myids.ui.util.PermissionManager;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.AuralFeedback;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneCodeUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids.util.logging.TapLogger;
import com.sydera.myids.util.splitbilling.SplitBillingAlarmScheduler;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.country.CountryInfo;
import app.calllog.adapter.CountryCodeAdapter;
import app.contacts.events.FlagHolder;
import app.contacts.events.SyncState;
import app.loaders.ContactsCursorLoader;
import app.contact.CallInfo2;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;
import app.contact.RankedLabel;
import app.permission.dialog.LocationPermissions;
import app.permission.dialog.RecordAudioPermissions;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment acts as the click listener for every keypad and control view, and as the loader
 * callback for loader id 303, which every restart and init call in this class uses.
 */
public class DialerFragment extends HomeFragment implements OnClickListener,
		LoaderCallbacks<android.database.Cursor> {
	private final static String TAG = "DialerFragment";
	/**
	 * Comes from the launch arguments; handleCallButton clears it after recording the caller app
	 * for one placed call.
	 */
	private boolean actionFromOtherApp;
	/**
	 * handleDialerButton and handleDialPadDigitPressed refuse a key once the field holds 50
	 * characters; setPhoneNumber still sets a longer number but shows a toast and leaves the
	 * cursor where it was.
	 */
	public final static int MAX_NUMBER_LENGTH = 50;
	/**
	 * These values are only switch keys in handleSpecialCode; specialCodes maps the dialed strings
	 * onto them.
	 */
	private static final int CODE_ANCILLARY_100 = 1, CODE_START_DATA_REPORTING = 2, CODE_STOP_DATA_REPORTING = 3,
			CODE_BACKUP_4 = 4, CODE_BACKUP_5 = 5, CODE_RESERVED_6 = 6, CODE_RESERVED_7 = 7, CODE_RESERVED_8 = 8,
			CODE_RESERVED_9 = 9, CODE_CRASH = 10, CODE_CLEAR_CONTACTS = 11, CODE_ANCILLARY_101 = 12,
			CODE_GPS_STATUS = 13, CODE_ANCILLARY_102 = 14, CODE_ANCILLARY_103 = 15;

	/**
	 * Re-read from the main config each time a data reporting code runs, so it never holds a stale
	 * copy between codes.
	 */
	private GlobalSettings dataReportingAccount = null;
	private View rootView;
	private ImageView backspaceButton, dropdownArrow;
	private FloatingActionButton callButton;
	private LinearLayout callUsingLayout;
	private TextView countryCodePrefix;
	private DialerButtonView voicemailButton;
	private ImageView dialerButton;
	/**
	 * A value of 0 means no contact was picked; handleCallButton then looks up the contact id from
	 * the number through CallInfo2.
	 */
	private long selectedContactId = 0;
	/**
	 * lastIdentityId is refreshed on each loadIdentity call.
	 */
	private long cachedIdentityId = 0, lastIdentityId;
	/**
	 * One-shot flag: set just before a programmatic setText so that afterTextChanged hides the
	 * country prefix once and then clears the flag.
	 */
	private boolean skipPrefixUpdate = false;
	private boolean isNativeMode = false;
	private AvatarStyle avatarStyle = AvatarStyle.DEFAULT;
	private MoviusCopyEditText numberEditText;
	private ListView searchResultList;
	private TextView searchResultTextView, searchResultTView, callUsingLabel;
	/**
	 * Matches text whose first character is '+', '*' or '#'; for example "+4412" matches, so the
	 * country prefix is hidden because the number carries its own prefix.
	 */
	private final String prefixPattern = "^[\\+*#].*";
	/**
	 * While true and the field is blank, the call button fills in the last dialed number instead
	 * of calling.
	 */
	private boolean isInputEmpty = true;
	private String searchFilter = null;
	/**
	 * While true, onCreateLoader returns null, reloadSearch does nothing and the binder skips
	 * every view, so no half-imported data is shown.
	 */
	private boolean importInProgress = false;
	/**
	 * Public and static, so other code can see that the switch was touched; it is set by the
	 * switch's touch listener and in the pending E911 path.
	 */
	public static boolean switchTouched;
	private ImageView callUsingIcon;
	private Identity identity;
	private SwitchButton labelSwitch;
	private String callerAppName;
	/**
	 * Static, so the calling code chosen in the picker or taken from the device region carries
	 * over to later instances of this fragment; 0 means not yet chosen.
	 */
	private static int countryCode;
	/**
	 * Maps the digits of a number dialed for another app to that app's name; handleCallButton
	 * replaces the whole map for each such call, so it holds at most one entry.
	 */
	private static HashMap<String, String> callerAppByNumber;
	/**
	 * Looked up with the exact field text, so a dialed string matches only if it equals a key
	 * character for character.
	 */
	private static HashMap<String, Integer> specialCodes = new HashMap<String, Integer>();

	static {

		// Each dialed string here routes to one case of handleSpecialCode.
		specialCodes.put("##3282##", CODE_ANCILLARY_100);
		specialCodes.put("##78278##", CODE_START_DATA_REPORTING);
		specialCodes.put("##7867##", CODE_STOP_DATA_REPORTING);
		specialCodes.put("##2564##", CODE_BACKUP_4);
		specialCodes.put("##3564##", CODE_BACKUP_5);
		specialCodes.put("##377##", CODE_CRASH);
		specialCodes.put("##3352##", CODE_CLEAR_CONTACTS);
		specialCodes.put("##436##", CODE_ANCILLARY_101);
		specialCodes.put("##527##", CODE_GPS_STATUS);
		specialCodes.put("##278##", CODE_ANCILLARY_102);
		specialCodes.put("##5646##", CODE_ANCILLARY_103);

	}

	/**
	 * Index 0 must stay button 0, because the long-press setup in onMAMCreateView tests the index,
	 * not the id, to attach the "+" shortcut.
	 */
	private final int[] dialerButtonIds = { R.id.dialer_button_0,
			R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_3,
			R.id.dialer_button_4, R.id.dialer_button_5, R.id.dialer_button_6,
			R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9,
			R.id.dialer_button_star, R.id.dialer_button_pound
			};
	/**
	 * Kept as a field because the transfer Runnable in handleCallButton reads it after the method
	 * returns.
	 */
	private String numberToCall = null;

	/**
	 * Binds the four adapter columns by hand; each branch returns true, so SimpleCursorAdapter's
	 * own binding never runs, even during an import or after an exception.
	 */
	private class ContactViewBinder implements android.widget.SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			try {
				// During an import the list shows the loading adapter, so binding is skipped
				// rather than touching a cursor that may be replaced.
				if (importInProgress)
					return true;
				if (cursor == null)
					return true;
				// The photo column feeds the avatar ImageView (R.id.ficon).
				if (columnIndex == cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)) {
					// If the column is missing, an empty string goes on to the icon helpers.
					String photoIconUri = (columnIndex >= 0) ? cursor.getString(columnIndex) : "";

					Integer photoIconColor = null;
					// In native mode each bind picks a random avatar color, so a row's color can
					// change when it is rebound. A photo URI is used only if it is longer than one
					// character and is not "-1".
					if (isNativeMode) {
						photoIconColor = avatarStyle.getRandomColor();
						if (photoIconUri != null && photoIconUri.length() > 1 && !photoIconUri.equals("-1")) {
							CallUtil.setUriIconIfPresent(getActivity(), view, photoIconUri, (photoIconColor == null ? 0 : photoIconColor));
						} else {
							// Without a usable photo, the avatar shows the first letter of the
							// name; for example "Alice" gives "A". The projection holds only one
							// of the two name columns, chosen by display order, so both are tried.
							int columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
							if (columnNum == -1) {
								columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE);
							}
							String icon_text = null;
							if (columnNum != -1) {
								String displayName = cursor.getString(columnNum);
								if (displayName != null && displayName.length() > 0) {
									icon_text = displayName.substring(0, 1);
									}
							}

							if (icon_text != null) {
								((ImageView) view).setImageDrawable(CallUtil.createAvatarDrawable(getActivity(), icon_text, photoIconColor));
							} else {
								CallUtil.setUriIconIfPresent(getActivity(), view, photoIconUri, (photoIconColor == null ? 0 : photoIconColor));
							}
						}
					} else {
						// In app mode the color comes from the icon_color column, and 0 is passed
						// when that column is absent.
						int columnNum = cursor.getColumnIndex("icon_color");
						photoIconColor = (columnNum >= 0) ? cursor.getInt(columnNum) : null;
						CallUtil.setUriIconIfPresent(getActivity(), view, photoIconUri, (photoIconColor == null ? 0 : photoIconColor));
					}

					// Rows whose name equals the all_contacts or favorites_message string act as
					// headers, and their avatar is hidden.
					int columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
							if (columnNum == -1){
								columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE);
							}
							if (columnNum != -1) {
							String displayName = cursor.getString(columnNum);
							if (displayName != null
									&& (displayName.equals(getString(R.string.all_contacts)) || displayName
											.equals(getString(R.string.favorites_message)))) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}
						return true;

					} else if (columnIndex == cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) ||
							  columnIndex == cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE)) {
						String display_name = null;
						if (columnIndex >= 0) {
							display_name = cursor.getString(columnIndex);
							((TextView) view).setText(display_name);
							if (display_name != null
									&& (display_name.equals(getString(R.string.all_contacts)) || display_name
											.equals(getString(R.string.favorites_message)))) {
								((TextView) view).setTextSize(12);
							} else {
								((TextView) view).setTextSize(18);
							}
						} else {
							((TextView) view).setText("");
						}
						return true;
					} else if (columnIndex == cursor
							.getColumnIndex(ContactsContract.Contacts._ID)) {
						String displayName = null;
						int columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						if (columnNum == -1)
							columnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE);
						if (columnNum != -1) {
							displayName = cursor.getString(columnNum);

						if ((displayName != null && displayName.equals(getString(R.string.all_contacts))) || (displayName != null && displayName.equals(getString(R.string.favorites_message)))) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}
						return true;
					} else {

						// The remaining column is STARRED, bound to the favourite marker, which is
						// visible only when the value is 1. The value is read by column name, not
						// by columnIndex.
						Integer isFav = null;

						isFav = (columnIndex >= 0) ? cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) : null;
						if(view!=null&&isFav!=null&&isFav==1){
							view.setVisibility(View.VISIBLE);
						}
						else if(view!=null)
							view.setVisibility(View.GONE);

					return true;
				}
			} catch (Exception e) {
				// The error is only logged; the method still returns true, so the view keeps
				// whatever it showed before.
				SecureLog.error(TAG,"exception :" + e.getMessage());
			}
			return true;

		}

	}

	/** Reload The Contacts for this identity */
	private void reloadContacts() {
		try
		{
			if (getActivity().getLoaderManager() != null)
				getActivity().getLoaderManager().restartLoader(303, null, this);

		} catch (Exception e) {
			SecureLog.error(TAG,"updateControls() - Exception : " + e.getMessage());
		}
	}

	private String removeLastChar(String text) {
		// For example "1234" becomes "123", and "" comes back unchanged.
		return (text.length() > 0 ? text.substring(0, text.length() - 1) : text);
	}

	/**
	 * Records the contact id for the next call, then fills in its single number or opens a chooser
	 * if it has several; a contact with no numbers leaves the field unchanged.
	 */
	private void selectContactEntry(long id) {

		try {
			selectedContactId = id;
			ArrayList<PhoneNumberEntry> phones = null;
			if (isNativeMode) {
				// Native mode reads the device contact store, and the other mode reads the app's
				// own contact table for the identity.
				phones = ViewUtil.getPhoneNumbersByContactId(getActivity(), id);
			} else {
				phones = ViewUtil.getContactPhones(getActivity(), id);
				}

			if (phones != null && phones.size() > 0) {
				if (phones.size() == 1) {
					String phoneNumber = phones.get(0).getNumber();
					if (phoneNumber != null) {
						setPhoneNumber(phoneNumber);
					}
				} else {
					showNumberChooser(phones);
				}
			}
		} catch (Exception e) {
			SecureLog.error(TAG,"selectContactEntry() - Exception : " + e.getMessage());
		}
	}
	/**
	 * Clears the map of numbers dialed on behalf of other applications; the
	 * argument is ignored.
	 */
	public static void clearPendingCallers(final HashMap<String, String> callerAppNames) {
		callerAppByNumber = null;
	}
	/** Read the arguments and update the fragment */
	private void readArguments() {
		if (getArguments() != null) {
			Bundle extras = getArguments();
			// "callbacknumber" wins over "phoneNum"; when both are empty the field is left alone.
			String num = extras.getString("callbacknumber");
			String phoneNum = extras.getString("phoneNum");
			callerAppName = extras.getString("app_name");
			actionFromOtherApp=extras.getBoolean("actionFromOtherApp");
			SecureLog.info(TAG, " phoneNum  : " + phoneNum);
			SecureLog.info(TAG, " app_name : " + callerAppName);
			SecureLog.info(TAG, " callBack Number : "+ num);
			// Prefer a callback number over a normal outgoing phone number.
			if (!TextUtils.isEmpty(num) && numberEditText != null) {
				numberEditText.setText(num);
			}else if (!TextUtils.isEmpty(phoneNum) && numberEditText != null) {
				// A request from another app is checked for both number and app, and a call record
				// goes out with errorTrace null on success. The error screen gets 0 for a bad
				// number and 1 for a disallowed app.
				if (actionFromOtherApp)
				{
					boolean isCallFromValidApp = CallUtil.isAppAllowed(callerAppName);
				boolean isValidNumber = CallUtil.isNumberAllowed(true, phoneNum);
				SecureLog.trace(TAG, " isInAllowedApps  : " + isCallFromValidApp + "isValidNumber: "+isValidNumber);
				String errorTrace=null;
				 // A bad number is reported ahead of a disallowed app when both fail.
				 if (!isValidNumber) {
					errorTrace="invalid-phone-number";
				} else if (!isCallFromValidApp)
				{errorTrace = "operation-not-allowed";}
				 else
				 {
					 SecureLog.trace(TAG, "Third-party invoking is valid for Call, With valid number and app_name");
				 }
				SipCallObserver.sendPayloadCdr(callerAppName, phoneNum, "Call", errorTrace);
				if (!(isCallFromValidApp && isValidNumber)) {
					AlertUtil.showErrorAndGoBack(getActivity(), isValidNumber ? 1 : 0);
				}
			}
				setNumberFromIntent(phoneNum);
			}
		}
	}

	/**
	 * Decodes only the listed escapes and removes "//"; for example "%2B1%20555" becomes
	 * "+1%20555" and then "+1555". Other percent escapes stay as they are.
	 */
	private void setNumberFromIntent(String phoneNumber)
	{
		phoneNumber = (phoneNumber.replace("%2B", "+")).replace("%20", "").replace("//", "").replace("%3B", ";").replace("%2C", ",").replace("%23", "#").trim();

		numberEditText.setText(phoneNumber);
		// Run here as well as on resume, so an incoming number shows the right error state at
		// once.
		updateErrorVisibility();
	}

	private void setPhoneFromMenu(String number) {
		try {
			// skipPrefixUpdate makes the text watcher hide the country prefix, since a number from
			// a contact is used as entered; applySearch then shows the keypad and filters on it.
			String _phoneNumber = PhoneNumberUtils.formatNumber(number);
			skipPrefixUpdate = true;
			numberEditText.setText(_phoneNumber);
			applySearch();
			numberEditText.setSelection(_phoneNumber.length(),
					_phoneNumber.length());
		} catch (Exception e) {
			SecureLog.error(TAG,"setPhoneFromMenu() - Exception : " + e.getMessage());
		}
	}

	private void setPhoneNumber(String phoneNumber) {
		if (phoneNumber != null) {
			try {
				// Normalization runs before formatting so the formatter gets a plain number. Any
				// exception, including from selection, is logged and the field keeps whatever was
				// already set.
				phoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);

				 phoneNumber = E164NumberUtils.formatNumber(phoneNumber);
				skipPrefixUpdate = true;
				numberEditText.setText(phoneNumber);
				applySearch();
				if (phoneNumber.length() <= MAX_NUMBER_LENGTH) {
					numberEditText.setSelection(phoneNumber.length(), phoneNumber.length());
				} else {
					Toast.makeText(getActivity(),R.string.phone_number_length_exceeded, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				SecureLog.error(TAG, "setPhoneNumber exception : " + e.getMessage());
			}
		}
	}

	/**
	 * Wires a PickNumberPopup so that picking an entry fills the field through setPhoneFromMenu
	 * and closes the popup.
	 */
	private void setPickNumberListener(final PickNumberPopup popup) {
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				PhoneNumberEntry entry = (PhoneNumberEntry) parent.getItemAtPosition(pos);
				setPhoneFromMenu(entry.getNumber());
				popup.dismiss();
			}
		});
	}

	/**
	 * Rows are recycled through a PickNumberViewHolder stored in the view tag, so findViewById
	 * runs only when a row is first inflated.
	 */
	public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberEntry> {
		public PhoneNumberAdapter(Context context, int resource,
				int textViewResourceId, List<PhoneNumberEntry> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PickNumberViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.popup_picknumber_item_with_title, parent,
						false);
				holder = new PickNumberViewHolder();
				holder.typeView = (TextView) convertView
						.findViewById(R.id.type);
				holder.numberView = (TextView) convertView
						.findViewById(R.id.number);
				convertView.setTag(holder);

			} else {
				holder = (PickNumberViewHolder) convertView.getTag();
			}
			PhoneNumberEntry item = getItem(position);
			holder.typeView.setText(item.getType());
			// Shows the type and then the number, with the number preceded by "-  ".
			holder.numberView.setText("-  " + item.getNumber());
			return convertView;
		}
	}
	/** Let the user pick one of several numbers in a dialog */
private void showNumberChooser(ArrayList<PhoneNumberEntry> phoneNumbers){
	final Dialog dialog = new Dialog(getActivity());
	LayoutInflater inflater = getActivity().getLayoutInflater();
	View view = inflater.inflate(
			R.layout.custom_phone_numbers_list_alertdialog, null);
	ListView list = (ListView) view.findViewById(R.id.custom_list);
	// The resource ids passed as 0 are not used for drawing, since getView inflates its own row
	// layout.
	ArrayAdapter<PhoneNumberEntry> adapter = new PhoneNumberAdapter(getActivity(), 0, 0, phoneNumbers);
	list.setAdapter(adapter);
	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			String number = ((PhoneNumberEntry) parent.getItemAtPosition(pos))
					.getNumber();
			SecureLog.trace(TAG, "User selected PhoneNumber: " + number);
			dialog.dismiss();
			// setTrimmedPhoneNumber ignores empty numbers and trims before formatting.
			setTrimmedPhoneNumber(number);
		}
	});
	dialog.setContentView(view);
	dialog.setCancelable(true);
	dialog.show();
}

/**
 * Yes throws a RuntimeException on the UI thread, which ends the app through the default uncaught
 * exception handling; No just closes the dialog.
 */
private void showCrashDialog(){
	new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(
			getActivity())
			.setTitle(
					R.string.cause_app_to_crash)
			.setMessage(
					R.string.cause_app_to_crash_message)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {throw new RuntimeException();}})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {}})
			.setIcon(R.drawable.ic_dialog_alert)
			.show();
}

	/**
	 * Returns null before any call is placed for another app, and again after clearPendingCallers.
	 */
	public static HashMap<String, String> getCallerAppByNumber() {
		return callerAppByNumber;
	}
	/**
	 * Load the entire active identity to work with it.
	 *
	 * @return identity row content
	 */
	private Identity loadIdentity() {
		// As a side effect this sets the identity field and lastIdentityId, so callers that
		// reassign identity to the result are only restating it.
		lastIdentityId = MyIDsApplication
				.getActiveIdentityId();
		return identity = MyIDsApplication
				.getCurrentIdentity();
	}

	/**
	 * Builds the contacts query for loader 303 from searchFilter and the active identity. It
	 * returns null while an import runs. isNativeMode is recomputed on every restart, and the
	 * binder and selectContactEntry read it.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		if (importInProgress)
			return null;

		int contactsUse = MyIDsApplication.getContactsUseCurrent();
		ContactsSource nativeSource = ContactsSource.Native;
		isNativeMode = (contactsUse == nativeSource.getCode());

		long identId = MyIDsApplication.getActiveIdentityId();
		java.lang.String[] selArgs = null;
		java.lang.String selection;

		if (isNativeMode) {
			// These arguments fill the '?' placeholders in order; the app branch has an extra
			// identity placeholder.
			selArgs = new String[] { "1", "1" };
			selection = "has_phone_number=? AND in_visible_group =?";
		} else {
			selArgs = new String[] { "1", String.valueOf(identId), "1" };
			selection = "has_phone_number=? AND identity=? AND in_visible_group =?";
		}

		// A throwaway Identity keyed by row id is used only to read the display and sort
		// preferences.
		Identity id = new Identity();
		id.setRowId(identId);
		int displayName = id.getContactsDisplayOrderMethod();
		ContactSortOrder sortByLastName = ContactSortOrder.SORT_BY_LAST_NAME;
		// For example, with sort by last name the order column is DISPLAY_NAME_ALTERNATIVE. That
		// one column is projected, sorted on case-insensitively, and must match the column the
		// adapter binds.
		String order = (displayName == sortByLastName.getValue()) ? ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE
				: ContactsContract.Contacts.DISPLAY_NAME;

		java.lang.String[] projection = new String[] {
				"_id", "photo_thumb_uri",
				order, "has_phone_number", "icon_color", "starred"};
		// The native projection swaps icon_color for the chosen sort key column and adds lookup.
		if (isNativeMode) {
			String nameSort = (id.getContactsSortMethod() == sortByLastName.getValue()) ? "sort_key_alt"
					: "sort_key";

			projection = new String[] {
					"_id",
					"photo_thumb_uri",
					order,
					"has_phone_number", nameSort, "lookup", "starred" };

		}
		// Spaces are stripped in place, so "555 123" becomes "555123" and searchFilter keeps that
		// form.
		if (!TextUtils.isEmpty(searchFilter))
			searchFilter = searchFilter.replace(" ", "");
		String phoneNumber = searchFilter;
		if (phoneNumber == null)
			phoneNumber = new String();

		android.net.Uri allContacts = null;
		boolean filter = false;
		// Text is appended to a filter URI. Text that looks numeric after brackets and dashes are
		// removed is cut down to digits, so "(555)12-3" searches as "5551234".
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (isNativeMode) {
				if (!isPhoneNumberLike(phoneNumber)) {
					allContacts = ContactsContract.Contacts.CONTENT_FILTER_URI;

				} else {
					allContacts = android.provider.ContactsContract.Contacts.CONTENT_FILTER_URI;
                  phoneNumber = PhoneUtil.digitsOnly(phoneNumber);
				}
			} else {
				if (!isPhoneNumberLike(phoneNumber)) {
					allContacts = ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI;
				} else {
					allContacts = ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI;
                       phoneNumber = PhoneUtil.digitsOnly(phoneNumber);
				}
			}

			// In filter mode the placeholder selection and selArgs from above are still passed to
			// the loader.
			allContacts = android.net.Uri.withAppendedPath(allContacts, phoneNumber);
			filter = true;
		} else {
			// No search filter use EVERYTHING
			selection = buildContactsSelection(isNativeMode);
			if (isNativeMode) {
				// The session manager is refreshed before the native contact store is queried.
				MyIDsApplication.getSessionManager().refresh();
				allContacts = ContactsContract.Contacts.CONTENT_URI;
			} else {
				allContacts = ContactsContentProvider.ContactsUris.CONTACTS_URI;
			}
			filter = false;
			selArgs = null;
		}

		if (allContacts != null) {
			SecureLog.info(
					TAG,
					"onCreateLoader( " + "uri: "
							+ allContacts.toString() + " selection: "
							+ selection + ")");

			// The trailing flags tell the loader whether the identity uses native contacts and
			// whether this is a filter query.
			ContactsCursorLoader cursorLoader=new ContactsCursorLoader(getActivity(), allContacts,
					projection, selection, selArgs,
					id.getContactsUseNative() == nativeSource.getCode(), order + " COLLATE NOCASE", filter,
					MyIDsApplication.getActiveIdentityId(), false);
			return cursorLoader;
		} else {
			return null;
		}
	}

	/** Build the contacts selection for database query */
	private String buildContactsSelection(boolean isSqliteMode) {
		String selection;
		if (isSqliteMode)
			selection = "has_phone_number=1 AND in_visible_group=1";
		else
			selection = "has_phone_number=1 AND identity="
					+ String.valueOf(MyIDsApplication.getActiveIdentityId()) + " AND in_visible_group=1";
		return selection;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEndActivityEvent(FlagHolder holder) {
		SecureLog.debug(TAG, "onEndActivityEvent()");
		// The activity is checked again inside the Runnable, because in the one second delay it
		// may already be finishing.
		if (holder.enabled) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if ((getActivity() != null)
							&& !getActivity().isFinishing()) {
						getActivity().finish();
					}
				}
			};

			mainHandler.postDelayed(myRunnable, 1000);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onImportProgress(SyncState holder) {
		SecureLog.debug(TAG, "onImportProgress() - total: " + holder.lastSync +
				"   count: " + holder.nextSync);

		// The first progress event switches the list to the loading placeholder; later events only
		// log until one arrives with enabled set.
		if (!importInProgress ) {
			SecureLog.debug(TAG, "onImportProgress() - Import starting...");
			importInProgress = true;
			showLoadingContacts();
		}

		// On completion the contacts adapter and binder are put back, loader 303 is created again
		// after showLoadingContacts destroyed it, and the current text is searched once more.
		if (holder.enabled) {
			importInProgress = false;
			SecureLog.debug(TAG, "onImportProgress() - DONE.  Refreshing spinner.");
			if (searchResultList != null) {
				searchResultList.setAdapter(contactsAdapter);
				contactsAdapter.setViewBinder(new ContactViewBinder());
			}
			getActivity().getLoaderManager().initLoader(303, new Bundle(), this);
			reloadSearch(numberEditText.getText().toString());
		}
	}

	/**
	 * Destroying loader 303 stops cursor updates into the contacts adapter while the list shows a
	 * single "loading" row.
	 */
	private void showLoadingContacts() {

		getActivity().getLoaderManager().destroyLoader(303);
		String[] listName = { getActivity().getString(
				R.string.dialer_loading_contacts) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, listName);
		if (searchResultList != null) {
			searchResultList.setAdapter(adapter);
		}
	}

	private void toggleDialPad(boolean showDialPadForcefully) {
		// When forced, the keypad is shown; otherwise the keypad and result list swap based on
		// whether the dial pad is on screen.
		if (showDialPadForcefully
				|| !rootView.findViewById(R.id.dial_pad).isShown()) {
			rootView.findViewById(R.id.dialerView).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.listView).setVisibility(View.GONE);

		} else {
			rootView.findViewById(R.id.dialerView).setVisibility(View.GONE);
			rootView.findViewById(R.id.listView).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignored during an import. The text is run through the platform formatter; onCreateLoader
	 * later strips any spaces the formatter adds.
	 */
	private void reloadSearch(String searchText) {
		if (!importInProgress) {

			searchFilter = PhoneNumberUtils.formatNumber(searchText);
			try {

				if (getActivity().getLoaderManager() != null)
					getActivity().getLoaderManager().restartLoader(303, null, this);
			} catch (Exception e) {
				SecureLog.trace(TAG, "Exception : " + e.getMessage());
			}
		}
	}

	/**
	 * Returns whether the text, without brackets and dashes, is numeric.
	 */
	private boolean isPhoneNumberLike(String phoneNumber) {
		phoneNumber = (phoneNumber.replace("(", "")).replace(")", "");
		phoneNumber = phoneNumber.replace("-", "");
		return PhoneUtil.isNumeric(phoneNumber);
	}

	/**
	 * Runs only on exact matches; unknown strings are ignored. Data reporting and tap logging
	 * codes clear the field, while the other codes leave the text as typed.
	 */
	private void handleSpecialCode(String text){

		Integer code = specialCodes.get(text);
		 Intent p;

		LocationManager gpsManger;
		 if (code != null) {

			switch (code) {
			case CODE_ANCILLARY_100:
				 p = new Intent(getActivity(), AncillaryActivity.class);
				// This screen opens only while secure logging is enabled; otherwise the code does
				// nothing.
				if (SecureLog.isLoggingEnabled())
					{
					p.putExtra("SwapFragment", 100);
						startActivity(p);
					}
				break;

			case CODE_START_DATA_REPORTING:
				dataReportingAccount = MyIDsApplication.getMainConfig().getGlobalSettings();
				int startDataReportingResourceId;
				// Reporting and its alarm start only when reporting is off; otherwise just the
				// "already started" toast appears.
				if (!dataReportingAccount.isDataReporting()) {
					dataReportingAccount.setDataReportingLocal(true);
					SplitBillingAlarmScheduler.getInstance(this.getActivity()).startAlarm();
					startDataReportingResourceId = R.string.dialer_start_data_reporting;

				} else {
					startDataReportingResourceId = R.string.dialer_data_reporting_already_started;
				}
				Toast.makeText(getActivity(), startDataReportingResourceId, Toast.LENGTH_SHORT).show();
				numberEditText.setText("");
				break;

			case CODE_STOP_DATA_REPORTING:
				dataReportingAccount = MyIDsApplication.getMainConfig().getGlobalSettings();
				int stopDataReportingResourceId;
				// Stopping always writes false and stops the alarm; the current state only picks
				// which toast is shown.
				if (dataReportingAccount.isDataReporting()) {
					stopDataReportingResourceId = R.string.dialer_stop_data_reporting;

				} else {
					stopDataReportingResourceId = R.string.dialer_data_reporting_already_stopped;
				}
				Toast.makeText(getActivity(), stopDataReportingResourceId, Toast.LENGTH_SHORT).show();
				dataReportingAccount.setDataReportingLocal(false);
				SplitBillingAlarmScheduler.getInstance(this.getActivity()).stopAlarm();
				numberEditText.setText("");
				break;

			case CODE_BACKUP_4:
				TapLogger.startTapLogging(getActivity());
				numberEditText.setText("");
				break;

			case CODE_BACKUP_5:
				TapLogger.stopTapLogging(getActivity());
				numberEditText.setText("");
				break;

			case CODE_CRASH:
				showCrashDialog();
				break;
			case CODE_CLEAR_CONTACTS:
				ContactsUtil.clearContacts(getActivity());
				break;
			case CODE_ANCILLARY_101:
				p = new Intent(getActivity(), AncillaryActivity.class);
				p.putExtra("SwapFragment", 101);
				startActivity(p);

				break;
			case CODE_ANCILLARY_102:
				p = new Intent(getActivity(), AncillaryActivity.class);
				p.putExtra("SwapFragment", 102);
				startActivity(p);
				break;
			case CODE_ANCILLARY_103:
				p = new Intent(getActivity(), AncillaryActivity.class);
				p.putExtra("SwapFragment", 103);
				startActivity(p);

				break;
			case CODE_GPS_STATUS:

				// Coordinates are shown only with E911 support and coarse location granted;
				// otherwise the code does nothing. An exception from isProviderEnabled counts as
				// GPS off.
				if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
					if (ContextCompat.checkSelfPermission( MyIDsApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
						gpsManger = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
						boolean isGPSEnalbed = false;
						try {
							isGPSEnalbed = gpsManger.isProviderEnabled(LocationManager.GPS_PROVIDER);
						} catch (Exception e) {
							isGPSEnalbed = false;
						}
						if (isGPSEnalbed) {
							GPSTracker gpsTracker = new GPSTracker(getActivity());
							SecureLog.trace(TAG, "GPS getlocation value is: "+gpsTracker.canGetLocation());
							if(gpsTracker.canGetLocation()){
								double longitude = gpsTracker.getLongitude();
								double latitude = gpsTracker.getLatitude();
								Toast.makeText(getActivity(), "Lat: " + latitude
										+ " &long: " + longitude, Toast.LENGTH_LONG).show();
							}
							else{
								SecureLog.trace(TAG, "GPS address is null");
							}
						} else {
							Toast.makeText(getActivity(), "Please enable GPS and check.", Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			default:
				break;
			}
		 }
	}

	/**
	 * Deletes one character depending on caret and selection, then refreshes the search and
	 * isInputEmpty.
	 */
	private void handleBackspaceButton() {
		try {
			String text = numberEditText.getText().toString();
			// An empty field resets the caret, clears the search and marks input as empty, so the
			// call button will recall the last number.
			if (text == null || text.length() == 0) {
				isInputEmpty = true;
				numberEditText.setSelection(0, 0);
				numberEditText.setText("");
				reloadSearch("");
				return;
			}
			String searchText = numberEditText.getText().toString();
			int selectionStart = numberEditText.getSelectionStart();
			int selectionEnd = numberEditText.getSelectionEnd();
			// Caret at the end: the last character is dropped, so "1234|" becomes "123|".
			if (selectionStart == selectionEnd && selectionStart == numberEditText.getText().toString().length()) {
				searchText = removeLastChar(searchText);
				numberEditText.setText(searchText);
				numberEditText.setSelection(numberEditText.getText().toString().length());
			} else if (selectionStart == selectionEnd && selectionEnd == 0) {
				numberEditText.setSelection(numberEditText.getText().toString().length());
			} else {
				String current = numberEditText.getText().toString();
				String result;
				// A selection that starts at 0 is cut out, and the rest of the text is kept.
				if (selectionStart == 0) {
					result = current.substring(selectionEnd);
				} else if (selectionStart == selectionEnd && selectionEnd == numberEditText.getText().toString().length()) {
					SecureLog.error("removeLastChar", current);
					result = removeLastChar(current);
				} else {
					// This cuts from one before selectionStart up to selectionEnd. For caret
					// "12|34" (start = end = 2) the result is "1" + "34" = "134".
					result = current.substring(0, selectionStart - 1) + current.substring(selectionEnd);
				}
				numberEditText.setText(result);
				// The caret moves one step left of where the deletion began, or to the end if the
				// text became shorter than that.
				if (selectionStart <= numberEditText.getText().toString().length()) {
					if (selectionStart == 0) {
						numberEditText.setSelection(0);
					} else {
						numberEditText.setSelection(selectionStart - 1);
					}
				} else {
					numberEditText.setSelection(numberEditText.getText().toString().length());
				}
			}
			reloadSearch(numberEditText.getText().toString());
			isInputEmpty = numberEditText.length() == 0;
		} catch (Exception e) {
			SecureLog.error(TAG, "handleBackspaceButton() - Exception : " + e.getMessage());
		}
	}

	private void handleCallButton() {
		try {
			if (identity != null) {
				// An empty dial pad recalls the last dialed number
				if (isInputEmpty && TextUtils.isEmpty(numberEditText.getText().toString().trim())) {
					numberToCall = MyIDsApplication.getMainConfig().getGlobalSettings().getLastDialedNumber();
					numberToCall = PhoneNumberUtils.formatNumber(numberToCall);
					numberEditText.setText(numberToCall);
					isInputEmpty = false;
					return;
				}
				String prefix = countryCodePrefix.getText().toString();
				SecureLog.verbose(TAG, "Prefix: " + prefix);
				numberToCall = numberEditText.getText().toString().trim();
				SecureLog.verbose(TAG, "Number from entry: " + numberToCall);
				// After cleaning, "##" text is refused so special codes are never dialed as
				// numbers.
				numberToCall = E164NumberUtils.cleanNumber(numberToCall);
				if (numberToCall.startsWith("##")) {
					Toast.makeText(getActivity(), R.string.phone_number_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				// The shown prefix is added only to numbers with no country code that are neither
				// special nor short. The trunk prefix and then the exit code are removed first.
				// For example, with prefix "+44" and a region trunk prefix "0", "07700123" becomes
				// "7700123" and then "+447700123".
				if (!TextUtils.isEmpty(prefix) && E164NumberUtils.startsWithCountryCode(numberToCall) == null
						&& !E164NumberUtils.isSpecialNumber(numberToCall, true)
						&& !E164NumberUtils.isShortNumber(numberToCall)) {
					String region = E164NumberUtils.getDeviceCountryCode();
					int nationalCodeLength = E164NumberUtils.matchTrunkPrefixLength(PhoneUtil.digitsOnly(numberToCall), region);
					if (nationalCodeLength > 0) {
						SecureLog.debug(TAG, "got national code length:" + nationalCodeLength);
						numberToCall = numberToCall.substring(nationalCodeLength);
					}
					int exitCodeLength = E164NumberUtils.matchInternationalPrefixLength(PhoneUtil.digitsOnly(numberToCall), region);
					if (exitCodeLength > 0) {
						SecureLog.debug(TAG, "got exit code length:" + exitCodeLength);
						numberToCall = numberToCall.substring(exitCodeLength);
					}
					numberToCall = prefix + numberToCall;
				}
				long contactId = selectedContactId;
				SecureLog.verbose(TAG, "Number after prefix logic: " + numberToCall);
				if (!TextUtils.isEmpty(numberToCall)) {
					numberToCall = E164NumberUtils.normalizeNumber(numberToCall);
					// Without a picked contact, the contact id is looked up from the identity and
					// the normalized number.
					long callContactId = contactId == 0L
							? new CallInfo2(identity.getRowId(), numberToCall).contactId : contactId;
					SecureLog.verbose(TAG, "Number to call after internationalization: " + numberToCall);
					// The normalized number is saved for the empty-field recall.
					MyIDsApplication.getMainConfig().getGlobalSettings().saveLastDialedNumber(numberToCall);
					// While the notification helper is collecting a number, the number goes to a
					// call transfer instead of starting a new call.
					if (MyIDsApplication.getNotificationHelper().isGettingNumber()) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								MyIDsApplication.getNotificationHelper()
										.initiateTransfer(numberToCall, String.valueOf(identity.getRowId()));
								SecureLog.info(TAG, "callNumber calling getCallTransferManager().startTransfer("
										+ numberToCall + ");");
							}
						});
					} else {
						if (actionFromOtherApp) {
							// Only the digits are used as the key, so the call can be matched with
							// its caller app whatever formatting it has; the flags are cleared so
							// the next call is not linked to that app.
							callerAppByNumber = new HashMap<String, String>();
							String digits = PhoneUtil.digitsOnly(numberToCall);
							callerAppByNumber.put(digits, callerAppName);
							actionFromOtherApp = false;
							callerAppName = null;
						}
						DeviceUtil.placeCall(getActivity(), numberToCall, callContactId, null, "call", false);
						// The activity is finished half a second after the call starts, and only
						// if it is still running.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null && !getActivity().isFinishing()) {
									SecureLog.trace(TAG, "Finishing the DialerFragment as it is moving to call screen.");
									getActivity().finish();
								}
							}
						}, 500L);
					}
					isInputEmpty = true;
				}
			}
		} catch (Exception e) {
			SecureLog.error(TAG, "handleCallButton() - Exception : " + e.getMessage());
		}
	}

	private void showOtherIdentities(View sourceView) {
		// Feedback appears only when exactly one identity is loaded.
		if (identities.size() == 1) {
			Toast.makeText(getActivity(), R.string.no_other_identities,
					Toast.LENGTH_LONG).show();
		}
		}

	/**
	 * Inserts the typed value at the caret, reformats, and works out the new caret position from
	 * the change in length and the number of dashes.
	 */
	private void handleDialPadDigitPressed(View view,String typedValue) {
		try {
			int cursorPosition = numberEditText.getSelectionStart();
			String followedValue = numberEditText.getText().toString();
			String resultString = followedValue + typedValue;
			int incrementSelectionBy = typedValue.length();

			// The length test uses the text before insertion, so a 49-character field can still
			// take one more value.
			if (followedValue.length() >= MAX_NUMBER_LENGTH) {

				Toast.makeText(getActivity(),R.string.phone_number_length_exceeded, Toast.LENGTH_SHORT).show();
				return;
			}
			// For example, with "555123", caret 6 and typed "4", if the formatter returns
			// "555-1234", then position = 8 - 6 + 6 = 8. The dash count before the caret rises
			// from 0 to 1, so position becomes 6 + 1 + 1 = 8.
			if (!resultString.startsWith("##")) {
				// insert the typed value at the cursor position
				String formattedData = PhoneNumberUtils.formatNumber(followedValue.substring(0, cursorPosition)
								+ typedValue + followedValue.substring(cursorPosition));
				int oldLenth = (followedValue.substring(0, cursorPosition).split("-").length - 1);
				numberEditText.setText(formattedData);
				int position = formattedData.length() - followedValue.length() + cursorPosition;
				if(position >= 0 && position <= formattedData.length()){

					int newLenth = formattedData.substring(0, position).split("-").length - 1;
					if (oldLenth < newLenth) {
						position = cursorPosition + incrementSelectionBy + (newLenth - oldLenth);
					}
				if (position > numberEditText.getText()
						.toString().length()) {
					numberEditText.setSelection(numberEditText
							.getText().toString()
							.length());
				} else {
					numberEditText.setSelection(position);
				}

				}

				else{numberEditText.setSelection(cursorPosition + 1);

				}

					reloadSearch(formattedData);

			} else {
					// "##" text skips formatting and the caret, is appended at the end, and is
					// checked as a code once it is at least 5 characters and ends in "##", such as
					// "##12##".
					followedValue += typedValue;

				numberEditText.setText(followedValue);
				numberEditText.setSelection(followedValue.length()); // move cursor to end

				if ((followedValue.length() >= 5)
						&& (followedValue.endsWith("##")))
					handleSpecialCode(followedValue);
			}
			// Any key press, even one that fills in a special code, marks the input as no longer
			// empty.
			isInputEmpty = false;
		} catch (Exception e) {
			SecureLog.error(TAG, "handleDialPadDigitPressed() - Exception : " + e.getMessage());
		}
	}

	private void handleDialerButton(View view) {
		AudioManager audio;
		audio = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);

		// The key's label is what gets typed and what tone is played.
		TextView tv = (TextView) view.findViewById(R.id.dial_number);

		if (tv != null) {
			String num = tv.getText().toString(); // button tapped
			SecureLog.trace(TAG, " Number Pressed: " + num);
			// if within limit, let's do it:
			if (numberEditText.getText().toString().length() < MAX_NUMBER_LENGTH) {

				if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
					SecureLog.trace(TAG, " Keypad sound is Silent mode");
				} else {
					SecureLog.trace(TAG, "Keypad sound is Ring mode");

					// The tone plays only if the ringer is not silent and the system setting for
					// dialing tones is non-zero; a missing setting counts as on.
					boolean value = (Settings.System.getInt(
							MyIDsApplication.getContext().getContentResolver(),
							Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0);
					if(value)
					AuralFeedback.getInstance().playDtmfTone(num);
				}
				handleDialPadDigitPressed(rootView , num);
			}else
			{
				Toast.makeText(getActivity(),R.string.phone_number_length_exceeded, Toast.LENGTH_SHORT).show();
		}
	}
	}

	/**
	 * The row id from the list selects the contact; a null cursor at that position leaves the
	 * field alone.
	 */
	private void onContactClicked(View root, int position, long id,
			SimpleCursorAdapter contacts) {
		Cursor cursor = (Cursor) contacts.getItem(position);

		if(cursor!=null)selectContactEntry(id);
		isInputEmpty=false;

	}

	private void updateErrorVisibility() {
		if (rootView!=null&&
				rootView
				.findViewById(R.id.error_linearLayout) != null) {
			// The error banner follows the result of isCellularBindingReady, and does nothing if
			// the layout has no banner.
			if ((new NetworkBindHelper())
					.isCellularBindingReady(getActivity())) {
				rootView
						.findViewById(
								R.id.error_linearLayout)
						.setVisibility(View.VISIBLE);
			} else {
				rootView
						.findViewById(
								R.id.error_linearLayout)
						.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialer_image_backspace_button:
			handleBackspaceButton();
			break;
		case R.id.dialer_image_call_button:
			handleCallButton();
			break;
		case R.id.dialer_button_0:
		case R.id.dialer_button_1:
		case R.id.dialer_button_2:
		case R.id.dialer_button_3:
		case R.id.dialer_button_4:
		case R.id.dialer_button_5:
		case R.id.dialer_button_6:
		case R.id.dialer_button_7:
		case R.id.dialer_button_8:
		case R.id.dialer_button_9:
		case R.id.dialer_button_star:
		case R.id.dialer_button_pound:
			handleDialerButton(v);
			break;

		case R.id.dialer_call_using:
			showOtherIdentities(v);
			break;
		// The arrow and the result count text both toggle between the keypad and the result list.
		case R.id.dropdownArrow:
		case R.id.searchResultTextview:
			toggleDialPad(false);
			break;
		case R.id.dialerButton:
			toggleDialPad(true);
			break;
		default:
			break;
		}
	}

	private void applySearch() {
		// Unlike reloadSearch, this keeps the trimmed raw text without running the formatter, and
		// it forces the keypad into view.
		toggleDialPad(true);
		searchFilter = numberEditText.getText().toString().trim();
		reloadContacts();
	}

	private void showPhoneNumberMenu(View anchor, final ArrayList<PhoneNumberEntry> phones) {
		if (anchor != null && phones != null && phones.size() > 0) {
			PopupMenu popup = new MAMPopupMenu(getActivity(), anchor);
			popup.getMenuInflater().inflate(R.menu.select_phone, popup.getMenu());
			Menu menu = popup.getMenu();
			if (menu != null) {
				int itemId = 0;
				for (PhoneNumberEntry entry : phones) {
					// Menu item ids are the list indexes, which is how the click handler maps an
					// item back to its entry with phones.get.
					menu.add(0, itemId, 0, entry.getNumber());
					itemId++;
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						PhoneNumberEntry entry = phones.get(item.getItemId());
						setPhoneFromMenu(entry.getNumber());
						return true;
					}
				});
				popup.show();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		int dataCount=0;
		try {

			// The cursor is swapped in before counting, so the list updates even if the labels
			// below fail.
			contactsAdapter.swapCursor(data);
			 if (data != null) {
				dataCount= data.getCount();

				if (dataCount>0 && (numberEditText.getText().toString().trim().length()) > 0)
				{
					searchResultTextView.setVisibility(View.VISIBLE);
					searchResultTextView.setClickable(true);
					dropdownArrow.setVisibility(View.VISIBLE);
					// More than one row uses the plural string; for example 3 rows show "3 "
					// followed by results_found.
					if (dataCount>1){
					searchResultTextView.setText(dataCount+" "+getString(R.string.results_found));
					searchResultTView.setText(dataCount+" "+getString(R.string.results_found));
					}
					else {
						searchResultTextView.setText(dataCount+" "+getString(R.string.result_found));
						searchResultTView.setText(dataCount+" "+getString(R.string.result_found));
						}
				}
				else {
					searchResultTextView.setVisibility(View.GONE);
					dropdownArrow.setVisibility(View.GONE);

			}
			 }
				} catch (Exception e) {
				SecureLog.error(TAG,"exception :" + e.getMessage());
			}
			finally {
				// This runs even after an exception, showing the no-results label with a hidden
				// arrow whenever the count stayed at 0 and text is present.
				if (dataCount<=0 &&(numberEditText.getText().toString().trim().length()) > 0)
				{
					searchResultTextView.setVisibility(View.VISIBLE);
					dropdownArrow.setVisibility(View.INVISIBLE);
					searchResultTextView.setClickable(false);
					searchResultTextView.setText(getString(R.string.no_results_found));
					searchResultTView.setText(getString(R.string.no_results_found));
				}
			}
		}

		static class PickNumberViewHolder {
			TextView typeView;
			TextView numberView;
		}
	/**
	 * Sets the minutes/data switch from the identity. A non-zero own-sync start time means a sync
	 * is running. Wi-Fi-only locks the switch to the unchecked side with its own labels.
	 */
	public void updateSwitchState() {

		boolean isOwnSyncInProgress = false;
		long updatedTime = MyIDsApplication.getSettingsStore().getOwnSyncStartTime();
		if (updatedTime > 0) {
			isOwnSyncInProgress = true;
		}
		if (identity.getWifiOnly()) {
			SecureLog.trace("DialerFragment", "Wifi Is true setted");
			labelSwitch.setChecked(false);
			labelSwitch.setAlpha(0.5f);
			labelSwitch.setEnabled(false);
			String label1=getResources().getString(R.string.dialer_show_wifi_only);
			labelSwitch.setLabels("WifiOnly",label1);
			return;
		}
		// call mechanism: 2 = switchable, 1 = always data, 0 = always minutes
		if (identity.getCallMechanismOut() == 2L && !isOwnSyncInProgress) {
			if(cachedIdentityId==lastIdentityId&&identity!=null&&labelSwitch!=null)
				labelSwitch.setChecked(identity.getDialerMinutesOn());
			else if(labelSwitch!=null&&identity!=null)labelSwitch.setChecked(identity.getDialerMinutesOn());
			else return;
			labelSwitch.setAlpha(1f);
			labelSwitch.setEnabled(true);
		} else if (identity.getCallMechanismOut() == 1L) {
			labelSwitch.setChecked(false);
			labelSwitch.setAlpha(0.5f);
			labelSwitch.setEnabled(false);
		} else if (identity.getCallMechanismOut() == 0L) {
			labelSwitch.setChecked(true);
			labelSwitch.setAlpha(0.5f);
			labelSwitch.setEnabled(false);
		} else {
			return;
		}
		String checkedStringLabel = getResources().getString(
				R.string.label_minutes);
		String uncheckedStringLabel = getResources().getString(
				R.string.label_data);
		labelSwitch.setLabels(checkedStringLabel, uncheckedStringLabel);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Releases the old cursor so the adapter holds nothing while the loader restarts.
		contactsAdapter.swapCursor(null);

	}
	/**
	 * Created in onMAMCreateView; onLoadFinished and onImportProgress need it, so loads must not
	 * finish before the view exists.
	 */
	private SimpleCursorAdapter contactsAdapter;

	/**
	 * Restored into the prefix view when backspace is long-pressed.
	 */
	private String defaultPrefix;
	private ArrayList<RankedLabel> countryCodes;

	@Override
	public void onMAMCreate(final Bundle savedInstantState) {
		super.onMAMCreate(savedInstantState);
		// Register for bus events.
		EventBus.getDefault().register(this);
		MyIDsApplication.getActiveIdentityId();
		identity= loadIdentity();
		// The import flag is read before the view is built, so onMAMCreateView can show the
		// loading list at once.
		importInProgress = MyIDsApplication.getSettingsStore()
				.isImportInProgress(
				MyIDsApplication.getActiveIdentityId());

		}

	@Override
	public View onMAMCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
		backspaceButton = (ImageView) rootView.findViewById(R.id.dialer_image_backspace_button);
		searchResultList=(ListView)rootView.findViewById(R.id.searchResult);
		searchResultList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
		searchResultList.setDividerHeight(10);
		countryCodePrefix= (TextView)rootView.findViewById(R.id.dialer_country_code_prefix);
		searchResultTextView = (TextView)rootView.findViewById(R.id.searchResultTextview);
		dropdownArrow=(ImageView)rootView.findViewById(R.id.dropdownArrow);
		searchResultTView = (TextView)rootView.findViewById(R.id.searchResultTView);
		numberEditText = (MoviusCopyEditText) rootView.findViewById(R.id.dialer_text_number_dialed);
		// The field accepts only digits and * + # , ;, so pasted or typed letters are refused.
		numberEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789*+#,;"));
		searchResultTextView.setOnClickListener(this);
		dropdownArrow.setOnClickListener(this);
		dialerButton = (ImageView) rootView.findViewById(R.id.dialerButton);
		dialerButton.setOnClickListener(this);
		callButton = (FloatingActionButton) rootView.findViewById(R.id.dialer_image_call_button);
		callButton.setOnClickListener(this);
		backspaceButton.setClickable(true);
		backspaceButton.setOnClickListener(this);

		voicemailButton = (DialerButtonView) rootView.findViewById(R.id.dialer_button_1);
		SecureLog.debug("vvm", ":" + identity.getVmActive());

		// The voicemail permission picks the key-1 artwork and whether key 1 takes a long press.
		final boolean value= identity.getVoicemailAllowed();
		if(value){
			voicemailButton.setResourceId(R.drawable.dialer_button_dark_1);
			voicemailButton.setLongClickable(true);
			} else {
				voicemailButton.setResourceId(R.drawable.dialer_button_1_no_vm_dark);
			voicemailButton.setLongClickable(false);
		}
			// For example, a stored calling code of 44 gives "+44". With no stored value, the
			// device region's code is looked up once and kept in the static field.
			if(countryCode != 0)
			{
				defaultPrefix = String.format("+%d",countryCode);
			}
			else
			{
			countryCode = CountryInfo.getCallingCode(E164NumberUtils.getDeviceCountryCode());
			defaultPrefix = String.format("+%d",countryCode);
			}
			countryCodePrefix.setText(defaultPrefix);
			labelSwitch = (SwitchButton) rootView
					.findViewById(R.id.dialer_label_switch);
			// Also sets up loader 303 and the identity label and icon, so it must run after those
			// views are found and after identity is loaded.
			loadIdentities();
			if(cachedIdentityId==lastIdentityId&&identity!=null&&labelSwitch!=null){
				labelSwitch.setChecked(identity.getDialerMinutesOn());
			}else if(labelSwitch!=null&&identity!=null){
				labelSwitch.setChecked(identity.getDialerMinutesOn());
			}
			// Same decisions as updateSwitchState, except that the switchable case leaves the
			// labels as they were.
			boolean isOwnSyncInProgress = false;
			long updatedTime = MyIDsApplication.getSettingsStore().getOwnSyncStartTime();
			if (updatedTime > 0) {
				isOwnSyncInProgress = true;
			}
			if (identity.getWifiOnly()) {
				SecureLog.trace("DialerFragment", "Wifi Is true setted");
				labelSwitch.setChecked(false);
				labelSwitch.setAlpha(0.5f);
				labelSwitch.setEnabled(false);
				String label1=getResources().getString(R.string.dialer_show_wifi_only);
				labelSwitch.setLabels("WifiOnly",label1);
			} else if (identity.getCallMechanismOut() == 2L && !isOwnSyncInProgress) {
				if(cachedIdentityId==lastIdentityId&&identity!=null&&labelSwitch!=null) {
					labelSwitch.setChecked(identity.getDialerMinutesOn());
					labelSwitch.setAlpha(1f);
					labelSwitch.setEnabled(true);
				} else if(labelSwitch!=null&&identity!=null) {
					labelSwitch.setChecked(identity.getDialerMinutesOn());
					labelSwitch.setAlpha(1f);
					labelSwitch.setEnabled(true);
				}
			} else if (identity.getCallMechanismOut() == 1L) {
				labelSwitch.setChecked(false);
				labelSwitch.setAlpha(0.5f);
				labelSwitch.setEnabled(false);
				String checkedStringLabel=getResources().getString(R.string.label_minutes);
				String uncheckedStringLabel=getResources().getString(R.string.label_data);
				labelSwitch.setLabels(checkedStringLabel,uncheckedStringLabel);
			} else if (identity.getCallMechanismOut() == 0L) {
				labelSwitch.setChecked(true);
				labelSwitch.setAlpha(0.5f);
				labelSwitch.setEnabled(false);
				String checkedStringLabel=getResources().getString(R.string.label_minutes);
				String uncheckedStringLabel=getResources().getString(R.string.label_data);
				labelSwitch.setLabels(checkedStringLabel,uncheckedStringLabel);
			}

				// Returning false lets the switch handle the touch normally; the listener only
				// records that it was touched.
				labelSwitch.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		            	SecureLog.debug("DialerFragment","Switch onTouch");
		                switchTouched = true;
		                return false;
		            }
		        });

		labelSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The new state is saved to the identity row before any permission or E911 check
				// runs.
				identity=loadIdentity();
				identity.setDialerMinutesOn(isChecked);
				identity.updateById(identity.getRowId());
				// Switching to data on a client that is not SMS-only needs the record-audio
				// permission (request 1112); E911 checks follow only once that permission is held.
				if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient() && !isChecked) {
					int hasAudioPermission = ContextCompat.checkSelfPermission(
							MyIDsApplication.getContext(),
							android.Manifest.permission.RECORD_AUDIO);

					if (hasAudioPermission == PackageManager.PERMISSION_DENIED) {
						ActivityCompat.requestPermissions(getActivity(),
								RecordAudioPermissions.permissions, 1112);
					} else if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {
						handleE911Toggle(isChecked);
						return;
					}
				} else if (MyIDsApplication.getMainConfig().getGlobalSettings().isE911Support()) {

					handleE911Toggle(isChecked);
					return;
				}
			}

		});

		// Long presses add shortcuts: key 0 types "+", star types "," and pound types ";". Pound
		// skips the ";" if the text already ends with one.
		for (int i = 0; i < dialerButtonIds.length; i++) {
			LinearLayout dialerButton = (LinearLayout) rootView.findViewById(dialerButtonIds[i]);
			if (dialerButton != null) {
				dialerButton.setOnClickListener(this);
				if (0==i) {
					dialerButton.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							TextView text_view = (TextView) v.findViewById(R.id.dial_number);
							if (text_view != null) {
								handleDialPadDigitPressed (rootView, "+");
							}
							return true;
						}
					});
				} else if (R.id.dialer_button_star == dialerButtonIds[i]) {
					dialerButton.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {

							TextView text_view = (TextView) v.findViewById(R.id.dial_number);
							if (text_view != null) {
								handleDialPadDigitPressed(rootView, ",");
							}

							return true;
						}

					});
				} else if (R.id.dialer_button_pound == dialerButtonIds[i]) {
					dialerButton.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {

							TextView text_view = (TextView) v.findViewById(R.id.dial_number);
							if (text_view != null) {
							String number = numberEditText.getText().toString().trim();
							ConferenceDialHelper cdHelper = new ConferenceDialHelper();
							boolean isEndWithSemiColon = cdHelper.endsWithSeparator(number, ";");
								if(!isEndWithSemiColon){
									handleDialPadDigitPressed(rootView, ";");
								}
							}
							return true;
						}
					});
				}
			}
		}
		DialerButtonView voicemailKey = (DialerButtonView) rootView.findViewById(R.id.dialer_button_1);
		if (voicemailKey != null && value) {
			voicemailKey.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final String voicemailNumber = identity
									.getNumber();
					// Voicemail is dialed only while fewer than two characters are in the field,
					// so a long press in the middle of a number does nothing. The Runnable runs at
					// once on this thread.
					if ((numberEditText.getText().toString().length() < 2)
							&& voicemailNumber != null
							&& voicemailNumber.length() > 0) {
						new Runnable() {
							@Override
							public void run() {
								if (identity.getVoicemailAllowed()) {
									CallVoicemailProclet.start(identity.getRowId(), voicemailNumber);
								}
							}
						}.run();
					}
					return true;
				}
			});
		}

		numberEditText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The event is still passed to the field so the caret can be placed, then
						// the soft keyboard is hidden and the touch is consumed.
						v.onTouchEvent(event);
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
				});
		final AutoTextSizer autofit =new AutoTextSizer(numberEditText);
		numberEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				SecureLog.info(TAG, "afterTextChanged numbering enter "+skipPrefixUpdate);
				if(countryCodePrefix != null)
				{
					String enteredNumber = s.toString();
					String currentPrefix = countryCodePrefix.getText().toString();
					// An empty prefix, left by an earlier "+" number, is rebuilt from countryCode.
					// So typing "+" hides the prefix, and deleting the "+" brings back "+44".
					if(TextUtils.isEmpty(currentPrefix))
					{
						currentPrefix = String.format("+%d",countryCode);
					}
					if(enteredNumber.matches(prefixPattern) || skipPrefixUpdate)
					{
						skipPrefixUpdate=false;
						currentPrefix = "";
					}
					countryCodePrefix.setText(currentPrefix);
					if(TextUtils.isEmpty(currentPrefix))
						countryCodePrefix.setVisibility(View.INVISIBLE);
					else
						countryCodePrefix.setVisibility(View.VISIBLE);
					autofit.refit();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				SecureLog.trace(TAG, "before numbering enter ");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				SecureLog.trace(TAG, "onTextChanged numbering enter ");
				autofit.refit();
			}
		});

		backspaceButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				try {
					// Clearing the field runs the text watcher; the default prefix is then written
					// back, and returning false lets the long press go on to normal handling.
					numberEditText.setText("");
					reloadSearch("");
					countryCodePrefix.setText(defaultPrefix);
				} catch (Exception e) {
					SecureLog.error(TAG, "onEndActivityEvent() - Exception : " + e.getMessage());
				}
				return false;
			}

		});

		long identId = MyIDsApplication.getActiveIdentityId();
		Identity id = new Identity();

		id.setRowId(identId);
		int displayName = id.getContactsDisplayOrderMethod();
		// Must pick the same name column as onCreateLoader's projection, or the adapter cannot
		// find its name column in the cursor.
		String order = (displayName == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) ? ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE
				: ContactsContract.Contacts.DISPLAY_NAME;
	// Photo, name, starred and _ID map to the avatar, name, favourite marker and divider views, in
	// that order, and all pass through ContactViewBinder.
	contactsAdapter = new SimpleCursorAdapter(
			getActivity(),
			R.layout.favorite_list,
			null,
			new String[] { ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, order,ContactsContract.Contacts.STARRED,ContactsContract.Contacts._ID },
			new int[] {R.id.ficon,R.id.fname,R.id.fFavourite,R.id.Divider1 }, 0);

	if (searchResultList != null) {
	searchResultList.setAdapter(contactsAdapter);
	contactsAdapter.setViewBinder(new ContactViewBinder());
	searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {
			onContactClicked(parent,position,rowId,contactsAdapter);
		}});
	}

		// Changing color Dynamically of call using label
		callUsingLayout=(LinearLayout)rootView.findViewById(R.id.dialer_call_using);
		// The brand color is applied to the first two children of the state list background, which
		// are treated as GradientDrawables.
		Drawable background = callUsingLayout.getBackground();
		if(background != null){
		ColorDrawable drawable = ((ColorDrawable)BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
		if(drawable != null && background instanceof StateListDrawable)
	    {
	        StateListDrawable sd = (StateListDrawable) background;
	        int color = drawable.getColor();
	        DrawableContainerState drawableContainerState = (DrawableContainerState) sd.getConstantState();

	        if(drawableContainerState != null)
	        {	Drawable[] children = drawableContainerState.getChildren();
	            if(children != null && children.length >= 2)
	            {
	                  GradientDrawable activeDrawable = (GradientDrawable) children[0];
	                  GradientDrawable normalDrawable = (GradientDrawable) children[1];

	                  activeDrawable.setColor(color);
	                  normalDrawable.setColor(color);
	             }
	        }
	    }
		}

		callUsingLayout.setOnClickListener(this);
		callUsingIcon=(ImageView)rootView.findViewById(R.id.dialer_call_using_icon);
		callUsingLabel=(TextView)rootView.findViewById(R.id.dialer_button_call_using_label);
		int color=ThemeUtils.getTextColor(getActivity(), getActivity().getTheme());
		callUsingLabel.setTextColor(color);
		LinearLayout call_using_layout = (LinearLayout) rootView.findViewById(R.id.dialer_call_using_layout);

		// The layout is made invisible but still takes its space, while its label and icon are
		// filled in below.
		if(call_using_layout != null)
			call_using_layout.setVisibility(View.INVISIBLE);
			updateCallUsingLabel();
			// The picker uses each entry's weight as its calling code and also writes it to the
			// static countryCode, so the choice is kept for later numbers and later instances.
			countryCodePrefix.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final Dialog dialog = new Dialog(getActivity());
					dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.country_code_list);

					ListView listView = (ListView) dialog
							.findViewById(R.id.country_list);
					LinearLayout linearLayout=(LinearLayout)dialog.findViewById(R.id.headercolor);

					TextView textview=(TextView)dialog.findViewById(R.id.selectcountry);
					textview.setTextColor(ThemeUtils.getTextColor(getActivity(), getActivity().getTheme()));
					Drawable mShapeDrawable = BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);

					linearLayout.setBackground(mShapeDrawable);
					countryCodes = PhoneCodeUtils
							.buildList(getActivity().getApplicationContext());
					ListAdapter adapter = new CountryCodeAdapter(
							getActivity(),
							R.layout.countrycode_row,
							R.id.code,
							countryCodes);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View view, int position, long arg3) {
							int countryCode = countryCodes.get(position).getWeight();
							if(countryCodePrefix != null)
							{
								countryCodePrefix.setText("+"+countryCode);
								DialerFragment.countryCode = countryCode;
							}

							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});

			// Re-applies the loading placeholder, since loadIdentities above initialized loader
			// 303 and set the contacts adapter on the list.
			if (importInProgress) {
				showLoadingContacts();
			}

			// Called last, because it writes into numberEditText and may update the error banner.
			readArguments();

				return rootView;
	}

	@Override
	public void onMAMDestroy() {
		super.onMAMDestroy();
		SecureLog.trace(TAG, "onDestroy called");
		EventBus.getDefault().unregister(this);

		// The Identity object is closed when the fragment is destroyed.
		if(identity != null)
			identity.close();
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		// Rechecks the network error banner each time the screen comes back.
		updateErrorVisibility();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		// The identity list opens only when more than one identity exists; the home press counts
		// as handled either way.
		if (MyIDsApplication.countIdentities() > 1) {
			startActivityForResult(new Intent(getActivity(), MyIDsListActivity.class), 1);
		}
		return true;
	}

	/**
	 * Holds one identity row as shown in the list; kind is taken from the identity's icon value.
	 */
	private class IdentityEntry {
		private final long identityId;
		private final int kind;
		private final String number;
		private final String label;

		IdentityEntry(long identityId, int kind, String number, String label) {
			this.identityId = identityId;
			this.kind = kind;
			this.number = number;
			this.label = label;
		}

		public long getId() {
			return this.identityId;
		}

		public int getKind() {
			return this.kind;
		}

		public String getLabel() {
			return this.label;
		}

		public String getNumber() {
			return this.number;
		}

	}
	private ArrayList<IdentityEntry> identities = new ArrayList<IdentityEntry>();
	/**
	 * Reloads every identity row into identities. The do/while reads the first row that query
	 * positioned on before calling next.
	 */
	public void loadIdentities() {
		try {
			SecureLog.verbose(TAG, "Load All of the Identities");
			Identity cursorIdentity = new Identity();

			identities.clear();
			if (cursorIdentity.searchSorted(null, null, null)) {
				do {
					long identityID = cursorIdentity.getRowId();
					int kind = cursorIdentity.getIcon();
					String number = cursorIdentity.getNumber();
					String label = cursorIdentity.getName();

					identities.add(new IdentityEntry(identityID, kind, number,
							label));

				} while (cursorIdentity.next());
			}
			// The row cursor is closed before the icon and label are refreshed from the active
			// identity.
			cursorIdentity.close();
			if (identities.size() > 0) {
				loadIdentity();
				Drawable drawable = ThemeUtils.getIdentityDrawable(getActivity(),getActivity().getTheme(),identity);
				if(drawable != null )
				{
				if (callUsingIcon != null)
				       callUsingIcon.setImageDrawable(drawable);
				}
				if (callUsingLabel != null&&identity!=null)
				       callUsingLabel.setText(identity.getName());

				}

			// initLoader keeps an existing loader 303 instead of restarting it; onImportProgress
			// and reloadSearch handle restarts.
			getActivity().getLoaderManager().initLoader(303, new Bundle(), DialerFragment.this);

		} catch (Exception ex) {
			SecureLog.error(TAG, "exception: " + ex.getMessage());
		}
	}

/**
 * Only reacts while the switch is unchecked (data side). Not activated opens the E911 screen.
 * Declined puts the switch and saved state back. Pending asks for location (request 1114) or
 * checks GPS.
 */
public void handleE911Toggle(boolean isChecked){
	SecureLog.trace(TAG, "E911 status of Current Idnetity is"+identity.getE911Status());
	int status=identity.getE911Status();
	SecureLog.trace(TAG, "E911 Support feature is enabled");

	// E911 status: 0 = not activated, 1 = pending, 2 = declined
	if(status==0&&!labelSwitch.isChecked()){
		SecureLog.trace(TAG, "E911 is Activation is going on.....");
		Intent intent=new Intent(getActivity(),E911Activity.class);
		 intent.putExtra("ischecked", isChecked);
		 intent.putExtra("backaction", true);
		startActivity(intent);
	}
	else if(status==2&&!labelSwitch.isChecked()){
		SecureLog.trace(TAG, "E911 status is in Declined mode");

		identity=loadIdentity();
		identity.setDialerMinutesOn(!isChecked);
		identity.updateById(identity.getRowId());
		labelSwitch.setChecked(!isChecked);
		Toast.makeText(getActivity(), R.string.e911_service, Toast.LENGTH_SHORT).show();
		}
	else if(status==1&&!labelSwitch.isChecked()&&ContextCompat.checkSelfPermission( MyIDsApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_DENIED){
		ActivityCompat.requestPermissions(getActivity(), LocationPermissions.permissions, 1114);
		}
	else if(status==1&&!labelSwitch.isChecked()){
		switchTouched = true;
		HomeFragment.filterEnabled = true;
	LocationManager gpsManger = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	boolean isGPSEnalbed = false;
	try {
	  isGPSEnalbed   = gpsManger.isProviderEnabled(LocationManager.GPS_PROVIDER);
	} catch (Exception e) {
	}
	// With GPS off, the switch and the saved setting are reverted; the location settings check
	// below still runs.
	if(!isGPSEnalbed)
	{
		identity=loadIdentity();
	identity.setDialerMinutesOn(!isChecked);
	identity.updateById(identity.getRowId());
	labelSwitch.setChecked(!isChecked);
	}
	PermissionManager.initInstance(getActivity()).checkLocationSettings(getActivity(), getActivity());
	}

}

public void updateCallUsingLabel(){
	// Unknown icon values fall back to the FREE plan icon.
	PlanProfile planProfile = PlanProfile.fromValue(identity.getIcon());
	if(planProfile == null) planProfile = PlanProfile.FREE;

	Drawable drawable = IconDrawables.getIcon(getActivity(),planProfile);
	if (drawable != null){
	       callUsingIcon.setImageDrawable(drawable);
	}
	callUsingLabel.setText(identity.getName());

}

public void resetSwitchLabels() {
	labelSwitch.setLabels(getResources().getString(R.string.label_minutes),
			getResources().getString(R.string.label_data));
}

public void setTrimmedPhoneNumber(String number){
	if(!TextUtils.isEmpty(number)&&numberEditText!=null)
		setPhoneNumber(number.trim());
}

/**
 * topPosition true selects data (minutes off) and false selects minutes. The identity is reloaded
 * before saving, so edits to an older copy are not written over the current row.
 */
public void applySwitchState(boolean topPosition) {

	if (labelSwitch != null && identity != null) {
		boolean minutesOn;
		if (topPosition) {
			identity = loadIdentity();
			minutesOn = false;
		} else {
			identity = loadIdentity();
			minutesOn = true;
		}
		identity.setDialerMinutesOn(minutesOn);
		identity.updateById(identity.getRowId());
		labelSwitch.setChecked(minutesOn);
	} else {

		SecureLog.trace("DialerFragment", "Switch values are null");
	}
}

/** Restart the active search with a fresh set of parameters */
public void restartSearchWith(String phoneNumber) {

	if (numberEditText != null){
		// Clearing the field first makes the text watcher restore the prefix, before the new
		// filter is applied.
		numberEditText.setText("");
	}
	// Unlike reloadSearch, the filter is not formatted; onCreateLoader only strips its spaces.
	searchFilter = phoneNumber; // NULL resets the search
	if (searchResultList != null) {
		searchResultList.setSelection(0);
	}
	try {
		if (getActivity().getLoaderManager() != null)
			getActivity().getLoaderManager().restartLoader(303, null, this);
	} catch (Exception e) {
		SecureLog.trace(TAG, "Exception : " + e.getMessage());
	}

}

}
