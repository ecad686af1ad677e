package com.sydera.webclientlibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import app.branding.AppConfig;
import app.log.SecureLog;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebRequest {
    public static final String DOMAIN_SUFFIX = ".service.example";

    /**
     * Static and unsynchronized, so it is shared across all instances and request threads.
     */
    public static boolean dataChannelActive = false;

    public static final String TAG = "WebRequest";
    /**
     * Timeouts are in milliseconds and are applied to each attempt.
     */
    public int connectTimeout = 12000;
    public  int readTimeout = 10000;

    public RequestCallback listener = null;
    private ValidationChecks retryPolicy = null;

    public String baseUrl = null;
    public String host = null;
    public Integer port = null;

    /**
     * Async Task for making web request
     */
    private class RequestTask extends AsyncTask<String, Integer, Long> {

        Bundle result = null;
        RequestCallback listener = null;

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
                // Runs off the main thread. When several addresses are given, only the last bundle
                // is kept for onPostExecute.
                result = requestData(url);
                listener.onFailure(result);
            }
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (listener != null) {
                // Runs on the main thread once doInBackground returns.
                listener.onSuccess(this.result);
            }
        }
    }

    /**
     * Method to make the request to server
     */
    public Bundle requestData(String url) {
        // Created once per call, not per pass, so counts passed to readElements carry over between
        // retries.
        HashMap<String, Integer> tagCounts = new HashMap<>();
        String address = baseUrl() + url;
        Bundle bundle = null;

        boolean executeRetry = true;
        // The parser is advanced past the first start tag only once per call
        boolean isNextCall = false;

        // Each pass is one attempt. The loop repeats only when a retry is approved: a non-200 code
        // or a connect failure accepted by retryPolicy, an SSL failure while CertificateHandler
        // has another certificate, or an IOException the policy accepts for -1.
        while (executeRetry) {
            // A fresh bundle per pass means only the last attempt's keys are returned, so error
            // keys written before a retry are discarded.
            bundle = new Bundle();
            HttpsURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                // Recomputed on every pass, so each retry uses whatever baseUrl() returns at that
                // time.
                address = baseUrl() + url;

                // Debug, except for password requests
                if (!address.contains("getpwd")) {
                    // Addresses of password requests are left out of the log.
                    SecureLog.infoStrict(TAG, address + "");
                }
                URL urlObject = new URL(address);

                // Open connection
                urlConnection = (HttpsURLConnection) urlObject.openConnection();
                // Trust setup has to come before connect(), because the TLS handshake happens
                // there.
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

                    if (retryPolicy != null && retryPolicy.isValidCode(responseCode)) {
                        // Execute retry again
                        executeRetry = true;
                    } else {
                        // Stop retry
                        executeRetry = false;
                        // The status is negated, so 404 becomes "-404". This keeps it apart from
                        // "-1", used for exceptions, and "0", used for non-XML success.
                        bundle.putString("return[1]", "" + -responseCode);
                        AppConfig.initialize();
                        bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.bad_response_error));
                    }

                } else {
                    // Valid response
                    // Get content type
                    String contentType = urlConnection.getContentType();

                    // Reset the data channel flag
                    dataChannelActive = false;

                    // dataChannelActive is static, so this reset and the check in the IOException
                    // path affect every WebRequest instance.
                    inputStream = urlConnection.getInputStream();
                    boolean isXML = contentType.contains("xml");

                    if (isXML) {
                        String ns2 = "";
                        int eventType = 0;
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser myParser = factory.newPullParser();
                        // A null encoding lets the parser detect it from the stream.
                        myParser.setInput(inputStream, null);
                        eventType = myParser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // isNextCall is declared outside the retry loop, so the extra
                                    // advance happens only on the first start tag of the whole
                                    // call, even if a later attempt parses again.
                                    if (!isNextCall) {
                                        isNextCall = true;
                                        myParser.next();
                                    }
                                    readElements(myParser, bundle, ns2, tagCounts);
                                    break;
                            }
                            eventType = myParser.next();
                        }
                    } else {
                        // Handle non-XML responses
                        bundle.putString("return[1]", "0");
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            byte[] buffer = new byte[2048];
                            int count = 0;
                            try {
                                //Read up to buffer of bytes till end of file
                                StringBuilder out = new StringBuilder();
                                // read returns -1 at end of stream, which stops the loop.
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

                    // The return value is ignored here. A 200 always ends the loop.
                    if (retryPolicy != null) {
                        retryPolicy.isValidCode(responseCode);
                    }
                    executeRetry = false;
                }
            } catch (MalformedURLException e) {
                SecureLog.error(TAG, "MalformedURLException on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.initialize();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.invalid_url_error));
                bundle.putString("exception[1]", "MalformedURLException");
                executeRetry = false;
            } catch (ConnectException e) {
                String logLine = "ConnectException on " + e.getCause();
                SecureLog.error(TAG, logLine);

                // Check retry policy
                executeRetry = retryPolicy != null && retryPolicy.isValidCode(-1);
                if (executeRetry) {
                    // Try again..
                    try {
                        // Waits half the read timeout before retrying, 5000 ms with the default
                        // 10000. An interrupt is only logged and the retry still happens.
                        Thread.sleep(readTimeout / 2);
                    } catch (InterruptedException ex) {
                        SecureLog.error(TAG, "exception :" + ex.getMessage());
                    }
                } else {
                    // No more retries
                    bundle.putString("return[1]", "-1");
                    AppConfig.initialize();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    bundle.putString("exception[1]", "ConnectException");
                }
            } catch (SSLException e) {
                SecureLog.error(TAG, "Connection refused on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.initialize();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                bundle.putString("exception[1]", "SSLException");
                CertificateHandler certificateHandler = CertificateHandler.getInstance();
                // The error keys are set anyway. If another certificate is available, the next
                // pass starts a new bundle and they are dropped.
                executeRetry = certificateHandler.useNextCertificate();
            } catch (IOException e) {
                SecureLog.infoRedacted(TAG, "getData channel static value: "+WebRequest.dataChannelActive);
                SecureLog.error(TAG, "IOException on " + e.getCause());
                // These requests fail at once without consulting retryPolicy. The finally block
                // still closes the stream and disconnects before the return.
                if (address.contains("createcall") || address.contains("pushtest")) {
                    bundle.putString("return[1]", "-1");
                    AppConfig.initialize();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    return bundle;
                }
                // Data channel requests, or any request while the shared flag is set, end without
                // retry, and the flag is cleared.
                if (!address.contains("getdatachannel") && !dataChannelActive) {
                    executeRetry = retryPolicy != null && retryPolicy.isValidCode(-1);
                    if (!executeRetry) {
                        bundle.putString("return[1]", "-1");
                        AppConfig.initialize();
                        bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    }
                    bundle.putString("exception[1]", "IOException");
                } else {
                    dataChannelActive = false;
                    bundle.putString("return[1]",  "-1");
                    AppConfig.initialize();
                    bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
                    return bundle;
                }
            } catch (XmlPullParserException e) {
                SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
                bundle.putString("return[1]", "-1");
                AppConfig.initialize();
                bundle.putString("desc[1]", AppConfig.getContext().getString(R.string.parse_error));
                bundle.putString("exception[1]", "XmlPullParserException");
                executeRetry = false;
            } finally {
                // Close errors are only logged, so they never replace the bundle being returned.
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
        // The thread pool executor lets requests run in parallel rather than queuing on the serial
        // default.
        new RequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Once done, listener will be invoked
     * To check if request is successful
     * get the response data from bundle object successful condition
     */
    public void fetchAsyncWithListener(String path, RequestCallback requestCallback) {
        // Stored on the instance, so later fetchAsync calls report to this callback too.
        this.listener = requestCallback;
        new RequestTask(requestCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
}
