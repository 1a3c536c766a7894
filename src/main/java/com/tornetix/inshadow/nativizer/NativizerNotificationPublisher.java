/*
 * Receives a broadcast whose extras carry a prebuilt Notification along with its id and tag, and
 * posts it through the system NotificationManager. The extra keys come from NativizerNotification,
 * so the sender must fill the intent using those same keys.
 */
package com.tornetix.inshadow.nativizer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NativizerNotificationPublisher extends BroadcastReceiver {
    private static final String TAG = "Nativizer";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NativizerNotification.EXTRA_NOTIFICATION);
        // A missing id extra falls back to 0.
        int id = intent.getIntExtra(NativizerNotification.EXTRA_NOTIFICATION_ID, 0);
        String tag = intent.getStringExtra(NativizerNotification.EXTRA_NOTIFICATION_TAG);

        Log.i(TAG, String.format("onReceive: displaying notification [%s] - [%s] ( %s )",tag,id,notification));
        notificationManager.notify(tag,id, notification);
    }
}
