/* Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served), written from this
 * app's callers. A Service whose onMessageReceived runs only when a test (or the start) hands the app's
 * subclass a RemoteMessage; no token is ever issued, so onNewToken is never called by this stand-in. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    public void onNewToken(String token) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
