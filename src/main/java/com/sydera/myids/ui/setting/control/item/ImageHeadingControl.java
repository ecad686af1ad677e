/*
 * Shows a single image as a setting row, using the drawable resource id passed to the constructor.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.widget.ImageView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;

public class ImageHeadingControl extends SettingBase {
    private ImageView imageView;
    private int imageResId;

    public ImageHeadingControl(Context context, SettingItem item, int imageResId) {
        super(context, item, (R.layout.setting_image_heading));
        // imageResId must be stored before inflateLayout runs, because inflateLayout reads it.
        this.imageResId = imageResId;
        inflateLayout(context);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        imageView = (ImageView) findViewById(R.id.setting_item_image);
        // Skips the image when the inflated layout has no setting_item_image view.
        if (imageView != null) {
            imageView.setBackgroundResource(imageResId);
        }

    }
}
