/*
 * Flat record of one risk report across its lifecycle: who added it, where it is, its type and
 * grade, and its rectification, confirmation, praise and abolish state. Nearly every field is a
 * string defaulting to empty, and the three OPEN_LIMIT constants hold display labels for the
 * visibility levels. Only reportRemark, reportname and reporttime start null.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 风险
 */
public class Risk implements Serializable {

    /**
     * Labels for openLimit levels 0, 1 and 2; this class does not convert between openLimit and
     * these labels itself.
     */
    public static final String OPEN_LIMIT_0 = "不公开";
    public static final String OPEN_LIMIT_1 = "仅学校可见";
    public static final String OPEN_LIMIT_2 = "公开";

    public String reportRemark;
    public String reportname;
    public String reporttime;
    public String openLimit = ""; // 公开情况
    public String riskfinishdetail = ""; // 完成情况
    public String unitname = ""; // 单位名称
    public String typename = ""; // 类型名称
    public String riskprocessway = ""; // 在哪处理
    public String riskatunitid = ""; // 处理角色id
    /**
     * Holds the name of the handling role and pairs with riskatunitid, which holds that role's id.
     */
    public String reserved1 = ""; // 处理角色名称
    public String riskstatename = ""; // 状态名称
    public String suozaidi = ""; // 所在地
    public String riskdetail = ""; // 描述
    public String id = ""; // 隐患id
    public String riskstate = ""; // 状态
    public String riskcheckperson = ""; // 添加人名字
    public String checkunitname = ""; // 添加人单位
    public String riskfinishday = "";
    public String riskprocessday = ""; // 发现时间
    public String riskmanageperson = ""; // 隐患当前所在角色处理人名字
    public String risksecondetype = ""; // 二级隐患类型
    public String riskfirsttype = ""; // 一级隐患类型
    public String risktitle = "";
    public String riskleadperson = ""; // 隐患处理者
    public String riskaddresscode = ""; // 所在区域id code
    public String riskfirstname = "";
    public String riskgrade = ""; // 隐患紧急程度
    public String riskaddday = ""; // 隐患添加时间
    public String riskAddPersonId = ""; // 隐患添加人id
    public String fileid1 = "";
    public String fileid = ""; // 文件id
    public String image = ""; // 图片地址
    public String next = ""; // 下一个角色
    public String status_cn = ""; // 默认的状态描述
    public String rectifytime = ""; // 风险整改时间
    public String lid = ""; // 风险整改图片id
    public String qrr = ""; // 风险确认人
    public String qrrtime = ""; // 风险确认时间
    public String qrrname = ""; // 风险确认人姓名
    public String fileUrl1 = "";
    public String fileUrl = ""; // 风险所属文件
    public String qymc = ""; // 区域名称
    public String qyid = "";

    public String status = "";// 风险状态
    public String riskaddunitid = ""; // 风险添加人所属单位Id
    /**
     * An empty string is a real state here, meaning not yet confirmed, rather than missing data.
     */
    public String qrxx = ""; // 确认的类型。1确认，0驳回，“”未确认
    public String qrrid = ""; // 风险确认人id
    /**
     * Plain int counters: praiseNum counts praises and isPraise flags whether this user praised,
     * both starting at 0.
     */
    public int praiseNum = 0; // 风险点赞数量
    public int isPraise = 0; // 是否点过赞
    public String userid = ""; // 用户id
    public String rectifyPeople = ""; // 整改人
    public String rectifyuserid = ""; // 整改人id
    public String rectifyRemark = ""; // 整改内容
    public String rectifyImg = ""; // 整改图片
    public String assigntime = ""; // 指派时间
    /**
     * 0不是，1是
     */
    public String noRisk = "0";
    /*
     * 废止type：1发起废止，2发起废止通过，3发起废止驳回，4准备废止
     */
    public String abolishType = "";
    /**
     * Starts as "0" and is kept separate from abolishType, which starts empty.
     */
    public String abolish = "0";
}
