/*
 * Product with a unit price and a quantity; getTotalPrice multiplies them, and getTotalPriceStr
 * formats the same product to two decimals.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 商品
 */
public class Good implements Serializable {

    public String id;
    public String name;
    public String picture;
    public String introduce;
    /**
     * 商品市场价格
     */
    public double price;
    /**
     * 商品购买数量
     */
    public int num = 1;
    /**
     * "1等实物,2微费券,0话费充值"
     */
    public String goodsType = "0";

    /**
     * 商品购买总价
     */
    public double getTotalPrice() {
        // num is an int, so it is widened to double before the multiply.
        return num * price;
    }

    /**
     * 商品购买总价
     */
    public String getTotalPriceStr() {
        // For example, num 3 and price 1.5 give "4.50"; String.format uses the default locale, so
        // the decimal separator can differ.
        return String.format("%.2f", num * price);
    }
}
