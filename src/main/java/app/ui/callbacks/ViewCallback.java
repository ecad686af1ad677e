/*
 * Notified when a view is attached along with its TabButtonsView.TabItem data, when it is
 * detached, and on refresh.
 */
package app.ui.callbacks;

import android.view.View;

import com.sydera.myids.ui.main.view.TabButtonsView;

public interface ViewCallback {
    public void onViewAttached(View view, TabButtonsView.TabItem tabData);

    public void onViewDetached();

    public void onViewRefresh();
}
