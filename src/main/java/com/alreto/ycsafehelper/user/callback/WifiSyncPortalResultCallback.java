/*
 * Parses the portal sync reply into WifiSyncPortalResult_HW with Gson and hands it to
 * onWifiSyncPortalResult. Exceptions from parsing or from the handler reach onError, which logs
 * them without a stack trace.
 */
package com.alreto.ycsafehelper.user.callback;

import com.google.gson.Gson;
import com.alreto.ycsafehelper.user.api.BaseApi;
import com.alreto.ycsafehelper.domain.WifiSyncPortalResult_HW;
import com.alreto.ycsafehelper.util.Logger;

public abstract class WifiSyncPortalResultCallback implements BaseApi.ApiCallback {

    public void onError(Exception e) {
        Logger.logDebug("CallBackHWResult", ">>>>>>>>onError:"+e.toString());
    }
    public abstract void onWifiSyncPortalResult(WifiSyncPortalResult_HW hwResult);

    @Override
    public void onResult(String result) {
        try {
            Gson gson =new Gson();
            // A null or empty reply makes Gson return null, which reaches the handler as null.
            WifiSyncPortalResult_HW hwResult = gson.fromJson(result, WifiSyncPortalResult_HW.class);
            onWifiSyncPortalResult(hwResult);
        } catch (Exception e) {
            onError(e);
        }
    }
}
