// Stand-in for the Hikvision HCNetSDK: the real-play data callback type (the stand-in sends no stream data).
package com.hikvision.netsdk;

public interface RealPlayCallBack {
    void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
