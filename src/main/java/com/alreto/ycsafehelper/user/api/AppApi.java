/*
 * Builds requests for the school safety server and the portal authentication server. Each method
 * packs its parameters into a map and hands it to BaseApi's post, get or postWithFiles; these run
 * asynchronously and pass the raw reply to the given ApiCallback. Most school-server calls add the
 * logged-in user's schoolid and userid from UserPrefs. refreshViewAlarmState chains into
 * refreshSendAlarmState. Each check stores its outcome as a boolean in ObjectPrefs and then posts
 * an EventBus event so listeners can reread it. The three portal methods share one endpoint and
 * differ by messageType.
 */
package com.alreto.ycsafehelper.user.api;

import android.content.Context;

import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.user.callback.BaseResultCallback;
import com.alreto.ycsafehelper.domain.BaseResult;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.DeviceInfo;
import com.alreto.ycsafehelper.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 我们服务器提供的API接口.
 */
public class AppApi extends BaseApi {
    /**
     * Only the context passed to the first getInstance call is kept; later arguments are ignored.
     */
    static AppApi instance;

    /**
     * initHttpClient sets both the HTTP helper and the inherited context field that the
     * parameterless methods read.
     */
    protected AppApi(Context context) {
        initHttpClient(context);
    }

    public static AppApi getInstance(Context context) {
        if (instance == null) {
            instance = new AppApi(context);
        }
        return instance;
    }

    /**
     * The send-permission check starts only after the view-permission reply has been handled, so
     * IS_VIEW_ALARM is always written before IS_SEND_ALARM.
     */
    public void refreshViewAlarmState() {
        checkViewAlarmPermission(new BaseResultCallback() {
            @Override
            public void onBaseResult(BaseResult baseResult) {
                // Only "yes" grants the permission; "no", a missing result or any other value
                // stores false. A null baseResult throws here, BaseResultCallback routes the
                // exception to onError, and refreshSendAlarmState is then not reached.
                ObjectPrefs.putBoolean(context, "IS_VIEW_ALARM", "yes".equals(baseResult.result));
                EventBus.getDefault().post(new EventBus_Event(1));
                refreshSendAlarmState();
            }
        });
    }

    /**
     * The context parameter, not the stored one, supplies the login name and the device's IP
     * address for clientIp.
     */
    public void portalLogin(Context context, ApiCallback callBack) {
        //        认证请求：
        //clientIp：用户所用终端的ip

        String userName = UserPrefs.getUser(context).loginName;
        String password = "password";
        Map<String, String> map = new HashMap<>();
        DeviceInfo info = new DeviceInfo(context);
        map.put("messageType", "authRequest");
        map.put("userName", userName);
        map.put("password", password);
        map.put("clientIp", info.getIpAddress());
        String url = "https://portal.example:8099/PortalServer/AppPortalAuth";

        post(url, map, callBack);
    }

    /**
     * sessionId is the one returned by the portal authentication; the request asks for that
     * session's authentication outcome.
     */
    public void syncPortalAuthResult(Context context, String sessionId, ApiCallback callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("messageType", "syncPortalAuthResultRequest");
        map.put("sessionId", sessionId);
        String url = "https://portal.example:8099/PortalServer/AppPortalAuth";

        post(url, map, callBack);
    }

    public void requestWxAuth(ApiCallback callBack) {
        String name = UserPrefs.getUser(context).loginName;
        Map<String, String> map = new HashMap<>();
        // Worked example: for name "abc", "n=abc" (5 characters), "&u=openid" (9), "&t=" (3) and
        // the 19-character timestamp total 36, so "&l=36" is appended. The length excludes the
        // "&l=" part itself, and the whole string is then passed through bytesToHex.
        String href = "n=" + name + "&u=openid" + "&t=" + CommonUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        int length = href.length();
        href += "&l=" + length;
        Logger.info(BaseApi.class.getSimpleName(), "href:" + href);
        map.put("href", CommonUtils.bytesToHex(href));
        map.put("id", "YOUR_APP_ID");
        String url = "http://203.0.113.1/wx.html";

        get(url, map, callBack);
    }

    /**
     * 请求报警列表
     */
    public void listAlarms(String pageNo, ApiCallback callBack) {
        // The page number is sent as given, and the page size is fixed at 10.
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);
        map.put("page", pageNo);
        map.put("pageSize", "10");
        String url = "http://server.example/oka_center/alarmApi/listAppAlarm";

        post(url, map, callBack);
    }

    /**
     * 通过入群申请
     */
    public void approveGroupMember(String groupId, String treatedUserId, ApiCallback callBack) {
        // Approve and ignore send identical parameters; only the endpoint decides the outcome.
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);
        map.put("groupId", groupId);
        map.put("treatedUserid", treatedUserId);
        String url = "http://server.example/aqyh/android/groupAudit/approval";

        post(url, map, callBack);
    }

    /**
     * 忽略入群申请
     */
    public void ignoreGroupMember(String groupId, String treatedUserId, ApiCallback callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);
        map.put("groupId", groupId);
        map.put("treatedUserid", treatedUserId);
        String url = "http://server.example/aqyh/android/groupAudit/ignore";

        post(url, map, callBack);
    }

    /**
     * 获取入群申请
     */
    public void listGroupAudits(String pageNo, ApiCallback callBack) {
        // Paged like listAlarms, with a fixed page size of 10.
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);
        map.put("page", pageNo);
        map.put("pageSize", "10");
        String url = "http://server.example/aqyh/android/groupAudit/list";

        post(url, map, callBack);
    }

    /**
     * 获取用户是否有上报报警的权限
     */
    public void checkSendAlarmPermission(ApiCallback callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);
        String url = "http://server.example/oka_center/alarmAuthApi/canSendAlarm";

        post(url, map, callBack);
    }

    /**
     * 上报报警
     */
    public void reportAlarm(String audioPath, String videoPath, Map<String, String> map, ApiCallback callBack) {

        // The ids are written into the caller's map, so the caller sees them added after the call.
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        map.put("userid", UserPrefs.getUser(context).userid);

        Map<String, String> files = new HashMap<>();
        // Files are keyed by position in the shared PhotoPickerUtil selection, so it must hold the
        // chosen images before this call. With 2 images the keys are files0 and files1, audio
        // takes files2, and video takes files21 (the image count followed by "1").
        for (int i = 0; i < PhotoPickerUtil.selectedImages.size(); i++) {
            files.put("files" + i, PhotoPickerUtil.selectedImages.get(i).imagePath);
        }
        if (audioPath != null && !audioPath.equals("")) {
            files.put("files" + (PhotoPickerUtil.selectedImages.size()), audioPath);
        }
        if (videoPath != null && !videoPath.equals("")) {
            files.put("files" + (PhotoPickerUtil.selectedImages.size()) + "1", videoPath);
        }
        String url = "http://server.example/oka_center/alarmApi/reciveAlarm";
        postWithFiles(url, map, files, callBack);
    }

    /**
     * 获取用户是否有查看报警的权限
     */
    public void checkViewAlarmPermission(ApiCallback callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("schoolid", UserPrefs.getUser(context).schoolid);
        // This endpoint receives the user id under "userId", whereas the other calls use "userid".
        map.put("userId", UserPrefs.getUser(context).userid);
        String url = "http://server.example/oka_center/alarmAuthApi/canViewAlarmNotice";

        post(url, map, callBack);
    }

    /**
     * Can run on its own or as the second step of refreshViewAlarmState; it writes only
     * IS_SEND_ALARM.
     */
    public void refreshSendAlarmState() {
        checkSendAlarmPermission(new BaseResultCallback() {
            @Override
            public void onBaseResult(BaseResult baseResult) {
                ObjectPrefs.putBoolean(context, "IS_SEND_ALARM", "yes".equals(baseResult.result));
                EventBus.getDefault().post(new EventBus_Event(1));
            }
        });
    }

    public void sendHeartBeat(Context context, String sessionId, ApiCallback callBack) {
        //        心跳请求：
        //sessionId：Portal认证成功返回的 ID
        Map<String, String> map = new HashMap<>();
        map.put("messageType", "heartBeatRequest");
        map.put("sessionId", sessionId);

        // Uses the same portal endpoint as login and sync; the server tells the request types
        // apart only by messageType.
        String url = "https://portal.example:8099/PortalServer/AppPortalAuth";
        post(url, map, callBack);
    }
}
