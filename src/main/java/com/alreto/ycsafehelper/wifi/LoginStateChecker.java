/*
 * Derives a login state code from the stored user. It is 1 when auto-login is off or the name or
 * password is empty; otherwise it is 2 for role id 4 and 0 for any other role.
 */
package com.alreto.ycsafehelper.wifi;

import android.content.Context;
import android.text.TextUtils;

import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.util.Logger;

public class LoginStateChecker {

    /**
     * 0：已登录，并已认证学校
     * 1：未登录
     * 2：已登录，未认证学校
     */
    public static int getLoginStatus(Context context) {

        int value = 0;;
        String loginName = UserPrefs.getUser(context).loginName;
        String loginPwd = UserPrefs.getUser(context).loginPwd;
        int roleId = UserPrefs.getUser(context).roleid;

        // Example: isAuto true, name and password set and roleid 4 gives 2; the same user with
        // roleid 3 gives 0; an empty password gives 1 whatever the role.
        if (UserPrefs.getUser(context).isAuto
                && !TextUtils.isEmpty(loginName)
                && !TextUtils.isEmpty(loginPwd)) {
            if (roleId == 4) {

                value = 2;
                Logger.info("UserInfoManager", ">>>>>>>>已登录，未认证学校");
            } else {
                value = 0;
                Logger.info("UserInfoManager", ">>>>>>>>已登录，并已认证学校");
            }
        } else {
            value = 1;
            Logger.info("UserInfoManager", ">>>>>>>>未登录 ");
        }
        return value;
    }

}
