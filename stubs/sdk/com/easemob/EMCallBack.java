// Stand-in for the Easemob chat SDK 2.x: callback of the in-memory chat service's operations.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
