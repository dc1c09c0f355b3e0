/*
 * Shows a static feature-introduction screen with a fixed title, and its back arrow simply
 * finishes the activity.
 */
package com.alreto.ycsafehelper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;

/**
 * 功能介绍
 */
public class FunctionIntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_intro);

		((TextView) findViewById(R.id.titleNameTV)).setText("功能介绍");
		findViewById(R.id.titleBackIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
