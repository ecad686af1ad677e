/*
 * Caches the subviews of a call-log group row in one of two modes. The constructor picks the mode
 * from the row id: a non-negative id gives a full detail row with name, number, icons, duration
 * and action layouts, and a negative id gives a summary row with only a count text. The holder
 * stores itself as the view's tag. It also exposes an expand listener for ExpandableLayout that
 * only logs movement.
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.main.cview.ExpandableLayout;

import app.log.SecureLog;

public class CallGroupContentViewHolder extends ContactViewHolder {
    ExpandableLayout expandableLayout;
    /**
     * Either "DETAIL" or "COUNT". Fields that belong to the other mode stay null, so callers
     * should check the mode before using them.
     */
    public String mode;
    private static final String TAG = "CallGroupContentViewHolder";
    private long groupId = 0L;
    public Context context;

    /*
     * Detail view
     */
    public TextView nameView;
    public ImageView profileIcon;
    public TextView numberView;
    public TextView dateView;
    public TextView identityView;
    public ImageView typeIcon;
    public ImageView statusIcon;
    public TextView durationView;
    public TextView countView;

    /*
     * Summary View
     */
    public TextView countText;

    /*
     * For menu items
     */
    public LinearLayout messageLayout;
    public LinearLayout viewContactLayout;
    public LinearLayout updateContactLayout;
    public LinearLayout callDetailsLayout;
    public LinearLayout deleteLayout;
    public LinearLayout addContactLayout;

    LinearLayout contentLayout;
    LinearLayout dropDownLayout;
    ImageView dropDownImage;

    public CallGroupContentViewHolder(View view, long groupId, int rowId, Context context) {
        super(view);
        this.context = context;
        // For example, rowId 0 looks up all detail views, while rowId -1 looks up only
        // calls_count_text.
        if (rowId >= 0) {
            mode = "DETAIL";
            nameView = (TextView) view.findViewById(R.id.caller_name);
            countView = (TextView) view.findViewById(R.id.caller_count);
            numberView = (TextView) view.findViewById(R.id.caller_PhoneNumber);
            profileIcon = (ImageView) view.findViewById(R.id.call_profile_icon);
            dateView = (TextView) view.findViewById(R.id.call_date);
            identityView = (TextView) view.findViewById(R.id.call_identity);
            typeIcon = (ImageView) view.findViewById(R.id.call_type_icon1);
            statusIcon = (ImageView) view.findViewById(R.id.call_profile_status);
            durationView = (TextView) view.findViewById(R.id.call_duration);
            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandablelayout_parent);
            contentLayout = (LinearLayout) view.findViewById(R.id.call_Content);
            messageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            viewContactLayout = (LinearLayout) view.findViewById(R.id.viewcontact_layout);
            updateContactLayout = (LinearLayout) view.findViewById(R.id.updatecontact_layout);
            callDetailsLayout = (LinearLayout) view.findViewById(R.id.calldetails_layout);
            deleteLayout = (LinearLayout) view.findViewById(R.id.delete_layout);
            addContactLayout = (LinearLayout) view.findViewById(R.id.add_contact_layout);
            dropDownLayout = (LinearLayout) view.findViewById(R.id.dropDownImageView);
            dropDownImage = (ImageView) view.findViewById(R.id.dropDownImage);
        } else {
            countText = (TextView) view.findViewById(R.id.calls_count_text);
            mode = "COUNT";
        }
        // Tagging the view lets code that holds only the view recover this holder.
        view.setTag(this);

    }

    /**
     * onToggle does nothing. onExpandOffset logs the moving flag only for layouts tagged with this
     * holder type.
     */
    protected ExpandableLayout.OnExpandListener expandListener = new ExpandableLayout.OnExpandListener() {
        private boolean isExpanded = false;

        @Deprecated
        @Override
        public void onToggle(ExpandableLayout view, View rootLayout, boolean expand) {
        }

        @Override
        public void onExpandOffset(ExpandableLayout view, View rootLayout, float offset,
                                   boolean moving) {
            // The instanceof check is also false for a null tag, so untagged layouts are skipped.
            if (view.getTag() instanceof CallGroupContentViewHolder) {
                CallGroupContentViewHolder viewHolder = (CallGroupContentViewHolder) view.getTag();

                SecureLog.infoStrict(TAG, "onExpandOffset :" + moving);
            }
        }

    };

}
