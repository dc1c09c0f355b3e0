package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 
 * @ClassName: GroupNoticeTag
 * @Description: 班级通知分类
 * 
 */
public class GroupNoticeTag implements Serializable
{

	/**
	 * id
	 */
	public String id = "";
	/**
	 * tagId 通知类型
	 */
	public String tagId = "";
	/**
	 * tagName 通知类型名称
	 */
	public String tagName = "";
	/**
	 * style 通知样式（1：文字信息 2：图片信息）
	 */
	public String style = "";

}
