/*
 * Duty card entry linking a card to a group and a user; type defaults to "1" and every other field
 * to an empty string.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 
 * @ClassName: DutyCard
 * @Description: 值班牌
 * 
 */
public class DutyCard implements Serializable
{

	public String id = "";

	public String cardId = "";

	public String groupId = "";

	public String groupName = "";

	public String userid = "";

	public String stuName = "";

	/**
	 * 号牌样式(1正常样式,2微交警样式)
	 */
	public String type = "1";

}
