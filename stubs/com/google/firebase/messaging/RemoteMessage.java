/* Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served), written from this
 * app's callers. A message with its data payload; only a test (or the start) makes one, with the Builder. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) { this.data = Collections.unmodifiableMap(new HashMap<>(data)); }

    public Map<String, String> getData() { return data; }

    @Override public String toString() { return "RemoteMessage{data=" + data + "}"; }

    public static final class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {}

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() { return new RemoteMessage(data); }
    }
}
