/*
 * Decides whether to show the stored popup message through AlertUtil, using three saved settings:
 * the last acknowledgement date, an optional range date and a frequency. With no acknowledgement
 * date, the alert shows at once. Otherwise each date is parsed as yyyy-MM-dd and compared with the
 * current offset date. Parse failures are printed and end the check without an alert.
 */
package app.contact;

import android.content.Context;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpiryChecker {

public static final String PERIOD_DAY = "DAY";
public static final String PERIOD_WEEK = "WEEK";
public static final String PERIOD_MONTH = "MONTH";
public static final String PERIOD_YEAR = "YEAR";
public static final String DATE_FORMAT = "yyyy-MM-dd";
Context context;
/**
 * Settings are read once, when the checker is created.
 */
GlobalSettings store=MyIDsApplication.getMainConfig().getGlobalSettings();
public void checkExpiry(Context ntx) {
    try {
        // Stored first because reset() reads this field to show the alert.
        context = ntx;
        if (store.getPopupAckTime() == null) {
            reset();
            return;
        }


        Date expAckDt = new SimpleDateFormat(DATE_FORMAT).parse(store.getPopupAckTime());
        Date disableDt = null;
        // The range date is optional; when absent it stays null, so the before() test below is
        // skipped.
        if (store.getMsgPopupFreqRange() != null) {
            disableDt = new SimpleDateFormat(DATE_FORMAT).parse(store.getMsgPopupFreqRange());
        }
        boolean show = false;
        Date currDt = new SimpleDateFormat(DATE_FORMAT).parse(DateUtils2.getDatePlusOffset());

        // Except for DAY, the popup is shown only once the range date is today or has passed
        switch (store.getMsgPopupFreq()) {
            case PERIOD_DAY:
                // DAY ignores the range date: it shows once the current date differs from the
                // acknowledged one.
                if (!DateUtils2.isSameDate(currDt, expAckDt)) {
                    show = true;
                }
                break;
            case PERIOD_WEEK:
                // Example: acknowledged on a Monday with a range date of Friday; Friday or later
                // shows the alert, while Monday itself never does.
                if (!DateUtils2.isSameDate(currDt, expAckDt)
                        && (DateUtils2.isSameDate(currDt, disableDt) || disableDt != null && disableDt.before(currDt))) {
                    show = true;
                }
                break;
            case PERIOD_MONTH:
                if (!DateUtils2.isSameDate(currDt, expAckDt)
                        && (DateUtils2.isSameDate(currDt, disableDt) || disableDt != null && disableDt.before(currDt))) {
                    show = true;
                }
                break;
            case PERIOD_YEAR:
                if (!DateUtils2.isSameDate(currDt, expAckDt)
                        && (DateUtils2.isSameDate(currDt, disableDt) || disableDt != null && disableDt.before(currDt))) {
                    show = true;
                }
                break;
            // An unknown frequency shows nothing.
            default:
                break;
        }
        if (show) reset();
    } catch (Exception e) {
        e.printStackTrace();
    }
}
/**
 * Only shows the alert; it changes no stored setting.
 */
void reset() {
    AlertUtil.showThresholdAlert(store.getMsgPopupMessage(), context);
}
}
