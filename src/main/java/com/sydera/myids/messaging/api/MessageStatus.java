/*
 * Mutable holder for a message's send state: a sent flag, a long timestamp and an attempt count,
 * with no JSON mapping and no logic beyond getters and setters.
 */
package com.sydera.myids.messaging.api;

public class MessageStatus {

    private boolean sent;
    private long timestamp;
    private int attempts;

    public int getAttempts() {
        return attempts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSent() {
        return sent;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
