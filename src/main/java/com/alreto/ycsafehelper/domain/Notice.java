/*
 * Notice with text, time, target unit and link fields, all strings defaulting to empty; this class
 * does not check the codes held in number and type.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class Notice implements Serializable {

    public String createtime = ""; // 编辑时间
    public String content = ""; // 内容
    public String id = ""; // id
    public String receiveUnitId = ""; // 学校id
    public String functionUrl = ""; // 功能id
    public String toUrl = "";
    public String number = "";
    public String type = ""; // type

    public String linkUrl = "";
    public String linkTitle = "";

}
