/*
 * Stores a phone number in raw and display forms, each with a normalized copy from
 * E164NumberUtils.normalizeNumber that the setters keep in step.
 */
package app.contact;

import com.sydera.myids.util.E164NumberUtils;

public class NumberInfo {

    private String rawNumber;
    private String normalizedNumber;
    private String displayNumber;
    private String normalizedDisplayNumber;
    private long timestamp;

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getNormalizedDisplayNumber() {
        return normalizedDisplayNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getRawNumber() {
        return rawNumber;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * Sets only the normalized form; rawNumber is left as it was.
     */
    public void setNormalizedNumber(String number) {
        normalizedNumber = E164NumberUtils.normalizeNumber(number);;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
        normalizedDisplayNumber = E164NumberUtils.normalizeNumber(displayNumber);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * setRawNumber and setNormalizedNumber both write normalizedNumber, so the later call decides
     * its value.
     */
    public void setRawNumber(String rawNumber) {
        this.rawNumber = rawNumber;
        this.normalizedNumber = E164NumberUtils.normalizeNumber(rawNumber);
    }

    /**
     * Sets displayNumber without recomputing normalizedDisplayNumber, which keeps the value from
     * the last setDisplayNumber call.
     */
    public void setDisplayNumberUnformatted(String displayNumberUnformatted) {
        displayNumber = displayNumberUnformatted;
    }
}
