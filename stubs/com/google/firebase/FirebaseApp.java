/* Stand-in for Firebase's FirebaseApp (firebase-common, not served), written from this app's callers: the
 * application starts Firebase before messaging is turned on. There is no project configuration and no server
 * here, so initializing only hands back the one app object; nothing is registered or sent. */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
