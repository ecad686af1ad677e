package com.sydera.webclientlibrary;

import android.os.Bundle;

import app.branding.AppConfig;
import app.log.SecureLog;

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

/**
 * Sends XML over HTTPS and turns the reply into a Bundle, retrying as the retry policy or the
 * certificate handler allows.
 */
public class WebRequest {

	public static final String TAG = "WebRequest";

	/** Checks if data channel is active. */
	public static boolean dataChannelActive = false;

	/** Filter selected domain */
	public static final String DOMAIN_SUFFIX = ".service.example";

	/** Time out. */
	public int readTimeout = 10000;

	/** Validation checks. */
	private ValidationChecks retryPolicy = null;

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

		// Despite its name, true means "make another attempt"; every path sets it false except
		// those that choose to retry.
		boolean loadingFinished = true;
		// set once the parser has been moved past the first start tag
		int firstTagSkipped = 0;

		// Passed to every readElements call in this request.
		HashMap<String, Integer> count = new HashMap<String, Integer>();

		SecureLog.infoStrict(TAG, "The post xml data is -->> " + xmlData);
		Bundle value = null;
		InputStream is = null;
		HttpsURLConnection client = null;

		while (loadingFinished) {
			// Each attempt starts a fresh Bundle, so the caller only sees keys from the last
			// attempt.
			value = new Bundle();
			try {

				client = openPostConnectionForUrl(url, xmlData, suppressErr, 0, method);

				if (client != null) {
					client.connect();
				}
				// to get response code
				int responseCode = client.getResponseCode();
				SecureLog.infoRedacted(TAG, "Response Code: " + "post " + responseCode);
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
					dataChannelActive = false;
					is = client.getInputStream();
					// A response without a Content-Type header makes this throw, which the final
					// catch reports as a parse error.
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
								// Step past the first start tag so readElements begins after the
								// root element.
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
						// "0" marks success for a non-XML reply; the raw text goes under "body".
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
					// On success the policy is consulted but its answer is ignored; the loop
					// always ends here.
					if (this.retryPolicy != null) {
						this.retryPolicy.isValidCode(responseCode);
					}
					loadingFinished = false;

				} else {
					SecureLog.error(TAG, "Bad response from server: " + responseCode);
					if (this.retryPolicy != null) {
						// isValidCode returning true means "try again"; otherwise the error is
						// written.
						loadingFinished = this.retryPolicy.isValidCode(responseCode);
					} else {
						loadingFinished = false;
					}
					if (!loadingFinished) {
						// The status is negated, e.g. 503 becomes "-503", so it differs from the
						// local "-1" failures.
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
					// Connection failures are offered to the policy as code -1.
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
						// Back off half the read timeout before retrying, 5000 ms with the default
						// 10000.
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
					// Retry with the next certificate while one is left; the error keys written
					// above are dropped if another attempt runs.
					boolean certFound = CertificateHandler.getInstance().useNextCertificate();
					if (certFound) {
						loadingFinished = true;
					} else {
						loadingFinished = false;
					}
				} else {
					loadingFinished = false;
				}
			} catch (IOException e) {
				SecureLog.infoRedacted(TAG, "getData channel static value: " + dataChannelActive);
				SecureLog.error(TAG, "IOException on " + e.getCause());
				// These requests are never retried after an I/O error.
				if (url.contains("createcall") || url.contains("pushtest")) {
					value.putString("return[1]", "-1");
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					loadingFinished = false;
				} // if request came from getdatachannel or global variable is
					// true then set loading finished to false
				else if ((url.contains("getdatachannel")) || (dataChannelActive == true)) {
					value.putString("return[1]", "-1");
					// Cleared so the flag only forces the next failing request to stop, not every
					// later one.
					dataChannelActive = false;
					AppConfig.getInstance();
					value.putString("desc[1]", AppConfig.getContext().getString(R.string.connection_error));
					loadingFinished = false;
				} else {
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
				// Any other failure, including a null connection, is reported with the same keys
				// as a parse error.
				SecureLog.error(TAG, "XmlPullParserException on " + e.getCause());
				value.putString("return[1]", "-1");
				AppConfig.getInstance();
				value.putString("desc[1]", AppConfig.getContext().getString(R.string.response_parse_error));
				value.putString("exception[1]", "XmlPullParserException");
				loadingFinished = false;
			} finally {
				// Runs after every attempt; a failure while closing also stops retrying.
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

}
