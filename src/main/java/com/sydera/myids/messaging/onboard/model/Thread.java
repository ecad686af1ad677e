/*
 * Gson model for one thread in a thread-list or messages reply. Within this package the name
 * Thread refers to this class and not java.lang.Thread, so the response models here use it without
 * an import.
 */
package com.sydera.myids.messaging.onboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Thread {

    @SerializedName("id")
    @Expose
    private String threadId;
    /**
     * Members as a JSON array; parties_list is a separate single string, and either can be absent
     * independently.
     */
    @SerializedName("parties")
    @Expose
    private List<String> parties = null;
    @SerializedName("parties_list")
    @Expose
    private String partiesList;
    /**
     * A String here, while a message's seq is an Integer, so the two are not compared directly.
     */
    @SerializedName("seq")
    @Expose
    private String seq;
    /**
     * Each time field is kept as the server's raw string, and is null when its key is missing.
     */
    @SerializedName("t_created")
    @Expose
    private String createdTime;
    @SerializedName("t_joined")
    @Expose
    private String joinedTime;
    @SerializedName("t_last_msg")
    @Expose
    private String lastMessageTime;
    @SerializedName("t_read")
    @Expose
    private String readTime;
    /**
     * Messages embedded in the thread entry; null when the reply has no messages key.
     */
    @SerializedName("messages")
    @Expose
    private List<Message2> messages = null;

    public String getThreadId() {
        return threadId;
    }

    public List<Message2> getMessages() {
        return messages;
    }

    public List<String> getParties() {
        return parties;
    }

    public String getPartiesList() {
        return partiesList;
    }

    public String getSeq() {
        return seq;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getJoinedTime() {
        return joinedTime;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public String getReadTime() {
        return readTime;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setMessages(List<Message2> messages) {
        this.messages = messages;
    }

    public void setParties(List<String> parties) {
        this.parties = parties;
    }

    public void setPartiesList(String partiesList) {
        this.partiesList = partiesList;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setJoinedTime(String joinedTime) {
        this.joinedTime = joinedTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }
}
