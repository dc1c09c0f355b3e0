/*
 * Public string fields describing the app, each defaulting to an empty string rather than null, so
 * readers need no null check.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * App信息
 */
public class AppInfo implements Serializable {

    public String appVer = ""; // app 版本号
    public String appUrl = ""; // app 地址
    public String rootUrl = "";
    public String about = "";
    public String help = "";
    public String tel = "";

}
