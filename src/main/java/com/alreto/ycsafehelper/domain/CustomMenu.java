/*
 * Describes one custom menu entry: its text, an image given by URL or resource id, a navigation
 * target and counters, with string fields defaulting to empty.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 自定义菜单
 */
public class CustomMenu implements Serializable {

    public String title = ""; // 菜单标题
    public String context = ""; // 菜单内容
    public String toNext = ""; // 点击后跳转到的页面
    public String imgUrl = ""; // 菜单图片地址
    /**
     * Has no initializer, so it is 0 until assigned.
     */
    public int imgId; // 图片资源id
    public int tag = 0; // 标识点击后的跳转
    public String count = ""; // 未处理信息个数
    public String status = ""; // 标识新功能
    public boolean isWeb = false;
    public int unDealCount = 0;
}
