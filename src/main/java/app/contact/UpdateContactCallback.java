/*
 * Sends a contact update through a Graph snippet and handles the Retrofit reply. execute stores
 * the request in the static pendingRequest and hands this callback to the snippet, which later
 * calls onResponse or onFailure. A 401 reply starts a sign-in flow flagged with "updateContact". A
 * network failure shows a toast. Both paths act on MyIDsApplication.getCurrentActivity(), so a
 * current activity must exist when the callback runs.
 */
package app.contact;

import android.content.Intent;
import android.widget.Toast;

import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.SignInActivity;
import com.sydera.myids.microsoft.office365.graph.snippet.AbstractSnippet;
import com.sydera.myids.microsoft.office365.graph.snippet.SnippetContent;

import app.log.SecureLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateContactCallback<T, Result> implements retrofit2.Callback<Result> {
    private static final String TAG = "UpdateContactRequest";
    private AbstractSnippet<T, Result> snippet;
    /**
     * Static and shared by all instances: each execute overwrites it, so only the most recent
     * request is kept.
     */
    public static GenericContact pendingRequest;
    public UpdateContactCallback() {
        // Takes the entry at index 4 of SnippetContent.ITEMS with an unchecked cast; generics are
        // erased, so a snippet of other types is not caught here and fails only when it is used.
        this.snippet = (AbstractSnippet<T, Result>) SnippetContent.ITEMS.get(4);
    }

    /**
     * Reads the body as an okhttp3.ResponseBody; string() consumes it, so the body cannot be read
     * again afterwards. JSON and read errors are ignored. If Result is not a ResponseBody, the
     * cast throws ClassCastException, which the catch in onResponse logs.
     */
    private void prettyPrintBody(retrofit2.Response response) {

        if (response.body() != null) {
            try {
                String content = ((okhttp3.ResponseBody) response.body()).string();
                JSONObject json = new JSONObject(content);

                // Pretty-print the response
                content = json.toString(2);

            } catch (JSONException|IOException  err) {
            }
        }
    }

    @Override
    public void onFailure(retrofit2.Call<Result> call, Throwable t) {
        // Only IOException, such as a network error, gives feedback to the user; any other
        // Throwable is dropped without a message.
        if (t instanceof IOException) {
            Toast.makeText(MyIDsApplication.getCurrentActivity(),MyIDsApplication.getCurrentActivity().getString(R.string.network_error_graph), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(retrofit2.Call<Result> call, retrofit2.Response<Result> response) {
        // Guards against a null response before isSuccessful is called.
        if (response == null) {
            return;
        }

        try {
            if (response.isSuccessful()) {
                prettyPrintBody(response);
            } else {
                // On a 401 result, a signed-in account goes through the Valritor start activity, and
                // anyone else goes to SignInActivity. Both are started from the current activity.
                if(MyIDsApplication.getMainConfig()!=null && MyIDsApplication.getMainConfig().getInitialConfig()!=null && MyIDsApplication.getMainConfig().getInitialConfig().isConfigured())
                {
                    if (response.code() == 401)
                    {
                        Intent authApplicationWithValritor = new Intent(MyIDsApplication.getCurrentActivity(), ValritorStartActivty.class);
                        authApplicationWithValritor.putExtra("valritorExchange", true);
                        authApplicationWithValritor.putExtra("updateContact", true);
                        MyIDsApplication.getCurrentActivity().startActivity(authApplicationWithValritor);
                    }
                }
                else
                {
                    if (response.code() == 401)
                    {
                        // Request code 1111 sends the sign-in result back to the current
                        // activity's onActivityResult under that code.
                        MyIDsApplication.getCurrentActivity().startActivityForResult(new Intent(MyIDsApplication.getCurrentActivity(), SignInActivity.class).putExtra("updateContact", true), 1111);
                    }
                }
                response.errorBody();
            }
        }
        catch(Exception e)
        {

            // Also catches failures from the activity calls above, such as a null current
            // activity, so a failed reply never throws into Retrofit.
            SecureLog.error(TAG, e.getMessage());
        }

    }

    /**
     * The argument must be a GenericContact, or the cast throws before anything is sent.
     * pendingRequest is set before the request is queued, so it is already in place when the
     * callbacks run.
     */
    public void execute(Object request) {
        pendingRequest = (GenericContact) request;
        snippet.request(snippet.mService, this,request);
    }
}
