package com.microsoft.office365.microsoftgraphvos.peronalcontacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.microsoft.office365.microsoftgraphvos.model.BusinessAddress;
import com.microsoft.office365.microsoftgraphvos.model.EmailAddress;
import com.microsoft.office365.microsoftgraphvos.model.HomeAddress;
import java.util.List;

/**
 * One contact of a GET /me/contacts page.
 */
public class Value {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("createdDateTime")
    @Expose
    private String createdDateTime;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("givenName")
    @Expose
    private String givenName;
    @SerializedName("middleName")
    @Expose
    private String middleName;
    @SerializedName("surname")
    @Expose
    private String surname;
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

    public String getId() {
        return id;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getSurname() {
        return surname;
    }

    public String getCompanyName() {
        return companyName;
    }

    public List<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public List<String> getHomePhones() {
        return homePhones;
    }

    public List<String> getBusinessPhones() {
        return businessPhones;
    }

    public HomeAddress getHomeAddress() {
        return homeAddress;
    }

    public BusinessAddress getBusinessAddress() {
        return businessAddress;
    }

}
