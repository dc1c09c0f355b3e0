// Stand-in for the Hikvision HCNetSDK: the exception callback interface (the stand-in never raises exceptions).
package com.hikvision.netsdk;

public interface ExceptionCallBack {
    void fExceptionCallBack(int iType, int iUserID, int iHandle);
}
