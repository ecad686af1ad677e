/*
 * Backs a multi-select contact list used for deleting. bindView shows each contact's name,
 * thumbnail and a checkbox image that depends on whether its Contactables._ID is in selectedIds.
 * selectAll, toggleSelection and clearSelection change selectedIds and allSelected, then report
 * the new selection size to the supplied Handler as a message with arg1 100 and arg2 set to the
 * count. The selected-id set is returned live to callers, not copied.
 */
package app.calllog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.contact.GenericContact;
import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.ContactsUtil;

import java.util.HashSet;

public class DeleteContactAdapter extends SimpleCursorAdapter {
  private static final boolean CHECKABLE = true;
  /**
   * false & anything is false, so VERBOSE is always off.
   */
  private static final boolean VERBOSE = false & CHECKABLE;
  private final String logTag = "DeleteContactAdapter";

  private final Handler handler;
  /**
   * Holds Contactables._ID values taken from the cursor.
   */
  HashSet<Long> selectedIds = new HashSet<Long>();

  public DeleteContactAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
      int flags,
      Handler handler) {
    super(context, layout, cursor, from, to, flags);

    this.handler = handler;
  }


  /**
   * Only consults the contacts store when the cursor gave no name. If the lookup also yields
   * nothing, or throws, the No_name_contact string is used. The contact is closed in finally on
   * every path.
   */
  private String resolveDisplayName(long rawContactId, String displayName, Context context) {
    GenericContact contact = null;
    try {
      if (TextUtils.isEmpty(displayName)) {
        contact = GenericContact.ofCurrentAccount();
        if (contact.moveToRawId(rawContactId)) {
          displayName = ContactsUtil.getBestDisplayName(contact);
        }
        if (TextUtils.isEmpty(displayName)) {
          displayName = context.getString(R.string.No_name_contact);
        }
      }
    } catch (Exception ex) {
      SecureLog.error(logTag,"getDisplayName() - exception: " + ex.getMessage());
      if (TextUtils.isEmpty(displayName)) {
        displayName = context.getString(R.string.No_name_contact);
      }
    } finally {
      if (contact != null) contact.close();
    }
    return displayName;
  }

  boolean allSelected = false;
  public boolean isAllSelected() {
    return allSelected;
  }

  public void clearSelection() {
    allSelected = false;
    selectedIds.clear();
    notifySelectionChanged(selectedIds.size());
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    if (cursor != null) {
      final long contactId =
          cursor.getLong(cursor.getColumnIndex(CommonDataKinds.Contactables._ID));
      ImageView pictureView = view.findViewById(R.id.ivPicture);
      TextView nameText = view.findViewById(R.id.tvName);
      // The row's tag is set to the same _ID that the selection set uses.
      view.setTag(contactId);
      final String displayName =
          resolveDisplayName(contactId,
              cursor.getString(cursor.getColumnIndex(CommonDataKinds.Contactables.DISPLAY_NAME)),
              view.getContext());
      nameText.setText(displayName);
      final String thumbUri = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI));
      CallUtil.setUriIcon(view.getContext(), pictureView, thumbUri,
          view.getContext().getColor(com.sydera.emmsdk.R.color.theme_color_blue));
      if (CHECKABLE) {
        final ImageView ivCheck = view.findViewById(R.id.ivCheck);
        int checkboxImage;
        // A checked box means the row's id is in selectedIds, so selectAll and toggleSelection
        // take effect on the next bind.
        if (selectedIds.contains(contactId)) {
          checkboxImage = R.drawable.checkbox_on;
        } else {
          checkboxImage = R.drawable.checkbox_off;
        }
        ivCheck.setImageResource(checkboxImage);
      }
    }
  }

  public HashSet<Long> getSelectedIds() {
    return selectedIds;
  }

  public void selectAll() {
    selectedIds.clear();

    Cursor cur = getCursor();
    // The cursor is shared with list binding, so its position is saved here and restored after the
    // full scan.
    int pos = cur != null ? cur.getPosition() : -1;

    if (cur != null && cur.moveToFirst()) {
      do {
        long id = cur.getLong(cur.getColumnIndex(CommonDataKinds.Contactables._ID));
        selectedIds.add(id);
      } while (cur.moveToNext());
      // Only restored when moveToFirst succeeded, since an empty cursor was never moved.
      getCursor().moveToPosition(pos);
    }
    allSelected = true;
    notifySelectionChanged(selectedIds.size());
  }

  public void toggleSelection(Long id) {
    // Use cursor to track total & already added entries count
    int count = getCursor().getCount();
    if (!selectedIds.contains(id)) {
      selectedIds.add(id);
    } else {
      selectedIds.remove(id);
    }
    // For example, with 5 cursor rows and 4 ids selected, toggling on a fifth gives 5 == 5, so
    // allSelected becomes true. Toggling one off makes it false again.
    allSelected = (count == selectedIds.size());
    notifySelectionChanged(selectedIds.size());
  }

  public void notifySelectionChanged(int count) {
    // arg1 tells the handler this is a selection event, and arg2 carries the selected count.
    Message msg = new Message();
    msg.arg1 = 100; // MSG ID SELECTION EVENT
    msg.arg2 = count; // NUMBER OF SELECTED ITEMS
    handler.sendMessage(msg);
  }

  @Override
  protected void onContentChanged() {
    super.onContentChanged();
  }
}
