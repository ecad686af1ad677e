/*
 * Builds a NumberInfo from a dialed number: the raw number is set, the display number is taken
 * from its normalized form, and the unformatted display number is given a leading plus through
 * E164NumberUtils.
 */
package app.dispatch;

import com.sydera.myids.util.E164NumberUtils;

import app.contact.NumberInfo;
import app.ui.callbacks.SessionFactory;

public class NumberAlgorithm implements SessionFactory {

    public NumberAlgorithm() {
    }

    @Override
    public NumberInfo openSession(String number, long timestamp, boolean isVm) {
        NumberInfo info = new NumberInfo();
        info.setRawNumber(number);
        info.setDisplayNumber(info.getNormalizedNumber());
        info.setDisplayNumberUnformatted(E164NumberUtils.addPlus(number));
        return info;
    }

}
