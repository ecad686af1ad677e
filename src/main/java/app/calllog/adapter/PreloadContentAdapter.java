/*
 * Lists plain name strings while contacts are preloading, inflating a new row for each position.
 * Each row shows the name and, when the layout has a picture view, an avatar built from the name's
 * initials on a background colour fetched from AvatarStyle.SyncMode.getRandomColor().
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.CallUtil;

import java.util.List;

public class PreloadContentAdapter extends ArrayAdapter<String> {

  private static final String TAG       = "ContactPreloadContentAdapter";
  private final Context context;
  private final List<String> items;
  private final int resourceId;

  public PreloadContentAdapter(@NonNull Context context, int resourceId, @NonNull  List<String> items) {
    super(context, resourceId, items);
    this.context = context;
    this.resourceId = resourceId;
    this.items = items;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Always inflates contact_list_preload_item. The resourceId given to the constructor is only
    // passed to ArrayAdapter.
    View rowView = inflater.inflate(R.layout.contact_list_preload_item, parent, false);
    String contactName = items.get(position);
    TextView textView = rowView.findViewById(R.id.tvName);
    textView.setText(contactName);
    try {
      ImageView pictureView = rowView.findViewById(R.id.ivPicture);
      if (pictureView != null) {
        pictureView.setVisibility(View.VISIBLE);
        String contactInitials = CallUtil.getInitials(null, contactName);
        // The colour is fetched on every getView, so a row that is rebound may get a different
        // colour.
        int bgColor = AvatarStyle.SyncMode.getRandomColor();
        CallUtil.setContactIconFromFields(context, contactInitials, contactName, bgColor, pictureView, false);
      }
    } catch (Exception ex) {
      SecureLog.error(TAG, "getView() - exception: " + ex.getMessage());
    }
    return rowView;
  }

  @Override
  public int getCount() {
    // The count comes straight from the list given to the constructor.
    return items.size();
  }
}
