/*
 * Fetches contact profiles from the app server and turns them into EaseUser objects for the chat
 * layer. getInstance lazily creates the one helper and caches the application context from
 * BaseApplication; both request methods use that context to read the logged-in user's ids from
 * UserPrefs. Each request runs on a CallbackRequestThread. A JSON reply whose "result" is "ok" has
 * its nickname and face image path read, and a non-empty path is prefixed with the server host to
 * form the avatar URL before the EMValueCallBack receives the user or list. Other replies and JSON
 * errors are only logged, and the callback is not invoked.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.EMValueCallBack;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.domain.EaseUser;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.http.CallbackRequestThread;
import com.alreto.ycsafehelper.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DemoHelper用到的一些业务方法
 * 
 */
public class UserInfoHelper {

    private static UserInfoHelper instance;
    /**
     * Static so the instance methods can reach UserPrefs without the caller passing a context.
     */
    private static Context context = null;

    private UserInfoHelper() {
    }

    /**
     * The context is filled here while it is still null, so any instance obtained through this
     * method finds it set; this needs BaseApplication to exist already.
     */
    public static UserInfoHelper getInstance() {
        if (instance == null) {
            instance = new UserInfoHelper();
        }
        if (context == null) {
            context = BaseApplication.getInstance().getApplicationContext();
        }
        return instance;
    }

    /**
     * 从服务器获取用户信息和头像
     */
    public void getUserInfo(final String userId, final EMValueCallBack<EaseUser> callback){
        Logger.info("UserInfoHelper", "asyncGetUserInfo");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userId));
        // The school id comes from the logged-in user's record, which scopes the lookup to that
        // user's school.
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));

        CallbackRequestThread thread = new CallbackRequestThread(context, new CallbackRequestThread.ResultCallback() {
            @Override
            public void errorNetBack() {

            }

            @Override
            public void okBack(String result) {
                try {
                    Logger.info("UserInfoHelper", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("result");
                    // Only an "ok" result fills the user; getString throws JSONException for a
                    // missing key, which lands in the catch below with no callback.
                    if (status.equals("ok")) {
                        Logger.info("UserInfoHelper", "asyncGetUserInfo:success");
                        String faceImagePath = jsonObject.getString("faceImagePath");
                        String avatar = "";
                        // An empty path leaves avatar empty, so the setAvatar checks below keep
                        // any avatar the user already has.
                        if(!faceImagePath.equals("")){
                            avatar = "http://server.example" + faceImagePath;
                        }
                        String otherName = jsonObject.getString("othername");
                        if (callback != null) {
                            // A user already in the contact list is updated in place, so the chat
                            // layer's own object gets the new nick and avatar. Otherwise a fresh
                            // EaseUser is built and handed to the callback without being added to
                            // the contact list.
                            EaseUser user = DemoHelper.getInstance().getContactList().get(userId);
                            if (user != null) {
                                user.setNick(otherName);
                                if(!TextUtils.isEmpty(avatar)){
                                    user.setAvatar(avatar);
                                }
                            }else{
                                user = new EaseUser(userId);
                                user.setNick(otherName);
                                if(!TextUtils.isEmpty(avatar)){
                                    user.setAvatar(avatar);
                                }
                            }
                                callback.onSuccess(user);
                        }
                    } else {
                        Logger.info("UserInfoHelper", "asyncGetUserInfo:error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, "http://server.example/aqyh/android/user/showInfo", params);
        thread.start();
    }

    /**
     * 通过环信id，向app服务器获取联系人的信息
     * @param userIds
     */
    public void getContactInfos(final List<String> userIds, final EMValueCallBack<List<EaseUser>> callback){
        Logger.info("UserInfoHelper", "getContactInfos");
        //拼接所有用户id，向服务器查询
        String ids = "";
        // Joins the ids with commas, for example ["a","b","c"] gives "a,b,c"; an empty list sends
        // an empty ids value.
        for(String userid:userIds){
            if(!TextUtils.isEmpty(ids)){
                ids = ids + ","+userid;
            }else{
                ids = userid;
            }
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ids", ids));
        // Besides the ids to look up, the request carries the requester's own user id and school
        // id.
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        CallbackRequestThread userListThread = new CallbackRequestThread(context, new CallbackRequestThread.ResultCallback() {
            @Override
            public void errorNetBack() {

            }

            @Override
            public void okBack(String result) {
                try {
                    Logger.info("UserInfoHelper", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("result");
                    // msg is read before the status check, so a reply without "msg" throws and
                    // delivers nothing even when result is "ok".
                    String msg = jsonObject.getString("msg");

                    if ("ok".equals(status)) {
                        Logger.info("UserInfoHelper", "getContactInfos:success");
                        JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                        List<EaseUser> easeUsers = new ArrayList<EaseUser>();
                        // Each array element becomes a new EaseUser. Unlike getUserInfo, the
                        // contact list is not consulted, and an element with an empty
                        // faceImagePath gets no avatar.
                        for(int i = 0 ; i < jsonArray.length() ; i++ ){
                            JSONObject object = jsonArray.getJSONObject(i);
                            EaseUser easeUser = new EaseUser(object.getString("userid"));
                            easeUser.setNick(object.getString("othername"));
                            String faceImagePath = object.getString("faceImagePath");
                            if(!faceImagePath.equals("")){
                                String avatar = "http://server.example" + faceImagePath;
                                easeUser.setAvatar(avatar);
                            }
                            easeUsers.add(easeUser);
                        }
                        // The whole list is delivered in one call, in the order the server
                        // returned it.
                        callback.onSuccess(easeUsers);
                    } else {
                        Logger.info("UserInfoHelper", "getContactInfos:error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },"http://server.example/aqyh/android/user/getUsers", params);
        userListThread.start();
    }
}
