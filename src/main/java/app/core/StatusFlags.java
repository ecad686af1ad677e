/*
 * Bit flags where MODE_SYNC combines read and write: 1 | 2 = 3.
 */
package app.core;

public class StatusFlags {

    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;
    public static final int MODE_SYNC = MODE_READ | MODE_WRITE;

}
