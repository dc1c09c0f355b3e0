package com.alreto.ycsafehelper.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

/**
 * Base activity: holds the fields the screens share (context, dialogs, handler, toast).
 * Subclasses create the progress dialog, handler and toast themselves.
 */
public class BaseActivity extends Activity {

	/**
	 * Both point at this activity; they are set when the instance is created, before onCreate.
	 */
	protected Context context = this;
	protected Activity activity = this;

	/**
	 * Left null here and never assigned in this class; each subclass must create them before use.
	 */
	protected ProgressDialog progressDialog;
	protected Handler handler;
	protected Toast toast;
	/**
	 * Dismissed by {@link DismissHandler} together with progressDialog.
	 */
	protected Dialog loadingDialog;

	/**
	 * 标题栏返回按钮（布局中 android:onClick="back"）
	 */
	public void back(View view) {
		finish();
	}
}
