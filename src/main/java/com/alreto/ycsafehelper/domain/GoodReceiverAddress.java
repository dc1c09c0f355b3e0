package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 收货地址
 */
public class GoodReceiverAddress implements Serializable {

    /**
     * 主键(返回时有值，新增时无需赋值)
     */
    public String id;
    /**
     * 联系电话
     */
    public String linkphone;
    /**
     * 联系单位
     */
    public String linkunit;
    /**
     * 联系人
     */
    public String linkman;
    /**
     * 地址
     */
    public String address;
    /**
     * 是否是默认(1是0否 默认值为0)
     */
    public String isDefault = "0";
}
