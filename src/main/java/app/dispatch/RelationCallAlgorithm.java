/*
 * Builds the NumberInfo for a call. When a relationship number is stored for the normalized
 * number, it replaces the display number. When the dialed number is the identity's own number, the
 * display number is then rewritten toward the voicemail access number. openSession drives both
 * steps, and resolveRelation holds the access-number rule. Each lookup object is opened and closed
 * within the one call.
 */
package app.dispatch;

import android.text.TextUtils;

import com.sydera.myids.util.E164NumberUtils;

import app.contact.Identity;
import app.contact.NumberInfo;
import app.contact.RelationshipRecord;
import app.log.SecureLog;
import app.ui.callbacks.SessionFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationCallAlgorithm implements SessionFactory {
    private static final String TAG = "RelationCallAlgorithm";

    /**
     * Returns number when there is no access number, and returns the access number unchanged
     * unless it ends in more than five zeros. With such a run, the zeros are replaced by the tail
     * of number: access number 4400000000 and number 123456789 give 44 plus 23456789, that is
     * 4423456789. A shorter number fills only the last zeros, so 123 gives 4400000123. An access
     * number made only of zeros returns number itself.
     */
    private String resolveRelation(Identity contact, String number) {
        String accessNumber = contact.getMyidVmAccessNumber();
        if (!TextUtils.isEmpty(accessNumber)) {
            Matcher match = Pattern.compile("0+$").matcher(accessNumber);
            if (match.find()) {
                int length = match.group().length();
                if (length > 5) {
                    if (accessNumber.length() == length) {
                        return number;
                    } else {
                        int subLen = Math.min(length, number.length());
                        number = accessNumber.substring(0, accessNumber.length() - subLen) + number.substring(number.length() - subLen, number.length());
                        return number;
                    }
                }
            }
            return accessNumber;
        }
        return number;
    }

    @Override
    public NumberInfo openSession(String number, long timestamp, boolean isVm) {
        NumberInfo info = new NumberInfo();
        info.setRawNumber(number);
        RelationshipRecord relation = new RelationshipRecord();
        String relationNumber = relation.getRelationshipNumber(info.getNormalizedNumber(), timestamp, isVm);
        if (!TextUtils.isEmpty(relationNumber)) {
            info.setDisplayNumber(relationNumber);
            info.setDisplayNumberUnformatted(E164NumberUtils.addPlus(relationNumber));
        }
        relation.close();
        // timestamp is used as the identity id for loadById, matching its use in the relationship
        // lookup above.
        Identity contact = new Identity();
        contact.loadById(timestamp);
        SecureLog.infoRedacted(TAG, "condition() - Comparing number '" + number + "' to id number '" + contact.getNumber() + "'");
        if (TextUtils.equals(number, contact.getNumber())) {
            info.setDisplayNumber(resolveRelation(contact, info.getNormalizedDisplayNumber()));
            SecureLog.infoStrict(TAG, "condition() - Converted to '" + info.getNormalizedDisplayNumber() + "' for VM");
        }
        contact.close();
        return info;
    }

}
