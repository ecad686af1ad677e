/*
 * Lets the user pick one of ten profile images from a horizontal, zooming carousel and stores the
 * choice as a 1-based number string. onSettingLoad turns the stored number into an adapter
 * position and scrolls there. The selection listener turns each newly selected position back into
 * a number, saves it, and marks the control modified when that number differs from the loaded one.
 * Position p maps to value p + 1, so an empty or zero stored value shows the first image.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.util.CenterScrollListener;
import com.sydera.myids.ui.util.CarouselLayoutManager;
import com.sydera.myids.ui.util.ZoomPostLayoutTransformer;

import app.log.SecureLog;

import java.util.ArrayList;
import java.util.List;

public class CarouselControl extends SettingBase {
    private static final String TAG = "SettingCarousel";
    /**
     * Created in inflateLayout, which the constructor calls, so it is set before onSettingLoad
     * uses it to scroll.
     */
    private CarouselLayoutManager layoutManager;
    /**
     * Last value picked in the carousel, 1-based, or 0 before any selection.
     */
    private int currentIcon = 0;
    /**
     * Value read in onSettingLoad; currentIcon is compared against it to set the modified flag.
     */
    private int lastValue = 0;

    public CarouselControl(Context context, SettingItem item) {
        super(context, item, R.layout.setting_identity_profile_carousel);
        inflateLayout(context);
    }

    @Override
    protected boolean useMessageHandler() {
        return true;
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_horizontal);
        CarouselAdapter adapter = new CarouselAdapter();

        layoutManager = new CarouselLayoutManager(LinearLayout.HORIZONTAL, true);
        layoutManager.setPostLayoutTransformer((new ZoomPostLayoutTransformer()));
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes cannot change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new CenterScrollListener());

        layoutManager.initCarousel();
        layoutManager.setOnCarouselItemSelectedListener(new CarouselLayoutManager.OnCarouselItemSelectedListener() {

            @Override
            public void onItemSelected(int adapterPosition) {

                // Ignores callbacks that carry no adapter position, so no value is saved for them.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Logs the previous value, because currentIcon is only updated on the next
                    // line.
                    SecureLog.infoRedacted(TAG, "adapter position: " + adapterPosition + " current icon: " + currentIcon);
                    // Example: loaded "3" gives lastValue 3. Selecting position 4 gives
                    // currentIcon 5, saves "5" and marks the control modified. Going back to
                    // position 2 gives 3 again and clears the flag.
                    currentIcon = adapterPosition + 1;
                    saveValue(String.valueOf(currentIcon));
                    setModified(currentIcon != lastValue);
                }

            }
        });

    }

    @Override
    protected void onSettingLoad(String val) {
        SecureLog.info(TAG, "onSettingLoad() - " + this.toString() + "  val: " + val);

        super.onSettingLoad(val);

        // A null or empty stored value is treated as 0, which then selects the first image.
        if (TextUtils.isEmpty(val)) {
            val = "0";
        }

        // The value must be a decimal integer string, otherwise Integer.valueOf throws
        // NumberFormatException.
        lastValue = Integer.valueOf(val);
        // Both 0 and 1 scroll to position 0, and a stored 4 scrolls to position 3.
        if (lastValue == 0) {
            layoutManager.scrollToItem(0);
        } else {
            layoutManager.scrollToItem(lastValue - 1);
        }
    }

    final private class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {
        /**
         * List order sets the mapping: index i is the image for stored value i + 1.
         */
        private List<Integer> iconResIds = new ArrayList<>();
        private int itemCount;

        CarouselAdapter() {
            iconResIds.add(R.drawable.plan_image_business_dark); // positions start at 0, icon values start at 1
            iconResIds.add(R.drawable.plan_image_travel_dark);
            iconResIds.add(R.drawable.plan_image_receptionist_dark);
            iconResIds.add(R.drawable.plan_image_executive_dark);
            iconResIds.add(R.drawable.plan_image_callcenter_dark);
            iconResIds.add(R.drawable.plan_image_building_dark);
            iconResIds.add(R.drawable.plan_image_stores_dark);
            iconResIds.add(R.drawable.plan_image_house_dark);
            iconResIds.add(R.drawable.plan_image_nametag_dark);
            iconResIds.add(R.drawable.plan_image_call_dark); //10
            // The count is fixed here because the list is not changed after construction.
            itemCount = iconResIds.size();
        }

        @Override
        public void onBindViewHolder(CarouselViewHolder holder, int position) {
            // Sets the drawable as the background of the pager image, picked by adapter position.
            holder.pagerImage.setBackgroundResource(iconResIds.get(position));
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_item, parent, false);
            return new CarouselViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        protected class CarouselViewHolder extends RecyclerView.ViewHolder {

            private ImageView backgroundImage;
            private TextView label;
            private ImageView pagerImage;

            public CarouselViewHolder(View view) {
                super(view);
                pagerImage = (ImageView) view.findViewById(R.id.pagerImg);
                label = (TextView) view.findViewById(com.sydera.emmsdk.R.id.text);
                backgroundImage = (ImageView) view.findViewById(R.id.background);
            }
        }
    }

}
