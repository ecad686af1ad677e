/*
 * Base row for the settings screen: a LinearLayout that inflates a given layout into itself and
 * keeps its enabled and visibility flags so they are reapplied on each attach. It writes values
 * through SettingPersist, either for the activity's current identity or globally. Subclasses that
 * return true from useMessageHandler get the stored value loaded on attach, then receive picker
 * events over EventBus through a MessageHandler; both paths end in onSettingLoad. Constructors do
 * not inflate, so a subclass must call inflateLayout itself before its views exist.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.widget.LinearLayout;

import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.setting.SettingActivity;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;

import app.log.SecureLog;
import app.contacts.events.ContactPicker;
import app.contacts.events.PickerState;
import app.contact.Identity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * Control base class for settings activity.
 */

public class SettingBase extends LinearLayout {
    protected String value;
    private static final String LOG_TAG = "SettingBase";
    /**
     * The hosting context is cast in every constructor, so the row can only be built inside a
     * SettingActivity; any other context throws ClassCastException.
     */
    protected SettingActivity activity;
    /**
     * Zero means no identity, and only a positive id is pushed to the activity.
     */
    protected long identityId = 0;
    private MessageHandler messageHandler;
    private SettingItem controlId = SettingItem.Static;
    /**
     * Remembered copies of the last enabled and visibility values, reapplied in
     * onAttachedToWindow.
     */
    private boolean enabled = true;
    private int visibility = VISIBLE;
    protected int layoutRes = R.layout.setting_base;
    /**
     * Selects this row's identity on the activity before a save, so getIdentity4 refers to it;
     * errors are only logged.
     */
    private void loadIdentity() {
        try {
            if(identityId > 0){
                activity.setIdentityId(identityId);
            }
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "loadIdentity" + ex.getMessage());
        }
    }

    public SettingBase(long iId, Context context, SettingItem id, int layoutResId) {
        super(context);
        this.identityId = iId;
        activity = (SettingActivity)context;
        controlId = id;
        layoutRes = layoutResId;
    }
    public SettingBase(Context context, SettingItem id) {
        super(context);
        activity = (SettingActivity)context;
        controlId = id;
    }

    public SettingBase(Context context, SettingItem id, int layoutResId) {
        super(context);
        activity = (SettingActivity)context;
        controlId = id;
        layoutRes = layoutResId;
    }

    public SettingBase(Context context, SettingItem id, int layoutResId, int visibility) {
        super(context);
        activity = (SettingActivity)context;
        controlId = id;
        layoutRes = layoutResId;
        this.visibility = visibility;
    }

    public SettingBase(Context context, SettingItem id, int layoutResId, boolean enabled) {
        super(context);
        activity = (SettingActivity)context;
        controlId = id;
        layoutRes = layoutResId;
        this.enabled = enabled;
    }

    protected void inflateLayout(Context context) {
        inflate(context, layoutRes, this);
    }

    protected boolean isCompact(){
        return false;
    }

    protected boolean useMessageHandler() {
        return false;
    }

    protected boolean isReadOnly() {
        return false;
    }

    protected boolean isSaveAllowed(){
        return activity.isBusy();
    }

    public SettingItem getControlId() {
        return controlId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    protected void onSettingLoad(String val) {
        SecureLog.debug(LOG_TAG,"onSettingLoad() - id: " + controlId.toString() + "   val: " + val);
        value = val;
    }
    protected void onSettingChanged(SettingItem settingId) {}

    /**
     * Saves val for the activity's identity when there is one, otherwise passes it to the
     * global-setting notification, then marks the activity busy.
     */
    protected void saveValue(String val) {
        // Must run before getIdentity4 so the identity lookup sees this row's identityId.
        loadIdentity();
        final Identity mIdentity = activity.getIdentity4();
        if(mIdentity != null)
            SettingPersist.putIdentitySetting(controlId, mIdentity, val);
        else
            SettingPersist.notifyGlobalSettingChanged(controlId, val);
        setModified(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVisibility(visibility);
        setEnabled(enabled);
        if (useMessageHandler()) {
            messageHandler = new MessageHandler(this);
            // Loads the stored value for the current identity, or the global value when there is
            // none, and delivers it to onSettingLoad; the handler registered just above keeps
            // receiving later picker events.
            String val = null;
            if (activity.getIdentity4()!=null) {
                val = SettingPersist.getIdentitySetting(controlId, activity.getIdentity4());
                SecureLog.info(LOG_TAG, "Settings saved value ::"+val);
            }else{
                val = SettingPersist.getGlobalSetting(controlId);
            }
            onSettingLoad(val);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so a detached row no longer receives events; a new handler is created on the
        // next attach.
        if (useMessageHandler()) {
            if (messageHandler != null) {
                EventBus.getDefault().unregister(messageHandler);
            }
            messageHandler = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }
    protected void setModified(boolean modified) {
        activity.setBusy(modified);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        this.visibility = visibility;
    }

    /**
     * Event receiver bound to one row; its constructor registers it on the default EventBus, and
     * its handlers run on the main thread.
     */
    public class MessageHandler {

        private static final String TAG = "SettingMessageHandler";

        private final SettingBase owner;

        public MessageHandler(SettingBase settingBase) {
            owner = settingBase;
            EventBus.getDefault().register(this);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSettingChangeEvent(final ContactPicker msg) {
            // Only events whose listener is this row's control id are passed on, with the query as
            // the new value.
            if (msg.listener == getControlId()) {
                owner.onSettingLoad(msg.query);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSettingEvent(final PickerState msg) {
            // Acts when the picker for this control closes, passing its title as the new value; a
            // null event is ignored.
            if (msg != null && msg.picker == controlId && !msg.open)
                owner.onSettingLoad(msg.title);
        }
    };

}
