package com.sydera.myids_vvm.sms;

/**
 * Finds the constant of an OMTP value enum by the text that stands for it in the SMS.
 */
final class EnumLookup {

    private EnumLookup() {
    }

    /** @throws IllegalArgumentException when no constant has this value */
    static <T extends Enum<T> & VvmEnums.FieldValue> T fromValue(String value, Class<T> enumClass) {
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.getValue().equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No " + enumClass.getSimpleName() + " for value " + value);
    }
}
