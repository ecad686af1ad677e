/*
 * Binds a RecyclerView to a ContentContainer instead of a raw cursor, with the same row layout and
 * tap-to-toast behaviour as the cursor-based adapter. The adapter keeps its own reference to the
 * container's cursor so that swapDataSource can move the data-set observer from the old cursor to
 * the new one. swapDataSource returns the previous container, and changeCursor closes it. release
 * closes the current container, while setDataSource swaps containers without touching the observer
 * or the tracked cursor.
 */
package app.calllog.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.contact.GenericContact;
import app.ui.callbacks.OnItemActionListener;

import com.sydera.multilineforintune.R;
import com.sydera.myids.service.actions.ContactSync;
import com.sydera.myids.ui.setting.blocklist.ContactCallback;
import com.sydera.myids.util.ContentContainer;

/**
 * RecyclerView adapter over a ContentContainer. Row count and positioning go through the
 * container, while contactId is read from the container's cursor.
 */
public class ContactListAdapter2 extends RecyclerView.Adapter<ContactViewHolder> {
  protected ContentContainer dataSource;
  protected OnItemActionListener clickListener;
  private Cursor cursor;
  /**
   * Created with the adapter, so swapDataSource registers it on every non-null cursor it takes.
   */
  private ListDataObserver observer = new ListDataObserver();
  private int idColumnIndex;
  private boolean dataValid;
  private LinearLayout itemContainer;
  private int itemLayoutRes = R.layout.recycler_item_layout;
  private ContactCallback blockList;

  // create a data observer for the particular list
  private class ListDataObserver extends DataSetObserver {
    /**
     * dataValid follows the cursor's notifications, and all rows are rebound.
     */
    @Override
    public void onChanged() {
      super.onChanged();
      dataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      dataValid = false;
      notifyDataSetChanged();
    }
  }

  /**
   * The cursor field stays null here. A first swapDataSource with a container whose cursor is also
   * null therefore returns null without storing that container.
   */
  public ContactListAdapter2( ContentContainer container) {
    dataSource = container;
    clickListener = null;
  }

  public ContactListAdapter2( ContentContainer container, OnItemActionListener clickListener) {
    this( container);
    this.clickListener = clickListener;
    ContactSync.init();
  }

  public void changeCursor(ContentContainer cur) {
    // Nothing is closed when swapDataSource returns null, for example when the new container wraps
    // the cursor already tracked.
    ContentContainer old = swapDataSource(cur);
    if (old != null) {
      old.close();
    }
  }
  @Override
  public void onBindViewHolder( final ContactViewHolder holder, int position) {
    // If moveTo fails for a position, the holder keeps the values from its previous bind.
    if (dataSource == null || !dataSource.moveTo(position)) {
      return;
    }
    holder.position = position;
    // _ID is read from whatever row the container's cursor is on after moveTo. With a null cursor,
    // contactId stays as it was.
    Cursor rowCursor = dataSource.cursor;
    if (rowCursor != null) {
      holder.contactId = rowCursor.getInt(rowCursor.getColumnIndex(CommonDataKinds.Phone._ID));
    }
  }

  @Override
  public ContactViewHolder onCreateViewHolder( final ViewGroup parent, int viewType) {
    itemContainer = (LinearLayout) LayoutInflater.from(parent.getContext())
        .inflate(itemLayoutRes, parent, false);
    // The listener captures this local holder, not itemContainer, because that field is replaced
    // on every create.
    final ContactViewHolder viewHolder = new ContactViewHolder(itemContainer);
    itemContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final GenericContact contact = GenericContact.ofCurrentAccount();
        String nickname = "Unknown";
        if (contact.moveToRawId(viewHolder.contactId)) {
          nickname = contact.getNickname();
        }
        // The contact is closed whether or not the raw id was found.
        contact.close();
        Toast.makeText(parent.getContext(), "Clicked on item: " + nickname, Toast.LENGTH_SHORT)
            .show();
      }
    });

    return viewHolder;
  }

  protected void setClickListener(OnItemActionListener clickListener) {
    this.clickListener = clickListener;
  }

  /**
   * Closes the data source's cursor. The container stays set, so a later changeCursor can still
   * replace it.
   */
  public void release() {
    if (dataSource != null) {
      dataSource.close();
    }
  }

  /**
   * Only replaces the container and refreshes. The tracked cursor, the observer registration and
   * idColumnIndex are left as they were.
   */
  public void setDataSource(ContentContainer dataSource) {
    this.dataSource = dataSource;
    notifyDataSetChanged();
  }

  public void setBlockList( ContactCallback blockList) {
    this.blockList = blockList;
  }

  public ContentContainer swapDataSource( ContentContainer dataSource) {
    // The check is on cursor identity, not on the container. A different container wrapping the
    // same cursor is ignored and null is returned.
    if (dataSource.cursor == cursor) {
      return null;
    }
    ContentContainer old = this.dataSource;

    // Unregister the old observer
    if (cursor != null && observer != null) {
      cursor.unregisterDataSetObserver(observer);
    }

    // The cursor field is updated before registering, so the next swap unregisters from this
    // cursor.
    cursor = dataSource.cursor;
    this.dataSource = dataSource;
    // set the new cursor and register the observer
    if (cursor != null) {
      if (observer != null) {
        cursor.registerDataSetObserver(observer);
      }
      // save the id index for fast access to the key
      idColumnIndex = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone._ID);
      dataValid = true;
    } else {
      idColumnIndex = -1;
      dataValid = false;
    }
    notifyDataSetChanged();
    return old;
  }

  @Override
  public int getItemCount() {
    // No container means no rows. Otherwise the count comes from the container, not from the
    // cursor.
    if (this.dataSource == null) return 0;
    return this.dataSource.count();
  }
}
