/*
 * Fills rows from five parallel arrays, using the same index in each array: title, outer icon,
 * inner icon, label and value.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

public class HistoryListAdapter extends ArrayAdapter<String> {

        private final Activity activity;
        /**
         * Every array must have at least as many entries as items, since getView indexes them all
         * by the row position.
         */
        private final String[] titles;
        private final Integer[] icons;
        private final String[] labels;
        private final Integer[] insideIcons;
        private final String[] values;

        public HistoryListAdapter(Activity activity, String[] items, Integer[] icons,
                                  String[] labels, Integer[] insideIcons, String[] values) {
            // getView inflates its own row layout, so the layout passed here is not the one rows
            // display.
            super(activity, R.layout.myidlist, items);
            this.activity = activity;
            this.titles = items;
            this.icons = icons;
            this.labels = labels;
            this.insideIcons = insideIcons;
            this.values = values;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.accounthistorylist,
                    null, true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
            ImageView outsideImage = (ImageView) rowView.findViewById(com.sydera.emmsdk.R.id.icon);
            ImageView insideImage = (ImageView) rowView.findViewById(R.id.inside);
            TextView label = (TextView) rowView.findViewById(R.id.textView1);
            TextView number = (TextView) rowView.findViewById(R.id.textView2);

            txtTitle.setText(titles[position]);
            // The Integer entries are unboxed here, so a null icon entry throws.
            outsideImage.setImageResource(icons[position]);
            insideImage.setImageResource(insideIcons[position]);
            number.setText(values[position]);
            label.setText(labels[position]);

            return rowView;
        }
    }
