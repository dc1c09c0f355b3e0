/*
 * Worker thread that performs one GET request and reports the outcome through a callback interface
 * instead of a Handler. run checks connectivity first. With no network it calls errorNetBack;
 * otherwise it calls doGet with the url and params, logs both, and passes the response text to
 * okBack. Both callbacks run on this worker thread, so code that touches Android views must switch
 * to the main thread itself. A null callback is allowed and simply discards the outcome.
 */
package com.alreto.ycsafehelper.http;

import android.content.Context;

import com.alreto.ycsafehelper.util.HttpClientHelper;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NetworkUtils;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 使用回调函数的方式实现网络请求
 */

public class CallbackRequestThread extends Thread {

    Context context;
    List<NameValuePair> params;
    ResultCallback callback;
    String url;

    public CallbackRequestThread(Context context, ResultCallback callback, String url,
                                 List<NameValuePair> params) {
        super();
        this.context = context;
        this.callback = callback;
        this.params = params;
        this.url = url;
    }

    @Override
    public void run() {
        super.run();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.errorNetBack();
            }

        } else {
            HttpClientHelper client = new HttpClientHelper(context);
            Logger.info("", ">>>>>>>>url:" + url + params);
            // Blocks this thread until doGet returns, and okBack receives that value unchecked.
            String result = client.doGet(url, params);
            Logger.info("", ">>>>>>>>result:" + result);
            if (callback != null) {
                callback.okBack(result);
            }
        }
    }

    //自定义回调函数
    public interface ResultCallback {

        //网络异常
        public void errorNetBack();

        //正常返回
        public void okBack(String response);
    }
}
