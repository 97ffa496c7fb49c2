/*
 * Starts the listener service whenever a broadcast reaches this receiver, so its media observers
 * are set up again if the service had stopped.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MediaFragment's "RestartService" alarm lands here: the listener service is started again, so the
 * watching of the messenger's media folders goes on.
 */
public class radiant_autostart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NLServicessss.class));
    }
}
