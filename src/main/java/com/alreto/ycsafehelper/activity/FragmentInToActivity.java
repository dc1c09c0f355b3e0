/*
 * Hosts a single fragment under a title bar whose text comes from the titleName extra. When the
 * what extra is 1, it builds a GroupNoticeFragment from the Group, GroupNoticeTag and senderId
 * extras. The static current field lets other code reach the live instance to append a count to
 * the title.
 */
package com.alreto.ycsafehelper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupNoticeTag;
import com.alreto.ycsafehelper.fragment.GroupNoticeFragment;

/**
 * 承载Fragment的通用页面。what=1：某分类/某发送人的群组通知（GroupNoticeFragment）
 */
public class FragmentInToActivity extends BaseFragmentActivity {
	//当前页面
	public static FragmentInToActivity current = null;

	TextView titleView;
	/**
	 * Kept apart from the view text so that setTitle rebuilds the title from the base name each
	 * time instead of stacking counts; e.g. base "A" with count "5" gives "A(5)".
	 */
	String titleName = "";

	/**
	 * 标题后显示数量
	 */
	public void setTitle(String count) {
		titleView.setText(titleName + "(" + count + ")");
	}

	/**
	 * 更新已发送通知数
	 */
	public void updateSendCount(String sendCount) {
		setTitle(sendCount);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_in_to);
		current = this;

		titleName = getIntent().getStringExtra("titleName");
		if (titleName == null) {
			titleName = "";
		}
		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleView.setText(titleName);
		findViewById(R.id.titleBackIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Checking savedInstanceState stops a second fragment being added after recreation,
		// because the fragment manager restores the earlier one itself.
		if (savedInstanceState == null && getIntent().getIntExtra("what", 0) == 1) {
			Group group = (Group) getIntent().getSerializableExtra("Group");
			GroupNoticeTag tag = (GroupNoticeTag) getIntent().getSerializableExtra("GroupNoticeTag");
			String senderId = getIntent().getStringExtra("senderId");
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, GroupNoticeFragment.newInstance(group, tag, senderId))
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// The identity check means an older instance destroyed late does not clear a newer
		// instance that already set current.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}
}
