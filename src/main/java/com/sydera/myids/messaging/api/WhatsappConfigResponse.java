/*
 * Outer JSON envelope whose single "whatsapp_config" object Gson turns into a WhatsappConfig; the
 * getter returns null when that key is absent.
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WhatsappConfigResponse {

    @SerializedName("whatsapp_config")
    @Expose
    private WhatsappConfig whatsappConfig;

    public WhatsappConfig getWhatsappConfig() {
        return whatsappConfig;
    }

    public void setWhatsappConfig(WhatsappConfig whatsappConfig) {
        this.whatsappConfig = whatsappConfig;
    }

}
