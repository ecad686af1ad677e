/*
 * Receives clicks and long clicks on tab items and their children, identified by id and, for
 * children, by position. It also receives selection, refresh, header-click, tab-selection,
 * title-change and attach events. Implementers expose their TabButtonsFragment and the tab count.
 */
package app.ui.callbacks;

import android.view.View;

import com.sydera.myids.ui.main.fragments.TabButtonsFragment;

public interface TabListener {

    public void onItemClick(View view, long id);

    public void onItemLongClick(View view, long id);

    /**
     * Unlike the long-click variant, this also passes an anchor view.
     */
    public void onChildClick(View view, long id, int position, View anchorView);

    public void onChildLongClick(View view, long id, int position);

    public void onSelectionChanged(View view, long selected);

    public void onRefresh();

    TabButtonsFragment getTabButtons();

    public void onTabSelected(String title);

    public void onHeaderClick(View view, long id);

    public int getTabCount();

    public void onTabTitleChanged(String title);

    public void onAttach();
}
