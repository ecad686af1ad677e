package com.microsoft.office365.microsoftgraphvos.galcontacts.model.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An email address of a person in a /me/people result, with its relevance score.
 */
public class ScoredEmailAddress {

    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("relevanceScore")
    @Expose
    private Double relevanceScore;

    public String getAddress() {
        return address;
    }

}
