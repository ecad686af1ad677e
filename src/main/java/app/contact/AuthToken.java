/*
 * Holds an authentication token as Gson maps it from JSON, with the keys name, token and expires
 * filling the matching fields; @Expose lets a Gson built to require that annotation include all
 * three.
 */
package app.contact;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthToken {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("token")
    @Expose
    private String token;

    /**
     * Kept as the number read from JSON; nothing in this class compares it with the clock.
     */
    @SerializedName("expires")
    @Expose
    private long expires;

    public long getExpires() {
        return expires;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
