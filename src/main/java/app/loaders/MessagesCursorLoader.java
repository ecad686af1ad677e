/*
 * Runs its query in the background and puts one fixed header row in front of the results. The
 * header row is built in a MatrixCursor whose columns match the name column chosen by the current
 * identity's display order.
 */
package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import app.contacts.provider.ContactSortOrder;
import app.log.SecureLog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

public class MessagesCursorLoader extends CursorLoader {

    private static final String TAG = "MessagesCursorLoader";

    public MessagesCursorLoader(Context context) {
        super(context);
    }

    public MessagesCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);

    }

    @Override
    public Cursor loadInBackground() {
        Cursor[] cursors = null;
        MatrixCursor matrixCursor = null;
        try {
            Cursor contacts = super.loadInBackground();
            // The name column must match the one used by the merged contacts rows, so it is chosen
            // from the current identity's display order in the same way.
            String sortKey = (MyIDsApplication.getCurrentIdentity().getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) ? "display_name_alt" : "display_name";
            String[] columns = {"_id", "photo_thumb_uri", sortKey, "has_phone_number"};
            matrixCursor = new MatrixCursor(columns);
            // The header row uses id -1 and a string resource as its name; all values are given as
            // strings, including "#" in the photo column and "false" for has_phone_number.
            matrixCursor.addRow(new String[]{"-1", "#", getContext().getString(R.string.select_a_favorite), "false"});
            cursors = new Cursor[]{matrixCursor, contacts};
            MergeCursor mergedCursor = new MergeCursor(cursors);
            // The merged cursor now owns the header cursor; the caller closes it.
            matrixCursor = null;
            return mergedCursor;
        } catch (Exception ex) {
            // On failure null is returned, and the header cursor is closed in finally because
            // matrixCursor is still set.
            SecureLog.error(TAG,"LoadInBackground Exceptions : " +ex.getMessage());
        } finally {
            if (matrixCursor != null) {
                matrixCursor.close();
            }
        }
        return null;
    }

}
