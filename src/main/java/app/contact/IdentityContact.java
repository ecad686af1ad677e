/*
 * Maps rows of a table linking an identity to a contact, together with a source string, through
 * the ContentContainer base and its content URI. Callers either look up one link with
 * queryByIdentityAndContact, which binds the row into this object and closes the cursor, or delete
 * links by identity with or without the contact; every selection passes its ids as positional ?
 * arguments.
 */
package app.contact;

import android.content.ContentValues;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.util.ContentContainer;

public class IdentityContact extends ContentContainer {
    private static final String TAG = "Identity_Contact";

    /**
     *  Columns
     */
    static final String[] COLUMNS = { "identity", "contact", "source" };

    private long identity;
    private long contact;
    private String source;
    private int flags;

    public IdentityContact() {
        super(ContactsContentProvider.ContactsUris.IDENTITY_CONTACT_URI);
    }

    public IdentityContact(long _identity, long _contact, String _source) {
        super(ContactsContentProvider.ContactsUris.IDENTITY_CONTACT_URI);
        this.identity = _identity;
        this.contact = _contact;
        this.source = _source;
    }

    public void setIdentity(long identity) {
        this.identity  = identity;
    }

    @Override
    protected boolean bindCurrent() {
        // Binds by position, so it relies on the COLUMNS order identity, contact, source.
        this.identity = cursor.getLong(0);
        this.contact = cursor.getLong(1);
        this.source = cursor.getString(2);
        return true;
    }

    public void setSource(String source) {
        // Only source is marked in validColumns; setIdentity and setContact change fields without
        // marking them.
        validColumns.add("source");
        this.source = source;
    }

    /**
     * Always returns true, so the delete methods never skip; as a side effect it replaces values
     * with the current fields.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("identity", this.identity);
        values.put("contact", this.contact);
        values.put("source", this.source);
        return true;
    }

    @Override
    public String[] getProjection() {
        return COLUMNS;
    }

    public long getIdentity() {
        return identity;
    }

    public int deleteByIdentityAndContact(long identity, long contact) {
        boolean can = canDelete();
        if (can) {
            Uri uri = baseUri;
            return MAMContentResolverManagement.delete(resolver, uri, "identity=? and contact=?", new String[]{identity +"", contact + ""});
        }
        return 0;
    }

    public int deleteByIdentity(long identity) {
        boolean can = canDelete();
        if (can) {
            Uri uri = baseUri;
            return MAMContentResolverManagement.delete(resolver, uri, "identity=?", new String[]{identity + ""});
        }
        return 0;
    }

    public boolean queryByIdentityAndContact(long identity, long contact) {
        Uri uri = baseUri;

        cursor = MAMContentResolverManagement.query(resolver, uri, getProjection(), "identity=? and contact=?"
                , new String[]{identity + "", contact + ""} , null);
        // Only the first matching row is bound, and close runs whether or not a row was found, so
        // a completed lookup leaves no cursor open.
        boolean rc = moveToFirstSafe();
        if (rc) {
            rc = bindCurrent();
        }
        close();
        return rc;
    }

    public long getContact() {
        return contact;
    }

    public void setContact(long contact) {
        this.contact = contact;
    }

    public String getSource() {
        return source;
    }
}
