/*
 * Describes a WhatsApp business setup as Gson reads it: the business number, the display name, and
 * a list of TemplateParam key/value pairs under "template".
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhatsappConfig {

    @SerializedName("whatsapp_business_number")
    @Expose
    private String businessNumber;
    @SerializedName("whatsapp_display_name")
    @Expose
    private String displayName;
    /**
     * Starts null and stays null when the reply has no "template" key, so callers must check
     * before iterating.
     */
    @SerializedName("template")
    @Expose
    private List<TemplateParam> templates = null;

    public List<TemplateParam> getTemplates() {
        return templates;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setTemplates(List<TemplateParam> templates) {
        this.templates = templates;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
