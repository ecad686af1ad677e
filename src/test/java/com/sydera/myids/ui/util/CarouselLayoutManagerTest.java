/*
 * Hosts a 500 by 200 RecyclerView in a Robolectric activity, with every item fixed at 100 by 100.
 * It drives CarouselLayoutManager by scrolling, checks which item becomes the centre, and checks
 * the two listener forms. It also covers stopping at the ends of a line versus wrapping on a
 * circle, the offset back to centre, and the zoom transformer's scale and shift. Positions are
 * read only after layout() has run again.
 */
package com.sydera.myids.ui.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarouselLayoutManagerTest {
    /**
     * Item size in pixels, so scroll distances given as multiples of ITEM move by whole items.
     */
    private static final int ITEM = 100;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ITEM, ITEM));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Runs one layout pass before returning, so item views exist before any check reads them.
     */
    private RecyclerView carousel(CarouselLayoutManager manager, int count) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new Items(count));
        activity.setContentView(list, new FrameLayout.LayoutParams(500, 200));
        layout(list);
        return list;
    }

    /**
     * Measures and lays out with exact specs that match the 500 by 200 content params. Tests call
     * it again after changing position, so the views are placed before they are read.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 200);
    }

    @Test
    public void selectedItemSitsInTheMiddleAndListenersOfBothFormsHearIt() {
        final List<Integer> selected = new ArrayList<>();
        final List<Integer> centered = new ArrayList<>();
        CarouselLayoutManager manager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, false);
        manager.setOnCarouselItemSelectedListener(new CarouselLayoutManager.OnCarouselItemSelectedListener() {
            @Override
            public void onItemSelected(int adapterPosition) {
                selected.add(adapterPosition);
            }
        });
        // This registration overrides onCenterItemChanged, while the one above overrides
        // onItemSelected on the same interface, so each list hears a different callback.
        manager.addOnItemSelectedListener(new CarouselLayoutManager.OnCarouselItemSelectedListener() {
            @Override
            public void onCenterItemChanged(int adapterPosition) {
                centered.add(adapterPosition);
            }
        });
        RecyclerView list = carousel(manager, 5);
        // Layout runs again after initCarousel so the centre is settled before it is read.
        manager.initCarousel();
        layout(list);
        assertEquals(0, manager.getCenterItemPosition());

        manager.scrollToItem(3);
        layout(list);
        assertEquals(3, manager.getCenterItemPosition());
        // Only the last entry is checked, because earlier positions may also have been reported on
        // the way to item 3.
        assertEquals(3, (int) selected.get(selected.size() - 1));
        assertEquals(3, (int) centered.get(centered.size() - 1));
        View middle = manager.findViewByPosition(3);
        // Item 3's middle lands at 250, half the 500-pixel width.
        assertEquals(250, (middle.getLeft() + middle.getRight()) / 2);
    }

    @Test
    public void scrollingStopsAtTheEndsUnlessTheCarouselIsACircle() {
        CarouselLayoutManager line = new CarouselLayoutManager(RecyclerView.HORIZONTAL, false);
        RecyclerView list = carousel(line, 4);
        // Three items back from the first stays on item 0. Ten items forward stops on the last of
        // four, item 3.
        list.scrollBy(-3 * ITEM, 0);
        assertEquals(0, line.getCenterItemPosition());
        list.scrollBy(10 * ITEM, 0);
        assertEquals(3, line.getCenterItemPosition());

        CarouselLayoutManager circle = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
        list = carousel(circle, 4);
        // On a circle, one item back from item 0 wraps round to item 3.
        list.scrollBy(-ITEM, 0);
        assertEquals(3, circle.getCenterItemPosition());
    }

    @Test
    public void offsetToCenterBringsTheNearestItemBack() {
        CarouselLayoutManager manager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, false);
        RecyclerView list = carousel(manager, 5);
        // 130 pixels puts item 1 in the centre, its middle 30 pixels past the centre line, so the
        // offset back is -30. Scrolling by that offset leaves 0.
        list.scrollBy(130, 0);
        assertEquals(1, manager.getCenterItemPosition());
        assertEquals(-30, manager.getOffsetToCenter());
        list.scrollBy(manager.getOffsetToCenter(), 0);
        assertEquals(0, manager.getOffsetToCenter());
    }

    @Test
    public void zoomTransformerShrinksItemsAwayFromTheMiddle() {
        CarouselLayoutManager manager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);
        manager.setPostLayoutTransformer(new ZoomPostLayoutTransformer());
        carousel(manager, 5);
        View middle = manager.findViewByPosition(0);
        View next = manager.findViewByPosition(1);
        // On a circle of five, item 4 sits just before item 0.
        View previous = manager.findViewByPosition(4);
        // The middle item scales equally in both directions. Its two neighbours share one scale,
        // and the middle is larger.
        assertEquals(middle.getScaleX(), middle.getScaleY(), 0f);
        assertEquals(next.getScaleX(), previous.getScaleX(), 0.0001f);
        org.junit.Assert.assertTrue(middle.getScaleX() > next.getScaleX());
        // an item before the middle moves away from it by half the width it lost
        assertEquals(-ITEM * (1 - previous.getScaleX()) / 2, previous.getTranslationX(), 0.01f);
    }
}
