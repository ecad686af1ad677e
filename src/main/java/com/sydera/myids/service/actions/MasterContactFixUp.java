/*
 * Repairs the contact details stored on message recipients by matching each recipient's phone
 * number against the active identity's contacts. getInstance creates a shared instance on first
 * use. start launches an AsyncTask unless the static fixupRunning flag shows one is in progress.
 * In the background, contactFixup runs threadFixup only when the settings store reports no
 * contacts for the active identity, then clears the flag. Back on the UI thread, a successful run
 * posts a finish event through EventPoster. syncContacts works on its own, going through every
 * identity and asking the settings store to check and sync its contacts.
 */
package com.sydera.myids.service.actions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.ui.util.AvatarStyle;
import com.sydera.myids.ui.util.ContactsUtil;

import app.log.SecureLog;
import app.contacts.events.EventPoster;
import app.contact.GenericContact;
import app.contact.Identity;

public class MasterContactFixUp {

    private static final String TAG = "MasterContactFixUp";
    protected static int count = 0;
    /**
     * Set before the task starts and cleared at the end of contactFixup, so no second fixup starts
     * in between. It is static, so all instances share it.
     */
    protected static boolean fixupRunning = false;
    private static MasterContactFixUp instance;

    public MasterContactFixUp() {
    }

    public static MasterContactFixUp getInstance() {
        if (instance == null) instance = new MasterContactFixUp();
        return instance;
    }

    public void start(Context context) {
        startFixup();
    }

    private void startFixup() {
        // A call made while a fixup is running does nothing.
        if (!fixupRunning) {
            SecureLog.info(TAG, "started contactFixup");
            class FixupTask extends AsyncTask<Void, Void, Boolean> {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return contactFixup();
                }

                @Override
                protected void onPostExecute(Boolean _isContactFixupDone) {
                    super.onPostExecute(_isContactFixupDone);
                    SecureLog.info(TAG, "onPostExecute isContactFixupDone : " + _isContactFixupDone);
                    // The finish event is posted only on success, so a failed fixup posts nothing.
                    if (_isContactFixupDone)
                        EventPoster.postFinish();

                }
            }
            FixupTask task = new FixupTask();
            // The flag is set before execute, so another start on the same thread sees it straight
            // away.
            fixupRunning = true;
            task.execute();

        }
    }

    private boolean contactFixup() {
        SecureLog.infoRedacted(TAG, "contactFixup()");
        boolean success = true;
        // threadFixup runs only when the store reports no contacts for the active identity;
        // otherwise success stays true and no work is done.
        if (!MyIDsApplication.getSettingsStore().hasContactsFor(
                MyIDsApplication.getActiveIdentityId())) {
            success = threadFixup();
            SecureLog.infoRedacted(TAG, "posting changes thrdUp:" + success);
        }
        // The flag is cleared on the background thread, before onPostExecute runs.
        fixupRunning = false;
        return success;
    }

    private boolean threadFixup() {
        RecipientContact recipient = new RecipientContact();
        GenericContact contact = null;
        try {
            long id = MyIDsApplication.getActiveIdentityId();
            long syncTime;
            // The search takes no selection and the loop then moves through its results with next
            // until it returns false.
            if (recipient.searchSorted(null, null, null)) {
                do {
                    try {
                        contact = ContactsUtil.getContactFromNumber(recipient.getPhoneNumber(), id);
                        long curContactId = recipient.getContactId();
                        if (contact != null) {
                            // If the matched contact has a different id, the id is rewritten as
                            // well; otherwise only the name, picture and type are refreshed.
                            if (contact.getContactId() != curContactId) {
                                recipient.setContactId(contact.getContactId());
                                recipient.setDisplayName(contact.getNickname());
                                recipient.setProfilePic(contact.getSecondaryName());
                                recipient.setContactType(contact.getAccountTypeName());
                                syncTime = recipient.getRowId();
                            } else {
                                recipient.setDisplayName(contact.getNickname());
                                recipient.setProfilePic(contact.getSecondaryName());
                                recipient.setContactType(contact.getAccountTypeName());
                                syncTime = recipient.getRowId();
                            }
                        } else {
                            SecureLog.infoRedacted(TAG, "threadFixup detected no contact");
                            // When no contact matches, the id is reset to 0 and the text fields to
                            // empty strings, so old details are wiped.
                            recipient.setContactId(0);
                            recipient.setDisplayName("");
                            recipient.setProfilePic("");
                            recipient.setContactType("");
                            syncTime = recipient.getRowId();
                        }
                        // syncTime holds the recipient's row id and acts as the key for the
                        // update.
                        recipient.updateById(syncTime);
                    } catch (Exception ex) {
                        // A failure on one recipient is logged and the loop goes on to the next
                        // one.
                        SecureLog.infoRedacted(TAG, "threadFixup failed with " + ex.getMessage());
                    } finally {
                        if (contact != null) {
                            contact.close();
                            // Setting contact to null means that if a later pass fails before
                            // contact is reassigned, the same contact is not closed again.
                            contact = null;
                        }
                    }
                } while (recipient.next());
            }
        } catch (Exception e) {
            // If the search or the cursor itself fails, the method returns false; the recipient is
            // still closed in the finally block.
            return false;
        } finally {
            recipient.close();
        }
        return true;
    }

    public static boolean syncContacts() {

        boolean updated = false;
        long id;
        Identity identity = new Identity();
        try {
            if (identity.get()) {
                do {
                    id = identity.getRowId();
                    // The |= operator does not short-circuit, so both store calls run for every
                    // identity. The result is true if any call on any identity returned true.
                    updated |= MyIDsApplication.getSettingsStore()
                            .hasContactsFor(id);
                    updated |= MyIDsApplication.getSettingsStore()
                            .syncContactsFor(id);

                } while (identity.next());
            }
        } catch (Exception e) {
            // An exception stops the loop, and whatever was collected so far is returned.
            SecureLog.error(TAG, "MasterContactFixUpexception : " + e.getMessage());
        } finally {
            identity.close();
        }
        return updated;
    }

    private static String displayName(String name, String number) {
        // A name counts as private when the number is empty or when the looked-up identity's
        // isVisible is true. For example, an empty number gives the private_number string.
        boolean isPrivate = (TextUtils.isEmpty(number)) || Identity.lookupByNumber(number).isVisible;
        return isPrivate ? MyIDsApplication.getContext().getResources().getString(
                R.string.private_number)
                : name;
    }

    private static String callerIconKey(String uri, String number) {

        int cur = AvatarStyle.DEFAULT.getRandomColor();
        // An existing uri is kept only if it starts with "callerIcon:" followed by the number.
        // Otherwise a new key is built; for example, number 5551234 with colour hex 3366cc gives
        // "callerIcon:5551234#3366cc".
        boolean avatar = !(TextUtils.isEmpty(uri) || !uri.startsWith("callerIcon:" + number));
        uri = avatar ? uri : "callerIcon:" + number + "#"
                + Integer.toHexString(cur);
        return uri;
    }

}
