/*
 * Flat duty record of public string fields, each starting empty so none is null on a new instance.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 值班
 * 实体类
 */
public class Duty implements Serializable
{

	public String id = "";

	public String startTime = "";

	public String optType = "";

	public String cardId = "";
	
	public String content = "";	

	public String deviceId = "";	
	
	public String userid = "";
	public String stuName = "";

}
