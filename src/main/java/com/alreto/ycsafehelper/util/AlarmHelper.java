/*
 * Schedules and cancels repeating broadcasts to a receiver class, naming each alarm by receiver
 * class plus action. Both public methods build the same PendingIntent, so cancelAlarm only stops
 * an alarm started with the same class and action.
 */
package com.alreto.ycsafehelper.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 定时广播：以 action 区分，发给 receiver 类
 */
public class AlarmHelper {

    /**
     * 开启重复定时器，首次在一个间隔之后触发
     *
     * @param seconds 间隔，单位秒
     */
    public static void startRepeatingAlarm(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The long multiplication avoids int overflow; 30 seconds fires first 30000 ms from now,
        // then every 30000 ms.
        long interval = seconds * 1000L;
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, getPendingIntent(context, cls, action));
    }

    /**
     * 停止定时器
     */
    public static void cancelAlarm(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(getPendingIntent(context, cls, action));
    }

    private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Request code 0 and FLAG_UPDATE_CURRENT make calls with the same class and action share
        // one PendingIntent, so starting again replaces the earlier alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
