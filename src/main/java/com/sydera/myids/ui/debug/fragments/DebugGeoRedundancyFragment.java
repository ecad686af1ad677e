/*
 * Debug screen for geo-redundancy that shows the preferred and active server names, the ADK, SIP,
 * STUN and auth addresses of the two server sides, the SIP state name and the network type with
 * the local IP address. onMAMCreate fetches the redundancy manager and registers on the default
 * EventBus before any views are bound; refresh needs both the manager and the bound views. The two
 * buttons switch servers through the manager and then redraw everything, while server-change
 * events only update the active name.
 */
package com.sydera.myids.ui.debug.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.network.NetworkIpHandler;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.util.GeoRedundancyManager;

import app.log.SecureLog;
import app.contacts.events.EventRecord;
import app.contact.ServerRecord;
import app.sip.account.SipManager;

import app.sip.account.SipAccount;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DebugGeoRedundancyFragment extends MAMFragment {
    private static final String TAG = "DebugGeoRedundancyFragment";

    private TextView preferredValue = null;
    private TextView currentValue = null;
    private TextView lhsAdkValue = null;
    private TextView lhsSipValue = null;
    private TextView lhsStunValue = null;
    private TextView lhsAuthValue = null;
    private TextView rhsAdkValue = null;
    private TextView rhsSipValue = null;
    private TextView rhsStunValue = null;
    private TextView rhsAuthValue = null;

    private Button failoverButton = null;
    private Button preferredButton = null;
    private TextView sipStatus = null;
    private TextView connectivityStatus = null;


    /**
     * Obtained from MyIDsApplication.getHelper() in onMAMCreate and used by refresh and both
     * button handlers.
     */
    GeoRedundancyManager redundancyManager = null;

    private void bindViews(View rootView) {
        preferredValue = rootView.findViewById(R.id.tvPreferredValue);
        currentValue = rootView.findViewById(R.id.tvCurrentValue);
        lhsAdkValue = rootView.findViewById(R.id.tvLhsAdkValue);
        lhsSipValue = rootView.findViewById(R.id.tvLhsSipValue);
        lhsStunValue = rootView.findViewById(R.id.tvLhsStunValue);
        lhsAuthValue = rootView.findViewById(R.id.tvLhsAuthValue);
        rhsAdkValue = rootView.findViewById(R.id.tvRhsAdkValue);
        rhsSipValue = rootView.findViewById(R.id.tvRhsSipValue);
        rhsStunValue = rootView.findViewById(R.id.tvRhsStunValue);
        rhsAuthValue = rootView.findViewById(R.id.tvRhsAuthValue);
        failoverButton = rootView.findViewById(R.id.btnFailover);
        preferredButton = rootView.findViewById(R.id.btnPrefered);
        sipStatus = rootView.findViewById(R.id.tvSipStatus);
        connectivityStatus = rootView.findViewById(R.id.tvConnectivityStatus);
    }


    public static DebugGeoRedundancyFragment newInstance() {
        return new DebugGeoRedundancyFragment();
    }

    /**
     * Redraws the fields from the stored server records and live state. One ServerRecord first
     * loads the preferred server by id, so the preferred name changes only when that lookup
     * succeeds, and is then reused to step through all records. Any exception is logged and ends
     * the redraw, leaving later fields as they were; the record is closed either way.
     */
    private void refresh() {
        // LHS Servers, RHS Servers
        ServerRecord servers = new ServerRecord();
        try {
            if (servers.loadById(redundancyManager.getPreferredServer())) {
                preferredValue.setText(servers.getName());
            }
            currentValue.setText(redundancyManager.getActiveName());
            if (servers.get()) {
                do {
                    // A record named SERVER_SIDES[0] fills the left column and any other name
                    // fills the right one, so with more than two records the last such record's
                    // addresses are the ones shown.
                    if (TextUtils.equals(servers.getName(), GeoRedundancyManager.SERVER_SIDES[0])) {
                        lhsAdkValue.setText(servers.getAdkAddresses());
                        lhsSipValue.setText(servers.getSipAddresses());
                        lhsStunValue.setText(servers.getStunAddresses());
                        lhsAuthValue.setText(servers.getAuthAddresses());
                    } else {
                        rhsAdkValue.setText(servers.getAdkAddresses());
                        rhsSipValue.setText(servers.getSipAddresses());
                        rhsStunValue.setText(servers.getStunAddresses());
                        rhsAuthValue.setText(servers.getAuthAddresses());
                    }
                } while (servers.next());
            }
            // SIP Status
            sipStatus.setText(SipAccount.stateName(SipManager.getSipState()));
            // Connectivity status -  Interface
            connectivityStatus.setText(
                    ConnectivityReceiver.connectionTypeName(ConnectivityReceiver.getConnectionType(getActivity())) +
                            " " +
                            new NetworkIpHandler().getLocalIpAddress()
            );
        } catch (Exception e) {
            SecureLog.error(TAG, "DebugGeoRedundancyFragment" + "exception : " + e.getMessage());
        } finally {
            servers.close();
        }
    }

    /**
     * Each button asks the manager to change the active server and then calls refresh at once so
     * the screen shows the result.
     */
    private void bindListeners() {
        failoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redundancyManager.failover();
                refresh();
            }
        });

        preferredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redundancyManager.returnToPreferred();
                refresh();
            }
        });
    }


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        redundancyManager = MyIDsApplication.getHelper();
        EventBus.getDefault().register(this);
    }


    /**
     * Sets only the active name, from the event title; with no thread mode given, EventBus
     * delivers it on the posting thread.
     */
    @Subscribe
    public void onServerChange(EventRecord event) {
        currentValue.setText(event.title);
    }

    @Override
    public android.view.View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.debug_geo_redundancy, container, false);
        bindViews(rootView);
        bindListeners();
        refresh();

        return rootView;
    }

    /**
     * Pairs with the register call in onMAMCreate, so events stop once the fragment is destroyed.
     */
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        EventBus.getDefault().unregister(this);
    }

}
