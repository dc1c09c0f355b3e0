/*
 * Popup menu item: a title, an image resource id and an int tag, both ints defaulting to 0.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 弹出菜单项
 */
public class PopMenu implements Serializable {

    public String title = "";
    public int imgUrlId = 0;
    public int tag = 0;

}
