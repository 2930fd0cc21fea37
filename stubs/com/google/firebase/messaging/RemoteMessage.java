/*
 * Stand-in for the push service (Firebase Cloud Messaging): one delivered message and its data.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> daten;

    public RemoteMessage(Map<String, String> daten) {
        this.daten = Collections.unmodifiableMap(new HashMap<>(daten));
    }

    public Map<String, String> getData() {
        return daten;
    }
}
