/*
 * Holds a message, an int code and a retryable flag.
 */
package app.contacts.events;

public class ErrorInfo {
    public String message;
    public int code;
    public boolean retryable;
}
