/*
 * Reports an int action on an item view, with its ContentContainer and a separate anchor view.
 */
package app.ui.callbacks;

import android.view.View;

import com.sydera.myids.util.ContentContainer;

public interface OnItemActionListener {
    void onItemAction(View itemView, int action, ContentContainer sessionId, View anchorView);
}
