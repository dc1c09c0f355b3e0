/*
 * Shows an alert dialog whose message is parsed as HTML, so markup such as font color tags shows
 * styled text. Its positive and negative buttons both report to one Listener. The positive label
 * falls back to a fixed default when confirmText is null, and the negative label is fixed.
 */
package com.alreto.ycsafehelper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

/**
 * 确认对话框：标题、HTML 格式的提示内容（可含 &lt;font color&gt;），“确定”“取消”两个按钮。
 * confirmText 为确定按钮的文字，传 null 时显示“确定”。
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context, String title, String message, String confirmText,
                         final Listener listener) {
        super(context);
        setTitle(title);
        setMessage(Html.fromHtml(message));
        setButton(BUTTON_POSITIVE, confirmText == null ? "确定" : confirmText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the outer ConfirmDialog, not the DialogInterface
                        // argument, so callers receive the typed dialog.
                        listener.onConfirm(ConfirmDialog.this);
                    }
                });
        setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel(ConfirmDialog.this);
            }
        });
    }

    public interface Listener {
        void onConfirm(ConfirmDialog dialog);

        void onCancel(ConfirmDialog dialog);
    }
}
