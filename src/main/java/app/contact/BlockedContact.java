/*
 * Represents one row of the block-callers content provider and moves it between fields,
 * ContentValues, cursors and Parcels. Query, count, insert and delete calls go through the
 * inherited ContentContainer helpers bound to the provider's content URI. This class fills the
 * values in canDelete, reads rows back in bindCurrent and adds phone number matching. Numbers are
 * compared after normalizeNumber strips spaces, plus signs, dashes and non-digits; when the first
 * lookup finds nothing, a second lookup uses the E164NumberUtils form. insert first runs
 * fixupContact, which links the number to a matching contact and copies that contact's name,
 * thumbnail and phone label.
 */
package app.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.log.SecureLog;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.blocklist.BlockCallersContentProvider;
import com.sydera.myids.ui.setting.blocklist.fragments.BlockContactsAdapter;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ViewUtil;

import java.util.ArrayList;
import java.util.Set;

public class BlockedContact extends ContentContainer implements Parcelable {
    private final String TAG = "BlockedContact";

    private int rowId;
    private long contactId;
    private String phoneNumber;
    private long identity;
    private String photoThumbUri;
    private String displayName;
    private String phoneType;

    /**
     * Columns requested by the queries of this class; bindCurrent looks columns up by name, so
     * their order here does not matter, but every column it reads must be listed.
     */
    public static final String[] PROJECTION_COLUMNS = new String[] {"_id",
            "_identity",
            "contact_id",
            "display_name",
            "photo_thumb_uri",
            "phone_number",
            "phone_type"};

    /**
     * Binds to whichever identity is active when the object is constructed; later changes of the
     * active identity do not affect this instance.
     */
    public BlockedContact() {
        super(BlockCallersContentProvider.BlockCallersContract.CONTENT_URI);
        this.setIdentity(MyIDsApplication.getActiveIdentityId());
    }

    public BlockedContact(long identity1) {
        super(BlockCallersContentProvider.BlockCallersContract.CONTENT_URI);
        this.setIdentity(identity1);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two must change together,
     * or every later field is misread.
     */
    protected BlockedContact(Parcel in) {
        super(BlockCallersContentProvider.BlockCallersContract.CONTENT_URI);
        rowId = in.readInt();
        contactId = in.readLong();
        phoneNumber = in.readString();
        identity = in.readLong();
        photoThumbUri = in.readString();
        displayName = in.readString();
        phoneType = in.readString();
    }

    public static final Creator<BlockedContact> CREATOR = new Creator<BlockedContact>() {
        @Override
        public BlockedContact createFromParcel(Parcel in) {
            return new BlockedContact(in);
        }

        @Override
        public BlockedContact[] newArray(int size) {
            return new BlockedContact[size];
        }
    };

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int deleteById(long id) {
        return super.deleteById(id) + new BlockedContact().deleteWhere("_id=?", new String[] {"" + id});
    }

    /**
     * Deletes by the row id from the last bind or setRowId; an instance that was never loaded has
     * rowId 0.
     */
    public int deleteSelf() {
        return super.deleteWhere("_id=?", new String[] {"" + getRowId()});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds the inherited values from the fields on every call and always returns true; _id is
     * not written.
     */
    @Override
    protected boolean canDelete() {
        values = new ContentValues();
        values.put("_identity", identity);
        values.put("contact_id", contactId);
        values.put("phone_number", phoneNumber);
        values.put("display_name", displayName);
        values.put("photo_thumb_uri", photoThumbUri);
        values.put("phone_type", phoneType);

        return true;
    }

    /**
     * Reads the row at the cursor's current position, so the cursor must already be positioned, as
     * bindFromCursor does with moveToFirst. Returns true only when the cursor has rows and every
     * read succeeded. A read error is logged and gives false, while fields read before the error
     * keep their new values.
     */
    @Override
    protected boolean bindCurrent() {
        boolean retValue = false;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                setIdentity(cursor.getLong(cursor.getColumnIndex("_identity")));
                phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                photoThumbUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                phoneType = cursor.getString(cursor.getColumnIndex("phone_type"));
                retValue = true;
            }
        } catch (Exception ex) {
            SecureLog.warn(TAG,  "bindFrom(1) - Exception: " + ex.getMessage());
        }

        return retValue;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION_COLUMNS;
    }

    public long getIdentity() {
        return identity;
    }

    /**
     * Runs fixupContact before the blank check, so the contact link is refreshed even when the
     * insert is refused. Only numbers that are non-empty after trimming reach the inherited
     * insert; any other number gives false.
     */
    @Override
    public boolean insert() {
        fixupContact();

        if (!TextUtils.isEmpty(getPhoneNumber().trim()) && getPhoneNumber().trim().length() > 0) {
            return super.insert();
        }

        return false;
    }

    /**
     * Returns true when the linked contact id changed, either to a newly matched contact or to -1
     * when nothing matches and a positive id was set before. The display name is refreshed either
     * way. Example: with contactId 5 and a match whose id is also 5, only the name is updated and
     * the result is false.
     */
    public boolean fixupContact() {
        boolean retValue = false;
        GenericContact contact = null;

        long oldContactId = getContactId();
        String oldPhone = getPhoneNumber();
        long identity = getIdentity();

        // The first lookup uses the E.164-normalized number among blocked contacts for this
        // identity; a null number is passed on as null.
        contact = ContactsUtil.getBlockedContact(getPhoneNumber() != null ? E164NumberUtils.normalizeNumber(phoneNumber) : getPhoneNumber(), identity);

        try {
            // Fallback: retries through getContactFromNumber with a plus sign put in front of the
            // stored number.
            if(contact == null){
                if (oldPhone != null)
                    oldPhone = "+" + oldPhone;
                contact = ContactsUtil.getContactFromNumber(oldPhone, identity);
            }
            // Taken from the matched contact on every call, or cleared when nothing matches.
            setDisplayName(contact != null ? contact.getNickname() : "");

            if (contact != null) {
                if ((contact.getContactId() != oldContactId)) {
                    long newContactId = contact.getContactId();
                    setContactId(newContactId);
                    setDisplayName(contact.getNickname());
                    setPhotoThumbUri(contact.getHeader());
                    setPhoneType(resolveName(newContactId, oldPhone));
                    retValue = true;
                }
            } else if (oldContactId > 0) {
                setContactId(-1);
                retValue = true;
            }
        } catch (Exception ex) {
            SecureLog.error(TAG, "contactFixup() - Exception: " + ex.getMessage());
        } finally {
            {
                // The matched contact is closed on every path, including after an exception.
                if (contact != null)
                    contact.close();
            }
        }

        return retValue;
    }

    /** Loads the blocked entry by its row id: the unblock request hands on the selected rows' ids. */
    public boolean loadByNumber(long rowId) {
        return loadById(rowId);
    }

    /**
     * Deletes all rows with this _identity.
     */
    public int deleteByIdentity(long identity){
        return new BlockedContact().deleteWhere("_identity=?", new String[] {"" + identity});
    }

    public int queryRowCount(long identity) {
        return countById(identity);
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getRowId() {
        return rowId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /* Returns true if all the numbers of the contact are already blocked */
    public boolean allNumbersBlocked(long contactId, long identity) {
        ArrayList<PhoneNumberEntry> list = null;
        boolean allNumberBlocked = true;

        list = ViewUtil.getContactPhones(MyIDsApplication.getContext(), contactId);

        if (list != null && list.size() > 0) {
            for (PhoneNumberEntry entry : list) {
                    String number = BlockedContact.normalizeNumber(entry.getNumber());
                    if (!isBlocked(number, identity)) {
                        allNumberBlocked = false;
                        // As a side effect, each unblocked number is added once to the adapter's
                        // shared blockedNumbers list, and the loop still goes over all numbers. A
                        // contact with no phones gives true.
                        if (!BlockContactsAdapter.blockedNumbers.contains(number))
                            BlockContactsAdapter.blockedNumbers.add(number);
                    }
                }
            }

        return allNumberBlocked;
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    /* Called for individual num */
    public boolean isBlocked(String phoneNumber, long identity) {
        // Matches within one identity, using the same two-step lookup as countMatches.
        return (countMatches(BlockedContact.normalizeNumber(phoneNumber), identity) > 0);
    }

    /* Used only when selecting all */
    public boolean allBlocked(Set<String> set, long activeIdentityId) {
        // Stops at the first number with no match; an empty set returns true.
        for (String number : set) {
            if (countMatches(BlockedContact.normalizeNumber(number), activeIdentityId) == 0) {
                return false;
            }
        }

        return true;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public void setPhotoThumbUri(String photoThumbUri) {
        this.photoThumbUri = photoThumbUri;
    }

    /**
     * Returns the label of the first contact phone whose normalized, dash-free number contains the
     * given number or is contained in it. The result is an empty string when there are no phones,
     * no phone matches, or the matching phone has an empty label. Example: an entry 1 555 123 4567
     * becomes 15551234567, which contains 5551234567, so that entry's label is used.
     */
    private String resolveName(long contactId, String normalizedPhoneNumber) {
        String value = "";

        ArrayList<PhoneNumberEntry> entryList = ViewUtil.getContactPhones(MyIDsApplication.getContext(), contactId);

        if(entryList == null || entryList.size() <= 0){
            return value;
        }

        if (entryList != null && entryList.size() > 0) {
            for (PhoneNumberEntry entry : entryList) {
                if (entry != null) {
                    String entryNumber = entry.getNumber();
                    if (entryNumber != null) {
                        entryNumber = normalizeNumber(entryNumber);
                        if (!TextUtils.isEmpty(entryNumber)) {
                            entryNumber = entryNumber.replace("-", "");
                            String phoneType = entry.getLabel();
                            if (entryNumber.contains(normalizedPhoneNumber) || normalizedPhoneNumber.contains(entryNumber)) {
                                if (!TextUtils.isEmpty(phoneType)) {
                                    value = phoneType;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * Null stays null. Whitespace, plus signs and dashes are removed before
     * TypeUtils.stripNonDigits; for example, +1 555-123-4567 becomes 15551234567 before that last
     * step.
     */
    public static String normalizeNumber(String input) {
        String normalized = input;

        if(normalized != null) {
            normalized = normalized.replaceAll("\\s+", "");
            normalized = normalized.replace("+", "");
            normalized = normalized.replace("-", "");

            normalized = TypeUtils.stripNonDigits(normalized);
        }

        return normalized;
    }


    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeLong(contactId);
        dest.writeString(phoneNumber);
        dest.writeLong(identity);
        dest.writeString(photoThumbUri);
        dest.writeString(displayName);
        dest.writeString(phoneType);
    }
    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public String getPhoneType() {
        return phoneType;
    }


    /**
     * Counts rows for this identity whose stored number equals the normalized input. Only when
     * that finds none does it retry with the E164NumberUtils form, stripped the same way. The
     * first count is returned when it is nonzero; otherwise the second count is returned.
     */
    public int countMatches(String normalizedNumber,long identity) {
        int rowCount = 0;

        normalizedNumber = normalizeNumber(normalizedNumber);

        rowCount = countWhere("phone_number=? AND _identity=?",
                new String[] {normalizedNumber, String.valueOf(identity)});

        if (rowCount > 0)
            return rowCount;

        normalizedNumber = normalizeNumber(E164NumberUtils.normalizeNumber(normalizedNumber));

        rowCount = countWhere("phone_number=? AND _identity=?",
                new String[] {normalizedNumber, String.valueOf(identity)});

        return rowCount;
    }

    /**
     * Looks the number up across all identities, since the selection has no _identity filter, with
     * the same E.164 retry as countMatches. On a match, the first row is bound into this object's
     * fields and the cursor stays in the inherited cursor field, so it is not closed here. Cursors
     * that match nothing are closed.
     */
    public boolean existsForNumber(String phoneNumber) {
        Cursor cursor = null;
        boolean retValue = false;

        String inputNumber = normalizeNumber(phoneNumber);
        Uri uri = BlockCallersContentProvider.BlockCallersContract.CONTENT_URI;
        cursor = MAMContentResolverManagement.query(resolver, uri, getProjection(),
                "phone_number=?", new String[] {inputNumber}, null);

        // A null cursor from the first query ends the lookup without the E.164 retry.
        if (cursor == null) {
            return retValue;
        }

        retValue = bindFromCursor(cursor);
        if (retValue) {
            return retValue;
        }
        cursor.close();

        // retry with the E.164 form of the number
        inputNumber = normalizeNumber(E164NumberUtils.normalizeNumber(inputNumber));

        cursor = MAMContentResolverManagement.query(resolver, uri, getProjection(),
                "phone_number=?", new String[] {inputNumber}, null);

        retValue = bindFromCursor(cursor);

        if (retValue) {
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return retValue;
    }

    /**
     * Takes over the given cursor, moves to its first row and binds it into the fields. Returns
     * true when the cursor has rows; exceptions are logged and give false.
     */
    private boolean bindFromCursor(Cursor cursor1) {
        boolean retValue = false;

        try {
            if (cursor1 != null && cursor1.getCount() > 0) {
                cursor = cursor1;
                cursor.moveToFirst();
                bindCurrent();
                retValue = true;
            }
        } catch (Exception ex) {
            SecureLog.warn(TAG, "bindFrom(2) - Exception: " + ex.getMessage());
        }

        return retValue;
    }
}
