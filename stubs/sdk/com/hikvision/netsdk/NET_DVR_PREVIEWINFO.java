// Stand-in for the Hikvision HCNetSDK: real-play parameters passed to NET_DVR_RealPlay_V40 (only the fields the app sets).
package com.hikvision.netsdk;

import android.view.SurfaceHolder;

public class NET_DVR_PREVIEWINFO {
    public int lChannel;
    public int dwStreamType;
    public int bBlocked;
    public SurfaceHolder hHwnd;
}
