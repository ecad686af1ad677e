package com.microsoft.office365.microsoftgraphvos.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Graph contact body: sent by POST /me/contacts, and the remote side of a personal contact merge. Null fields are left out of the JSON.
 */
public class CreateContactBase {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("givenName")
    @Expose
    private String givenName;
    @SerializedName("middleName")
    @Expose
    private String middleName;
    @SerializedName("surname")
    @Expose
    private String surname;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("companyName")
    @Expose
    private String companyName;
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
    @SerializedName("homeAddress")
    @Expose
    private HomeAddress homeAddress;
    @SerializedName("businessAddress")
    @Expose
    private BusinessAddress businessAddress;

    public void setId(String id) {
        this.id = id;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public List<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(List<EmailAddress> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public List<String> getHomePhones() {
        return homePhones;
    }

    public void setHomePhones(List<String> homePhones) {
        this.homePhones = homePhones;
    }

    public List<String> getBusinessPhones() {
        return businessPhones;
    }

    public void setBusinessPhones(List<String> businessPhones) {
        this.businessPhones = businessPhones;
    }

    public HomeAddress getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(HomeAddress homeAddress) {
        this.homeAddress = homeAddress;
    }

    public BusinessAddress getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(BusinessAddress businessAddress) {
        this.businessAddress = businessAddress;
    }

}
