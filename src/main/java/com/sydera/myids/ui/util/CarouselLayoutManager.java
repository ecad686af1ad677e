/*
 * All layout hangs on one number, scrollOffset, plus the item size measured from adapter item 0.
 * onLayoutChildren measures that item once, turns a pending position into an offset, clamps it
 * when not circular and calls fill. Scrolling moves the offset and calls fill again. fill detaches
 * every view, lays out a window of items around the middle index, applies the transformer,
 * recycles what was not reused and reports a changed middle item. scrollToItem only records a
 * position, so the jump happens on the next layout pass.
 */
package com.sydera.myids.ui.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays equally sized items out in one row (or column) with the selected item in the middle of
 * the list. A transformer can scale and shift each item by its distance from the middle. In a
 * circle layout the items repeat without end in both directions.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    /** Receives one carousel item after layout and says how to scale and shift it. */
    public interface ItemTransformer {
        /**
         * @param itemPositionToCenterRatio distance of the item's middle from the list's middle,
         *                                  in item sizes (negative before the middle)
         * @param orientation               RecyclerView.HORIZONTAL or RecyclerView.VERTICAL
         */
        ItemTransformation transformChild(View child, float itemPositionToCenterRatio, int orientation);
    }

    /** Told the adapter position of the item that came to the middle. */
    public interface OnCarouselItemSelectedListener {
        default void onItemSelected(int adapterPosition) {
        }

        /**
         * Forwards to onItemSelected, so a listener may implement either one; overriding this
         * without calling the default skips onItemSelected.
         */
        default void onCenterItemChanged(int adapterPosition) {
            onItemSelected(adapterPosition);
        }
    }

    private final int orientation;
    private final boolean circleLayout;
    private final List<OnCarouselItemSelectedListener> listeners = new ArrayList<>();
    private ItemTransformer transformer;

    /** Scroll distance in pixels; item i is in the middle when it equals i * itemSize. */
    private int scrollOffset;
    /**
     * Taken once from adapter item 0 and kept afterwards; every item is laid out at this size.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Consumed and reset by the next onLayoutChildren; NO_POSITION means no jump is waiting.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;
    /**
     * Last position reported to listeners, so they hear only of changes.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutTransformer(ItemTransformer transformer) {
        this.transformer = transformer;
        requestLayout();
    }

    /** Starts with the first item in the middle. */
    public void initCarousel() {
        scrollToItem(0);
    }

    public void initialize() {
        initCarousel();
    }

    public void setOnCarouselItemSelectedListener(OnCarouselItemSelectedListener listener) {
        // Replaces every listener, including those from addOnItemSelectedListener; null leaves
        // none.
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addOnItemSelectedListener(OnCarouselItemSelectedListener listener) {
        listeners.add(listener);
    }

    public int getOrientation() {
        return orientation;
    }

    /** Brings the item at this adapter position to the middle. */
    public void scrollToItem(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void scrollToPosition(int position) {
        scrollToItem(position);
    }

    /** Adapter position of the item nearest the middle, or NO_POSITION when empty. */
    public int getCenterItemPosition() {
        int count = getItemCount();
        int size = itemSize();
        if (count == 0 || size == 0) {
            return RecyclerView.NO_POSITION;
        }
        // Nearest item by rounding: size 200 and offset 450 give round(2.25) = 2. In a circle,
        // offset -200 gives index -1, which wraps to the last item.
        int index = Math.round((float) scrollOffset / size);
        return wrap(index, count);
    }

    /** Pixels to scroll so that the item nearest the middle sits exactly in the middle. */
    public int getOffsetToCenter() {
        int size = itemSize();
        if (size == 0) {
            return 0;
        }
        // Offset 450 with size 200 gives 2 * 200 - 450 = -50, so scrolling back 50 pixels centres
        // item 2.
        return Math.round((float) scrollOffset / size) * size - scrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        // Without children there is nothing measured, so scrolling stays off until the first fill.
        return orientation == RecyclerView.HORIZONTAL && getChildCount() > 0;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL && getChildCount() > 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            notifySelection(RecyclerView.NO_POSITION);
            return;
        }
        // Adds, measures and recycles item 0 only to learn the item size.
        if (itemWidth == 0 || itemHeight == 0) {
            View probe = recycler.getViewForPosition(0);
            addView(probe);
            measureChildWithMargins(probe, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(probe);
            itemHeight = getDecoratedMeasuredHeight(probe);
            removeAndRecycleView(probe, recycler);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            // Clamped even in a circle: position 7 with 5 items becomes 4 * size.
            scrollOffset = Math.max(0, Math.min(pendingPosition, state.getItemCount() - 1)) * itemSize();
            pendingPosition = RecyclerView.NO_POSITION;
        }
        if (!circleLayout) {
            // Keeps the offset in range after the item count shrinks, for example.
            scrollOffset = Math.max(0, Math.min(scrollOffset, (state.getItemCount() - 1) * itemSize()));
        }
        fill(recycler, state.getItemCount());
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0 || itemSize() == 0) {
            return 0;
        }
        int target = scrollOffset + delta;
        if (!circleLayout) {
            target = Math.max(0, Math.min(target, (count - 1) * itemSize()));
        }
        // Returning less than the delta tells RecyclerView an end was reached: offset 0 and delta
        // -30 consume 0.
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler, count);
        return consumed;
    }

    private int itemSize() {
        return orientation == RecyclerView.HORIZONTAL ? itemWidth : itemHeight;
    }

    private int wrap(int index, int count) {
        if (circleLayout) {
            // Double modulo keeps negatives in range: index -1 with 5 items gives 4.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(index, count - 1));
    }

    private void fill(RecyclerView.Recycler recycler, int count) {
        // Every view goes to scrap and is re-added below; those not picked up again are recycled
        // afterwards.
        detachAndScrapAttachedViews(recycler);
        int size = itemSize();
        if (size == 0) {
            return;
        }
        boolean horizontal = orientation == RecyclerView.HORIZONTAL;
        int space = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int middle = (horizontal ? getPaddingLeft() : getPaddingTop()) + space / 2;
        int centerIndex = Math.round((float) scrollOffset / size);
        // Half the visible space in items plus two spare: space 1000 and size 200 give 4, so up to
        // 9 items.
        int reach = space / 2 / size + 2;
        if (circleLayout) {
            // In a circle this stops one position being laid out twice: 5 items allow 2 on each
            // side.
            reach = Math.min(reach, (count - 1) / 2);
        }
        for (int relative = -reach; relative <= reach; relative++) {
            int index = centerIndex + relative;
            if (!circleLayout && (index < 0 || index >= count)) {
                continue;
            }
            int position = wrap(index, count);
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // Item 3 with size 200 and offset 450 sits 150 pixels after the middle.
            int offset = index * size - scrollOffset;
            int start = middle + offset - size / 2;
            if (horizontal) {
                // Centres the item across the scroll axis inside the padding.
                int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
                layoutDecorated(child, start, top, start + itemWidth, top + itemHeight);
            } else {
                int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - itemWidth) / 2;
                layoutDecorated(child, left, start, left + itemWidth, start + itemHeight);
            }
            if (transformer != null) {
                // The ratio is in item sizes: 150 / 200 gives 0.75.
                ItemTransformation t = transformer.transformChild(child, (float) offset / size, orientation);
                child.setScaleX(t.scaleX);
                child.setScaleY(t.scaleY);
                child.setTranslationX(t.translationX);
                child.setTranslationY(t.translationY);
            }
        }
        // Iterates a copy because recycleView removes the holder from the scrap list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        notifySelection(getCenterItemPosition());
    }

    private void notifySelection(int position) {
        if (position != selectedPosition) {
            selectedPosition = position;
            // A copy lets a listener add or remove listeners during the callback.
            for (OnCarouselItemSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onCenterItemChanged(position);
            }
        }
    }
}
