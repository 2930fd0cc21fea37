/*
 * Stand-in for the push service (Firebase Cloud Messaging): the one default app of the process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp standard;

    private final Context kontext;

    private FirebaseApp(Context kontext) {
        this.kontext = kontext;
    }

    public static synchronized List<FirebaseApp> getApps(Context kontext) {
        List<FirebaseApp> alle = new ArrayList<>();
        if (standard != null) alle.add(standard);
        return alle;
    }

    /**
     * The options are dropped here, unlike Firebase, whose app keeps them for getOptions.
     */
    public static synchronized FirebaseApp initializeApp(Context kontext, FirebaseOptions optionen) {
        if (standard != null) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        standard = new FirebaseApp(kontext.getApplicationContext());
        return standard;
    }

    public static synchronized FirebaseApp getInstance() {
        if (standard == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return standard;
    }

    public Context getApplicationContext() {
        return kontext;
    }
}
