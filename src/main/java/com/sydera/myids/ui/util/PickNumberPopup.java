/*
 * Shows a modal drop-down anchored to a view, listing phone number entries with each row giving
 * type and number. showPopup builds a fresh adapter over the list, sizes the popup to the widest
 * measured row, then shows it. The outer items field and the adapter's own field both refer to
 * that same list.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import app.contact.PhoneNumberEntry;

import com.sydera.multilineforintune.R;

import java.util.List;

public class PickNumberPopup extends ListPopupWindow {
    private final Context context;
    private List<PhoneNumberEntry> items;

    public PickNumberPopup(Context context) {
        super(context);
        this.context = context;
    }

    private void setItems(List<PhoneNumberEntry> items) {
        this.items = items;
    }

    public void showPopup(View anchor, List<PhoneNumberEntry> items) {
        setItems(items);
        // Resource ids are 0 because getView inflates popup_picknumber_item itself, so
        // ArrayAdapter's default row creation is never used.
        NumberAdapter adapter = new NumberAdapter(context, 0, 0, this.items);
        setAdapter(adapter);
        setAnchorView(anchor);
        // Content width is set before show(); an empty list measures to 0.
        setContentWidth(adapter.measureMaxWidth());
        setModal(true);
        show();
    }

    private class NumberAdapter extends ArrayAdapter<PhoneNumberEntry> {
        LayoutInflater inflater;
        List<PhoneNumberEntry> items;

        public NumberAdapter(Context context, int resource, int textViewResourceId, List<PhoneNumberEntry> items) {
            super(context, resource, textViewResourceId, items);
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NumberAdapter.ItemHolder holder;
            PhoneNumberEntry item = getItem(position);
            // New rows are inflated with a null root and their TextViews are cached in an
            // ItemHolder tag. Recycled rows reuse the holder and only have their text replaced.
            if (convertView == null){
                holder = new NumberAdapter.ItemHolder();
                convertView = inflater.inflate(R.layout.popup_picknumber_item, null);
                holder.numberText = (TextView) convertView.findViewById(R.id.number);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else{
                holder = (NumberAdapter.ItemHolder) convertView.getTag();
            }
            holder.typeText.setText(item.getType());
            holder.numberText.setText(item.getNumber());
            return convertView;
        }

        private class ItemHolder {
            TextView numberText;
            TextView typeText;
        }

        /**
         * Measures every row with UNSPECIFIED specs, so each reports its natural width, and
         * returns the largest. One row view is recycled through getView from position to position,
         * and one FrameLayout serves as parent for all.
         */
        public int measureMaxWidth() {
            int maxWidth = 0;
            View view;
            View reusableView = null;
            FrameLayout parent = null;
            PickNumberPopup.NumberAdapter adapter = this;
            int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int count = adapter.getCount();
            int type = 0;
            for (int i = 0; i < count; i++) {
                int positionType = adapter.getItemViewType(i);
                // A view may only be reused for a row of the same view type; this adapter has a
                // single type, so reuse starts from the second row.
                if (positionType != type) {
                    reusableView = null;
                    type = positionType;
                }
                if (parent == null) {
                    parent = new FrameLayout(adapter.getContext());
                }
                view = adapter.getView(i, reusableView, parent);
                view.measure(width, height);
                int w = view.getMeasuredWidth();
                if (w > maxWidth) {
                    maxWidth = w;
                }
                reusableView = view;
            }
            return maxWidth;
        }

    }
}
