package com.sydera.myids.service.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import app.log.SecureLog;

/**
 * Finds the device's own IP address for the debug screens.
 */
public class NetworkIpHandler {
    private static final String TAG = "NetworkIpHandler";

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when none.
     */
    public String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "getLocalIpAddress exception: " + e.getMessage());
        }
        return "";
    }
}
