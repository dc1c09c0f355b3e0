/*
 * Handler that shows a short network-failure toast when it receives a message whose what is -999,
 * and ignores every other message.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 处理Toast
 */
public class ToastHandler extends Handler {

    Context context;

    /**
     * The implicit Handler constructor binds to the looper of the constructing thread, which must
     * have one.
     */
    public ToastHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case -999:
                Toast.makeText(context, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
