/*
 * Holds a named, coded integer range as plain public fields.
 */
package app.contact;

public class RangeItem {
    public String name;
    public String code;
    public int minValue;
    public int maxValue;
}
