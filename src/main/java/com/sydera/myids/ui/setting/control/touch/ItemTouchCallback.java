/*
 * Handles drag and swipe for a RecyclerView of setting items through ItemTouchHelper.
 * getMovementFlags picks the allowed directions from the layout manager and from the identity's
 * broadcast extensions value. Moves and swipes go to the ItemMoveListener as adapter positions.
 * Holders that implement SelectableViewHolder are told when a gesture starts and ends, and a
 * swiped item fades by the share of its width it has moved.
 */
package com.sydera.myids.ui.setting.control.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.contact.Identity;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemMoveListener moveListener;
    /**
     * Read again on each getMovementFlags call through isSwipeEnabled, so a changed value applies
     * to the next gesture.
     */
    private Identity settings;


    public ItemTouchCallback(ItemMoveListener moveListener,Identity settings) {
        this.moveListener = moveListener;
        this.settings = settings;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag starts only when the helper's startDrag is called.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = 15; // up | down | left | right
            final int swipeFlags = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        } else {
            boolean move;
            move = isSwipeEnabled();

            // When isSwipeEnabled is true, no flags are returned, so the item can be neither
            // dragged nor swiped.
            if (move) {
                return 0;
            }
            else
            {
                final int dragFlags = 3; // up | down
                final int swipeFlags = 48; // start | end
                return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
            }
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,RecyclerView.ViewHolder viewHolder,RecyclerView.ViewHolder target) {
        // Refusing a move across view types keeps an item from being dropped among rows of another
        // type.
        if (viewHolder.getItemViewType()!= target.getItemViewType()) {
            return false;
        }

        moveListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // True is returned whatever the listener reports, so the helper treats the move as done.
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // any action state other than idle (0)
        if (actionState != 0 && viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the alpha left by the swipe fade, since the view may be rebound to another item.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        if (viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemClear();
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Direction is ignored, so swipes to the start and to the end both report a dismissal.
        moveListener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c,
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  float dX,
                  float dY,
                  int actionState,
                  boolean isCurrentlyActive) {
        // swipe state (1): fade the item out as it moves horizontally
        if (actionState == 1) {
            // For example, a dX of -150 on a 600-pixel-wide item gives 1 - 150/600 = 0.75.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // Translation is set here because super.onChildDraw is skipped in the swipe state.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    public boolean isSwipeEnabled() {
        String broadcastExtensions = settings.getBroadcastExtensions();
        // Only a value equal to "false", ignoring case, yields false; null or any other text
        // yields true.
        return (broadcastExtensions == null || !broadcastExtensions.equalsIgnoreCase("false"));
    }
}
