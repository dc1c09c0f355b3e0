/*
 * Hosts an audio page and a video page in a pager that cannot be swiped, switched only by two
 * custom tabs. The incoming SoundPath and vedioPath extras seed the two fragments, and a chosen
 * sound path is reported back through onResult. Leaving by the title back icon or the back key
 * returns result code 3 with that path under SoundPath, or an empty string when none was chosen.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.FragmentAdapter;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.fragment.RecordAudioFragment;
import com.alreto.ycsafehelper.fragment.RecordVideoFragment;
import com.alreto.ycsafehelper.widget.MyViewPager;
import com.alreto.ycsafehelper.widget.RecordTabView;

import java.util.ArrayList;

/**
 * 语音/视频
 *
 */
public class RecordActivity extends BaseFragmentActivity implements View.OnClickListener,
        BaseFragment.StringCallback {
    TextView titleText;
    ImageView backIcon;
    Button rightButton;
    private TabWidget tabWidget;

    private MyViewPager viewPager;// 左右滑动页面切换的VIEW
    private FragmentAdapter pagerAdapter;// pager适配器
    private ArrayList<Fragment> fragments;// 页面集合
    private ArrayList<RecordTabView> tabViews;// Tab的引用

    private RecordAudioFragment audioFragment;// 语音页面
    private RecordVideoFragment videoFragment;// 视频页面
    /**
     * The tab currently marked checked; selectTab clears it before marking the next one.
     */
    private RecordTabView selectedTab;
    private FragmentManager fragmentManager;

    private String SoundPath;
    private String videoPath;

    private boolean isLocal;

    private String selectedSoundPath;// 选中时的语音路径

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private void initViews() {
        titleText = (TextView) findViewById(R.id.titleNameTV);
        backIcon = (ImageView) findViewById(R.id.titleBackIV);
        rightButton = (Button) findViewById(R.id.titleRightBtn);

        titleText.setText("语音/视频");

        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes an empty string rather than null when no sound was chosen.
                Intent intent = new Intent();
                if (selectedSoundPath == null) {
                    selectedSoundPath = "";
                }
                intent.putExtra("SoundPath", selectedSoundPath);
                activity.setResult(3, intent);
                activity.finish();
            }
        });

        viewPager = (MyViewPager) activity
                .findViewById(R.id.viewPager);
        // Keeps both pages alive when switching, so neither fragment is rebuilt.
        viewPager.setOffscreenPageLimit(2);
        // Swiping is off, so pages change only through the tabs' onClick.
        viewPager.setScrollable(false);
        pagerAdapter = new FragmentAdapter(activity,
                fragmentManager);
        fragments = new ArrayList<Fragment>();
        // Each fragment is built with the path that was passed in, so onCreate must read the
        // extras before calling initViews.
        audioFragment = new RecordAudioFragment(SoundPath);
        videoFragment = new RecordVideoFragment(videoPath);
        audioFragment.setHandler(handler);
        videoFragment.setHandler(handler);
        fragments.add(audioFragment);
        fragments.add(videoFragment);
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);

        // Keeps the tab highlight in step with the shown page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabWidget = (TabWidget) activity
                .findViewById(R.id.tabWidget);
        tabViews = new ArrayList<RecordTabView>();

        RecordTabView tab1 = new RecordTabView(activity);
        tab1.setText("语音");
        tab1.setImage(R.drawable.record_icon_red);
        // Each tab's red icon stays hidden until selectTab marks that tab.
        tab1.setImageVisible(false);
        tabViews.add(tab1);

        RecordTabView tab2 = new RecordTabView(activity);
        tab2.setText("视频");
        tab2.setImage(R.drawable.record_icon_red);
        tab2.setImageVisible(false);
        tabViews.add(tab2);

        // The order in tabViews matches the fragments list, so a tab's index is its page index.
        for (int i = 0; i < tabViews.size(); i++) {
            RecordTabView tab = tabViews.get(i);
            tabWidget.addView(tab);
            tab.setOnClickListener(this);
        }
        // Page 0 is already current, so the highlight is set directly.
        viewPager.setCurrentItem(0);
        selectTab(0);

    }

    /**
     * Out-of-range positions are ignored. Only one tab at a time is checked and shows its icon.
     */
    private void selectTab(int position) {
        if (position < 0 || position >= tabViews.size())
            return;

        if (selectedTab != null) {
            selectedTab.setChecked(false);
            selectedTab.setImageVisible(false);
        }
        RecordTabView currentTab = tabViews.get(position);
        currentTab.setChecked(true);
        currentTab.setImageVisible(true);
        selectedTab = currentTab;
    }

    @Override
    public void onResult(String result) {
        // The latest reported path replaces any earlier one and is what leaving returns.
        this.selectedSoundPath = result;
    }

    @Override
    public void onClick(View v) {
        // indexOf gives -1 for any view that is not one of the tabs.
        int index = tabViews.indexOf(v);
        if (index == -1 || index >= tabViews.size())
            return;
        viewPager.setCurrentItem(index);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        Intent intent = getIntent();
        if (intent != null) {
            SoundPath = intent.getStringExtra("SoundPath");
            videoPath = intent.getStringExtra("vedioPath");
            isLocal = intent.getBooleanExtra("IsLocal", false);
        }
        // Obtained before initViews, which hands it to FragmentAdapter.
        fragmentManager = getSupportFragmentManager();
        initViews();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sets result 3 with the chosen path and finishes, then still passes the key on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            if (selectedSoundPath == null) {
                selectedSoundPath = "";
            }
            intent.putExtra("SoundPath", selectedSoundPath);
            activity.setResult(3, intent);
            activity.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
