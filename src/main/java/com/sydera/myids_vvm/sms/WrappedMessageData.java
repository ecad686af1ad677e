/*
 * Wraps the key-value pairs of a parsed SMS and turns one field's text into a string, integer,
 * enum constant or epoch milliseconds on request. Each getter looks the key up by field.getKey()
 * and returns null when it is absent; the converting getters wrap failures in VvmParseException
 * carrying the field and value.
 */
package com.sydera.myids_vvm.sms;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class WrappedMessageData {
    private final Map<String, String> mFields;
    private final DateFormat mDateFormat;

    WrappedMessageData(Map<String, String> fields, DateFormat dateformat) {
        // Copies the map, so later changes to the caller's map do not reach this object.
        this.mFields = new HashMap<>(fields);
        this.mDateFormat = dateformat;
    }

    <T extends Enum<T> & VvmEnums.FieldValue> T getEnumValue(VvmEnums.FieldKey field, Class<T> enumClass) throws VvmParseException {
        String value = this.mFields.get(field.getKey());
        T result = null;
        if (value != null) {
            try {
                Log.d("WrappedMessage", "Check value..." + value);
                result = EnumLookup.fromValue(value, enumClass);
            } catch (IllegalArgumentException e) {
                throw new VvmParseException(field, value, enumClass);
            }
        }
        return result;
    }

    String getString(VvmEnums.FieldKey field, Class clss) throws VvmParseException {
        String value = this.mFields.get(field.getKey());
        if (value == null) {
            return null;
        }
        return value;
    }

    Integer getInteger(VvmEnums.FieldKey field) throws VvmParseException {
        String value = this.mFields.get(field.getKey());
        if (value == null) {
            return null;
        }
        try {
            // Integer.decode accepts a sign and hex or octal prefixes: "0x1F" and "#1F" give 31
            // and "010" gives 8; out-of-range text such as 2147483648 throws too.
            return Integer.decode(value);
        } catch (RuntimeException e) {
            throw new VvmParseException(field, value, e);
        }
    }

    String getRawValue(VvmEnums.FieldKey field) {
        return this.mFields.get(field.getKey());
    }

    Long getDateMillis(VvmEnums.FieldKey field) throws VvmParseException {
        String value = this.mFields.get(field.getKey());
        if (value == null) {
            return null;
        }
        try {
            // Uses the DateFormat passed to the constructor; DateFormat.parse may stop before the
            // end of the text, so trailing characters after a valid date are ignored.
            Date parsed = this.mDateFormat.parse(value);
            return Long.valueOf(parsed.getTime());
        } catch (ParseException e) {
            throw new VvmParseException(field, value, e);
        }
    }

    @Override
    public String toString() {
        return "WrappedMessageData [mFields=" + this.mFields + "]";
    }
}
