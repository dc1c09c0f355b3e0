/*
 * Serializable value holder for one reply to a class notice. Both fields start as empty strings
 * rather than null, so readers get "" until a setter runs.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 班级通知的一条回复：回复人姓名和回复内容。
 */
public class GroupNoticeReply implements Serializable {

    private String replyName = ""; // 回复人
    private String content = ""; // 回复内容

    public String getReplyName() {
        return replyName;
    }

    public void setReplyName(String replyName) {
        this.replyName = replyName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
