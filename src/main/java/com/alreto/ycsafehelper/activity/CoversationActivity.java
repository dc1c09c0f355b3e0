/*
 * Hosts a ConversationListFragment as the whole content view of a support fragment activity.
 */
package com.alreto.ycsafehelper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.easemob.chatuidemo.ui.ConversationListFragment;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;

/**
 * 会话列表界面
 * 
 */
public class CoversationActivity extends BaseFragmentActivity {

	private final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment manager restores an earlier fragment after recreation, so the tag check
		// avoids adding a second copy.
		if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(android.R.id.content,
					new ConversationListFragment(), tag);
			transaction.commit();
		}
	}
}
