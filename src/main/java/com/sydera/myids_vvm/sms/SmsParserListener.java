package com.sydera.myids_vvm.sms;

/**
 * A parsed OMTP SMS (StatusMessage or SyncMessage), handed to the ResultHandler method for its kind.
 */
public interface SmsParserListener {

    void onSmsParsed(ResultHandler handler);

    /** Receives a parsed message: a STATUS message in onPartFailed, a SYNC message in onPartReceived. */
    interface ResultHandler {
        void onPartFailed(StatusMessage message);

        void onPartReceived(SyncMessage message);
    }
}
