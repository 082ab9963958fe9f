/*
 * Stand-in for the C2DM client library, which no package registry serves:
 * the manifest's receiver of the phone's C2DM broadcasts.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    /** Hands the broadcast on to the app's C2DMReceiver service. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the library, takes no wake lock.
        intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(intent);
    }
}
