/*
 * Server reply that adds a "thread_id" string to the same "return" and "desc" pair ApiResponse
 * carries, all filled by Gson.
 */
package com.sydera.myids.messaging.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThreadResponse {

    /**
     * Boxed Integer, unlike ApiResponse's int, so it stays null when the JSON omits "return";
     * unboxing that null throws NullPointerException.
     */
    @SerializedName("return")

    @Expose
    private Integer returnCode;


    @SerializedName("desc")

    @Expose
    private String description;


    @SerializedName("thread_id")

    @Expose
    private String threadId;

    public String getDescription() {
        return description;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReturnCode(Integer returnCode) {
        this.returnCode = returnCode;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
