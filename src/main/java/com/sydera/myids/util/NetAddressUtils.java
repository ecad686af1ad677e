/*
 * Parses and resolves "host:port" strings and reads local interface addresses. Port handling
 * splits on ':' and acts only when exactly two fields result, so IPv6 literals pass through
 * unchanged; resolveHost and resolveHostAddress do DNS lookups that fall back to the input when
 * the name is unknown, and the IPv4 and IPv6 tests are a regex and an exclusion check.
 */
package com.sydera.myids.util;

import app.log.SecureLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for NetAddress
 */
public class NetAddressUtils {
    private static final String TAG = "NetAddressUtil";
    /**
     * Returns the first non-loopback, non-link-local IPv4 address in enumeration order. Returns
     * null when none is found or when enumerating the interfaces fails.
     */
    public static String getLocalIpv4Address() {
        // Every match is collected and logged, but only the first is returned.
        List<String> addresses = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces;
        SecureLog.infoStrict(TAG, "getLocalIpv4Addresses ");
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();

            for (; interfaces != null && interfaces.hasMoreElements(); ) {
                Enumeration<InetAddress> ips = null;
                NetworkInterface nif = null;
                if (interfaces != null) {
                    nif = interfaces.nextElement();
                    ips = nif.getInetAddresses();
                }

                while (ips.hasMoreElements()) {
                    InetAddress address = ips.nextElement();

                    if (!address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()
                            && isIpv4Address(address.getHostAddress())) {
                        SecureLog.infoStrict(TAG, "getLocalIpv4Addresses: "
                                + address.getHostAddress().toString());
                        addresses.add(address.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException ex) {
            SecureLog.warn(TAG, "Impossible to get ip address", ex);
        }
        if (addresses.isEmpty())
            return null;
        else
            return addresses.get(0);
    }
    /**
     * "host:5060" gives "5060"; "host", "host:" (split drops the empty last field) or an IPv6
     * literal give null.
     */
    public static String getPortFromAddress(String address) {
        if (address != null) {

            String[] fields = address.split(":");
            if (fields.length == 2) {
                return fields[1];
            }

        }

        return null;
    }
    /**
     * Any ':' counts, so an IPv6 literal also reports a port.
     */
    public static boolean hasPort(String address) {
        return address != null ? address.contains(":") : false;
    }
    /**
     * The port is split off only when there is exactly one ':'. InetAddress.getAllByName does a
     * blocking DNS lookup and the first IPv4 result replaces the host; an unknown host keeps the
     * name. "name:5061" becomes the IPv4 address plus ":5061" when argPort is true, or the bare
     * address otherwise.
     */
    public static String resolveHost(String destinatio, boolean argPort) {
        String host = destinatio;
        String port = null;
        if (destinatio != null) {
            String[] parts = destinatio.split(":");
            if (parts.length == 2) {
                host = parts[0];
                port = parts[1];
            }
            try {
                InetAddress[] alldnsAddr = InetAddress.getAllByName(host);
                for (InetAddress addr : alldnsAddr) {
                    String ip = addr.getHostAddress();
                    if ((ip != null) && (isIpv4Address(ip))) {
                        host = ip;
                        break;
                    }
                }
            } catch (UnknownHostException e) {
            }
            if (port != null && argPort) {
                host += ":" + port;
            }
        }
        return host;
    }
    public static boolean isIpv4Address(String value) {
        String ipv4Pattern = "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$";
        Pattern ptn = Pattern.compile(ipv4Pattern);
        Matcher mcr = ptn.matcher(value);
        return mcr.matches();
    }
    /**
     * Works by exclusion: anything that is not dotted IPv4 and has no '%' returns true, a host
     * name included.
     */
    public static boolean isIpv6Address(String address) {
        boolean isIpv6 = !NetAddressUtils.isIpv4Address(address);
        if (isIpv6) {
            isIpv6 = !address.contains("%");
        }
        return isIpv6;
    }

    public static boolean isTunInterface(String interfaceName) {
        return interfaceName != null && interfaceName.toUpperCase().contains("TUN");
    }
    /**
     * Zero or several ':' leave the input unchanged, matching getPortFromAddress.
     */
    public static String stripPort(String remoteAddress) {
        String addr = remoteAddress;
        if (remoteAddress != null) {
            String[] parts = remoteAddress.split(":");
            if (parts.length == 2) {
                addr = parts[0];
            }
        }
        return addr;
    }
    public static String extractHost(String destination) {
        String host = destination;
        if (destination != null) {
            String[] parts = destination.split(":");
            if (parts.length == 2) {
                host = parts[0];
            } else if (parts.length == 3) {
                if (parts[1].length() > 10) {
                    String _3ds = parts[1];
                    host = _3ds.substring(2);
                }
            }
        }
        return host;
    }
    /**
     * Returns the looked-up address text when it differs from the input, otherwise the input,
     * which is also returned for an unknown host.
     */
    public static String resolveHostAddress(String host) {
        String ip = host;
        if (host != null) {
            try {
                InetAddress addr = InetAddress.getByName(host);
                String sip = addr.getHostAddress();
                if ((sip != null) && (!sip.equals(host))) {
                    ip = sip;
                }
            } catch (UnknownHostException ex) {

            }
        }
        return ip;
    }
    
}
