/*
 * Group notice holding sender, image and tag details as strings, read and receipt state as ints,
 * and a list of replies. The reply list starts as an empty ArrayList, so it can be appended to
 * right away.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupNotice implements Serializable {

    public String id = "";
    public String createtime = "";
    public String content = "";
    public String senderName = "";
    /**
     * This plain string is separate from repliesList, and this class does not keep the two in
     * step.
     */
    public String replies = "";
    public String imageUrl = "";
    public String msgId = "";
    public String oriimageUrl = "";
    public String senderId = "";
    public String senderImage = "";
    public String tagId = "";
    public String style = "";
    public String keyword = "";
    public String url = "";
    /**
     * "0"应知应回执  "1"公示公告
     */
    public String affType = "";

    /**
     * 0:未读 1:已读 默认0
     */
    public int isRead = 0;

    // 需要回执的通知相关字段
    public int confirmNum = 0;
    /**
     * Starts at 0, like confirmNum; nothing in this class changes either of them.
     */
    public int isConfirm = 0;
    public String tagName = "";
    /**
     * 回复信息
     */
    public List<GroupNoticeReply> repliesList = new ArrayList<GroupNoticeReply>();
}
