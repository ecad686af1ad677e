/*
 * Pages personal contacts from a Graph snippet service into the local store, acting as its own
 * Retrofit callback. requestContacts asks for one window, from the static offset to the offset
 * plus 500. onResponse reads and reformats the JSON body, and parseContactsPage parses it on a new
 * thread. After parsing, it either requests the next window or resets the offset and starts
 * MasterContactFixUp. A static running flag and offset are shared by every instance, so paging
 * state carries across instances. Failures and unsuccessful responses clear the flag, and a 401
 * sends the user to sign in.
 */
package app.contact;

import app.valritor.ValritorBuildConfig;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import app.log.SecureLog;

import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.SignInActivity;
import com.sydera.myids.microsoft.office365.graph.graph.api.parser.PersonalContactHandler;
import com.sydera.myids.microsoft.office365.graph.snippet.AbstractSnippet;
import com.sydera.myids.microsoft.office365.graph.snippet.SnippetContent;
import com.sydera.myids.service.actions.MasterContactFixUp;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalContactsSync<T, Result> implements retrofit2.Callback<Result> {
    /**
     * A page that parses to at least this many contacts is taken as full, which triggers a request
     * for the next window.
     */
    private static final int PAGE_SIZE = 500;
    private static boolean running = false;
    /**
     * Start of the next window; reset to 0 after a short page.
     */
    private static int offset = 0;
    private static final String LOG_TAG = "GraphPersonalContacts";

    /**
     * The snippet whose service issues the page request, taken from SnippetContent in the
     * constructor.
     */
    private AbstractSnippet<T, Result> snippet;


    /**
     * Parsing runs on a new plain thread, so the follow-up requestContacts call and the
     * MasterContactFixUp start also happen off the thread that delivered the response.
     */
    private void parseContactsPage(String contactsPage) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                {
                    try {

                        SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - parsing contacts - mOffset: " + offset);

                        PersonalContactHandler personalContactHandler = new PersonalContactHandler();
                        int parseContactsCount = personalContactHandler.parseContactsJSONResponse(contactsPage);
                        SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - parse contact count: " + parseContactsCount);
                        // The flag is cleared before the follow-up request, because
                        // requestContacts would otherwise see a request still running and skip the
                        // next page.
                        setRunning(false);

                        // a full page means there may be more contacts to fetch
                        if (parseContactsCount >= PAGE_SIZE) {
                            // The window moves past the parsed count plus one. For example, offset
                            // 0 with 500 parsed gives offset 501 and a next limit of 1001.
                            offset = offset + parseContactsCount + 1;
                            SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - new mOffset: " + offset);
                            requestContacts();
                        } else {
                            offset = 0;
                            SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - mOffset: " + offset);
                            SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - FINISHED SYNCHING.");

                            // Runs only after a short page ends the paging.
                            MasterContactFixUp.getInstance().start(MyIDsApplication.getContext());
                        }


                    } catch (Exception ex) {
                        SecureLog.error(LOG_TAG, "downloadExchangeContacts exception :  " + ex.getMessage());
                    }
                }
            }
        }).start();
    }


    /**
     * Makes the same paging decision as parseContactsPage, but split across AsyncTask: parsing
     * runs in doInBackground, then the offset update and the next request run in onPostExecute. It
     * does not start MasterContactFixUp.
     */
    private class ParseContactsTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... s) {


            // Stays 0 when parsing throws, which onPostExecute treats as a short page, so it
            // resets the offset.
            int parseContactsCount = 0;
            try {
                SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - parsing contacts.");
                PersonalContactHandler personalContactHandler = new PersonalContactHandler();
                parseContactsCount = personalContactHandler.parseContactsJSONResponse(s[0]);
                SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - parse contact count: " + parseContactsCount);
            } catch (Exception ex) {
                SecureLog.error(LOG_TAG, ex.getMessage());
            }
            return parseContactsCount;
        }

        @Override
        protected void onPostExecute(Integer parseContactsCount) {
            try {

                super.onPostExecute(parseContactsCount);
                SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - result: " + parseContactsCount);

                if (parseContactsCount >= PAGE_SIZE) {
                    offset = offset + parseContactsCount + 1;
                    SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - mOffset: " + offset);
                    requestContacts();
                } else {
                    offset = 0;
                    SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - mOffset: " + offset);
                }
            } catch (Exception ex) {
                SecureLog.error(LOG_TAG, ex.getMessage());
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SecureLog.debug(LOG_TAG, "DownloadExchangeContacts() - starting.");
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Reads the raw body as text, which consumes the one-shot OkHttp ResponseBody. It then
     * reformats the text as JSON indented by 2 before parsing. A body that is not a JSON object is
     * logged and not parsed.
     */
    private void parseResponseBody(retrofit2.Response response) {
        if (response.body() != null) {
            try {
                String body = ((okhttp3.ResponseBody) response.body()).string();
                SecureLog.infoStrict(LOG_TAG, "body : " + body);

                SecureLog.info(LOG_TAG, "maybeDisplayResponseBody() - Response body size: " + body.length());

                JSONObject json = new JSONObject(body);
                String responseString = json.toString(2);
                SecureLog.info(LOG_TAG, "maybeDisplayResponseBody() - formatted JSON length: " + responseString.length());

                parseContactsPage(responseString);


            } catch (JSONException ex) {

                SecureLog.error(LOG_TAG, "maybeDisplayResponseBody() - Error: " + ex.getMessage());
            } catch (IOException ex) {

                SecureLog.error(LOG_TAG, ex.getMessage());
            } catch (Exception ex) {

                SecureLog.error(LOG_TAG, ex.getMessage());
            }
        }
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;

    }

    @Override
    public void onFailure(retrofit2.Call<Result> apiCall, Throwable throwable) {
        // Clearing the flag lets a later requestContacts call retry the same offset, which is left
        // unchanged.
        setRunning(false);
        // Only network I/O failures are shown to the user, as a short toast on the current
        // activity when there is one; other errors are only logged.
        if (throwable instanceof IOException) {
            android.app.Activity activity = MyIDsApplication.getCurrentActivity();
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.network_error_graph), Toast.LENGTH_SHORT).show();
            } else {
                SecureLog.error(LOG_TAG, "OnFaiure exception : " + throwable.getMessage());
            }
        } else {
            SecureLog.error(LOG_TAG, "OnFaiure exception : " + throwable.getMessage());

        }

    }

    @Override
    public void onResponse(retrofit2.Call<Result> apiCall, retrofit2.Response<Result> apiResponse) {
        if (apiResponse != null) {
            try {
                if (apiResponse.isSuccessful()) { // isSuccessful
                    SecureLog.info(LOG_TAG, "onResponse() - Success.");
                    SecureLog.infoStrict(LOG_TAG, "onResponse() Body : " + apiResponse.body().toString());
                    parseResponseBody(apiResponse);
                } else {
                    // handle errors by status code
                    SecureLog.debug(LOG_TAG, "onResponse() - Failure - response: " + apiResponse.message());
                    // Any unsuccessful status clears the flag, so a later requestContacts call can
                    // start again from the unchanged offset.
                    setRunning(false);
                    // A 401 is routed by config. With Valritor enabled it opens ValritorStartActivty
                    // with "valritorExchange" set. Otherwise, when an activity is current, it starts
                    // SignInActivity for result with request code 1111 and "resignin" false. Other
                    // status codes are only logged.
                    if (MyIDsApplication.getMainConfig() != null && MyIDsApplication.getMainConfig().getInitialConfig() != null && "valritor".equals(ValritorBuildConfig.FLAVOR)) {
                        if (apiResponse.code() == 401) {
                            Intent startIntent = new Intent(MyIDsApplication.getCurrentActivity(), ValritorStartActivty.class);
                            startIntent.putExtra("valritorExchange", true);
                            MyIDsApplication.getCurrentActivity().startActivity(startIntent);

                        }

                    } else {
                        if (apiResponse.code() == 401 && MyIDsApplication.getCurrentActivity() != null) {
                            SecureLog.info(LOG_TAG, "token expired trying to sign in ");

                            SecureLog.debug(LOG_TAG, "onResponse() - Logging in");
                            MyIDsApplication.getCurrentActivity().startActivityForResult(new Intent(MyIDsApplication.getCurrentActivity(), SignInActivity.class).putExtra("resignin", false), 1111);

                        } else {
                            SecureLog.debug(LOG_TAG, "onResponse() - Failure - response: " + apiResponse.message() + " and code: " + apiResponse.code());
                        }
                    }


                }
            } catch (Exception ex) {
                SecureLog.error(LOG_TAG, ex.getMessage());
            }
        }
    }

    /**
     * The cast to AbstractSnippet<T, Result> checks only the raw class; the type parameters are
     * unchecked.
     */
    public PersonalContactsSync() {
        this.snippet = (AbstractSnippet<T, Result>) SnippetContent.ITEMS.get(1);

    }

    /**
     * Starts one page request unless one is already flagged as running. The flag and offset are
     * static, so all instances share a single sync. The flag is set here and cleared once a page
     * has been parsed, by the failure callback or by a non-successful response.
     */
    public void requestContacts() {


        try {
            SecureLog.debug(LOG_TAG, "getPersonalContacts() - checking if running. mOffset: " + offset);
            SecureLog.debug(LOG_TAG, "getPersonalContacts() - running: " + isRunning());

            if (!isRunning()) {
                SecureLog.debug(LOG_TAG, "getPersonalContacts() - Starting.");
                setRunning(true);
                // The window ends at offset plus PAGE_SIZE, and both bounds go to the snippet as
                // strings. For example, offset 501 gives "501" and "1001".
                int limit = offset + (PAGE_SIZE);

                AbstractSnippet<T, Result> item = this.snippet;
                // When there is no snippet or no service, no request is sent.
                if (item != null && item.mService != null) {
                    SecureLog.debug(LOG_TAG, "getPersonalContacts() - Service request.");
                    item.request(
                            item.mService,
                            this,
                            String.valueOf(offset),
                            String.valueOf(limit)
                    );
                }
            } else {
                SecureLog.debug(LOG_TAG, "getPersonalContacts() - Already running.");
            }
        } catch (Exception ex) {
            SecureLog.error(LOG_TAG, "getPersonalContacts exception: " + ex.getMessage());
        }
    }


}
