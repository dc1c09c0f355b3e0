package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 发票信息
 */
public class GoodReceiverInvoice implements Serializable {

    /**
     * 单位名称
     */
    public String unitName;
    /**
     * 纳税人识别号
     */
    public String dutyParagraph;
}
