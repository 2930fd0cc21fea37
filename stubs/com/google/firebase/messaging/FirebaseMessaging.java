/*
 * Stand-in for the push service (Firebase Cloud Messaging): hands out this installation's token,
 * made once at random and kept in the app's own preferences.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final String SPEICHER = "push_dienst";
    private static final String WERT_TOKEN = "token";

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /**
     * Makes the token locally as 48 hex digits and returns it as an already finished task, while
     * Firebase fetches it from its servers.
     */
    public Task<String> getToken() {
        SharedPreferences werte = app.getApplicationContext()
                .getSharedPreferences(SPEICHER, android.content.Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class) {
            token = werte.getString(WERT_TOKEN, "");
            if (token.isEmpty()) {
                byte[] zufall = new byte[24];
                new SecureRandom().nextBytes(zufall);
                StringBuilder text = new StringBuilder();
                for (byte b : zufall) text.append(String.format("%02x", b & 0xFF));
                token = text.toString();
                werte.edit().putString(WERT_TOKEN, token).commit();
            }
        }
        return new Task<>(token, null);
    }
}
