package com.sydera.myids_vvm.sms;

/**
 * Hex text of a byte array, for the SMS logs.
 */
final class BytesToHex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private BytesToHex() {
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
