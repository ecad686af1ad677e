package com.sydera.myids.messaging.attachment;

public class MessageItem {
    public long messageId;
    public long timestamp;
    public String filePath;
    public String text;
    public String mimeType;
    public String caption;
    public boolean downloaded;
    public long threadId;
    /** Server id of the attachment, sent as mms_id to fetch it. */
    public String mmsId;
    public String remoteNumber;
    public boolean isOutgoing;
    /** The server's return code of the last download attempt. */
    public String returnCode;

    /**
     * Two items are equal when their class and timestamp match. Id, path and text are not
     * compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MessageItem other = (MessageItem) obj;
        if (this.timestamp != other.timestamp) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
