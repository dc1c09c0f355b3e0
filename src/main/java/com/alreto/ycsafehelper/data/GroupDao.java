/*
 * Singleton access to the class_group table through DbManager. save replaces one group by deleting
 * its id first. saveAll replaces the whole table, after the message notice dao has cancelled
 * notices against the incoming list.
 */
package com.alreto.ycsafehelper.data;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.domain.Group;

import java.util.List;

public class GroupDao {
	
	private static GroupDao instance;

	private GroupDao(){}
	
	public static synchronized GroupDao getInstance(){
		if(instance==null){
			instance = new GroupDao();
		}
		return instance;
	}

	public Group findById(String classgroupid) {
		return (Group) DbManager.getInstance().findById("class_group", classgroupid, new Group());
	}
	
	public Integer save(Group group) {
		delete(group.id);
		return DbManager.getInstance().save("class_group", group);
	}
	
	public void saveAll(List<Group> classgroups) {
		// 先按新的群组列表处理消息通知，再替换全部群组
		MsgNoticeDaoProvider.getDao(BaseApplication.getInstance().getApplicationContext())
				.cancelNoGroupNotices(classgroups);
		DbManager.getInstance().replaceAll("class_group", classgroups);
	}
	
	/**
	 * 查询所有的群组
	 * @return 查询所有的群组
	 */
	public List<Group> findAll() {
		return DbManager.getInstance().findAll("class_group", new Group());
	}

	public void delete(String classgroupid){
		DbManager.getInstance().delete("class_group", classgroupid);
	}
}
