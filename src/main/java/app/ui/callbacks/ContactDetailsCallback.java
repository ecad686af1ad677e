/*
 * Delivers a contact's details as separate strings, together with a permission flag.
 */
package app.ui.callbacks;

public interface ContactDetailsCallback {

    public void onDetailsLoaded(boolean hasPermission, String name, String number,
                                String email, String company, String icon,
                                String status);

}
