/*
 * Push notification payload whose title and content are pre-filled with default prompt text, so a
 * new instance carries display text even if nothing else is set.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 推送消息通知实体类
 */
public class PushNotify implements Serializable {

    public String title = "提示";

    public String content = "您有一条新通知，请注意查看！";

    public String number = "";

    public String receiveUserId = ""; // 接收者ID

    public String type = "";

    public String createTime = "";

    public String id = "";
}
