/*
 * Parses the raw reply into a BaseResult with Gson and passes it to onBaseResult. Any exception
 * from parsing or from onBaseResult itself goes to onError, which by default only logs it.
 */
package com.alreto.ycsafehelper.user.callback;

import com.google.gson.Gson;
import com.alreto.ycsafehelper.user.api.BaseApi;
import com.alreto.ycsafehelper.domain.BaseResult;
import com.alreto.ycsafehelper.util.Logger;

public abstract class BaseResultCallback implements BaseApi.ApiCallback {
    public void onError(Exception e) {
        Logger.logDebug("CallBackBaseResult", e.toString());
    }
    public abstract void onBaseResult(BaseResult baseResult);

    @Override
    public void onResult(String result) {
        try {
            Gson gson =new Gson();
            // Gson returns null for a null or empty reply, so onBaseResult can receive null.
            BaseResult baseResult = gson.fromJson(result, BaseResult.class);
            onBaseResult(baseResult);
        } catch (Exception e) {
            onError(e);
        }
    }
}
