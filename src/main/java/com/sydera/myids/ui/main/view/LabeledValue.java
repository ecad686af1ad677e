/*
 * Mutable holder pairing a text label with a long time and an int count; the constructor sets all
 * three, and each has a getter and a setter with no checks.
 */
package com.sydera.myids.ui.main.view;

public class LabeledValue {
    private long time;


    private String label;

    public LabeledValue(String label, long time, int count) {

        this.label = label;
        this.time = time;

        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
