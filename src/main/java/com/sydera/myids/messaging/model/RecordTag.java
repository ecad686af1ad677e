/*
 * A plain holder for a tag with an id, label, state and kind, each stored and read through its own
 * accessor. It does nothing beyond storing these values, which start at zero or null.
 */
package com.sydera.myids.messaging.model;

public class RecordTag {

    private long id;
    private String label;
    private int state;
    private int kind;

    public RecordTag() {

    }

    public int getState() {
        return state;
    }

    public String getLabel() {
        return label;
    }

    public long getId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

}
