/*
 * Sends a new contact to a remote service through a Retrofit-backed snippet and, when the server
 * replies, writes the returned id into the local contact. createContact parks the contact in a
 * static map keyed by its nickname and fires the request with this object as the callback.
 * onResponse hands a successful body to parseResponse, which finds the parked contact by the
 * reply's displayName, removes it and stores the id. A 401 reply opens a sign-in screen, while
 * other failures are logged or shown as a toast.
 */
package app.contact;

import app.valritor.ValritorBuildConfig;
import android.content.Intent;
import android.widget.Toast;

import app.log.SecureLog;
import com.sydera.intunemamsdk.ValritorStartActivty;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.microsoft.office365.graph.SignInActivity;
import com.sydera.myids.microsoft.office365.graph.snippet.AbstractSnippet;
import com.sydera.myids.microsoft.office365.graph.snippet.SnippetContent;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateContactRequest<T, Result> implements retrofit2.Callback<Result> {
    private static final String LOG_TAG = "CreateNewContactRequest";

    // Contacts waiting for their server id, keyed by display name
    private static HashMap<String, Object> pendingContacts = new HashMap<>();

    private AbstractSnippet<T, Result> snippet;

    public CreateContactRequest() {
        // Uses the entry at index 3 of SnippetContent.ITEMS; the cast is unchecked, so its type
        // parameters are not verified here.
        this.snippet = (AbstractSnippet<T, Result>) SnippetContent.ITEMS.get(3);
    }

    private void parseResponse(retrofit2.Response<Result> response) {
        if (response.body() != null) {
            try {
                // ResponseBody.string() consumes the body, so the text is kept in body and every
                // parse works from that string.
                String body = ((okhttp3.ResponseBody) response.body()).string();
                (new JSONObject(body)).toString(2);
                JSONObject json = new JSONObject(body);
                // If id or displayName is missing, a JSONException is thrown and logged, and the
                // contact stays pending.
                String id = json.getString("id");
                String displayName = json.getString("displayName");
                GenericContact contact;
                // A match needs the nickname used as the key in createContact to equal the
                // displayName the server returns; a reply with no matching entry changes nothing.
                if ((contact = (GenericContact) pendingContacts.get(displayName)) != null) {
                    pendingContacts.remove(displayName);
                    contact.setSyncData(id);
                    // The server id is stored both as sync data and as the formatted name.
                    contact.setFormattedName(id);
                    contact.countByRawId(contact.getContactId());
                }
            } catch (JSONException jsonException) {
                SecureLog.error("CreateNewContactRequest", "parseResponse JSONException :" + jsonException.getMessage());
            } catch (IOException ioException) {
                SecureLog.error("CreateNewContactRequest", "parseResponse IOException :" + ioException.getMessage());
            }
        }

    }

    @Override
    public void onFailure(retrofit2.Call<Result> call, Throwable throwable) {
        if (throwable instanceof IOException) {
            // Retrofit reports network problems as IOException; only those show the sign-in error
            // toast, and everything else is logged.
            Toast.makeText(MyIDsApplication.getCurrentActivity(),
                    MyIDsApplication.getCurrentActivity().getString(R.string.exchange_sign_in_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            SecureLog.error("CreateNewContactRequest", "onFailure Throwable Response :" + throwable.getMessage());
        }
    }

    @Override
    public void onResponse(retrofit2.Call<Result> call,
                  retrofit2.Response<Result> response) {
        try {
            if (response != null) {
                if (response.isSuccessful()) {
                    this.parseResponse(response);
                } else {
                    // Non-401 error codes take neither branch and are only logged below.
                    if (MyIDsApplication.getMainConfig() != null && MyIDsApplication.getMainConfig().getInitialConfig()
                            != null && "valritor".equals(ValritorBuildConfig.FLAVOR)) {
                        // With Valritor enabled, a response.code() of 401 opens the Valritor start
                        // screen. Otherwise a 401 opens sign-in.
                        if (response.code() == 401) {
                            Intent valritorIntent = new Intent(MyIDsApplication.getCurrentActivity(), ValritorStartActivty.class);
                            valritorIntent.putExtra("valritorExchange", true);
                            valritorIntent.putExtra("createContact", true);
                            MyIDsApplication.getCurrentActivity().startActivity(valritorIntent);
                        }
                    } else if (response.code() == 401) {
                        Intent signInIntent = new Intent(MyIDsApplication.getCurrentActivity(), SignInActivity.class);
                        signInIntent.putExtra("createContact", true);
                        // Started for a result with request code 1111, so the current activity
                        // receives the sign-in outcome under that code.
                        MyIDsApplication.getCurrentActivity().startActivityForResult(signInIntent, 1111);
                    }

                    if (response.errorBody() != null) {
                        SecureLog.error("CreateNewContactRequest", "OnResponse ErrorBody Response :" + response.errorBody());
                    }
                }
            }
        } catch (Exception exception) {
            SecureLog.error("CreateNewContactRequest", "exception in Onresponse :" + exception.getMessage());
        }

    }

    public void createContact(Object contact) {
        try {
            // Sets the shared pendingRequest before the null check, so a null argument clears it
            // and sends nothing; an argument that is not a GenericContact throws
            // ClassCastException, which the catch below logs.
            UpdateContactCallback.pendingRequest = (GenericContact) contact;
            GenericContact genericContact;
            if ((genericContact = (GenericContact) contact) != null) {
                // The map is static and shared by all instances; a second contact with the same
                // nickname replaces the first before its reply arrives.
                pendingContacts.put(genericContact.getNickname(), contact);
                this.snippet.request(this.snippet.mService, this, contact);
            }
        } catch (Exception exception) {
            SecureLog.error("CreateNewContactRequest", "createContacts Exception :" + exception.getMessage());
        }

    }
}
