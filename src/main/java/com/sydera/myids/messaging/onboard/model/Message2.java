/*
 * Gson model for one message in a server reply. SerializedName maps each field to its JSON key,
 * and @Expose matters only when Gson is built to exclude fields without it; a plain new Gson()
 * reads every field.
 */
package com.sydera.myids.messaging.onboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message2 {

    /**
     * Kept as the server's string; nothing here parses it into a time.
     */
    @SerializedName("ts")
    @Expose
    private String timestamp;
    @SerializedName("id")
    @Expose
    private String messageId;
    @SerializedName("from")
    @Expose
    private String sender;
    @SerializedName("body")
    @Expose
    private String body;
    /**
     * Boxed, so seq and seq_a are null when the key is absent, unlike the String seq used by the
     * thread model.
     */
    @SerializedName("seq")
    @Expose
    private Integer seq;
    @SerializedName("seq_a")
    @Expose
    private Integer seqA;
    /**
     * The implicit no-arg constructor lets Gson run this initializer, so the type stays 0 when
     * stype is absent.
     */
    @SerializedName("stype")
    @Expose
    private Integer messageType = 0;
    /**
     * Both multimedia fields are null for plain text messages that lack these keys.
     */
    @SerializedName("multimedia_id")
    @Expose
    private String multimediaId;
    @SerializedName("multimedia_content_type")
    @Expose
    private String multimediaContentType;

    public String getBody() {
        return body;
    }

    public String getSender() {
        return sender;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMultimediaContentType() {
        return multimediaContentType;
    }

    public String getMultimediaId() {
        return multimediaId;
    }

    public Integer getSeq() {
        return seq;
    }

    public Integer getSeqA() {
        return seqA;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMultimediaContentType(String multimediaContentType) {
        this.multimediaContentType = multimediaContentType;
    }

    public void setMultimediaId(String multimediaId) {
        this.multimediaId = multimediaId;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setSeqA(Integer seqA) {
        this.seqA = seqA;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
