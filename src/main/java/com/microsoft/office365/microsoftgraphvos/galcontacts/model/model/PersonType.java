package com.microsoft.office365.microsoftgraphvos.galcontacts.model.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Kind of a person in a /me/people result, e.g. class Person, subclass OrganizationUser.
 */
public class PersonType {

    @SerializedName("class")
    @Expose
    private String _class;
    @SerializedName("subclass")
    @Expose
    private String subclass;

    public String getSubclass() {
        return subclass;
    }

}
