/*
 * Resolves a call's number to display fields for one identity: a contact id, a name and a label,
 * kept in public fields for the caller to read. Each constructor first settles the identity row,
 * taken from a call record, from an id, or from an identity number with a fallback to the current
 * identity. It then passes that row id and the number to loadCallInfo, which looks up the matching
 * contact. When no contact matches, name and label stay null and contactId stays -1.
 */
package app.contact;

import android.text.TextUtils;

import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactsUtil;

/**
 * Call Information
 * <br/>
 * Retrieves information for calls to display to the user.
 */
public class CallInfo2 {

    private final String TAG = "CallInfo";
    //--------- public variables ---------------------
    public Identity database = null;

    public String number = null, name = null, label = null;
    public long contactId = -1;

    //--------- constructors ---------------------
    public CallInfo2() { }

    /**
     * Any failure while loading the identity or the contact is swallowed, so callers get whichever
     * fields were filled before it; the identity is closed either way.
     */
    public CallInfo2(CallRecord record) {
        database = new Identity();
        try {
            database.loadById(record.getIdentity());
            loadCallInfo(database.getRowId(), record.getPhoneNumber());
        } catch (Exception ex) {
            // ignored
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public CallInfo2(long identityId, String number) {
        database = new Identity();
        try {
            database.loadById(identityId);
            loadCallInfo(identityId, number);
        } catch (Exception ex) {
            // ignored
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * A null or empty identity number uses the current application identity instead of a database
     * lookup. Unlike the other two constructors, this one does not catch exceptions.
     */
    public CallInfo2(String identityNumber, String number) {
        if (TextUtils.isEmpty(identityNumber)) {
            database = MyIDsApplication.getCurrentIdentity();
        } else {
            database = new Identity();
            database.searchSorted("number=?", new String[]{ identityNumber }, null);
            database.close();
        }
        loadCallInfo(database.getRowId(), number);
    }

    //--------- private methods ------------------
    private void loadCallInfo(long identityId, String number) {
        this.number = number;
        GenericContact contact = ContactsUtil.getContactFromNumber(number, identityId);
        try {
            if (contact != null) {
                contactId = contact.getContactId();
                name = contact.getNickname();
                // For a contact that is not owned, the nickname is replaced by the raw number.
                if (!contact.isOwned()) {
                    name = number;
                }
                label = contact.getSecondaryName();
                // Falls back to the display label only when there is no secondary name.
                if (label == null) {
                    label = contact.getDisplayLabel();
                }
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "init() - Exception: " + ex.getMessage());
        } finally {
            if (contact != null) {
                contact.close();
            }
        }
    }
}
