/*
 * Represents one stored recipient of an identity and can travel between components as a
 * Parcelable. When built from a number and an identity id, it normalises the number, keeps the
 * formatted form as the E.164 field, and searches MMLRecipientContacts for a row of that identity
 * whose digits match; a match is copied in, row id included. Most setters also add their column to
 * the inherited validColumns set, and canUpdate checks that set before filling values. canDelete
 * refreshes names and picture through ContactsUtil and then fills values with every column.
 */
package com.sydera.myids.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.sync.TimestampStore;
import com.sydera.myids.messaging.provider.RecipientContentProvider;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.ConferenceDialHelper;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;

import app.log.SecureLog;
import app.contact.GenericContact;

public class RecipientContact extends TimestampStore implements Parcelable
{
    private final String logTag = "RecipientContact";
    private long identityId;
    private long contactId;
    /**
     * setPhoneNumber marks no column, and canUpdate never writes phone_number or
     * e164_phone_number; of the methods here, only canDelete puts both numbers into values.
     */
    private String phoneNumber;
    private String e164PhoneNumber;
    private String displayName;
    private String firstName;
    private String lastName;
    private String profilePic;
    private String contactType;
    private String lastSeen;
    private String onlineStatus;
    /**
     * Neither stored in values nor written to the parcel, and setFlagged marks no column, so this
     * flag lives only in this object.
     */
    private boolean flagged;

    /**
     * Sets the recipient contacts URI and the table name MMLRecipientContacts. The Uri constructor
     * below sets no table name here.
     */
    public RecipientContact()
    {
        super(RecipientContentProvider.RecipientUris.recipientContactsUri);
        tableName = "MMLRecipientContacts";
    }

    public RecipientContact(Uri uri)
    {
        super(uri);
    }

    /**
     * Calls this() first so the URI and table name are set, then reads the values in exactly
     * writeToParcel's order: row id, two ids, nine strings and two timestamps. Apart from the row
     * id and timestamps, the fields are assigned directly, so they add nothing to validColumns.
     */
    public RecipientContact(Parcel parcel)
    {
        this();
        setRowId(parcel.readLong());
        identityId = parcel.readLong();
        contactId = parcel.readLong();
        phoneNumber = parcel.readString();
        e164PhoneNumber = parcel.readString();
        displayName = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        profilePic = parcel.readString();
        contactType = parcel.readString();
        lastSeen = parcel.readString();
        onlineStatus = parcel.readString();
        setCreatedOn(parcel.readLong());
        setUpdatedOn(parcel.readLong());
    }

    /**
     * The identity id must be set before the number, because the lookup in setNumberAndPredict
     * filters on getIdentityId(); in the reverse order, the query would search with 0.
     */
    public RecipientContact(String phoneNumber,long identityId)
    {
        super(RecipientContentProvider.RecipientUris.recipientContactsUri);
        tableName = "MMLRecipientContacts";
        setIdentityId(identityId);
        setNumberAndPredict(phoneNumber);
    }

    // Looks for a stored recipient whose number matches and, if found, loads that row into this object.
    private void predictExistingContact(String pPhoneNumber)
    {
        Cursor resultCursor = null;
        // A null number skips the lookup, and only the final log runs.
        if (pPhoneNumber != null)
        {
            SecureLog.infoStrict(logTag, "setE164_phone_number " + pPhoneNumber);
            // When ConferenceDialHelper reports no separator, the number is cut to plus and
            // digits, stored as phoneNumber, and then searched without its plus. With a separator,
            // the text is stored and searched as given.
            if (!ConferenceDialHelper.getInstance().containsSeparator(pPhoneNumber))
            {
                pPhoneNumber = PhoneUtil.keepPlusAndDigits(pPhoneNumber);
                setPhoneNumber(pPhoneNumber);
                pPhoneNumber = stripLeadingPlus(pPhoneNumber);
            } else
            {
                setPhoneNumber(pPhoneNumber);
            }
            try
            {
                // Both patterns begin with a wildcard, so LIKE matches stored numbers that end in
                // either the stored form or the plus-less form; for example, "%15550102000" also
                // matches "+15550102000". The third argument restricts the search to this
                // identity.
                String str[] = {
                    (new StringBuilder()).append("%").append(getPhoneNumber()).toString(), (new StringBuilder()).append("%").append(pPhoneNumber).toString(), String.valueOf(getIdentityId())
                };
                SecureLog.infoStrict(logTag, (new StringBuilder()).append("phone_number before prediction").append(getPhoneNumber()).append("...").append(getE164PhoneNumber()).toString());
                resultCursor = getDatabase(true).query("MMLRecipientContacts", null, "(phone_number like ? OR phone_number like ?) AND identity_id = ?", str, null, null, null);
                if (resultCursor != null)
                {
                    if (resultCursor.moveToFirst())
                    {
                        do
                        {
                            try
                            {
                                // A suffix match can also hit longer numbers that merely end in
                                // the same digits, so each candidate is compared again after both
                                // sides pass through PhoneUtil.digitsOnly. Only an exact match is
                                // copied in by applyCursorRow, and the loop then stops.
                                String phoneNumber = PhoneUtil.digitsOnly(resultCursor.getString(resultCursor.getColumnIndex("phone_number")));
                                if (!TextUtils.isEmpty(pPhoneNumber) && !TextUtils.isEmpty(phoneNumber))
                                {
                                    pPhoneNumber = PhoneUtil.digitsOnly(pPhoneNumber);
                                    if (pPhoneNumber.equalsIgnoreCase(phoneNumber))
                                    {
                                        SecureLog.infoStrict(logTag,"phone_number prediction success");
                                        applyCursorRow(resultCursor);
                                        break;
                                    }
                                    // A non-matching candidate resets the row id to 0, so unless a
                                    // later row matches, the object keeps 0 rather than an earlier
                                    // id. Candidates with an empty number skip both the comparison
                                    // and the reset.
                                    setRowId(0L);
                                }
                            }
                            catch (Exception e)
                            {
                                SecureLog.error(logTag,"phone_number prediction" + e.getMessage());
                            }
                        } while (resultCursor.moveToNext());
                    }
                    SecureLog.infoStrict(logTag ,"phone_number after prediction" + getPhoneNumber() + "..." + getE164PhoneNumber());
                }
            }
            catch (Exception exception)
            {
                SecureLog.error(logTag, "" + exception.getMessage());
            }
            finally
            {
                // Closed in finally, so the cursor is released even when the query or a row
                // throws.
                if (resultCursor != null)
                {
                    resultCursor.close();
                }
            }
        }
        SecureLog.infoStrict("predictForRecipientExistence", "" + getRowId());
    }

    /**
     * Looks up the contact by the current phoneNumber under the application's active identity, not
     * this record's identityId. When a contact is found, it overwrites the contact id and names,
     * with the picture taken from getSecondaryName and the display name from getNickname. When no
     * contact is found or an exception occurs, the fields are left unchanged.
     */
    private void refreshContactDetails()
    {
        try
        {
            GenericContact contactData = ContactsUtil.getContact(MyIDsApplication.getActiveIdentityId(), getPhoneNumber());
            if (contactData != null)
            {
                setContactId(contactData.getContactId());
                setProfilePic(contactData.getSecondaryName());
                setDisplayName(contactData.getNickname());
                setFirstName(contactData.getFirstName());
                setLastName(contactData.getLastName());
            }
        }
        catch (Exception ex)
        {
            SecureLog.error("RecipientContact",(new StringBuilder()).append("").append(ex.getMessage()).toString());
        }
    }

    public String getContactType()
    {
        return contactType;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getE164PhoneNumber()
    {
        return e164PhoneNumber;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public long getIdentityId()
    {
        return identityId;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getLastSeen()
    {
        return lastSeen;
    }

    public String getOnlineStatus()
    {
        return onlineStatus;
    }

    /**
     * Only when the text starts with a plus is every plus in it removed, and the result is always
     * trimmed: "+1555" gives "1555". A null argument throws at startsWith.
     */
    protected String stripLeadingPlus(String pPhoneNumber)
    {
        if (pPhoneNumber.startsWith("+"))
        {
            pPhoneNumber = pPhoneNumber.replace("+", "");
        }
        return pPhoneNumber.trim();
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getProfilePic()
    {
        return profilePic;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * This setter and every other one that adds to validColumns record a changed column, and
     * canUpdate fills values only when that set is non-empty.
     */
    public void setContactId(long contactId)
    {
        validColumns.add("contact_id");
        this.contactId = contactId;
    }

    public void setContactType(String pContactType)
    {
        validColumns.add("contact_type");
        contactType = pContactType;
    }

    public void setDisplayName(String displayName)
    {
        validColumns.add("display_name");
        this.displayName = displayName;
    }

    public void setE164PhoneNumber(String pE164PhoneNumber)
    {
        validColumns.add("e164_phone_number");
        e164PhoneNumber = pE164PhoneNumber;
    }

    public void setFlagged(boolean flag)
    {
        flagged = flag;
    }

    public void setFirstName(String fName)
    {
        validColumns.add("first_name");
        firstName = fName;
    }

    public void setIdentityId(long identityId)
    {
        validColumns.add("identity_id");
        this.identityId = identityId;
    }

    public void setLastName(String pLastName)
    {
        validColumns.add("last_name");
        lastName = pLastName;
    }

    public void setLastSeen(String pLastSeen)
    {
        validColumns.add("last_seen");
        lastSeen = pLastSeen;
    }

    /**
     * A plus is added first unless the text is "Private" in any case or already starts with one.
     * After E164NumberUtils.normalizeNumber, a plus is added again if still missing and the number
     * is not an emergency number. The formatted result becomes the E.164 field and is also what
     * predictExistingContact searches, so phoneNumber ends up derived from it. A null number
     * changes nothing.
     */
    public void setNumberAndPredict(String phoneNumber)
    {
        if (phoneNumber != null)
        {
            String e164PhoneNumber;
            SecureLog.infoStrict(logTag, "setNumberForPrediction set_phone_number " + phoneNumber);
            if (!phoneNumber.equalsIgnoreCase("Private") && !phoneNumber.startsWith("+"))
            {
                phoneNumber = E164NumberUtils.addPlus(phoneNumber);
            }
            phoneNumber = E164NumberUtils.normalizeNumber(phoneNumber);
            SecureLog.infoStrict(logTag," setNumberForPrediction internationalizeNumber " + phoneNumber);
            if (!phoneNumber.startsWith("+") && !PhoneUtil.isEmergencyNumber(phoneNumber))
            {
                phoneNumber = E164NumberUtils.addPlus(phoneNumber);
            }
            e164PhoneNumber = E164NumberUtils.formatNumber(phoneNumber);
            SecureLog.infoStrict(logTag,"setNumberForPrediction format " + e164PhoneNumber);
            setE164PhoneNumber(e164PhoneNumber);
            predictExistingContact(e164PhoneNumber);
        }
    }

    public void setOnlineStatus(String onlineStatus)
    {
        validColumns.add("online_status");
        this.onlineStatus = onlineStatus;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setProfilePic(String profilePic)
    {
        validColumns.add("profile_pic");
        this.profilePic = profilePic;
    }

    @Override
    protected boolean bindCurrent()
    {
        // The column created_on is stored through setCreatedOn. Because every setter here marks its
        // column, a bound record always counts as changed.
        setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
        setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic")));
        setContactType(cursor.getString(cursor.getColumnIndex("contact_type")));
        setLastSeen(cursor.getString(cursor.getColumnIndex("last_seen")));
        setOnlineStatus(cursor.getString(cursor.getColumnIndex("online_status")));
        setE164PhoneNumber(cursor.getString(cursor.getColumnIndex("e164_phone_number")));
        setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        setUpdatedOn(cursor.getLong(cursor.getColumnIndex("updated_on")));
        return true;
    }

    /**
     * Stamps updatedOn and refreshes the contact details first, so both changes reach values. It
     * then replaces values with all thirteen columns, including created_on and both numbers, which
     * canUpdate leaves out. It always returns true and does not consult validColumns.
     */
    @Override
    protected boolean canDelete()
    {
        setUpdatedOn(now());
        refreshContactDetails();
        values = new ContentValues();
        values.put("identity_id", Long.valueOf(getIdentityId()));
        values.put("e164_phone_number", getE164PhoneNumber());
        values.put("phone_number", getPhoneNumber());
        values.put("contact_id", Long.valueOf(getContactId()));
        values.put("display_name", getDisplayName());
        values.put("first_name", getFirstName());
        values.put("last_name", getLastName());
        values.put("profile_pic", getProfilePic());
        values.put("contact_type", getContactType());
        values.put("last_seen", getLastSeen());
        values.put("online_status", getOnlineStatus());
        values.put("created_on", Long.valueOf(getCreatedOn()));
        values.put("updated_on", Long.valueOf(getUpdatedOn()));
        return true;
    }

    /**
     * Returns false and leaves values alone when no setter has marked a column. Otherwise it
     * stamps updatedOn and rebuilds values with nine fields plus updated_on, leaving out
     * created_on and both phone numbers.
     */
    @Override
    protected boolean canUpdate()
    {
        boolean flag = false;
        if (validColumns.size() != 0)
        {
            setUpdatedOn(now());
            values = new ContentValues();
            putLong("identity_id", getIdentityId());
            putLong("contact_id", getContactId());
            putString("display_name", getDisplayName());
            putString("first_name", getFirstName());
            putString("last_name", getLastName());
            putString("profile_pic", getProfilePic());
            putString("contact_type", getContactType());
            putString("last_seen", getLastSeen());
            putString("online_status", getOnlineStatus());
            putLong("updated_on", getUpdatedOn());
            flag = true;
        }
        return flag;
    }

    /**
     * No file descriptors are written, so the answer is 0.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The first long is getRowId(), and the Parcel constructor reads it back through
        // setRowId. Both sides must keep this order.
        parcel.writeLong(getRowId());
        // flagged is not written, so a copy rebuilt through CREATOR has flagged false.
        parcel.writeLong(identityId);
        parcel.writeLong(contactId);
        parcel.writeString(phoneNumber);
        parcel.writeString(e164PhoneNumber);
        parcel.writeString(displayName);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(profilePic);
        parcel.writeString(contactType);
        parcel.writeString(lastSeen);
        parcel.writeString(onlineStatus);
        parcel.writeLong(getCreatedOn());
        parcel.writeLong(getUpdatedOn());
    }

    /**
     * Copies the matched row's id, identity, timestamps and descriptive fields, but neither
     * number, so both numbers stay the ones this object normalised. Each setter marks its column,
     * which makes canUpdate fill values afterwards. It always returns true.
     */
    protected boolean applyCursorRow(Cursor cursor)
    {
        setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        setUpdatedOn(cursor.getLong(cursor.getColumnIndex("updated_on")));
        setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
        setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        setProfilePic(cursor.getString(cursor.getColumnIndex("profile_pic")));
        setContactType(cursor.getString(cursor.getColumnIndex("contact_type")));
        setLastSeen(cursor.getString(cursor.getColumnIndex("last_seen")));
        setOnlineStatus(cursor.getString(cursor.getColumnIndex("online_status")));
        return true;
    }

    /**
     * createFromParcel goes through the Parcel constructor, which sets the URI and table name via
     * this().
     */
    public static final android.os.Parcelable.Creator<RecipientContact> CREATOR = new android.os.Parcelable.Creator<RecipientContact>()
    {
        @Override
        public RecipientContact createFromParcel(Parcel source)
        {
            return new RecipientContact(source);
        }

        @Override
        public RecipientContact[] newArray(int size)
        {
            return new RecipientContact[size];
        }

    };


	public long getContactId() {
		return contactId;
	}

}
