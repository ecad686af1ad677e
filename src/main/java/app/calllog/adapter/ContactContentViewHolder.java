/*
 * Provides the row holder for the contact list, where each row has a name, a picture, a favourite
 * marker, a count line, an expandable area with call, message, favourite, delete and add-contact
 * actions, and a row-level layout. The constructor looks up every child view once and exposes it
 * as a field, so binding code reads views without searching again. Besides the views, the holder
 * carries plain per-row fields such as selected, expanded and displayName, which it never sets
 * itself. Its expand listener only logs the expand events an ExpandableLayout reports.
 */
package app.calllog.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;
import com.sydera.myids.ui.util.CircularImageView;

public class ContactContentViewHolder extends ContactViewHolder {
  private static final String TAG = "ContactContentViewHolde";
  public final TextView nameText;
  public final TextView favText;
  public final CircularImageView pictureView;
  public final ImageView favouriteIcon;
  public final ImageView favIcon;
  public final TextView countText;
  public final LinearLayout countLayout;
  public int position2;
  public boolean selected;
  public String displayName;
  public LinearLayout callLayout;
  public LinearLayout messageLayout;
  public LinearLayout markFavoriteLayout;
  public LinearLayout deleteLayout;
  public RelativeLayout contactItemLayout;
  public boolean expanded;
  public LinearLayout addContactLayout;
  ExpandableLayout expandableLayout;
  LinearLayout contactContent, expandableContent;
  boolean checked = false;

  public ContactContentViewHolder(LinearLayout itemView) {
    super(itemView);
    nameText              = itemView.findViewById(R.id.tvName);
    favText               = itemView.findViewById(R.id.mark_fav_text);
    pictureView         = itemView.findViewById(R.id.ivPicture);
    favouriteIcon       = itemView.findViewById(R.id.ivFavourite);
    favIcon             = itemView.findViewById(R.id.mark_fav_icon);
    // this.itemView is the field ContactViewHolder sets to the same view passed in, so these
    // lookups reach the same children as the ones made through the parameter.
    expandableLayout    = (ExpandableLayout) this.itemView.findViewById(R.id.expandablelayout_parent);
    contactContent      = (LinearLayout) this.itemView.findViewById(R.id.contact_Content);
    expandableContent   = (LinearLayout) this.itemView.findViewById(R.id.expandable_layout);
    countLayout         = itemView.findViewById(R.id.contacts_count_layout);
    countText           = itemView.findViewById(R.id.contacts_count_text);
    callLayout          = this.itemView.findViewById(R.id.call_layout);
    messageLayout       = this.itemView.findViewById(R.id.message_layout);
    markFavoriteLayout  = this.itemView.findViewById(R.id.mark_favorite_layout);
    deleteLayout        = this.itemView.findViewById(R.id.delete_layout);
    contactItemLayout   = this.itemView.findViewById(R.id.contact_item_layout);
    addContactLayout    = this.itemView.findViewById(R.id.add_contact_layout);
  }

  /**
   * Listener for ExpandableLayout callbacks. Both callbacks only log; neither changes the holder
   * or the layout.
   */
  protected ExpandableLayout.OnExpandListener expandListener = new ExpandableLayout.OnExpandListener() {
    private boolean wasExpanded = false;

    @Override
    public void onExpandOffset(ExpandableLayout view, View v, float offset,
                               boolean expanded) {
      // The layout's tag is checked before the cast below, so a null tag or a tag of another type
      // is skipped rather than throwing ClassCastException.
      if (view.getTag() instanceof ContactContentViewHolder) {
        ContactContentViewHolder holder = (ContactContentViewHolder) view.getTag();
        SecureLog.infoStrict(TAG, "onExpandOffset :" + expanded);
      }
    }

    @Override
    @Deprecated
    public void onToggle(ExpandableLayout view, View v, boolean expanded) {
        SecureLog.infoStrict(TAG, "onToggle :CCA got called is expanded: " + expanded);
    }
  };
}
