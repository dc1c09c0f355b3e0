/*
 * Mutable event object holding an int code taken from the four constants, plus an optional message
 * and an optional payload. The three constructors fill in one, two or three of these and leave the
 * rest null.
 */
package com.alreto.ycsafehelper.domain;

public class EventBus_Event
{
	/**判断是否查看告警后，重新获取告警内容*/
	public static final int Event_IS_VIEW_ALARM=1;//是否查看
	/**告警通知*/
	public static final int Event_ALARM_NOTICE=2;//告警消息
	
	public static final int Event_WIFI_AUTO = 3;
	
	public static final int Event_WIFI_AUTO_LOG=4;
	
	/**
	 * Set by every constructor; the setters can change it later.
	 */
	private int mWhat;
	
	private String mMsg;
	
	/**
	 * Untyped payload: getObj returns Object, so the receiver has to cast it back to whatever type
	 * the sender stored.
	 */
	private Object mObj;

	public EventBus_Event(int mWhat)
	{
		this.mWhat=mWhat;
	}
	public EventBus_Event(int mWhat,String mMsg)
	{
		this.mWhat=mWhat;
		this.mMsg=mMsg;
	}
	public EventBus_Event(int mWhat,String mMsg,Object mObj)
	{
		this.mWhat=mWhat;
		this.mMsg=mMsg;
		this.mObj=mObj;
	}

	public String getMsg()
	{
		return mMsg;
	}
	
	public Object getObj()
	{
		return mObj;
	}

	public int getWhat()
	{
		return mWhat;
	}

	public void setMsg(String msg)
	{
		mMsg = msg;
	}
	
	public void setObj(Object obj)
	{
		mObj = obj;
	}

	public void setWhat(int what)
	{
		mWhat = what;
	}
	
}
