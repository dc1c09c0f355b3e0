/*
 * Reads the device address book through the contacts content provider and returns every phone
 * number as one comma-separated string. It first lists contact ids from the raw contacts table,
 * then queries the data table once per id and sorts rows by mime type. Name rows and phone rows
 * are both collected into per-contact maps, but only the phone numbers reach the result.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alreto.ycsafehelper.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsHelper {
	
	/**
	 * 读取手机通讯录的手机号码
	 * @param context
	 * @return 以逗号分隔的手机号码
	 */
	public static String readMobiles(Context context){
		Uri uri = Uri
				.parse("content://com.android.contacts/raw_contacts"); 
		Uri dataUri = Uri.parse("content://com.android.contacts/data");
		String mobiles = "";
		ArrayList<HashMap> contactList = new ArrayList<HashMap>();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"contact_id"}, null, null, null);
		if (cursor != null) { 
			while (cursor.moveToNext()) { 
				String contact_id = cursor.getString(0); 
				if (contact_id != null) { 
					Logger.info("MobileContactsHelper", contact_id);
					// Filtering by contact_id means a contact linked to several raw contacts is
					// read once per raw contact, and its numbers are appended each time without
					// removing repeats.
					Cursor dataCursor = context.getContentResolver().query(dataUri, new String[]{"data1","mimetype"},"contact_id=?", new String[]{contact_id},null);
					if(dataCursor != null){ 
						HashMap<String, String> map = new HashMap<String, String>();
						while(dataCursor.moveToNext()){ 
							String data1 = dataCursor.getString(0);
							if(!TextUtils.isEmpty(data1)){
								// Spaces are stripped, so "138 0000 1111" becomes "13800001111".
								data1 = data1.replace(" ", "");
							}
							String mimetype = dataCursor.getString(1);
							Logger.info("MobileContactsHelper", contact_id+";"+data1+";"+mimetype);
							if ("vnd.android.cursor.item/phone_v2".equals(mimetype)) { 
								map.put("phone", data1);
								// The first number starts the string and later ones get a leading
								// comma, e.g. "111" then "222" gives "111,222". With no cursor or
								// no phone rows, the result stays "".
								if(!TextUtils.isEmpty(mobiles)){
									mobiles += ","+data1;
								}else{
									mobiles = data1;
								}
							}else if("vnd.android.cursor.item/name".equals(mimetype)){
								map.put("name", data1);
							}
						}
						
						contactList.add(map);
						dataCursor.close();
					}
					
				}
			}
			cursor.close();
		}
		
		Logger.info("MobileContactsHelper", "mobiles："+mobiles);
		
		return mobiles;
	}
}
