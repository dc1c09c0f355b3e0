package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 
 * @ClassName: GroupMember
 * @Description: 群成员
 * 
 */
public class GroupMember implements Serializable
{

	/**
	 * 用户id
	 */
	public String userid = "";

	/**
	 * type 1老师 2为学生 3管理员 4监护人 5群主
	 */
	public int type = 0;

	// 名称
	public String othername = "";

}
