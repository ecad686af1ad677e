package app.calllog.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder shared by the cursor adapters. position and contactId are set during bind and read
 * later by click handlers.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
  // the cursor position in the adapter
  public int position = 0;
  // id corresponding to the cursor position
  public long contactId;
  // store the view itself
  public View itemView;

  public ContactViewHolder(View view) {
    super(view);
    itemView = view;
  }
}
