package com.sydera.webclientlibrary;

import android.os.Bundle;
import android.text.TextUtils;
import app.log.SecureLog;
import com.datatheorem.android.trustkit.TrustKit;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebRequest {

    public static final String TAG = "WebRequest";
    public static boolean dataChannelActive = false;
    public static final String DOMAIN_SUFFIX = ".service.example";
    public int connectTimeout = 12 * 1000;
    public int readTimeout = 10 * 1000;
    static final String KEYSTORE_TYPE = "BKS";
    public RequestCallback listener = null;
    private ValidationChecks retryPolicy = null;

    public String baseUrl = null;

    public String host = null;

    public Integer port = null;

    public String marketCode = null;

    public WebRequest(String baseUrl, String host, String marketCode) {
        this.baseUrl = baseUrl;

        this.host = host;

        this.marketCode = marketCode;

    }

    public WebRequest(String baseUrl, String host, String marketCode, int prt) {
        this.baseUrl = baseUrl;

        this.host = host;

        this.port = prt;

        this.marketCode = marketCode;

    }

    // Pins the connection's certificates through TrustKit for the URL's host.
    public static void configureTrustKit(HttpsURLConnection connection, URL url) {
        try {
            String hostName = url.getHost();
            connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(hostName));
        } catch (Exception e) {
            SecureLog.info(TAG, "addTrustKitToConnection exxception : " + e.getMessage());
        }
    }

    private static native byte[] brandMethodTwo();

    private static native String brandMethod();

    private static native String brandMethodThree();

    // Counts how often a path was seen and returns it with its 1-based index appended.
    private String indexedKey(String path, HashMap<String, Integer> indexes) {
        int index = 1;
        if (indexes.containsKey(path)) index += indexes.get(path);

        indexes.put(path, index);
        return path + "[" + index + "]";
    }

    public static boolean isIpAddress(String string) {
        String IPADDRESS_PATTERN =
                "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                        "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        return pattern.matcher(string).find();
    }

    private void readAttributes(XmlPullParser rootXmlPullParser, Bundle target, String prefix) {
        int count = rootXmlPullParser.getAttributeCount();

        for (int i = 0; i < count; ++i) {
            String attName = rootXmlPullParser.getAttributeName(i);
            String attVal = rootXmlPullParser.getAttributeValue(i);
            String attributeName = (prefix + "." + attName).toLowerCase();
            target.putString(attributeName, attVal);
            SecureLog.infoStrict(TAG, "ATTR: " + attributeName + " VAL: " + attVal);
        }
    }

    // Walks one element and its children, storing attributes and text under dotted, indexed keys.
    private void readElements(XmlPullParser rootXmlPullParser, Bundle target, String prefix, HashMap<String, Integer> indexes) throws XmlPullParserException, IOException {
        int eventType = rootXmlPullParser.getEventType();
        boolean root = false;
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (!root) {
                        String path = prefix.length() > 0 ? (prefix + ".") : "";
                        root = true;
                        prefix = indexedKey(path + rootXmlPullParser.getName(), indexes);
                        readAttributes(rootXmlPullParser, target, prefix);
                    } else {
                        SecureLog.infoStrict(TAG, "START_TAG: " + prefix);
                        readElements(rootXmlPullParser, target, prefix, indexes);
                    }

                    break;
                case XmlPullParser.TEXT:
                    String text = rootXmlPullParser.getText();
                    if (text != null) text = text.trim();
                    if (!TextUtils.isEmpty(text)) {
                        String key = prefix.toLowerCase();
                        SecureLog.infoStrict(TAG, "START_TAG: " + key + " VAL: " + text);
                        target.putString(key, text);
                    }

                    break;
                default:
                    SecureLog.infoRedacted(TAG, "WHAT event type? " + eventType);
            }

            eventType = rootXmlPullParser.next();
        }
    }

    private HttpsURLConnection openPostConnection(String urlString, String post, boolean omitPort, int connectTimeout) throws IOException {
        if(connectTimeout == 0) connectTimeout = this.connectTimeout;

        String fullUrl = baseUrl() + urlString;
        if (omitPort) {
            fullUrl = baseUrlWithoutPort() + urlString;
        }
        URL url = new URL(fullUrl);

        SecureLog.infoStrict(TAG + "..adk", "" + fullUrl);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        configureTrustKit(conn, url);
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            int length = post.getBytes().length;
            conn.setFixedLengthStreamingMode(length);
        }
        catch (Exception iox) {
            SecureLog.debug(TAG, " iox" + iox.getMessage());
        }
        conn.setUseCaches(false);
        conn.setDoInput(true);

        PrintWriter pw = new PrintWriter(conn.getOutputStream());

        pw.print(post);
        pw.close();

        return conn;
    }

    private HttpsURLConnection openPostConnectionForUrl(String urlString, String post, boolean omitPort, int connectTimeout, String suffix) throws IOException {
        if(connectTimeout == 0) connectTimeout = this.connectTimeout;

        String fullUrl = buildUrl(suffix) + urlString;
        if (omitPort) {
            fullUrl = baseUrlWithoutPort() + urlString;
        }
        URL url = new URL(fullUrl);

        SecureLog.infoStrict(TAG + "..adk", "" + fullUrl);
        HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        configureTrustKit(conn, url);
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            int length = post.getBytes().length;
            conn.setFixedLengthStreamingMode(length);
        }
        catch (Exception iox) {
            SecureLog.debug(TAG, " iox" + iox.getMessage());
        }
        conn.setUseCaches(false);
        conn.setDoInput(true);

        PrintWriter pw = new PrintWriter(conn.getOutputStream());

        pw.print(post);
        pw.close();

        return conn;
    }

    private String lastDomainPart(String code){
        if(code == null){
            SecureLog.info(TAG, "Market code is null");
            return null;
        }
        String[] parts = code.split("\\.");
        if(parts.length > 1) return parts[parts.length - 1].trim();
        else return code.trim();
    }

    public String baseUrl() {
        StringBuilder url = new StringBuilder();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(host) || isIpAddress(host) == true) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(marketCode)) {
                builder.append(lastDomainPart(marketCode));
                builder.append(DOMAIN_SUFFIX);
            }
            if (!TextUtils.isEmpty(builder.toString()) && !TextUtils.isEmpty(baseUrl)) {
                url.append(baseUrl);
                url.append("://");
                url.append(builder.toString());
            }
        } else {
            url.append(baseUrl);
            url.append("://");
            url.append(host);
        }

        if (port != null) {
            url.append(":");
            url.append(port);
        }
        return url.toString();

    }

    public String buildUrl(String host) {
        StringBuilder url = new StringBuilder();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(host) || isIpAddress(host) == true) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(marketCode)) {
                builder.append(lastDomainPart(marketCode));
                builder.append(DOMAIN_SUFFIX);
            }
            if (!TextUtils.isEmpty(builder.toString()) && !TextUtils.isEmpty(baseUrl)) {
                url.append(baseUrl);
                url.append("://");
                url.append(builder.toString());
            }
        } else {
            url.append(baseUrl);
            url.append("://");
            url.append(host);
        }

        if (port != null) {
            url.append(":");
            url.append(port);
        }
        return url.toString();

    }

    public String baseUrlWithoutPort() {
        StringBuilder url = new StringBuilder();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(host) || isIpAddress(host) == true) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(marketCode)) {
                builder.append(lastDomainPart(marketCode));
                builder.append(DOMAIN_SUFFIX);
            }
            if (!TextUtils.isEmpty(builder.toString()) && !TextUtils.isEmpty(baseUrl)) {
                url.append(baseUrl);
                url.append("://");
                url.append(builder.toString());
            }
        } else {
            url.append(baseUrl);
            url.append("://");
            url.append(host);
        }
        return url.toString();

    }
}
