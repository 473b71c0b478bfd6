// Stand-in for Firebase's messaging service base class. No messages arrive from Google's servers;
// whoever hosts the service delivers one by calling onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    /** Called for each delivered message; subclasses override it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
