/*
 * Stores per-identity WhatsApp messaging settings in the identity config table: an enable flag, an
 * alert flag, a JSON config string and its parsed WhatsappConfigResponse. saveFromBundle reads
 * flat provisioning keys from a Bundle, builds the config object, serializes it with Gson and
 * writes it through the container's update or insert. The three WhatsApp setters record their
 * column in validColumns, which canUpdate requires to be non-empty. setWhatsAppConfig also
 * reparses the JSON, so the string and the parsed settings stay in step. bindCurrent goes through
 * those same setters, so a row read from a cursor is marked as having all three columns set.
 */
package app.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.log.SecureLog;

import com.google.gson.Gson;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.api.TemplateParam;
import com.sydera.myids.messaging.api.WhatsappConfig;
import com.sydera.myids.messaging.api.WhatsappConfigResponse;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.util.ContentContainer;
import com.sydera.myids.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity Configuration
 * <br/>
 * Encapsulates information for configuring an identity, such as WhatsApp.
 */
public class IdentityConfig extends ContentContainer {
    private static final String PREFERENCES_NAME = "com.sydera.emmsdk.Preferences";
    private final String TAG = "IdentityConfig";
    private long rowId;
    private long identityId;
    private boolean whatsAppEnabled;
    private boolean whatsAppAlert;
    private WhatsappConfigResponse whatsAppSettings;
    private String whatsAppConfig;
    private long createdOn;

    //---------------------------- public methods ---------------------------------------
    public IdentityConfig() {
        super(IdentitiesContentProvider.IdentitiesContract.identityConfigUri);
        setCreatedOn(now());
    }

    public IdentityConfig(Uri contentUri) {
        super(contentUri);
    }

    public boolean bindCursor(Cursor cursor) {
        this.cursor = cursor;
        return bindCurrent();
    }

    /**
     * Ids of zero or below give a null selection, meaning no filter; identity 12 gives
     * identity_id=12.
     */
    public String buildIdentitySelection(long identityId) {
        String selection = null;
        if (identityId > 0) {
            selection = "identity_id=" + identityId;
        }
        return selection;
    }

    //---------------------------- getter/setter methods ---------------------------------------
    public long getCreatedOn() {
        return createdOn;
    }

    public long getIdentityId() {
        return identityId;
    }

    public long getRowId() {
        return rowId;
    }

    public String getWhatsAppConfig() {
        return whatsAppConfig;
    }

    public WhatsappConfigResponse getWhatsAppSettings() {
        return whatsAppSettings;
    }

    public boolean isWhatsAppAlert() {
        return whatsAppAlert;
    }

    public boolean isWhatsAppEnabled() {
        return whatsAppEnabled;
    }

    /**
     * A null or empty string leaves any previously parsed settings in place rather than clearing
     * them. Malformed JSON makes Gson throw.
     */
    public void parseWhatsAppSettings(String jsonString) {
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(jsonString)) {
            whatsAppSettings = gson.fromJson(jsonString, WhatsappConfigResponse.class);
        }
    }

    /**
     * Set created on time.
     *
     * @param time Creation time
     */
    public void setCreatedOn(long time) {
        this.createdOn = time;
    }

    public void setIdentityId(long identityId) {
        this.identityId = identityId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setWhatsAppAlert(boolean whatsAppAlert) {
        validColumns.add("whatsapp_alert");
        this.whatsAppAlert = whatsAppAlert;
    }

    public void setWhatsAppConfig(String whatsAppConfig) {
        validColumns.add("whatsapp_config");
        this.whatsAppConfig = whatsAppConfig;
        parseWhatsAppSettings(whatsAppConfig);
    }

    public void setWhatsAppEnabled(boolean whatsAppEnabled) {
        validColumns.add("enable_whatsapp_messaging");
        this.whatsAppEnabled = whatsAppEnabled;
    }

    /**
     * Save data from bundle.
     *
     * @param identityId     Identity Id
     * @param bundle         Bundle
     * @param identityConfig IdentityConfig
     */
    public void saveFromBundle(long identityId, Bundle bundle, IdentityConfig identityConfig) {

        // Works on the identityConfig argument, not on this object. It does nothing unless the
        // identity id is positive and the argument is non-null; the bundle itself is not checked
        // for null.
        if (identityId > 0 && identityConfig != null) {
            identityConfig.setIdentityId(identityId);
            String selection = identityConfig.buildIdentitySelection(identityId);
            // Looks for an existing row for the identity. The update-or-insert choice further down
            // rests on getRowId(), which bindCurrent sets from a bound row.
            if (identityConfig.searchSorted(selection, null, null)) {
                SecureLog.info(TAG, "whatsConfig : is already there in DB just update");
            }

            String str_enable_whatsApp = bundle.getString("sls_num_data[1].whatsapp_config[1].enable_whatsapp_message[1]");
            boolean enableWhatsApp = TypeUtils.parseBoolean(str_enable_whatsApp);

            // A disabled flag also marks the app-wide initial config as WhatsApp disabled. An
            // enabled flag does not clear that mark here.
            if(!enableWhatsApp) MyIDsApplication.getMainConfig().getInitialConfig().setWhatsAppDisabled(true);

            // When the enable flag differs from the stored value, the alert flag is reset to
            // false. For example, stored true and provisioned false gives alert false.
            if (enableWhatsApp != identityConfig.isWhatsAppEnabled()) identityConfig.setWhatsAppAlert(false);

            identityConfig.setWhatsAppEnabled(enableWhatsApp);

            SecureLog.info(TAG, "enableWhatsApp : " + identityConfig.isWhatsAppEnabled());
            String whatsAppBusinessNumber = null, whatsAppDisplayName = null;

            whatsAppBusinessNumber = bundle.getString(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_business_number[1]"));
            SecureLog.info(TAG, "whatsAppBusinessNumber : " + whatsAppBusinessNumber);

            whatsAppDisplayName = bundle.getString(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_display_name[1]"));
            SecureLog.info(TAG, "whatsAppDisplayName : " + whatsAppDisplayName);

            WhatsappConfig whatsappConfig = new WhatsappConfig();
            WhatsappConfigResponse whatsappConfigResponse = new WhatsappConfigResponse();

            whatsappConfig.setBusinessNumber(whatsAppBusinessNumber);
            whatsappConfig.setDisplayName(whatsAppDisplayName);

            List<TemplateParam> templateParams = new ArrayList<TemplateParam>();
            String key = null, value = null;
            int keyCount = 1;
            try {
                // Templates are numbered from 1 and read until the first index where either the
                // key entry or the value entry is absent. With template[1] and template[2] present
                // and template[3] missing its key, two pairs are read.
                while (bundle.containsKey(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].key[1]", keyCount))
                    &&
                    bundle.containsKey(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].value[1]", keyCount))) {
                    key = bundle.getString(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].key[1]", keyCount));
                    value = bundle.getString(String.format("sls_num_data[1].whatsapp_config[1].whatsapp_templates[1].template[%d].value[1]", keyCount));
                    SecureLog.info(TAG, "whatsAppTemplates : key" + key + " value " + value);
                    // The index advances before the blank check, so a pair with an empty key or
                    // value is skipped without ending the loop.
                    keyCount++;
                    TemplateParam templateParam = new TemplateParam();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        templateParam.setKey(key.trim());
                        templateParam.setValue(value.trim());
                        templateParams.add(templateParam);
                    }

                }
            } catch (Exception ex) {
                // A failure keeps the templates gathered so far, and they are still saved below.
                SecureLog.error(TAG, "whatsAppTemplates : Exception 2 " + ex.getMessage());
            }
            whatsappConfig.setTemplates(templateParams);
            whatsappConfigResponse.setWhatsappConfig(whatsappConfig);
            Gson gson = new Gson();
            String jsonString = gson.toJson(whatsappConfigResponse);
            SecureLog.infoStrict(TAG, "whatsApp payload: " + jsonString);

            // Stores the JSON and, through setWhatsAppConfig, reparses it into whatsAppSettings.
            identityConfig.setWhatsAppConfig(jsonString);

            try {
                // A positive row id means an existing row, which is updated by id. Otherwise a new
                // row is inserted, and the log reports whether getId() came back positive.
                if (identityConfig.getRowId() > 0) {
                    String log = "whatsConfig : not updated";
                    int resp = identityConfig.updateById(identityConfig.getRowId());
                    if (resp > 0) {
                        log = "whatsConfig : updated";
                    }
                    SecureLog.info(TAG, log);
                } else {
                    boolean logResp = identityConfig.insert();
                    if (logResp) {
                        long id = identityConfig.getId();
                        String log = "whatsConfig : not inserted";
                        if (id > 0) {
                            log = "whatsConfig : inserted";
                        }
                        SecureLog.info(TAG, log);
                    }
                }
            } catch (Exception ex) {
                SecureLog.error(TAG, "" + ex.getMessage());
            } finally {
                // close() is called on the passed config whether the write succeeds or throws.
                if (identityConfig != null) {
                    identityConfig.close();
                }

            }
        }

    }

    //---------------------------- protected methods -------------------------------------------
    @Override
    protected boolean bindCurrent() {
        // The _id column is read with getInt and widened to long.
        setRowId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        setIdentityId(cursor.getLong(cursor.getColumnIndex("identity_id")));
        setWhatsAppEnabled(cursor.getInt(cursor.getColumnIndex("enable_whatsapp_messaging")) == 1);
        setWhatsAppConfig(cursor.getString(cursor.getColumnIndex("whatsapp_config")));
        setWhatsAppAlert(cursor.getInt(cursor.getColumnIndex("whatsapp_alert")) == 1);
        setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        return true;
    }

    @Override
    protected boolean canDelete() {
        // Fills every column except _id, stores the booleans as 1 or 0, and always returns true.
        values = new ContentValues();
        values.put("identity_id", getIdentityId());
        values.put("enable_whatsapp_messaging", isWhatsAppEnabled() ? 1 : 0);
        values.put("whatsapp_config", getWhatsAppConfig());
        values.put("whatsapp_alert", isWhatsAppAlert() ? 1 : 0);
        values.put("created_on", getCreatedOn());
        return true;
    }

    @Override
    protected boolean canUpdate() {
        // Returns false, skipping the update, when none of the three WhatsApp setters has run on
        // this object. Only the three WhatsApp columns are put; identity_id and created_on are
        // not.
        if (validColumns.size() == 0) {
            return false;
        }
        values = new ContentValues();
        putInteger("enable_whatsapp_messaging", isWhatsAppEnabled() ? 1 : 0);
        putString("whatsapp_config", getWhatsAppConfig());
        putInteger("whatsapp_alert", isWhatsAppAlert() ? 1 : 0);

        return true;
    }

}
