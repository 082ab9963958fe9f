/*
 * Stand-in for the C2DM client library, which no package registry serves:
 * the service that C2DMBroadcastReceiver starts with each C2DM broadcast.
 */
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends Service {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** @param sender the sender this app registers for */
    public C2DMBaseReceiver(String sender) {
    }

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /** Stores the registration id, for C2DMessaging.getRegistrationId. */
    public void onRegistered(Context context, String registrationId) throws IOException {
        context.getSharedPreferences(C2DMessaging.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(C2DMessaging.REGISTRATION_ID, registrationId).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike the C2DM library, an "unregistered" answer is not handled and errors get no
        // retry.
        if (REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            try {
                if (error != null) {
                    onError(this, error);
                } else {
                    onRegistered(this, intent.getStringExtra(C2DMessaging.REGISTRATION_ID));
                }
            } catch (IOException e) {
                onError(this, e.getMessage());
            }
        } else if (RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
