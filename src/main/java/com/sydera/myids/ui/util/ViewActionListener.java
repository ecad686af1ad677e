/*
 * Callback that receives a view together with a string naming an action.
 */
package com.sydera.myids.ui.util;

import android.view.View;

public interface ViewActionListener {
    void onViewAction(View view, String action);
}
