/*
 * Parses the portal authentication reply into WifiAutoResult_HW with Gson and hands it to
 * onWifiAutoResult. Exceptions from parsing or from the handler reach onError, which prints the
 * stack trace and logs.
 */
package com.alreto.ycsafehelper.user.callback;

import com.google.gson.Gson;
import com.alreto.ycsafehelper.user.api.BaseApi;
import com.alreto.ycsafehelper.domain.WifiAutoResult_HW;
import com.alreto.ycsafehelper.util.Logger;

public abstract class WifiAutoResultCallback implements BaseApi.ApiCallback {

    public void onError(Exception e) {
        e.printStackTrace();
        Logger.logDebug("CallBackHWResult", ">>>>>>>>onError:"+e.toString());
    }
    public abstract void onWifiAutoResult(WifiAutoResult_HW hwResult);

    @Override
    public void onResult(String result) {
        try {
            Gson gson =new Gson();
            // A null or empty reply makes Gson return null, which is passed on unchanged.
            WifiAutoResult_HW hwResult = gson.fromJson(result, WifiAutoResult_HW.class);
            onWifiAutoResult(hwResult);
        } catch (Exception e) {
            onError(e);
        }
    }
}
