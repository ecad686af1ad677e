package com.sydera.myids_vvm.sms;

import android.telephony.SmsMessage;

import java.nio.charset.StandardCharsets;

/**
 * Reads the text of an OMTP SMS from one PDU. A data SMS carries the text as 8-bit user data
 * (decodeIfVvm); a text SMS carries it in the GSM alphabet (decodeFromPdu). Each gives "" when
 * the PDU holds no such text.
 */
final class VvmMessageDecoder {

    private static final String VVM_PREFIX = "//VVM";

    private VvmMessageDecoder() {
    }

    /** The user data read as 8-bit text, when it is a VVM message; else "". */
    static String decodeIfVvm(byte[] pdu) {
        SmsMessage message = createFromPdu(pdu);
        if (message == null || message.getUserData() == null) {
            return "";
        }
        String text = new String(message.getUserData(), StandardCharsets.UTF_8);
        return text.contains(VVM_PREFIX) ? text : "";
    }

    /** The message body in the PDU's own alphabet; "" when it cannot be read. */
    static String decodeFromPdu(byte[] pdu) {
        SmsMessage message = createFromPdu(pdu);
        if (message == null || message.getMessageBody() == null) {
            return "";
        }
        return message.getMessageBody();
    }

    private static SmsMessage createFromPdu(byte[] pdu) {
        try {
            return SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
