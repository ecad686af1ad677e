/*
 * Adapts an Identity to UserAccount by extending it. Every interface method except getBadgeCount
 * and isExpired forwards to the inherited method of the same name. Those two reach storage:
 * getBadgeCount writes this row, and isExpired loads another identity by id.
 */
package app.dispatch;

import app.contact.Identity;
import app.model.UserAccount;

public class ContactRecordWrapper extends Identity implements UserAccount {

    /**
     * Passes contact to Identity's constructor, which decides the state the wrapper starts with.
     */
    public ContactRecordWrapper(Identity contact) {
        super(contact);
    }

    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public String getEmail() {
        return super.getEmail();
    }

    @Override
    public void setEmail(String email) {
        super.setEmail(email);
    }

    @Override
    public String getNickname() {
        return super.getNickname();
    }

    @Override
    public void setNickname(String nickname) {
        super.setNickname(nickname);
    }

    @Override
    public void setVerified(boolean verified) {
        super.setVerified(verified);
    }

    @Override
    public boolean isVerified() {
        return super.isVerified();
    }

    @Override
    public boolean isPremium() {
        return super.isPremium();
    }

    @Override
    public String getStatusText() {
        return super.getStatusText();
    }

    @Override
    public void setStatusText(String statusText) {
        super.setStatusText(statusText);
    }

    @Override
    public void setAvatarPath(String avatarPath) {
        super.setAvatarPath(avatarPath);
    }

    @Override
    public String getAvatarPath() {
        return super.getAvatarPath();
    }

    /**
     * Writes the changed fields back to the identity row and returns the rows written. A row id of
     * -1 or less yields 0, so nothing is written for such rows.
     */
    @Override
    public int getBadgeCount() {
        return super.getRowId() > -1L ? updateById(super.getRowId()) : 0;
    }

    @Override
    public long getLastSeenTime() {
        return super.getLastSeenTime();
    }

    @Override
    public void setLastSeen(long lastSeen) {
        super.setLastSeen(lastSeen);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        super.setSoundEnabled(enabled);
    }

    @Override
    public void setTimezone(String timezone) {
        super.setTimezone(timezone);
    }

    /**
     * Loads a separate Identity, using timestamp as its id, and returns that row's wifi-only flag.
     * A missing row or any exception gives false, and the temporary Identity is closed in finally.
     */
    @Override
    public boolean isExpired(long timestamp) {
        boolean expired = false;
        Identity contact = new Identity();
        try {
            if (contact.loadById(timestamp)) {
                expired = contact.getWifiOnly();
            }
        } catch (Exception ignore) {
        }
        finally {
            contact.close();
        }
        return expired;
    }

}
