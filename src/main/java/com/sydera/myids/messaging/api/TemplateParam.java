/*
 * One key/value string pair, read by Gson from the "key" and "value" JSON fields; WhatsappConfig
 * keeps a list of these under "template".
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TemplateParam {
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("value")
    @Expose
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
