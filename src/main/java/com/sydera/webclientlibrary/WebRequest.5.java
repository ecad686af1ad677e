package com.sydera.webclientlibrary;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

import app.branding.AppConfig;
import app.log.SecureLog;

//this class performs https post requests on a given url.
public class WebRequest {
    /**
     * Shared by all instances. postXmlData clears it on a 200 and in its last IOException branch;
     * while it is true, an IOException ends the request without retrying.
     */
    public static boolean dataChannelActive;
	public int connectTimeout = 12000;
	public int readTimeout = 10000;
	private FailHandler mFailHander = null;
    public String baseUrl = null;

	/**
	 * The result holds return[1] as an int (0 for a 200, -1 on exception) and exception[1]. No
	 * body is read.
	 */
	public Bundle postGetDataChannel(String url, String data, int sockettimeout) {
		HttpsURLConnection urlConnection = null;
		// Holds the HTTP response code
		int code = 0;
		Bundle responseBundle = null;
		while (shouldRetry)
		{
			// A new bundle each pass means only the last attempt's result is returned.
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
					responseBundle.putInt("return[1]",0);
					responseBundle.putString("exception[1]","Success");
				}

				// With no fail handler there is a single attempt; otherwise the handler checks the
				// code with range 2.
				shouldRetry = mFailHander == null ? false : mFailHander.isValidRange(code, 2);

				if (mFailHander != null) {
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
				// Any other exception retries every time, with no pause.
				shouldRetry = true;

			} finally

			{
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

 public Bundle postXmlData(String url, String data) {
		HttpsURLConnection urlConnection = null;
		// One bundle serves every retry, so keys set by an earlier failed pass stay unless a later
		// pass overwrites them.
		Bundle resultBundle = new Bundle();
		// Holds the HTTP response code
		int code = 0;
		boolean shouldRetry = true;
		SecureLog.infoStrict("WebRequest", "The post xml data is -->> " +data);

		while (shouldRetry) {
			try {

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
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

					String inputLine;
					StringBuilder response = new StringBuilder();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine + "\n");
					}
					in.close();

					resultBundle.putString("body",response.toString());
					if (mFailHander != null) {
						// The handler is told about the success; its result is not used here.
						mFailHander.isValidCode(code);
					}

					SecureLog.infoStrict("WebRequest", "Request  responce= " + resultBundle);
					shouldRetry = false;
				}
				else {
					SecureLog.error("WebRequest", "Bad response from server: " + code);
					// With no fail handler there is a single attempt. On the final failure
					// return[1] holds the negated status, e.g. 503 gives "-503".
					shouldRetry = mFailHander == null ? false : mFailHander.isValidCode(code) ;
					if(!shouldRetry)
					{
						resultBundle.putString("return[1]", ""+(-1*code));
						AppConfig.ensureInitialized();
						resultBundle.putString("desc[1]",AppConfig.getContext().getString(R.string.request_cannot_be_processed));
					}
				}

			} catch (MalformedURLException e) {
				SecureLog.errorWithCause("WebRequest", "MalformedURLException on ", e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.ensureInitialized();
				resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_url_invalid));
				resultBundle.putString("exception[1]","MalformedURLException");
				shouldRetry = false;
			}

			catch (ConnectException e)
			{
				SecureLog.errorWithCause("WebRequest", "ConnectException on ",e.getCause());
				// A refused connection reaches the handler as code -1.
				shouldRetry = mFailHander == null ? false : mFailHander.isValidCode(-1) ;

				if(shouldRetry)
				{
					try {
						// Pause before reconnecting, half of readTimeout: 10000 ms gives 5000 ms.
						Thread.sleep(readTimeout/2);
					} catch (InterruptedException ie) {
						SecureLog.error("WebRequest", "exception :" + ie.getMessage());
					}
				}else {
					resultBundle.putString("return[1]", "-1");
					AppConfig.ensureInitialized();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					resultBundle.putString("exception[1]","ConnectException");
				}
			} catch (javax.net.ssl.SSLException e) {
				// Unlike postGetDataChannel, there is no fallback to another certificate here, so
				// SSL errors end the loop.
				SecureLog.errorWithCause("WebRequest", "Connection refused on ",e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.ensureInitialized();
				resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
				resultBundle.putString("exception[1]","SSLException");
				shouldRetry = false;
			} catch (IOException e) {
				SecureLog.infoRedacted("WebRequest", "getData channel static value: "+dataChannelActive);
				SecureLog.error("WebRequest", "IOException on "+e.getCause());
				// These endpoints never retry on IOException, whatever the data channel state.
				if((url.contains("createcall") || url.contains("pushtest")))
				{
					resultBundle.putString("return[1]", "-1");
					AppConfig.ensureInitialized();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));

					shouldRetry = false;
				}

				else if (!(url.contains("getdatachannel")) && !dataChannelActive)
				{
					// Reached only for URLs other than getdatachannel while no data channel is
					// active, so the fail handler decides whether to retry.
					shouldRetry = mFailHander == null ? false : mFailHander.isValidCode(-1) ;
					if(!shouldRetry)
					{
						resultBundle.putString("return[1]", "-1");
						AppConfig.ensureInitialized();
						resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					}
				}
				else
				{
					dataChannelActive = false;
					resultBundle.putString("return[1]", "-1");
					AppConfig.ensureInitialized();
					resultBundle.putString("desc[1]", AppConfig.getContext().getString(R.string.request_send_failed));
					shouldRetry = false;
				}
				resultBundle.putString("exception[1]","IOException");
			} catch (Exception e) {
				// Any other failure ends the loop and is reported under this exception name.
				SecureLog.error("WebRequest", "XmlPullParserException on "+e.getCause());
				resultBundle.putString("return[1]", "-1");
				AppConfig.ensureInitialized();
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
}
