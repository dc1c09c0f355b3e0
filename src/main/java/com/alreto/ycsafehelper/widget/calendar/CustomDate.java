/*
 * Holds one calendar day in three public mutable int fields, and is Serializable so it can be put
 * in an Intent or Bundle extra.
 */
package com.alreto.ycsafehelper.widget.calendar;

import java.io.Serializable;

/**
 * 日历中的一天：年、月（从1开始）、日。
 */
public class CustomDate implements Serializable {

    public int year;
    public int month;
    public int day;

    public CustomDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
