/*
 * Group membership notice whose upper-case fields Gson maps by field name, with one exception:
 * USERNAME is filled from the key OTHERNAME.
 */
package com.alreto.ycsafehelper.domain;

import com.google.gson.annotations.SerializedName;

public class GroupsNotice {

	public String STATUS;//0小组管理员，1预留

	public String CREATETIME;

	public String GROUPNAME;

	public String USERID;

	public String GROUPID;

	@SerializedName(value = "OTHERNAME")
	public String USERNAME;

}
