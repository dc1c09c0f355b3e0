/*
 * Runs HTTP calls for API subclasses off the main thread. initHttpClient must be called first,
 * because it sets the HttpClientHelper and the context that the network check and requests use.
 * When the network is down, post, get and postWithFiles show a toast and return at once. Otherwise
 * they put the URL and method into one map and start a RequestTask with it, the form fields and,
 * for postWithFiles, the files. The task picks doGet, doPost or postMultipart and hands the raw
 * reply string to the ApiCallback on the main thread.
 */
package com.alreto.ycsafehelper.user.api;

import android.content.Context;
import android.os.AsyncTask;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.util.HttpClientHelper;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NetworkUtils;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseApi {

    HttpClientHelper httpClient;
    /**
     * Holds a callback only until the next RequestTask is constructed and copies it; later
     * requests overwrite it.
     */
    ApiCallback listener;
    Context context;

    /**
     * Returns true after showing a toast when offline, so the caller skips the request and its
     * callback is never called.
     */
    public boolean isNetworkUnavailable() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastHelper.showShortToast(context, context.getString(R.string.network_unavailable));
            return true;
        }
        return false;
    }

    protected HttpClientHelper initHttpClient(Context context) {
        httpClient = new HttpClientHelper(context);
        this.context = context;
        return httpClient;
    }

    /**
     * No "method" entry is set, and fetch treats a missing method as POST.
     */
    protected void post(String url, Map<String, String> params, ApiCallback listener) {
        if (isNetworkUnavailable()) return;
        this.listener = listener;

        Map<String, String> apiMap = new HashMap<>();
        apiMap.put("apiUrl", url);

        new RequestTask().execute(apiMap, params);
    }

    protected void postWithFiles(String url, Map<String, String> params, Map<String, String> files, ApiCallback listener) {
        if (isNetworkUnavailable()) return;
        this.listener = listener;

        Map<String, String> apiMap = new HashMap<>();
        apiMap.put("apiUrl", url);
        apiMap.put("method", "post");

        new RequestTask().execute(apiMap, params, files);
    }

    protected void get(String url, Map<String, String> params, ApiCallback listener) {
        if (isNetworkUnavailable()) return;
        this.listener = listener;

        Map<String, String> apiMap = new HashMap<>();
        apiMap.put("apiUrl", url);
        apiMap.put("method", "get");

        new RequestTask().execute(apiMap, params);
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, so
     * callbacks may touch the UI.
     */
    class RequestTask extends AsyncTask<Map<String, String>, Void, String> {
        // the callback this request was issued with, kept for its own answer
        final ApiCallback listener = BaseApi.this.listener;

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            return fetch(maps);
        }

        /**
         * A null result, for example from a null first map, is still passed to the callback.
         */
        protected void deliverResult(String result) {
            Logger.info(BaseApi.class.getSimpleName(),">>>>>>>>result:"+result);
            if (listener != null) {
                listener.onResult(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }


        protected String fetch(Map<String, String>... maps) {
            // maps[0] holds apiUrl and method, maps[1] the form fields, and maps[2], when present,
            // the files as key to path.
            if (maps[0] == null) return null;
            String result;
            String apiUrl = maps[0].get("apiUrl");
            String method = maps[0].get("method");
            List<NameValuePair> params = new ArrayList<>();
            if (maps[1] != null) {
                for (Map.Entry<String, String> entry : maps[1].entrySet()) {
                    params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }
            // Only postWithFiles passes a third map, so only it reaches the multipart branch.
            if (maps.length > 2 && maps[2] != null) {                                               // post multipart
                List<NameValuePair> paramFiles = new ArrayList<>();
                for (Map.Entry<String, String> entry : maps[2].entrySet()) {
                    paramFiles.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                Logger.info(BaseApi.class.getSimpleName(),">>>>>>>>url:" + apiUrl + params +  paramFiles);
                result = httpClient.postMultipart(context, maps[0].get("apiUrl"), params, paramFiles);
            } else {                                                                                // post or get
                Logger.info(BaseApi.class.getSimpleName(),">>>>>>>>url:" + apiUrl + params);
                // Only the exact value "get" selects GET; null or any other value posts.
                if (method != null && method.equals("get")) {
                    result = httpClient.doGet(maps[0].get("apiUrl"), params);
                } else {
                    result = httpClient.doPost(maps[0].get("apiUrl"), params);
                }
            }
            return result;
        }

    }

    /**
     * Receives the raw response body, which may be null.
     */
    public interface ApiCallback {
        void onResult(String result);
    }
}
