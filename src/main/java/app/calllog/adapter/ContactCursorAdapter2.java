/*
 * Binds contact cursor rows into list items with a name, phone number, phone type label and
 * avatar, in one of two layouts chosen at construction. In compact mode each row shows only the
 * contact name and avatar and is tagged with the contact _ID. Otherwise each row shows a number
 * and its type, and seenIds remembers the first row id bound for each contact. Only that row
 * carries the name and avatar; later rows of the same contact show a spacer, unless showNames is
 * set. Avatars go through CallUtil.setUriIcon, which gets the first letter of the name when the
 * row has no thumbnail URI.
 */
package app.calllog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;

import app.contact.Identity;
import app.contacts.provider.ContactsSource;

import java.util.HashMap;

public class ContactCursorAdapter2 extends SimpleCursorAdapter {                   	
	/**
	 * Maps a contact _ID to the id of the first row bound for it, in bind order. No entry is
	 * removed here, so that row keeps the name even after scrolling. Example: contact 7 has rows
	 * 100 and 101, bound in that order, so 7→100 is stored; row 100 then shows the name and row
	 * 101 shows the spacer.
	 */
	private HashMap <Long, Long> seenIds = new HashMap <Long, Long> ();
	/**
	 * True when the session's contacts come from the native source; the row id is then read from
	 * PhoneLookup._ID instead of the "_did" column.
	 */
	boolean nativeMode = false;
	boolean compact = false;
	/**
	 * True for the Exchange source; type labels then come from ContactsUtil.getExchangePhoneLabel
	 * instead of the platform type labels and the data3 column.
	 */
	boolean exchangeMode = false;
	boolean altName = false;
	boolean showNames = false;


	@SuppressWarnings("deprecation")
	public ContactCursorAdapter2(Context context, int layout, Cursor c, String[] from, int[] to, int flags, 
			boolean compact, boolean altName, Identity selectedSession, boolean showNames) {
		super(context, layout, c, from, to, flags);

		// Both flags compare the same session code, so at most one is true, and a code matching
		// neither leaves both false. selectedSession must be non-null.
		nativeMode = (selectedSession.getContactsUseNative() == ContactsSource.Native.getCode());
		exchangeMode = (selectedSession.getContactsUseNative() == ContactsSource.Exchange.getCode());

		this.altName = altName;
		this.compact = compact;
		this.showNames = showNames;
	}       


	@Override
	@SuppressWarnings("deprecation")
	public void bindView(View vi, Context context, Cursor cursor) {	    	
		if (cursor != null) {

			ImageView ivPicture = (ImageView) vi.findViewById(R.id.ivPicture);
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvNumber = (TextView) vi.findViewById(R.id.tvNumber);
			TextView tvType = (TextView) vi.findViewById(R.id.tvType);
			TextView colonSymbol = (TextView) vi.findViewById(R.id.colonSymbol);
			LinearLayout spacer = (LinearLayout)vi.findViewById(com.sydera.emmsdk.R.id.spacer);

			if (compact) {               				
				// Compact rows are tagged with the contact _ID, while full rows are tagged with
				// the per-number row id.
				long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				// show only the contact name
				tvNumber.setVisibility(View.GONE);	                
				tvType.setVisibility(View.GONE);
				colonSymbol.setVisibility(View.GONE);                
				tvName.setVisibility(View.VISIBLE);                

				String name = altName ? cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE)) :
					cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));												    	  		
				tvName.setText(name);

				vi.setTag(id);


				ivPicture.setVisibility(View.VISIBLE);
				
				//---load icon---
				String photoUri = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI));
								
				int syncMode = AvatarStyle.SyncMode.getDefaultColor();
				// With no thumbnail URI, the first character of the display name is passed as the
				// icon source, so the name must be non-empty here and in the two branches below.
				if (TextUtils.isEmpty(photoUri)) {
					photoUri = name.substring(0,1);
				}					
				
				Context vcontext = vi.getContext();
				CallUtil.setUriIcon(vcontext, ivPicture, photoUri, syncMode);										
																
								
				spacer.setVisibility(View.GONE);
			}
			else { 
				tvNumber.setVisibility(View.VISIBLE);
				tvType.setVisibility(View.VISIBLE);

				long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// Native rows take their id from PhoneLookup._ID; any other source needs the
				// cursor to provide a "_did" column.
				long mediaTrackColumnID = cursor.getLong(cursor.getColumnIndex(nativeMode ? PhoneLookup._ID : "_did"));

				// The first row bound for a contact stores its own id, so the equality test
				// further down is true for that row and false for every later row of the same
				// contact.
				Long entryColumnID = seenIds.get(id);
				if (entryColumnID == null) {
					seenIds.put(id, mediaTrackColumnID);
					entryColumnID = mediaTrackColumnID;
				}
				vi.setTag(mediaTrackColumnID);

				//---phone number---
				String phoneContent = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));    				

				//---phone type---
				String type = cursor.getString(cursor.getColumnIndex(Phone.TYPE)); 
				
				// default to type 1 when the type is missing
				if (type == null) {
					type = "1";
				}
				
				if (type != null && type.length() == 0){
					type = "1";
				}

				String customLabel = null;
				// Phone.TYPE_CUSTOM rows carry their own label: the data3 column for non-Exchange
				// sources, or the Exchange label lookup. Integer.valueOf throws
				// NumberFormatException if the type column is not numeric.
				if (Integer.valueOf(type) == Phone.TYPE_CUSTOM) {
					customLabel = exchangeMode ? ContactsUtil.getExchangePhoneLabel(context, type)
							: cursor.getString(cursor.getColumnIndex("data3")); 
				}    

				// show the phone number
				tvNumber.setText(phoneContent);

				// show the type label unless the type is custom
				if (Integer.valueOf(type) != Phone.TYPE_CUSTOM) {
					String strType = "";
					if (exchangeMode) {
						strType = ContactsUtil.getExchangePhoneLabel(context, type);
					}
					else {
						strType = ContactsUtil.getPhoneTypeLabel(vi.getContext(), Integer.valueOf(type));
					}    

					tvType.setText(strType);			    
				}
				else {
					tvType.setText(customLabel);
				}  

				// entryColumnID is unboxed for this comparison, so the values are compared, not
				// the Long objects.
				if (entryColumnID == mediaTrackColumnID)  {
					tvName.setVisibility(View.VISIBLE);

					String name = altName ? cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE)) :
						cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));												    	  		
					tvName.setText(name);
					
					ivPicture.setVisibility(View.VISIBLE);
					int syncMode = AvatarStyle.SyncMode.getDefaultColor();
					
					String photoUri = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI));
					if (TextUtils.isEmpty(photoUri)) {
						photoUri = name.substring(0,1);
					}
					
					CallUtil.setUriIcon(vi.getContext(), ivPicture, photoUri, syncMode);		
					spacer.setVisibility(View.GONE);
					// Returning here skips the spacer and showNames handling below, which applies
					// only to later rows of the same contact.
					return;
				} 

				// Later rows show the spacer; with showNames the name and avatar are shown again
				// and the spacer is hidden.
				spacer.setVisibility(View.VISIBLE);
				if (!showNames) {
					ivPicture.setVisibility(View.GONE);
					tvName.setVisibility(View.GONE);
				}
				else {
					tvName.setVisibility(View.VISIBLE);

					String name = altName ? cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE)) :
						cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));												    	  		
					tvName.setText(name);	                    

					ivPicture.setVisibility(View.VISIBLE);

					String photoUri = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI));
					int syncMode = AvatarStyle.SyncMode.getDefaultColor();
					
					if (TextUtils.isEmpty(photoUri)) {
						photoUri = name.substring(0,1);
					}
					CallUtil.setUriIcon(vi.getContext(), ivPicture, photoUri, syncMode);										
					spacer.setVisibility(View.GONE);
				}   
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")	
	protected void onContentChanged() {	    	
		// Only delegates to the default content-change handling.
		super.onContentChanged();

	}



}
