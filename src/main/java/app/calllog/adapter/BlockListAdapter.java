/*
 * Builds one list row per cursor record, showing a name, a number with an optional type, a photo
 * and an optional check box, by reading columns straight from the adapter's cursor. Selection is
 * kept in two separate places: checked list positions in a SparseBooleanArray and selected row ids
 * in a list. A row click moves the cursor to that row, toggles its `_id` in the id list and then
 * flips its checked position. Every change to a checked position redraws the list and invalidates
 * the activity's options menu.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import com.sydera.myids.ui.util.CallUtil;

import app.contact.Identity;

import java.util.ArrayList;
import java.util.List;

public class BlockListAdapter extends SimpleCursorAdapter {

    private static final String TAG = "BlockListModelAdapter";
    private final Activity activity;
    Identity listener;
    /**
     * Holds only positions that are checked, because unchecking deletes the key instead of storing
     * false. Keys are list positions, not row ids.
     */
    private SparseBooleanArray checkedPositions;
    /**
     * Row `_id` values, changed only by toggleSelectedId and kept apart from checkedPositions.
     * toggleChecked alters positions without touching this list.
     */
    private List<Long> selectedIds;
    private int layoutRes;
    private boolean selectable;

    public BlockListAdapter(Activity activity, int layout, Cursor c, String[] from,
                             int[] to, int flags, boolean selectable, Identity listener) {
        super(activity, layout, c, from, to, flags);
        this.activity = activity;
        this.checkedPositions = new SparseBooleanArray();
        this.selectedIds = new ArrayList<>();
        this.layoutRes = layout;
        // setSelectable already calls notifyDataSetChanged here, while the adapter is still being
        // constructed.
        setSelectable(selectable);
        this.listener = listener;
    }

    public int getCheckedCount() {
        // Equals the number of checked rows because setChecked never stores false entries.
        return checkedPositions.size();
    }

    /**
     * Returns the adapter's own list object, so anything a caller changes in it changes the
     * selection itself.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public SparseBooleanArray getCheckedPositions() {
        return checkedPositions;

    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Since rowId is a Long, remove takes the remove(Object) overload and removes by value, not by
     * index. For example, [5] toggled with 5 becomes [], and toggled with 7 becomes [5, 7].
     * Negative ids are ignored, and a null rowId throws when it is unboxed for the comparison.
     */
    public void toggleSelectedId(Long rowId) {
        if (rowId >= 0) {
            if (selectedIds.contains(rowId)) {
                selectedIds.remove(rowId);
            } else {
                selectedIds.add(rowId);
            }
        }
    }

    public void setChecked(int position, boolean checked) {
        if (checked) {
            checkedPositions.put(position, checked);
        } else {
            checkedPositions.delete(position);
        }

        // The redraw updates check boxes from checkedPositions, and invalidating the menu lets it
        // be rebuilt for the new checked count.
        notifyDataSetChanged();
        activity.invalidateOptionsMenu();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String displayName = "", phoneNumber = "";
        Cursor c = getCursor();
        if (c != null && !c.isClosed()) {
            // moveToPosition can fail, so check.
            if (c.moveToPosition(position)) {

                final Cursor cursor = c;
                LayoutInflater inflater = LayoutInflater.from(this.activity);
                view = inflater.inflate(layoutRes, parent, false);
                // The tag is the row `_id`, read as an int.
                view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));

                TextView displayNameView = (TextView) view.findViewById(R.id.tvName);
                TextView phoneNumberView = (TextView) view.findViewById(R.id.contactNumber);

                phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));

                // Stored numbers may lack the leading +, but the UI always shows it
                if (phoneNumber != null && !phoneNumber.contains("+")) {
                    phoneNumber = "+" + phoneNumber;
                }

                displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                String numberType = cursor.getString(cursor.getColumnIndex("phone_type"));

                // No number type is shown without a display name
                if (TextUtils.isEmpty(displayName)) {
                    numberType = "";
                }

                try {
                    // With a type the text reads "type : number", for example "Mobile : +123".
                    // Without one it shows the number alone.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        if (TextUtils.isEmpty(numberType)) {
                            phoneNumberView.setText(phoneNumber);
                        } else {
                            phoneNumberView.setText(numberType + " : " + phoneNumber);
                        }
                        phoneNumberView.setVisibility(View.VISIBLE);
                    } else {
                        phoneNumberView.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // If there is no name, the number moves into the name view and the number view
                    // is hidden. So for an empty name the row shows "+123" in the name view only.
                    if (!TextUtils.isEmpty(displayName)) {
                        displayNameView.setText(displayName);
                        displayNameView.setVisibility(View.VISIBLE);
                    } else {

                        phoneNumberView.setVisibility(View.GONE);
                        displayNameView.setText(phoneNumber);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Load thumbnail uri for photo icon
                ImageView photoImageView = (ImageView) view.findViewById(R.id.ivPicture);
                String thumbNailUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));

                //If the display name is not available, then  keep the reference as null.
                if (TextUtils.isEmpty(displayName)) {
                    thumbNailUri = null;
                }

                // For nameless rows this always passes a null URI, along with the blue theme
                // color.
                CallUtil.setUriIcon(view.getContext(), photoImageView, thumbNailUri, activity.getColor(com.sydera.emmsdk.R.color.theme_color_blue));


                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.ivCheck);
                // Only visibility depends on selectable. The checked state below is still applied
                // from checkedPositions either way.
                if (isSelectable()) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.GONE);
                }

                // SparseBooleanArray.get returns false for positions that were never stored.
                if (checkedPositions.get(position)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // Copies the position into a local that the click listener captures.
                int p = position;
                LinearLayout checkedLayout = (LinearLayout) view.findViewById(R.id.parent_layout);
                /*
                 * Clicking a row toggles its id in the selected ids and flips its checked state.
                 */
                checkedLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The shared adapter cursor is moved to row p when the click happens, so
                        // its position changes. The id toggle only runs if that move succeeds, but
                        // the checked state is always flipped.
                        if(cursor != null && cursor.moveToPosition(p))
                        toggleSelectedId(cursor.getLong(cursor.getColumnIndex("_id")));

                        setChecked(p, !checkedPositions.get(p));
                    }
                });
            }
        }
        return view;
    }

    /**
     * Changes only whether check boxes are shown. Checked positions and selected ids are left as
     * they are.
     */
    public void setSelectable(boolean selectable) {
        notifyDataSetChanged();
        this.selectable = selectable;
    }

    /**
     * Flips only the checked position, so selectedIds can drift from checkedPositions when this is
     * used instead of a row click.
     */
    public void toggleChecked(int position) {
        setChecked(position, !checkedPositions.get(position));
    }
}
