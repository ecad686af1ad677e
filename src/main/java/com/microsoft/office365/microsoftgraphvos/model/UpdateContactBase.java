package com.microsoft.office365.microsoftgraphvos.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Graph contact body sent by PATCH /me/contacts/{id}. Null fields are left out of the JSON.
 */
public class UpdateContactBase {

    @SerializedName("givenName")
    @Expose
    private String givenName;
    @SerializedName("surname")
    @Expose
    private String surname;
    @SerializedName("emailAddresses")
    @Expose
    private List<EmailAddress> emailAddresses;
    @SerializedName("mobilePhone")
    @Expose
    private String mobilePhone;
    @SerializedName("homePhones")
    @Expose
    private List<String> homePhones;
    @SerializedName("businessPhones")
    @Expose
    private List<String> businessPhones;
    @SerializedName("businessAddress")
    @Expose
    private BusinessAddress businessAddress;

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setEmailAddresses(List<EmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setHomePhones(List<String> homePhones) {
        this.homePhones = homePhones;
    }

    public void setBusinessPhones(List<String> businessPhones) {
        this.businessPhones = businessPhones;
    }

    public void setBusinessAddress(BusinessAddress businessAddress) {
        this.businessAddress = businessAddress;
    }

}
