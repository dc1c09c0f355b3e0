package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class Ranking implements Serializable { // 设置排名实体类

    public int id = 0;
    /**
     * ud codes: 0 up, 1 down, 2 for anything else; the default is "2".
     */
    public String ud = "2";// 排名上升或下降的标志 0 上升 1下降 2
    /**
     * sort holds the rank as text, not as a number.
     */
    public String sort = ""; // 排名
    public String unitName = ""; // 单位名称
    public String riskCount = ""; // 个数
}
