/*
 * Keeps the per-line list of blocked numbers stored through BlockedContact, capped at LIMIT rows
 * per line. An instance carries the line id used by addNumbers and removeNumber, while
 * toggleNumber and the static count helpers take a line id directly. The two lookup methods
 * compare numbers with the device identities from DeviceUtil, not with stored rows.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.text.TextUtils;

import app.log.SecureLog;
import app.contact.BlockedContact;
import app.contact.Identity;

import java.util.Collection;
import java.util.Set;

public class BlockedNumbers {

    /**
     * Maximum number of blocked rows per line id, set to 1000 in the static block below.
     */
    private static int LIMIT;
    static {
        LIMIT = 1000;
    }

    Long lineId;

    public BlockedNumbers(long lineId) {
        this.lineId = lineId;
    }

    public static int countFor(long lineId) {
        BlockedContact bc = new BlockedContact();
        return bc.queryRowCount(lineId);
    }

    private String[] splitNumbers(String numbers) {

        // Both '|' and ',' separate entries. Trimming applies to the whole string, so each piece
        // keeps its own spaces: "1|2, 3" becomes "1", "2" and " 3".
        String replaced = numbers.replace("|", ",");
        String trimmed = replaced.trim();
        String[] strings = trimmed.split(",");
        return strings;
    }

    public static int getRemainingQuota(long lineId) {

        // Example: 250 stored rows give 1000 - 250 = 750, and 1003 rows give -3, which is clamped
        // to 0.
        int quota = LIMIT - countFor(lineId);
        if (quota <= 0) {
            quota = 0;
        }
        return quota;
    }

    public boolean isBlockedNumber(Context context, String phoneNumber) {

        Collection<Identity> identities = DeviceUtil.getIdentities(context);
        for ( Identity id : identities ) {

            // The parameter is reassigned on each pass, so later identities are compared with the
            // already stripped value. An empty identity collection gives false.
            phoneNumber = TypeUtils.stripNonDigits(phoneNumber);
            if (phoneNumber.trim().equalsIgnoreCase(id.getNumber().trim())) {
                return true;
            }
        }

        return false;
    }

    public boolean containsAnyBlocked(Context context, Set<String> numbers) {

        boolean found = false;

        Collection<Identity> identities = DeviceUtil.getIdentities(context);
        for ( Identity id : identities ) {

            for ( String n : numbers ) {

                // Each candidate is normalized by BlockedContact and then stripped. It is compared
                // with the trimmed identity number, and the first match ends both loops.
                String mblockid = BlockedContact.normalizeNumber(n);
                mblockid = TypeUtils.stripNonDigits(mblockid);

                String nnum = id.getNumber().trim();
                if (mblockid.trim().equalsIgnoreCase(nnum)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        return found;
    }

    public boolean toggleNumber(String number, long lineId) {

        boolean wasInserted = true;

        number = TypeUtils.stripNonDigits(number);

        BlockedContact bc = new BlockedContact(lineId);
        // Zero matches inserts the number and any match removes the existing row, so calling this
        // twice with the same number leaves no row.
        int existCount = bc.countMatches(number, lineId);

        SecureLog.error("Count", "..." + existCount);
        if (existCount == 0) {
            bc.setPhoneNumber(number);
            wasInserted = bc.insert();

        } else {
            // existsForNumber runs before fixupContact and deleteSelf, which act on the same
            // BlockedContact instance.
            bc.existsForNumber(number);
            bc.fixupContact();

            bc.deleteSelf();
            wasInserted = false;
        }

        return wasInserted;
    }

    public boolean addNumbers(String numbers) {

        // Empty input and the text "null" in any case are skipped. The method returns true in
        // every case, even when single toggles fail.
        if (!TextUtils.isEmpty(numbers) && !numbers.equalsIgnoreCase("null")) {

            String[] splitNumbers = splitNumbers(numbers);
            if (splitNumbers != null && splitNumbers.length > 0) {
                for (String number : splitNumbers) {
                    // Each piece is toggled, so a number that is already blocked gets removed. A
                    // number listed twice in the input is inserted and then removed again.
                    toggleNumber(number, this.lineId);
                }
            }
        }
        return true;
    }

    public boolean removeNumber(String number) {

        BlockedContact bc = new BlockedContact();
        // Unlike toggleNumber, the number is passed as given, without stripping. When a match
        // exists, the row id read after existsForNumber is deleted.
        int existCount = bc.countMatches(number, this.lineId);
        if (existCount > 0) {
            bc.existsForNumber(number);
            bc.deleteById(bc.getRowId());
        }
        return true;
    }
}
