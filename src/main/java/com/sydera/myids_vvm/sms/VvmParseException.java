package com.sydera.myids_vvm.sms;

/**
 * An OMTP SMS that cannot be read: unknown kind, a malformed field, or a missing required field.
 */
public class VvmParseException extends Exception {

    public VvmParseException(String message) {
        super(message);
    }

    /** A required field is missing. */
    public VvmParseException(VvmEnums.FieldKey field) {
        super("Missing field " + field.getKey());
    }

    /** The field's value is none of the enum's values. */
    public VvmParseException(VvmEnums.FieldKey field, String value, Class<?> enumClass) {
        super("Value " + value + " of field " + field.getKey() + " is no " + enumClass.getSimpleName());
    }

    /** The field's value cannot be read. */
    public VvmParseException(VvmEnums.FieldKey field, String value, Throwable cause) {
        super("Cannot read value " + value + " of field " + field.getKey(), cause);
    }
}
