/*
 * Renders the call-history rows of one record set. It moves the shared ContentContainer model to
 * each position and reads it as a CallRecord. A view holder stored in the row's tag is reused for
 * recycled rows. The icon is picked from call direction and call type, a missed incoming call
 * overrides both icon and label, and the row also shows a duration (hidden at zero) and a
 * formatted date. getItemId and getView each reposition the same model, so they depend on its
 * current position.
 */
package app.calllog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;

import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.util.ContentContainer;

import app.contact.CallRecord;
import app.log.SecureLog;

import java.text.ParseException;

public class CallDetailAdapter extends ModelAdapter {

    private static final String TAG = "CallDetailModelAdapter";
    private int layoutRes;

    public CallDetailAdapter(Context context, ContentContainer model) {
        super(context, model);
        // The row layout is fixed here and used for every inflation in getView.
        layoutRes = R.layout.fragment_call_details_item;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Clamps negative counts to zero, for example -1 becomes 0.
        return count > 0 ? count : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns the row id of the record at the position, or -1 when the model cannot move
        // there.
        if (model.moveTo(position)) {
            return ((CallRecord) this.model).getRowId();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        CallDetailViewHolder holder;

        // A null model or a failed move makes getView return null.
        if (model != null && this.model.moveTo(position)) {
            // A recycled view without a holder tag is discarded and a new row is inflated. A
            // tagged one keeps its holder and only gets the new callId.
            if (convertView == null) {
                view = inflater.inflate(layoutRes, null);
                holder = new CallDetailViewHolder(view, ((CallRecord) this.model).getRowId());
            } else {
                view = convertView;
                holder = (CallDetailViewHolder) view.getTag();
                if (holder == null) {
                    view = inflater.inflate(layoutRes, null);
                    holder = new CallDetailViewHolder(view, ((CallRecord) this.model).getRowId());
                } else {
                    holder.callId = ((CallRecord) this.model).getRowId();
                }
            }

            if(holder != null) {
                // Call direction and type select the drawable
                if(((CallRecord) this.model).isIncoming()) {
                    if(1 == ((CallRecord) this.model).getCallType()) {
                        holder.iconView.setImageDrawable(CallUtil.getDrawableById(view.getContext(), R.drawable.ic_call_in_voip));
                    } else if(2 == ((CallRecord) this.model).getCallType()) {
                        holder.iconView.setImageDrawable(CallUtil.getDrawableById(view.getContext(), R.drawable.ic_call_in_cellular));
                    }
                } else if(!((CallRecord) this.model).isIncoming()) {
                    if(1 == ((CallRecord) this.model).getCallType()) {
                        holder.iconView.setImageDrawable(CallUtil.getDrawableById(view.getContext(), R.drawable.ic_call_out_voip));
                    } else if(2 == ((CallRecord) this.model).getCallType()) {
                        holder.iconView.setImageDrawable(CallUtil.getDrawableById(view.getContext(), R.drawable.ic_call_out_cellular));
                    }
                }

                /*If the call is incoming, display Incoming and if it is outgoing, display Outgoing*/
                holder.nameView.setText(CallUtil.getCallTypeLabel(view.getContext(), ((CallRecord) this.model).isIncoming()));

                /*If call is incoming and not completed, set missed call icon and label*/
                if(((CallRecord) this.model).isIncoming() && !((CallRecord) this.model).isCompleted()) {
                    holder.iconView.setImageDrawable(view.getContext().getDrawable(R.drawable.ic_call_missed));
                    holder.nameView.setText(view.getContext().getResources().getString(R.string.Missed_call));
                }

                int duration = ((CallRecord) this.model).getDuration();
                if (null != holder.durationView) {
                    CallUtil.setCallDuration(view.getContext(), holder.durationView,duration);
                    // The row is hidden when CallUtil's formatted text equals "0 " followed by the
                    // calllog_sec string, ignoring case. The VISIBLE branch restores recycled rows
                    // that were hidden before.
                    if(holder.durationView.getText().toString().equalsIgnoreCase("0 " + view.getContext().getResources().getString(R.string.calllog_sec))){
                        holder.durationView.setVisibility(View.GONE);
                    } else {
                        holder.durationView.setVisibility(View.VISIBLE);
                    }
                }
                long date = ((CallRecord) this.model).getDate();
                // A ParseException is logged and the date view keeps whatever text it had.
                try {
                    holder.dateView.setText(CallUtil.formatLongDate(date));
                } catch (ParseException pe) {
                    SecureLog.error(TAG, "Exception :" + pe.getMessage());
                }
            }
        }
        return view;
    }

    /**
     * Caches the row's subviews and stores itself as the view's tag, which getView reads back on
     * reuse. A null view leaves every field unset.
     */
    public class CallDetailViewHolder {
        long callId;
        TextView nameView;
        ImageView iconView;
        TextView dateView;
        TextView durationView;

        CallDetailViewHolder(View view, long callId) {
            if (view != null) {
                this.callId = callId;
                nameView = (TextView) view.findViewById(R.id.call_Type_name);
                iconView = (ImageView) view.findViewById(R.id.call_type_icon);
                dateView = (TextView) view.findViewById(R.id.call_type_date);
                durationView = (TextView) view.findViewById(R.id.call_type_duration);
                view.setTag(this);
            }
        }
    }
}
