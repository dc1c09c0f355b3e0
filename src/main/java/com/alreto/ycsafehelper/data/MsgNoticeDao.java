package com.alreto.ycsafehelper.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.Msg_Notice;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgNoticeDao<V> {
	public MsgNoticeDao(Context context) {
		DbManager.getInstance().init(context);
	}

	/**
	 * 根据类别获取未读消息条目数
	 * 
	 * @param tag
	 * @return
	 */
	public int getUnreadCountByType(int tag) {
		Logger.info("DbDao", ">>>>>>>>getUnreadCountTotalOfMsg_NoticeByType：");
		return DbManager.getInstance().countByCondition("msg_notice",
				" where unRead_native>0 and tag=" + tag,
				"unRead_native");
	}
	
	/**
	 * 根据ID获取某一条消息通知
	 * @param id
	 * @return
	 */
	public Msg_Notice getMsgNoticeById(String id){
		Logger.info("DbDao", ">>>>>>>>getMsg_NoticeById："+id);
		return (Msg_Notice)DbManager.getInstance().findById("msg_notice", id, new Msg_Notice());
	}

	/**
	 * 保存一条消息通知
	 * @param obj
	 */
	public Integer saveMsgNotice(Msg_Notice obj){
		Logger.info("DbDao", ">>>>>>>>saveMsg_Notice："+obj.title);
		return DbManager.getInstance().save("msg_notice", obj);
	}
	/**
	 * 获取所有的消息通知
	 * @return
	 */
	public List<Msg_Notice> getMsgNotices(){
		Logger.info("DbDao", ">>>>>>>>getMsg_Notices：");
		return DbManager.getInstance().findAll("msg_notice", new Msg_Notice());
	}
	
	/**
	 * 查询表
	 * @param tableName
	 * @param obj
	 * @return
	 */
	public List<V> queryTable(String tableName, V obj){
		return DbManager.getInstance().findAll(tableName, obj);
	}
	
	/**
	 * 添加群组消息
	 * @param context
	 * @param time
	 * @param id
	 */
	public synchronized void addGroupNotice(Context context,String time,String id){
		Logger.info("DbDao", ">>>>>>>>addMsg_Group_Notice："+id);
		Group group = GroupDao.getInstance().findById(id);
		Msg_Notice msgNotice = getMsgNoticeById(id);
		if (msgNotice==null||"default_id".equals(msgNotice.id)) {
			// 这是一条还未记录的群组消息
			msgNotice = new Msg_Notice();
			msgNotice.id = id;
			msgNotice.nextId = id;
			msgNotice.tag = 2;
			if(group!=null){
				msgNotice.nextTitle = group.groupName;
				msgNotice.title = group.groupName;
				msgNotice.imgUrl = group.avatar;
			}else{
				msgNotice.nextTitle = "群组";
				msgNotice.title = "群组";
			}	
			msgNotice.time = time;
			msgNotice.unRead_native = 1;
			saveMsgNotice(msgNotice);
		} else {
			// 这是一条已经记录的群组消息
			ContentValues values = new ContentValues();
			msgNotice.unRead_native = msgNotice.unRead_native + 1;
			values.put("unRead_native",msgNotice.unRead_native);
			updateMsgNotice(msgNotice.id,values);

		}
		if(GroupFragment.instance!=null){
			GroupFragment.instance.refreshList();
		}
		if(MainActivity.instance!=null){
			MainActivity.instance.refreshUnreadBadges();
		}
		if(GroupDetailManagerActivity.instance!=null&& !GroupDetailManagerActivity.instance.isFinishing()){
			if(id.equals(GroupDetailManagerActivity.instance.group.id)){
				Intent it = new Intent(context,GroupDetailManagerActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("what", 2);
				context.startActivity(it);
			}
		}

	}
	
	/**
	 * 根据ID更新对应的Msg_Notice
	 * @param id
	 * @param values
	 */
	public void updateMsgNotice(String id,ContentValues values){
		Logger.info("DbDao", ">>>>>>>>updateMsg_Notice："+id);
		DbManager.getInstance().updateById("msg_notice", id, values);
	}
	
	
	/**
	 * 批量添加或更新
	 * @param table
	 * @param list
	 */
	public void replaceAll(String table,List<V> list){
		DbManager.getInstance().replaceAll(table, list);
	}

	/**
	 * 清零所有被遣散或者退出的群组的消息通知
	 * 
	 * @param groupList
	 */
	public synchronized void cancelNoGroupNotices(List<Group> groupList) {
		Logger.info("DbDao", ">>>>>>>>cancelNoGroupMsg_Notice：");
		Map<String,String> map = new HashMap<String, String>();
		for(Group item:groupList){
			map.put(item.id, item.groupName);
		}
		List<Msg_Notice> notices = MsgNoticeDaoProvider.getDao(BaseApplication.getInstance()
				.getApplicationContext()).getMsgNotices();
		for(Msg_Notice item:notices){
			if(item.tag==2&&!map.containsKey(item.id)){
				MsgNoticeDaoProvider.getDao(BaseApplication.getInstance().getApplicationContext())
				.cancelMsgNotice(item.id);
			}
		}
	}

	/**
	 * 添加系统消息
	 */
	public synchronized void addSysNotice(String time) {
		Logger.info("DbDao", ">>>>>>>>addSys_Msg_Notice：");
		Msg_Notice msgNotice = getMsgNoticeById("msg_sys_notice_id");
		if (msgNotice==null||"default_id".equals(msgNotice.id)) {
			// 这是一条还未记录的系统消息
			msgNotice = new Msg_Notice();
			msgNotice.id = "msg_sys_notice_id";
			msgNotice.tag = 1;
			msgNotice.nextTitle = "系统通知";
			msgNotice.title = "系统通知";
			msgNotice.time = time;
			msgNotice.unRead_native = 1;
			saveMsgNotice(msgNotice);
		} else {
			// 这是一条已经记录的系统消息
			ContentValues values = new ContentValues();
			msgNotice.unRead_native = msgNotice.unRead_native + 1;
			values.put("unRead_native",msgNotice.unRead_native);
			updateMsgNotice(msgNotice.id,values);
		}
		
		if (MainActivity.instance != null) {
			MainActivity.instance.updateUnreadBadges();
		}
	}
	
	/**
	 * 添加考勤消息
	 */
	public synchronized void addDutyNotice(String time) {
		Logger.info("DbDao", ">>>>>>>>addDuty_Msg_Notice：");
		Msg_Notice msgNotice = getMsgNoticeById("msg_duty_mine_id");
		if (msgNotice==null||"default_id".equals(msgNotice.id)) {
			// 这是一条还未记录的考勤消息
			msgNotice = new Msg_Notice();
			msgNotice.id = "msg_duty_mine_id";
			msgNotice.tag = 5;
			msgNotice.nextTitle = "考勤通知";
			msgNotice.title = "考勤通知";
			msgNotice.time = time;
			msgNotice.unRead_native = 1;
			saveMsgNotice(msgNotice);
		} else {
			// 这是一条已经记录的考勤消息
			ContentValues values = new ContentValues();
			msgNotice.unRead_native = msgNotice.unRead_native + 1;
			values.put("unRead_native",msgNotice.unRead_native);
			updateMsgNotice(msgNotice.id,values);
		}
		
		if (MainActivity.instance != null) {
			MainActivity.instance.updateUnreadBadges();
		}
	}

	/**
	 * 清零某条消息通知的未读数
	 */
	public synchronized void cancelMsgNotice(String id) {
		Logger.info("DbDao", ">>>>>>>>cancleMsg_Notice："+id);
		NotificationHelper.cancelAllNotifications(BaseApplication.getInstance().getApplicationContext());
		ContentValues values = new ContentValues();
		values.put("unRead_native", 0);
		updateMsgNotice(id,values);
		if(GroupFragment.instance!=null){
			GroupFragment.instance.refreshList();
		}
		if (MainActivity.instance != null) {
			MainActivity.instance.refreshUnreadBadges();
			MainActivity.instance.updateUnreadBadges();
		}

	}

	public void delete(String tableName, String id){
		DbManager.getInstance().delete(tableName, id);
	}

	public synchronized void addGroupsNotice(String nextContent) {
		Logger.info("DbDao", ">>>>>>>>addGroupsNotice_Msg_Notice：");
		Msg_Notice msgNotice = getMsgNoticeById("msg_groups_notice_id");
		if (msgNotice==null||"default_id".equals(msgNotice.id)) {
			msgNotice = new Msg_Notice();
			msgNotice.id = "msg_groups_notice_id";
			msgNotice.tag = 7;
			msgNotice.nextTitle = BaseApplication.getInstance().getString(R.string.groups_notice_title);
			msgNotice.title = BaseApplication.getInstance().getString(R.string.groups_notice_title);
			msgNotice.time = nextContent;
			msgNotice.unRead_native = 1;
			saveMsgNotice(msgNotice);
		}else{
			ContentValues values = new ContentValues();
			msgNotice.unRead_native = msgNotice.unRead_native + 1;
			values.put("unRead_native",msgNotice.unRead_native);
			updateMsgNotice(msgNotice.id,values);
		}
		if (MainActivity.instance != null) {
			MainActivity.instance.refreshUnreadBadges();
		}
		if(GroupFragment.instance!=null){
			GroupFragment.instance.refreshList();
		}
	}

	public synchronized void addAlarmsNotice(String nextContent) {
		Logger.info("DbDao", ">>>>>>>>addAlarmsNotice_Msg_Notice：");
		Msg_Notice msgNotice = getMsgNoticeById("msg_alarms_notice_id");
		if (msgNotice==null||"default_id".equals(msgNotice.id)) {
			msgNotice = new Msg_Notice();
			msgNotice.id = "msg_alarms_notice_id";
			msgNotice.tag = 8;
			msgNotice.nextTitle = "报警信息";
			msgNotice.title = "报警信息";
			msgNotice.time = nextContent;
			msgNotice.unRead_native = 1;
			saveMsgNotice(msgNotice);
		}else{
			ContentValues values = new ContentValues();
			msgNotice.unRead_native = msgNotice.unRead_native + 1;
			values.put("unRead_native",msgNotice.unRead_native);
			updateMsgNotice(msgNotice.id,values);
		}
		if (MainActivity.instance != null) {
			MainActivity.instance.refreshUnreadBadges();
		}
		EventBus.getDefault().post(new EventBus_Event(2));
	}

	public Integer save(String tableName, V obj) {
		return DbManager.getInstance().save(tableName, obj);
	}
}
