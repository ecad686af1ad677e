/*
 * Pairs an int code with a detail string.
 */
package app.contacts.events;

public class ResultCode {
    public int code;
    public String detail;
}
