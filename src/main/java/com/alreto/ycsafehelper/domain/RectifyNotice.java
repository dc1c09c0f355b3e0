/*
 * Rectification notice holding file, sender unit, receiver unit, level, status and title fields as
 * strings, plus an int id; every field starts empty or 0.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class RectifyNotice implements Serializable {

    public String filesyncsts = "";
    public String fileoldname = "";
    public String sendunitname = "";
    public String recunitname = "";
    public String level = "";
    public String date = ""; //时间
    public int id = 0; // id
    public String isreplay = "";
    public String note = "";
    public String fileid = "";
    public String status = "";
    public String title = "";
}
