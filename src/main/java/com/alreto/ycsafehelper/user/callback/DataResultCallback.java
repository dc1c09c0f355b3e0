/*
 * Parses the reply with Gson into a DataResult of T, using the Type supplied at construction
 * because the erased T cannot be recovered at runtime. The result goes to onDataResult. Exceptions
 * from parsing or from the handler go to onError, which only logs them.
 */
package com.alreto.ycsafehelper.user.callback;

import com.google.gson.Gson;
import com.alreto.ycsafehelper.user.api.BaseApi;
import com.alreto.ycsafehelper.domain.DataResult;
import com.alreto.ycsafehelper.util.Logger;

import java.lang.reflect.Type;

public abstract class DataResultCallback<T> implements BaseApi.ApiCallback {

    public void onError(Exception e) {
        Logger.logDebug("CallBackDataResult", e.toString());
    }

    /**
     * Must describe the full generic type, such as a TypeToken's type; a plain DataResult class
     * would leave nested items as Gson's default map objects.
     */
    Type resultType;

    public DataResultCallback(Type resultType) {
        this.resultType = resultType;
    }

    public abstract void onDataResult(DataResult<T> dataResult);

    @Override
    public void onResult(String result) {
        try {
            Gson gson =new Gson();
            DataResult<T> dataResult = gson.fromJson(result,resultType);
            onDataResult(dataResult);
        } catch (Exception e) {
            onError(e);
        }
    }
}
