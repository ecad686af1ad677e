/*
 * Builds a contacts query for a list screen and runs it in the background against one of two
 * sources. The platform contacts provider is used when the app-wide contacts source setting is
 * Native; otherwise the app's own contacts provider is used. The static create factory loads the
 * identity whose id is held in the static lastIdentity. From that identity's display order it
 * picks the name column to sort by and the projection, then a plain or search URI depending on
 * whether a filter string was given. loadInBackground runs the superclass query and wraps its
 * single result in a MergeCursor. Because lastIdentity is static, create queries whichever
 * identity the last constructor call with an identity argument stored.
 */
package app.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.contact.Identity;
import app.contacts.provider.ContactSortOrder;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.util.PhoneUtil;

public class ContactsCursorLoader extends CursorLoader {

    public static final String TAG = "ContactsCursorLoader";

    private boolean visibleOnly = false;
    private boolean allowFilter = false;
    private boolean hasPhoneFilter = false;
    /**
     * Shared by all instances and read by both create and loadInBackground; in this class only the
     * constructor that takes an identity writes it, so its value depends on which loader was built
     * most recently.
     */
    static long lastIdentity = 0;

    /**
     * Holds the last cursor returned by loadInBackground; if a later load throws, that earlier
     * cursor, or null on the first load, is returned again.
     */
    private MergeCursor mergedCursor;
    private MatrixCursor namesCursor;
    private MatrixCursor favoritesCursor;
    boolean showFavorites = false;

    public ContactsCursorLoader(Context context) {
        super(context);
    }

    public ContactsCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, boolean visibleOnly, String sortOrder, boolean allowFilter,
                                boolean hasPhoneFilter) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.allowFilter = allowFilter;
        this.visibleOnly = visibleOnly;
        this.hasPhoneFilter = hasPhoneFilter;
    }

    public ContactsCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, boolean visibleOnly, String sortOrder, boolean allowFilter, long identity, boolean showFavorites) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.allowFilter = allowFilter;
        this.visibleOnly = visibleOnly;
        // Writes the static field, so this sets the identity used by every later call to create,
        // not just by this instance.
        this.lastIdentity = identity;
        this.showFavorites = showFavorites;
    }

    /**
     * Returns a loader configured for the current source and identity, or null if any step throws;
     * the identity opened here is closed in finally on both paths.
     */
    public static ContactsCursorLoader create(Context context, String queryStr, boolean hasPhoneFilter) {
        String filter = queryStr;
        ContactsCursorLoader cursorLoader = null;
        // The source is taken from the application setting, while the visibleOnly argument passed
        // below comes from the identity's own setting.
        final boolean isNative = MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode();
        Identity identity = new Identity();
        try {
            Uri baseUri;
            String sortKey;
            String[] projection;
            String selection = null;
            String[] selectionArgs = null;
            boolean filtering = false;

            // For the app's provider, rows are limited to the current identity and to
            // visible-group rows; the filtered branch below sets the same values again for the
            // search URI.
            if (!isNative) {
                selection = "identity=? AND (in_visible_group= ?)";
                selectionArgs = new String[]{String.valueOf(lastIdentity), "1"};
            }
            identity.loadById(lastIdentity);
            // If the identity's display order equals SORT_BY_LAST_NAME, sorting and the name
            // column use display_name_alt, otherwise display_name.
            sortKey = (identity.getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue()) ? "display_name_alt" : "display_name";
            projection = new String[]{
                    "_id",
                    "photo_thumb_uri",
                    sortKey,
                    "has_phone_number",
                    "icon_color",
                    "starred"
            };
            // The platform projection drops icon_color and adds the matching sort_key or
            // sort_key_alt column and the lookup key.
            if (isNative) {
                projection = new String[]{
                        "_id",
                        "photo_thumb_uri",
                        sortKey,
                        "has_phone_number",
                        (identity.getContactsDisplayOrderMethod() == ContactSortOrder.SORT_BY_LAST_NAME.getValue() ? "sort_key_alt" : "sort_key"),
                        "lookup",
                        "starred"
                };
            }

            // A null filter becomes empty, so it takes the unfiltered branch below.
            if (filter == null) {
                filter = new String();
            }
            if (filter != null && filter.length() > 0) {
                filtering = true;
                if (isNative) {
                    // On the platform path no selection is set, so search results are not limited
                    // to visible groups.
                    baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
                } else {
                    // Input that looks like a phone number is searched by its digits only; for
                    // example "(555)-12" becomes "55512", while other text is URI-encoded as
                    // typed.
                    if (isPhoneNumber(filter)) {
                        baseUri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI, PhoneUtil.digitsOnly(filter));
                    } else {
                        baseUri = Uri.withAppendedPath(ContactsContentProvider.ContactsUris.CONTACTS_SEARCH_URI, Uri.encode(filter));
                    }
                    selection = "identity=?" + " AND (" + "in_visible_group" + "=?)";
                    selectionArgs = new String[]{String.valueOf(lastIdentity), "1"};
                }
            } else {

                if (isNative) {
                    // Only the unfiltered platform path refreshes the session manager before
                    // querying.
                    MyIDsApplication.getSessionManager().refresh();
                    selection = "in_visible_group" + "=?";
                    selectionArgs = new String[]{"1"};
                    baseUri = ContactsContract.Contacts.CONTENT_URI;
                } else {
                    // The identity and visibility selection set at the top stays in force here.
                    baseUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
                }
            }

            // The sort is starred ascending, then the name column case-insensitively, since
            // COLLATE NOCASE applies only to the name column; allowFilter receives whether a
            // filter string was used.
            cursorLoader = new ContactsCursorLoader(context, baseUri, projection, selection,
                    selectionArgs, identity.getContactsUseNative() == ContactsSource.Native.getCode(),

                    "starred" + "," + sortKey + " COLLATE NOCASE", filtering,
                    hasPhoneFilter);
        } catch (Exception ex) {
            return null;
        } finally {
            identity.close();
        }
        return cursorLoader;
    }

    /**
     * Parentheses and dashes are removed before the numeric check, so "(555)-12" is tested as
     * "55512"; other characters such as spaces are left in place.
     */
    private static boolean isPhoneNumber(String filter) {
        return PhoneUtil.isNumeric(filter.replace("(", "").replace(")", "").replace("-", ""));
    }

    /**
     * Loads and then closes the identity for lastIdentity around the query; any exception is
     * logged at debug level and the previous merged cursor is returned.
     */
    @Override
    public Cursor loadInBackground() {
        Identity identity = new Identity();
        try {
            identity.loadById(ContactsCursorLoader.lastIdentity);

            Cursor[] cursors = new Cursor[1];
            cursors[0] = super.loadInBackground();
            mergedCursor = new MergeCursor(cursors);
        } catch (Exception ex) {
            SecureLog.debug(TAG,"exception : " + ex.getMessage());
        } finally {
            identity.close();
        }
        return mergedCursor;

    }


}
