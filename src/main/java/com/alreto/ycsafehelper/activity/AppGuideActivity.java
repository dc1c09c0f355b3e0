/*
 * Shows a three-page image guide in a ViewPager with a row of dot indicators, and leaves the guide
 * when the user drags past the last page. setupPages builds one ImageView per drawable, the dots
 * and the adapter. The page-change listener keeps the dots in step with the selected page. On an
 * overscroll of the last page it records that the guide was seen for this app version, then opens
 * either the main screen or the login screen. scrollState and canNavigate carry state between the
 * listener's callbacks.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 引导页
 * 
 */
public class AppGuideActivity extends BaseActivity {

	ViewPager viewPager;
	ViewGroup indicatorGroup;

	/**
	 * The last state reported by onPageScrollStateChanged. onPageScrolled reads it to tell an
	 * active drag from a settling scroll.
	 */
	int scrollState;
	ImageView[] dots = null;
	ImageView dotView = null;
	AtomicInteger currentPage = new AtomicInteger(0);
	/**
	 * The array order sets the page order, and its length gives the last page index that
	 * onPageScrolled checks against.
	 */
	int[] guideImages = { R.drawable.guide0, R.drawable.guide1, R.drawable.guide2 };

	/**
	 * Cleared once navigation has started, so further onPageScrolled calls during the same drag do
	 * not launch a second activity.
	 */
	boolean canNavigate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guide);
		initViews();
	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.bannerViewPager);
		indicatorGroup = (ViewGroup) findViewById(R.id.bannerViewGroup);
		setupPages();
	}

	private void setupPages() {
		viewPager.removeAllViews();
		indicatorGroup.removeAllViews();
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < guideImages.length; i++) {
			ImageView image = new ImageView(context);
			image.setImageResource(guideImages[i]);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			pages.add(image);			
		}
		
		// Dots are built only when there is more than one page. The first dot starts selected to
		// match the pager's initial page 0.
		if(pages.size() > 1) {
			dots = new ImageView[pages.size()];
			for (int i = 0; i < pages.size(); i++) {
				dotView = new ImageView(context);
				// The 20x20 size and the padding of 5 are raw pixels, not dp.
				ViewGroup.LayoutParams tlp = new ViewGroup.LayoutParams(20, 20);
				dotView.setLayoutParams(tlp);
				dotView.setPadding(5, 5, 5, 5);
				dots[i] = dotView;

				if (i == 0) {
					dots[i].setImageResource(R.drawable.dot_selected);
					
				} else {
					dots[i].setImageResource(R.drawable.dot_none);
				}

				indicatorGroup.addView(dots[i]);
			}
		}
		
		viewPager.setAdapter(new GuidePagerAdapter(pages));
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	private final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		// 此方法在页面被选中时调用
		@Override
		public void onPageSelected(int position) {
			// Marks the dot for the selected page and resets every other dot to the unselected
			// image.
			currentPage.getAndSet(position);
			for (int i = 0; i < dots.length; i++) {
				dots[position].setImageResource(R.drawable.dot_selected);
				if (position != i) {
					dots[i].setImageResource(R.drawable.dot_none);
				}
			}
		}

		// 状态改变时调用
		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// This fires when the user drags past the last page. The conditions are: the last page
			// is showing, the offset is 0, and the state is dragging. canNavigate keeps the
			// jump from firing twice.
			if (viewPager.getCurrentItem() == guideImages.length - 1 && positionOffsetPixels == 0 && scrollState == ViewPager.SCROLL_STATE_DRAGGING && canNavigate) {
				
				// The version name is appended to the preference key so that the guide flag is
				// kept per app version. If the lookup fails, the key carries no version.
				String versionName = "";
				try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
                SafeHelperPrefs.putBoolean(context, "isGuide" + versionName, false);
                
                String loginName = UserPrefs.getUser(context).loginName;
                String loginPwd = UserPrefs.getUser(context).loginPwd;
                // Auto-login needs isAuto set plus a non-empty saved name and password. Otherwise
                // the login screen opens with an empty bundle.
                if(UserPrefs.getUser(context).isAuto && !CommonUtils.isEmpty(loginName) && !CommonUtils.isEmpty(loginPwd)) {
                    startActivity(new Intent(context, MainActivity.class));
                    canNavigate = false;
                	finish();
                } else {
    				Bundle bundle = new Bundle();
                    Intent intent = new Intent(AppGuideActivity.this, LoginIndexActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
    				canNavigate = false;
    				finish();
                }				
			}
		}
	}

	private final class GuidePagerAdapter extends PagerAdapter {
		private List<View> pages = null;

		public GuidePagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		/**
		 * The page view is itself returned as the key, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No state is saved; the pages are rebuilt in onCreate.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
