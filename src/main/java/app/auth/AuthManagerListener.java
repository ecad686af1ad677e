/*
 * Callbacks reporting whether the authentication manager's client was created or failed.
 */
package app.auth;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthManagerListener {
    void onCreated(AuthenticationManager manager);
    void onError(MsalException error);
}
