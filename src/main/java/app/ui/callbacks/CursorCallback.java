/*
 * Two hooks: one receives a loaded Cursor, the other a selected ContentContainer.
 */
package app.ui.callbacks;

import android.database.Cursor;

import com.sydera.myids.util.ContentContainer;

public interface CursorCallback {

    public void onCursorLoaded(Cursor data);

    public void onContactSelected(ContentContainer contactItemModel2);

}
