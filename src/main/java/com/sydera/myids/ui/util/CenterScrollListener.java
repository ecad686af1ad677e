/*
 * Re-centres a horizontal carousel once a user scroll comes to rest. A drag or fling clears
 * autoCenterPending. The following IDLE event asks CarouselLayoutManager for the remaining offset,
 * smooth-scrolls by it and sets the flag again.
 */
package com.sydera.myids.ui.util;

import androidx.recyclerview.widget.RecyclerView;

import app.log.SecureLog;

/**
 * Listener to handle scrolling of carousel list items.
 *
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Static, so every instance writes the same value; it holds the last offset returned by
     * getOffsetToCenter.
     */
    public static int lastCenterPosition = 0;
    /**
     * Starts true, so an IDLE event not preceded by DRAGGING or SETTLING triggers no scroll.
     */
    private boolean autoCenterPending = true;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (!(layoutManager instanceof CarouselLayoutManager)) {
            autoCenterPending = true;
            return;
        }

        int centerPos;
        CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) layoutManager;
        centerPos = carouselLayoutManager.getCenterItemPosition();
        SecureLog.info("CenterScrollListener", "centerPos  " + centerPos);

        if (!autoCenterPending && newState == RecyclerView.SCROLL_STATE_IDLE) {

            int scrollNeeded = carouselLayoutManager.getOffsetToCenter();

            lastCenterPosition = scrollNeeded;
            // Scroll to center only in a horizontal carousel; recyclerView scrolls along x below
            if (carouselLayoutManager.getOrientation() != RecyclerView.HORIZONTAL) {
                SecureLog.info("CenterScrollListener", "scrollNeeded else " + scrollNeeded);
            } else {
                SecureLog.info("CenterScrollListener", "scrollNeeded " + scrollNeeded);
                recyclerView.smoothScrollBy(scrollNeeded, 0);
            }


            autoCenterPending = true;
        }

        // Runs after the idle branch, so the SETTLING from the snap's own smoothScrollBy clears
        // the flag and the next IDLE checks the offset once more.
        if (RecyclerView.SCROLL_STATE_DRAGGING == newState || RecyclerView.SCROLL_STATE_SETTLING == newState) {
            autoCenterPending = false;
        }
    }
}
