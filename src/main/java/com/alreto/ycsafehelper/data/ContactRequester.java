package com.alreto.ycsafehelper.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.widget.EaseAlertDialog;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.util.CommonUtils;

@SuppressLint("NewApi")
public class ContactRequester {
	public static void addFriend(final Activity activity,final String username,final String reason){
		if (EMChatManager.getInstance().getCurrentUser().equals(username)) {
			new EaseAlertDialog(activity, R.string.not_add_myself).show();
			return;
		}
		if (DemoHelper.getInstance().getContactList().containsKey(username)) {
			// let the user know the contact already in your contact list
			if (EMContactManager.getInstance().getBlackListUsernames().contains(username)) {
				new EaseAlertDialog(activity, R.string.user_already_in_contactlist).show();
				return;
			}
			new EaseAlertDialog(activity, R.string.This_user_is_already_your_friend).show();
			return;
		}

		final String failedText = activity.getResources().getString(R.string.Request_add_buddy_failure);
		final String sentText = activity.getResources().getString(R.string.send_successful);
		new Thread(new Runnable() {
			public void run() {

				try {
					// fixed request reason, tagged with the unit name when one is set
					String requestReason = activity.getResources().getString(R.string.Add_a_friend);
					if(CommonUtils.isEmpty(UserPrefs.getUser(activity).unitName)){
						EMContactManager.getInstance().addContact(username, requestReason);
					}else{
						EMContactManager.getInstance().addContact(username, requestReason+"（来自："+UserPrefs.getUser(activity).unitName+"）");
					}
					
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity.getApplicationContext(), sentText, Toast.LENGTH_LONG).show();
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity.getApplicationContext(), failedText + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	
}
