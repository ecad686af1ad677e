package com.sydera.webclientlibrary;

import android.os.Bundle;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.branding.AppConfig;
import app.log.SecureLog;

public class WebRequest{

    public static final String TAG = "WebRequest";

    public static final String DOMAIN_SUFFIX = ".webclient.example";
    static final String KEYSTORE_TYPE = "BKS";

    /**
     * Milliseconds. Half of it is used as the pause before a connection retry.
     */
    public int readTimeout = 10000;

    /**
     * Static, so one value is shared across all instances and threads.
     */
    public static boolean dataChannelActive = false;

    private ValidationChecks retryPolicy = null;

    /**
     * Posts body to urlString and repeats while retryPolicy, the certificate handler or the error
     * path allows. It returns keys such as "return[1]", "desc[1]" and "exception[1]", or the
     * parsed XML elements.
     */
    public Bundle postXml(String urlString, String body, Boolean isTrustkitEnable) {
        Bundle mParams = null;
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        boolean keepFollowing = true;
        // Only the first parsed document of this call skips ahead after its first start tag.
        boolean header = true;
        // One map is shared by readElements across every parsed element and every retry pass of
        // this call.
        HashMap<String, Integer> map = new HashMap<>();
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + body);
        while (keepFollowing) {
            // Each pass starts a fresh Bundle, so keys written by a failed attempt that is then
            // retried are dropped and only the last attempt's results are returned.
            mParams = new Bundle();
            try {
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
                        // The status is stored negated as a string, so 404 becomes "-404". This
                        // keeps it apart from the "-1" used for exceptions.
                        mParams.putString("return[1]", "" + rc * -1);
                        AppConfig.ensureInitialized();
                        mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_response));
                    }
                    // On a retry this goes straight to the next attempt with no delay, unlike the
                    // ConnectException path. The finally block still closes the stream and
                    // connection first.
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
                if (contentType.contains("xml")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(in, null);
                    int event = xpp.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            if (header) {
                                header = false;
                                xpp.next();
                            }
                            readElements(xpp, mParams, "", map);
                        }

                        event = xpp.next();
                    }
                } else {
                    // A non-XML reply still counts as success ("0"), and its raw body is returned
                    // under "body".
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

                if (retryPolicy != null) {
                    // On success the policy is told the code, but its answer is ignored and the
                    // loop always ends.
                    retryPolicy.isValidCode(rc);
                }
                keepFollowing = false;
            } catch (MalformedURLException e) {
                SecureLog.error(TAG, "MalformedURLException on ", e.getCause());
                mParams.putString("return[1]", "-1");
                AppConfig.ensureInitialized();
                mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.malformed_url));
                mParams.putString("exception[1]", "MalformedURLException");
                keepFollowing = false;
            } catch (ConnectException e) {
                SecureLog.error(TAG, "ConnectException on ", e.getCause());
                if (retryPolicy != null) {
                    keepFollowing = retryPolicy.isValidCode(-1);
                } else {
                    keepFollowing = false;
                }
                if (!keepFollowing) {
                    mParams.putString("return[1]", "-1");
                    AppConfig.ensureInitialized();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    mParams.putString("exception[1]", "ConnectException");
                } else {
                    try {
                        // With the default readTimeout of 10000, this waits 5000 ms before the
                        // next attempt. An interrupt only logs and then retries at once.
                        Thread.sleep(readTimeout / 2);
                    } catch (InterruptedException ex) {
                        SecureLog.error(TAG, "exception :" + ex.getMessage());
                    }
                }
            } catch (SSLException e) {
                // With TrustKit enabled, an SSL failure ends the request without a retry.
                if (isTrustkitEnable) {
                    keepFollowing = false;
                } else {
                    SecureLog.error(TAG, "Connection refused on ", e.getCause());
                    mParams.putString("return[1]", "-1");
                    AppConfig.ensureInitialized();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    mParams.putString("exception[1]", "SSLException");
                    // Without TrustKit, each SSL failure retries only while CertificateHandler
                    // reports another certificate to try. The error keys set here survive only if
                    // no retry follows.
                    keepFollowing = CertificateHandler.getInstance().useNextCertificate();
                }
            } catch (IOException e) {
                SecureLog.infoRedacted(TAG, "getData channel static value: " + dataChannelActive);
                SecureLog.error(TAG, "IOException on " + e.getCause());
                // These URLs never retry on an IOException. The match is a substring test against
                // the whole URL.
                if (urlString.contains("createcall") || urlString.contains("pushtest")) {
                    mParams.putString("return[1]", "-1");
                    AppConfig.ensureInitialized();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    keepFollowing = false;
                } else if (urlString.contains("getdatachannel") || dataChannelActive) {
                    // The flag is static and shared by every WebRequest, so clearing it here also
                    // affects any other request in progress.
                    dataChannelActive = false; // After flag check than make as false.
                    mParams.putString("return[1]", "-1");
                    AppConfig.ensureInitialized();
                    mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    keepFollowing = false;
                } else {
                    if (retryPolicy != null) {
                        keepFollowing = retryPolicy.isValidCode(-1);
                    } else {
                        keepFollowing = false;
                    }
                    if (!keepFollowing) {
                        mParams.putString("return[1]", "-1");
                        AppConfig.ensureInitialized();
                        mParams.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    }
                }
                // This is set on every IOException branch. When a retry follows, the next pass's
                // fresh Bundle discards it.
                mParams.putString("exception[1]", "IOException");
            } catch (Exception e) {
                // XmlPullParserException and any other exception are reported the same way.
                SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
                mParams.putString("return[1]", "-1");
                AppConfig.ensureInitialized();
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
}
