/*
 * Chat group record made of string fields plus a local int unread counter, and every field has a
 * non-null default. toString joins all of the fields as name:value pairs separated by semicolons.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class Group implements Serializable {

    /**
     * 群编号
     */
    public String groupNo = "";
    /**
     * id
     */
    public String id = "";
    /**
     * 组名称
     */
    public String groupName = "";
    /**
     * 未读消息
     */
    public String notRead = "";
    /**
     * type 1创建群   0加入群
     */
    public String type = "";

    /**
     * 查找是否要显示 1为显示
     */
    public String canFind = "";

    /**
     * creator 群主
     */
    public String creator = "";
    /**
     * 头像
     */
    public String avatar = "";
    /**
     * 二维码地址
     */
    public String shareAddr = "";
    /**
     * Starts empty, like the other string flags in this class.
     */
    public String isMine = "";
    /**
     * 本地计数
     */
    public int unRead_native = 0;
    /**
     * 环信ID
     */
    public String eaGroupId = "";
    /**
     * 允许教职工发送消息 0:否，1:是
     * (教职工能不能发送消息，监护人求助监督等，1可以，0不行)
     */
    public String canChat = "0";
    /**
     * 是否绑定了可回执的学校ID 0:无 1:有
     */
    public String isBindSchool = "0";
    /**
     * 回执的学校名称
     */
    public String bindSchoolName = "";
    /**
     * 回执的学校ID
     */
    public String bindSchoolId = "";
    /**
     * 超级管理员给群主发信息的次数
     */
    public String sendCount = "0";

    /**
     * Lists every field in declaration order, so a newly added field appears in the output only if
     * it is added here too. For a fresh instance the output runs
     * "groupNo:;id:;groupName:;...;canChat:0;isBindSchool:0;...;sendCount:0".
     */
    @Override
    public String toString() {
        return "groupNo:" + groupNo + ";id:" + id + ";groupName:" + groupName
                + ";notRead:" + notRead + ";type:" + type + ";canFind:"
                + canFind + ";creator:" + creator + ";avatar:" + avatar
                + ";shareAddr:" + shareAddr + ";isMine:" + isMine +
                ";unRead_native:" + unRead_native + ";eaGroupId:" + eaGroupId
                + ";canChat:" + canChat + ";isBindSchool:" + isBindSchool
                + ";bindSchoolName:" + bindSchoolName + ";bindSchoolId:"
                + bindSchoolId + ";sendCount:" + sendCount;
    }
}
