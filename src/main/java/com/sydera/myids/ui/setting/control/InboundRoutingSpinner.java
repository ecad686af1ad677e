/*
 * Spinner row for inbound call routing that asks for the current value with GetDataChannelAction
 * when built and moves its selection from EventBus replies. The handler object is created with the
 * spinner, registering itself and starting the request; attach re-registers it if needed and
 * detach unregisters it. Interval or period values in the replies are mapped to a spinner position
 * through SettingPersist.getInboundRouting().fromMechanism.
 */
package com.sydera.myids.ui.setting.control;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.actions.GetDataChannelAction;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.setting.control.item.SpinnerSetting;

import app.contacts.events.CalendarSettings;
import app.contacts.events.SyncPolicy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class InboundRoutingSpinner extends SpinnerSetting {

    private static final String TAG = "SettingSpinnerRoutingIn";
    /**
     * Field initializers run after the superclass constructor returns. Registration and the
     * request therefore happen once per spinner, before the view is attached.
     */
    private final InboundRoutingEvents eventHandler = new InboundRoutingEvents();
    public InboundRoutingSpinner(Context context, SettingItem id, int labelResId, int layoutResId, String[] items) {
        super(context, id, labelResId, layoutResId, items);

        inflateLayout(context);

    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    public class InboundRoutingEvents {
        private InboundRoutingEvents() {
            EventBus.getDefault().register(this);
            String username = MyIDsApplication.getSettingsStore().getDeviceNumber();
            GetDataChannelAction.start(activity, username, activity.getIdentityId());
        }

        protected void finalize() throws Throwable {
            super.finalize();

            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void getCallMechanismIn(CalendarSettings status) {
            if((status != null)&&(status.syncEnabled) && (!status.notify)) {
                spinner.setSelection(SettingPersist.getInboundRouting().fromMechanism(status.intervalMillis));
            }
        }

        /**
         * A reply with enabled set and wifiOnly clear moves the selection, with a success toast
         * when deleteRemote is set. A reply with both wifiOnly and deleteRemote set shows a
         * failure toast instead.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void getCallMechanismSetIn(SyncPolicy status) {
            Log.i(TAG,"settings inbound value is updated in spinner::::" + status.deleteRemote);
            if( (status != null) && (status.enabled) && (!status.wifiOnly) ) {

                if (status.deleteRemote) {
                    Toast.makeText(activity, R.string.setting_inbound_calls_success, Toast.LENGTH_SHORT).show();
                }

                spinner.setSelection(SettingPersist.getInboundRouting().fromMechanism(status.periodMillis));
            } else if(status.wifiOnly && status.deleteRemote) {
                Toast.makeText(activity, R.string.setting_inbound_calls_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler registered itself in its constructor, so this registers it only after an
        // earlier detach.
        if (!EventBus.getDefault().isRegistered(eventHandler)) {
            EventBus.getDefault().register(eventHandler);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(eventHandler);
        super.onDetachedFromWindow();
    }
}
