/*
 * Callback that receives a RecyclerView view holder once it has been bound.
 */
package com.sydera.myids.ui.setting.control.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderListener {

    void onViewHolderBound(RecyclerView.ViewHolder viewHolder);
}
