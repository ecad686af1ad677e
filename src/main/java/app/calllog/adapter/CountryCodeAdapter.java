/*
 * Shows RankedLabel items in a spinner-style list, with the rank used as an image resource and the
 * label as text. Drop-down rows and normal rows come from the same getView, which inflates a new
 * row for every call.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.contact.RankedLabel;

import com.sydera.emmsdk.R;

import java.util.ArrayList;

public class CountryCodeAdapter extends ArrayAdapter<RankedLabel> {

  ArrayList<RankedLabel> items;
  LayoutInflater inflater;
  int layoutRes;
  Activity activity;

  public CountryCodeAdapter(Activity activity, int id, int resourceId, ArrayList<RankedLabel> list) {
    // ArrayAdapter receives resourceId, but getView inflates rows from id, which is stored as
    // layoutRes.
    super(activity, resourceId, list);
    items = list;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutRes = id;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  @Override
  public View getView(int posotion,  View convertView,  ViewGroup parent) {
    // convertView is not reused, so each call inflates a new row.
    View view = inflater.inflate(layoutRes, parent , false);
    ImageView image = (ImageView) view.findViewById(R.id.icon);
    // A position past the end of the list returns the inflated row with nothing filled in.
    if (posotion < items.size()) {
      // getRank() is passed as a drawable resource id.
      image.setImageResource(items.get(posotion).getRank());
      // The code TextView is looked up by an id from a different R class, and a row without it
      // just shows the icon.
      TextView textView = (TextView) view.findViewById(com.sydera.multilineforintune.R.id.code);
      if (textView != null) {
        textView.setText(items.get(posotion).getLabel());
      }
    }
    return view;
  }
}
