/*
 * Shows the latest pushed system notice as a dialog through a process-wide singleton, and offers a
 * static confirm dialog with OK and cancel. The notice is read from ObjectPrefs and cleared before
 * display, so each stored notice is shown at most once.
 */
package com.alreto.ycsafehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.data.ObjectPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统公告弹窗与确认对话框
 */
public class NoticeDialog {

    private static NoticeDialog instance;
    /**
     * The last notice dialog shown, kept so a newer notice can close it first.
     */
    private AlertDialog noticeDialog;

    private NoticeDialog() {
    }

    public static synchronized NoticeDialog getInstance() {
        if (instance == null) {
            instance = new NoticeDialog();
        }
        return instance;
    }

    /**
     * 弹出最近推送的系统公告（PushDemoReceiver 存在 ObjectPrefs 的 "NOTICE_SYS_MAIN"，
     * JSON：title、content、createTime、type）。每条公告只弹出一次。
     */
    public void showSystemNotice(Activity activity) {
        String data = ObjectPrefs.getString(activity, "NOTICE_SYS_MAIN", "");
        if (CommonUtils.isEmpty(data)) {
            return;
        }
        // Cleared before parsing, so even a notice with broken JSON is dropped instead of retried
        // on every call.
        ObjectPrefs.putString(activity, "NOTICE_SYS_MAIN", "");
        try {
            JSONObject obj = new JSONObject(data);
            // Keeps at most one notice dialog on screen.
            if (noticeDialog != null && noticeDialog.isShowing()) {
                noticeDialog.dismiss();
            }
            // optString gives "" for missing keys, so a notice lacking a field still shows.
            noticeDialog = new AlertDialog.Builder(activity)
                    .setTitle(obj.optString("title"))
                    .setMessage(obj.optString("content") + "\n\n" + obj.optString("createTime"))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 确认对话框：确定时调用 onOk，取消时关闭
     */
    public static void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener onOk) {
        // Cancel has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.prompt)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, onOk)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
