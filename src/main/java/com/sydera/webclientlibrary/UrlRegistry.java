package com.sydera.webclientlibrary;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import app.log.SecureLog;

/**
 * Class to store URLs and logic to encode their parameters
 *
 */
public class UrlRegistry {

    private static String TAG = "WebURLs";

    private static UrlRegistry instance;

    protected HashMap<String, String> urls;
    protected HashMap<String, String> params;

    protected UrlRegistry() {
        urls = new HashMap<>();
        params = new HashMap<>();
    }

    /**
     * The first parameter gets "?" and later ones "&", judged by the builder's length, so the
     * builder must start empty. Only values are encoded. Example: a=1 and b="x y" give
     * "?a=1&b=x+y".
     */
    private void appendParam(StringBuilder fullurl, String value, String key){
        fullurl.append(fullurl.length() > 0 ? "&" : "?");
        fullurl.append(key);
        fullurl.append("=");
        fullurl.append(encode(value));
    }

    /**
     * One shared instance, created on first use. URLs and saved params persist across callers.
     */
    public static UrlRegistry getInstance() {
        if (instance == null) {
            instance = new UrlRegistry();
        }
        return instance;
    }

    /**
     * Get the base URL (without params)
     * @param urlType Name of URL
     * @return Base URL, null if not found
     */
    public String getUrl(String urlType) {
        if (urls.containsKey(urlType)) {
            return urls.get(urlType).toString();
        }
        return null;
    }

    /**
     * Build the complete URL, including base URL and parameters
     *
     * @param urlType URL type to return
     * @param requestParams Bundle with the params to add to URL.
     * @return Complete URL to send request, empty if urlType does not exist
     */
    public String buildUrl(String urlType, Bundle requestParams){
        // An unknown urlType yields an empty string here, unlike getUrl, which returns null.
        StringBuilder fullurl = new StringBuilder();
        if (urls.containsKey(urlType)) {
            fullurl.append(urls.get(urlType));
            StringBuilder parameters = new StringBuilder();
            // Saved params come first, then request params. The order within each group follows
            // HashMap and Bundle iteration and is not fixed. A key present in both is appended
            // twice.
            for (String key : params.keySet()) {
                appendParam(parameters, params.get(key), key);
            }
            for (String key : requestParams.keySet()) {
                appendParam(parameters, requestParams.getString(key), key);
            }
            if (parameters.length() > 0) {
                fullurl.append(parameters);
            }
        }
        return fullurl.toString();
    }

    /**
     * Build the parameter string from a bundle
     * @param requestParams Bundle with the parameters to build
     * @return the encoded parameter string
     */
    public String buildQuery(Bundle requestParams){
        StringBuilder parameters = new StringBuilder();
        for (String key : requestParams.keySet()) {
            appendParam(parameters, requestParams.getString(key), key);
        }
        // Drops every "?", leaving the leading one absent. Example: a=1 and b=2 give "a=1&b=2".
        // Encoded values carry "%3F", so only a "?" in a key would be lost.
        return parameters.toString().replace("?","").trim();
    }

    /**
     * Add parameters that will be saved for every request
     * @param key Parameter name
     * @param value Parameter value
     */
    public void addParam(String key, String value) {
        // Adding an existing key replaces its earlier value.
        params.put(key, value);
    }

    /**
     * Add URLs to be used in the app
     * @param key Name to identify the URL
     * @param value URL String
     */
    public void addUrl(String key, String value) {
        urls.put(key, value);
    }

    /**
     * Encode URL
     * @param paramValue String to encode
     * @return Encoded String
     */
    public String encode(String paramValue) {
        String urlParam = "";
        // Null or empty values encode to "", producing "key=".
        if (TextUtils.isEmpty(paramValue)) {
            urlParam = "";
        }
        else {
            try {
                urlParam = URLEncoder.encode(paramValue, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                // If it did, the value would become "".
                SecureLog.error(TAG, "Error urlEncode(ing) :", e);
            }
        }
        return urlParam;
    }
}
