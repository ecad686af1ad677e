/*
 * Backs a contact list whose rows show a name, picture and checkbox, plus an optional footer row
 * with the contact count. A row tap takes one of two paths, chosen by
 * ContactsSearchFragment.isBlockListRequest(). Outside that mode, toggleContactBlock adds or
 * removes the contact's id in the static blockedContactIds, up to the blocking quota. In that
 * mode, selectContactNumber and pickNumberForContact pick a phone number, either directly or from
 * a dialog. addNumber then validates it, isNumberAlreadyAdded checks it against the identity's
 * stored extension JSON, and sendNumberRequest starts the network request. The static lists are
 * shared by every instance, and the constructor resets them according to the mode.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.AddBcCallExtNumberHandler;
import com.sydera.myids.ui.setting.blocklist.ContactCallback;
import com.sydera.myids.ui.setting.blocklist.fragments.ContactsSearchFragment;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.ViewUtil;
import com.sydera.myids_vvm.sms.Utils;
import app.log.SecureLog;
import app.country.CountryInfo;
import app.contact.BlockedContact;
import app.contact.ContactExtension;
import app.contact.GenericContact;
import app.contact.Identity;
import app.contact.NativeContacts;
import app.contact.PhoneNumberEntry;
import app.ui.callbacks.ContactCursor;
import app.contacts.events.EventPoster.BaseEvent;
import app.contacts.provider.ContactSortOrder;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model is cast to ContactCursor throughout, so any container given through the constructor or
 * setSource must also implement it.
 */
public class ContactSelectAdapter extends ModelAdapter
{
	private static final String TAG = "SelectContactModelAdapter";

	/**
	 * Zero means no footer; 1 selects the standard count layout and 2 the condensed one in
	 * getView.
	 */
	private int		footerViewType	= 0;

	private int		itemLayoutId	= R.layout.fragment_tab_select_contacts_item;

	private int		countLayoutId	= R.layout.contacts_count_item;

	private boolean	sortByLastName	= false;

	/**
	 * A snapshot of the remaining block quota taken at construction; toggleContactBlock compares
	 * it against blockedContactIds.size() and never refreshes it.
	 */
	private int blockLimit =0;
	private Activity			activity;
	private Identity			identity;
	/**
	 * These lists are static, so their contents outlive any one adapter and are seen by every
	 * instance and by other classes that read them.
	 */
	public static ArrayList<Long>	blockedContactIds = new ArrayList<Long>();
	public static ArrayList<String>	blockedNumbers = new ArrayList<String>();
	public static ArrayList<Long>	searchContactIds = new ArrayList<Long>();
	public static ArrayList<String>	selectedNumbers = new ArrayList<String>();
	public static ArrayList<String>	searchSelectedNumbers = new ArrayList<String>();
	private ContactCallback 		blockListView;

	/**
	 * In block-list request mode only the search-mode lists are cleared; otherwise only
	 * blockedContactIds is cleared. blockedNumbers is never cleared here.
	 */
	public ContactSelectAdapter(Activity activity,ContentContainer model ,int footerViewType,Identity identity)
	{
		super(activity, model);
		if(!ContactsSearchFragment.isBlockListRequest()) {
			blockedContactIds.clear();
		}else{
			searchContactIds.clear();
			selectedNumbers.clear();
			searchSelectedNumbers.clear();
		}
		this.footerViewType = footerViewType;
		// Compares the identity's display-order setting to ContactSortOrder.SORT_BY_LAST_NAME;
		// getDisplayName reads the result.
		sortByLastName =identity.getContactsDisplayOrderMethod()==ContactSortOrder.SORT_BY_LAST_NAME.getValue()?true:false;
		this.activity = activity;
		this.identity = identity;
		blockLimit = BlockedNumbers.getRemainingQuota(identity.getRowId());
	}

	/**
	 * The footer row is added only when there is at least one contact. For example, 5 contacts
	 * with footerViewType 1 give 6 rows, and 0 contacts give 0 rows.
	 */
	@Override
	public int getCount()
	{
		int count = super.getCount();
		if ((footerViewType > 0) && (count != 0))
			// +1 for footer showing the contact count
			++count;

		return count;
	}

	/**
	 * The cursor's getModifiedAt value serves as the row id, and getView uses the same value as
	 * the raw contact id. -1 is returned when the cursor cannot reach the index.
	 */
	@Override
	public long getItemId( int index)
	{
		if (model.moveTo(index))
		{
			return ((ContactCursor) model).getModifiedAt();
		}
		return -1;
	}

	/**
	 * Indices at or past the model's own count are the footer. With 5 contacts, index 5 returns
	 * footerViewType and indices 0 to 4 return 0.
	 */
	@Override
	public int getItemViewType( int index)
	{
		int	viewType = 0;
		if ((footerViewType > 0) && (index >= super.getCount()))
		{
			viewType = footerViewType;
		}
		return viewType;
	}

	/**
	 * Row views are reused through a ViewHolder stored as the view tag. The footer is inflated
	 * fresh on every call.
	 */
	@Override
	public View getView( int position, View view, final ViewGroup parent)
	{
		View		pview = view;
		int  	viewTypeLocal = getItemViewType(position);
		switch (viewTypeLocal)
		{
			case 0:
			{
				if (this.model.moveTo(position))
				{
					ContactCursor	contact = (ContactCursor) this.model;
					GenericContact	data = GenericContact.ofAccount(
							identity.getRowId());
					try
					{
						// Breaking here leaves pview as the recycled view, or null. The fallback
						// after the switch then reuses it or inflates an empty item.
						if (!data.moveToRawId(contact.getModifiedAt()))
						{
							SecureLog.warn(TAG,
									"getView() - could not get the contact for id: "
											+ contact.getModifiedAt());
							break;
						}

						// Only a recycled view that carries a ViewHolder tag is reused; for those,
						// only the contact id is refreshed.
						ViewHolder holder = (pview == null) ? null : (ViewHolder) pview.getTag();
						if (holder == null)
						{
							// no reusable holder, so a fresh item layout is inflated
							pview = inflater.inflate(this.itemLayoutId, null);
							holder = new ViewHolder(pview, data.getContactId());
						}
						else
						{
							holder.contactId = data.getContactId();
						}

						if (holder != null)
						{
							String	subtitle = getDisplayName(contact);

							// Literal "null" fragments are stripped from the name, e.g. "null,
							// Smith" becomes "Smith". The cleaned text is then written back
							// through setIconPath and persisted with updateById, keyed by the row
							// id.
							if (!TextUtils.isEmpty(subtitle) && subtitle.contains("null")) {

								subtitle = subtitle.replace("null, ","").replace(", null","").replace("null","");

								if (contact != null) {
									contact.setIconPath(subtitle);
									contact.updateById(contact.getModifiedAt());
								}
							}

							// fall back to another name when the display name is empty.
							if (TextUtils.isEmpty(subtitle)) {
								// ContactsUtil.getBestDisplayName is tried next, then the
								// localized no-name string, so the row never shows an empty name.
								subtitle = ContactsUtil.getBestDisplayName(data);

								if (TextUtils.isEmpty(subtitle)) {
									subtitle = activity.getResources().getString(R.string.No_name_contact);
								}
							}

							// give the name to the views.
							if (holder.nameView != null)
							{
								holder.nameView.setText(subtitle);
							}
							if(holder.numberView != null) {
								// The number view gets the same text as the name view, not a phone
								// number.
								holder.numberView.setText(subtitle);
							}
							try {
								// Icon failures are caught separately, so a bad image does not
								// discard the rest of the row.
								if(holder.pictureView !=null) {
									CallUtil.setContactIconFromFields(pview.getContext(),
											contact.getImageUrl(), contact.getSubtitle(), contact.getColumnIndex(), holder.pictureView, model instanceof NativeContacts);
								}
							}catch (Exception e) {
								SecureLog.error(TAG,"Exception :" + e.getMessage());
							}
							if (holder.favouriteView != null) {
								// Visibility is driven by data.isDirty(); INVISIBLE keeps the
								// icon's space in the layout.
								holder.favouriteView.setVisibility(data.isDirty() ? View.VISIBLE : View.INVISIBLE);
							}

							if (holder.checkBoxView != null){
									// The checkbox is shown only when the cursor reports a phone
									// and the list is not in block-list request mode. Its checked
									// state comes from searchContactIds in that mode and from
									// blockedContactIds otherwise.
									holder.checkBoxView.setVisibility(((ContactCursor)model).hasPhone()
									&& !ContactsSearchFragment.isBlockListRequest()
									? View.VISIBLE : View.GONE);
									if(ContactsSearchFragment.isBlockListRequest())
										holder.checkBoxView.setChecked(searchContactIds.contains(holder.contactId));
									else
										holder.checkBoxView.setChecked(blockedContactIds.contains(holder.contactId));
							}
							// Final copies let the click listener capture the holder and view. The
							// listener reads cl.contactId at click time, so it sees the id of
							// whichever contact the recycled holder shows now.
							final ViewHolder cl = holder;
							final View view2 = pview;
							if (holder.contactLayout != null) {
								holder.contactLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(ContactsSearchFragment.isBlockListRequest()){
											selectContactNumber(cl.contactId,view2);
										} else {
										toggleContactBlock(cl.contactId);
										}
									}
								});
							}

						}
					}
					catch (Exception e)
					{
						SecureLog.error(TAG, "getView() - Exception :" + e.getMessage());
						// After an error an empty item layout is returned so the list still has a
						// view for this position.
						pview = inflater.inflate(this.itemLayoutId, null);
					}
					finally
					{
						if (data != null)
						{
							// GenericContact is opened per row and must be closed here even when
							// the row failed.
							data.close();
						}
					}
				}
				else
				{
					SecureLog.warn(TAG, "getView() - cannot move to position: " + position);
				}
			}
			break;

			// The footer counts only model rows via super.getCount(). A total of 1 uses the
			// singular contact string, and anything above 1 uses the plural title string.
			case 1:
			case 2:
			{
				int layoutId = R.layout.contacts_count_item;
				if (viewTypeLocal == 2)
					layoutId = R.layout.contacts_count_item_condensed;

				pview = inflater.inflate(layoutId, null);

				if (pview != null)
				{
					TextView count = (TextView) pview
							.findViewById(R.id.contacts_count_text);
					if (count != null)
					{
						int total = super.getCount();

						String countText = total + " "	+ pview.getContext().getString((total > 1 ? R.string.contacts_screen_title : R.string.contact_text));
						count.setText(countText);
					}
				}

			}
			break;

			default:
			{
				SecureLog.warn(TAG, "getView() - INVALID view type.");
			}
			break;
		}

		// When nothing was built, the recycled view is returned as is. A normal row with no view
		// at all gets an empty item, and a BaseEvent is posted on the default EventBus.
		if ((pview == null) && view != null)
		{
			pview = view;
		}
		else if ((pview == null) && (viewTypeLocal == 0))
		{
			SecureLog.debug(TAG, "getView() - fallback for view creation.");
			// have to do something here to just fill the space
			pview = inflater.inflate(this.itemLayoutId, null);
			EventBus.getDefault().post(new BaseEvent());
		}
		return pview;
	}

	/**
	 * When sorting by last name, the cursor's body replaces the subtitle unless the body is empty;
	 * otherwise the subtitle is used unchanged.
	 */
	String getDisplayName(ContactCursor contact)
	{
		String subtitle = contact.getSubtitle();

		if(sortByLastName)
		{
			if(!TextUtils.isEmpty(contact.getBody()))
				subtitle = contact.getBody();
		}

		return subtitle;
	}

	/** 
	 * Change the model source.	
	 */
	public void setSource(ContentContainer container)
	{
		// Only the reference is swapped. The caller must call notifyDataSetChanged for the list to
		// redraw.
		this.model = container;
	}

	/**
	 * toggleContactBlock calls onResult on this callback outside block-list request mode while
	 * quota remains, so it should be set before rows can be tapped.
	 */
	public void setBlockListView(ContactCallback view){
		this.blockListView = view;
	}
	/** 
	 * Holds logic for child views.
	 */
	public static class ViewHolder
	{
		TextView			nameView;
		TextView			numberView;
		CheckBox			checkBoxView;
		ImageView			pictureView;
		ImageView			favouriteView;
		long				contactId;
		LinearLayout callView;
		RelativeLayout contactLayout;

		ViewHolder(View item, long contactsMasterRecId)
		{
			if (item != null)
			{
				this.contactId = contactsMasterRecId;

				this.nameView = (TextView) item.findViewById(R.id.tvName);

				this.numberView = (TextView) item.findViewById(R.id.tvPhoneNumber);

				this.pictureView = (ImageView) item.findViewById(R.id.ivPicture);

				this.favouriteView = (ImageView) item.findViewById(R.id.ivFavourite);

				this.checkBoxView = (CheckBox) item.findViewById(R.id.ivCheckBoxContact);
				this.contactLayout=(RelativeLayout)item.findViewById(R.id.contact_item_layout);

 				this.callView =(LinearLayout)item.findViewById(R.id.ivCallContact);

				item.setTag(this);
			}
		}
	}

	// Blocking
	private void toggleContactBlock(long contactId){
	GenericContact	data = GenericContact.ofAccount(
			identity.getRowId());
	try {
		if (data.moveToRawId(contactId)) {
			BlockedContact contact = new BlockedContact();
			Toast message = null;
			if (data.isFavorite()) {
					if (!contact.allNumbersBlocked(data.getContactId(),identity.getRowId())) {
						if (blockedContactIds.contains(contactId)) {
							// The argument is a long, so it is boxed and removes by value, not by
							// index.
							blockedContactIds.remove(contactId);
							removeContactNumbers(contactId);
						} else {
							if (blockLimit > blockedContactIds.size()) {
								blockedContactIds.add(contactId);
							} else {
								Toast.makeText(activity, activity.getResources().getString(R.string.block_list_size), Toast.LENGTH_LONG).show();
							}
							SecureLog.info(TAG, "BlockContact size :" + blockedContactIds.size());
						}
						if (!ContactsSearchFragment.isBlockListRequest()) {
							// The callback fires only while BlockedNumbers still reports quota
							// left. In block-list request mode the options menu is rebuilt
							// instead.
							if (BlockedNumbers.getRemainingQuota(identity.getRowId())>0) {
								blockListView.onResult();
							}
						} else {
							activity.invalidateOptionsMenu();
						}
						notifyDataSetChanged();
					} else {
						message =Toast.makeText(activity, R.string.contact_already_blocked_msg, Toast.LENGTH_SHORT);
					}
				} else {
				    message = Toast.makeText(activity,R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT);
				}
				if (message != null)
					message.show();
			}
	} catch (Exception e) {
			SecureLog.error(TAG, "toggleContactBlock() - Exception :" + e.getMessage());
	} finally {
			if (data != null) 
				data.close();
	}
}

	/**
	 * Opens a GenericContact for the identity's account and hands off to pickNumberForContact only
	 * when the raw id resolves.
	 */
	private void selectContactNumber(long contactId,View view) {
		SecureLog.info(TAG,"Selecting contact number based on contact ID");
		GenericContact data = GenericContact.ofAccount(identity.getRowId());
		try {
			if (data.moveToRawId(contactId)) {
				// Number picking proceeds only when isFavorite holds; other contacts get the
				// no-phone-numbers message. Exceptions are logged, and data is always closed.
				if (data.isFavorite()) {
					pickNumberForContact(view,contactId);
				} else {
					SecureLog.info(TAG,"There is no number for the selected contact");
					Toast.makeText(activity, R.string.contact_no_phone_numbers, Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			SecureLog.error(TAG, "selectContactNumber() - Exception :" + e.getMessage());
		}  finally {
			if (data != null)
				data.close();
		}
	}

	/**
	 * Decodes the identity's extension list from JSON with Gson, re-encodes each entry as an
	 * object with an "iteam" key, and compares numbers with '+' removed, ignoring case. For
	 * example, "+15551234" matches a stored "15551234". A null or empty list returns false. An
	 * entry that fails to parse is compared as an empty string.
	 */
	private boolean isNumberAlreadyAdded(String number) {
		String putData = identity.getExtensionsSequentialNumbers();
		Gson gson =new Gson();
		Type listType = new TypeToken<List<ContactExtension>>(){}.getType();
		List<ContactExtension> extensions = gson.fromJson(putData,listType);
		if (extensions != null && extensions.size() > 0) {
			if (number.contains("+")) {
				number = number.replace("+","");
			}
			if (extensions != null) {
				JSONArray jArray = toJsonArray(extensions);
				for (int i = 0; i < jArray.length(); i++) {
					String extensionItem = "";
					try {
						JSONObject object;
						object = jArray.getJSONObject(i);
						// Pulling items from the array
						extensionItem = object.getString("iteam");
						if (extensionItem.contains("+")) {
							extensionItem = extensionItem.replace("+","");
						}
						SecureLog.info(TAG,"Extension list number: " + extensionItem);
						SecureLog.info(TAG,"Adding new number: " + number);
						} catch (JSONException e) {
							SecureLog.error(TAG,"JSONException :" +e.getMessage() );
						}
					if (extensionItem.equalsIgnoreCase(number) ) {
						SecureLog.info(TAG,"Extension number is already added");
						return true;
					} else {
						SecureLog.info(TAG,"Extension number is not added");
					}

					}
			}
	}
	return false;
	}

	/**
	 * Each phone of the contact is normalized with BlockedContact.normalizeNumber before removal,
	 * so entries must have been stored in that same form. ArrayList.remove drops only the first
	 * matching entry per number.
	 */
	public void removeContactNumbers(long contactId) {
		String extensionItem;
		ArrayList<PhoneNumberEntry> list =ViewUtil.getContactPhones(MyIDsApplication.getContext(),contactId);
		if (list != null && list.size()>0) {
			   if (list.size() > 0) {
				 for (PhoneNumberEntry item : list) {
					 extensionItem = BlockedContact.normalizeNumber(item.getNumber());
					 blockedNumbers.remove(extensionItem);
				 }
			}
		}

	}


	/**
	 * The dialog and inflater use MyIDsApplication's current activity, not the adapter's activity
	 * field. Picking a row dismisses the dialog, records the raw number in selectedNumbers before
	 * addNumber validates it, then refreshes the list.
	 */
	private void showNumberPicker(ArrayList<PhoneNumberEntry> list) {
		final Dialog dialog = new Dialog(MyIDsApplication.getCurrentActivity());
		LayoutInflater inflater = MyIDsApplication.getCurrentActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.custom_phone_numbers_list_alertdialog, null);
		ListView lw = (ListView) dialogView.findViewById(R.id.custom_list);
		NumberPickerAdapter adapter = new NumberPickerAdapter(MyIDsApplication.getCurrentActivity(), 0, 0, list);
		lw.setAdapter(adapter);
		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Click event for single list row
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final PhoneNumberEntry item = (PhoneNumberEntry) parent.getItemAtPosition(position);
				final String pickedValue = item.getNumber();
				SecureLog.info(TAG, "User selected PhoneNumber: " + pickedValue);
				dialog.dismiss();
				selectedNumbers.add(pickedValue);
				   addNumber(item.getNumber());
				   notifyDataSetChanged();
			}
		});
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * The resource ids passed to the superclass are unused because getView inflates
	 * popup_picknumber_item_with_title itself on every call and ignores convertView.
	 */
	public class NumberPickerAdapter extends ArrayAdapter<PhoneNumberEntry> {
		View view = null;
		public NumberPickerAdapter(Context context, int resource, int textViewResourceId, List<PhoneNumberEntry> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override

		public View getView(int position, View convertView, ViewGroup parent) {
			String item2 = null;
			PhoneNumberEntry item = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.popup_picknumber_item_with_title, parent, false);
			TextView item1 = (TextView) view.findViewById(R.id.type);
			item1.setText(item.getType());
			item2 = item.getNumber();
			TextView item3 = (TextView) view.findViewById(R.id.number);
			item3.setText("-  " + item2);
			return view;
		}
	}

	/**
	 * Returns null on JSONException, which JSONArray.put then stores as a null entry.
	 */
	private JSONObject toJsonWithPosition(ContactExtension contactExtentionList) {
		JSONObject object = new JSONObject();
		try {
			object.put("position",contactExtentionList.getPosition());
			object.put("iteam",contactExtentionList.getItem());
		} catch (JSONException e) {
			SecureLog.error(TAG,"Exception :" + e.getMessage());
			return null;
		}
		return object;
	}

	private JSONObject toJsonItem(ContactExtension contactExtentionList) {
		JSONObject object = new JSONObject();
		try {
			object.put("iteam",contactExtentionList.getItem());
		} catch (JSONException e) {
			SecureLog.error(TAG,"Exception :" + e.getMessage());
			return null;
		}
		return object;
	}

	private JSONArray toJsonArrayWithPosition(List<ContactExtension> contactExtentionList) {
		JSONArray result = new JSONArray();
		for (ContactExtension item : contactExtentionList) {
			result.put(toJsonWithPosition(item));
		}
		return result;
	}

	/**
	 * An exception stops the loop, and the array built so far is still returned. Entries are
	 * "iteam" objects only, which is the key isNumberAlreadyAdded reads.
	 */
	private JSONArray toJsonArray(List<ContactExtension> contactExtentionList) {
		JSONArray result = new JSONArray();
		try {
		for (ContactExtension item : contactExtentionList) {
			result.put(toJsonItem(item));
		}
		}catch (Exception e) {
			SecureLog.info(TAG,"" + e.getMessage());
		}
		return result;
	}

	/**
	 * A null or empty phone list does nothing. Exactly one number is recorded in selectedNumbers
	 * and added immediately, with the options menu and list refreshed. Two or more open the picker
	 * dialog.
	 */
	private void pickNumberForContact(View view, long contactId) {
		ArrayList<PhoneNumberEntry> list = ViewUtil.getCallHandlingContacts(MyIDsApplication.getCurrentActivity(), contactId, identity);
		if (list != null) {
			if (list.size() > 0) {
				if (list.size() == 1) {
					String phoneNumber = list.get(0).getNumber();
					SecureLog.info(TAG,"Selected contact contains only single phone Number");
					SecureLog.info(TAG,"Selected PhoneNumber: " + phoneNumber + " && from the contact ID is: " + contactId);
					ContactSelectAdapter.selectedNumbers.add(phoneNumber);
					addNumber(phoneNumber);
					activity.invalidateOptionsMenu();
					notifyDataSetChanged();
				} else {
					SecureLog.info(TAG,"Selected contact has multiple phone numbers, use should selcted any of one from the list");
					showNumberPicker(list);
				}
			}
		}
	}

	/**
	 * After adding the picked number, the current activity is finished before notifyDataSetChanged
	 * runs.
	 */
	private void showNumberPopup(final PickNumberPopup dialog, final long contactId){

		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				PhoneNumberEntry item = (PhoneNumberEntry) parent.getItemAtPosition(position);
				final String pickedValue = item.getNumber();
				SecureLog.info(TAG,"User selected PhoneNumber: " + pickedValue + " && from the contact ID is: " + contactId);
				dialog.dismiss();
				   addNumber(pickedValue);
				MyIDsApplication.getCurrentActivity().finish();
				   notifyDataSetChanged();
			}

		});

	}

	/**
	 * The listener only logs the dismissal; it changes no state.
	 */
	private void setPopupDismissListener(PickNumberPopup dialog){
		dialog.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss(){
				SecureLog.debug(TAG,"numberPopup DISMISSED");
			}
		});
	}

	/**
	 * Null or whitespace-only numbers are ignored. Without a network, only a toast is shown.
	 * Otherwise the request carries the identity's number and SIP password, the device number, and
	 * the selected number.
	 */
	public void sendNumberRequest(final String selectedNumber,String ourNumber) {
		if (selectedNumber != null && selectedNumber.trim().length() > 0) {
			if (!Utils.isNetworkAvailable()) {
				Toast.makeText(activity,R.string.setting_network_not_available, Toast.LENGTH_SHORT).show();
				SecureLog.info(TAG,"There is no network connection , please check n/w connection");
			} else {
				 AddBcCallExtNumberHandler.start(identity.getNumber(),ourNumber,identity.getSipPassword(),selectedNumber);
			}

		}
	}

   /**
    * Checks run in order and the first failure shows its toast. A number is rejected if it is not
    * dialable, equals the device country's bare calling code (e.g. "+1"), or contains '*' or '#'.
    * It is also rejected if it contains the device number, contains the identity number, or
    * matches an existing extension. Only a number that passes all checks reaches
    * sendNumberRequest.
    */
   public void addNumber(String selectedNumber) {
	   String normalizedUserEnteredNumber = E164NumberUtils.normalizeNumber(selectedNumber);
	   String	callingCode = String.format("+%d", CountryInfo.getCallingCode(E164NumberUtils.getDeviceCountryCode()));
	   String ourNumber =MyIDsApplication.getSettingsStore().getDeviceNumber();
	   if ((!E164NumberUtils.isDialable(normalizedUserEnteredNumber)) || normalizedUserEnteredNumber.equalsIgnoreCase(callingCode) || normalizedUserEnteredNumber.contains("*") || normalizedUserEnteredNumber.contains("#")) {
		   Toast.makeText(activity, R.string.not_a_valid_phone_number, Toast.LENGTH_SHORT).show();
	   } else if (normalizedUserEnteredNumber.contains(ourNumber) || normalizedUserEnteredNumber.equals(ourNumber))
	   {
		   Toast.makeText(activity,R.string.extension_same_device_number, Toast.LENGTH_SHORT).show();
	   } else if (normalizedUserEnteredNumber.contains(identity.getNumber()) || normalizedUserEnteredNumber.equals(identity.getNumber())) {
		   Toast.makeText(activity, String.format(activity.getResources().getString(R.string.extension_same_identity_number),
				   activity.getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
	   } else {
		   if (isNumberAlreadyAdded(normalizedUserEnteredNumber)) {
			   SecureLog.info(TAG,"This is duplicate number we are not allowing to add in list");
			   Toast.makeText(activity, R.string.extension_duplicate_num_adding, Toast.LENGTH_SHORT).show();
		   } else {
			   SecureLog.info(TAG,"This is new number add into list");
			   sendNumberRequest(normalizedUserEnteredNumber,ourNumber);
		   }
	   }
   }

}
