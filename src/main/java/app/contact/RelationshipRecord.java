/*
 * Maps guest phone numbers to relationship numbers per identity, one provider row per pairing,
 * with ContentContainer supplying the cursor, the query helpers and the insert/update calls.
 * getRelationshipNumber and fetchGuestNumber look in local rows first, then ask the server through
 * the request helper and store the answer with saveRelationship. When the server gives no
 * relation, doOverDail builds a "prefix,guest" dial string instead. syncRelations,
 * syncRelationsFromAdk and pruneRelations rebuild the whole table from a server Bundle through
 * syncDb. Every lookup reuses this instance's fields and cursor, so a call overwrites relationNum,
 * guestNum, identity and deviceNum, and syncDb can overwrite them mid-call.
 */
package app.contact;

import android.content.ContentValues;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.log.SecureLog;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.RelationshipsContentProvider;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.AdkServices;
import com.sydera.myids.service.actions.CheckRelationRangeAction;
import com.sydera.myids.service.actions.SyncRelationsService;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.AppConfig;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.E164NumberUtils;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids.util.TypeUtils;
import com.sydera.myids.util.adk.WebRequestAPI;
import com.sydera.webclientlibrary.UrlRegistry;

/**
 * Row wrapper bound to the relationships URI; fields mirror the provider columns in the order
 * bindCurrent reads them.
 */
public class RelationshipRecord extends ContentContainer {
    private static final String TAG = "Relationship";
    /**
     * Stays -1 until a constructor, bindCurrent or setId assigns it; syncDb sets it to 0 before
     * each insert.
     */
    private long id = -1;
    /**
     * Row id of the owning Identity; -1 until set by a lookup, setIdentity or a sync.
     */
    private long identity = -1;
    private String identityNumber;
    private String relationNum;
    private String deviceNum;
    private String guestNum;
    /**
     * Written only through setLastAccess, bindCurrent or a constructor; no method here updates it.
     */
    private int lastAccess;
    /**
     * In syncDb and getRelationshipNumber this is 3 under the new relationship model, otherwise
     * the identity's reserved count.
     */
    private int reserved;

    /**
     * Leaves id and identity at -1 and every string field null.
     */
    public RelationshipRecord() {
        super(RelationshipsContentProvider.RelationshipsContract.relationshipsUri);
    }

    /**
     * Assigns fields directly without adding to validColumns, unlike the setters, so canUpdate
     * still returns false after this alone.
     */
    public RelationshipRecord(long id, long identity, String identityNumber, String relationNum, String deviceNum, String guestNum, int lastAccess, int reserved) {
        super(RelationshipsContentProvider.RelationshipsContract.relationshipsUri);
        this.id = id;
        this.identity = identity;
        this.identityNumber = identityNumber;
        this.relationNum = relationNum;
        this.deviceNum = deviceNum;
        this.guestNum = guestNum;
        this.lastAccess = lastAccess;
        this.reserved = reserved;
    }

    /**
     * Copies the eight column fields only; validColumns and cursor state of the new instance start
     * fresh.
     */
    public RelationshipRecord(RelationshipRecord relationshipRecord) {
        super(RelationshipsContentProvider.RelationshipsContract.relationshipsUri);
        this.id = relationshipRecord.id;
        this.identity = relationshipRecord.identity;
        this.identityNumber = relationshipRecord.identityNumber;
        this.relationNum = relationshipRecord.relationNum;
        this.deviceNum = relationshipRecord.deviceNum;
        this.guestNum = relationshipRecord.guestNum;
        this.lastAccess = relationshipRecord.lastAccess;
        this.reserved = relationshipRecord.reserved;
    }

    /**
     * The result is left in relationNum: either the server relation or, when offline or on server
     * failure, the dial string from doOverDail.
     */
    private void getNumberFromServer(String number) {
        SecureLog.infoStrict(TAG, "getNumberFromServer() - Relation: " + this.relationNum);
        if (ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
            getRelationFromAdk(number);
        } else {
            doOverDail(number);
        }
    }

    /**
     * Case-insensitive match against a marker word; number must be non-null or equalsIgnoreCase
     * throws.
     */
    public static boolean isFullType(String number) {
        return number.equalsIgnoreCase("full");
    }

    public static boolean isGeneralType(String number) {
        return number.equalsIgnoreCase("general");
    }

    public static boolean isPrivateType(String number) {
        return number.equalsIgnoreCase("private");
    }

    /**
     * syncDb uses this to tell a marker word, stored as is, from a phone number that must be
     * converted to E.164.
     */
    public static boolean isKnownType(String number) {
        return isFullType(number) || isPrivateType(number) || isGeneralType(number);
    }

    /**
     * Deletes every local row first, then inserts one row per server entry whose identity number
     * matches a local Identity. Entries are read as relationship[i].field[1] for i = 1, 2, ...
     * until the loop key is absent. An exception stops the loop and is only logged, so rows
     * inserted so far stay and the earlier deleteAll is not undone.
     */
    private void syncDb(Bundle result, boolean goBackToOldAdk) {
        try {
            SecureLog.debug(TAG, "syncDB");
            deleteAll();
            SecureLog.debug(TAG, "delete all before sync");
            Identity identity = new Identity();
            int i = 1;

            String key;
            // Runs its body at most once: with goBackToOldAdk true it switches the loop key to the
            // device field and breaks, otherwise the key stays the number field. For i = 1 and
            // true the key becomes "relationship[1].device[1]".
            for (key = String.format("relationship[%d].number[1]", i); goBackToOldAdk; key = String.format("relationship[%d].device[1]", i)) {
                key = String.format("relationship[%d].device[1]", i);
                break;
            }

            SecureLog.infoStrict("Relationship", "sync - key : " + key);
            SecureLog.infoStrict("Relationship", "sync- response : " + result.toString());

            // Stops at the first missing index, so with entries 1, 2 and 4 only 1 and 2 are read.
            while (result.containsKey(key)) {
                // The same instance is reused for every insert, so the id from the previous entry
                // is cleared first.
                this.id = 0L;
                this.deviceNum = result.getString(String.format("relationship[%d].device[1]", i));
                this.relationNum = result.getString(String.format("relationship[%d].relation[1]", i));
                // A present number is kept as is when empty or a marker word, otherwise normalised
                // to E.164; an absent number stores null.
                if (result.containsKey(String.format("relationship[%d].number[1]", i))) {
                    key = result.getString(String.format("relationship[%d].number[1]", i));
                    if (!TextUtils.isEmpty(key) && !isKnownType(key)) {
                        key = result.getString(String.format("relationship[%d].number[1]", i));
                        key = E164NumberUtils.ensureE164(key);
                    }

                    this.setGuestNum(key);
                    SecureLog.infoStrict("Relationship", "sync- mGuestNum : " + key);
                } else {
                    this.setGuestNum((String) null);
                }

                this.identityNumber = result.getString(String.format("relationship[%d].identity[1]", i));
                // Entries whose identity number has no local Identity are skipped and never
                // inserted.
                if (identity.searchSorted("number=?", new String[]{this.identityNumber}, (String) null)) {
                    this.identity = identity.getRowId();
                    // New model: a "full" entry becomes the identity's full indicator and a
                    // "private" one is saved as the app-wide private relationship number, then the
                    // identity gets call mechanism 3 and a zero range and is synced.
                    if (goBackToOldAdk) {
                        if (this.guestNum != null && this.guestNum.equalsIgnoreCase("full")) {
                            identity.setFullIndicator(TypeUtils.parseLong(this.relationNum));
                        }

                        if (this.guestNum != null && this.guestNum.equalsIgnoreCase("private")) {
                            MyIDsApplication.getMainConfig().getInitialConfig().savePrivateRelationshipNo(TypeUtils.parseLong(this.relationNum));
                        }

                        identity.setCallMechanismOut(3);
                        identity.setRangeStart(0L);
                        identity.setRangeEnd(0L);
                        this.setReserved(3);
                        BackProcessorService.syncContactIdentity(identity);
                    } else {
                        this.setReserved(identity.getReservedCount());
                    }

                    // Closed before insert so the reused Identity cursor is released on the
                    // matching path.
                    identity.close();
                    SecureLog.debug(TAG, "Sync inserting to DB");
                    SecureLog.infoStrict(TAG, "Sync Adding - Relationship: " + this.relationNum + " Identity: " + this.identityNumber + " Guest: " + this.guestNum);
                    this.insert();
                } else {
                    SecureLog.debug(TAG, "Sync Ignoring");
                    SecureLog.infoStrict(TAG, "Sync Ignoring - no matching identity - Relationship: " + this.relationNum + " Identity: " + this.identityNumber + " Guest: " + this.guestNum);
                }

                // Rebuilds the next key with the same field choice made before the loop, so both
                // modes stop at their own gap.
                ++i;
                key = String.format("relationship[%d].number[1]", i);
                if (goBackToOldAdk) {
                    key = String.format("relationship[%d].device[1]", i);
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "syncDB exception : " + e.getMessage());
        }

    }

    /**
     * identityId is captured first because a failed attempt inside fetchRelationFromServer calls
     * pruneRelations, whose syncDb reassigns this.identity.
     */
    private void getRelationFromAdk(String number) {
        long identityId = this.identity;
        if (fetchRelationFromServer()) {
            if (saveRelationship(identityId, this.relationNum, number)) {
                SecureLog.info(TAG, "adkGetRelation - relationship number inserted/updated in DB");
            }
        } else {
            doOverDail(number);
        }

    }

    /**
     * Upserts a guest number for a relationship number; relationshipNumber must be non-null.
     * Returns false when the update touches no row, the insert fails or anything throws, and
     * always closes the temporary record.
     */
    public static boolean saveRelationship(long identityid, String relationshipNumber, String guestNumber) {
        boolean result = true;
        if (!relationshipNumber.contains("+")) {
            relationshipNumber = E164NumberUtils.addPlus(relationshipNumber);
        }

        String pr = PhoneUtil.digitsOnly(relationshipNumber);
        // AND binds tighter than OR here, so the identity filter pairs with the '+' form, while
        // the digits-only suffix match stands as its own alternative.
        String selection = "identity=? and relation_num like ? OR relation_num like ?";
        String[] selectionArgs = new String[]{String.valueOf(identityid), "%" + relationshipNumber, "%" + pr};
        RelationshipRecord relationshipRecord = new RelationshipRecord();

        try {
            if (relationshipRecord.searchSorted(selection, selectionArgs, (String) null)) {
                // On a match only guest_num is changed; setGuestNum marks that column for
                // updateById.
                relationshipRecord.setGuestNum(guestNumber);
                SecureLog.info(TAG, "checkIfRelationshipExistInDB - relationship number exist in DB so updating DB");
                if (relationshipRecord.updateById(relationshipRecord.getRecordId()) <= 0) {
                    result = false;
                }
            } else {
                SecureLog.info(TAG, "checkIfRelationshipExistInDB - relationship number NOT in DB so inserting DB");
                relationshipRecord.setIdentity(identityid);
                relationshipRecord.setRelationNum(relationshipNumber);
                relationshipRecord.setGuestNum(guestNumber);
                result = relationshipRecord.insert();
                relationshipRecord.setId(relationshipRecord.getId());
            }
        } catch (Exception e) {
            result = false;
            SecureLog.error(TAG, "checkIfRelationshipExistInDB  - adkGetRelation exception : " + e.getMessage());
        } finally {
            relationshipRecord.close();
        }

        return result;
    }

    /**
     * Saves the guest number to config, strips '+' and sets relationNum to "prefix,guest", where
     * the prefix is the current identity's range start under the old model or the stored private
     * relationship number under the new one. Example: range start 5000 and guest "+15551234" give
     * "5000,15551234". Callers in this class read relationNum rather than the return value.
     */
    private String doOverDail(String guestNumber) {
        SecureLog.info(TAG, "doOverDail() - Relationship number not found so dailing on overdail: ");
        MyIDsApplication.getMainConfig().getInitialConfig().saveOverDail(guestNumber);
        guestNumber = guestNumber.replace("+", "");
        if (!MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk()) {
            this.relationNum = MyIDsApplication.getCurrentIdentity().getRangeStart() + "," + guestNumber;
        } else {
            this.relationNum = MyIDsApplication.getMainConfig().getInitialConfig().getPrivateRelationshipNo() + "," + guestNumber;
        }

        return this.relationNum;
    }

    /**
     * Clears the new-model flag before refetching the identity's details, when one is given, and
     * starting the relation sync and range check services.
     */
    public void fallBackToOldModel(Identity identity) {
        SecureLog.info(TAG, "==== fallBackToOldModel() ===");
        MyIDsApplication.getMainConfig().getInitialConfig().saveUsingNewRelationshipAdk(false);
        if (identity != null) {
            BackProcessorService.fetchIdentityDetails(identity);
        }

        SyncRelationsService.startSyncRelations();
        CheckRelationRangeAction.startCheckRelationRange();
    }

    public String getDeviceNum() {
        return this.deviceNum;
    }

    /**
     * Falls back to the active identity id when the lookup returns -1 for no match.
     */
    public long getIdentityOf(String deviceNumber) {
        LookupState lookupState = Identity.lookupByNumber(deviceNumber);
        long identity = lookupState.id;
        if (identity == -1L) {
            identity = MyIDsApplication.getActiveIdentityId();
        }

        return identity;
    }

    public void setIdentity(long number) {
        this.validColumns.add("identity");
        this.identity = number;
    }

    public String getGuestNum() {
        return this.guestNum;
    }

    /**
     * Returns "" for an empty relationship number or when no identity matches it. A dirty lookup
     * returns the lookup's query string itself as the guest number. Otherwise it searches local
     * rows by this device and the '+' form of the relation, then asks the server on a miss and
     * saves what it gets.
     */
    public String fetchGuestNumber(String relationshipNumber) {
        SecureLog.infoRedacted(TAG, "getGuestNumber()  ");
        SecureLog.infoStrict(TAG, "getGuestNumber() - relationshipNumber: " + relationshipNumber);
        this.guestNum = "";
        this.relationNum = relationshipNumber;
        if (TextUtils.isEmpty(relationshipNumber)) {
            return this.guestNum;
        } else {
            this.relationNum = PhoneUtil.digitsOnly(relationshipNumber);
            LookupState lookupState = Identity.lookupByNumber(relationshipNumber);
            long identity = lookupState.id;
            if (identity == -1L) {
                return this.guestNum;
            } else {
                // From here relationNum holds the lookup's query string, replacing the digits-only
                // form set above.
                String relation = lookupState.query;
                this.relationNum = relation;
                this.identity = identity;
                if (lookupState.isDirty) {
                    SecureLog.infoStrict(TAG, "getGuestNumber() - checkFirstReserved.  mRelationNum=" + this.relationNum);
                    this.guestNum = this.relationNum;
                } else {
                    this.deviceNum = MyIDsApplication.getSettingsStore().getDeviceNumber();
                    SecureLog.infoStrict(TAG, "getGuestNumber() - Dev: " + this.deviceNum + " Relation: " + this.relationNum);
                    if (!this.relationNum.contains("+")) {
                        relation = E164NumberUtils.addPlus(this.relationNum);
                    }

                    String selection = "device_num=? and relation_num=?";
                    String[] rargs = new String[]{this.deviceNum, relation};
                    // On a hit the guest number returned is whatever the fields hold after
                    // searchSorted positions on the row.
                    if (this.searchSorted(selection, rargs, (String) null)) {
                        SecureLog.info(TAG, "adkGetGuest- Guest number found");
                        SecureLog.infoStrict(TAG, "adkGetGuest- Guest number found" + this.guestNum);
                    } else if (TextUtils.equals(this.guestNum, relation)) {
                        SecureLog.info(TAG, "adkGetGuest- Guest number and relationship number are same");
                    } else {
                        SecureLog.infoStrict(TAG, "adkGetGuest - Dev: NOT in DB, get from server, selection=" + selection + " args=" + this.deviceNum + "," + relationshipNumber);
                        // Both values are captured before the server call because its retries run
                        // pruneRelations, and syncDb then overwrites identity and relationNum.
                        long identityId = this.identity;
                        String relationNumber = this.relationNum;
                        if (this.fetchGuestFromServer() && saveRelationship(identityId, relationNumber, this.guestNum)) {
                            SecureLog.info(TAG, "adkGetGuest - guest number inserted/updated in DB");
                        }
                    }

                    // Releases the cursor opened by searchSorted on this instance.
                    this.close();
                }

                return this.guestNum;
            }
        }
    }

    public String getIdentityNumber() {
        return this.identityNumber;
    }

    public int getLastAccess() {
        return this.lastAccess;
    }

    public String getRelationNum() {
        return this.relationNum;
    }

    /**
     * Runs only when both the new-model flag and pending events are set. On return code "0" it
     * rebuilds rows via syncDb, updates the identity's water marks when present and the work
     * contact, then returns. A non-zero or null code, or either flag being false, falls through to
     * fallBackToOldModel.
     */
    public void syncRelations(GlobalSettings globalSettings, Identity identity) {
        if (MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk() && MyIDsApplication.getMainConfig().getInitialConfig().isPendingEvents()) {
            Bundle request = new Bundle();
            request.putString("device_number", globalSettings.getSipUsername());
            request.putString("sip_password", globalSettings.getSipPassword());
            request.putString("organization", globalSettings.getDefaultOrgId());
            Bundle result = BackProcessorService.getRequestHelper().getRelationshipNumbers(request);
            String returncode = result.getString("return[1]");
            if (returncode != null && returncode.equals("0")) {
                this.syncDb(result, true);
                if (result.containsKey("low_water_mark[1]")) {
                    identity.setLowWaterMark(TypeUtils.parseInt(result.getString("low_water_mark[1]")));
                }

                if (result.containsKey("high_water_mark[1]")) {
                    identity.setHighWaterMark(TypeUtils.parseInt(result.getString("high_water_mark[1]")));
                }

                AdkServices.updateWorkContact(identity, "Relationship");
                return;
            }

            String desc = result.getString("desc[1]");
            SecureLog.error(TAG, "getRelationNumbersADK() - Failed to sync relations. Result: " + result + " desc: " + desc);
        } else {
            SecureLog.info(TAG, "Falling back to old model as UsingNewRelationshipADK false");
        }

        this.fallBackToOldModel(identity);
    }

    /**
     * Returns "" for an empty guest and the guest itself when it compares equal to the identity's
     * own number. A local row matching device, guest and identity gives the stored relation. On a
     * miss it returns null when fetchFromServer is set and the device is offline; otherwise
     * getNumberFromServer runs, which dials over when offline.
     */
    public String getRelationshipNumber(String guestNumber, long identity, boolean fetchFromServer) {
        this.relationNum = "";
        if (TextUtils.isEmpty(guestNumber)) {
            return this.relationNum;
        } else {
            this.guestNum = guestNumber;
            this.identity = identity;
            this.deviceNum = MyIDsApplication.getSettingsStore().getDeviceNumber();
            Identity identityObj = new Identity();
            // New model always marks 3 reserved; the old model copies the identity's reserved
            // count.
            if (identityObj.loadById(this.identity)) {
                this.setIdentityNumber(identityObj.getNumber());
                if (MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk()) {
                    this.setReserved(3);
                } else {
                    this.setReserved(identityObj.getReservedCount());
                }

                identityObj.close();
                if (PhoneNumberUtils.compare(identityObj.getNumber(), this.guestNum)) {
                    this.relationNum = this.guestNum;
                    return this.relationNum;
                }
            }

            String selection = "device_num=? and guest_num =? and identity=?";
            String[] rargs = new String[]{this.deviceNum, this.guestNum, this.identity + ""};

            try {
                // Loads the matching row's values into the fields, including relationNum.
                if (this.searchSorted(selection, rargs, (String) null)) {
                    SecureLog.infoStrict(TAG, "relationship number exist in DB - " + this.relationNum);
                } else if (fetchFromServer && !ConnectivityReceiver.isConnected(MyIDsApplication.getContext())) {
                    return null;
                } else {
                    getNumberFromServer(guestNumber);
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "getRelationshipNumber exception : " + e.getMessage());
            } finally {
                this.close();
            }

            // Adds '+' to any non-empty result, so the dial string "5000,15551234" is returned as
            // "+5000,15551234".
            if (this.relationNum != null && !this.relationNum.isEmpty() && !this.relationNum.contains("+")) {
                this.relationNum = "+" + this.relationNum;
            }

            SecureLog.infoStrict(TAG, "getRelationshipNumber() - Dev: " + this.deviceNum + " Guest: " + this.guestNum + " id:" + this.identity);
            return this.relationNum;
        }
    }

    public int getReserved() {
        return this.reserved;
    }

    /**
     * Column indexes 0 to 7 must match the provider's projection order; each row read overwrites
     * all eight fields.
     */
    @Override
    protected boolean bindCurrent() {
        this.id = this.cursor.getLong(0);
        this.identity = this.cursor.getLong(1);
        this.identityNumber = this.cursor.getString(2);
        this.relationNum = this.cursor.getString(3);
        this.deviceNum = this.cursor.getString(4);
        this.guestNum = this.cursor.getString(5);
        this.lastAccess = this.cursor.getInt(6);
        this.reserved = this.cursor.getInt(7);
        return true;
    }

    /**
     * Always returns true after building a full ContentValues of the seven non-id columns. It also
     * rewrites relationNum in place to carry '+', logging and keeping the old value if addPlus
     * throws.
     */
    @Override
    protected boolean canDelete() {
        this.values = new ContentValues();

        try {
            if (this.relationNum != null && !this.relationNum.contains("+")) {
                this.relationNum = E164NumberUtils.addPlus(this.relationNum);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "bindTo() - Exception: " + e.getMessage());
        }

        this.values.put("identity", this.identity);
        this.values.put("identity_number", this.identityNumber);
        this.values.put("relation_num", this.relationNum);
        this.values.put("device_num", this.deviceNum);
        this.values.put("guest_num", this.guestNum);
        this.values.put("last_access", this.lastAccess);
        this.values.put("reserved", this.reserved);
        return true;
    }

    /**
     * Returns false until a setter has recorded a column in validColumns; the put helpers then
     * fill the new ContentValues.
     */
    @Override
    protected boolean canUpdate() {
        if (this.validColumns.size() == 0) {
            return false;
        } else {
            this.values = new ContentValues();
            this.putLong("identity", this.identity);
            this.putString("identity_number", this.identityNumber);
            this.putString("relation_num", this.relationNum);
            this.putString("device_num", this.deviceNum);
            this.putString("guest_num", this.guestNum);
            this.putInteger("last_access", this.lastAccess);
            this.putInteger("reserved", this.reserved);
            return true;
        }
    }

    public void setDeviceNum(String deviceNum) {
        this.validColumns.add("device_num");
        this.deviceNum = deviceNum;
    }

    public void setGuestNum(String guestNum) {
        this.validColumns.add("guest_num");
        this.guestNum = guestNum;
    }

    public void setIdentityNumber(String identity) {
        this.validColumns.add("identity_number");
        this.identityNumber = identity;
    }

    public void setLastAccess(int lastAccess) {
        this.validColumns.add("last_access");
        this.lastAccess = lastAccess;
    }

    public void setRelationNum(String relationNum) {
        this.validColumns.add("relation_num");
        this.relationNum = relationNum;
    }

    public void setReserved(int reserved) {
        this.validColumns.add("reserved");
        this.reserved = reserved;
    }

    public long getIdentity() {
        return this.identity;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Makes at most two getGuest requests with the digits-only relation number. A "0" reply stores
     * the E.164 guest and its identity. It succeeds unless the guest matches, as a whole-string
     * regex, the text of the identity's full indicator. After any failed attempt pruneRelations
     * runs before the next try.
     */
    protected boolean fetchGuestFromServer() {
        BackProcessorService.getWebRequest();
        AppConfig config = MyIDsApplication.getMainConfig();
        config.getInitialConfig().getDefaultIp();
        String sipPassword = config.getInitialConfig().getSipPassword();
        Bundle args = new Bundle();
        String relationship = PhoneUtil.digitsOnly(this.relationNum);
        args.putString("device_number", this.deviceNum);
        args.putString("sip_password", sipPassword);
        args.putString("relationship", relationship);
        UrlRegistry.getInstance();
        boolean success = false;
        int count = 0;

        while (!success && count < 2) {
            Bundle result = BackProcessorService.getRequestHelper().getGuest(args);
            String returncode = result.getString("return[1]");
            if (TextUtils.equals(returncode, "0")) {
                this.guestNum = E164NumberUtils.ensureE164(result.getString("guest[1]"));
                this.identityNumber = result.getString("identity[1]");
                Identity identity = new Identity();
                if (identity.searchSorted("number=?", new String[]{this.identityNumber}, (String) null)) {
                    this.identity = identity.getRowId();
                    identity.close();
                }

                // With full indicator 42 the pattern is "42", so only a guest exactly equal to
                // "42" counts as a failure.
                if (!this.guestNum.matches("" + identity.getFullIndicator())) {
                    success = true;
                    // Skips the prune and count step; the loop then ends because success is true.
                    continue;
                }
            } else {
                String msg = result.getString("desc[1]");
                SecureLog.error(TAG, "Failed to get guest: returned: " + returncode + " desc: " + msg);
            }

            this.pruneRelations();
            ++count;
        }

        return success;
    }

    /**
     * Makes at most two getRelation requests. "-1" stops at once without pruning, "0" stores the
     * relation digits only in relationNum, and other codes prune and retry. A missing
     * sls_relationship value throws inside the try and the method returns false; the Identity is
     * always closed.
     */
    protected boolean fetchRelationFromServer() {
        boolean success = false;
        AppConfig config = MyIDsApplication.getMainConfig();
        config.getInitialConfig().getDefaultIp();
        Identity identity = new Identity();

        try {
            identity.loadById(this.identity);
            Bundle args = new Bundle();
            args.putString("device_number", this.deviceNum);
            args.putString("identity", identity.getNumber());
            args.putString("guest", E164NumberUtils.normalizeNumber(this.guestNum));
            args.putString("sip_password", config.getInitialConfig().getSipPassword());
            int count = 0;

            while (true) {
                if (!success && count < 2) {
                    Bundle result = BackProcessorService.getRequestHelper().getRelation(args);
                    String returncode = result.getString("return[1]");
                    String msg = result.getString("desc[1]");
                    if ("-1".equals(returncode)) {
                        SecureLog.error(TAG, "adkGetRelation() - Failed.  res: " + result + " err: " + msg);
                        break;
                    }

                    returncode = result.getString("return[1]");
                    if (TextUtils.equals(returncode, "0")) {
                        // Keeps digits only, so "+1 (555) 010" becomes "1555010".
                        this.relationNum = result.getString("sls_relationship[1]").replaceAll("[^0-9]", "");
                        success = true;
                    } else {
                        SecureLog.warn(TAG, "adkGetRelation() - Failed.  Result: " + returncode + " pruning...");
                        this.pruneRelations();
                        ++count;
                    }
                    continue;
                }

                return success;
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "adkGetRelation() - Exception : " + e.getMessage());
        } finally {
            identity.close();
        }

        return success;
    }

    public long getRecordId() {
        return this.id;
    }

    /**
     * Asks the server to prune; the new-model request, used when pending events and the new-model
     * flag are both set, adds identity and organization. On "0" the reply replaces every local row
     * via syncDb, which also overwrites this instance's fields.
     */
    protected boolean pruneRelations() {
        boolean success = false;
        AppConfig config = MyIDsApplication.getMainConfig();
        Bundle args = new Bundle();
        args.putString("device_number", this.deviceNum);
        args.putString("sip_password", config.getInitialConfig().getSipPassword());
        Bundle result;
        String returncode;
        String msg;
        if (MyIDsApplication.getMainConfig().getInitialConfig().isPendingEvents() && MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk()) {
            args.putString("identity", MyIDsApplication.getCurrentIdentity().getNumber());
            args.putString("organization", config.getInitialConfig().getDefaultOrgId());
            WebRequestAPI webRequestAPI = new WebRequestAPI();
            result = webRequestAPI.pruneRelationNew(args);
            returncode = result.getString("return[1]");
            if (TextUtils.equals(returncode, "0")) {
                this.syncDb(result, true);
                success = true;
            } else {
                msg = result.getString("desc[1]");
                SecureLog.error(TAG, "adkPruneRelations() - new Result: " + returncode + " desc: " + msg);
            }
        } else {
            WebRequestAPI webRequestAPI = new WebRequestAPI();
            result = webRequestAPI.pruneRelation(args);
            returncode = result.getString("return[1]");
            if (TextUtils.equals(returncode, "0")) {
                this.syncDb(result, false);
                success = true;
            } else {
                msg = result.getString("desc[1]");
                SecureLog.error(TAG, "adkPruneRelations() - old Result: " + returncode + " desc: " + msg);
            }
        }

        return success;
    }

    /**
     * Reads the device number from settings, requests a full relation list and rebuilds rows on
     * "0". The new-model flag is cleared once the request returns, whatever the result code. An
     * exception is printed and false returned.
     */
    public boolean syncRelationsFromAdk() {
        boolean success = false;
        AppConfig config = MyIDsApplication.getMainConfig();
        this.deviceNum = MyIDsApplication.getSettingsStore().getDeviceNumber();
        Bundle args = new Bundle();
        args.putString("sip_password", config.getInitialConfig().getSipPassword());
        args.putString("device_number", this.deviceNum);
        SecureLog.infoStrict(TAG, "adkSyncRelations() - device num: " + this.deviceNum);

        try {
            WebRequestAPI webRequestAPI = new WebRequestAPI();
            Bundle result = webRequestAPI.syncRelation(args);
            String returncode = result.getString("return[1]");
            MyIDsApplication.getMainConfig().getInitialConfig().saveUsingNewRelationshipAdk(false);
            if (TextUtils.equals(returncode, "0")) {
                this.syncDb(result, false);
                success = true;
            } else {
                String desc = result.getString("desc[1]");
                SecureLog.error(TAG, "adkSyncRelations() - Failed to sync relations. Result: " + returncode + " desc: " + desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Under the new model it counts rows with no guest number as free and prunes when used rows
     * exceed the high-water share of max. Example: 20 rows, first row reserved 3 and 5 free give
     * max 17 and used 12; a high-water percentage of 70 gives 17*70/100 = 11 by integer division,
     * so 12 > 11 prunes.
     */
    public void checkReuseState() {
        if (!MyIDsApplication.getMainConfig().getInitialConfig().isUsingNewRelationshipAdk()) {
            this.checkReuseStateLocal();
        } else {
            Identity identity = new Identity();

            try {
                identity.loadById(this.identity);
                int free = 0;
                if (this.searchSorted((String) null, (String[]) null, (String) null)) {
                    // Read from the first row bound by the search, before the loop advances the
                    // cursor.
                    int reserved = this.getReserved();
                    int max = this.getCursor().getCount() - reserved;

                    // Rows without a guest number are free for reuse
                    do {
                        if (TextUtils.isEmpty(this.getGuestNum())) {
                            ++free;
                        }
                    } while (this.next());

                    int used = max - free;
                    SecureLog.debug(TAG, "checkRelationshipReuseState() - Max:" + max + " Used: " + used);
                    int highWaterMarkPercent = identity.getHighWaterMark();
                    // Computed only for the log line; only the high-water mark decides whether to
                    // prune.
                    long lowWaterMark = identity.getLowWaterMark() * max / 100L;
                    long highWaterMark = max * highWaterMarkPercent / 100L;
                    SecureLog.debug(TAG, "checkRelationshipReuseState() - lowWaterMark: " + lowWaterMark + " highWaterMark: " + highWaterMark);
                    if (used > highWaterMark) {
                        this.pruneRelations();
                    }
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "checkRelationshipReuseState() - - Exception : " + e.getMessage());
            } finally {
                this.close();
                identity.close();
            }

        }
    }

    /**
     * Old-model check: capacity is the identity's range size minus its reserved count, compared
     * against all local rows. Example: range 1000 to 1100 with 10 reserved gives max 90; at 80%
     * the high-water mark is 72, so 73 rows trigger a prune.
     */
    public void checkReuseStateLocal() {
        Identity identity = new Identity();

        try {
            identity.loadById(this.identity);
            long rangeStart = identity.getRangeStart();
            long max = identity.getRangeEnd() - rangeStart;
            max -= identity.getReservedCount();
            // Counts rows with no selection; this does not open this instance's cursor, so only
            // the Identity is closed afterwards.
            int inuse = this.countWhere((String) null, (String[]) null);
            SecureLog.debug(TAG, "checkRelationshipReuseState() - Max:" + max + " Used: " + inuse);
            int highWaterMarkPercent = identity.getHighWaterMark();
            long lowWaterMark = identity.getLowWaterMark() * max / 100L;
            long highWaterMark = max * highWaterMarkPercent / 100L;
            SecureLog.debug(TAG, "checkRelationshipReuseState() - lowWaterMark: " + lowWaterMark + " highWaterMark: " + highWaterMark);
            if ((long) inuse > highWaterMark) {
                this.pruneRelations();
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "checkRelationshipReuseState() - - Exception : " + e.getMessage());
        } finally {
            identity.close();
        }

    }

    /**
     * canDelete always returns true here and, as a side effect, rebuilds values and may add '+' to
     * relationNum. Returns the resolver's count of deleted rows for that identity id.
     */
    public int deleteByIdentity(long id) {
        int ret = 0;
        if (this.canDelete()) {
            ret = MAMContentResolverManagement.delete(this.resolver, this.baseUri, "identity=?", new String[]{"" + id});
        }

        return ret;
    }
}
