/*
 * Callbacks that report an item moved between positions or dismissed at one.
 */
package com.sydera.myids.ui.setting.control.touch;

public interface ItemMoveListener {

    boolean onItemMove(int oldPosition, int newPosition);

    void onItemDismissed(int position);
}
