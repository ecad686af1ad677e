package com.microsoft.office365.microsoftgraphvos.galcontacts.model.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A GET /me/people result: the people found under "value".
 */
public class GALContactList {

    @SerializedName("value")
    @Expose
    private List<Value> value;

    public List<Value> getValue() {
        return value;
    }

}
