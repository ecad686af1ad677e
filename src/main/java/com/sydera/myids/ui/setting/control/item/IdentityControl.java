/*
 * Shows one identity's name, formatted number and plan icon, and keeps that row up to date through
 * EventBus events. bindIdentity reloads the identity by identityId at inflation, when
 * setIdentityId changes the id, and when a profile-change event arrives. The inner handler
 * registers itself when the control is built. It is registered again on attach if needed and
 * unregistered on detach. Its delete handler reacts to result codes carried in the event's number
 * field, and on code "0" it starts removal of the E911 subscriber. A separate helper shows a
 * single network-error dialog.
 */
package com.sydera.myids.ui.setting.control.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.DeleteE911SubscriberAction;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.util.IconDrawables;
import com.sydera.myids.ui.util.PlanProfile;
import com.sydera.myids.util.AlertUtil;
import com.sydera.myids.util.E164NumberUtils;

import app.contact.Identity;
import app.contacts.events.ContactCard;
import app.contacts.events.EmptyHolder;
import app.contacts.events.MessageEntry;
import app.contacts.events.ScheduledCall;
import app.log.SecureLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IdentityControl extends SettingBase {

    private static final String TAG = "SettingIdentity";
    /**
     * Field initializers run before the constructor body, so this handler is already registered
     * with EventBus when the constructor returns.
     */
    private IdentityEventHandler eventHandler = new IdentityEventHandler();
    private TextView numberView;
    private TextView nameView;
    private long identityId;
    private ImageView identityIcon;
    /**
     * Kept so showNetworkError can tell whether its dialog is still on screen.
     */
    AlertDialog networkDialog = null;
    private ImageView dropDownIcon;
    /**
     * Static, so it is shared by every IdentityControl. Once set to an identity number, later
     * deletes reuse it instead of reading the number again.
     */
    public static String cachedIdentityName = "";


    public IdentityControl(Context context, SettingItem item, long identityId) {
        super(context, item, R.layout.setting_identity);
        this.identityId = identityId;
        // inflateLayout binds the identity, so identityId must be assigned before it runs.
        inflateLayout(context);
    }

    private void showNetworkError(Context context) {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated calls do not stack dialogs.
        if (networkDialog == null || !networkDialog.isShowing()) {
            String dialogTitle = context.getString(R.string.call_network_unreachable);
            String message = context.getString(R.string.network_unreachable);
            AlertDialog.Builder builder = new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(context);
            builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            networkDialog = builder.create();
            // When the onboarding overlay is needed, the dialog gets an overlay window type so it
            // can appear above other apps. From Android O, apps must use TYPE_APPLICATION_OVERLAY
            // instead of TYPE_SYSTEM_ALERT.
            if (MyIDsApplication.getOnboarding().shouldShowTdmOverlay()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    networkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    networkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            networkDialog.setTitle(dialogTitle);
            networkDialog.show();
        }
    }

    public class IdentityEventHandler {

        public IdentityEventHandler() {
            // greenrobot EventBus throws if the same subscriber is registered twice, which is why
            // onAttachedToWindow checks isRegistered first.
            EventBus.getDefault().register(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleIdentityAdd(ContactCard card) {
            showDropDownIcon();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleIdentityDelete(ScheduledCall call) {

            // The progress indicator is dismissed for every delete event, whatever its result
            // code.
            if (activity != null) {
                activity.dismissProgress();
            }

            if (activity != null) {
                // On code "0", the identity is loaded, then deletion starts with the cached
                // number, the identity's SIP password (empty when null) and the device number from
                // the settings store.
                if (TextUtils.equals(call.number, "0")) {
                    Identity identity = activity.getIdentity();

                    try {
                        identity.loadById(identityId);
                        if (identity != null) {
                            String emmSipUsername = MyIDsApplication.getSettingsStore().getDeviceNumber();
                            String sipPassword = identity.getSipPassword() == null ? "" : identity.getSipPassword();
                            if (cachedIdentityName.isEmpty()) {
                                cachedIdentityName = identity.getNumber();
                            }
                            DeleteE911SubscriberAction.start(cachedIdentityName, sipPassword, emmSipUsername);
                            showDropDownIcon();
                            // The code is rewritten to "-1" before the same event is posted again.
                            // This handler receives it again but matches neither branch, so no
                            // second deletion starts.
                            call.number = "-1";
                            MessageEntry record = new MessageEntry();
                            record.sender = "0";
                            record.body = call.label;
                            record.time = call.time;
                            EventBus.getDefault().post(call);
                        }
                    } catch (Exception e) {
                        // Any failure during lookup or while starting the deletion is only logged,
                        // and the finally block still closes the identity.
                        SecureLog.info(TAG, "Identity delete follow-up error: " + e);
                    } finally {
                        if (identity != null) {
                            identity.close();
                        }
                    }
                } else if (TextUtils.equals(call.number, "23003")) {
                    Toast.makeText(activity, R.string.unable_to_delete_identity, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void handleIdentityProfileChange(EmptyHolder holder) {
            // A profile change reloads name, number and icon from storage for the current
            // identityId.
            bindIdentity();
        }
    }
    /**
     * Uses a fresh Identity and updates the views only when loadById finds the row; a failed load
     * leaves them unchanged. The identity is closed in every path, including after an exception.
     */
    private void bindIdentity() {
        Identity identity = new Identity();

        try {

            if (identity.loadById(identityId)) {
                nameView.setText(identity.getName());
                numberView.setText(E164NumberUtils.formatNumber(identity.getNumber()));

                int icon = identity.getIcon();
                // 0 falls back to the first icon
                if (icon == 0) {
                    icon = 1;
                }

                // Example: a stored icon of 0 becomes 1, so PlanProfile.fromValue(1) is used. If
                // no drawable comes back, the current image stays.
                PlanProfile planProfile = PlanProfile.fromValue(icon);
                Drawable cachedIcon = IconDrawables.getIconForTheme(activity, planProfile, false);
                if (cachedIcon != null) {
                    identityIcon.setImageDrawable(cachedIcon);
                }
            }
        } catch (Exception e) {
            SecureLog.info(TAG, "Identity bind error: " + e);
        } finally {
            identity.close();
        }
    }
    /**
     * Runs a sorted search on a short-lived Identity, closes it, and makes the drop-down arrow
     * visible; nothing in this class hides the arrow again.
     */
    private void showDropDownIcon() {
        Identity identity = new Identity();
        identity.searchSorted(null, null, null);
        identity.close();
        dropDownIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);

        nameView = (TextView) findViewById(R.id.setting_item_name);
        numberView = (TextView) findViewById(R.id.setting_item_number);

        identityIcon = (ImageView) findViewById(R.id.setting_identity_icon);
        dropDownIcon = (ImageView) findViewById(R.id.dropDownImageView);

        // The views must be found before bindIdentity and showDropDownIcon write into them.
        bindIdentity();
        showDropDownIcon();
    }

    /**
     * Checks connectivity with the application context and shows the unreachable alert itself when
     * offline. It returns the status so callers can stop early.
     */
    protected boolean isNetworkAvailable() {
        Context context = MyIDsApplication.getContext();
        boolean availableNetwork = ConnectivityReceiver.isConnected(context);
        SecureLog.info(TAG, "Network connection status: " + availableNetwork);

        if (!availableNetwork) {
            AlertUtil.showNetworkUnreachableAlert(context);
        }
        return (availableNetwork);
    }

    public void setIdentityId(long identityId) {
        // Rebinds only when the id actually changes, so setting the same id does not reload the
        // identity.
        if (this.identityId != identityId) {
            this.identityId = identityId;
            bindIdentity();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler may still be registered from construction, so this check avoids registering
        // it twice.
        if (!EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().register(eventHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops events from updating views that are no longer shown; the next
        // attach registers the handler again.
        EventBus.getDefault().unregister(eventHandler);
        super.onDetachedFromWindow();
    }
}
