/*
 * Wraps the platform date picker dialog and, when given yyyy-MM-dd strings, sets the picker's
 * earliest and latest selectable dates, each parsed as midnight in the default time zone.
 */
package com.alreto.ycsafehelper.widget;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期选择对话框，可限制可选日期的范围。
 * type 为选择方式，调用方只用 "0"（选择年月日）；maxDate、minDate 为 yyyy-MM-dd 格式的最晚、最早可选日期，
 * 空字符串表示不限制。选择结果的月份从 0 开始。
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
                            int dayOfMonth, String type, String maxDate, String minDate) {
        super(context, listener, year, monthOfYear, dayOfMonth);
        // A string that fails to parse only prints a stack trace, and because both limits share
        // one try block, a bad maxDate also skips minDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (!TextUtils.isEmpty(maxDate))
                getDatePicker().setMaxDate(format.parse(maxDate).getTime());
            if (!TextUtils.isEmpty(minDate))
                getDatePicker().setMinDate(format.parse(minDate).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择日期后的回调：onDateSet(DatePicker view, int year, int month, int day)，month 从 0 开始
     */
    public interface OnDateSetListener extends android.app.DatePickerDialog.OnDateSetListener {
    }
}
