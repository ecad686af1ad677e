package app.model;

/**
 * Declares a user account's profile data, with getters and setters for names, email, status text,
 * avatar path, verification and last-seen time, plus badge count and premium flags.
 */
public interface UserAccount {
    public String getDisplayName();
    public void setTimezone(String tmz);
    public void setLastSeen(long time);
    public String getEmail();
    public int getBadgeCount();
    public boolean isPremium();
    public long getLastSeenTime();
    public boolean isVerified();
    public void setVerified(boolean status);
    public void setNickname(String name);
    public void setSoundEnabled(boolean enable);
    public String getNickname();
    public String getStatusText();
    public String getAvatarPath();
    public void setAvatarPath(String path);
    /**
     * The caller supplies the timeout as a long argument, so the expiry limit is not stored in the
     * account.
     */
    public boolean isExpired(long avatarTimeout);
    public void setEmail(String email);
    public void setStatusText(String imageStatus);
}
