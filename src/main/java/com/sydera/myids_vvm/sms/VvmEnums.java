/*
 * Each constant carries the exact text used for it in the SMS. Key enums implement FieldKey and
 * value enums implement FieldValue. This lets EnumLookup.fromValue match a field's text against
 * getValue of every constant of a value enum, and lets VvmParseException name a field through
 * getKey.
 */
package com.sydera.myids_vvm.sms;

/**
 * Field keys and values of the OMTP visual voicemail SMS: the STATUS message that provisions the
 * client (//VVM:STATUS:key=value;...) and the SYNC message that tells it of mailbox changes
 * (//VVM:SYNC:key=value;...).
 */
public final class VvmEnums {

    private VvmEnums() {
    }

    /** A field name as it stands in the SMS text. */
    public interface FieldKey {
        String getKey();
    }

    /** A field value as it stands in the SMS text. */
    public interface FieldValue {
        String getValue();
    }

    /**
     * Keys of the STATUS message; in "st=R;rc=0" the keys st and rc are PROVISIONING_STATUS and
     * RETURN_CODE.
     */
    public enum StatusField implements FieldKey {
        PROVISIONING_STATUS("st"),
        RETURN_CODE("rc"),
        SUBSCRIPTION_URL("rs"),
        SERVER_ADDRESS("srv"),
        TUI_ACCESS_NUMBER("tui"),
        CLIENT_SMS_DESTINATION_NUMBER("dn"),
        IMAP_PORT("ipt"),
        IMAP_USER_NAME("u"),
        IMAP_PASSWORD("pw"),
        SMTP_PORT("spt"),
        SMTP_USER_NAME("smtp_u"),
        SMTP_PASSWORD("smtp_pw"),
        RESET_GREETINGS_ON_ACTIVATION("rg");

        private final String key;

        StatusField(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /**
     * Keys of the SYNC message, e.g. ev and id in "ev=NM;id=3".
     */
    public enum SyncField implements FieldKey {
        SYNC_TRIGGER_EVENT("ev"),
        MESSAGE_UID("id"),
        MESSAGE_LENGTH("l"),
        NUM_MESSAGE_COUNT("c"),
        CONTENT_TYPE("t"),
        SENDER("s"),
        TIME("dt");

        private final String key;

        SyncField(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /**
     * Matching is exact and case-sensitive: fromValue("R", ProvisioningStatus.class) gives
     * SUBSCRIBER_READY, while "r" or "X" makes fromValue throw IllegalArgumentException.
     */
    public enum ProvisioningStatus implements FieldValue {
        SUBSCRIBER_NEW("N"),
        SUBSCRIBER_READY("R"),
        SUBSCRIBER_PROVISIONED("P"),
        SUBSCRIBER_UNKNOWN("U"),
        SUBSCRIBER_BLOCKED("B");

        private final String value;

        ProvisioningStatus(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Codes are compared as strings, so "00" or " 0" matches no constant although it reads as
     * zero.
     */
    public enum StatusReturnCode implements FieldValue {
        SUCCESS("0"),
        SYSTEM_ERROR("1"),
        SUBSCRIBER_ERROR("2"),
        MAILBOX_UNKNOWN("3"),
        VVM_NOT_ACTIVATED("4"),
        VVM_NOT_PROVISIONED("5"),
        VVM_CLIENT_UNKNOWN("6"),
        VVM_MAILBOX_NOT_INITIALIZED("7");

        private final String value;

        StatusReturnCode(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Only "1" and "0" have a constant; any other text has none.
     */
    public enum ResetGreetingOnActivation implements FieldValue {
        RESET("1"),
        KEEP("0");

        private final String value;

        ResetGreetingOnActivation(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * fromValue("MBU", SyncTriggerEvent.class) returns MAILBOX_UPDATE.
     */
    public enum SyncTriggerEvent implements FieldValue {
        NEW_MESSAGE("NM"),
        MAILBOX_UPDATE("MBU"),
        GREETINGS_UPDATE("GU");

        private final String value;

        SyncTriggerEvent(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Single-letter codes; VIDEO is "o", not "v", which belongs to VOICE.
     */
    public enum ContentType implements FieldValue {
        VOICE("v"),
        VIDEO("o"),
        FAX("f"),
        INFOTAINMENT("i"),
        ECC("e");

        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
