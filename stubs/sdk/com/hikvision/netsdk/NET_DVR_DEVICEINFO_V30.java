// Stand-in for the Hikvision HCNetSDK: device info filled in by NET_DVR_Login_V30 (only the fields the app reads).
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
    public byte byChanNum;
    public byte byStartChan;
    public byte byIPChanNum;
    public byte byStartDChan;
}
