/*
 * Runs a settings screen where the user enters an Exchange server, user name and password, and
 * then connects. On creation it snapshots the three stored credential values and the current
 * contacts source. A text watcher on the server field hides the user and password fields when the
 * server text exactly matches a listed host. Connecting, from the menu or the back key, checks the
 * credentials and may ask for confirmation, then probes the server on a pool thread and posts a
 * SyncFlags event. subscribeComplete receives that event on the main thread, stores Exchange as
 * the contacts source, starts a sync and closes the screen; declining the connect prompt restores
 * the snapshot and the original source instead.
 */
package com.sydera.myids.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.setting.control.item.TextInputView;
import com.sydera.myids.ui.setting.control.item.RadioSettingControl;
import com.sydera.myids.ui.util.FlavorUtils;
import com.sydera.myids.util.SyncStateMonitor;

import app.contacts.events.ContactPicker;
import app.contacts.events.EventPoster;
import app.contacts.events.SyncFlags;
import app.contact.Identity;
import app.contact.IdentityContact;
import app.contacts.provider.ContactsSource;
import app.log.SecureLog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen for the Exchange credentials; exchangeConnected, modernAuthAccount and
 * originalSettings are shared between the UI thread, pool-thread runnables and the EventBus
 * subscriber.
 */
public class SettingExchangeActivity extends SettingActivity {
    private static final String logTag = "SettingExchangeActivity";
    /**
     * Probe timeout passed to FlavorUtils.hasPendingSync: 10 * 1000 = 10000 ms, or ten seconds.
     */
    private static final int connectTimeoutMs = 10 * 1000;
    private TextInputView userField;
    private TextInputView passwordField;
    private TextInputView domainField;
    /**
     * Keys that make up the credentials, in the order domain, user, password;
     * saveOriginalSettings, restoreOriginalSettings and credentialsChanged all iterate this array.
     */
    private SettingItem[] credentialKeys = new SettingItem[] {SettingItem.IdentityExchangeDomain, SettingItem.IdentityExchangeUser, SettingItem.IdentityExchangePassword};
    /**
     * Credential values as they were at creation, or at the last sync start whose credentials
     * differed; credentialsChanged compares the live settings against this map.
     */
    private Map<SettingItem, String> originalSettings = new HashMap<>();
    /**
     * Result of the last probe; written by pool threads and by subscribeComplete, and read by
     * onBackPressed to decide whether a new probe is needed.
     */
    private boolean exchangeConnected = false;
    private boolean syncPending = false;
    /**
     * Contacts source code read at creation; when it differs from the Exchange code, backing out
     * writes it back through restoreConfig.
     */
    private int originalAccountType;
    /**
     * Ensures subscribeComplete takes the "start modern auth sync" branch at most once; the text
     * watcher also sets it whenever the server text matches a host.
     */
    private boolean modernAuthSyncStarted = false;
    /**
     * Set only by the server-field watcher, and true while the server text equals one of
     * exchangeServerHosts.
     */
    private boolean modernAuthAccount = false;
    /**
     * The watcher and isModernAuthAccount need a whole, case-insensitive match against these
     * entries, while isValidCredentials accepts a server URL that merely contains one, so
     * "mail.office365.com" passes the latter but not the former.
     */
    private static final String[] exchangeServerHosts = {"outlook365","outlook.office365.com", "office365.com"};
    private Thread syncThread;
    private SyncStateMonitor syncStateMonitor;
    /**
     * Holds the delete-confirmation dialog so that onBackPressed and its own Cancel button can
     * close it.
     */
    private AlertDialog currentDialog;

    /**
     * Asks whether to connect after a failed probe in onBackPressed. "No" puts back the snapshot
     * credentials, restores the contacts source if it was not Exchange, and closes the screen;
     * "Connect" runs connectToExchange.
     */
    private void showConnectPrompt(){
        try {
            String msgText = getResources().getString(R.string.setting_try_to_connect);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.connect_to_exchange)).setMessage(msgText)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            discardChanges();
                            if(originalAccountType != ContactsSource.Exchange.getCode()) {
                                restoreConfig();
                            }
                            if(!isFinishing()) finish();
                        }
                    })
                    .setPositiveButton(R.string.connect_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            connectToExchange();
                        }
                    });
            // The dialog is shown through the main looper so that this method can be reached from
            // any thread, and it is skipped if the activity is already finishing when the post
            // runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != builder) {
                        if (!((Activity) context).isFinishing()) {
                            builder.show();
                        }
                    }
                }
            });
        }
         catch(Exception exception) {
            SecureLog.error(logTag, "connectDialog  exception : " + exception.getMessage());
        }
    }

    /**
     * For a modern-auth server this hands off to the sign-in flow, whose result returns in
     * onMAMActivityResult. Otherwise it shows a progress dialog and probes on a pool thread. A
     * missing identity counts as connected. The outcome goes out as a SyncFlags event with push
     * set to the probe result, and subscribeComplete acts on it.
     */
    private void connectExchange(){
        try {
            if (modernAuthAccount) {
                FlavorUtils.startResignIn(this, SettingExchangeActivity.this);
            } else {
            final ProgressDialog progress = ProgressDialog.show(context, "", getResources().getString(R.string.connecting_to_exchange), true);
            if (progress != null && !((Activity) context).isFinishing()) {
                progress.show();
            }
            MyIDsApplication.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getIdentity4 is called fresh on the worker thread, and this instance is
                        // closed once the event has been posted.
                        final Identity identity = getIdentity4();
                        if(null != identity) {
                            // A stored modern-auth flag skips the network probe and counts as
                            // connected.
                            if (! identity.getExchangeModernAuth()) {
                                exchangeConnected = FlavorUtils.hasPendingSync(identity, connectTimeoutMs);
                            } else {
                                exchangeConnected = true;
                            }
                        }else{
                            exchangeConnected = true;
                        }

                        // Only push is set here, so in subscribeComplete a failed probe from this
                        // path shows the sign-in error toast unless pull defaults to true.
                        SyncFlags syncEvent = new SyncFlags();
                        syncEvent.push = exchangeConnected;
                        EventBus.getDefault().post(syncEvent);
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        if(null != identity){
                            identity.close();
                        }
                    }catch(Exception exception){
                        SecureLog.error(logTag, "connectExchange run Exception: "+exception.getMessage());
                    }
                }
            });
            }
        }catch(Exception exception){
            SecureLog.error(logTag, "connectExchange outside Exception: "+exception.getMessage());
        }
    }

    /**
     * With unchanged credentials it only validates: valid ones go through onBackPressed, which may
     * still probe, and invalid ones raise a toast. With changed credentials and a network it
     * either connects directly or, when the source was already Exchange, first asks for
     * confirmation. Offline with changed credentials, nothing happens at all.
     */
    private void connectToExchange() {
        try {
            // isValidCredentials also sets error text on the empty fields as a side effect.
            if (!credentialsChanged()) {
                if (isValidCredentials()) {
                    onBackPressed();
                } else {
                    Toast.makeText(context, R.string.invalid_login_credentials, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (ConnectivityReceiver.isConnected()) {
                // Modern-auth servers skip the credential check because their user and password
                // fields are hidden.
                if (!modernAuthAccount && !isValidCredentials()) {
                    Toast.makeText(context, R.string.invalid_login_credentials, Toast.LENGTH_LONG).show();
                } else if (originalAccountType == ContactsSource.Exchange.getCode()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.delete_contacts_question);
                    builder.setMessage(R.string.change_to_exchange_from_local).setCancelable(false).setPositiveButton(com.sydera.emmsdk.R.string.settings_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // After posting the event, the click handler pauses one second on its
                            // own thread before connecting; an interruption is logged and the
                            // interrupt flag is set again.
                            EventPoster.postDial();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException exception) {
                                SecureLog.error(logTag, "connectToExchange InterruptedException : " + exception.getMessage());
                                Thread.currentThread().interrupt();
                            } catch (Exception exception) {
                                SecureLog.error(logTag, "connectToExchange exception : " + exception.getMessage());
                            }
                            connectExchange();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != currentDialog && currentDialog.isShowing()) {
                                currentDialog.cancel();
                            }
                        }
                    });
                    // Kept in currentDialog so that a later back press or the Cancel button can
                    // cancel it.
                    currentDialog = builder.create();
                    currentDialog.show();
                } else {
                    connectExchange();
                }
            }
        }catch(Exception exception){
            SecureLog.error(logTag, "Exception in connecting to exchange : "+exception.getMessage());
        }
    }

    /**
     * Keeps the menu so the server-field watcher can relabel the connect item later; if the
     * current identity is already modern auth, the item starts with the start_home title.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.setting_exchange_menu, menu);
        if(MyIDsApplication.getCurrentIdentity().getExchangeModernAuth()){
        final MenuItem item = this.menu.findItem(R.id.setting_connect);
        if(null != item){
            item.setTitle(R.string.start_home);
        }
        }
        return true;
    }

    /**
     * The keyboard is hidden only while the input method is accepting text; if no view has focus,
     * the resulting exception is caught and logged.
     */
    private void hideSoftKeyboard() {
        try {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch(Exception exception){
            SecureLog.error(logTag, "hideSoftKeyBoard  Exception: "+exception.getMessage());
        }
    }

    /**
     * Checks the current identity's server name against exchangeServerHosts with a whole,
     * case-insensitive match; a null or empty name, or any exception, yields false.
     */
    public static boolean isModernAuthAccount() {
        try {
            String exhType = MyIDsApplication.getCurrentIdentity().getExchangeServer();
            for (int i = 0; i < exchangeServerHosts.length; i++) {
                if (null != exhType && exhType.length()>0 && exhType.equalsIgnoreCase(exchangeServerHosts[i])) {
                    return true;
                }
            }
        }catch(Exception exception){
            SecureLog.error(logTag, "isModernAuthAccount exception : " + exception.getMessage());
        }
        return false;
    }

    /**
     * Returns true at the first key whose stored value differs from the snapshot. TextUtils.equals
     * treats two nulls as equal, so a setting that was never set does not count as changed. An
     * exception yields false.
     */
    private boolean credentialsChanged() {
        try {
            for (int i = 0; i < credentialKeys.length; i++) {
                String originalSetting = originalSettings.get(credentialKeys[i]);
                String currentSetting = SettingPersist.getIdentitySetting(credentialKeys[i], identity4);
                boolean changed = !TextUtils.equals(originalSetting, currentSetting);
                if (changed)
                    return true;
            }
        } catch (Exception e) {
            SecureLog.error(SettingExchangeActivity.logTag, "credentialsChanged  Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Starts from true, so a null identity is reported as valid. A modern-auth identity whose
     * server URL contains a listed host returns true early. Otherwise server, user and password
     * are each checked on their own, so every empty field gets its error in one pass. The finally
     * block closes the identity on every return path.
     */
    private boolean isValidCredentials() {
        Identity identity = null;
        boolean isValid = true;
        try{
        identity = getIdentity4();
        if (null != identity) {
            if (null != identity && getIdentity4().getExchangeModernAuth()) {
                // a modern auth account on a known host needs no user name and password
                String mServerName = identity.getExchangeServerUrl();
                if (!TextUtils.isEmpty(mServerName)) {
                    mServerName = mServerName.toLowerCase();
                    for (int i = 0; i < exchangeServerHosts.length; i++) {
                        if (mServerName.contains(exchangeServerHosts[i])) {
                            return true;
                        }
                    }
                }
            }
            // These checks are separate ifs rather than else-ifs, so all three errors can show at
            // once.
            if (TextUtils.isEmpty(identity.getExchangeServerUrl())) {
                domainField.setError(getResources().getString(R.string.exchange_server_empty_error));
                isValid = false;
            }
            if (TextUtils.isEmpty(identity.getExchangeUser())) {
                userField.setError(getResources().getString(R.string.please_enter_user_name));
                isValid = false;
            }
            if (TextUtils.isEmpty(identity.getExchangePassword())) {
                passwordField.setError(getResources().getString(R.string.please_enter_user_password));
                isValid = false;
            }
            return isValid;
        }
        }catch(Exception exception){
            SecureLog.error(logTag,"isValidCredentials  Exception: "+exception.getMessage());
        }finally{
            if(null != identity){
                identity.close();
        }
        }
        return isValid;
    }

    private void discardChanges() {
        //Restore settings to original
        restoreOriginalSettings();
    }

    /**
     * Has three outcomes. If the screen is not busy and the source was already Exchange, it simply
     * finishes. If the server is not yet connected and either the credentials changed or the
     * identity is modern auth, it probes in the background and leaves closing to subscribeComplete
     * or to the connect prompt. Otherwise it restores the original source if needed and performs
     * the normal back action.
     */
    @Override
    public void onBackPressed() {
        try {
            if (null != currentDialog && currentDialog.isShowing()) {
                currentDialog.cancel();
            }
            if (!isBusy() && originalAccountType == ContactsSource.Exchange.getCode()) {
                if (!isFinishing()) finish();
            } else if (!exchangeConnected && (credentialsChanged()
                    || getIdentity4().getExchangeModernAuth())) {
                // This branch does not finish the activity; a successful probe finishes it through
                // subscribeComplete, and a failed one shows showConnectPrompt.
                MyIDsApplication.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Identity identity = getIdentity4();
                            if (null != identity) {
                                if (!identity.getExchangeModernAuth()) {
                                    exchangeConnected = FlavorUtils.hasPendingSync(identity, connectTimeoutMs);
                                } else {
                                    exchangeConnected = true;
                                }
                            }else{
                                exchangeConnected = true;
                            }
                            // The event is posted only when a user name is stored. pull is set to
                            // true so that subscribeComplete suppresses its sign-in error toast,
                            // because this path shows the connect prompt instead.
                            if (null != identity && (identity.getExchangeUser() != null) && !TextUtils.isEmpty(identity.getExchangeUser())) {
                                SyncFlags syncEvent = new SyncFlags();
                                syncEvent.push = exchangeConnected;
                                syncEvent.pull = true;
                                EventBus.getDefault().post(syncEvent);
                            }

                            if (!exchangeConnected) {
                                // The prompt is posted to the main looper because this code runs
                                // on a pool thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConnectPrompt();
                                    }
                                });
                            }
                            if (null != identity)
                                identity.close();
                        }catch(Exception exception){
                            SecureLog.error(logTag,"onbackpressed Run exception : "+exception.getMessage());
                        }
                    }
                });
            } else {
                // Leaving without connecting puts back the contacts source that was active when
                // the screen opened.
                if( originalAccountType != ContactsSource.Exchange.getCode()){
                    restoreConfig();
                }
                super.onBackPressed();
            }
        }catch(Exception exception){
            SecureLog.error(logTag,"onbackpressed  exception : "+exception.getMessage());
        }
    }

    /**
     * Writes originalAccountType back to the IdentityContactsUseGroup setting, saves the identity
     * row, tells listeners through a ContactPicker event, and posts the cancel event; any failure
     * is only logged.
     */
    private void restoreConfig(){
        try {
            SecureLog.info(logTag, " restoreConfig ");
            SettingItem settingKey = SettingItem.IdentityContactsUseGroup;
            SettingPersist.putIdentitySetting(settingKey, getIdentity4(), Integer.toString(originalAccountType));
            getIdentity4().updateById(getIdentity4().getRowId());
            EventBus.getDefault().post(new ContactPicker(settingKey, String.valueOf(originalAccountType)));
            EventPoster.postCancel();
        } catch(Exception exception){
           SecureLog.error(logTag, "restoreConfig  Exception: "+exception.getMessage());
        }
    }
    /**
     * Loads a separate Identity by identityId, writes each snapshot value into the matching field
     * and saves the row; it does nothing when identityId is zero or negative, and always closes
     * the loaded identity.
     */
    private void restoreOriginalSettings() {
        SecureLog.info(logTag, " restoreOriginalSettings ");
        if(identityId > 0) {
            Identity identity = new Identity();
            try {
                identity.loadById(identityId);

                for (int i = 0; i < credentialKeys.length; i++) {
                    String value = originalSettings.get(credentialKeys[i]);
                    SecureLog.info(logTag, " restoreOriginalSettings key:" + credentialKeys[i]);
                    switch (credentialKeys[i]) {

                        case IdentityExchangePassword:
                            identity.setExchangePassword(value);
                            break;
                        case IdentityExchangeUser:
                            identity.setExchangeUser(value);
                            break;
                        // The domain key is stored as the Exchange server name.
                        case IdentityExchangeDomain:
                            identity.setExchangeServer(value);
                            break;
                    }
                }
                identity.updateById(identity.getRowId());
            } catch (Exception exception) {
                SecureLog.error(logTag, "restoreOriginalSettings exception : " + exception.getMessage());
            } finally {
                identity.close();
            }
        }
    }

    /**
     * Clears the map first, so the snapshot is replaced whole rather than merged with older
     * values.
     */
    private void saveOriginalSettings() {
        try{
            originalSettings.clear();
            for (int i = 0; i < credentialKeys.length; i++) {
                String value = SettingPersist.getIdentitySetting(credentialKeys[i], identity4);
                originalSettings.put(credentialKeys[i], value);
            }
        }catch(Exception exception){
            SecureLog.error(logTag, "saveOriginalSettings exception : "+exception.getMessage());
        }
    }

    /**
     * The connect item goes straight to sign-in when its title equals the literal "Continue";
     * otherwise it runs the normal connect checks. Home acts like back, and any other item is not
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case R.id.setting_connect:
                if (null != item && item.getTitle().equals("Continue")) {
                    FlavorUtils.startResignIn(this, this);
                }else {
                    connectToExchange();
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return false;
    }
    /**
     * Runs on the main thread and ignores events while offline. On success it records Exchange as
     * the contacts source, clears old contacts when needed, starts a sync, updates the cached
     * contacts layout and closes the screen. On failure it marks the account as disconnected and
     * shows an error toast unless pull is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeComplete(SyncFlags flags) {
        try {
            if (ConnectivityReceiver.isConnected()) {
                if (flags.push) {
                    MyIDsApplication.getMainConfig().getSettings().setExchangeSignInRequired(false);
                    LinearLayout contactsGroup = null;
                    SettingItem settingKey = SettingItem.IdentityContactsUseGroup;
                    SettingPersist.putIdentitySetting(settingKey, getIdentity4(), Integer.toString(ContactsSource.Exchange.getCode()));
                    // Compares against the snapshot, which onSyncStarted may already have replaced
                    // with the edited values.
                    if (credentialsChanged()) {
                        //Clear old exchange contacts
                        if (!getIdentity4().getExchangeModernAuth()) {
                            removeExchangeContacts(String.valueOf(getIdentity4().getRowId()));
                        }
                        getIdentity4().setExchangeSyncState(null);
                        getIdentity4().updateById(getIdentity4().getRowId());
                        // The watcher sets modernAuthSyncStarted whenever the server matches a
                        // host, so in that case the else branch below runs and starts the sync.
                        if (getIdentity4().getExchangeModernAuth() && !modernAuthSyncStarted) {
                            modernAuthSyncStarted = true;
                            Toast.makeText(context, "Starting Modern Auth Sync ...", Toast.LENGTH_LONG).show();
                            Identity identity = getIdentity4();
                            identity.setContactsUseNative(ContactsSource.Exchange.getCode());
                            identity.updateById(identity.getRowId());
                        } else {
                            if (!getIdentity4().getExchangeModernAuth()) {
                                FlavorUtils.onAccountSynced(this, identity4);
                            } else {
                                FlavorUtils.startSync();
                            }
                        }
                    } else {
                        // With unchanged credentials, a sync is started only when the source was
                        // not already Exchange.
                        if (originalAccountType != ContactsSource.Exchange.getCode()) {
                            if (!getIdentity4().getExchangeModernAuth()) {
                                FlavorUtils.onAccountSynced(this, identity4);
                            } else {
                                FlavorUtils.startSync();
                            }
                        }
                    }
                    Toast.makeText(context, R.string.successful_exchange_contacts_initiated, Toast.LENGTH_LONG).show();
                    Identity identity = identity4;
                    identity.setContactsUseNative(Integer.parseInt("2"));
                    identity.updateById(identity.getRowId());
                    exchangeConnected = true;
                    // The cached contacts layout may not exist yet; if it is null, the sub-label
                    // update is skipped.
                    contactsGroup = AppSettingFactory.getCachedLayout(SettingTemplate.IdentityContacts);

                    if (contactsGroup != null) {
                        RadioSettingControl contactsUse = (RadioSettingControl) findControlInLayout(contactsGroup, settingKey);
                        if (contactsUse != null) {
                            // Among the sub-labels, only the Exchange entry has its text replaced
                            // with the Exchange user name.
                            for (Map.Entry<SettingItem, TextView> mapElement : contactsUse.getSubLabelMap().entrySet()) {
                                if (mapElement.getKey() == SettingItem.IdentityContactsUseExchange) {
                                    TextView subLabel = mapElement.getValue();
                                    if (subLabel != null) {
                                        subLabel.setText(identity4.getExchangeUser());
                                        SecureLog.infoStrict(logTag, "Setting text for Exchange user: " + identity4.getExchangeUser());
                                    }
                                }
                            }
                        }
                    }
                    if(!isFinishing()) finish();
                } else {
                    // pull is true only for events from the onBackPressed probe, which shows its
                    // own connect prompt instead of this toast.
                    if (!flags.pull) {
                        Toast.makeText(context, R.string.exchange_sign_in_error, Toast.LENGTH_LONG).show();
                    }
                    exchangeConnected = false;
                }
            }
        } catch(Exception exception){
           SecureLog.error(logTag,"subscribeComplete  Exception: "+exception.getMessage());
        }
    }

    /**
     * Copies the trimmed text of each existing field into the identity and saves it, so the stored
     * values match what is on screen when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            Identity identity = getIdentity4();
            if (null == identity) return;
            if (null != domainField) {
                identity.setExchangeServer(domainField.getText().trim());
            }
            if (null != userField) {
                identity.setExchangeUser(userField.getText().trim());
            }
            if (null != passwordField) {
                identity.setExchangePassword(passwordField.getText().trim());
            }
            identity.updateById(identity.getRowId());
        } catch(Exception exception){
           SecureLog.error(logTag, "onRestart exception : "+exception.getMessage());
        }
    }

    /**
     * Looks up the three input controls, attaches the server watcher, then records the original
     * source and the snapshot, and starts the sync monitor last.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(logTag, " onCreate ");
        try {
            domainField = (TextInputView) findControlById(SettingItem.IdentityExchangeDomain);
            userField = (TextInputView) findControlById(SettingItem.IdentityExchangeUser);
            passwordField = (TextInputView) findControlById(SettingItem.IdentityExchangePassword);
            // Only afterTextChanged does any work; it recomputes modernAuthAccount from scratch on
            // every edit.
            domainField.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // For example, "Office365.com" becomes "office365.com", which matches the
                    // third host, so the user and password fields are hidden; "mail.office365.com"
                    // matches no host, so they stay visible.
                    String exchType = editable.toString().toLowerCase();
                    modernAuthAccount = false;
                    for (int i = 0; i < exchangeServerHosts.length; i++) {
                        int count = exchangeServerHosts[i].length();
                        int length = exchType.length();
                        if (exchType.length() > 0 && !modernAuthAccount && exchType.equalsIgnoreCase(exchangeServerHosts[i])
                                && length == count) {
                            getIdentity4();
                            userField.getEditText().setEnabled(false);
                            passwordField.getEditText().setEnabled(false);
                            userField.setEnabled(false);
                            passwordField.setEnabled(false);
                            userField.setVisibility(View.GONE);
                            passwordField.setVisibility(View.GONE);
                            modernAuthAccount = true;
                            if (null != menu) {
                                final MenuItem item = menu.findItem(R.id.setting_connect);
                                if (null != item) {
                                    item.setTitle(R.string.start_home);
                                }
                            }
                            hideSoftKeyboard();
                        }
                    }
                    // No match re-shows and re-enables both fields, stores false as the identity's
                    // modern-auth flag and renames the menu item to login. The match path does not
                    // write that flag to the identity.
                    if (!modernAuthAccount) {
                        Identity identity = getIdentity4();
                        userField.setVisibility(View.VISIBLE);
                        passwordField.setVisibility(View.VISIBLE);
                        userField.setVisibility(View.VISIBLE);
                        passwordField.setVisibility(View.VISIBLE);
                        userField.setEnabled(true);
                        passwordField.setEnabled(true);
                        userField.getEditText().setEnabled(true);
                        passwordField.getEditText().setEnabled(true);
                        userField.invalidate();
                        passwordField.invalidate();
                        controlLayout.invalidate();
                        identity.setExchangeModernAuth(false);
                        identity.updateById(identity.getRowId());
                        if (null != menu) {
                            final MenuItem item = menu.findItem(R.id.setting_connect);
                            if (null != item) {
                                item.setTitle(R.string.login);
                            }
                        }
                    } else {
                        if (!modernAuthSyncStarted) {
                            modernAuthSyncStarted = true;
                        }
                    }
                }
            });
            // Recorded before the snapshot; the back and cancel paths compare against this value.
            originalAccountType = MyIDsApplication.getContactsUseCurrent();
            saveOriginalSettings();
            syncStateMonitor = new SyncStateMonitor(context);
            // When a sync starts with unchanged credentials, the stored values are reset from the
            // snapshot. With changed credentials, those values become the new snapshot, so
            // credentialsChanged then reports false.
            syncStateMonitor.setListener(new SyncStateMonitor.SyncStateListener() {
                @Override
                public void onSyncIdle() {
                }

                @Override
                public void onSyncStarted() {
                    if (!credentialsChanged())
                        restoreOriginalSettings();
                    else {
                        saveOriginalSettings();
                    }
                }
            });
            syncStateMonitor.start();
        }catch(Exception exception){
            SecureLog.error(logTag, "onCreate exception : " +exception.getMessage());
        }
    }

    @Override
    public void onMAMDestroy() {
        // Stops the sync monitor that was started in onMAMCreate, if creation got that far.
        super.onMAMDestroy();
        if(null != syncStateMonitor) {
            syncStateMonitor.stop();
        }
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        SecureLog.info(logTag, " onResume ");
    }

    /**
     * Deletes every IdentityContact row whose identity column equals the given id;
     * subscribeComplete passes the identity's row id as a string. The deleted row count is logged.
     */
    public static void removeExchangeContacts(String number) {
        try{
            int res = (new IdentityContact()).deleteWhere("identity=?", new String[]{"" + number});
            SecureLog.info(logTag," contacts deleted: "+res);
        }catch(Exception exception){
            SecureLog.error(logTag, "removeExchangeContacts  Exception: "+exception.getMessage());
        }
    }

    /**
     * Handles only the sign-in request. A result other than OK still starts a sync, and both
     * outcomes then go through onBackPressed, which decides whether to probe or close.
     */
    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onMAMActivityResult(requestCode, resultCode, data);
            if (requestCode == FlavorUtils.REQUEST_SIGN_IN) {
                if (resultCode != RESULT_OK) {
                    FlavorUtils.startSync();
                }
                onBackPressed();
            }
        } catch(Exception exception){
            SecureLog.error(logTag, "onActivityResult  Exception: "+exception.getMessage());
        }
    }
}
