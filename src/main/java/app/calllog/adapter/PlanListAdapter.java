/*
 * Shows a list of ContactAvatarHelper entries as cards with the account id, a number or a
 * no-numbers text, the session name and a plan icon. Rows are reused through a ViewHolder stored
 * as the view tag. When more than one entry is listed, a remove icon asks for confirmation, then
 * deletes the entry from the list given to the constructor and refreshes the view, so the caller's
 * list is changed in place. The context is cast to Activity for inflation and must be one.
 */
package app.calllog.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.ThemeUtils;

import app.branding.BrandResources;
import app.contact.ContactAvatarHelper;

import java.util.List;

public class PlanListAdapter extends ArrayAdapter<ContactAvatarHelper> {
    /**
     * The same list object handed to the superclass, so a removal through the remove icon shows up
     * in both.
     */
    private List<ContactAvatarHelper> plans = null;
    private int layoutResId;
    private Context context;

    public PlanListAdapter(Context context, int resId, List<ContactAvatarHelper> plans) {
        super(context, resId, plans);
        this.layoutResId = resId;
        this.context = context;
        this.plans = plans;
    }

    /**
     * Tints the row's icon background with the action bar brand color. It then returns the theme
     * icon for the entry's data source value, or null when that value maps to no PlanProfile.
     */
    private Drawable loadPlanIcon(View row, ContactAvatarHelper contactAvatar) {       
    	LinearLayout layout = (LinearLayout)row.findViewById(R.id.icon_plan_layout);        
        ColorDrawable colorDraw = (ColorDrawable)BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);

        Drawable back = layout.getBackground();
    	// Only a GradientDrawable background can be recolored this way; any other background, or a
    	// missing brand drawable, leaves the layout unchanged.
    	if ((back != null) && (colorDraw != null) && (back instanceof GradientDrawable)) {
    		int backColor = colorDraw.getColor();
    		((GradientDrawable) back).setColor(backColor);
    	}
        
    	int profileVal = contactAvatar.getDataSource().getValue();
        PlanProfile profile = PlanProfile.fromValue(profileVal);	        
        if (profile != null) {
	        return ThemeUtils.getIdentityIcon(getContext(), getContext().getTheme(), profileVal);
        }
        else {
        	return null;
        }
        
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // check if the view already exists if so, no need to inflate and findViewById again!
        if (convertView == null) {

            // Inflate the custom row layout from your XML.
            convertView = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);

            // create a new "Holder" with subviews
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon_plan);
            viewHolder.title = (TextView) convertView.findViewById(com.sydera.emmsdk.R.id.title);
            viewHolder.phone = (TextView) convertView.findViewById(R.id.phone);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.removeIcon = (ImageView) convertView.findViewById(R.id.icon_remove);
            viewHolder.card = (CardView) convertView.findViewById(R.id.cardView);

            // A single remaining entry cannot be removed, so the icon is hidden but keeps its
            // space (INVISIBLE).
            if (plans.size() > 1) {
	            viewHolder.removeIcon.setVisibility(View.VISIBLE);
	            
	            viewHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	// the title is filled in further below, so it is read on click
	                	String planTitle = viewHolder.title.getText().toString();
	                	// The holder's position is reassigned on every bind, so a recycled row
	                	// deletes the entry it currently shows, not the one it was inflated for.
	                	final int shownPosition = viewHolder.position;
	                	new AlertDialog.Builder(context)
	            	    .setTitle(context.getString(R.string.id_confirm_delete_title))
	            	    .setMessage(String.format(context.getString(R.string.id_confirm_delete_question), planTitle))
	            	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            	        public void onClick(DialogInterface dialog, int which) { }
	            	    })
	            	    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	            	        public void onClick(DialogInterface dialog, int which) {
	            	             // getCount reads this same list, so after notifyDataSetChanged
	            	             // the list redraws with one row fewer.
	            	             plans.remove(shownPosition);
	            	             notifyDataSetChanged();
	            	        }})
	            	     .show();

	                }
	            });
            }
            else {
            	viewHolder.removeIcon.setVisibility(View.INVISIBLE);
            }
            
            convertView.setTag(viewHolder); 
        } else {
            // recycle existing view
            viewHolder = (ViewHolder) convertView.getTag();
            
        	// Recomputed on reuse because removals can leave fewer than two entries.
        	int visibility = (plans.size() > 1) ? View.VISIBLE : View.INVISIBLE;
            viewHolder.removeIcon.setVisibility(visibility);
        }

        ContactAvatarHelper ContactAvatar = plans.get(position);
        viewHolder.position = position;
        viewHolder.title.setText(ContactAvatar.getAccountId());
        
        // a "No Numbers" title is shown as the localized text
        if (ContactAvatar.getTitle().equals("No Numbers")) {
        	viewHolder.phone.setText(R.string.onboarding_no_numbers_available);
        }
        else {
        	viewHolder.phone.setText(ContactAvatar.getTitle());
        }
        viewHolder.name.setText(ContactAvatar.getSession().getName());
        
        // The icon view gets null when the entry's data source has no PlanProfile, which clears
        // the image.
        Drawable planDraw = loadPlanIcon(convertView, ContactAvatar);
        viewHolder.icon.setImageDrawable(planDraw);
        
        Drawable drawable = context.getDrawable(R.drawable.list_border);
        viewHolder.card.setBackground(drawable);           

        return convertView;
    }

    static class ViewHolder {
        public ImageView icon;
        public ImageView removeIcon;
        public TextView title;
        public TextView phone;
        public TextView name;
        public CardView card;
        /**
         * Adapter position last bound into this row, read by the remove dialog.
         */
        public int position;
    }

}
