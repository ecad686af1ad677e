package com.sydera.myids.ui.main.view;

/**
 * The letter tabs of a side index (see TabButtonsFragment). Each tab is a view id in the
 * tab_buttons layout with the letter it stands for.
 */
public class TabButtonsView {

    public static class TabItem {
        public final int viewId;
        public final String label;

        public TabItem(int viewId, String label) {
            this.viewId = viewId;
            this.label = label;
        }
    }
}
