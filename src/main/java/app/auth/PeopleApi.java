/*
 * Declares Retrofit calls to Graph people and contact endpoints, each returning the raw response
 * body. The key argument fills the version path segment, so every call picks its API version.
 * searchPeople sends a $search query with a query-sources header; createContact and updateContact
 * send a mailbox anchor header and a serialized body; listContacts pages results with $skip, $top
 * and $orderby.
 */
package app.auth;

import com.microsoft.office365.microsoftgraphvos.model.CreateContactBase;
import com.microsoft.office365.microsoftgraphvos.model.UpdateContactBase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PeopleApi {

    @GET("/{version}/me/people")
    Call<ResponseBody> searchPeople(@Header("X-PeopleQuery-QuerySources") String brand, @Path("version") String key, @Query("$search") String searchKey);

    @POST("/{version}/me/contacts")
    Call<ResponseBody> createContact(@Header("X-AnchorMailbox") String email, @Path("version") String key, @Body CreateContactBase body);

    @PATCH("/{version}/me/contacts/{contactid}")
    Call<ResponseBody> updateContact(@Header("X-AnchorMailbox") String email, @Path("version") String key, @Path("contactid") String contactId, @Body UpdateContactBase body);

    @GET("/{version}/me/contacts")
    Call<ResponseBody> listContacts(@Path("version") String key, @Query("$skip") String skip, @Query("$orderby") String filter, @Query("$top") String top);
}
