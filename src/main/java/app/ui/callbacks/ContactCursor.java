/*
 * Interface for a cursor-like object over contact records that mixes per-row field getters and
 * setters with positioning and storage operations. The query methods searchSorted, queryGroup,
 * queryPending and loadById each return a boolean. get and next also return booleans and take no
 * arguments. Writes and removals are split between methods that return a boolean (insert,
 * insertContact, updateContact, syncContact, updateMembership) and methods that return an int
 * (updateById, updateWhere, deleteById, deleteWhere, deleteAll, countWhere). getBaseUri and
 * setBaseUri expose the Uri the object works against, and close is part of the contract.
 */
package app.ui.callbacks;

import android.net.Uri;

import com.sydera.myids.util.ContentContainer;

public interface ContactCursor {

    public int count();

    public long getId();

    public ContentContainer getContact();

    public String getNumber();

    public void setNumber(String number);

    public boolean isVerified();

    public String getHeader();

    public void setName(String name);

    public String getImageUrl();

    public String getSubjectLine();

    public void setStatus(String status);

    public void setEmailAddress(String emailAddress);

    public long getLastSeen();

    public boolean isFavorite();

    public boolean hasPhone();

    public String getAvatarPath();

    boolean isSynced();

    /**
     * updateMembership, syncContact, insertContact, updateContact and queryGroup share the leading
     * key, values, label, type and enabled parameters; each has its own trailing parameters.
     */
    public boolean updateMembership(String key, String[] values, String label, int type, boolean enabled,
                                    long time);

    /**
     * Unlike updateMembership, this also takes a Uri after the time value.
     */
    public boolean syncContact(String key, String[] values, String label, int type, boolean enabled,
                               long time, Uri uri);

    /**
     * Takes both the visible flag and a Uri, the widest parameter list of the group.
     */
    public boolean insertContact(String key, String[] values, String label, int type, boolean enabled,
                                 boolean visible, long time, Uri uri);

    public boolean updateContact(String key, String[] values, String label, int type, boolean enabled,
                                 boolean visible, long time);

    /**
     * The only one of the group without a time parameter.
     */
    public boolean queryGroup(String key, String[] values, String label, int type, boolean enabled,
                              boolean visible);

    /**
     * The selection, selectionArgs and sortOrder parameters follow the same shape as a
     * ContentResolver query's where clause, arguments and order.
     */
    public boolean searchSorted(String selection, String[] selectionArgs, String sortOrder);

    public int countWhere(String selection, String[] selectionArgs);

    /**
     * countWhere, deleteWhere and updateWhere take the same selection and selectionArgs pair and
     * return an int.
     */
    public int deleteWhere(String selection, String[] selectionArgs);

    public int deleteById(long id);

    public int deleteAll();

    public int updateWhere(String selection, String[] selectionArgs);

    /**
     * Shares the five leading parameters with the group above but has no visible flag or time.
     */
    public boolean queryPending(String key, String[] values, String label, int type, boolean enabled);

    public int updateById(long id);

    /**
     * Takes no arguments, unlike insertContact, so whatever it writes comes from state held by the
     * implementer.
     */
    public boolean insert();

    /**
     * get and next take no arguments and return a boolean.
     */
    public boolean next();

    public boolean get();

    public Uri getBaseUri();

    public void setBaseUri(Uri baseUri);

    public void close();

    /**
     * Selects a single record by its long id and reports the outcome as a boolean, as the search
     * methods do.
     */
    public boolean loadById(long id);

    public int getPosition();

    public void setLastSeen(long lastSeen);

    public long getUpdatedAt();

    public void setUpdatedAt(long updatedAt);

    public long getVersion();

    public String getBody();


    public long getIdentityId();

    public boolean isBlocked();

    public String getAddress();

    public void setAddressValue(String address);

    public void setTimestamp(long timestamp);

    public long getModifiedAt();

    public void setTitleValue(String title);

    public String getTitle();

    public String getSubtitle();

    public long getIdentity();

    public void setIdentity(long identityId);

    public void setBackground(String background);

    public long getGroupId();

    public void setGroupId(long groupId);

    public void setSortKeyValue(String sortKeyAlt);

    public void setEmail(String email);

    public int getPriority();

    public void setRank(int rank);

    public String getSource();

    public boolean isDirty();

    public String getDetails();

    public void setFlagged(boolean flagged);

    public void setLabelValue(String label);

    public void setDetailsValue(String details);

    public void setSecondaryNameValue(String secondaryName);

    public void setFooter(String footer);

    public void setExpiresAt(long expiresAt);

    public int getAttempts();

    public void setIconPath(String iconPath);

    public void setIconSize(int iconSize);

    public String getSecondaryName();

    public String getPhotoUri();

    public void setCity(String city);

    public String getCompany();

    public void setCompany(String company);

    public String getNote();

    public void setNote(String note);

    public String getLabel();

    public void setStarred(boolean starred);

    public void setMuted(boolean muted);

    public void setSendToVoicemail(boolean sendToVoicemail);

    public void setDeleted(boolean deleted);

    public void setPinned(boolean pinned);

    public String getSortKey();

    public int getFlags();

    public void setPhoto(String photoUrl);

    /**
     * Takes no column name, unlike Cursor.getColumnIndex.
     */
    public int getColumnIndex();

    public void setStatusCode(int status);

    public String getCustomData();

    long getRowId();

    /**
     * Takes the unread value as an int rather than a boolean.
     */
    public void setUnread(int unread);

}
