/*
 * Starts app screens with the intent extras each one reads, mostly a "titleName" caption plus
 * screen-specific data. The bind-school entry points check the user's hasApply flag first and show
 * a waiting dialog instead of opening the screen once an application was submitted;
 * openBindSchoolCertify does this for the stored current user.
 */
package com.alreto.ycsafehelper.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.BindSchoolActivity;
import com.alreto.ycsafehelper.activity.GoodDetailActivity;
import com.alreto.ycsafehelper.activity.GoodShoppingActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Good;
import com.alreto.ycsafehelper.domain.User;
import com.easemob.chatuidemo.ui.UserProfileActivity;

/**
 * 打开各界面，带上目标界面读取的参数
 */
public class Navigator {

    /**
     * 商品详情
     */
    public static void openGoodDetail(Context context, Good good) {
        Intent intent = new Intent(context, GoodDetailActivity.class);
        intent.putExtra("titleName", "商品详情");
        intent.putExtra("Good", good);
        context.startActivity(intent);
    }

    /**
     * 商城（商品列表）
     */
    public static void openGoodShopping(Context context) {
        Intent intent = new Intent(context, GoodShoppingActivity.class);
        intent.putExtra("titleName", "商城");
        context.startActivity(intent);
    }

    /**
     * 购买U盾：U盾在商城中出售
     */
    public static void openUKeyPurchase(Context context) {
        // Same screen as openGoodShopping; only the caption differs.
        Intent intent = new Intent(context, GoodShoppingActivity.class);
        intent.putExtra("titleName", "购买U盾");
        context.startActivity(intent);
    }

    public static void openWebView(Context context, String title, String url) {
        Intent intent = new Intent(context, WebView1.class);
        intent.putExtra("titleName", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 申请认证（绑定学校）。已提交过申请的用户（hasApply 为 1）只提示等待审核。
     */
    public static void openBindSchool(Context context, User user) {
        // user is dereferenced here, so it must not be null; any value other than 1 opens the
        // application screen.
        if (user.hasApply == 1) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.prompt)
                    .setMessage("已向学校安全员提交申请，请线下告知安全员进行审核！")
                    .setPositiveButton(R.string.ok, null)
                    .show();
            // Keeps the application screen from opening behind the dialog.
            return;
        }
        Intent intent = new Intent(context, BindSchoolActivity.class);
        intent.putExtra("titleName", "申请认证");
        context.startActivity(intent);
    }

    /**
     * 未认证学校的用户去认证（当前登录用户）
     */
    public static void openBindSchoolCertify(Context context) {
        // Takes the user from UserPrefs rather than from the caller.
        openBindSchool(context, UserPrefs.getUser(context));
    }

    /**
     * 用户资料
     */
    public static void openUserProfile(Context context, String userId, boolean canChat, boolean canAddFriend) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        // The id travels under the key "username", not "userId".
        intent.putExtra("username", userId);
        intent.putExtra("isCanChat", canChat);
        intent.putExtra("isCanAddFriend", canAddFriend);
        context.startActivity(intent);
    }
}
