/*
 * Notice list entry whose icon depends on its tag. getImgId picks a drawable id for tags 1 to 4
 * and otherwise falls back to imgId, which starts as R.drawable.pic_default.
 */
package com.alreto.ycsafehelper.domain;

import com.alreto.ycsafehelper.R;

import java.io.Serializable;

/**
 * 通知
 */
public class Msg_Notice implements Serializable {

    /**
     * Starts as "default_id" rather than empty.
     */
    public String id = "default_id";

    public String imgUrl = "";

    public int imgId = R.drawable.pic_default;

    public String title = ""; // 标题

    public String nextTitle = ""; // 点击后的标题

    public String nextId = "";

    public String time = "";

    /**
     * A local unread count that starts at 0.
     */
    public int unRead_native = 0;

    public int tag = 0;

    //获取图片
    public int getImgId() {
        // The chosen id is stored in imgId, not just returned. For tag 0 or 5 the switch leaves
        // imgId untouched and returns whatever it already holds, so tag 3 followed by tag 0 still
        // gives msg_rectify.
        switch (tag) {
            case 1:
                imgId = R.drawable.msg_sys_notice;
                break;
            case 2:
                imgId = R.drawable.class_group_avatar_default;
                break;
            case 3:
                imgId = R.drawable.msg_rectify;
                break;
            case 4:
                imgId = R.drawable.msg_hx_apply;
                break;
            default:
                break;
        }
        return imgId;
    }
}
