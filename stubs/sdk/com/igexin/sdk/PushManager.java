// Stand-in for the Getui push SDK 2.x PushManager: no push service. initialize() hands out a client id the way the
// real SDK does: a broadcast "com.igexin.sdk.action.<PUSH_APPID>" (PUSH_APPID from the manifest's <meta-data>)
// with extras action=10002 and clientid, sent to the app's own package. No messages are ever pushed.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;

    private String clientId;
    private boolean running;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            // New random id per process; Getui keeps one client id across restarts.
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        running = true;
        String appId = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appId = info.metaData.getString("PUSH_APPID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: no client id is delivered
        }
        if (appId == null) {
            return;
        }
        Intent intent = new Intent("com.igexin.sdk.action." + appId);
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putInt("action", 10002);
        extras.putString("clientid", clientId);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public synchronized boolean bindAlias(Context context, String alias) {
        // Binds nothing; only checks running and a non-null alias.
        return running && alias != null;
    }

    public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return running;
    }

    public synchronized void stopService(Context context) {
        running = false;
    }
}
