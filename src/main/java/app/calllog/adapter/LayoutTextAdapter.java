package app.calllog.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydera.emmsdk.R;

import app.log.SecureLog;

import java.util.ArrayList;

/**
 * This is the common adapter class to use in general to display a list from an array
 */
public class LayoutTextAdapter extends ArrayAdapter<String> {

    /**
     * The activity context
     */
    Activity activity;

    /**
     * The inflater used for the item views
     */
    LayoutInflater inflater;

    /**
     * The array of items we are going to render
     */
    ArrayList<String> items;

    /**
     * The items layout ID we are going to display the list in
     */
    int layoutId;

    private final String logTag = "CommonAdapter";

    /**
     * resourceId is used only by the superclass; getView inflates layoutId instead.
     */
    public LayoutTextAdapter(Activity activity, int layoutId, int resourceId, ArrayList<String> items) {
        super(activity, resourceId, items);
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and text as the closed view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call; convertView is not reused.
        View itemView = inflater.inflate(layoutId, parent, false);
        if (itemView == null) {
            SecureLog.debug(logTag, "itemView is null for groupid: " + layoutId);
            return itemView;
        }

        // The text id comes from the imported R class. If the layout has no such view, the row
        // shows without text.
        TextView title = itemView.findViewById(R.id.text);
        if (title != null) {
            title.setText(items.get(position));
        }
        return itemView;
    }

}
