/*
 * Carries a server reply's numeric code and description, which Gson fills from the JSON keys
 * "return" and "desc".
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    /**
     * The JSON key is a Java keyword, so the field needs a different name.
     */
    @SerializedName("return")

    @Expose
    private int returnCode;


    @SerializedName("desc")

    @Expose
    private String description;

    public String getDescription() {
        return description;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
