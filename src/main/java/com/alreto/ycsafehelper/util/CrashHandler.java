/*
 * Installs itself as the process-wide default uncaught-exception handler, logs each crash with the
 * package and thread name, then passes it on to the handler that was installed before. init must
 * run before any crash reaches uncaughtException, because the log line reads the stored context.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;

/**
 * 未捕获异常处理：记录日志后交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Saved before replacing it so each crash still reaches the previous handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logException("CrashHandler", "程序异常退出：" + context.getPackageName() + " " + thread.getName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
