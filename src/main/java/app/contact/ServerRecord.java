/*
 * Holds one server row from the geoserver content provider: a name plus five comma-separated
 * address lists, each readable whole or by index. bindCurrent fills the fields from the current
 * cursor row in PROJECTION order. canDelete packs every field except the row id into the inherited
 * values, while canUpdate packs only vvm_addresses. setVvmAddresses records that column in the
 * inherited validColumns set, which canUpdate checks before allowing an update.
 */
package app.contact;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sydera.myids.provider.GeoServerContentProvider;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.NetAddressUtils;

public class ServerRecord extends ContentContainer {

    /**
     * This order fixes the indices bindCurrent reads: _id is 0, name is 1 and vvm_addresses is 6.
     */
    static final String[] PROJECTION = new String[] {"_id", "name", "sip_addresses", "adk_addresses",
            "auth_addresses", "stun_addresses", "vvm_addresses"};
    /**
     * Two labels, one for each of the indices 0 and 1 that the per-index address getters take.
     */
    public static final String[] SIDES = new String[] {"LHS", "RHS"};
    private long rowId;
    private String name;
    private String sipAddresses;
    private String adkAddresses;
    private String authAddresses;
    private String stunAddresses;
    private String vvmAddresses;

    public ServerRecord() {
        super(GeoServerContentProvider.GeoServerUris.GEOSERVER_URI);
    }

    public ServerRecord(long rowId, String name, String sipAddresses, String adkAddresses, String authAddresses,
                        String stunAddresses, String vvmAddresses) {
        super(GeoServerContentProvider.GeoServerUris.GEOSERVER_URI);
        this.rowId = rowId;
        this.name = name;
        this.sipAddresses = sipAddresses;
        this.adkAddresses = adkAddresses;
        this.authAddresses = authAddresses;
        this.stunAddresses = stunAddresses;
        this.vvmAddresses = vvmAddresses;
    }

    /**
     * Returns the comma-separated entry at the given index, or null.
     */
    private String splitField(int side, String field) {
        // Example: for "a,b", index 0 gives "a" and index 1 gives "b". Index 2, or a null field,
        // gives null.
        String address = null;
        if (field != null) {
            String[] addresses = TextUtils.split(field, ",");
            if (addresses.length > side) {
                address = addresses[side];
            }
        }
        return address;
    }

    @Override protected boolean bindCurrent() {
        boolean isValid = true;
        rowId = this.cursor.getLong(0);
        name = this.cursor.getString(1);
        sipAddresses = this.cursor.getString(2);
        adkAddresses = this.cursor.getString(3);
        authAddresses = this.cursor.getString(4);
        stunAddresses = this.cursor.getString(5);
        vvmAddresses = this.cursor.getString(6);
        // Always reports the row as bound.
        return isValid;
    }

    @Override protected boolean canDelete() {
        this.values = new ContentValues();
        this.values.put("name", name);
        this.values.put("sip_addresses", sipAddresses);
        this.values.put("adk_addresses", adkAddresses);
        this.values.put("auth_addresses", authAddresses);
        this.values.put("stun_addresses", stunAddresses);
        this.values.put("vvm_addresses", vvmAddresses);
        return true;
    }

    @Override protected boolean canUpdate() {
        // An update is allowed only once some column is recorded in validColumns; in this class
        // only setVvmAddresses records one. Even then, only vvm_addresses goes into the new
        // values, whatever other fields were changed.
        if (validColumns.size() != 0) {
            this.values = new ContentValues();
            putString("vvm_addresses", getVvmAddresses());
            return true;
        }
        return false;
    }

    @Override
    public String[] getProjection() {
        // Returns the shared static array itself.
        return PROJECTION;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getAdkAddressAt(int side) {
        return splitField(side, adkAddresses);
    }

    public void setAdkAddresses(String adkAddresses) {
        // Stores only what NetAddressUtils.extractHost returns for the argument, so
        // getAdkAddresses and getAdkAddressAt read that reduced form. The other setters store
        // their argument as given.
        this.adkAddresses = NetAddressUtils.extractHost(adkAddresses);
    }

    public String getAdkAddresses() {
        return adkAddresses;
    }

    public String getAuthAddressAt(int side) {
        return splitField(side, authAddresses);
    }

    public String getAuthAddresses() {
        return authAddresses;
    }

    public String getName() {
        return name;
    }

    public String getSipAddressAt(int side) {
        return splitField(side, sipAddresses);
    }

    public void setAuthAddresses(String authAddresses) {
        this.authAddresses = authAddresses;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSipAddresses(String sipAddresses) {
        this.sipAddresses = sipAddresses;
    }

    public String getSipAddresses() {
        return sipAddresses;
    }

    public String getStunAddressAt(int side) {
        return splitField(side, stunAddresses);
    }

    public String getStunAddresses() {
        return stunAddresses;
    }

    public void setStunAddresses(String stunAddresses) {
        this.stunAddresses = stunAddresses;
    }

    public String getVvmAddressAt(int side) {
        return splitField(side, vvmAddresses);
    }

    public String getVvmAddresses() {
        return vvmAddresses;
    }

    public void setVvmAddresses(String vvmAddresses) {
        // Records the column before storing the value, so a later canUpdate call includes it.
        this.validColumns.add("vvm_addresses");
        this.vvmAddresses = vvmAddresses;
    }

}
