/*
 * Streams a multipart/form-data POST body to a connection opened in the constructor. Callers add
 * form fields and file parts in any order, then call finish, which writes the closing boundary,
 * closes the body and hands back the connection for reading the response. The text writer and the
 * raw output stream share one underlying stream, so each text step flushes before raw file bytes
 * are written.
 */
package com.sydera.webclientlibrary;

import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import java.net.HttpURLConnection;
import javax.net.ssl.HttpsURLConnection;

import app.log.SecureLog;

/**
 * Builds a multipart/form-data request over an HTTPS connection.
 */

public class MultipartUtility
{
    private final String TAG = MultipartUtility.class.getSimpleName();
    private final String boundary;
    private static final String CRLF = "\r\n";
    private String charset = "UTF-8";

    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL) throws IOException
    {
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        // The boundary separates parts; for a clock value of 12345 it is "===12345===", so each
        // part starts with "--===12345===".
        String contentType = "multipart/form-data; boundary=" + boundary;
        URL url = new URL(requestURL);
        SecureLog.infoStrict("URL", "URL : " + requestURL);
        connection = (HttpURLConnection) url.openConnection();
        // Trust setup and all request properties are applied here because getOutputStream below
        // connects, after which properties can no longer be set.
        WebRequest.configureTrustKit(connection, url);
        connection.setUseCaches(false);
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try
        {
            outputStream = connection.getOutputStream();
        }
        catch (IOException e)
        {
            // Disconnecting before rethrowing releases the connection, since the caller gets no
            // object to finish it with.
            connection.disconnect();
            throw e;
        }
        // Autoflush covers only println and format calls, so the append-based methods flush
        // explicitly.
        writer = new PrintWriter(outputStream, true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(CRLF);
        writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param file2Upload File
     * @throws IOException
     */
    public void addFile(File file2Upload, Bundle bundle) throws IOException
    {
        String fileName2Upload = file2Upload.getName();
        FileInputStream fileInputStream = new FileInputStream(file2Upload);
        addFilePart("fileUpload", fileInputStream, fileName2Upload, bundle);
    }

    public void addFilePart(String fieldName, InputStream uploadStream, String fileName, Bundle bundle) throws IOException
    {
        // Each bundle entry is written as its own text part ahead of the file part.
        for (String key : bundle.keySet())
        {
            String value = bundle.getString(key);
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=" + key).append(CRLF);
            writer.append(CRLF);
            writer.append(value).append(CRLF);
        }
        writer.append("--" + boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(CRLF);
        String fileContentType = URLConnection.guessContentTypeFromName(fileName);
        // A name whose extension is not recognised falls back to a generic binary type.
        if (fileContentType == null)
        {
            fileContentType = "application/octet-stream";
        }
        writer.append("Content-Type: " + fileContentType).append(CRLF);
        writer.append(CRLF);
        // The headers must reach the stream before the file bytes written directly to
        // outputStream, or the part would be out of order.
        writer.flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;

        try
        {
            while ((bytesRead = uploadStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        finally
        {
            // The caller's stream is closed once the copy ends or fails and must not be reused.
            if (uploadStream != null)
            {
                uploadStream.close();
            }
        }
        // The CRLF ends the file data so the next boundary starts on its own line.
        writer.append(CRLF);
        writer.flush();
    }

    /**
     * Writes the closing boundary and closes the request body.
     *
     * @return the connection the request was written to
     * @throws IOException
     */
    public HttpURLConnection finish() throws IOException
    {

        writer.append("--" + boundary + "--").append(CRLF);
        // Closing the writer also closes outputStream, which ends the request body; no part can be
        // added afterwards.
        writer.close();
        return connection;
    }
}
