// Stand-in for the Easemob chat SDK 2.x: callback that hands back a value.
package com.easemob;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String message);
}
