/*
 * Parses server time strings into Calendar by trying a fixed list of patterns in order; the
 * comparison and formatting methods build on that parser and treat a string it cannot parse as
 * absent.
 */
package com.alreto.ycsafehelper.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具。服务器时间格式为 "yyyy-MM-dd HH:mm:ss"，也接受 "yyyy-MM-dd HH:mm" 和 "yyyy-MM-dd"；
 * 月、日、时可以不补零（如 "2016-3-11 00:00:00"）。
 */
public class DateUtils {

    /**
     * Longest pattern first: parse(String) ignores trailing text, so "yyyy-MM-dd" tried first
     * would accept "2016-3-11 08:30:00" and drop the time.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * 解析时间字符串
     *
     * @return 无法解析（或为空）时返回 null
     */
    public static Calendar parseCalendar(String time) {
        if (time == null || time.trim().length() == 0) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // Default lenient parsing is what accepts unpadded fields; a fresh formatter per
                // attempt since SimpleDateFormat is not thread-safe.
                Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(time.trim());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                // 尝试下一个格式
            }
        }
        Logger.logError("DateUtils", "无法解析的时间：" + time);
        return null;
    }

    /**
     * 两个时间是否在同一天；任一无法解析时返回 false
     */
    public static boolean isSameDay(String time1, String time2) {
        Calendar c1 = parseCalendar(time1);
        Calendar c2 = parseCalendar(time2);
        if (c1 == null || c2 == null) {
            return false;
        }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 当前时间是否早于给定时间；无法解析时返回 false
     */
    public static boolean isBeforeDate(String time) {
        Calendar calendar = parseCalendar(time);
        // True only when the parsed time lies strictly after now.
        return calendar != null && Calendar.getInstance().before(calendar);
    }

    /**
     * 今天加上 days 天的日期，格式 yyyy-MM-dd。days 为负数时是之前的日期，
     * 如 daysAgo(-7) 为一周前。
     */
    public static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls across month and year ends, so -7 on the 3rd lands in the previous
        // month.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
    }
}
