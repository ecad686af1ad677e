/*
 * Holds one serialized list entry (a position, a raw number string and the contact name and label
 * resolved for it) and fills in the name and label from the device contacts. fixContact tries up
 * to three lookups in order, each tried only if the last returned null. On a match, it stores the
 * contact's nickname and passes a digits-only form of the number to findContactName, which scans
 * that contact's phones for the matching label.
 */
package app.contact;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.util.ContactsUtil;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.ViewUtil;
import app.log.SecureLog;

import java.util.ArrayList;

public class ContactExtension {

    private static final String TAG = "ExtensionList";

    @Expose
    @SerializedName("position")
    private int position;

    /**
     * Serialized under the key "iteam", so changing that key would stop existing JSON from filling
     * this field.
     */
    @Expose
    @SerializedName("iteam")
    private String item;

    @Expose
    @SerializedName("contactname")
    private String contactName;

    @Expose
    @SerializedName("contactlabel")
    private String contactLabel;

    public ContactExtension(int position, String item, String contactName, String contactLabel) {
        this.position = position;
        this.item = item;
        this.contactName = contactName;
        this.contactLabel = contactLabel;
    }

    /**
     * Find the label of the contact's phone number that matches the given number.
     *
     * @param number  - Phone number string
     */
    private String findContactName(long id, String number) {
        String contactName = "";

        ArrayList<PhoneNumberEntry> list = ViewUtil.getContactPhones(MyIDsApplication.getContext(), id);
        if ((list != null) && (list.size() > 0) && (list.size() > 0)) {
            for (PhoneNumberEntry pn : list) {
                if (pn != null) {
                    String tmpPhone = normalizePhone(pn.getNumber());
                    if (!TextUtils.isEmpty(tmpPhone)) {
                        tmpPhone = tmpPhone.replace("-", "");
                        String label = pn.getLabel();// Label of the phone number.
                        if ((tmpPhone.contains(number)) || (number.contains(tmpPhone))) {
                            if (!TextUtils.isEmpty(label)) {
                                contactName = label;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return (contactName);
    } /* findContactName() */

    /**
     * Null stays null; otherwise whitespace, '+' and '-' are removed before the string goes
     * through TypeUtils.stripNonDigits.
     */
    public static String normalizePhone(String phone) {
        if (phone != null) {
            phone = phone.replaceAll("\\s+", "");
            phone = phone.replace("+", "");
            phone = phone.replace("-", "");
            phone = TypeUtils.stripNonDigits(phone);
        }
        return phone;
    } /* normalizePhone() */

    public void fixContact(long contactId) {
        GenericContact contact = null;
        try {
            // The item serves as both the number and the name lookup key.
            String contactNumber = getItem();
            String contactName = getItem();
            String normalizedNumber = E164NumberUtils.normalizeNumber(contactNumber);
            contact = CallRecord.findContact(contactId, normalizedNumber);
            if (contact == null) {
                // A '+' is prepended when absent, so "12345" becomes "+12345" for the second
                // lookup; the prefixed string is also what later feeds the label search.
                if( contactName != null && !contactName.contains("+")){
                    contactName ="+"+contactName;
                }
                contact = ContactsUtil.getContactFromNumber(contactName,
                        contactId);
                if (contact == null) {
                    // The country-code-stripped retry runs only when the raw item itself already
                    // held a '+'.
                    if (getItem().contains("+")) {
                        contact = ContactsUtil.getContactFromNumber(E164NumberUtils.stripCountryCode(normalizedNumber, false), contactId);
                    }
                }
            }

            // A contact id of 0 is treated as no match, so name and label stay unchanged.
            if (contact != null && contact.getContactId() != 0) {
                long id = contact.getContactId();
                setContactName(contact.getNickname());
                setContactLabel(findContactName(id, normalizePhone(contactName)));
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "contactFixup() - Exception : " + e.getMessage());
        } finally {
            // The contact is closed on every path, including after an exception.
            if (contact != null) {
                contact.close();
            }
        }
    } /* fixContact() */

    public String getContactLabel() {
        return contactLabel;
    }

    public String getContactName() {
        return contactName;
    }

    public String getItem() {
        return item;
    }

    /**
     * Boxes the int; setPosition unboxes, so passing null there throws NullPointerException.
     */
    public Integer getPosition() {
        return position;
    }

    public void setContactLabel(String label) {
        contactLabel = label;
    }

    public void setContactName(String name) {
        contactName = name;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
}
