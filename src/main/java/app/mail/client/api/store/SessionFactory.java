package app.mail.client.api.store;

import android.content.Context;

import app.mail.client.api.ImportTracker;
import app.mail.client.api.MailStore;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Opens a MailStore from a store URL: scheme://user:password@host:port, where scheme is "imap"
 * (plain), "imap+tls" (STARTTLS required) or "imap+ssl" (IMAP over SSL). The user name is URL
 * encoded; the password is taken as written. A trailing "+" on the scheme is ignored.
 */
public final class SessionFactory {

    private SessionFactory() {
    }

    /**
     * Connects and logs in. options: further mail session properties, or null.
     */
    public static MailStore openStore(String url, Context context, Properties options) throws ImportTracker {
        if (url == null) {
            throw new ImportTracker("No store URL", null);
        }
        int schemeEnd = url.indexOf("://");
        int at = url.lastIndexOf('@');
        if (schemeEnd < 0 || at < schemeEnd) {
            throw new ImportTracker("Bad store URL", null);
        }
        String scheme = url.substring(0, schemeEnd);
        if (scheme.endsWith("+")) {
            scheme = scheme.substring(0, scheme.length() - 1);
        }
        String credentials = url.substring(schemeEnd + 3, at);
        String hostPort = url.substring(at + 1);
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? credentials : credentials.substring(0, colon);
        String password = colon < 0 ? "" : credentials.substring(colon + 1);
        try {
            user = URLDecoder.decode(user, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ImportTracker("Bad user name", e);
        }
        int portColon = hostPort.lastIndexOf(':');
        String host = portColon < 0 ? hostPort : hostPort.substring(0, portColon);
        int port = -1;
        if (portColon >= 0) {
            try {
                port = Integer.parseInt(hostPort.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw new ImportTracker("Bad port in store URL", e);
            }
        }

        String protocol;
        Properties props = new Properties();
        if ("imap".equals(scheme)) {
            protocol = "imap";
        } else if ("imap+tls".equals(scheme)) {
            protocol = "imap";
            props.put("mail.imap.starttls.enable", "true");
            props.put("mail.imap.starttls.required", "true");
        } else if ("imap+ssl".equals(scheme)) {
            protocol = "imaps";
        } else {
            throw new ImportTracker("Unknown store scheme " + scheme, null);
        }
        props.put("mail.store.protocol", protocol);
        props.put("mail." + protocol + ".host", host);
        if (port > 0) {
            props.put("mail." + protocol + ".port", String.valueOf(port));
        }
        if (options != null) {
            props.putAll(options);
        }
        Session session = Session.getInstance(props);
        MailStore store;
        try {
            store = new MailStore(session, session.getStore(protocol), user, password);
        } catch (NoSuchProviderException e) {
            throw new ImportTracker("No mail provider for " + protocol, e);
        }
        store.connectStore();
        return store;
    }

}
