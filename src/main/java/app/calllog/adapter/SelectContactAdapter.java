/*
 * Lists contacts from a cursor for multi-selection, showing a name, a thumbnail and a checked or
 * unchecked mark on each row. Selection state lives in selectedPositions. Each change is reported
 * to the caller's Handler as a Message with arg1 set to 301 and the selected count in arg2.
 * selectAll fills the selection from the preselected set, so "all" means the entries the caller
 * supplied through setPreselected.
 */
package app.calllog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.CallUtil;

import java.util.HashSet;

public class SelectContactAdapter extends SimpleCursorAdapter  {
    private static final String LOG_TAG = "ImportSelectContactAdapter";
    private static final boolean logEnabled = false;  
    private static final boolean selectionEnabled = true;  

    private final Context context;  
    private final Handler handler;

    /**
     * getSelectedPositions returns this live set, so a caller's changes to it affect hasSelection,
     * the counts and the check marks.
     */
    HashSet<Integer> selectedPositions = new HashSet<>();
    boolean allSelected = false;
    /**
     * Filled only by copying in setPreselected; later changes to the caller's set do not reach it.
     */
    HashSet<Integer> preselected = new HashSet<>();

    public SelectContactAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, 
                                Handler handler) {
        super(context, layout, c, from, to, flags);

        this.context = context;      
        this.handler = handler;
    }

    public boolean hasSelection() {
        return selectedPositions.size() > 0;
    }

    public boolean isAllSelected() {
    	return allSelected;
    }

    public void clearSelection() {
    	allSelected = false;
		selectedPositions.clear();
		notifySelectionChanged(selectedPositions.size());
	}

	public int getSelectedCount() {
    	return selectedPositions.size();
    }
	
	public HashSet<Integer> getSelectedPositions() {
		return selectedPositions;
	}

	public void selectAll() {
		selectedPositions.clear();
		selectedPositions.addAll(preselected);
		allSelected = true;
		notifySelectionChanged(selectedPositions.size());
	} 

	public void setPreselected(HashSet<Integer> preselected) {
		this.preselected.clear();
		this.preselected.addAll(preselected);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	 
		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call, and convertView is not reused.
		View view = inflater.inflate(R.layout.fragment_select_native_contact_item, parent, false);

		Cursor cursor = getCursor();
		if (cursor != null) {
			// The shared cursor is moved to the requested row before any column is read.
			cursor.moveToPosition(position);
			int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));			

			view.setTag(id);

			//---name---
			TextView tvName = (TextView)view.findViewById(R.id.tvName);
			String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));												    	  		
			tvName.setText(name);
			
			ImageView ivPicture = (ImageView)view.findViewById(R.id.ivPicture);
			String photoUri = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI));

			// Theme blue is passed to CallUtil.setUriIcon as the icon color.
			int seedColorID = context.getColor(com.sydera.emmsdk.R.color.theme_color_blue);
			CallUtil.setUriIcon(view.getContext(), ivPicture, photoUri, seedColorID);

			//---selected---
			ImageView ivCheck = (ImageView)view.findViewById(R.id.ivCheck);
			int resourceId = selectedPositions.contains(id) ? R.drawable.contact_selected : R.drawable.contact_unselected;
            ivCheck.setImageResource(resourceId);
		}

		return view;
	}  
	
    public void toggleSelection(int position) {
    	int size = getCount();
    	
        if (!selectedPositions .contains(position)) {
            selectedPositions .add(position);
        } 
        else {
            selectedPositions .remove(position);
        }

        // allSelected is true only when the selection size equals the row count. Example: with 5
        // rows and all 5 toggled on it is true; toggling one off leaves 4 and false.
        allSelected = (size == selectedPositions.size());

        // Only this path checks the handler; clearSelection and selectAll call
        // notifySelectionChanged directly, which needs a non-null handler.
        if (handler != null) {
        	notifySelectionChanged(selectedPositions.size());
        }
    }

    public void notifySelectionChanged(int selectedCount) {
        final Message msg = new Message();
        msg.arg1 = 301;
        msg.arg2 = selectedCount;

        handler.sendMessage(msg);  
    }    
   
}
