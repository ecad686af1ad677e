/*
 * Presents address choices as a single-choice list. Position 0 is labelled as the user-provided
 * address and the others as suggested addresses. Each address has a flag in checked. Tapping
 * either a row or its checkbox sets only that flag to true and writes its index to
 * DeviceUtil.selectedAddressIndex, then redraws. When there is exactly one address, it is
 * preselected in the constructor.
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.DeviceUtil;

import java.util.List;

public class SuggestedAddressAdapter extends BaseAdapter {
  private static final String TAG  = "CustomSuggAddressAdaper";

  Context context;
  /**
   * One flag per address, sized once from the list in the constructor.
   */
  boolean[] checked;
  View rowView;

  List<String> addresses;

  public SuggestedAddressAdapter(Context context,List<String> list) {
    this.context = context;
    this.addresses = list;
    checked = new boolean[addresses.size()];

    // With exactly one address it starts checked and selected, so no tap is needed.
    if (getCount()==1) {
      checked[0] = true;
      DeviceUtil.selectedAddressIndex = 0;
    }
  }

  @Override
  public int getCount() {
    return addresses.size();
  }

  @Override
  public Object getItem(int position) {
    return addresses.get(position);
  }

  @Override
  public long getItemId(int position) {
    // indexOf returns the first match, so duplicate strings share an id. For ["A", "B", "A"],
    // position 2 gives 0.
    return addresses.indexOf(getItem(position));
  }

  AddressViewHolder holder;
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    try {
      // A new holder is made each call, but it is replaced by the tagged one when a view is
      // recycled.
      holder = new AddressViewHolder();

      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (convertView == null) {
        rowView = new View(context);
        rowView = inflater.inflate(R.layout.suggested_address_list, parent, false);
        holder.addressText = (TextView) rowView.findViewById(R.id.textView1);
        holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
        rowView.setTag(holder);
      }else {
        rowView = convertView;
        holder = (AddressViewHolder) rowView.getTag();
      }

      if (position == 0) {
        holder.addressText.setText(context.getResources().getString(R.string.e911_user_provided_address)+"\n"+addresses.get(position).toString());
      } else {
        holder.addressText.setText(context.getResources().getString(R.string.e911_suggested_address)+"\n"+addresses.get(position).toString());
      }
      // The checkbox is set from the array on every bind. The listener is set again each time
      // because it captures this row's position.
      holder.checkBox.setChecked(checked[position]);
      holder.checkBox.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // For example, with 3 addresses, tapping position 2 leaves checked as [false, false,
          // true] and selectedAddressIndex as 2.
          for (int i = 0; i < checked.length; i++) {
            if (i == position) {
              checked[i] = true;
              DeviceUtil.selectedAddressIndex = position;
            }else {
              checked[i] = false;
            }
          }
          notifyDataSetChanged();
        }
      });
      // A tap anywhere on the row selects it the same way the checkbox does.
      rowView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          for (int i = 0; i < checked.length; i++) {
            if (i == position) {
              checked[i] = true;
              DeviceUtil.selectedAddressIndex = position;
            }else {
              checked[i] = false;
            }
          }
          notifyDataSetChanged();
        }
      });
    } catch (Exception e) {
      // On an exception the error is logged, and the current rowView field is still returned.
      SecureLog.error(TAG, "getView exception : " + e.getMessage());
    }
    return  rowView;
  }
  public class AddressViewHolder {
    CheckBox checkBox;
    TextView addressText;
  }


}
