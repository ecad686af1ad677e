/*
 * Checks an OEM code and serial number against last-validated and expiration times; getError
 * returns a String for the failure.
 */
package app.ui.callbacks;

public interface ValidationCallback {
        String getError();
        boolean validate(String oemCode, String serialNumber, long lastValidated, long expirationDate);
    }
