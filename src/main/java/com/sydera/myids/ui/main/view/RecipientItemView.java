/*
 * A row for one message recipient: every constructor inflates the recipient item layout and caches
 * its contact image, name and close icon views. Callers then fill the row through setContactImage
 * and setContactName, which rely on initViews having run first.
 */
package com.sydera.myids.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.CallUtil;

public class RecipientItemView extends LinearLayout {
    private Context context;
    private ImageView contactImage;
    private TextView contactName;
    private ImageView closeIcon;

    public RecipientItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public RecipientItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public RecipientItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.compose_new_message_recipient_item, this);
        contactImage = findViewById(R.id.contact_image);
        contactName = findViewById(R.id.contact_name);
        closeIcon = findViewById(R.id.icon_close);
    }

    /**
     * A null picture leaves the image supplied by the layout unchanged; otherwise CallUtil loads
     * the given string into the cached image view.
     */
    public void setContactImage(String contactPic) {
        if (contactPic != null) {
            CallUtil.setUriIcon(context, contactImage, contactPic, 0);
        }
    }

    /**
     * The parameter shadows the field, so the TextView is reached through this.
     */
    public void setContactName(String contactName) {
        this.contactName.setText(contactName);
    }
}
