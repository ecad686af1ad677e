/*
 * Supplies a RecyclerView with a fixed carousel of ten plan images. The constructor fills the
 * drawable list once, and each bound page shows the drawable at its position as the background of
 * its page image.
 */
package app.calllog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;

import java.util.ArrayList;
import java.util.List;

/*
 * This is the adapter for the carousel of plan images.
 */

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

    /**
     * Drawable resource ids in display order; adapter position n shows the n-th id.
     */
    private List<Integer> _drawableIds = new ArrayList<>();

    private int count;

    public CarouselAdapter() {
        super();

        _drawableIds.add(R.drawable.plan_image_business_dark);
        _drawableIds.add(R.drawable.plan_image_travel_dark);
        _drawableIds.add(R.drawable.plan_image_receptionist_dark);
        _drawableIds.add(R.drawable.plan_image_executive_dark);
        _drawableIds.add(R.drawable.plan_image_callcenter_dark);
        _drawableIds.add(R.drawable.plan_image_building_dark);
        _drawableIds.add(R.drawable.plan_image_stores_dark);
        _drawableIds.add(R.drawable.plan_image_house_dark);
        _drawableIds.add(R.drawable.plan_image_nametag_dark);
        _drawableIds.add(R.drawable.plan_image_call_dark);


        // The count is taken once here, so later changes to the list would not change
        // getItemCount.
        count = _drawableIds.size();
    }

    /**
     * The view holder consists of the page image, the text and the background image.
     */
    protected class CarouselViewHolder extends RecyclerView.ViewHolder {

        private ImageView pageImage;
        private TextView titleText;
        private ImageView backgroundImage;

        /**
         * The title and background views are looked up, but only the page image is set when
         * binding.
         */
        public CarouselViewHolder(View view) {
            super(view);

            pageImage = (ImageView) view.findViewById(R.id.pagerImg);
            titleText = (TextView) view.findViewById(com.sydera.emmsdk.R.id.text);
            backgroundImage = (ImageView) view.findViewById(R.id.background);
        }
    }

    @Override
    public void onBindViewHolder(CarouselViewHolder holder, int position) {

        // Position indexes straight into the list; RecyclerView only asks for positions below
        // getItemCount, which is 10 here.
        holder.pageImage.setBackgroundResource(_drawableIds.get(position));

    }

    /**
     * Inflate the carousel item view and create the view holder for it.
     */
    @Override
    public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_item,
                parent, false);
        CarouselViewHolder holder = new CarouselViewHolder(view);

        return holder;
    }

    @Override
    public int getItemCount() {
        return count;
    }


}
