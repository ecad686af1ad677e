/*
 * Runs a GAL contacts search through a Retrofit service and handles the reply. runSearch puts the
 * search key into the filter of the snippet taken from SnippetContent.ITEMS at index 2, then sends
 * the request with this object as the callback. A successful body is handed to GALContactsHandler
 * for parsing. A 401 starts a sign-in activity that carries the search key: ValritorStartActivty
 * in the valritor build flavor and SignInActivity otherwise. IO failures show a toast on the
 * current activity.
 */
package app.contact;

import app.valritor.ValritorBuildConfig;
import android.content.Intent;
import android.widget.Toast;

import app.log.SecureLog;
import com.microsoft.identity.client.IAccount;
import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.SignInActivity;
import com.sydera.myids.microsoft.office365.graph.graph.api.parser.GALContactsHandler;
import com.sydera.myids.microsoft.office365.graph.snippet.AbstractSnippet;
import com.sydera.myids.microsoft.office365.graph.snippet.SnippetContent;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GalContactsCallback<T, Result> implements Callback<Result> {

    public IAccount account;

    private static final String TAG = "GraphGALContacts";

    private String searchKey;


    private AbstractSnippet<T, Result> snippet;

    /**
     * At runtime the cast is checked only against the raw AbstractSnippet type; the type
     * parameters are erased and are not verified.
     */
    public GalContactsCallback(String search) {
        super();
        searchKey = search;
        snippet = (AbstractSnippet<T, Result>) SnippetContent.ITEMS.get(2);
    }


    /**
     * body.string() consumes and closes the body, so it can be read only once. The JSON is
     * re-serialized with an indent of 2 before parsing. Parse and IO errors produce no result and
     * are logged.
     */
    private void parseResponse(final Response response) {
        if (response.body() != null) {
            try {
                ResponseBody body = (ResponseBody)response.body();
                String json = body.string();

                JSONObject obj = new JSONObject(json);
                String strResp = obj.toString(2);

                GALContactsHandler handler = new GALContactsHandler();
                handler.parseGALJSONResponse(strResp);
            } catch (JSONException e) {
                SecureLog.error(TAG, "parse response json exception : " + e.getMessage());
            } catch (IOException ioe) {
                SecureLog.error(TAG, "parse response io exception : " + ioe.getMessage());
            }
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        SecureLog.info(TAG, "onFailure");
        // Only IOException shows a toast. Other failures are only logged. No toast is shown when
        // there is no current activity.
        if (t instanceof IOException && MyIDsApplication.getCurrentActivity() != null) {
            Toast.makeText(MyIDsApplication.getCurrentActivity(), MyIDsApplication.getCurrentActivity().getString(R.string.network_error_graph), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {

        try {
            SecureLog.info(TAG, "OnResponse");

            if (response != null) {
                if (response.isSuccessful()) {
                    SecureLog.info(TAG, "Successful");
                    parseResponse(response);

                } else { //Error response
                    // Codes other than 401 are only logged.
                    SecureLog.info(TAG, "Not Successful. Response Code: " + response.code());

                    // The else branch also runs in the valritor flavor when the main or initial
                    // config is null, so that case goes to SignInActivity.
                    if(MyIDsApplication.getMainConfig() != null &&
                            MyIDsApplication.getMainConfig().getInitialConfig() != null &&
                            "valritor".equals(ValritorBuildConfig.FLAVOR))
                    {

                        // In Valritor mode a 401 hands the search over to ValritorStartActivty with
                        // the valritorExchange flag.
                        if (response.code() == 401) { //Error Response
                            Intent intent = new Intent(MyIDsApplication.getCurrentActivity(), ValritorStartActivty.class);
                            intent.putExtra("valritorExchange", true);
                            intent.putExtra("searchKey", searchKey);
                            MyIDsApplication.getCurrentActivity().startActivity(intent);
                        }
                    }
                    else {

                        //Error response
                        if (response.code() == 401 && MyIDsApplication.getCurrentActivity() != null) {
                            SecureLog.info(TAG, "token expired trying to sign in ");
                            // The result comes back to the current activity under request code
                            // 1111.
                            MyIDsApplication.getCurrentActivity().startActivityForResult(new Intent(MyIDsApplication.getCurrentActivity(), SignInActivity.class).putExtra("searchKey", searchKey), 1111);
                        }
                    }

                    if(response.errorBody() != null)
                        SecureLog.info(TAG, "Response body : " + response.errorBody());
                }
            }
        } catch (Exception e) {
            // Any exception while handling the reply, including one from starting an activity, is
            // caught and logged.
            SecureLog.error(TAG, "onresponse exception : " + e.getMessage());
        }
    }

    /**
     * Sets the filter again on each call, on the snippet object taken from SnippetContent.ITEMS
     * itself, then sends the request through that snippet's service.
     */
    public void runSearch() {
        snippet.setFilter(searchKey);
        snippet.request(snippet.mService, this);
    }
}
