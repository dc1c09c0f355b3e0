/*
 * Appends the current user's six relationship parameters, read from ObjectPrefs, to a request
 * parameter list.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;

import com.alreto.ycsafehelper.data.ObjectPrefs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * 当前用户的身份关系参数：本校的网格巡查员、安全员和领导（登录后 MainActivity 取回并存在 ObjectPrefs 中）
 */
public class UserParams {

    /**
     * Adds to the caller's list without clearing it, always six pairs in this order; a value never
     * stored is sent as "" instead of being omitted.
     */
    public static void addUserParams(Context context, List<NameValuePair> params) {
        params.add(new BasicNameValuePair("wgUserId", ObjectPrefs.getString(context, "xuncha_userid", "")));
        params.add(new BasicNameValuePair("wgUserName", ObjectPrefs.getString(context, "xuncha_username", "")));
        params.add(new BasicNameValuePair("safeUserId", ObjectPrefs.getString(context, "safe_userid", "")));
        params.add(new BasicNameValuePair("safeUserName", ObjectPrefs.getString(context, "safe_username", "")));
        params.add(new BasicNameValuePair("ldUserId", ObjectPrefs.getString(context, "ld_userid", "")));
        params.add(new BasicNameValuePair("ldUserName", ObjectPrefs.getString(context, "ld_uername", "")));
    }
}
