/*
 * Hosts a two-page ViewPager for daily task entry: page 0 is the risk clue form and page 1 is the
 * task list calendar. Two radio buttons mirror the pages, and currentTab is the shared record of
 * which page is showing, updated by the buttons, page swipes and fragment callbacks. The form's
 * supplement request switches to the list so a date can be picked, and picking a day switches back
 * and passes that date to the form. Back must be pressed twice within two seconds to leave.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.MainPagerAdapter;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.domain.MyDate;
import com.alreto.ycsafehelper.fragment.DailyTaskListFragment;
import com.alreto.ycsafehelper.fragment.RiskClueAddFragment;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.widget.calendar.CustomDate;

import java.util.ArrayList;

public class DailyTaskManager extends BaseFragmentActivity implements View.OnClickListener {
	public static DailyTaskManager instance = null;
	ImageView backImage;
	private RadioButton[] navButtons;
	/**
	 * Offscreen limit 2 covers both pages, so neither fragment's views are torn down when the
	 * other page is shown.
	 */
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	public RiskClueAddFragment addFragment;
	public DailyTaskListFragment listFragment;

	boolean pageFlag = false;
	private int selectedTab = 0;
	private int currentTab = 0;
	private long lastBackTime = 0;

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.titleBackIV);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		navButtons = new RadioButton[2];
		navButtons[0] = (RadioButton) findViewById(R.id.navLeft);
		navButtons[1] = (RadioButton) findViewById(R.id.navRight);
		navButtons[0].setOnClickListener(this);
		navButtons[1].setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		viewPager.setOffscreenPageLimit(2);
		fragments = new ArrayList<Fragment>();
		addFragment = new RiskClueAddFragment();
		listFragment = new DailyTaskListFragment();
		// Asking to back-fill entries jumps to the list page and prompts for the date to fill.
		addFragment.setListener(new RiskClueAddFragment.SupplementListener() {
			@Override
			public void onSupplement() {
				viewPager.setCurrentItem(1);
				currentTab = 1;
				ToastHelper.showShortToast(instance, "请选择补录日期！");
			}
		});

		listFragment.setListener(new DailyTaskListFragment.DayClickListener() {
			@Override
			public void onDaySelected(CustomDate date, MyDate myDate) {
				viewPager.setCurrentItem(0);
				currentTab = 0;
				if (addFragment != null) {
					// Only the MyDate's date goes to the form; the CustomDate argument is unused
					// here.
					addFragment.setCheckDate(myDate.date);
				}
			}
		});

		fragments.add(addFragment);
		fragments.add(listFragment);

		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(currentTab);
		navButtons[currentTab].setSelected(true);

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// The previous button is unchecked and the keyboard hidden only when the page actually
			// changes, so reselecting the same index just rechecks its button.
			if (currentTab != index) {
				navButtons[currentTab].setChecked(false);
				CommonUtils.hideKeyboard(DailyTaskManager.this);
			}
			navButtons[index].setChecked(true);
			currentTab = index;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with result code 1 is forwarded to the entry form; every other
		// result stops at the superclass.
		if (resultCode == 1 && requestCode == 1) {
			addFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The first press records the time and warns. A second press within 2000 ms finishes, so
		// presses at 0 ms and 1500 ms exit, while 0 ms and 2500 ms warn twice.
		if (System.currentTimeMillis() - lastBackTime > 2000) {
			lastBackTime = System.currentTimeMillis();
			ToastHelper.showShortToast(this, "确认放弃录入,请再次点击返回");
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.navLeft) {
			selectedTab = 0;
		} else if (v.getId() == R.id.navRight) {
			selectedTab = 1;
			CommonUtils.hideKeyboard(DailyTaskManager.this);
		}
		// setCurrentItem fires onPageSelected, which syncs the checked button. The pager is moved
		// only when the tab differs, and currentTab is assigned afterward.
		if (currentTab != selectedTab)
			viewPager.setCurrentItem(selectedTab);
		currentTab = selectedTab;
	}

	public void onMainMenu(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dailytask_manager);
		instance = DailyTaskManager.this;

		initViews();
	}

	@Override
	protected void onDestroy() {
		// The photo picker's shared static selection would otherwise carry picked images into the
		// next entry screen.
		PhotoPickerUtil.selectedImages.clear();
		super.onDestroy();
	}
}
