/*
 * Binds a RecyclerView to a contacts cursor with one row per cursor row. onBindViewHolder moves
 * the cursor to the row's position and copies the phone _ID into the holder. Tapping a row looks
 * up the raw contact by that id and shows its nickname in a toast. swapCursor replaces the cursor,
 * updates idColumnIndex and dataValid, and hands the old cursor back to the caller, while
 * changeCursor also closes it.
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

public class ContactCursorAdapter extends RecyclerView.Adapter<ContactViewHolder> {
  protected Cursor cursor;
  protected OnItemActionListener clickListener;
  /**
   * Only attached to a cursor inside swapCursor, and only when it is non-null.
   */
  private CursorDataObserver observer;
  private int idColumnIndex;
  private boolean dataValid;
  private LinearLayout itemContainer;
  private int itemLayoutRes = R.layout.recycler_item_layout;

  // create a data observer for the particular list
  private class CursorDataObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      super.onChanged();
      // dataValid follows the cursor's own notifications, and every row is rebound either way.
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
   * Assigns the cursor directly, unlike swapCursor, so idColumnIndex and dataValid keep their
   * defaults of 0 and false until a swap.
   */
  public ContactCursorAdapter(Cursor cursor) {
    this.cursor = cursor;
    clickListener = null;
  }

  public ContactCursorAdapter(Cursor cursor, OnItemActionListener clickListener) {
    this(cursor);
    this.clickListener = clickListener;
    ContactSync.init();
  }

  public void changeCursor(Cursor cur) {
    // Passing the cursor already in use makes swapCursor return null, so the live cursor is never
    // closed here.
    Cursor old = swapCursor(cur);
    if (old != null) {
      old.close();
    }
  }

  @Override
  public ContactViewHolder onCreateViewHolder( final ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself. The field is overwritten
    // on every call, which is why the click listener below captures the local viewHolder instead.
    itemContainer = (LinearLayout) LayoutInflater.from(parent.getContext())
        .inflate(itemLayoutRes, parent, false);
    final ContactViewHolder viewHolder = new ContactViewHolder(itemContainer);
    itemContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final GenericContact contact = GenericContact.ofCurrentAccount();
        String nickname = "Unknown";
        // contactId is read when the row is tapped, so the lookup uses the id from the most recent
        // bind of this holder.
        if (contact.moveToRawId(viewHolder.contactId)) {
          nickname = contact.getNickname();
          contact.close();
        }
        Toast.makeText(parent.getContext(), "Clicked on item: " + nickname, Toast.LENGTH_SHORT)
            .show();
      }
    });

    return viewHolder;
  }

  protected void setClickListener(OnItemActionListener clickListener) {
    this.clickListener = clickListener;
  }

  public void notifyCursorChanged(Cursor cur) {
    notifyDataSetChanged();
  }

  public Cursor swapCursor(Cursor cur) {
    // Compares by identity. Swapping in the same cursor does no work and returns null instead of
    // the cursor still in use.
    if (cur == cursor) {
      return null;
    }
    Cursor oldCursor = cursor;

    // Unregister the old observer
    if (cursor != null && observer != null) {
      // The observer comes off the old cursor before the field changes, so the old cursor's events
      // can no longer refresh this adapter.
      cursor.unregisterDataSetObserver(observer);
    }

    // set the new cursor and register the observer
    cursor = cur;
    if (cursor != null) {
      if (observer != null) {
        cursor.registerDataSetObserver(observer);
      }
      // save the id index for fast access to the key
      idColumnIndex = cursor.getColumnIndexOrThrow(CommonDataKinds.Phone._ID);
      dataValid = true;
    } else {
      // -1 marks that there is no cursor to index.
      idColumnIndex = -1;
      dataValid = false;
    }
    notifyDataSetChanged();
    return oldCursor;
  }

  @Override
  public void onBindViewHolder( final ContactViewHolder holder, int position) {
    // A missing or closed cursor, or a position past its end, leaves the holder with the values
    // from its previous bind.
    if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
      return;
    }
    holder.position = position;
    holder.contactId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone._ID));
  }

  @Override
  public int getItemCount() {
    // A closed cursor counts as empty, so RecyclerView asks for no rows from it.
    return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
  }
}
