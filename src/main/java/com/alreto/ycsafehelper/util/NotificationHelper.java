/*
 * Posts and clears status-bar notifications. createNotification, sendNotification and
 * cancelNotification share the fixed id -1, so each new one replaces the last and cancel removes
 * it. showIntentNotification takes its ids from the static notificationCount instead, so its
 * notifications pile up until cancelAllNotifications clears them all and resets the counter.
 */
package com.alreto.ycsafehelper.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;

/**
 * Notification的帮助类，发送、生成通知的类
 */

public class NotificationHelper {
    /**
     * Next id for showIntentNotification; it grows by one per call and is reset only by
     * cancelAllNotifications.
     */
    public static int notificationCount = 0;

    public static Notification createNotification(Context context, String tickerText, RemoteViews contentView) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //Set up the notification to display the icon, the contentView.
        int icon = R.drawable.ic_launcher;

        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.contentView = contentView;
        // Posting here means building the notification also shows it.
        mNM.notify(-1, notification);
        return notification;
    }

    public static void cancelNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(-1);
    }

    public static void sendNotification(Context context, Notification notification) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(-1, notification);
    }

    public static void showIntentNotification(Context context, Intent  intent,
                                              String tickerText, String content) {
        // notification manager
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        //set icon
        int icon = R.drawable.ic_launcher;
        //set timestamp
        long when = System.currentTimeMillis();
        // The activity to launch if the user selects this notification
        if (intent == null)
            intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP reuses an existing
        // instance and drops the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //Sign notification from
        intent.putExtra("IsNotify", true);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this intent with request
        // code 0, so the new extras are delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Set the info for the views that show in the notification panel
        Notification notification = new Notification(icon, tickerText, when);
        // DEFAULT_SOUND and DEFAULT_VIBRATE are separate bits (1 and 2), so XOR gives 3, the same
        // as OR: both sound and vibration.
        notification.defaults = Notification.DEFAULT_SOUND ^ Notification.DEFAULT_VIBRATE;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, tickerText, content,
                contentIntent);
        // Display messages in the notification bar
        mNM.notify(notificationCount++, notification);


        // notify used the count before the increment, so the first call posts id 0 and logs count
        // 1.
        Logger.info("Notification", "Notification" +
                "_count"
                + notificationCount);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancelAll();
        notificationCount = 0;
    }
}
