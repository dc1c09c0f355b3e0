/*
 * Order for one Good, with status and count kept as strings, nested address and invoice objects
 * created up front, and a block of payment fields. A new order therefore starts with non-null
 * nested objects, while getStatusStr turns the status code into its display label.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 订单
 */
public class GoodsOrder implements Serializable {

    /**
     * 主键(新增时不用填)
     */
    public String id;

    /**
     * 商品(返回时有值)
     */
    public Good good = new Good();

    /**
     * 1待付款，2未发货，3已发货，4/6已完成，5已取消
     */
    public String status = "0";

    /**
     * 购买数量
     */
    public String count = "0";

    /**
     * 购买时间(返回值有值,新增时不用填)
     */
    public String addTime = "0";

    /**
     * 收货地址(返回时有值)
     */
    public GoodReceiverAddress goodReceiverAddress = new GoodReceiverAddress();

    /**
     * 是否需要发票(1是0否)
     */
    public String hasInvoice = "0";

    /**
     * 发票(返回时有值)
     */
    public GoodReceiverInvoice invoice = new GoodReceiverInvoice();
    // ========================================================
    // 支付相关字段
    public String subject; // 商品名称
    /**
     * The payment fields have no initializer and stay null until filled.
     */
    public String body; // 商品描述
    public String out_trade_no; // 订单ID
    public String total_fee; // 需要安全币数量
    public String notify_url; // 订单回调接口
    public String bindAccount; // 客户在平台账号

    /**
     * Codes "4" and "6" give the same label. The default "0", any unknown code, and null all give
     * an empty string, because each comparison calls equals on the literal rather than on status.
     */
    public String getStatusStr() {
        String value = "";
        if ("1".equals(status)) {
            value = "待付款";
        } else if ("2".equals(status)) {
            value = "未发货";
        } else if ("3".equals(status)) {
            value = "已发货";
        } else if ("4".equals(status) || "6".equals(status)) {
            value = "已完成";
        } else if ("5".equals(status)) {
            value = "已取消";
        }
        return value;
    }
}
