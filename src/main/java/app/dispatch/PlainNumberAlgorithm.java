/*
 * Builds a NumberInfo like NumberAlgorithm does, but keeps the unformatted display number exactly
 * as passed, with no plus added.
 */
package app.dispatch;

import app.contact.NumberInfo;
import app.ui.callbacks.SessionFactory;

public class PlainNumberAlgorithm implements SessionFactory {

    public PlainNumberAlgorithm() {
    }

    @Override
    public NumberInfo openSession(String number, long timestamp, boolean isVm) {
        NumberInfo info = new NumberInfo();
        info.setRawNumber(number);
        info.setDisplayNumber(info.getNormalizedNumber());
        info.setDisplayNumberUnformatted(number);
        return info;
    }

}
