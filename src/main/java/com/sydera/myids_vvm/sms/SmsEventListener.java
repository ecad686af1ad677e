package com.sydera.myids_vvm.sms;

/**
 * Takes an incoming VVM SMS: as text (onText) or as the PDUs of a data SMS (onPdus).
 */
public interface SmsEventListener {

    void onText(String message);

    void onPdus(Object[] pdus);
}
