/*
 * Stand-in for the push service (Firebase Cloud Messaging): the service that receives messages and
 * new tokens. Whoever delivers a message calls onMessageReceived on the created service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage nachricht) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent absicht) {
        return null;
    }
}
