/*
 * Holds one alarm record as six private string fields (id, message time, message text, and image,
 * video and sound paths) behind plain getters and setters. Every field starts null until its
 * setter runs, and the class is Serializable so an instance can be written out whole.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 告警
 * 实体类
 */
public class Alarm implements Serializable
{

	private String id;

	/**
	 * The time is kept as plain text, with no parsing or format check.
	 */
	private String msgtime;

	private String msg;
	
	private String imgpath;

	private String videopath;

	private String soundpath;

	public String getId()
	{
		return id;
	}

	public String getImgpath()
	{
		return imgpath;
	}

	public String getMsg()
	{
		return msg;
	}

	public String getMsgtime()
	{
		return msgtime;
	}

	public String getSoundpath()
	{
		return soundpath;
	}

	public String getVideopath()
	{
		return videopath;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setImgpath(String imgpath)
	{
		this.imgpath = imgpath;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public void setMsgtime(String msgtime)
	{
		this.msgtime = msgtime;
	}

	public void setSoundpath(String soundpath)
	{
		this.soundpath = soundpath;
	}

	public void setVideopath(String videopath)
	{
		this.videopath = videopath;
	}

}
