/*
 * Entry screen with three routes: login, registration and password recovery, each opened as a new
 * activity on top of this one. A single click listener serves all three views and dispatches on
 * the view id, and this screen stays in the back stack beneath them.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;

/**
 * 登录选择页（开屏或引导页之后）：登录、注册、忘记密码
 */
public class LoginIndexActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_index);

		findViewById(R.id.loginBtn).setOnClickListener(this);
		findViewById(R.id.registerBtn).setOnClickListener(this);
		findViewById(R.id.forgetPwdText).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginBtn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.registerBtn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.forgetPwdText:
			startActivity(new Intent(this, FindPasswordActivity.class));
			break;
		default:
			break;
		}
	}
}
