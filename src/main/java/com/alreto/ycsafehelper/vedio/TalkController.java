/*
 * Starts and stops one voice-talk session through HCNetSDK, keeping its handle in a static field
 * shared by all callers. Both methods are synchronized on the class, so start and stop cannot
 * interleave.
 */
package com.alreto.ycsafehelper.vedio;

import com.alreto.ycsafehelper.util.Logger;
import com.hikvision.netsdk.HCNetSDK;

/**
 * 语音对讲控制（海康设备）
 */
public class TalkController {

    private static final String TAG = "TalkController";

    /** 对讲句柄，-1表示未开始对讲 */
    private static int talkHandle = -1;

    /**
     * 开始对讲，成功返回对讲句柄（>=0），失败返回-1。已在对讲时返回当前句柄。
     */
    public static synchronized int startTalk(int loginId) {
        if (talkHandle >= 0) {
            // The running handle is returned even when loginId differs from the one used to start
            // it.
            return talkHandle;
        }
        // A negative result is stored as is, so the next call tries again.
        talkHandle = HCNetSDK.getInstance().NET_DVR_StartVoiceCom_MR_V30(loginId, 1, null);
        if (talkHandle < 0) {
            Logger.info(TAG, "NET_DVR_StartVoiceCom_MR_V30 is failed!Err:" + HCNetSDK.getInstance().NET_DVR_GetLastError());
        }
        return talkHandle;
    }

    /**
     * 停止对讲
     */
    public static synchronized boolean stopTalk() {
        if (talkHandle < 0) {
            return false;
        }
        if (!HCNetSDK.getInstance().NET_DVR_StopVoiceCom(talkHandle)) {
            Logger.info(TAG, "NET_DVR_StopVoiceCom is failed!Err:" + HCNetSDK.getInstance().NET_DVR_GetLastError());
            // On failure the handle is kept, so stopTalk can be retried.
            return false;
        }
        talkHandle = -1;
        return true;
    }
}
