package com.sydera.webclientlibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.branding.AppConfig;
import app.log.SecureLog;

public class WebRequest {

    public static final String TAG = "WebRequest";
    public static final String DOMAIN_SUFFIX = ".service.example";

    public int connectTimeout = 12000;
    public int readTimeout = 10000;

    public RequestCallback listener = null;
    private ValidationChecks retryPolicy = null;

    public String baseUrl = null;
    public Integer port = null;

    /**
     * This method is used to upload a file & other info to web server
     *
     * @param path     of the resource to be loaded
     * @param params   to add as form parameters before executing the request
     * @param filePath file full path
     * @return a Bundle with the parsed server response, or null if the file does not exist
     */
    public Bundle uploadFile(String path, Bundle params, String filePath) {
        MultipartUtility multipart;
        Bundle response = new Bundle();
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + params);

        HashMap<String, Integer> elementState = new HashMap<>();

        InputStream is = null;

        try {
            String requestURL = getBaseUrl() + path;

            multipart = new MultipartUtility(requestURL);

            File upFile = new File(filePath);
            // The file is checked only after the multipart request object is built. A missing file
            // is the only case that returns null; every other outcome returns a Bundle.
            if (!upFile.exists()) {
                return null;
            }
            multipart.addFile(upFile, params);

            HttpsURLConnection conn = multipart.finish();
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
                                    // readElements writes parsed values into response. The same
                                    // elementState map is shared across every top-level element of
                                    // this one response.
                                    readElements(xpp, response, "", elementState);
                                }

                                eventType = xpp.next();
                            }
                        } catch (XmlPullParserException e) {
                            SecureLog.error(TAG, "exception :" + e.getMessage());
                        }
                    }
                    conn.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            SecureLog.info(TAG, e.getMessage() + "");
        } catch (ConnectException e) {
            SecureLog.info(TAG, e.getMessage() + "");
        } catch (SSLException e) {
            SecureLog.info(TAG, e.getMessage() + "");
        } catch (IOException e) {
            SecureLog.info(TAG, e.getMessage() + "");
        } catch (Exception e) {
            SecureLog.info(TAG, e.getMessage() + "");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                SecureLog.error(TAG, "Exception on " + e.getCause());
            }
        }
        // If the request fails, the status is not 200, or the content type does not mention xml,
        // this Bundle comes back empty, with no error keys.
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
        Bundle response = null;
        SecureLog.infoStrict(TAG, "The post xml data is -->> " + params);
        InputStream is = null;
        HttpsURLConnection conn = null;

        boolean inspect = true;

        while (inspect) {
            try {
                // A new Bundle is made on each attempt so that keys from a failed SSL attempt do
                // not carry over into a later successful one.
                response = new Bundle();
                int responseCode;
                conn = openPostConnection(path, params, dnsFlag, 0);
                if (null != conn) {
                    conn.connect();
                }
                responseCode = conn.getResponseCode();
                SecureLog.infoRedacted(TAG, "Response Code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();

                    byte[] data = null;
                    int len = conn.getContentLength();
                    if (len > 0) {
                        data = new byte[len];
                    }
                    // return[1] holds the negated HTTP status, so a success reads "-200". desc[1]
                    // keeps "no incoming stream" unless the body has a positive length and the
                    // read returns data.
                    response.putString("return[1]", (-responseCode) + "");
                    response.putString("desc[1]", "no incoming stream");
                    if (data != null) {
                        int res = is.read(data);
                        if (res > 0) {
                            // The body is decoded with the platform default charset.
                            String resData = new String(data);
                            response.putString("desc[1]", resData);
                        }
                    }
                } else {
                    SecureLog.error(TAG, "Bad response from server: " + responseCode);
                    // A non-200 status is reported negated, so 404 becomes "-404". Failures raised
                    // as exceptions use "-1" instead.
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
                // With dnsFlag set, inspect becomes false and the loop ends. The Bundle for this
                // attempt is then returned with no keys.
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
        // This is reached only when an SSLException stops the loop. The Bundle holds the SSL error
        // keys when dnsFlag was false and no certificate remained, and is empty when dnsFlag was
        // set.
        return response;
    }

    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    /**
     * Sets the validation checks handler
     *
     * @param retryPolicy handler to use
     */
    public void setProgressListener(ValidationChecks retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * Set The server name and port number
     *
     * @param baseUrl url to set
     */
    public void setServer(String baseUrl, int portNumber) {
        // Once port is 8021, a later call that also passes 8021 leaves both baseUrl and port
        // unchanged, even if the new baseUrl differs.
        if (port == 8021 && portNumber == 8021) {
            return;
        }

        this.baseUrl = baseUrl;
        this.port = portNumber;
    }

    /**
     * The requests run off the main thread. Each result is passed to onFailure as it arrives, and
     * only the last one is passed to onSuccess.
     */
    private class RequestTask extends AsyncTask<String, Integer, Long> {

        Bundle result = null;
        RequestCallback listener = null;

        RequestTask(RequestCallback listener) {
            this.listener = listener;
        }


        @Override
        protected Long doInBackground(String... items) {
            for (String item : items) {
                // result is overwritten on each item, so only the last item's response reaches
                // onPostExecute.
                result = requestData(item);
                listener.onFailure(result);
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if (listener != null) {
                // onPostExecute runs on the main thread once doInBackground has finished.
                listener.onSuccess(this.result);
            }
        }
    }
}
