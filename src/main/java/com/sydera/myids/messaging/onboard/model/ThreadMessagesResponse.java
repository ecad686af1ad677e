/*
 * Gson model for the reply to a messages request. ReOnBoardSyncHandler checks only that
 * getMessages is non-empty and passes the whole object to MessageHelper.syncMessages.
 */
package com.sydera.myids.messaging.onboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThreadMessagesResponse {

    /**
     * Boxed, so it is null when the reply has no return key.
     */
    @SerializedName("return")
    @Expose
    private Integer returnCode;
    @SerializedName("desc")
    @Expose
    private String description;
    /**
     * The package's own Thread model, which carries the thread metadata.
     */
    @SerializedName("thread")
    @Expose
    private Thread thread;
    /**
     * Null when the key is absent; the handler treats null and empty alike and stops the chain.
     */
    @SerializedName("messages")
    @Expose
    private List<Message2> messages = null;

    public String getDescription() {
        return description;
    }

    public List<Message2> getMessages() {
        return messages;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public Thread getThread() {
        return thread;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMessages(List<Message2> messages) {
        this.messages = messages;
    }

    public void setReturnCode(Integer returnCode) {
        this.returnCode = returnCode;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
