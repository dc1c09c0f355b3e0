/*
 * A full-screen pager of zoomable pictures. The paths come from the imgPaths extra or, without it,
 * are copied once from the shared selected images, so later changes to that list do not show here.
 * Each page is a new PhotoView filled by Glide, and the title shows the name and position as the
 * user pages.
 */
package com.alreto.ycsafehelper.photo_picker;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.photo_picker.zoom.PhotoView;

import java.util.ArrayList;

/**
 * 图片浏览（左右翻页，可缩放）
 * 入参：ID（起始位置）；imgPaths（图片地址列表）与 titleName。
 * 没有 imgPaths 时浏览已选图片 PhotoPickerUtil.selectedImages。
 */
public class GalleryActivity extends BaseActivity {
    TextView titleView;
    ViewPager viewPager;
    String titleName;
    ArrayList<String> paths = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        if (getIntent().hasExtra("imgPaths")) {
            paths = (ArrayList<String>) getIntent().getSerializableExtra("imgPaths");
        } else {
            for (int i = 0; i < PhotoPickerUtil.selectedImages.size(); i++) {
                paths.add(PhotoPickerUtil.selectedImages.get(i).imagePath);
            }
        }
        titleName = getIntent().getStringExtra("titleName");
        if (titleName == null) {
            titleName = "图片";
        }

        titleView = (TextView) findViewById(R.id.titleNameTV);
        findViewById(R.id.titleBackIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new GalleryAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // A start position out of range falls back to the first page: ID 5 with three paths opens
        // page 0.
        int position = getIntent().getIntExtra("ID", 0);
        if (position < 0 || position >= paths.size()) {
            position = 0;
        }
        viewPager.setCurrentItem(position);
        // Set directly because no page change is reported when the pager is already on the
        // requested page, as with 0.
        updateTitle(position);
    }

    private void updateTitle(int position) {
        // Shows the 1-based position over the count, so the second of three gives name(2/3); an
        // empty list gives name(0/0).
        titleView.setText(titleName + "(" + (paths.isEmpty() ? 0 : position + 1) + "/" + paths.size() + ")");
    }

    class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh PhotoView per page means zoom never carries over between pages; destroyItem
            // removes the view when the pager drops the page.
            PhotoView photoView = new PhotoView(GalleryActivity.this, null);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Glide.with(GalleryActivity.this).load(paths.get(position))
                    .placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default)
                    .into(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
