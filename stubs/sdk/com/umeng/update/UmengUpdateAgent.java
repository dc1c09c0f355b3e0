// Stand-in for the Umeng update SDK's UmengUpdateAgent (discontinued service): it never finds an update.
// update() answers the listener on the main thread with UpdateStatus.No and a response carrying the installed version.
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static UmengUpdateListener updateListener;
    private static UmengDialogButtonListener dialogListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        dialogListener = listener;
    }

    public static void update(Context context) {
        final UpdateResponse response = new UpdateResponse();
        try {
            // Installed version here; in the Umeng SDK this field holds the version offered by the
            // server.
            response.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // version stays null
        }
        final UmengUpdateListener listener = updateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(UpdateStatus.No, response);
            }
        });
    }

    /** Only called for UpdateStatus.Yes, which this stand-in never reports: shows nothing. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
