// Stand-in for the Hikvision HCNetSDK (camera recorder): a plain in-memory recorder with only the members
// the app calls. Logins are refused for an empty address, user name or password; no video or audio flows.
package com.hikvision.netsdk;

import java.util.HashSet;
import java.util.Set;

public class HCNetSDK {
    /** SDK error codes used below (values as in the real SDK). */
    private static final int NET_DVR_PASSWORD_ERROR = 1;
    private static final int NET_DVR_NOINIT = 3;
    private static final int NET_DVR_USERNOTEXIST = 47;
    private static final int NET_DVR_ORDER_ERROR = 12;

    private static HCNetSDK instance;

    private boolean initialized;
    private int lastError;
    private int nextUserId;
    private int nextHandle;
    private final Set<Integer> users = new HashSet<Integer>();
    private final Set<Integer> realPlays = new HashSet<Integer>();
    private final Set<Integer> voiceComs = new HashSet<Integer>();
    private ExceptionCallBack exceptionCallBack;

    public static synchronized HCNetSDK getInstance() {
        if (instance == null) {
            instance = new HCNetSDK();
        }
        return instance;
    }

    public synchronized boolean NET_DVR_Init() {
        initialized = true;
        return true;
    }

    public synchronized boolean NET_DVR_Cleanup() {
        initialized = false;
        return true;
    }

    public synchronized boolean NET_DVR_SetLogToFile(int logLevel, String logDir, boolean autoDel) {
        // Ignores all three arguments and writes no log, while the real SDK sets up log files in
        // the given directory at the given level.
        return initialized;
    }

    public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password,
            NET_DVR_DEVICEINFO_V30 deviceInfo) {
        if (!initialized) {
            lastError = NET_DVR_NOINIT;
            return -1;
        }
        if (isEmpty(ip) || isEmpty(user) || isEmpty(password)) {
            lastError = NET_DVR_PASSWORD_ERROR;
            return -1;
        }
        if (deviceInfo != null) {
            // A 4-channel recorder with analog channels 1..4 and no IP channels.
            deviceInfo.byChanNum = 4;
            deviceInfo.byStartChan = 1;
            deviceInfo.byIPChanNum = 0;
            deviceInfo.byStartDChan = 0;
        }
        int userId = nextUserId++;
        users.add(userId);
        lastError = 0;
        return userId;
    }

    public synchronized boolean NET_DVR_Logout_V30(int userId) {
        if (!users.remove(userId)) {
            lastError = NET_DVR_USERNOTEXIST;
            return false;
        }
        lastError = 0;
        return true;
    }

    public synchronized int NET_DVR_RealPlay_V40(int userId, NET_DVR_PREVIEWINFO previewInfo, RealPlayCallBack callBack) {
        if (!users.contains(userId)) {
            lastError = NET_DVR_USERNOTEXIST;
            return -1;
        }
        // The preview info and callback are ignored and no stream data ever reaches the callback,
        // while the real SDK starts a preview and delivers its data through the callback.
        int handle = nextHandle++;
        realPlays.add(handle);
        lastError = 0;
        return handle;
    }

    public synchronized boolean NET_DVR_StopRealPlay(int realHandle) {
        if (!realPlays.remove(realHandle)) {
            lastError = NET_DVR_ORDER_ERROR;
            return false;
        }
        lastError = 0;
        return true;
    }

    public synchronized int NET_DVR_StartVoiceCom_MR_V30(int userId, int voiceChan, VoiceDataCallBack callBack) {
        if (!users.contains(userId)) {
            lastError = NET_DVR_USERNOTEXIST;
            return -1;
        }
        int handle = nextHandle++;
        voiceComs.add(handle);
        lastError = 0;
        return handle;
    }

    public synchronized boolean NET_DVR_StopVoiceCom(int voiceComHandle) {
        if (!voiceComs.remove(voiceComHandle)) {
            lastError = NET_DVR_ORDER_ERROR;
            return false;
        }
        lastError = 0;
        return true;
    }

    public synchronized boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack callBack) {
        // The callback is only kept; nothing here ever calls it.
        exceptionCallBack = callBack;
        return callBack != null;
    }

    public synchronized int NET_DVR_GetLastError() {
        return lastError;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
