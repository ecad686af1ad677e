/*
 * Sends GET and form-encoded POST requests to a server whose URL is built from a scheme, a host or
 * a market code, and an optional port, and flattens XML replies into an Android Bundle. Most
 * request methods loop. Each attempt opens a connection through baseUrl, buildUrl or
 * baseUrlWithoutPort, installs TrustKit's socket factory on HTTPS connections and reads the reply.
 * The method then asks the retry policy or CertificateHandler whether to try again. XML replies go
 * through readElements, which uses indexedKey and a per-call HashMap to give repeated elements
 * keys such as "item[1]" and "item[2]"; other replies are stored whole under "body". Failures go
 * into the same bundle under "return[1]", "desc[1]" and "exception[1]", and fetchAsync runs
 * requestData on an AsyncTask and hands the bundle to a RequestCallback.
 */
package com.sydera.webclientlibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import app.branding.AppConfig;
import app.log.SecureLog;
import com.datatheorem.android.trustkit.TrustKit;
import com.sydera.multilineforintune.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance keeps one server's URL parts, timeouts, callback and retry policy in its own
 * fields; dataChannelActive is the only static field that changes at run time.
 */
public class WebRequest {

    public static final String TAG = "WebRequest";
    /**
     * Shared by every instance. requestData, both postXml methods and postXmlData clear it when a
     * 200 reply arrives. While it is set, an IOException ends the request with a connection error
     * instead of consulting the retry policy.
     */
    public static boolean dataChannelActive = false;
    public static final String DOMAIN_SUFFIX = ".service.example";
    /**
     * In milliseconds. The POST helpers fall back to it when their caller passes a connect timeout
     * of 0, and requestData always uses it.
     */
    public int connectTimeout = 12 * 1000;
    /**
     * In milliseconds. Every request except uploadFile sets it as the read timeout. Half of it,
     * 5000 ms with this value, is the pause before a retry that follows a ConnectException, or any
     * non-SSL exception in postGetDataChannel.
     */
    public int readTimeout = 10 * 1000;
    static final String KEYSTORE_TYPE = "BKS";
    /**
     * Callback handed to RequestTask by fetchAsync; fetchAsyncWithListener and setListener replace
     * it.
     */
    public RequestCallback listener = null;
    /**
     * Asked through isValidCode or isValidRange whether a failed attempt should be repeated, with
     * -1 standing for a failure that produced no status code. While it is null, only the SSL
     * branches that consult CertificateHandler can repeat a request.
     */
    private ValidationChecks retryPolicy = null;

    /**
     * Written before "://" when URLs are built, so it holds only the scheme; when it is empty no
     * usable URL can be built.
     */
    public String baseUrl = null;

    /**
     * Used as the URL host unless it is empty or an IPv4 address, in which case the host is
     * derived from marketCode.
     */
    public String host = null;

    /**
     * Appended as ":" plus the number by baseUrl and buildUrl when not null; baseUrlWithoutPort
     * never adds it.
     */
    public Integer port = null;

    /**
     * Its last dot-separated part followed by DOMAIN_SUFFIX forms the fallback host.
     */
    public String marketCode = null;

    /**
     * Leaves port null, so built URLs carry no explicit port until setServer sets one.
     */
    public WebRequest(String baseUrl, String host, String marketCode) {
        this.baseUrl = baseUrl;

        this.host = host;

        this.marketCode = marketCode;

    }

    /**
     * Same as the three-argument constructor, but every URL from baseUrl and buildUrl ends with
     * ":" followed by prt.
     */
    public WebRequest(String baseUrl, String host, String marketCode, int prt) {
        this.baseUrl = baseUrl;

        this.host = host;

        this.port = prt;

        this.marketCode = marketCode;

    }

    // Pins the connection's certificates through TrustKit for the URL's host.
    public static void configureTrustKit(HttpURLConnection connection, URL url) {
        if (!(connection instanceof HttpsURLConnection)) {
            // Plain http (the port 8020 setting) has no certificates to pin.
            return;
        }
        // Any failure while obtaining TrustKit's factory is only logged; the connection keeps its
        // default socket factory and the request still goes ahead.
        try {
            String hostName = url.getHost();
            ((HttpsURLConnection) connection).setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(hostName));
        } catch (Exception e) {
            SecureLog.info(TAG, "addTrustKitToConnection exxception : " + e.getMessage());
        }
    }

    private static native byte[] brandMethodTwo();

    private static native String brandMethod();

    private static native String brandMethodThree();

    // Counts how often a path was seen and returns it with its 1-based index appended.
    private String indexedKey(String path, HashMap<String, Integer> indexes) {
        // With indexes empty, "a.b" gets index 1 and yields "a.b[1]"; a second "a.b" finds 1
        // stored, gets 1 + 1 = 2 and yields "a.b[2]". Counts are kept per unindexed path in the
        // caller's map, so same-named siblings are numbered in document order.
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

    /**
     * Stores every attribute of the current start tag as a string under prefix, a dot and the
     * attribute name, all lowercased. With prefix "Item[1]" the attribute "Id" lands under
     * "item[1].id", and an existing key is overwritten.
     */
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
        // The first START_TAG this call meets becomes its element: the element's indexed key
        // becomes the prefix and its attributes are stored. Each later START_TAG is a child, read
        // by a recursive call that returns on the child's END_TAG, and the next() below moves past
        // it. Non-blank text goes under the element's lowercased key, so a top-level
        // <return>0</return> yields "return[1]" = "0".
        int eventType = rootXmlPullParser.getEventType();
        boolean root = false;
        // Ends on this element's END_TAG, leaving the parser on it, or at END_DOCUMENT; an END_TAG
        // met before any start tag returns at once with nothing stored.
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (!root) {
                        // A dot separates parent and child only when a parent prefix exists, so
                        // top-level elements get keys like "item[1]" and nested ones
                        // "item[1].name[1]".
                        String path = prefix.length() > 0 ? (prefix + ".") : "";
                        root = true;
                        prefix = indexedKey(path + rootXmlPullParser.getName(), indexes);
                        readAttributes(rootXmlPullParser, target, prefix);
                    } else {
                        SecureLog.infoStrict(TAG, "START_TAG: " + prefix);
                        // The child call receives this element's indexed key as its prefix and the
                        // same index map, so nested keys and sibling counts build on it.
                        readElements(rootXmlPullParser, target, prefix, indexes);
                    }

                    break;
                case XmlPullParser.TEXT:
                    String text = rootXmlPullParser.getText();
                    if (text != null) text = text.trim();
                    // Whitespace between tags trims to empty and is skipped.
                    if (!TextUtils.isEmpty(text)) {
                        String key = prefix.toLowerCase();
                        SecureLog.infoStrict(TAG, "START_TAG: " + key + " VAL: " + text);
                        target.putString(key, text);
                    }

                    break;
                // Every other event type is logged and passed over.
                default:
                    SecureLog.infoRedacted(TAG, "WHAT event type? " + eventType);
            }

            eventType = rootXmlPullParser.next();
        }
    }

    private HttpURLConnection openPostConnection(String urlString, String post, boolean omitPort, int connectTimeout) throws IOException {
        // 0 selects the instance's connectTimeout; postGetDataChannel is the only caller that
        // passes its own value.
        if(connectTimeout == 0) connectTimeout = this.connectTimeout;

        String fullUrl = baseUrl() + urlString;
        // With omitPort the port is left out even when one is set; postXml passes isTrustkitEnable
        // and postXml2 passes dnsFlag as this argument.
        if (omitPort) {
            fullUrl = baseUrlWithoutPort() + urlString;
        }
        URL url = new URL(fullUrl);

        SecureLog.infoStrict(TAG + "..adk", "" + fullUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // TrustKit's factory has to be in place before getOutputStream below opens the socket,
        // since the factory is only used when the socket is created.
        configureTrustKit(conn, url);
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connectTimeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            // The fixed length counts the body's bytes in the platform default charset, the same
            // charset the PrintWriter below encodes with, so the declared length matches what is
            // sent. A null body makes getBytes throw; that is only logged and no fixed length is
            // set.
            int length = post.getBytes().length;
            conn.setFixedLengthStreamingMode(length);
        }
        catch (Exception iox) {
            SecureLog.debug(TAG, " iox" + iox.getMessage());
        }
        conn.setUseCaches(false);
        conn.setDoInput(true);

        PrintWriter pw;
        try {
            // getOutputStream opens the connection, so DNS, connect and TLS failures surface here;
            // the connection is dropped and the exception rethrown for the caller's catch blocks
            // to classify.
            pw = new PrintWriter(conn.getOutputStream());
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }

        // PrintWriter never throws on write errors, so a failed body write shows only when the
        // caller asks for the response.
        pw.print(post);
        pw.close();

        // Returned with the body already sent; the caller's connect() is then ignored because the
        // connection is open, and getResponseCode reads the reply.
        return conn;
    }

    /**
     * Same as openPostConnection, except that suffix rather than the host field is the host passed
     * to buildUrl.
     */
    private HttpURLConnection openPostConnectionForUrl(String urlString, String post, boolean omitPort, int connectTimeout, String suffix) throws IOException {
        if(connectTimeout == 0) connectTimeout = this.connectTimeout;

        String fullUrl = buildUrl(suffix) + urlString;
        // With omitPort the host field is used again and suffix is ignored, since
        // baseUrlWithoutPort takes no host.
        if (omitPort) {
            fullUrl = baseUrlWithoutPort() + urlString;
        }
        URL url = new URL(fullUrl);

        SecureLog.infoStrict(TAG + "..adk", "" + fullUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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

        PrintWriter pw;
        try {
            pw = new PrintWriter(conn.getOutputStream());
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }

        pw.print(post);
        pw.close();

        return conn;
    }

    /**
     * Returns the text after the last dot, trimmed, e.g. "a.b.c" gives "c"; a code without dots
     * comes back trimmed, and null is logged and returned as null.
     */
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
        // isIpAddress is reached only when host is non-empty, so it never sees null.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(host) || isIpAddress(host) == true) {
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(marketCode)) {
                builder.append(lastDomainPart(marketCode));
                builder.append(DOMAIN_SUFFIX);
            }
            // If marketCode or baseUrl is empty nothing is written here, leaving the URL empty or
            // only ":" and the port below; new URL then throws MalformedURLException in the
            // caller.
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

    /**
     * Same as baseUrl, but the host parameter shadows the host field, and the empty and IPv4
     * checks apply to the parameter.
     */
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

    /**
     * Same host choice as baseUrl but never appends the port; the POST helpers use it when
     * omitPort is true.
     */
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

    /**
     * Async Task for making web request
     */
    private class RequestTask extends AsyncTask<String, Integer, Long> {

        /**
         * Holds the bundle from the last address handled; onPostExecute hands it to the listener.
         */
        Bundle result = null;
        RequestCallback listener = null;

        /**
         * The listener is captured here, so changing the outer listener later does not affect a
         * task already started.
         */
        RequestTask(RequestCallback listener) {
            this.listener = listener;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // No progress updates
        }

        /**
         * Method to carry out the webrequest in background
         */
        @Override
        protected Long doInBackground(String... addresses) {
            // Get all addresses
            for (String url : addresses) {
                // Addresses are fetched one after another on the background thread and each result
                // replaces the previous one, so only the last address's bundle reaches the
                // listener.
                result = requestData(url);
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // AsyncTask runs this on the main thread. onSuccess is called for failed requests too,
            // and the bundle's "return[1]" and "exception[1]" keys tell the outcomes apart.
            if (listener != null) {
                listener.onSuccess(this.result);
            }
        }
    }

    /**
     * Method to make the request to server
     */
    public Bundle requestData(String url) {
        // Created once per call, outside the retry loop, so element indexes keep counting across
        // attempts.
        HashMap<String, Integer> tagCounts = new HashMap<>();
        String address = baseUrl() + url;
        Bundle bundle = null;

        boolean executeRetry = true;
        // The parser is advanced past the first start tag only once per call
        boolean isNextCall = false;

        // executeRetry stays true while another attempt is wanted. Each attempt starts from a new
        // bundle, so only the last attempt's keys are returned.
        while (executeRetry) {
            bundle = new Bundle();
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                // The address is rebuilt from the current fields on every attempt.
                address = baseUrl() + url;

                // Debug, except for password requests
                if (!address.contains("getpwd")) {
                    SecureLog.infoStrict(TAG, address + "");
                }
                URL urlObject = new URL(address);

                // Open connection
                urlConnection = (HttpURLConnection) urlObject.openConnection();
                // Set before connect() so the TrustKit factory is in place when the socket is
                // created.
                configureTrustKit(urlConnection, urlObject);

                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                // Debug response code
                SecureLog.infoRedacted(TAG, "Response Code: " + responseCode);

                // Check response code
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    SecureLog.error(TAG, "Bad response from server: " + responseCode);

                    // A status the retry policy accepts is retried at once, with no pause.
                    if (retryPolicy != null && retryPolicy.isValidCode(responseCode)) {
                        // Execute retry again
                        executeRetry = true;
                    } else {
                        // Stop retry
                        executeRetry = false;
                        // The status is stored negated as text, e.g. 404 becomes "-404".
                        bundle.putString("return[1]", "" + -responseCode);
                        AppConfig.getInstance();
                        bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_response_error));
                    }

                } else {
                    // Valid response
                    // Get content type
                    String contentType = urlConnection.getContentType();

                    // Reset the data channel flag
                    dataChannelActive = false;

                    inputStream = urlConnection.getInputStream();
                    // Any content type containing "xml", such as "text/xml; charset=utf-8", is
                    // parsed; a missing content type counts as non-XML.
                    boolean isXML = contentType != null && contentType.contains("xml");

                    if (isXML) {
                        String rootPrefix = "";
                        int eventType = 0;
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser myParser = factory.newPullParser();
                        myParser.setInput(inputStream, null);
                        // The parser starts at START_DOCUMENT; the loop's next() brings it to the
                        // root start tag.
                        eventType = myParser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // The first start tag is the document root. next() steps
                                    // inside it, so readElements starts at its children and the
                                    // root's name never appears in keys. For
                                    // <r><return>0</return><desc>OK</desc></r> the bundle gets
                                    // "return[1]" = "0" and "desc[1]" = "OK".
                                    if (!isNextCall) {
                                        isNextCall = true;
                                        myParser.next();
                                    }
                                    // readElements consumes one top-level child up to its END_TAG;
                                    // the next() below moves on to the following sibling.
                                    readElements(myParser, bundle, rootPrefix, tagCounts);
                                    break;
                            }
                            eventType = myParser.next();
                        }
                    } else {
                        // Handle non-XML responses
                        bundle.putString("return[1]", "0");
                        // A non-XML reply counts as success, with "return[1]" set to "0" just
                        // above and the whole text stored under "body".
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            byte[] buffer = new byte[2048];
                            int count = 0;
                            try {
                                //Read up to buffer of bytes till end of file
                                StringBuilder out = new StringBuilder();
                                // read returns -1 at end of stream, ending the loop; each chunk of
                                // up to 2048 bytes is decoded as UTF-8 on its own.
                                while ((count = inputStream.read(buffer)) > 0) {
                                    out.append(new String(buffer, 0, count, "UTF-8"));
                                }

                                String body = out.toString();
                                bundle.putString("body", body);
                            } catch (IOException e) {
                                SecureLog.error(TAG, "IOException on " + e.getCause());
                                bundle.putString("return[1]", "-1");
                                bundle.putString("exception[1]", "IOException");
                            }
                        }
                    }

                    if (retryPolicy != null) {
                        // Called with the final status; its return value is not used here.
                        retryPolicy.isValidCode(responseCode);
                    }
                    executeRetry = false;
                }
            } catch (MalformedURLException e) {
                SecureLog.error(TAG, "MalformedURLException on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.getInstance();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.invalid_url_error));
                bundle.putString("exception[1]", "MalformedURLException");
                executeRetry = false;
            } catch (ConnectException e) {
                String logLine = "ConnectException on " + e.getCause();
                SecureLog.error(TAG, logLine);

                // Check retry policy
                executeRetry = retryPolicy != null && retryPolicy.isValidCode(-1);
                // -1 asks the policy about a failure that has no status code.
                if (executeRetry) {
                    // Try again..
                    try {
                        // Pauses readTimeout / 2 ms, 5000 with the default, before the next
                        // attempt; an interrupt is only logged and the retry still happens.
                        Thread.sleep(readTimeout / 2);
                    } catch (InterruptedException ex) {
                        SecureLog.error(TAG, "exception :" + ex.getMessage());
                    }
                } else {
                    // No more retries
                    bundle.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    bundle.putString("exception[1]", "ConnectException");
                }
            } catch (SSLException e) {
                SecureLog.error(TAG, "Connection refused on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.getInstance();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                bundle.putString("exception[1]", "SSLException");
                CertificateHandler certificateHandler = CertificateHandler.getInstance();
                // Retries only while CertificateHandler reports another certificate to try; if it
                // does, the error keys above are dropped because the next attempt starts a new
                // bundle.
                executeRetry = certificateHandler.useNextCertificate();
            } catch (IOException e) {
                SecureLog.infoRedacted(TAG, "getData channel static value: "+WebRequest.dataChannelActive);
                SecureLog.error(TAG, "IOException on " + e.getCause());
                // These requests never retry after an IOException and carry no "exception[1]" key.
                // The return still runs the finally block, which closes the stream and connection.
                if (address.contains("createcall") || address.contains("pushtest")) {
                    bundle.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    return bundle;
                }
                // Outside the data-channel case the retry policy decides, this time with no pause
                // before the next attempt.
                if (!address.contains("getdatachannel") && !dataChannelActive) {
                    executeRetry = retryPolicy != null && retryPolicy.isValidCode(-1);
                    if (!executeRetry) {
                        bundle.putString("return[1]", "-1");
                        AppConfig.getInstance();
                        bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    }
                    bundle.putString("exception[1]", "IOException");
                } else {
                    // The data-channel case clears the shared flag and ends the call at once.
                    dataChannelActive = false;
                    bundle.putString("return[1]",  "-1");
                    AppConfig.getInstance();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    return bundle;
                }
            } catch (XmlPullParserException e) {
                SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.getInstance();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.parse_error));
                bundle.putString("exception[1]", "XmlPullParserException");
                executeRetry = false;
            } finally {
                // Runs after every attempt, including ones about to be retried, so each connection
                // is closed before the next opens.
                try {
                    // Finally close the stream if open
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "Exception on " + e.getCause());
                }
            }
        }
        return bundle;
    }

    /**
     * Method to perform async get request
     */
    public void fetchAsync(String path) {
        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        new RequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Once done, listener will be invoked
     * To check if request is successful
     * get the response data from bundle object successful condition
     */
    public void fetchAsyncWithListener(String path, RequestCallback requestCallback) {
        // Also stored as the instance listener, so later fetchAsync calls report to it too.
        this.listener = requestCallback;
        new RequestTask(requestCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * POSTs body to the built URL and parses the reply like requestData. isTrustkitEnable is
     * passed as openPostConnection's omitPort, so when true the URL has no port and an SSL failure
     * ends the loop without writing error keys.
     */
    public Bundle postXml(String urlString, String body, Boolean isTrustkitEnable) {
        Bundle mParams = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        boolean keepFollowing = true;
        // Only the first parsed document of this call skips ahead after its first start tag.
        boolean header = true;
        // Shared by all attempts of this call, so element indexes continue across retries.
        HashMap<String, Integer> map = new HashMap<>();
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + body);
        while (keepFollowing) {
            mParams = new Bundle();
            try {
                // openPostConnection either returns a connection with the body already written or
                // throws, so urlConnection is not null below.
                urlConnection = openPostConnection(urlString, body, isTrustkitEnable, 0);
                if (urlConnection != null) {
                    urlConnection.connect();
                }
                int rc = urlConnection.getResponseCode();
                SecureLog.infoRedacted(TAG, "Response Code: post " + rc);

                if (rc != 200) {
                    SecureLog.error(TAG, "Bad response from server: " + rc);

                    if (retryPolicy != null) {
                        keepFollowing = retryPolicy.isValidCode(rc);
                    } else {
                        keepFollowing = false;
                    }

                    if (!keepFollowing) {
                        // E.g. 500 is stored as "-500".
                        mParams.putString("return[1]", "" + rc * -1);
                        AppConfig.getInstance();
                        mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_response));
                    }
                    // continue still runs the finally block, closing this attempt's connection;
                    // the loop then stops unless the policy asked for a retry.
                    continue;
                }

                in = urlConnection.getInputStream();

                //This isn't even used for anything.
                int contentLength = urlConnection.getContentLength();
                if (contentLength > 0) {
                    byte[] bytes = new byte[contentLength];
                }

                String contentType = urlConnection.getContentType();
                dataChannelActive = false; // Cleared once a response has arrived.
                in = urlConnection.getInputStream();
                // Only replies whose content type contains "xml" are parsed; others are stored
                // whole under "body".
                if (contentType.contains("xml")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(in, null);
                    int event = xpp.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            // Only the first START_TAG of the call steps inside the root, as in
                            // requestData, so keys start at the root's children.
                            if (header) {
                                header = false;
                                xpp.next();
                            }
                            readElements(xpp, mParams, "", map);
                        }

                        event = xpp.next();
                    }
                } else {
                    // A non-XML reply sets "return[1]" to "0"; a read failure below overwrites it
                    // with "-1".
                    mParams.putString("return[1]", "0");
                    if (rc == 200) {
                        int len = 0;
                        byte[] buffer = new byte[2048];
                        try {
                            StringBuilder tempBuf = new StringBuilder();
                            while ((len = in.read(buffer)) > 0) {
                                tempBuf.append(new String(buffer, 0, len, "UTF-8"));
                            }
                            mParams.putString("body", tempBuf.toString());
                        } catch (IOException e) {
                            SecureLog.error(TAG, "IOException on ", e.getCause());
                            mParams.putString("return[1]", "-1");
                            mParams.putString("exception[1]", "IOException");
                        }
                    }
                }

                // The policy sees the final status; its answer is ignored because the call is
                // done.
                if (retryPolicy != null) {
                    retryPolicy.isValidCode(rc);
                }
                keepFollowing = false;
            } catch (MalformedURLException e) {
                SecureLog.error(TAG, "MalformedURLException on ", e.getCause());
                mParams.putString("return[1]", "-1");
                AppConfig.getInstance();
                mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.malformed_url));
                mParams.putString("exception[1]", "MalformedURLException");
                keepFollowing = false;
            } catch (ConnectException e) {
                SecureLog.error(TAG, "ConnectException on ", e.getCause());
                if (retryPolicy != null) {
                    // -1 stands for a failure without a status; a retry first waits readTimeout /
                    // 2 ms.
                    keepFollowing = retryPolicy.isValidCode(-1);
                } else {
                    keepFollowing = false;
                }
                if (!keepFollowing) {
                    mParams.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    mParams.putString("exception[1]", "ConnectException");
                } else {
                    try {
                        Thread.sleep(readTimeout / 2);
                    } catch (InterruptedException ex) {
                        SecureLog.error(TAG, "exception :" + ex.getMessage());
                    }
                }
            } catch (SSLException e) {
                // With TrustKit enabled, an SSL failure ends the request without a retry.
                if (isTrustkitEnable) {
                    // No error keys are written here; the caller gets the bundle as this attempt
                    // left it.
                    keepFollowing = false;
                } else {
                    SecureLog.error(TAG, "Connection refused on ", e.getCause());
                    mParams.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    mParams.putString("exception[1]", "SSLException");
                    // The error keys above survive only if no other certificate is left; otherwise
                    // the next attempt starts a new bundle.
                    keepFollowing = CertificateHandler.getInstance().useNextCertificate();
                }
            } catch (IOException e) {
                SecureLog.infoRedacted(TAG, "getData channel static value: " + dataChannelActive);
                SecureLog.error(TAG, "IOException on " + e.getCause());
                // These checks look at the path passed in, urlString, whereas requestData checks
                // the full address.
                if (urlString.contains("createcall") || urlString.contains("pushtest")) {
                    mParams.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    keepFollowing = false;
                } else if (urlString.contains("getdatachannel") || dataChannelActive) {
                    dataChannelActive = false; // After flag check than make as false.
                    // Ends without retry for a data-channel request, or for any request while the
                    // shared flag is set.
                    mParams.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    keepFollowing = false;
                } else {
                    // Any other IOException is retried only if the policy accepts -1, with no
                    // pause.
                    if (retryPolicy != null) {
                        keepFollowing = retryPolicy.isValidCode(-1);
                    } else {
                        keepFollowing = false;
                    }
                    if (!keepFollowing) {
                        mParams.putString("return[1]", "-1");
                        AppConfig.getInstance();
                        mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    }
                }
                // Written in every IOException branch, whether or not a retry follows.
                mParams.putString("exception[1]", "IOException");
            } catch (Exception e) {
                // XmlPullParserException and any other exception are reported the same way.
                SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
                mParams.putString("return[1]", "-1");
                AppConfig.getInstance();
                mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.parse_error));
                mParams.putString("exception[1]", "XmlPullParserException");
                keepFollowing = false;
            } finally {
                // A failed cleanup skips the disconnect and stops any retry.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    SecureLog.error(TAG, "Exception on " + e.getCause());
                    keepFollowing = false;
                }
            }
        }
        return mParams;
    }

	/**
	 * Initiates a http post request to send xml data over https to remote
	 * server.
	 * 
	 * @param url
	 *            - the url to be accessed using http request
	 * @param xmlData
	 *            - the xml data to be sent to server.
	 * @param suppressErr
	 *            - whether the SSLException is to be handled internally.
	 * @param method
	 *            - passed on when opening the connection.
	 * @return server response as bundle.
	 */
	public Bundle postXml(String url, String xmlData, Boolean suppressErr, String method) {

		// loadingFinished stays true while another attempt is wanted and becomes false once the
		// call is done.
		boolean loadingFinished = true;
		// set once the parser has been moved past the first start tag
		int firstTagSkipped = 0;

		// One index map for the whole call, so element indexes keep counting across attempts.
		HashMap<String, Integer> count = new HashMap<String, Integer>();

		SecureLog.infoStrict(TAG, "The post xml data is -->> " + xmlData);
		Bundle value = null;
		InputStream is = null;
		HttpURLConnection client = null;

		while (loadingFinished) {
			value = new Bundle();
			try {

				// method is the host handed to buildUrl and suppressErr is passed as omitPort.
				// When suppressErr is true, the URL uses the host field and no port, so method is
				// not used.
				client = openPostConnectionForUrl(url, xmlData, suppressErr, 0, method);

				if (client != null) {
					client.connect();
				}
				// to get response code
				int responseCode = client.getResponseCode();
				SecureLog.infoRedacted(TAG, "Response Code: " + "post " + responseCode);
				// Only HTTP 200 is read; any other status goes to the retry policy in the else
				// branch.
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					is = client.getInputStream();
					/**
					 * Checking length of the "Content-Length" header from the
					 * response. It may not be available under circumstances. ->
					 * It doesn't tell actual number of bytes transferred.
					 */
					int len = client.getContentLength();
					if (len > 0) {
						byte[] byteArray = new byte[len];
					}
					String contentType = client.getContentType();
					// A 200 reply clears the shared data-channel flag before the body is read.
					dataChannelActive = false;
					is = client.getInputStream();
					if (contentType.contains("xml")) {

						// create a XmlPullParserFactory
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						// get a parser
						XmlPullParser xpp = factory.newPullParser();

						// Given stream is parsed here
						xpp.setInput(is, null);

						// access the pull parser for segregation of start and
						// end tags
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {

							if (eventType == XmlPullParser.START_TAG) {
								// firstTagSkipped works like the flag in requestData: only the
								// call's first start tag, the root, is stepped into instead of
								// read.
								if (firstTagSkipped == 0) {
									firstTagSkipped = 1;
									xpp.next();
								}
								readElements(xpp, value, "", count);
								eventType = xpp.next();
							} else {
								eventType = xpp.next();
							}

						}

					} else {
						// A non-XML reply sets "return[1]" to "0" and keeps the text under "body".
						value.putString("return[1]", "0");
						if (responseCode == HttpsURLConnection.HTTP_OK) {
							byte[] artyBuffer = new byte[2048];
							try {
								int readThisBatch = 0;
								StringBuilder xmlResponse = new StringBuilder();
								while ((readThisBatch = is.read(artyBuffer)) > 0) {
									xmlResponse.append(new String(artyBuffer, 0, readThisBatch, "UTF-8"));
								}
								value.putString("body", xmlResponse.toString());
							} catch (IOException e) {
								SecureLog.error(TAG, "IOException on ", e.getCause());
								value.putString("return[1]", "-1");
								value.putString("exception[1]", "IOException");
							}
						}
					}
					if (this.retryPolicy != null) {
						this.retryPolicy.isValidCode(responseCode);
					}
					loadingFinished = false;

				} else {
					SecureLog.error(TAG, "Bad response from server: " + responseCode);
					if (this.retryPolicy != null) {
						// A non-200 status the policy accepts is retried at once.
						loadingFinished = this.retryPolicy.isValidCode(responseCode);
					} else {
						loadingFinished = false;
					}
					if (!loadingFinished) {
						// E.g. 503 is stored as "-503".
						value.putString("return[1]", "" + -responseCode);
						AppConfig.getInstance();
						value.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_server_response));
					}
				}
			} catch (MalformedURLException e) {
				SecureLog.error(TAG, "MalformedURLException on ", e.getCause());
				value.putString("return[1]", "-1");
				AppConfig.getInstance();
				value.putString("desc[1]", AppConfig.getContext().getString(R.string.invalid_url));
				value.putString("exception[1]", "MalformedURLException");
				loadingFinished = false;
			} catch (ConnectException e) {
				SecureLog.error(TAG, "ConnectException on ", e.getCause());
				if (this.retryPolicy != null) {
					loadingFinished = this.retryPolicy.isValidCode(-1);
				} else {
					loadingFinished = false;
				}
				if (!loadingFinished) {
					value.putString("return[1]", "-1");
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					value.putString("exception[1]", "ConnectException");
				} else {
					try {
						// Waits readTimeout / 2 ms, 5000 with the default, before reconnecting.
						Thread.sleep(this.readTimeout / 2);
					} catch (InterruptedException ex) {
						SecureLog.error(TAG, "exception :" + ex.getMessage());
					}
				}

			} catch (SSLException e) {
				// Handle exception on mal formed certificates
				if (!suppressErr) {
					SecureLog.error(TAG, "Connection refused on ", e.getCause());

					value.putString("return[1]", "-1");
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					value.putString("exception[1]", "SSLException");
					// Retries while CertificateHandler has another certificate; the keys above are
					// then dropped along with the bundle.
					boolean certFound = CertificateHandler.getInstance().useNextCertificate();
					if (certFound) {
						loadingFinished = true;
					} else {
						loadingFinished = false;
					}
				} else {
					// With suppressErr the SSL failure ends the loop without writing error keys.
					loadingFinished = false;
				}
			} catch (IOException e) {
				SecureLog.infoRedacted(TAG, "getData channel static value: " + dataChannelActive);
				SecureLog.error(TAG, "IOException on " + e.getCause());
				// createcall and pushtest requests never retry after an IOException.
				if (url.contains("createcall") || url.contains("pushtest")) {
					value.putString("return[1]", "-1");
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					loadingFinished = false;
				} // if request came from getdatachannel or global variable is
					// true then set loading finished to false
				else if ((url.contains("getdatachannel")) || (dataChannelActive == true)) {
					value.putString("return[1]", "-1");
					dataChannelActive = false;
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					loadingFinished = false;
				} else {
					// Other IOExceptions are retried only if the policy accepts -1, with no pause.
					if (this.retryPolicy != null) {
						loadingFinished = this.retryPolicy.isValidCode(-1);
					} else {
						loadingFinished = false;
					}
					if (!loadingFinished) {
						value.putString("return[1]", "-1");
						AppConfig.getInstance();
						value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					}
				}
				value.putString("exception[1]", "IOException");
			} catch (XmlPullParserException e) {
				SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
				value.putString("return[1]", "-1");
				AppConfig.getInstance();
				value.putString("desc[1]", AppConfig.getContext().getString(R.string.response_parse_error));
				value.putString("exception[1]", "XmlPullParserException");
				loadingFinished = false;
			} catch (Exception e) {
				SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
				value.putString("return[1]", "-1");
				AppConfig.getInstance();
				value.putString("desc[1]", AppConfig.getContext().getString(R.string.response_parse_error));
				value.putString("exception[1]", "XmlPullParserException");
				loadingFinished = false;
			} finally {
				// Failing to close the stream or connection also stops further attempts.
				try {
					if (is != null) {
						is.close();
					}
					if (client != null) {
						client.disconnect();
					}
				} catch (Exception e) {
					SecureLog.error(TAG, "Exception on " + e.getCause());
					loadingFinished = false;
				}
			}
		}
		return value;
	}

	/**
	 * POSTs data and never reads the reply body, so only the status matters. sockettimeout becomes
	 * the connect timeout, with 0 meaning the default. A 200 reply stores 0 under "return[1]" and
	 * "Success" under "exception[1]"; other statuses leave the bundle empty.
	 */
	public Bundle postGetDataChannel(String url, String data, int sockettimeout) {
		HttpURLConnection urlConnection = null;
		// Holds the HTTP response code
		int code = 0;
		Bundle responseBundle = null;
		boolean shouldRetry = true;
		while (shouldRetry)
		{
			responseBundle = new Bundle();
			try {
				urlConnection = openPostConnection(url, data, false, sockettimeout);

				if (urlConnection != null)
				{
					urlConnection.connect();
				}

				code = urlConnection.getResponseCode();
				SecureLog.infoRedacted("WebRequest", "Response Code: post " + code);

				if (code == 200)
				{
					// Stored with putInt here and in the catch blocks, unlike the string values of
					// the other methods, so getString on this key returns null.
					responseBundle.putInt("return[1]",0);
					responseBundle.putString("exception[1]","Success");
				}

				// The policy's isValidRange decides with the status and 2, after 200 replies too;
				// without a policy there is one attempt.
				shouldRetry = retryPolicy == null ? false : retryPolicy.isValidRange(code, 2);

				if (retryPolicy != null) {
					SecureLog.error("WebRequest", "adk  mFailHander.webStatus: " + shouldRetry + "....bothServersTried : ");
				}
			}
			catch (javax.net.ssl.SSLException ex) {
				responseBundle.putInt("return[1]", -1);
				responseBundle.putString("exception[1]","SSLException");
				// retry only while another certificate is left to try
				shouldRetry = CertificateHandler.getInstance().useNextCertificate();
				SecureLog.infoStrict("WebRequest", "postGetDataChannel : " + code + "....SSLException.");
			}

			catch (Exception e) {
				responseBundle.putInt("return[1]", -1);
				responseBundle.putString("exception[1]","Exception");
				SecureLog.infoStrict("WebRequest", "postGetDataChannel : " + code + "....Exception.");
				// Any other exception retries only while the retry policy accepts -1, after a pause.
				shouldRetry = retryPolicy != null && retryPolicy.isValidCode(-1);
				if (shouldRetry) {
					try {
						// Waits readTimeout / 2 ms before the next attempt.
						Thread.sleep(readTimeout / 2);
					} catch (InterruptedException ie) {
						SecureLog.error("WebRequest", "exception :" + ie.getMessage());
					}
				}

			} finally

			{
				// Only the connection needs closing, since no input stream was opened.
				try {
					if (urlConnection != null)
						urlConnection.disconnect();
				} catch (Exception exc) {
					SecureLog.error("WebRequest", "Exception on "+exc.getCause());
				}
			}
		}

		return responseBundle;
	}

 /**
  * POSTs data and returns the reply text under "body" without XML parsing. Non-200 statuses and
  * transport errors are handled as in postXml, except that an SSL failure is never retried.
  */
 public Bundle postXmlData(String url, String data) {
		HttpURLConnection urlConnection = null;
		// Created once rather than per attempt, so keys written by a failed attempt stay in the
		// bundle a later attempt returns.
		Bundle resultBundle = new Bundle();
		// Holds the HTTP response code
		int code = 0;
		boolean shouldRetry = true;
		SecureLog.infoStrict("WebRequest", "The post xml data is -->> " +data);

		while (shouldRetry) {
			try {

				// Always uses the configured port and the default connect timeout.
				urlConnection = openPostConnection(url, data, false, 0);
				//here makes the connection if required in case if its not connected
				if (urlConnection != null) {

					urlConnection.connect();
				}
				// Make sure the connection was good.
				code = urlConnection.getResponseCode();
				SecureLog.infoRedacted("WebRequest", "Response Code: post " + code);

				if (code == 200)
				{
					dataChannelActive = false;
					// Decoded with the platform default charset, line by line.
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

					String inputLine;
					StringBuilder response = new StringBuilder();

					while ((inputLine = in.readLine()) != null) {
						// Each line gets "\n" appended, so "\r\n" line ends become "\n" and any
						// non-empty body ends with a newline.
						response.append(inputLine + "\n");
					}
					in.close();

					resultBundle.putString("body",response.toString());
					// A 200 reply sets only "body"; no "return[1]" is written.
					if (retryPolicy != null) {
						retryPolicy.isValidCode(code);
					}

					SecureLog.infoStrict("WebRequest", "Request  responce= " + resultBundle);
					shouldRetry = false;
				}
				else {
					SecureLog.error("WebRequest", "Bad response from server: " + code);
					// A status the policy accepts is retried at once.
					shouldRetry = retryPolicy == null ? false : retryPolicy.isValidCode(code) ;
					if(!shouldRetry)
					{
						// E.g. 400 is stored as "-400".
						resultBundle.putString("return[1]", ""+(-1*code));
						AppConfig.getInstance();
						resultBundle.putString("desc[1]",AppConfig.getContext().getString(R.string.request_cannot_be_processed));
					}
				}

			} catch (MalformedURLException e) {
				SecureLog.error("WebRequest", "MalformedURLException on ", e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.getInstance();
				resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_url_invalid));
				resultBundle.putString("exception[1]","MalformedURLException");
				shouldRetry = false;
			}

			catch (ConnectException e)
			{
				SecureLog.error("WebRequest", "ConnectException on ",e.getCause());
				// -1 stands for a failure without a status; a retry waits readTimeout / 2 ms.
				shouldRetry = retryPolicy == null ? false : retryPolicy.isValidCode(-1) ;

				if(shouldRetry)
				{
					try {
						Thread.sleep(readTimeout/2);
					} catch (InterruptedException ie) {
						SecureLog.error("WebRequest", "exception :" + ie.getMessage());
					}
				}else {
					resultBundle.putString("return[1]", "-1");
					AppConfig.getInstance();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					resultBundle.putString("exception[1]","ConnectException");
				}
			} catch (javax.net.ssl.SSLException e) {
				SecureLog.error("WebRequest", "Connection refused on ",e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.getInstance();
				resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
				resultBundle.putString("exception[1]","SSLException");
				// An SSL failure here never rotates certificates or retries.
				shouldRetry = false;
			} catch (IOException e) {
				SecureLog.infoRedacted("WebRequest", "getData channel static value: "+dataChannelActive);
				SecureLog.error("WebRequest", "IOException on "+e.getCause());
				// createcall and pushtest requests stop at the first IOException.
				if((url.contains("createcall") || url.contains("pushtest")))
				{
					resultBundle.putString("return[1]", "-1");
					AppConfig.getInstance();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));

					shouldRetry = false;
				}

				else if (!(url.contains("getdatachannel")) && !dataChannelActive)
				{
					// Other IOExceptions retry at once if the policy accepts -1.
					shouldRetry = retryPolicy == null ? false : retryPolicy.isValidCode(-1) ;
					if(!shouldRetry)
					{
						resultBundle.putString("return[1]", "-1");
						AppConfig.getInstance();
						resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					}
				}
				else
				{
					// The data-channel case clears the shared flag and stops.
					dataChannelActive = false;
					resultBundle.putString("return[1]", "-1");
					AppConfig.getInstance();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					shouldRetry = false;
				}
				// Written for every IOException, whether or not a retry follows.
				resultBundle.putString("exception[1]","IOException");
			} catch (Exception e) {
				SecureLog.error("WebRequest", "XmlPullParserException on "+e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.getInstance();
				resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_cannot_read_response));
				resultBundle.putString("exception[1]","XmlPullParserException");
				shouldRetry = false;
			}
			finally {
				try {
					if (urlConnection != null)
						urlConnection.disconnect();
				} catch (Exception exc) {
					SecureLog.error("WebRequest", "Exception on "+exc.getCause());
				}
			}
		}
		return resultBundle;

	}

    /**
     * This method is used to upload a file & other info to web server
     *
     * @param path     of the resource to be loaded
     * @param params   to add as form parameters before executing the request
     * @param filePath file full path
     * @return a Bundle with the parsed server response, or null if the file does not exist
     */
    public Bundle uploadFile(String path, Bundle params, String filePath) {
        // Makes a single attempt with no retry. The file and params go to a MultipartUtility for
        // baseUrl() + path, and its finish() yields the connection. A 200 XML reply on that
        // connection is flattened as in requestData.
        MultipartUtility multipart;
        Bundle response = new Bundle();
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + params);

        // Fresh per call, so element indexes start at 1.
        HashMap<String, Integer> elementState = new HashMap<>();

        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            String requestURL = baseUrl() + path;

            multipart = new MultipartUtility(requestURL);

            File upFile = new File(filePath);
            // A missing file returns null instead of a bundle; the finally block still runs with
            // nothing to close.
            if (!upFile.exists()) {
                return null;
            }
            multipart.addFile(upFile, params);

            // If finish() gives null, the empty bundle is returned.
            conn = multipart.finish();
            if (conn != null) {
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    byte[] data = null;
                    int len = conn.getContentLength();

                    if (len > 0) {
                        data = new byte[len];
                    }

                    String contentType = conn.getContentType();
                    is = conn.getInputStream();

                    if (contentType.contains("xml")) {
                        try {

                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            org.xmlpull.v1.XmlPullParser xpp = factory.newPullParser();
                            xpp.setInput(is, null);

                            int eventType = xpp.getEventType();

                            int count = 0;
                            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {

                                if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG) {
                                    // skip the root element once
                                    if (count == 0) {
                                        xpp.next();
                                        count++;
                                    }
                                    readElements(xpp, response, "", elementState);
                                }

                                eventType = xpp.next();
                            }
                        } catch (XmlPullParserException e) {
                            // A parse failure is recorded while any keys parsed before it stay in
                            // the bundle.
                            SecureLog.error(TAG, "exception :" + e.getMessage());
                            response.putString("return[1]", "-1");
                            response.putString("exception[1]", "XmlPullParserException");
                        }
                    }
                    conn.disconnect();
                } else {
                    // E.g. 413 becomes "-413"; no description is added.
                    response.putString("return[1]", "" + -responseCode);
                }
            }
        } catch (MalformedURLException e) {
            SecureLog.info(TAG, e.getMessage() + "");
            response.putString("return[1]", "-1");
            response.putString("exception[1]", "MalformedURLException");
        } catch (ConnectException e) {
            SecureLog.info(TAG, e.getMessage() + "");
            response.putString("return[1]", "-1");
            response.putString("exception[1]", "ConnectException");
        } catch (SSLException e) {
            SecureLog.info(TAG, e.getMessage() + "");
            response.putString("return[1]", "-1");
            response.putString("exception[1]", "SSLException");
        } catch (IOException e) {
            SecureLog.info(TAG, e.getMessage() + "");
            response.putString("return[1]", "-1");
            response.putString("exception[1]", "IOException");
        } catch (Exception e) {
            SecureLog.info(TAG, e.getMessage() + "");
            response.putString("return[1]", "-1");
            response.putString("exception[1]", "Exception");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception on " + e.getCause());
            }
        }
        // A failed request or parse sets "return[1]" to "-1" and names it in "exception[1]", and a
        // status other than 200 sets it to the negated status. If the content type does not
        // mention xml, this Bundle comes back empty.
        return response;
    }

    /**
     * This method is used to post the xml to the webserver
     *
     * @param path    of the resource
     * @param params  xml data to post
     * @param dnsFlag if set, an SSL failure is neither reported nor retried
     * @return a Bundle containing the Server response string
     */
    public Bundle postXml2(String path, String params, Boolean dnsFlag) {
        // Only an SSL failure can lead to another pass. Every other outcome returns from inside
        // the try, after the finally block has closed the stream and connection.
        Bundle response = null;
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + params);
        InputStream is = null;
        HttpURLConnection conn = null;

        boolean inspect = true;

        while (inspect) {
            try {
                response = new Bundle();
                int responseCode;
                // dnsFlag is passed as omitPort, so when set the URL has no port.
                conn = openPostConnection(path, params, dnsFlag, 0);
                if (null != conn) {
                    conn.connect();
                }
                responseCode = conn.getResponseCode();
                SecureLog.infoRedacted(TAG, "Response Code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();

                    byte[] data = null;
                    // getContentLength is -1 when the header is missing; then no body is read and
                    // "desc[1]" keeps "no incoming stream".
                    int len = conn.getContentLength();
                    if (len > 0) {
                        data = new byte[len];
                    }
                    // Even a 200 reply is recorded negated, as "-200", so callers compare against
                    // that value.
                    response.putString("return[1]", (-responseCode) + "");
                    response.putString("desc[1]", "no incoming stream");
                    if (data != null) {
                        int res = 0;
                        int n;
                        // Reads until Content-Length bytes are in data or the stream ends. With
                        // length 10 and reads of 6 and 4 bytes, res goes to 6 and then 10, and the
                        // loop stops.
                        while (res < data.length && (n = is.read(data, res, data.length - res)) > 0) {
                            res += n;
                        }
                        if (res > 0) {
                            // Decoded with the platform default charset; the text replaces the "no
                            // incoming stream" placeholder.
                            String resData = new String(data, 0, res);
                            response.putString("desc[1]", resData);
                        }
                    }
                } else {
                    SecureLog.error(TAG, "Bad response from server: " + responseCode);
                    response.putString("return[1]", (-responseCode) + "");
                    AppConfig.getInstance();
                    response.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_response_error));
                }
                return response;
            } catch (MalformedURLException e) {
                SecureLog.warn(TAG, "MalformedURLException on ", e.getCause());
                response.putString("return[1]", "-1");
                AppConfig.getInstance();
                response.putString("desc[1]", AppConfig.getContext().getString(R.string.malformed_url_error));
                response.putString("exception[1]", "MalformedURLException");
                return response;
            } catch (ConnectException e) {
                SecureLog.warn(TAG, "Connection refused on ", e.getCause());
                response.putString("return[1]", "-1");
                AppConfig.getInstance();
                response.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                response.putString("exception[1]", "ConnectException");
                return response;
            } catch (SSLException e) {
                // With dnsFlag set the loop ends without error keys; otherwise the failure is
                // recorded and retried while CertificateHandler has another certificate.
                inspect = !dnsFlag;

                if (inspect) {
                    SecureLog.warn(TAG, "Connection refused on ", e.getCause());
                    response.putString("return[1]", "-1");
                    AppConfig.getInstance();
                    response.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    response.putString("exception[1]", "SSLException");

                    // retry only while another certificate is available
                    inspect = CertificateHandler.getInstance().useNextCertificate();
                }
            } catch (IOException e) {
                response.putString("return[1]", "-1");
                AppConfig.getInstance();
                response.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                response.putString("exception[1]", "IOException");
                return response;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    SecureLog.error(TAG, "Exception on " + e.getCause());
                }
            }
        }
        // Reached only after the SSL branch ends the loop.
        return response;
    }

    /**
     * Affects later fetchAsync calls; a running RequestTask keeps the listener it was created
     * with.
     */
    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    /**
     * Sets the validation checks handler
     *
     * @param retryPolicy handler to use
     */
    public void setProgressListener(ValidationChecks retryPolicy) {
        // Installs the retry policy consulted by every retrying request method; null turns off all
        // policy-driven retries.
        this.retryPolicy = retryPolicy;
    }

    /**
     * Set The server name and port number
     *
     * @param baseUrl url to set
     */
    public void setServer(String baseUrl, int portNumber) {
        // When the current and the new port are both 8021 the call returns early, so baseUrl is
        // left unchanged as well; any other call replaces both values.
        if (port != null && port == 8021 && portNumber == 8021) {
            return;
        }

        this.baseUrl = baseUrl;
        this.port = portNumber;
    }
}
