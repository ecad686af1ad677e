/*
 * Holds IMAP connection settings and builds a connection URL from them. getDefault returns a
 * shared instance created when the class loads, and the public constructor builds instances with
 * any values.
 */
package com.sydera.myids_vvm.imap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ImapServerConfig {
    private static final boolean ENABLED = true;
    private static ImapServerConfig sConfig = new ImapServerConfig("15550100000/omtp/0/amr", "PASSWORD_PLACEHOLDER", "203.0.113.10", 143, true);
    private final String password;
    private final int port;
    private final String serverAddress;
    private final boolean useSsl;
    private final String userName;

    public ImapServerConfig(String userName, String password, String serverAddress, int port, boolean useSsl) {
        this.userName = userName;
        this.password = password;
        this.serverAddress = serverAddress;
        this.port = port;
        this.useSsl = useSsl;
    }

    public static ImapServerConfig getDefault() {
        return sConfig;
    }

    /**
     * Every Java platform must support UTF-8, so the catch is not expected to run; if it does, it
     * rethrows as an Error.
     */
    private String urlEncode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error("Not possible, all JVMs support UTF-8");
        }
    }

    public String getPassword() {
        return this.password;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public int getPort() {
        return this.port;
    }

    public String toUrl() {
        StringBuilder s = null;
        try {
            s = new StringBuilder();
            s.append(this.useSsl ? "imap+ssl" : "imap");
            s.append("://");
            s.append(urlEncode(getUserName()));
            s.append(":");
            s.append(getPassword());
            s.append("@");
            s.append(getServerAddress());
            s.append(":");
            s.append(getPort());
            String url = s.toString();
            // Clears the builder after the string is copied out, so the returned url is
            // unaffected.
            s.setLength(0);
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            if (s != null) {
                s.setLength(0);
            }
            return null;
        } catch (Throwable th) {
            if (s != null) {
                s.setLength(0);
            }
            throw th;
        }
    }

    public String getUserName() {
        return this.userName;
    }
}
