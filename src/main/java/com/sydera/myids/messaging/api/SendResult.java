/*
 * Holds the outcome of a send request as Gson maps it from JSON: an integer "error_code" and the
 * "isTemplateMessage" flag.
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendResult {

    @SerializedName("error_code")

    @Expose
    private int errorCode;


    @SerializedName("isTemplateMessage")

    @Expose
    private boolean templateMessage;

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Uses a get prefix rather than is, so callers must use this name; Gson reads the field
     * itself.
     */
    public boolean getTemplateMessage() {
        return templateMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setTemplateMessage(boolean templateMessage) {
        this.templateMessage = templateMessage;
    }
}
