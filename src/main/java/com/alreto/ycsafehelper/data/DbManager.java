package com.alreto.ycsafehelper.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库管理器
 */
public class DbManager<V> {
	
	private DatabaseHelper dbHelper = DatabaseHelper.getInstance(BaseApplication.getInstance().getApplicationContext());
	
	private static DbManager<Object> instance = new DbManager<Object>();
	/**
	 * 获取实例
	 * @return
	 */
	public synchronized static DbManager getInstance(){
		if(instance==null){
			instance = new DbManager<Object>();
		}
		return instance;
	}
	/**
	 * 按条件累加某一列的值
	 * @return
	 */
	public int countByCondition(String table,String condition,String target) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from " + table + condition, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int unreadMsgCount = cursor.getInt(cursor.getColumnIndex(target));
					count += unreadMsgCount;
				}
			}
			cursor.close();
			Logger.info("DbManager", "getCountTotalByCondition:"+count);
		}
		return count;
	}

	/**
	 * 根据ID获取一条记录
	 */
	public Object findById(String table, String id, V obj) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(db.isOpen()){
			Cursor cursor = db.rawQuery("select * from " + table+" where id=?",new String[] { String.valueOf(id) });
			Class cla = null;
			while (cursor != null && cursor.moveToNext()) {
				try {
					cla = Class.forName(obj.getClass().getName());
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
					cla = null;
				}
				try {
					obj = (V) cla.newInstance();
				} catch (InstantiationException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				Field[] field = obj.getClass().getDeclaredFields();
				for (int i = 0; i < field.length; i++) {
					try {
						if (field[i].getType() == String.class) {
							field[i].set(obj, cursor.getString(cursor.getColumnIndex(field[i].getName())));
						} else if (field[i].getType() == Integer.class) {
							field[i].set(obj, cursor.getInt(cursor.getColumnIndex(field[i].getName())));
						}else if (field[i].getType() == int.class) {
							field[i].set(obj, cursor.getInt(cursor.getColumnIndex(field[i].getName())));
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}catch (IllegalStateException e) {
						e.printStackTrace();
					}

				}
			}

			
			cursor.close();
			Logger.info("DbManager", "getById:"+obj.toString());
		}
		return obj;
	}

	/**
	 * 获取所有记录
	 */
	public synchronized ArrayList<Object> findAll(String table, Object obj) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList objList = new ArrayList<Object>();
		if(db.isOpen()){
			Cursor cursor = db.rawQuery("select * from " + table ,null);
			Class cla = null;
			while (cursor != null && cursor.moveToNext()) {
				try {
					cla = Class.forName(obj.getClass().getName());
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
					cla = null;
				}
				// falls back to the template object when no new instance can be made
				Object row;
				try {
					row = cla.newInstance();
				} catch (InstantiationException e1) {
					e1.printStackTrace();
					row = obj;
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
					row = obj;
				}
				Field[] field = row.getClass().getDeclaredFields();
				for (int i = 0; i < field.length; i++) {
					try {
						if (field[i].getType() == String.class) {
							field[i].set(row, cursor.getString(cursor.getColumnIndex(field[i].getName())));
						} else if (field[i].getType() == Integer.class || field[i].getType() == int.class) {
							field[i].set(row, cursor.getInt(cursor.getColumnIndex(field[i].getName())));
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}catch (IllegalStateException e) {
						e.printStackTrace();
					}

				}
				objList.add(row);
			}
			cursor.close();
		}

		return objList;
	}

	void init(Context context) {
		if (dbHelper == null) {
			dbHelper = DatabaseHelper.getInstance(context);
		}
	}

	/**
	 * 更新一条记录
	 */
	public synchronized void updateById(String table,String id,ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.update(table, values, "id = ?", new String[] { String.valueOf(id) });
		}
	}
	/**
	 * 批量存储或更新
	 * @param table
	 * @param datas
	 */
	public void replaceAll(String table,List<V> datas){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(table, null, null);
			for(int index=0;index<datas.size();index++){
				V obj = datas.get(index);
				ContentValues values = new ContentValues();
				Field[] field = obj.getClass().getDeclaredFields();
				for (int i = 0; i < field.length; i++) {
					try {
						if (field[i].getType() == String.class || field[i].getType() == Integer.class || field[i].getType() == int.class) {
							if(field[i].get(obj)!=null&&field[i].get(obj).toString()!=null){
								values.put(field[i].getName(), field[i].get(obj).toString());
							} else if (field[i].getType() == Integer.class || field[i].getType() == int.class) {
								values.put(field[i].getName(), (Integer) field[i].get(obj));
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				db.replace(table, null, values);
				Logger.info("DbManager", "save:"+values.toString());
			}
		}
	}

	/**
	 * 释放DbManager
	 */
	public synchronized void release() {
		if (dbHelper != null){
			dbHelper.closeDatabase();
		}
		instance = null;
	}
	
	/**
	 * 删除一条记录
	 */
	public void delete(String table,String id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(table, "id = ?", new String[] { id });
		}
	}

	public synchronized Integer save(String table, Object obj) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int id = -1;
		if(db.isOpen()){
			ContentValues values = new ContentValues();
			Field[] field = obj.getClass().getDeclaredFields();
			for (int i = 0; i < field.length; i++) {
				try {
					if (field[i].getType() == String.class) {
						values.put(field[i].getName(), (String) field[i].get(obj));
					} else if (field[i].getType() == Integer.class || field[i].getType() == int.class) {
						values.put(field[i].getName(), (Integer) field[i].get(obj));
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			db.insert(table, null, values);
			Cursor cursor = db.rawQuery("select last_insert_rowid() from " + table, null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		Logger.info("DbManager", ">>>>>>>>tableName："+table+"，obj："+obj.getClass().getSimpleName()+"："+id);
		return id;
	}

}
