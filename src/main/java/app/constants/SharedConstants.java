/*
 * Shared constant values: a platform prefix, numeric codes, a message id key and a row id column
 * name. It also holds one mutable static flag, enabled, with no synchronization.
 */
package app.constants;

public class SharedConstants {
    public static final String ANDROID_PREFIX = "android";
    public static final int MODE_THREE = 3;
    public static final int CODE_ZERO = 0;
    public static final int CODE_TWO = 2;
    public static final int CODE_FIVE = 5;
    public static final int CODE_SIX = 6;
    public static final String MESSAGE_ID_KEY = "messageId";
    public static boolean enabled;
    public static final String ID_COLUMN = "_id";
}
