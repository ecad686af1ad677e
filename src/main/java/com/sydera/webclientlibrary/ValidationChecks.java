/*
 * Declares two integer checks for implementers: a code test and a range test.
 */
package com.sydera.webclientlibrary;

public interface ValidationChecks
{

    boolean isValidCode(int code);

    boolean isValidRange(int string, int valid);
}
