package com.callavia.android.mediaplayer;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification of the audio player.
 */
public class AudioNotification {
    private static final int NOTIFICATION_ID = 7001;

    /** Takes the audio player's notification away. */
    public static void dismissNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
