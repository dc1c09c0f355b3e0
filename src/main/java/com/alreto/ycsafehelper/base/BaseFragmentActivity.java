package com.alreto.ycsafehelper.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base activity for screens that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Points at this activity; set when the instance is created, before onCreate.
	 */
	protected Activity activity = this;

	/**
	 * 标题栏返回按钮（布局中 android:onClick="back"）
	 */
	public void back(View view) {
		// Only finishes this activity; no result is set before closing.
		finish();
	}
}
