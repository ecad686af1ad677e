/*
 * Queues a background action that carries a value, a contact id and address fields to
 * BackProcessorService, then loads the matching Identity on the application thread pool when the
 * action runs. start packs everything into an Intent, registers one Put911AddressHandler for the
 * action if none is registered yet, and enqueues it. runAction reads the same extra keys back and
 * hands them to sendPut911Address. The key strings used in start and runAction must match exactly,
 * or the values read back come out null.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contact.Identity;
import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;

public class Put911AddressHandler extends BaseServiceAction {
    private static final String LOG_TAG = "Put911Address";

    /**
     * This one string is both the key for handler registration and the Intent action, so the two
     * stay tied together.
     */
    protected static final String ACTION_PUT911_ADDRESS = "com.sydera.myids.service.action.put911Address";
    protected static final String EXTRA_FIRST_NAME = "com.sydera.myids.service.extra.FIRST_NAME";
    protected static final String EXTRA_LAST_NAME = "com.sydera.myids.service.extra.LAST_NAME";
    protected static final String EXTRA_ADDRESS1 = "com.sydera.myids.service.extra.ADDRESS1";
    protected static final String EXTRA_ADDRESS2 = "com.sydera.myids.service.extra.ADDRESS2";
    protected static final String EXTRA_UNIT = "com.sydera.myids.service.extra.UNIT";
    protected static final String EXTRA_CITY = "com.sydera.myids.service.extra.CITY";
    protected static final String EXTRA_STATE = "com.sydera.myids.service.extra.STATE";
    protected static final String EXTRA_ZIP = "com.sydera.myids.service.extra.ZIP";

    /**
     * Returns at once because the identity lookup runs later on a pool thread, so callers get no
     * result or error back. The value argument given to start arrives here as deviceNumber.
     */
    private void sendPut911Address(final String deviceNumber, final long contactId, final String firstName, final String lastName, final String unit, final String address1, final String address2, final String city, final String state, final String zip) {
        MyIDsApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Identity identity = new Identity();
                try {
                    // The property Bundle is built only when loadById reports success. Otherwise
                    // control falls straight through to finally, for example when no contact loads
                    // for the default id of -1 from runAction.
                    if (identity.loadById(contactId)) {
                        Bundle properties = new Bundle();
                        properties.putString("device_number", deviceNumber);
                        properties.putString("sip_password", identity.getSipPassword());
                        properties.putString("sls_number", identity.getNumber());
                    }
                } catch (Exception exception) {
                    // A failure while loading or reading the identity is logged by its message
                    // only and is not rethrown, so it does not escape run.
                    SecureLog.error(LOG_TAG, "Put911Addressexception : " + exception.getMessage());
                } finally {
                    // Closes the identity whether loading succeeded, returned false or threw.
                    identity.close();
                }
            }
        });
    }

    public static void start(Context context, String value, long contactId, String firstName, String lastName, String unit, String address1, String address2, String city, String state, String zip) {
        Intent intent = new Intent(context, BackProcessorService.class);
        intent.setAction(ACTION_PUT911_ADDRESS);
        intent.putExtra("com.sydera.myids.service.extra.VALUE", value);
        intent.putExtra("com.sydera.myids.service.extra.ID", contactId);
        intent.putExtra(EXTRA_FIRST_NAME, firstName);
        intent.putExtra(EXTRA_LAST_NAME, lastName);
        intent.putExtra(EXTRA_UNIT, unit);
        intent.putExtra(EXTRA_ADDRESS1, address1);
        intent.putExtra(EXTRA_ADDRESS2, address2);
        intent.putExtra(EXTRA_CITY, city);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_ZIP, zip);
        // Register this handler with the service on first use.
        if (!BackProcessorService.hasHandler(ACTION_PUT911_ADDRESS)) {
            BackProcessorService.registerHandler(ACTION_PUT911_ADDRESS, new Put911AddressHandler());
        }
        // Registration happens before enqueueing, so the handler is in place by the time the
        // service picks up this action.
        BackProcessorService.enqueueAction(context, intent);
    }


    @Override
    public void runAction(Bundle extras) {
        final String value = extras.getString("com.sydera.myids.service.extra.VALUE");
        final String firstName = extras.getString(EXTRA_FIRST_NAME);
        final String lastName = extras.getString(EXTRA_LAST_NAME);
        final String unit = extras.getString(EXTRA_UNIT);
        final String address1 = extras.getString(EXTRA_ADDRESS1);
        final String address2 = extras.getString(EXTRA_ADDRESS2);
        final String city = extras.getString(EXTRA_CITY);
        final String state = extras.getString(EXTRA_STATE);
        final String zip = extras.getString(EXTRA_ZIP);

        // A missing ID extra becomes -1 rather than 0. Missing string extras come back as null and
        // are passed on unchanged.
        sendPut911Address(
                value,
                extras.getLong("com.sydera.myids.service.extra.ID", -1L),
                firstName,
                lastName,
                unit,
                address1,
                address2,
                city,
                state,
                zip
        );
    }
}
