/*
 * Shows a read-only list of feature names, one text row per string. Rows are inflated once and
 * reused through a tagged holder, and no row can be selected.
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import java.util.List;

public class FeatureListAdapter extends ArrayAdapter<String> {

    List<String> features;
    Context context;
    LayoutInflater inflater;

    public FeatureListAdapter(Context context, int resourceId, List<String> features) {
        super(context, resourceId, features);
        this.context = context;
        // The same list object is kept and passed to ArrayAdapter, so rows read the list the base
        // class holds.
        this.features = features;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeatureViewHolder holder = null;
        // A new row is inflated only when there is no view to recycle; otherwise the holder stored
        // in its tag is reused.
        if (convertView == null) {
            holder = new FeatureViewHolder();
            convertView = inflater.inflate(R.layout.client_feature_list_items, null);
            holder.label = convertView.findViewById(R.id.tvFeature);
            holder.icon = convertView.findViewById(R.id.imgIcon);
            convertView.setTag(holder);
        } else {
            holder = (FeatureViewHolder) convertView.getTag();
        }
        holder.label.setText(features.get(position).toString());
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position disables all rows, so taps do not select or trigger
        // them.
        return false;
    }

    private class FeatureViewHolder {
        TextView label;
        ImageView icon;
    }
}
