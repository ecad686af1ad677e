/* Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served), written from this
 * app's callers. There is no Firebase project or Google Play service here: nothing is registered and no
 * message arrives on its own (see FirebaseMessagingService). */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enable) { autoInitEnabled = enable; }
}
