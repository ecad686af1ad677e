package com.microsoft.office365.microsoftgraphvos.peronalcontacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A GET /me/contacts page: its contacts under "value".
 */
public class PersonalContactList {

    @SerializedName("value")
    @Expose
    private List<Value> value;

    public List<Value> getValue() {
        return value;
    }

}
