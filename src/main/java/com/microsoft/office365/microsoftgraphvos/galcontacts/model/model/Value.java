package com.microsoft.office365.microsoftgraphvos.galcontacts.model.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One person of a GET /me/people result.
 */
public class Value {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("givenName")
    @Expose
    private String givenName;
    @SerializedName("surname")
    @Expose
    private String surname;
    @SerializedName("companyName")
    @Expose
    private String companyName;
    @SerializedName("scoredEmailAddresses")
    @Expose
    private List<ScoredEmailAddress> scoredEmailAddresses;
    @SerializedName("phones")
    @Expose
    private List<Phone> phones;
    @SerializedName("personType")
    @Expose
    private PersonType personType;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getCompanyName() {
        return companyName;
    }

    public List<ScoredEmailAddress> getScoredEmailAddresses() {
        return scoredEmailAddresses;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public PersonType getPersonType() {
        return personType;
    }

}
