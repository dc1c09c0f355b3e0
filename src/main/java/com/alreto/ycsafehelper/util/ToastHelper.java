/*
 * Shows a short or long Toast with a text message in the given context through
 * Toast.makeText(...).show().
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示Toast
 */
public class ToastHelper {

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
