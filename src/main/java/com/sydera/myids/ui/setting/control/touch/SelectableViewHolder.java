/*
 * Hooks a view holder gets when its drag or swipe starts and ends.
 */
package com.sydera.myids.ui.setting.control.touch;

public interface SelectableViewHolder {

    void onItemSelected();

    void onItemClear();
}
