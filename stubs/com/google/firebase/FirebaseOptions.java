/*
 * Stand-in for the push service (Firebase Cloud Messaging): the project values an app starts with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String anwendung;
    final String schluessel;
    final String projekt;
    final String sender;

    private FirebaseOptions(Builder b) {
        anwendung = b.anwendung;
        schluessel = b.schluessel;
        projekt = b.projekt;
        sender = b.sender;
    }

    public static final class Builder {
        private String anwendung;
        private String schluessel;
        private String projekt;
        private String sender;

        public Builder setApplicationId(String wert) { anwendung = wert; return this; }
        public Builder setApiKey(String wert) { schluessel = wert; return this; }
        public Builder setProjectId(String wert) { projekt = wert; return this; }
        public Builder setGcmSenderId(String wert) { sender = wert; return this; }

        public FirebaseOptions build() {
            // An empty ID throws IllegalArgumentException here, whereas Firebase throws
            // IllegalStateException and also rejects an ID of only whitespace.
            if (anwendung == null || anwendung.isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
