/*
 * Turns bundled raw JSON resources into configuration objects. readRawResource reads a resource
 * fully into a string. loadAppConfig maps the "config" resource onto AppConfig. applyConfigUpgrade
 * reads the "config_upgrade" resource as a flat string-to-string map and pushes each pair into an
 * existing GlobalSettings. Read failures are logged rather than thrown, so a failed read gives
 * partial or empty text to the parser.
 */
package com.sydera.myids.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sydera.multilineforintune.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import app.contact.GlobalSettings;
import app.log.SecureLog;

public class ConfigLoader {
    private static final String TAG="ConfigureUtil";
    public static AppConfig loadAppConfig(Context context) {
        String configInput = readRawResource(context, R.raw.config);
        // Pre-built fallback: if parsing throws JsonSyntaxException, the assignment below never
        // happens and this empty AppConfig is returned with all fields null.
        AppConfig appConfig = new AppConfig();
        Gson gson = new Gson();
        try {
            appConfig = gson.fromJson(configInput,AppConfig.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return appConfig;
    }

    public static boolean applyConfigUpgrade(Context context, GlobalSettings globalSettings) {
        boolean configureSuccess=false;
        String configInput = readRawResource(context, R.raw.config_upgrade);
        Gson gson = new Gson();
        try {
            // Every JSON value must be a string, for example {"a":"1"}; nested objects make Gson
            // throw JsonSyntaxException, and then no setting is applied, because parsing ends
            // before the loop starts.
            Map<String, String> result=gson.fromJson(configInput,new TypeToken<Map<String,String>>(){}.getType());
            if(result==null) {
                return configureSuccess;
            }
            for(String key:result.keySet()) {
                // The key/value pairs are handed over as they are; applySetting decides what each
                // one means. Exceptions other than JsonSyntaxException are not caught here and
                // reach the caller.
                globalSettings.applySetting(key, result.get(key));
            }
            // Reached only after every pair has been applied, so a true result means the whole
            // upgrade map was processed.
            configureSuccess=true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return configureSuccess;
    }

    private static String readRawResource(Context context, int rawResourceId) {
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);
        final Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {

            // Decodes the stream as UTF-8 in 1024-char chunks; n is the number of chars read into
            // the buffer, and -1 means end of stream.
            try (final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }

        } catch (UnsupportedEncodingException e) {
            SecureLog.error(TAG, e.getMessage());
        } catch (IOException e) {
            SecureLog.error(TAG, e.getMessage());
        } catch (Exception e) {
            SecureLog.error(TAG, e.getMessage());
        } finally {
            try {

                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
                SecureLog.error(TAG,e.getMessage());
            }

        }

        // On any caught failure, returns whatever text was written before the error, possibly an
        // empty string.
        return writer.toString();
    }
}
