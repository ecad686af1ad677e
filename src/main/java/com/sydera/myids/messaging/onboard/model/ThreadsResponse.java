/*
 * Gson model for the reply to a thread-list request. The handler saves the list size as the thread
 * count; an empty list counts as success, while a null list does not.
 */
package com.sydera.myids.messaging.onboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThreadsResponse {

    /**
     * Boxed, so it is null when the reply has no return key.
     */
    @SerializedName("return")
    @Expose
    private Integer returnCode;
    @SerializedName("desc")
    @Expose
    private String description;
    @SerializedName("threads")
    @Expose
    private List<Thread> threads = null;

    public String getDescription() {
        return description;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public List<Thread> getThreads() {
        return threads;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReturnCode(Integer returnCode) {
        this.returnCode = returnCode;
    }

    public void setThreads(List<Thread> threads) {
        this.threads = threads;
    }
}
