/*
 * Builds one Retrofit client for the Graph REST host on first use and returns that same instance
 * on every later call. Each request goes through a logging interceptor and then through one that
 * adds a bearer token from the app's saved session settings. Gson turns the JSON bodies into
 * objects.
 */
package com.sydera.myids.microsoft.office365.graph.inject;

import android.text.TextUtils;

import app.log.SecureLog;

import com.sydera.myids.app.MyIDsApplication;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;

import retrofit2.Retrofit;

public class AppModule {

    // The system property "graph.base.url" points the client at another Graph host (a stand-in on
    // loopback under tests); it must be set before the first getClient().
    public static final String BASE_URL = System.getProperty("graph.base.url", "https://graph.microsoft.com");

    /**
     * Stays null until the first getClient() call; whether bodies are logged is decided at that
     * moment, and later changes to that setting have no effect.
     */
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {

        if (retrofit == null) {


            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(SecureLog.isLoggingEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            httpClient.addInterceptor(logging);
            // Added after the logging interceptor, so OkHttp runs it second and the logged request
            // does not yet carry the Authorization header.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    // Read again on every request, so a new session key takes effect without
                    // rebuilding the client; a null or empty key sends the request unchanged, with
                    // neither header added.
                    String token = MyIDsApplication.getMainConfig().getSettings().getSessionKey();

                    if (!TextUtils.isEmpty(token)) {
                        Request request = chain.request().newBuilder()
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("Content-Type", "application/json; charset=utf-8")
                                .build();
                        return chain.proceed(request);
                    } else {
                        return chain.proceed(chain.request());
                    }

                }
            });

            retrofit = new Retrofit.Builder()
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(BASE_URL)
                    .client(httpClient.build())
                    .build();

        }
        return retrofit;
    }
}
