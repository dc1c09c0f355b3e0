/*
 * One calendar day, held as a date string and a state code that defaults to "0".
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class MyDate implements Serializable
{

	public String state = "0";// 状态(0表示正常,1表示未考勤,2表示在假期，3表示请假)

	public String date = "";// 日期

}
