/*
 * Stand-in for the C2DM client library, which no package registry serves:
 * only what this app calls. The phone's C2DM service is the host's part.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {
    static final String PREFERENCES = "com.google.android.c2dm";
    static final String REGISTRATION_ID = "registration_id";

    /** Asks the phone's C2DM service for a registration id; the answer comes as a REGISTRATION broadcast. */
    public static void register(Context context, String sender) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf"); // the package of the phone's C2DM service
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", sender);
        context.startService(intent);
    }

    /** The id stored by C2DMBaseReceiver.onRegistered, "" when none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }
}
