package app.model;

import android.content.Context;
import android.content.Intent;

/**
 * Declares session state: registration and login checks, auth-token and device-id accessors, a
 * login Intent factory, and logout and session-clearing operations.
 */
public interface SessionController {
    public  boolean isRegistered();
    public  String getAuthToken();
    public  void setAuthToken(String token);
    public  String getSessionDeviceId();
    public  void setDeviceId(String token);
    public  boolean isLoggedIn();
    public boolean isAuthorized(Context context);
    public  Intent createLoginIntent(Context context);
    public  void logout();
    public void clearSession();
    public void setSessionKey(String key);
}
